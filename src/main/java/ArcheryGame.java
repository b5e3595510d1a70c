/*
 * Runs the archery event as a Scene driven by a SportsCanvas. update, handleInput and render each
 * switch on the byte state: 0 loads images over several frames, 1 is play, 2 is an award prompt, 4
 * shows results, 5 is the medal menu, 6 and 7 are menu screens, and 8 is a rolling score display.
 * Each round has three stages. First a score-board row drops in and waits for FIRE. Then six
 * targets scroll past mid-screen and can be shot as they enter the middle. Finally an archer walks
 * across showing the round's total. Positions are fixed point with 8 fractional bits, so value >>
 * 8 gives pixels. After six rounds computeShotAngles turns the arrowScores totals into the ranking
 * shown in state 4.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The Scene callbacks reset, update, handleInput, render, onInput and enter are called by the
 * owning SportsCanvas. Those in this class read and write shared canvas fields such as count,
 * keyCode, medalSlots and sceneChanged.
 */
public class ArcheryGame implements Scene {
   private SportsCanvas game = null;
   private final int screenWidth = SportsCanvas.screenWidth;
   private final int screenHeight = SportsCanvas.screenHeight;
   Image timeDigitImage = null;
   Image aimImage = null;
   Image holeImage = null;
   Image smokeImage = null;
   Image largeNumImage = null;
   Image starImage = null;
   Image tigerImage = null;
   Image dxSpriteImage = null;
   Image backgroundImage = null;
   Image frameImage = null;
   Image targetImage = null;
   Image scoreBoardImage = null;
   Image floorImage = null;
   Image wallImage = null;
   Image ironLineImage = null;
   /**
    * The outer switch in update, render and handleInput acts only when phase is 0, and nothing in
    * this class changes phase from 0.
    */
   private byte phase = 0;
   private final byte stateInit = 0;
   private final byte stateReady = 1;
   /**
    * Starts at 1, but reset sets it to 0 so the staged image load runs first. The input handlers,
    * onInput and the award code then move it among 1 to 8.
    */
   private byte state = 1;
   private final byte phaseNone = 0;
   private final byte phaseReady = 1;
   private final byte phaseDrawing = 2;
   private final byte phaseShoot = 3;
   private final byte phaseScore = 4;
   private final byte phaseBonus = 5;
   private final byte phasePause = 6;
   private final byte phaseMenu = 7;
   private final byte phaseEnd = 8;
   /**
    * The state to go back to after the pause menu (6), an award prompt (2) or the rolling score
    * display (8).
    */
   private byte returnState = 0;
   /**
    * The playfield is drawn 54 px below the screen top. render translates by the literal 54, and
    * updateScene adds 54 when steering the board into screen coordinates.
    */
   private final byte panelOffset = 54;
   int frameCount = 0;
   int[] windTable = new int[]{1, 2, 3, 2, 1, 0, -1, -2, -3, -2, -1, 0};
   int[] speedTable = new int[]{1600 * 4, 320 * 4, -1280 * 4, 1920 * 4, 35840, 7680};
   /**
    * Horizontal distance in px between neighbouring rails and between neighbouring targets. It is
    * also the width of the middle window in which a target can be shot.
    */
   final int starSpacing = 76;
   final int baseScroll = -1280;
   /**
    * Fixed-point x of the first rail. 9728 is 38 px, and scrollTargets keeps the value above -38
    * px by adding one spacing (76 * 256 = 19456) whenever it reaches that limit.
    */
   int scrollX = 9728;
   /**
    * Set for each round by resetTargets and added to scrollX and every target x each play frame.
    */
   int scrollSpeed = 0;
   int targetIndex = 0;
   int nextTargetIndex = 0;
   /**
    * One row per target. [0] and [1] are the fixed-point x and y. [2] is the horizontal miss in px
    * of the shot that hit it, or 1000 before any shot. [3] is 0 once shot, otherwise 1000.
    * drawTargets shows a hole only when both [2] and [3] are within 20.
    */
   int[][] targets = new int[6][4];
   /**
    * Armed when a target crosses into the middle window and cleared by fireArrow, so each arming
    * allows at most one shot.
    */
   boolean spawnTarget = false;
   /**
    * Set by tickAward after medal 8 is used. While set, fireArrow puts the shot exactly on the
    * current target. resetTargets clears it at the start of every round.
    */
   boolean targetLocked = false;
   int boardX = 2;
   int boardY = 3;
   int aimRange = 2560 * 4;
   int idleTimer = 0;
   int powerCap = 128 * 4;
   int recoilTimer = 0;
   int windDir = 0;
   int aimTargetX = 0;
   int aimTargetY = 0;
   /**
    * Miss radii in px. The first radius larger than the miss picks score 10 - index, so scores run
    * from 10 down to 3, and a miss of 20 px or more scores 0.
    */
   int[] scoreRadii = new int[]{4, 7, 10, 12, 14, 16, 18, 20};
   /**
    * arrowX and arrowY hold the aim point in fixed point, not a moving projectile. launchArrow
    * copies aimTargetX and aimTargetY into them.
    */
   int arrowX;
   int arrowY;
   int randX;
   int randY;
   int randSeedA;
   int randSeedB;
   int randTimer = 0;
   /**
    * True from launchArrow until the round ends by timeout or by every target leaving the screen.
    * A shot does not clear it. It gates shooting, crosshair drawing and the power countdown.
    */
   boolean arrowFlying = false;
   int arrowSpeed = 128 * 4;
   AnimSprite dxSprite = null;
   int hudX = 40;
   int hudY = this.screenHeight - 91;
   boolean allTargetsGone = false;
   boolean scrollActive = false;
   int maxArrows = 6;
   /**
    * Index of the round in progress, running 0 to 6. It selects both the arrowScores entry and the
    * score-board row.
    */
   int arrowCount = 0;
   /**
    * Drives the score-board drop: -1 idle, 0 to 9 waiting, 10 dropping, 20 waiting for FIRE, 30
    * and above flying to its row.
    */
   int dotTimer = -1;
   int bounceDamping = 8;
   int boardDrawX;
   int boardDrawY;
   Image unusedImage = null;
   int boardW;
   int boardH;
   int[] arrowPositions = new int[this.maxArrows * 2];
   /**
    * -1 when idle; otherwise the frame of the smoke puff, which runs 0 to 6.
    */
   int hitFlash = -1;
   final int aimLimit = 1000 * 4;
   /**
    * Counts down from aimLimit by 10 each play frame while arrowFlying, so a round that is still
    * running times out after 400 frames.
    */
   int power = this.aimLimit;
   AnimSprite archer = null;
   int archerX = this.screenWidth + 100;
   int archerY = 0;
   int archerStep = -10;
   /**
    * Walk-across cycle: -1 hidden off the right edge, 0 walking in, 1 playing animation 1 in the
    * middle, 2 walking out to the left.
    */
   int archerState = -1;
   int lastScore = 0;
   int scoreX = 0;
   int scoreY = 0;
   /**
    * -1 when idle; otherwise the age in frames of the floating score text.
    */
   int scoreTimer = -1;
   /**
    * One running total for each round, filled from index arrowCount as shots land.
    */
   int[] arrowScores = new int[6];
   /**
    * Four ranking values. The entry at angleIndex (1) is the player's total; computeShotAngles
    * fills the other three from the stored best time.
    */
   int[] shotAngles = new int[]{45, 0, 52, 54};
   int currentAngle = 0;
   byte angleIndex = 1;
   boolean flagA = false;
   boolean awardPending = false;
   boolean useCenter = false;
   boolean awardActive = false;
   boolean readyToShoot = false;
   /**
    * Twenty particles. Columns: [0] x and [1] y in fixed point, [2] x velocity, [3] y velocity,
    * [4] age counter, [5] gravity added to [3] each frame, [6] image frame 0 to 2. A row is free
    * when both x and y are -1.
    */
   int[][] stars = new int[20][7];
   
     /**
      * Localization keys indexed by medal id. Index 11 supplies the text that showMessage shows
      * for an empty slot.
      */
     private final String[] awardKeys = new String[]{
    		    "archery0",
    		    "archery1",
    		    "archery2",
    		    "archery3",
    		    "archery4",
    		    "archery5",
    		    "archery6",
    		    "archery7",
    		    "archery8",
    		    "archery9",
    		    "archery10",
    		    "archery11"
    		};
      /**
       * tickAward decrements this every play frame. While it is at or above 0, award effects are
       * held back and FIRE in the medal menu just returns to play. Starting from 0, it goes
       * negative on the first play frame.
       */
      private int awardDelay = 0;
   private boolean awardDone = false;
    /**
     * Prefix for award prompt keys. showAward appends the medal id, so id 4 gives "use_award4".
     */
    private final String useAwardKey = "use_award";
   /**
    * 91 entries, one per degree from 0 to 90, with entry 0 equal to 4096. sinDeg and cosDeg fold
    * any angle into this range before the lookup.
    */
   static short[] cosTable = new short[]{4096, 4095, 4093, 4090, 4086, 4080, 4073, 4065, 4056, 4045, 4033, 4020, 4006, 3991, 3974, 3956, 3937, 3917, 3895, 3872, 3848, 3823, 3797, 3770, 3741, 3712, 3681, 3649, 3616, 3582, 3547, 3510, 3473, 3435, 3395, 3355, 3313, 3271, 3227, 3183, 3137, 3091, 3043, 2995, 2946, 2896, 2845, 2793, 2740, 2687, 2632, 2577, 2521, 2465, 2407, 2349, 2290, 2230, 2170, 2109, 2048, 1985, 1922, 1859, 1795, 1731, 1665, 1600, 1534, 1467, 1400, 1333, 1265, 1197, 1129, 1060, 990, 921, 851, 781, 711, 640, 570, 499, 428, 356, 285, 214, 142, 71, 0};
   static short[] sinTable = new short[]{0, 71, 142, 214, 285, 356, 428, 499, 570, 640, 711, 781, 851, 921, 990, 1060, 1129, 1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665, 1731, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2465, 2521, 2577, 2632, 2687, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3435, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};

   public ArcheryGame(SportsCanvas game) {
      this.game = game;
   }

   /**
    * Marks all twenty particles free. drawStars and updateStars skip any row whose x and y are
    * both -1.
    */
   private void clearStars() {
      for (int i = 0; i < this.stars.length; i++) {
         for (int j = 0; j < this.stars[0].length; j++) {
            this.stars[i][j] = -1;
         }
      }
   }

   /**
    * The star image holds three frames side by side. Each particle clips to one frame and shifts
    * the image left by frame * width, so with frame 2 and width 10 the image is drawn 20 px left
    * and only the third frame falls inside the clip. A RuntimeException, for example from an image
    * that is not loaded yet, is printed and the frame goes on.
    */
   private void drawStars(Graphics g) {
      try {
         int starW = this.starImage.getWidth() / 3;
         int starH = this.starImage.getHeight();

         for (int i = 0; i < this.stars.length; i++) {
            if (this.stars[i][0] != -1 || this.stars[i][1] != -1) {
               int x;
               int y;
               if (this.useCenter) {
                  x = (this.stars[i][0] >> 8) - (starW >> 1);
                  y = (this.stars[i][1] >> 8) - (starH >> 1);
               } else {
                  x = (this.stars[i][0] >> 8) - (starW >> 1);
                  y = (this.stars[i][1] >> 8) - (starH >> 1);
               }

               g.setClip(x, y, starW, starH);
               g.drawImage(this.starImage, x - this.stars[i][6] * starW, y, Graphics.LEFT | Graphics.TOP);
            }
         }
      } catch (RuntimeException e) {
         System.out.println("draw Star ERROR");
         e.printStackTrace();
      }
   }

   /**
    * Velocity is updated before position. Gravity 256 adds 1 px per frame to the fall speed each
    * frame. A particle is freed once its y passes 126 px.
    */
   private void updateStars() {
      for (int i = 0; i < this.stars.length; i++) {
         if (this.stars[i][0] != -1 || this.stars[i][1] != -1) {
            this.stars[i][3] = this.stars[i][3] + this.stars[i][5];
            this.stars[i][0] = this.stars[i][0] + this.stars[i][2];
            this.stars[i][1] = this.stars[i][1] + this.stars[i][3];
            this.stars[i][4]++;
            if (this.stars[i][1] >> 8 > 126) {
               this.stars[i][0] = -1;
               this.stars[i][1] = -1;
            }
         }
      }
   }

   /**
    * Overwrites the first min(count, 20) rows starting at row 0, including any live particles; a
    * count of 0 spawns none. Java's % keeps the sign of the dividend, so x velocity falls in
    * -1023..1023 (about ±4 px per frame) and y velocity in -3073..3073. Starting velocities can
    * therefore point either way.
    */
   private void spawnStars(int x, int y, int count, boolean useCenter) {
      this.useCenter = useCenter;
      int min = Math.min(count, this.stars.length);

      for (int k = 0; k < min; k++) {
         this.stars[k][0] = x;
         this.stars[k][1] = y;
         this.stars[k][2] = this.game.random.nextInt() % 1024;
         this.stars[k][3] = this.game.random.nextInt() % 3074;
         this.stars[k][4] = Math.abs(this.game.random.nextInt() % 5);
         this.stars[k][5] = 256;
         this.stars[k][6] = Math.abs(this.game.random.nextInt() % 3);
      }
   }

   /**
    * Acts only after the results screen has set sceneChanged. It hands control back to the menu
    * scene, stops the music and drops image references.
    */
   @Override
   public void enter() {
      if (this.game.sceneChanged) {
         this.game.sceneChanged = false;
         this.game.releaseScene(SportsCanvas.ARCHERY_SCENE);
         this.game.createScene(SportsCanvas.MENU_SCENE);
         this.game.sceneId = SportsCanvas.MENU_SCENE;
         this.game.menuRow = 0;
         this.game.stopMusic();
         this.releaseImages();
      }
   }

   /**
    * Setting state 0 restarts the staged load in update, and rankChanged makes state 4 record
    * results.
    */
   @Override
   public void reset() {
      this.game.frameDelay = 60L;
      this.game.rankChanged = true;
      this.state = 0;
   }

   /**
    * Starts over from round 0 and begins a fresh score-board drop.
    */
   private void resetArrowCount() {
      this.arrowCount = 0;
      this.resetBoard();
   }

   /**
    * Needs scoreBoardImage to be loaded. dotTimer 0 starts the drop from top centre, 20 px above
    * the playfield. The size comes from one of the seven stacked rows in the board image.
    */
   private void resetBoard() {
      this.dotTimer = 0;
      this.boardDrawX = this.screenWidth >> 1;
      this.boardDrawY = -20;
      this.boardW = this.scoreBoardImage.getWidth();
      this.boardH = this.scoreBoardImage.getHeight() / 7;
   }

   /**
    * Called when the board reaches its row. It starts a round by arming the aim point and
    * refilling the countdown.
    */
   private void resetPower() {
      this.launchArrow();
      this.power = this.aimLimit;
   }

   /**
    * dy is taken from arrowY, so the vertical term is always zero and the distance is the
    * horizontal offset in fixed units; isqrt of its square gives back its size. For a 5 px miss
    * (1280 units): 1280 is not below 4 << 8 = 1024 but is below 7 << 8 = 1792, so i = 1 and the
    * score is 9. The squared offset must fit in an int.
    */
   private int computeScore() {
      int dx = this.targets[this.targetIndex][0];
      int dy = this.arrowY;
      int dist = isqrt((dx - this.arrowX) * (dx - this.arrowX) + (dy - this.arrowY) * (dy - this.arrowY));

      for (int i = 0; i < this.scoreRadii.length; i++) {
         if (dist < this.scoreRadii[i] << 8) {
            return 10 - i;
         }
      }

      return 0;
   }

   /**
    * Builds dxSprite once, from the image loaded at count 7. archer is the canvas's resultView
    * object, which the loading screen also animates, so the setAnim calls here change that shared
    * sprite.
    */
   private void initArcher() {
      if (this.dxSprite == null) {
         this.dxSprite = new AnimSprite(this.dxSpriteImage, "archery/dx", (byte)-1);
      }

      this.dxSprite.setAnim(0, 0);
      if (this.archer == null) {
         this.archer = this.game.resultView;
      }

      this.archer.setAnim(0, 0);
      this.archerX = this.screenWidth + 100;
      this.archerY = this.screenHeight / 3;
   }

   @Override
   public void update() {
      switch (this.phase) {
         case 0:
            // Only states 0, 1, 4, 5 and 8 advance anything each frame; the other states wait for
            // input.
            switch (this.state) {
               // The loading state spreads its work over frames by game.count. loadImages loads a
               // batch on counts 1, 3, 5 and 7. Later counts set up the scene and start the music,
               // and count 17 starts play.
               case 0:
                  // advanceCount moves the shared counter that loadImages and the branches below
                  // read, so each frame handles one step of the load.
                  this.game.advanceCount();
                  this.game.resultView.update();
                  this.loadImages();
                  if (this.game.count >= 17) {
                     this.game.count = 0;
                     this.game.lastAction = -1;
                     this.state = 1;
                  } else if (this.game.count >= 15) {
                     this.game.musicTrack = 2;
                     this.game.musicLoop = -1;
                     this.game.playMusic();
                  } else if (this.game.count >= 8) {
                     // lastAction counts frames from count 8. Step 2 reads images loaded at counts
                     // 1 and 3 and the board image, so it has to run after those batches.
                     this.game.lastAction++;
                     if (this.game.lastAction == 0) {
                        this.game.resultView.setAnim(1, 0);
                     } else if (this.game.lastAction != 1) {
                        if (this.game.lastAction == 2) {
                           // screenWidth << 7 equals (screenWidth / 2) << 8, so the aim sits at
                           // the horizontal centre in fixed point.
                           this.aimTargetX = this.screenWidth << 7;
                           this.aimTargetY = (this.ironLineImage.getHeight() + (this.backgroundImage.getHeight() >> 1)) << 8;
                           this.resetBoard();
                           this.clearStars();
                        } else if (this.game.lastAction == 11) {
                           this.initArcher();
                           this.game.resultView.setAnim(0, 0);
                        }
                     }
                  }
                  break;
               case 1:
                  // Order matters. scrollTargets may end the round and arm a shot, then tickAward
                  // applies a pending medal effect, and only then does updateScene animate.
                  this.scrollTargets();
                  this.tickAward();
                  this.updateScene();
                  break;
               // The results screen ticks the canvas animation and, while rankChanged is set,
               // passes the four ranking values to recordResults.
               case 4:
                  this.game.animTick++;
                  if (this.game.rankChanged) {
                     this.game.recordResults(this.shotAngles, true);
                  }
                  break;
               // slideFrames counts while the canvas reports animating. Once at least one frame
               // has been counted and animating has been cleared, the chosen medal's effect is
               // applied and advancing is allowed.
               case 5:
                  if (this.game.animating) {
                     this.game.slideFrames++;
                  }

                  if (this.game.showMedals) {
                     this.game.highlightPos++;
                  }

                  if (this.game.slideFrames > 0 && !this.game.animating) {
                     this.handleAwardResult();
                     this.game.canAdvance = true;
                  }
                  break;
               case 8:
                  // From count 10 to 39 the player's value is re-rolled each frame within ±59 of
                  // currentAngle and clamped to 0..360. For example, currentAngle 50 with a random
                  // value of -70 gives -70 % 60 = -10, so 40 is shown. From 40 to 70 the value
                  // holds, and past 70 the previous state returns.
                  if (++this.game.pendingCount >= 10) {
                     if (this.game.pendingCount < 40) {
                        this.shotAngles[this.angleIndex] = this.currentAngle + this.game.random.nextInt() % 60;
                        this.shotAngles[this.angleIndex] = Math.min(360, this.shotAngles[this.angleIndex]);
                        this.shotAngles[this.angleIndex] = Math.max(0, this.shotAngles[this.angleIndex]);
                     } else if (this.game.pendingCount > 70) {
                        this.game.pendingCount = 0;
                        this.state = this.returnState;
                     }
                  }
                  break;
               case 2:
               case 3:
               case 6:
               default:
                  break;
               case 7:
                  break;

            }
            break;
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
      }
   }

   /**
    * Runs once per play frame. It advances the board drop, the archer walk, the round timeout, the
    * hit flash, the floating score, the recoil and the particles.
    */
   private void updateScene() {
      this.frameCount++;
      if (this.dotTimer >= 0 && this.dotTimer < 10) {
         this.dotTimer++;
      } else if (this.dotTimer == 10) {
         // Falls 18 px per frame and grows by 2 px per frame up to twice the row size. On reaching
         // mid-screen it stops at dotTimer 20 and waits for FIRE.
         this.boardDrawY += 18;
         if (this.boardW < this.scoreBoardImage.getWidth() * 2) {
            this.boardW += 2;
         }

         if (this.boardH < this.scoreBoardImage.getHeight() / 7 * 2) {
            this.boardH += 2;
         }

         if (this.boardDrawY >= this.screenHeight >> 1) {
            this.boardDrawY = this.screenHeight >> 1;
            this.dotTimer = 20;
         }
      } else if (this.dotTimer >= 30) {
         // Each frame covers (dotTimer - 30) / 8 of the remaining distance. At dotTimer 38 the
         // factor is 8/8, so the board lands exactly on its row, and at 39 the round begins.
         this.dotTimer++;
         int dstX = this.boardX + this.scoreBoardImage.getWidth() / 2;
         // The +54 turns playfield coordinates into screen coordinates, because drawBoard runs
         // after render has undone the translation. The target row is arrowCount + 1 of the board.
         int dstY = this.boardY + this.scoreBoardImage.getHeight() / 7 / 2 + this.scoreBoardImage.getHeight() / 7 * (this.arrowCount + 1) + 54;
         this.boardDrawX += (dstX - this.boardDrawX) * (this.dotTimer - 30) / this.bounceDamping;
         this.boardDrawY += (dstY - this.boardDrawY) * (this.dotTimer - 30) / this.bounceDamping;
         if (this.boardW > this.scoreBoardImage.getWidth()) {
            this.boardW -= 2;
         }

         if (this.boardH > this.scoreBoardImage.getHeight() / 6) {
            this.boardH -= 2;
         }

         if (this.dotTimer > 30 + this.bounceDamping) {
            this.dotTimer = -1;
            // Arms the aim and lays out fresh targets, which starts the round proper.
            this.resetPower();
            this.resetTargets();
         }
      }

      if (this.archerState == 0) {
         // Walks in 10 px per frame from 100 px past the right edge and stops 40 px left of
         // centre.
         this.archerX += this.archerStep;
         if (this.archerX <= this.screenWidth / 2 - 40) {
            this.archerX = this.screenWidth / 2 - 40;
            this.archerState = 1;
         }
      } else if (this.archerState == 1) {
         if (this.archer.animId != 1) {
            this.archer.setAnim(1, 0);
         }

         if (this.archer.finished) {
            this.archerState = 2;
            // Offers medal 4 if the player holds it. showAward then moves to state 2 and keeps
            // this state in returnState.
            this.showAward(4);
         }
      } else if (this.archerState == 2) {
         if (this.archer.animId != 0) {
            this.archer.setAnim(0, 0);
         }

         this.archerX += this.archerStep;
         if (this.archerX < -50) {
            this.archerX = this.screenWidth + 100;
            this.archerState = -1;
            // Medal 4 was used during this walk. The round just counted is undone: arrowCount
            // steps back and its total is zeroed, so the round is played again.
            if (this.awardActive) {
               this.awardActive = false;
               if (--this.arrowCount < 0) {
                  this.arrowCount = 0;
               }

               this.arrowScores[this.arrowCount] = 0;
            }

            // Fewer than six rounds starts the next board drop. Otherwise the ranking is computed
            // and the results state begins, though showAward(10) may first switch to state 2 with
            // returnState 4.
            if (this.arrowCount < 6) {
               this.resetBoard();
            } else {
               this.computeShotAngles();
               this.currentAngle = this.shotAngles[this.angleIndex];
               this.state = 4;
               this.showAward(10);
            }
         }
      }

      if (this.arrowFlying) {
         if (this.power > 0) {
            this.power -= 10;
         }

         // Timeout. The round is counted with a score of 0 and ended, and the archer is sent
         // across. If six rounds are already counted, only the archer is sent.
         if (this.power <= 0) {
            this.power = 0;
            if (this.arrowCount < this.maxArrows) {
               this.arrowCount++;
               this.arrowPositions[(this.arrowCount - 1) * 2] = -1000;
               this.arrowPositions[(this.arrowCount - 1) * 2 + 1] = -1000;
               this.arrowScores[this.arrowCount - 1] = 0;
               this.arrowFlying = false;
            }

            this.archerState = 0;
         }
      }

      if (this.hitFlash >= 0) {
         this.hitFlash++;
         if (this.hitFlash > 6) {
            this.hitFlash = -1;
         }
      }

      // The score text rises 5 px per frame for 16 frames and is held just below the top rail.
      if (this.scoreTimer >= 0) {
         this.scoreTimer++;
         this.scoreY -= 5;
         if (this.scoreY < this.ironLineImage.getHeight() + 2) {
            this.scoreY = this.ironLineImage.getHeight() + 2;
         }

         if (this.scoreTimer > 15) {
            this.scoreTimer = -1;
         }
      }

      // The recoil lasts five frames. After it, arrowX returns to the centre aim, which undoes the
      // snap of a locked shot.
      if (this.recoilTimer > 0) {
         this.recoilTimer--;
      } else if (this.arrowX != this.aimTargetX) {
         this.arrowX = this.aimTargetX;
      }

      this.updateStars();
      if (this.dxSprite != null) {
         this.dxSprite.update();
         // Puts the dx sprite back to its idle animation once the shot animation has finished.
         if (this.dxSprite.animId == 1 && this.dxSprite.finished) {
            this.dxSprite.setAnim(0, 0);
         }
      }

      if (this.archer != null && this.archerState >= 0) {
         this.archer.update();
      }
   }

   /**
    * The player's entry gets all six round totals added onto its current value. The other three
    * become a random 50 to 90 percent of this scene's best time (bestTimes index sceneId - 3); for
    * example, best 60 at 75 percent gives 45.
    */
   private void computeShotAngles() {
      for (int i = 0; i < this.shotAngles.length; i++) {
         if (i == this.angleIndex) {
            for (int j = 0; j < this.arrowScores.length; j++) {
               this.shotAngles[i] += this.arrowScores[j];
            }
         } else {
            int bestTime = this.game.bestTimes[this.game.sceneId - 3];
            int percent = Math.abs(this.game.random.nextInt() % 41) + 50;
            this.shotAngles[i] = bestTime * percent / 100;
         }
      }
   }

   /**
    * Both guards repeat conditions that handleInput does not check: a round must be running and a
    * target must be armed. When locked, the aim jumps to the current target, and windDir then
    * chooses the recoil direction: 1 for a target in the left half, 2 for the right half, 3 at
    * exact centre or when unlocked.
    */
   private void fireArrow() {
      if (!this.arrowFlying) {
         return;
      }

      if (!this.spawnTarget) {
         return;
      }

      if (this.dxSprite != null && this.dxSprite.animId != 1) {
         this.dxSprite.setAnim(1, 0);
      }

      if (this.targetLocked) {
         this.arrowX = this.targets[this.targetIndex][0];
         if (this.arrowX >> 8 < this.screenWidth >> 1) {
            this.windDir = 1;
         } else if (this.arrowX >> 8 > this.screenWidth >> 1) {
            this.windDir = 2;
         } else {
            this.windDir = 3;
         }
      } else {
         this.windDir = 3;
      }

      // Subtraction binds before >>, so this is the miss in whole px. Storing it in [2] and
      // setting [3] to 0 makes drawTargets show the hole.
      int missX = this.targets[this.targetIndex][2] = this.arrowX - this.targets[this.targetIndex][0] >> 8;
      this.targets[this.targetIndex][3] = 0;
      this.lastScore = this.computeScore();
      // Adds to the current round's total, so hits on several targets in one round add up.
      this.arrowScores[this.arrowCount] = this.arrowScores[this.arrowCount] + this.lastScore;
      this.scoreTimer = 0;
      this.scoreX = this.arrowX >> 8;
      this.scoreY = this.arrowY >> 8;
      // A miss of at most 20 px either way triggers the flash and stars. The star count is twice
      // the score and is capped at 20 by spawnStars.
      if (Math.abs(missX) <= 20) {
         this.hitFlash = 0;
         this.spawnStars(this.arrowX, this.arrowY, this.lastScore * 2, true);
      }

      // Starts the five-frame recoil. Disarming means the next shot has to wait for another target
      // to enter the window.
      this.recoilTimer = 5;
      this.spawnTarget = false;
   }

   private void noop() {
   }

   @Override
   public void render(Graphics g) {
      // States are drawn as in update. Playfield layers are drawn under translate(0, 54), and the
      // board and buttons are drawn after the translation is undone.
      switch (this.phase) {
         case 0:
            switch (this.state) {
               case 0:
                  this.game.renderLoadingBar(g);
                  break;
               case 1:
                  // Layers go back to front, so particles and the frame overlay appear over the
                  // sprites.
                  g.translate(0, 54);
                  this.drawBackground(g);
                  this.drawTargets(g);
                  this.drawArrow(g);
                  this.drawHitEffects(g);
                  this.drawArrowScores(g);
                  if (this.dxSprite != null) {
                     this.dxSprite.draw(g, this.hudX, this.hudY, false, false);
                  }

                  this.drawArcher(g);
                  this.drawStars(g);
                  this.drawFrame(g);
                  g.translate(0, -54);
                  this.drawBoard(g);
                  this.game.renderOkButton(g, false);
                  break;
               case 2:
                  this.game.renderFooter(g, -1);
                  break;
               case 3:
               default:
                  break;
               case 4:
                  g.translate(0, 54);
                  this.drawBackground(g);
                  this.drawTargets(g);
                  this.drawFrame(g);
                  g.translate(0, -54);
                  this.game.renderHiScore(g, 3);
                  break;
               case 5:
                  g.translate(0, 54);
                  this.drawBackground(g);
                  this.drawTargets(g);
                  this.drawHitEffects(g);
                  this.drawArrowScores(g);
                  this.drawStars(g);
                  if (this.dxSprite != null) {
                     this.dxSprite.draw(g, this.hudX, this.hudY, false, false);
                  }

                  this.drawArcher(g);
                  this.drawFrame(g);
                  g.translate(0, -54);
                  this.game.renderCurtain(g);
                  this.game.renderMedalBar(g);
                  break;
               case 6:
                  this.game.renderMenuList(g, this.tigerImage, 3521535);
                  this.game.renderBackButton(g, false);
                  break;
               case 7:
                  this.game.renderBackground(g, this.tigerImage);
                  this.game.renderBackButton(g, false);
                  break;
               case 8:
                  g.translate(0, 54);
                  this.drawBackground(g);
                  this.drawTargets(g);
                  this.drawHitEffects(g);
                  if (this.dxSprite != null) {
                     this.dxSprite.draw(g, this.hudX, this.hudY, false, false);
                  }

                  // The rolled value shows steadily before count 40. After that it blinks, hidden
                  // on frames where the count is a multiple of 4.
                  if (this.game.pendingCount < 40) {
                     drawNumber(g, this.screenWidth >> 1, (this.screenHeight >> 1) - 15, this.shotAngles[this.angleIndex], this.largeNumImage, 11, -1, 20, 0);
                  } else if (this.game.pendingCount % 4 != 0) {
                     drawNumber(g, this.screenWidth >> 1, (this.screenHeight >> 1) - 15, this.shotAngles[this.angleIndex], this.largeNumImage, 11, -1, 20, 0);
                  }

                  this.drawFrame(g);
            }
      }
   }

   @Override
   public void handleInput() {
      // Reads the key stored on the canvas and, depending on state, changes state or passes the
      // key on to canvas handlers.
      switch (this.phase) {
         case 0:
            switch (this.state) {
               case 1:
                  if (this.game.keyCode == SportsCanvas.KEY_SOFT_RIGHT) {
                     this.returnState = this.state;
                     this.state = 6;
                  }

                  // This test runs before the shot test. Because it sets dotTimer to 30 rather
                  // than -1, the press that releases the board cannot also shoot.
                  if ((this.game.keyCode == SportsCanvas.KEY_FIRE || this.game.keyCode == SportsCanvas.KEY_NUM5) && this.dotTimer == 20) {
                     this.dotTimer = 30;
                  }

                  // A shot is allowed only when no board is animating, the archer is hidden, fewer
                  // than six rounds are done and the countdown has not run out.
                  if ((this.game.keyCode == SportsCanvas.KEY_FIRE || this.game.keyCode == SportsCanvas.KEY_NUM5)
                        && this.dotTimer == -1
                        && this.archerState == -1
                        && this.arrowCount < 6
                        && this.power > 0) {
                     this.fireArrow();
                  }

                  // '*' opens the award menu. It is allowed only while a round's targets are
                  // live.
                  if (this.game.keyCode == SportsCanvas.KEY_STAR && this.readyToShoot) {
                     this.game.highlightPos = 0;
                     this.game.slideFrames = 0;
                     this.game.slideHold = 0;
                     this.game.selectedSlot = 0;
                     this.game.showMedals = true;
                     this.showMessage();
                     this.state = 5;
                  }
                  break;
               case 2:
                  this.game.handleResultInput();
                  break;
               case 3:
               default:
                  break;
               case 4:
                  // On confirm, nextAction becomes 4 after a new best and 1 otherwise, and
                  // sceneChanged is raised for enter.
                  if (this.game.keyCode == SportsCanvas.KEY_SOFT_RIGHT || this.game.keyCode == SportsCanvas.KEY_FIRE) {
                     if (this.game.newBest) {
                        this.game.nextAction = 4;
                     } else {
                        this.game.nextAction = 1;
                     }

                     this.game.sceneChanged = true;
                  }
                  break;
               case 5:
                  // Left and right wrap around medalSlots; with five slots, left from 0 goes to 4.
                  // The description text is refreshed on each move.
                  if (this.game.keyCode == SportsCanvas.KEY_LEFT || this.game.keyCode == SportsCanvas.KEY_NUM4) {
                     this.game.selectedSlot--;
                     if (this.game.selectedSlot < 0) {
                        this.game.selectedSlot = this.game.medalSlots.length - 1;
                     }

                     this.showMessage();
                     this.game.highlightPos = 0;
                  } else if (this.game.keyCode == SportsCanvas.KEY_RIGHT || this.game.keyCode == SportsCanvas.KEY_NUM6) {
                     this.game.selectedSlot++;
                     if (this.game.selectedSlot >= this.game.medalSlots.length) {
                        this.game.selectedSlot = 0;
                     }

                     this.showMessage();
                     this.game.highlightPos = 0;
                  } else if (this.game.keyCode == SportsCanvas.KEY_FIRE || this.game.keyCode == SportsCanvas.KEY_NUM5) {
                     // Medal ids 4 and 10 or above cannot be spent from this menu and simply
                     // return to play. Spending lowers the slot's count, and when the count hits 0
                     // the slot becomes id 11 with count 1. Setting animating starts state 5's
                     // wait, after which handleAwardResult applies the effect.
                     if (this.awardDelay >= 0) {
                        this.state = 1;
                     } else if (this.game.medalSlots[this.game.selectedSlot][1] > 0) {
                        this.game.lastSlot = this.game.medalSlots[this.game.selectedSlot][0];
                        if (this.game.lastSlot == 4 || this.game.lastSlot >= 10) {
                           this.state = 1;
                        } else {
                           this.game.medalSlots[this.game.selectedSlot][1]--;
                           if (this.game.medalSlots[this.game.selectedSlot][1] <= 0) {
                              this.game.medalSlots[this.game.selectedSlot][0] = 11;
                              this.game.medalSlots[this.game.selectedSlot][1] = 1;
                           }

                           this.game.canAdvance = false;
                           this.game.animating = true;
                        }
                     } else {
                        this.game.animating = false;
                        this.state = 1;
                     }

                     this.game.showMedals = false;
                  } else if (this.game.keyCode == SportsCanvas.KEY_STAR || this.game.keyCode == SportsCanvas.KEY_SOFT_RIGHT) {
                     this.game.showMedals = false;
                     this.game.animating = false;
                     this.state = 1;
                  }
                  break;
               case 6:
                  this.game.handleMenuInput();
                  break;
               case 7:
                  if (this.game.keyCode == SportsCanvas.KEY_SOFT_RIGHT) {
                     this.state = 6;
                  }
                  break;
            }
      }
   }

   @Override
   public void onInput(int result) {
      if (result == 0) {
         this.state = this.returnState;
      } else if (result == 1) {
         this.state = 7;
      } else if (result == 2) {
         this.state = 5;
      }
   }

   /**
    * The first loop walks right from the rail offset in steps of 76 until a target there would
    * begin past the right edge. With the offset at 38 px, screen width 240 and target width 40, it
    * tries 38, 114 and 190 and stops at 266 because 266 - 20 = 246. Speed is 5 px per frame plus
    * half a px for each finished round, so round 2 gives -1536, which is 6 px per frame.
    */
   private void resetTargets() {
      int offsetX = 0;
      int offsetY = 0;

      int startX;
      for (startX = this.scrollX >> 8; startX - (this.targetImage.getWidth() >> 1) < this.screenWidth; startX += 76) {
      }

      for (int i = 0; i < this.targets.length; i++) {
         // Even-indexed targets use the upper lane and odd-indexed ones the lower lane, one
         // background height further down.
         int startY = this.ironLineImage.getHeight() + i % 2 * this.backgroundImage.getHeight();
         this.targets[i][0] = startX << 8;
         this.targets[i][1] = startY << 8;
         this.targets[i][2] = 1000;
         this.targets[i][3] = 1000;
         startX += 76;
      }

      this.targetIndex = 0;
      this.nextTargetIndex = 0;
      this.scrollSpeed = -1280 - (this.arrowCount << 7);
      this.targetLocked = false;
      this.spawnTarget = false;
      this.readyToShoot = true;
      this.scrollActive = true;
   }

   /**
    * Rails and targets move by the same speed. When the rail offset reaches -38 px, one spacing is
    * added back, so the rails repeat seamlessly.
    */
   private void scrollTargets() {
      this.scrollX += this.scrollSpeed;
      if (this.scrollX <= -9728) {
         this.scrollX += this.starSpacing * 256;
      }

      this.allTargetsGone = true;

      for (int i = 0; i < this.targets.length; i++) {
         this.targets[i][0] += this.scrollSpeed;
         // -width << 7 is (-width) * 128, so a target still counts until its centre is more than
         // half its width past the left edge.
         if (this.targets[i][0] >= -this.targetImage.getWidth() << 7) {
            this.allTargetsGone = false;
         }
      }

      // Ends the round once, because scrollActive is cleared. awardPending makes drawArcher show
      // the round total, and arrowCount counts the round if fewer than six are done.
      if (this.allTargetsGone && this.scrollActive) {
         this.lastScore = 0;
         this.archerState = 0;
         this.arrowFlying = false;
         this.scrollActive = false;
         this.readyToShoot = false;
         if (this.arrowCount < this.maxArrows) {
            this.awardPending = true;
            this.arrowCount++;
         }
      }

      if (!this.scrollActive) {
         return;
      }

      // (screenWidth + 76) << 7 is half a spacing right of centre and (screenWidth - 76) << 7 is
      // half a spacing left; with width 240 that is 158 px and 82 px. Crossing the right edge arms
      // a shot. Crossing the left edge advances targetIndex, which fireArrow and computeScore aim
      // at.
      if (this.nextTargetIndex < this.targets.length
            && this.targets[this.nextTargetIndex][0] <= this.screenWidth + this.starSpacing << 7) {
         this.nextTargetIndex++;
         this.spawnTarget = true;
      }

      if (this.targetIndex < this.targets.length
            && this.targets[this.targetIndex][0] <= this.screenWidth - this.starSpacing << 7) {
         this.targetIndex++;
         // Once the last target has crossed the left edge, nothing further can be armed this
         // round.
         if (this.targetIndex >= this.targets.length) {
            this.spawnTarget = false;
         }
      }
   }

   /**
    * Shows the selected medal's localized description, or key 11 when the slot is empty. The box
    * starts at y 272, is two lines tall, and is shortened to keep a 5 px bottom margin.
    */
   private void showMessage() {
      String text = null;
      if (this.game.medalSlots[this.game.selectedSlot][1] > 0) {
         int awardIdx = this.game.medalSlots[this.game.selectedSlot][0];
         text = new StringBuffer().append(Strings.localize(this.awardKeys[awardIdx])).toString();
      } else {
         text = new StringBuffer().append(Strings.localize(this.awardKeys[11])).toString();
      }

      int lineH = GraphicsUtil.font.getHeight() + 1;
      int x = 5;
      int y = 272;
      int w = this.screenWidth - 2 * x;
      int h = 2 * lineH;
      if (y + 5 + h > this.screenHeight) {
         h = this.screenHeight - y - 5;
      }

      GraphicsUtil.setAreaAndColor(x, y, w, h, 255, 0, 6892032);
      GraphicsUtil.setTextWithIndent(text, false);
   }

   /**
    * Applies a spent medal from lastSlot. For 4, a full burst of twenty stars appears at screen
    * centre 20 px above the archer, and awardActive makes the archer's exit replay the round. For
    * 8, play resumes and tickAward then locks aim. For 10, the rolling display starts. Any other
    * value leaves the state unchanged.
    */
   private void handleAwardResult() {
      switch (this.game.lastSlot) {
         case 4:
            int dstX = this.boardX + (this.scoreBoardImage.getWidth() + 10);
            int dstY = this.boardY + this.arrowCount * (this.scoreBoardImage.getHeight() / 6);
            this.spawnStars(this.screenWidth << 7, this.archerY - 20 << 8, 20, false);
            this.awardPending = false;
            this.awardActive = true;
            this.resetBoard();
            this.state = 1;
            break;
         case 8:
            this.state = 1;
            break;
         case 10:
            this.state = 8;
      }
   }

   /**
    * Once awardDelay is negative, a pending medal 4 is cleared and a pending medal 8 locks the aim
    * for the rest of the round.
    */
   private void tickAward() {
      if (--this.awardDelay >= 0) {
         return;
      }

      switch (this.game.lastSlot) {
         case 4:
            this.game.lastSlot = -1;
            break;
         case 8:
            this.targetLocked = true;
            this.game.lastSlot = -1;
      }
   }

   /**
    * Looks for the first medal slot holding this id with a positive count. If found, it selects
    * that slot, shows its prompt and moves to state 2, keeping the current state in returnState.
    * If none matches, nothing is shown and the state stays.
    */
   private void showAward(int awardId) {
      String text = null;
      int lineH = GraphicsUtil.font.getHeight() + 1;
      int x = 6;
      int y = this.screenHeight - 2 * lineH - 20;
      int w = this.screenWidth - 12;
      int h = 2 * lineH;

      for (int i = 0; i < this.game.medalSlots.length; i++) {
         if (this.game.medalSlots[i][0] == awardId && this.game.medalSlots[i][1] > 0) {
            this.game.selectedSlot = i;
            text = new StringBuffer().append(this.useAwardKey).append(awardId).toString();
            GraphicsUtil.setAreaAndColor(x, y + 6, w, h, 255, 0, 6892032);
            GraphicsUtil.setTextWithIndent(Strings.localize(text), false);
            this.returnState = this.state;
            this.state = 2;
            break;
         }
      }
   }

   private void launchArrow() {
      // Points the aim at the centre and marks the round as running.
      this.arrowX = this.aimTargetX;
      this.arrowY = this.aimTargetY;
      this.arrowFlying = true;
   }

   private void randomizeWind() {
      // Java's % keeps the sign, so the position values fall in -767..767, the seeds in -127..127
      // and the timer in -19..19.
      this.randX = this.game.random.nextInt() % 768;
      this.randY = this.game.random.nextInt() % 768;
      this.randSeedA = this.game.random.nextInt() % 128;
      this.randSeedB = this.game.random.nextInt() % 128;
      this.randTimer = this.game.random.nextInt() % 20;
   }

   /**
    * Draws into the translated playfield. The background is laid three times across (normal,
    * mirrored, normal) below the top rail's height, the wall is tiled ceil(width / wallWidth)
    * times below it, and the floor plus a mirrored copy sit bottom-anchored at screenHeight - 91.
    */
   private void drawBackground(Graphics g) {
      int startX = 0;
      int startY = 0;
      int bgX = 0;
      int bgY = 0;
      this.ironLineImage.getWidth();
      int bgHeight = this.ironLineImage.getHeight();
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      startX = 0;
      bgX = 0;
      bgY = bgHeight;
      g.drawImage(this.backgroundImage, bgX, bgY, Graphics.LEFT | Graphics.TOP);
      int frameW = this.backgroundImage.getWidth();
      int frameH = this.backgroundImage.getHeight();
      bgX += frameW;
      g.drawRegion(this.backgroundImage, startX, startY, frameW, frameH, Sprite.TRANS_MIRROR, bgX, bgY, Graphics.LEFT | Graphics.TOP);
      bgX += frameW;
      g.drawImage(this.backgroundImage, bgX, bgY, Graphics.LEFT | Graphics.TOP);
      int wallW = this.wallImage.getWidth();
      int wallH = this.wallImage.getHeight();
      bgX = 0;
      bgY = (bgHeight << 1) + this.backgroundImage.getHeight();

      for (int i = 0; i < (this.screenWidth + wallW - 1) / wallW; i++) {
         g.drawImage(this.wallImage, bgX + i * wallW, bgY, Graphics.LEFT | Graphics.TOP);
      }

      frameW = this.floorImage.getWidth();
      frameH = this.floorImage.getHeight();
      startX = 0;
      startY = 0;
      bgX = 0;
      bgY = this.screenHeight - 91;
      g.drawImage(this.floorImage, bgX, bgY, Graphics.LEFT | Graphics.BOTTOM);
      g.drawRegion(this.floorImage, startX, startY, frameW, frameH, Sprite.TRANS_MIRROR, bgX + frameW, bgY, Graphics.LEFT | Graphics.BOTTOM);
   }

   /**
    * y -54 in translated coordinates is the screen top. A second copy is drawn at translated y
    * 229.
    */
   private void drawFrame(Graphics g) {
      int startY = -54;
      g.setClip(0, startY, this.screenWidth, this.screenHeight);
      int bgX = 0;
      int bgY = startY;
      g.drawImage(this.frameImage, bgX, bgY, Graphics.LEFT | Graphics.TOP);
      bgY = 229;
      g.drawImage(this.frameImage, bgX, bgY, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * Draws (width + 75) / 76 + 1 rails, five for width 240, so even with the offset at -38 px they
    * span the screen. Each rail has a copy rotated 180 degrees under the background. Targets are
    * drawn only while a round runs and while within half their width of the screen, and the whole
    * board column is drawn last.
    */
   private void drawTargets(Graphics g) {
      int startX = 0;
      int startY = 0;
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      int severalX = this.scrollX >> 8;

      for (int i = 0; i < (this.screenWidth + this.starSpacing - 1) / this.starSpacing + 1; i++) {
         int dstX = severalX + i * this.starSpacing;
         g.drawImage(this.ironLineImage, dstX, 0, Graphics.HCENTER | Graphics.TOP);
         int dstY = this.ironLineImage.getHeight() + this.backgroundImage.getHeight();
         g.drawRegion(this.ironLineImage, startX, startY, this.ironLineImage.getWidth(), this.ironLineImage.getHeight(), Sprite.TRANS_ROT180, dstX, dstY, Graphics.HCENTER | Graphics.TOP);
      }

      for (int i = 0; i < this.targets.length && this.scrollActive; i++) {
         int dstX = this.targets[i][0] >> 8;
         int dstY = this.targets[i][1] >> 8;
         // Unary minus binds before >>, so this is (-width) >> 1, which is half the target width
         // left of 0.
         if (dstX >= -this.targetImage.getWidth() >> 1 && dstX <= this.screenWidth + (this.targetImage.getWidth() >> 1)) {
            // Targets in the upper lane are drawn flipped and hang from the top
            // rail. Lower-lane targets stand bottom-anchored.
            if (dstY < this.ironLineImage.getHeight() + (this.wallImage.getHeight() >> 1)) {
               g.drawRegion(this.targetImage, startX, startY, this.targetImage.getWidth(), this.targetImage.getHeight(), Sprite.TRANS_ROT180, dstX, dstY, Graphics.HCENTER | Graphics.TOP);
            } else {
               g.drawImage(this.targetImage, dstX, dstY, Graphics.HCENTER | Graphics.BOTTOM);
            }

            // A hole is drawn at the target's x plus the stored miss, at the aim height.
            if (Math.abs(this.targets[i][2]) <= 20 && Math.abs(this.targets[i][3]) <= 20) {
               dstX = dstX + this.targets[i][2];
               dstY = this.arrowY >> 8;
               g.drawImage(this.holeImage, dstX, dstY, Graphics.HCENTER | Graphics.VCENTER);
            }
         }
      }

      g.drawImage(this.scoreBoardImage, this.boardX, this.boardY, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * The crosshair shows only while a round runs. During recoil its offset comes from the table
    * for windDir, indexed by recoilTimer: left-half targets kick it left, right-half targets kick
    * it right, and other shots kick it up. A 5 px circle is drawn if the aim image is missing.
    */
   private void drawArrow(Graphics g) {
      if (!this.arrowFlying) {
         return;
      }

      int offsetX = 0;
      int offsetY = 0;
      if (this.recoilTimer > 0) {
         if (this.windDir == 1) {
            offsetX = new int[]{-1, -5, -13, -5, -1}[this.recoilTimer];
         } else if (this.windDir == 2) {
            offsetX = new int[]{1, 5, 13, 5, 1}[this.recoilTimer];
         } else {
            offsetY = new int[]{0, -1, -4, -9, -16}[this.recoilTimer];
         }
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      if (this.aimImage != null) {
         g.drawImage(this.aimImage, (this.arrowX >> 8) + offsetX, (this.arrowY >> 8) + offsetY, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         g.setColor(0);
         g.drawArc(this.arrowX >> 8, this.arrowY >> 8, 5, 5, 0, 360);
      }
   }

   private void drawBoard(Graphics g) {
      try {
         // The moving row is hidden while dotTimer is -1.
         if (this.dotTimer < 0) {
            return;
         }

         int boardW = this.scoreBoardImage.getWidth();
         int boardH = this.scoreBoardImage.getHeight() / 7;
         int dstX = this.boardDrawX - boardW / 2;
         int dstY = this.boardDrawY - boardH / 2;
         g.setClip(dstX, dstY, boardW, boardH);
         // The board image stacks seven rows. The clip keeps one row, and shifting the image up by
         // arrowCount + 1 rows shows the row for this round.
         g.drawImage(this.scoreBoardImage, dstX, dstY - (this.arrowCount + 1) * boardH, Graphics.LEFT | Graphics.TOP);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Round totals appear 10 px right of the board column, one row per finished round, using two
    * digits above 9. The newest finished row is drawn only while the archer is on screen.
    */
   private void drawArrowScores(Graphics g) {
      int defaultWidth = 1;

      for (int i = 0; i < this.arrowCount; i++) {
         if (this.archerState != -1 || i != this.arrowCount - 1) {
            int numW = 1;
            if (this.arrowScores[i] > 9) {
               numW = 2;
            }

            drawNumber(g, this.boardX + (this.scoreBoardImage.getWidth() + 10), this.boardY + (i + 1) * (this.scoreBoardImage.getHeight() / 7), this.arrowScores[i], this.timeDigitImage, 12, numW, 8, 0);
         }
      }
   }

   private void drawHitEffects(Graphics g) {
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
      // The smoke image has five frames; frame hitFlash is clipped out and rises 4 px per frame.
      if (this.hitFlash >= 0) {
         int fxW = this.smokeImage.getWidth() / 5;
         int fxH = this.smokeImage.getHeight();
         int dstX = (this.arrowX >> 8) - (fxW >> 1);
         int dstY = (this.arrowY >> 8) - (this.hitFlash << 2);
         g.setClip(dstX, dstY, fxW, fxH);
         g.drawImage(this.smokeImage, dstX - this.hitFlash * fxW, dstY, Graphics.LEFT | Graphics.TOP);
      }

      if (this.scoreTimer >= 0) {
         g.setClip(0, 0, this.screenWidth, this.screenHeight);
         g.setFont(GraphicsUtil.font);
         // -1 gives white, since only the low 24 bits carry colour. Four copies offset by 1 px,
         // with a black copy on top, outline the score.
         g.setColor(-1);
         g.drawString(Integer.toString(this.lastScore), this.scoreX + 1, this.scoreY, Graphics.HCENTER | Graphics.TOP);
         g.drawString(Integer.toString(this.lastScore), this.scoreX, this.scoreY + 1, Graphics.HCENTER | Graphics.TOP);
         g.drawString(Integer.toString(this.lastScore), this.scoreX - 1, this.scoreY, Graphics.HCENTER | Graphics.TOP);
         g.drawString(Integer.toString(this.lastScore), this.scoreX, this.scoreY - 1, Graphics.HCENTER | Graphics.TOP);
         g.setColor(0);
         g.drawString(Integer.toString(this.lastScore), this.scoreX, this.scoreY, Graphics.HCENTER | Graphics.TOP);
      }
   }

   private void drawArcher(Graphics g) {
      if (this.archer == null) {
         return;
      }

      if (this.archerState == -1) {
         return;
      }

      // While the archer is in the left half and awardPending is set, the finished round's total
      // is drawn above it at centre.
      if (this.archerX < this.screenWidth >> 1) {
         int numW = 1;
         if (this.arrowCount > 0 && this.arrowScores[this.arrowCount - 1] > 9) {
            numW = 2;
         }

         if (this.awardPending) {
            drawNumber(g, this.screenWidth >> 1, this.archerY - 20, this.arrowScores[this.arrowCount - 1], this.largeNumImage, 11, numW, this.largeNumImage.getWidth() / 11, 0);
         }
      }

      this.archer.draw(g, this.archerX, this.archerY, false, false);
   }

   /**
    * Each call loads only the batch for the current count (1, 3, 5 or 7). The null checks make
    * repeated calls harmless. A failed load is printed, and that image and any later ones in the
    * batch stay null.
    */
   private void loadImages() {
      try {
         switch (this.game.count) {
            case 1:
               if (this.targetImage == null) {
                  this.targetImage = Image.createImage("/archery/target.png");
               }

               if (this.scoreBoardImage == null) {
                  this.scoreBoardImage = Image.createImage("/archery/scorelab.png");
               }

               if (this.wallImage == null) {
                  this.wallImage = Image.createImage("/archery/wall.png");
               }

               if (this.floorImage == null) {
                  this.floorImage = Image.createImage("/archery/floor.png");
               }

               if (this.backgroundImage == null) {
                  this.backgroundImage = Image.createImage("/archery/bg.png");
               }
               break;
            case 3:
               if (this.ironLineImage == null) {
                  this.ironLineImage = Image.createImage("/archery/ironline.png");
               }

               if (this.aimImage == null) {
                  this.aimImage = Image.createImage("/archery/aim.png");
               }

               if (this.holeImage == null) {
                  this.holeImage = Image.createImage("/archery/hole.png");
               }

               if (this.timeDigitImage == null) {
                  this.timeDigitImage = Image.createImage("/archery/timenum.png");
               }
               break;
            case 5:
               if (this.smokeImage == null) {
                  this.smokeImage = Image.createImage("/archery/smoke.png");
               }

               if (this.largeNumImage == null) {
                  this.largeNumImage = Image.createImage("/largenum.png");
               }

               if (this.starImage == null) {
                  this.starImage = Image.createImage("/star.png");
               }

               if (this.tigerImage == null) {
                  this.tigerImage = Image.createImage("/tiger3.png");
               }
               break;
            case 7:
               if (this.frameImage == null) {
                  this.frameImage = Image.createImage("/archery/frame.png");
               }

               if (this.dxSpriteImage == null) {
                  this.dxSpriteImage = Image.createImage("/archery/dx.png");
               }
         }
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("Archery load IMG ERROR ").append(e).toString());
      }
   }

   private void releaseImages() {
      // Releases ten of the images; the background, frame, wall, floor and rail images keep their
      // references.
      this.targetImage = null;
      this.timeDigitImage = null;
      this.aimImage = null;
      this.holeImage = null;
      this.scoreBoardImage = null;
      this.smokeImage = null;
      this.largeNumImage = null;
      this.starImage = null;
      this.tigerImage = null;
      this.dxSpriteImage = null;
   }

   /**
    * Folds the angle into 0..90 and keeps the sign. 210 gives sign -1 and angle 150, which folds
    * to 30, so the result is -sinTable[30].
    */
   public static int sinDeg(int angle) {
      int sign = 1;

      while (angle < 0) {
         angle += 360;
      }

      while (angle >= 360) {
         angle -= 360;
      }

      if (angle >= 180) {
         sign = -1;
         angle = 360 - angle;
      }

      if (angle > 90) {
         angle = 180 - angle;
      }

      return sign * sinTable[angle];
   }

   /**
    * 120 is below 180 but above 90, so the sign becomes -1 and the angle 60, giving -cosTable[60].
    * Angles from 180 up mirror to 360 - angle with the sign unchanged.
    */
   public static int cosDeg(int angle) {
      int sign = 1;

      while (angle < 0) {
         angle += 360;
      }

      while (angle >= 360) {
         angle -= 360;
      }

      if (angle >= 180) {
         angle = 360 - angle;
      }

      if (angle > 90) {
         sign = -1;
         angle = 180 - angle;
      }

      return sign * cosTable[angle];
   }

   // Integer square root computed digit by digit on pairs of decimal digits.
   static int isqrt(int n) {
      String numberStr = Integer.toString(n);
      if (numberStr.length() % 2 != 0) {
         numberStr = new StringBuffer().append("0").append(numberStr).toString();
      }

      int numLen = numberStr.length();
      int[] numeric = new int[numLen / 2];
      String[] pairs = new String[numLen / 2];
      int[] results = new int[numLen / 2];

      for (int i = 0; i < numeric.length; i++) {
         pairs[i] = numberStr.substring(i * 2, i * 2 + 2);
         numeric[i] = Integer.parseInt(pairs[i]);
      }

      int finalResult = 0;
      int carry = 0;

      for (int index = 0; index < numeric.length; index++) {
         carry = carry * 100 + numeric[index];
         int temp = 0;

         for (int j = 0; j < index; j++) {
            temp = temp * 10 + results[j];
         }

         if (index > 0) {
            temp = temp * 20;
         }

         int digit = 0;

         for (int candidate = 0; candidate <= 10; candidate++) {
            if ((temp + candidate) * candidate > carry) {
               results[index] = candidate - 1;
               break;
            }
         }

         carry -= (temp + results[index]) * results[index];
      }

      for (int k = 0; k < results.length; k++) {
         finalResult = finalResult * 10 + results[k];
      }

      return finalResult;
   }

   /**
    * Pads with leading zeros up to numDigits (a value of 0 or less means no padding), and spacing
    * is at least one digit's width. align 0 centres on x, 1 right-aligns at x, and any other value
    * starts at x. For example, score 7 with numDigits 2 draws "07".
    */
   static void drawNumber(
      Graphics g, int x, int y, int score, Image numberImage, int frames, int numDigits, int spacing, int align
   ) {
      int drawX = x;
      int drawY = y;
      Image numImage = numberImage;
      String numberStr = Integer.toString(score);
      int digitCount = numberStr.length();
      if (numDigits > 0 && digitCount < numDigits) {
         for (int i = 0; i < numDigits - digitCount; i++) {
            numberStr = new StringBuffer().append("0").append(numberStr).toString();
         }

         digitCount = numDigits;
      }

      int digitW = numImage.getWidth() / frames;
      int digitH = numImage.getHeight();
      spacing = Math.max(digitW, spacing);
      if (align == 0) {
         drawX -= digitCount * spacing / 2;
      } else if (align == 1) {
         drawX -= digitCount * spacing;
      }

      for (int j = 0; j < digitCount; j++) {
         // Each digit selects its frame from the strip, so score must not be negative.
         int digit = numberStr.charAt(j) - '0';
         g.setClip(0, 0, SportsCanvas.screenWidth, SportsCanvas.screenHeight);
         g.clipRect(drawX + j * spacing, drawY, digitW, digitH);
         g.drawImage(numImage, drawX + j * spacing - digit * digitW, drawY, Graphics.LEFT | Graphics.TOP);
      }
   }
}
