/*
 * Plays an intro cutscene in five top-level states. State 0 loads images in groups while the
 * canvas count rises and starts music. State 1 runs a column wipe, and state 4 steps subState
 * through a chain of localized dialog pages drawn over background, head and prop images. State 2
 * runs the wipe again, and state 5 shows a blinking face screen until a key is pressed. update()
 * advances frameCounter and drives the timed transitions, handleInput() drives the key-driven
 * ones, and render() draws whatever state and subState select; every timed transition stores
 * frameCounter in stateStartFrame first. Dialog text lives in GraphicsUtil: setAreaAndColor and
 * setTextWithIndent fill it, scrollPage and isLastPage page it, and drawPanel shows it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class FaceScreen implements Scene {
   /**
    * Owning canvas. This class reads key codes, counters and screen metrics from it, and writes to
    * it to switch scenes, set music and reset menuRow.
    */
   private SportsCanvas game = null;
   private final int screenWidth;
   private final int screenHeight;
   final int modeNone = 0, modeFirst = 1, modeSecond = 2, modeThird = 3, modeFourth = 4, modeFifth = 5;
   /**
    * state is the top-level phase (0 loading, 1 opening wipe, 2 closing wipe, 4 dialog, 5 face
    * screen). subState is the step within state 4, from 0 to 13, and it is not visited in numeric
    * order.
    */
   int state, subState = 0;
   private Image backgroundImage = null, rightBackgroundImage = null, headListImage = null, olympicImage = null, thinkingLightImage = null, sportGroundImage = null, tunnelImage = null, robotImage = null, mapFrameImage = null, betterImage = null, extraImage = null;
   /**
    * frameCounter counts update() calls, and stateStartFrame marks when the current timed step
    * began. pendingAction is -1 when no wipe is running and 0 once one has started. slideDirection
    * picks whether drawWipe covers (-1) or uncovers (1) the screen.
    */
   int frameCounter = 0, stateStartFrame = 0, pendingAction = -1, slideDirection = 0;
   /**
    * Set by drawWipe once the wipe has covered the screen; update() polls it in states 1 and 2.
    */
   boolean slideDone = false;
   /**
    * slideOffset is how far the main background has moved right, clamped to 0..screenWidth.
    * topOffset is the blank band kept above the background and below the frame. slideSpeedDir is
    * +1 or -1 while sliding and 0 at rest.
    */
   int slideOffset = 0, topOffset = 32, slideSpeedDir = 0;
   /**
    * Left x boundaries of each head in the headlist strip. Head i spans columnOffsets[i] to
    * columnOffsets[i+1], so ten entries describe nine heads; for example, head 1 is 95-54 = 41
    * pixels wide.
    */
   int[] columnOffsets;
   /**
    * charX is the anchor x for the current head, and it is the head's right edge when in the right
    * half. currentCharacter is the head index taken from the dialog title, or -1 for none.
    * olympicX/Y place the olympic image relative to the main background.
    */
   int charX, currentCharacter = -1, olympicY, olympicX;
   private Image face0Image = null;
   private Image face1Image = null;
   /**
    * Counts update() calls made in state 5 only; drives the blink in drawFaceOverlay.
    */
   private int tickCounter = 0;

   /**
    * Starts in loading state 0 with the head anchor at the right screen edge.
    */
   public FaceScreen(SportsCanvas game) {
      this.screenWidth = SportsCanvas.screenWidth;
      this.screenHeight = SportsCanvas.screenHeight;
      this.state = 0;
      this.columnOffsets = new int[]{0, 54, 95, 144, 196, 242, 318, 370, 422, 474};
      this.charX = this.screenWidth;
      this.olympicX = 145;
      this.olympicY = 36;
      this.game = game;
   }

   /**
    * Does nothing until state 5 sets sceneChanged. Clearing the flag first makes the switch run
    * once: this scene is released, the menu scene is created and made current with row 0, music
    * stops and this screen's images are dropped.
    */
   public void enter() {
      if (this.game.sceneChanged) {
         this.game.sceneChanged = false;
         this.game.releaseScene(SportsCanvas.FACE_SCENE);
         this.game.createScene(SportsCanvas.MENU_SCENE);
         this.game.sceneId = SportsCanvas.MENU_SCENE;
         this.game.menuRow = 0;
         this.game.stopMusic();
         this.releaseResources();
      }

   }

   /**
    * Returns to loading state 0 and the first dialog step. frameCounter, slideOffset, the wipe
    * fields and the loaded images are not touched here.
    */
   public void reset() {
      this.state = 0;
      this.subState = 0;
      this.game.menuRow = 0;
   }

   /**
    * Handles key input. The left soft key skips the cutscene from any state except 0, 2 (the
    * closing wipe itself) and 5 by starting the closing wipe. Inside state 4, fire, 5, down and 8
    * either finish the current text or move to the next subState.
    */
   public void handleInput() {
      // The skip reuses the closing wipe that ends the dialog. Resetting slideDone and
      // stateStartFrame restarts drawWipe's timing, so an opening wipe already running in state 1
      // starts over as the closing one.
      if (this.game.keyCode == SportsCanvas.KEY_SOFT_LEFT && this.state != 5 && this.state != 0 && this.state != 2) {
         this.pendingAction = 0;
         this.slideDone = false;
         this.slideDirection = -1;
         this.stateStartFrame = this.frameCounter;
         this.state = 2;
      }

      int top;
      int bgHeight;
      byte bottomMargin;
      byte boxX;
      int boxY;
      switch (this.state) {
         case 4:
            // Text box geometry, identical to update(), so the box sits 4 pixels inside the map
            // frame on every side. With F = topOffset + background height, the frame spans y from
            // F+4 to screenHeight-topOffset, and the box spans F+8 to screenHeight-topOffset-4.
            top = this.topOffset;
            bgHeight = this.backgroundImage.getHeight();
            boxX = 4;
            boxY = top + bgHeight + 8;
            bottomMargin = 4;
            int boxWidth = this.screenWidth - boxX * 2;
            int boxHeight = this.screenHeight - boxY - bottomMargin - this.topOffset;
            // Only subStates 1, 3, 5, 7, 9, 10, 11 and 13 wait for keys; the rest advance on
            // timers in update(). Each paging step shows the next page until isLastPage is
            // reached, then moves on.
            switch (this.subState) {
               case 1:
                  if (this.game.keyCode == SportsCanvas.KEY_FIRE || this.game.keyCode == SportsCanvas.KEY_NUM5 || this.game.keyCode == SportsCanvas.KEY_DOWN || this.game.keyCode == SportsCanvas.KEY_NUM8) {
                     if (GraphicsUtil.isLastPage()) {
                        // subState 12 waits 20 frames before loading FACE_DLG_1, so its timer
                        // starts here.
                        this.subState = 12;
                        this.stateStartFrame = this.frameCounter;
                     } else {
                        GraphicsUtil.scrollPage(1);
                     }
                  }
                  break;
               case 3:
                  if (this.game.keyCode == SportsCanvas.KEY_FIRE || this.game.keyCode == SportsCanvas.KEY_NUM5 || this.game.keyCode == SportsCanvas.KEY_DOWN || this.game.keyCode == SportsCanvas.KEY_NUM8) {
                     if (GraphicsUtil.isLastPage()) {
                        this.subState = 4;
                        // Starts the slide toward the right background. update() subState 4 moves
                        // slideOffset 20 pixels per frame and opens FACE_DLG_3 once it stops.
                        this.slideSpeedDir = 1;
                        this.stateStartFrame = this.frameCounter;
                     } else {
                        GraphicsUtil.scrollPage(1);
                     }
                  }
                  break;
               case 5:
                  if (this.game.keyCode == SportsCanvas.KEY_FIRE || this.game.keyCode == SportsCanvas.KEY_NUM5 || this.game.keyCode == SportsCanvas.KEY_DOWN || this.game.keyCode == SportsCanvas.KEY_NUM8) {
                     if (GraphicsUtil.isLastPage()) {
                        // Unlike the timed steps, FACE_DLG_4 is loaded at once. It shows during
                        // subState 6's 30-frame pause until FACE_DLG_6 replaces it.
                        this.subState = 6;
                        this.stateStartFrame = this.frameCounter;
                        GraphicsUtil.setAreaAndColor(boxX, boxY, boxWidth, boxHeight, 255, 0, 0);
                        GraphicsUtil.setTextWithIndent(Strings.localize("FACE_DLG_4"), false);
                     } else {
                        GraphicsUtil.scrollPage(1);
                     }
                  }
                  break;
               case 7:
                  if (this.game.keyCode == SportsCanvas.KEY_FIRE || this.game.keyCode == SportsCanvas.KEY_NUM5 || this.game.keyCode == SportsCanvas.KEY_DOWN || this.game.keyCode == SportsCanvas.KEY_NUM8) {
                     if (GraphicsUtil.isLastPage()) {
                        // Same pattern: FACE_DLG_5 shows during subState 8's pause until
                        // FACE_DLG_7 replaces it.
                        GraphicsUtil.setAreaAndColor(boxX, boxY, boxWidth, boxHeight, 255, 0, 0);
                        GraphicsUtil.setTextWithIndent(Strings.localize("FACE_DLG_5"), false);
                        this.subState = 8;
                        this.stateStartFrame = this.frameCounter;
                     } else {
                        GraphicsUtil.scrollPage(1);
                     }
                  }
                  break;
               case 9:
                  if (this.game.keyCode == SportsCanvas.KEY_FIRE || this.game.keyCode == SportsCanvas.KEY_NUM5 || this.game.keyCode == SportsCanvas.KEY_DOWN || this.game.keyCode == SportsCanvas.KEY_NUM8) {
                     if (GraphicsUtil.isLastPage()) {
                        this.subState = 10;
                        this.stateStartFrame = this.frameCounter;
                     } else {
                        GraphicsUtil.scrollPage(1);
                     }
                  }
                  break;
               case 10:
                  // render draws no dialog panel in subStates 10 and 11, so a single key press
                  // moves on without paging.
                  if (this.game.keyCode == SportsCanvas.KEY_FIRE || this.game.keyCode == SportsCanvas.KEY_NUM5 || this.game.keyCode == SportsCanvas.KEY_DOWN || this.game.keyCode == SportsCanvas.KEY_NUM8) {
                     this.subState = 11;
                     this.stateStartFrame = this.frameCounter;
                  }
                  break;
               case 11:
                  if (this.game.keyCode == SportsCanvas.KEY_FIRE || this.game.keyCode == SportsCanvas.KEY_NUM5 || this.game.keyCode == SportsCanvas.KEY_DOWN || this.game.keyCode == SportsCanvas.KEY_NUM8) {
                     // Starts the closing wipe only if none is pending; state 2 is entered either
                     // way.
                     if (this.pendingAction == -1) {
                        this.pendingAction = 0;
                        this.slideDone = false;
                        this.slideDirection = -1;
                        this.stateStartFrame = this.frameCounter;
                     }

                     this.state = 2;
                  }
                  break;
               case 13:
                  if (this.game.keyCode == SportsCanvas.KEY_FIRE || this.game.keyCode == SportsCanvas.KEY_NUM5 || this.game.keyCode == SportsCanvas.KEY_DOWN || this.game.keyCode == SportsCanvas.KEY_NUM8) {
                     if (GraphicsUtil.isLastPage()) {
                        this.subState = 2;
                        this.stateStartFrame = this.frameCounter;
                     } else {
                        GraphicsUtil.scrollPage(1);
                     }
                  }
            }
            break;
         case 5:
            // Any nonzero key on the face screen requests the switch to the menu, which enter()
            // carries out.
            if (this.game.keyCode != 0) {
               this.game.sceneChanged = true;
            }
      }

   }

   public void update() {
      // Every timed step compares frameCounter with stateStartFrame, so this increment comes
      // before the switch.
      ++this.frameCounter;
      int top;
      int bgHeight;
      byte bottomMargin;
      byte boxX;
      int boxY;
      switch (this.state) {
         case 0:
            // Loading follows the canvas count. loadResources loads a group at counts 1, 3 and 5,
            // music is requested at 15 and 16, and at 17 the opening wipe begins.
            this.game.advanceCount();
            this.game.resultView.update();
            this.loadResources();
            // On reaching 17, count and lastAction are reset before the wipe is started.
            if (this.game.count >= 17) {
               this.game.count = 0;
               this.game.lastAction = -1;
               if (this.pendingAction == -1) {
                  this.pendingAction = 0;
                  this.slideDone = false;
                  this.slideDirection = -1;
                  this.stateStartFrame = this.frameCounter;
               }

               this.state = 1;
            } else if (this.game.count >= 15) {
               // Track 0 with loop -1 is requested again on each update while count is 15 or 16.
               this.game.musicTrack = 0;
               this.game.musicLoop = -1;
               this.game.playMusic();
            } else if (this.game.count >= 8) {
               // While count is between 8 and 14, lastAction steps once per update. The result
               // view animation is switched when lastAction reaches 0 and again when it reaches
               // 11.
               ++this.game.lastAction;
               if (this.game.lastAction == 0) {
                  this.game.resultView.setAnim(1, 0);
               } else if (this.game.lastAction == 1) {
                  ;
               } else if (this.game.lastAction == 11) {
                  this.game.resultView.setAnim(0, 0);
               }
            }
            break;
         case 1:
            // The opening wipe has covered the screen; the dialog starts with its own timer from
            // this frame.
            if (this.slideDone) {
               this.pendingAction = -1;
               this.state = 4;
               this.stateStartFrame = this.frameCounter;
            }
            break;
         case 2:
            // Once the closing wipe is complete, the face screen is shown.
            if (this.slideDone) {
               this.pendingAction = -1;
               this.state = 5;
            }
            break;
         case 4:
            top = this.topOffset;
            bgHeight = this.backgroundImage.getHeight();
            boxX = 4;
            boxY = top + bgHeight + 8;
            bottomMargin = 4;
            int boxWidth = this.screenWidth - boxX * 2;
            int boxHeight = this.screenHeight - boxY - bottomMargin - this.topOffset;
            // Timed steps. Each waits a number of frames after stateStartFrame, loads the next
            // text into the panel, and moves to the keyed step that pages it.
            switch (this.subState) {
               case 0:
                  if (this.frameCounter - this.stateStartFrame > 20) {
                     GraphicsUtil.setAreaAndColor(boxX, boxY, boxWidth, boxHeight, 255, 0, 0);
                     GraphicsUtil.setTextWithIndent(Strings.localize("FACE_DLG_0"), false);
                     this.subState = 1;
                  }
                  break;
               case 2:
                  if (this.frameCounter - this.stateStartFrame > 25) {
                     GraphicsUtil.setAreaAndColor(boxX, boxY, boxWidth, boxHeight, 255, 0, 0);
                     GraphicsUtil.setTextWithIndent(Strings.localize("FACE_DLG_2"), false);
                     this.subState = 3;
                  }
                  break;
               case 4:
                  // Moves 20 pixels per frame and clamps at screenWidth. On a 240-pixel screen it
                  // reaches 240 after 12 frames, and speed drops to 0 in that same update.
                  if (this.slideSpeedDir == 1) {
                     if (this.slideOffset < this.screenWidth) {
                        this.slideOffset += 20;
                     }

                     if (this.slideOffset >= this.screenWidth) {
                        this.slideOffset = this.screenWidth;
                        this.slideSpeedDir = 0;
                     }
                  }

                  // The -1 direction slides back to 0 in the same way.
                  if (this.slideSpeedDir == -1) {
                     if (this.slideOffset > 0) {
                        this.slideOffset -= 20;
                     }

                     if (this.slideOffset <= 0) {
                        this.slideOffset = 0;
                        this.slideSpeedDir = 0;
                     }
                  }

                  // As soon as the slide is at rest, the next text is loaded in the same update.
                  if (this.slideSpeedDir == 0) {
                     GraphicsUtil.setAreaAndColor(boxX, boxY, boxWidth, boxHeight, 255, 0, 0);
                     GraphicsUtil.setTextWithIndent(Strings.localize("FACE_DLG_3"), false);
                     this.subState = 5;
                  }
                  break;
               case 6:
                  if (this.frameCounter - this.stateStartFrame > 30) {
                     GraphicsUtil.setAreaAndColor(boxX, boxY, boxWidth, boxHeight, 255, 0, 0);
                     GraphicsUtil.setTextWithIndent(Strings.localize("FACE_DLG_6"), false);
                     this.subState = 7;
                  }
                  break;
               case 8:
                  if (this.frameCounter - this.stateStartFrame > 30) {
                     GraphicsUtil.setAreaAndColor(boxX, boxY, boxWidth, boxHeight, 255, 0, 0);
                     GraphicsUtil.setTextWithIndent(Strings.localize("FACE_DLG_7"), false);
                     this.subState = 9;
                  }
                  break;
               case 12:
                  if (this.frameCounter - this.stateStartFrame > 20) {
                     GraphicsUtil.setAreaAndColor(boxX, boxY, boxWidth, boxHeight, 255, 0, 0);
                     GraphicsUtil.setTextWithIndent(Strings.localize("FACE_DLG_1"), false);
                     this.subState = 13;
                  }
            }
            break;
         case 5:
            ++this.tickCounter;
      }

   }

   /**
    * Loads one image group per call, chosen by the canvas count (1, 3 or 5), so loading is spread
    * over several frames. Each image loads only while its field is null, so repeated calls at the
    * same count do not reload it. An exception skips the rest of that group and is only printed.
    */
   public void loadResources() {
      try {
         switch (this.game.count) {
            case 1:
               if (this.face0Image == null) {
                  this.face0Image = Image.createImage("/face0.png");
               }

               if (this.face1Image == null) {
                  this.face1Image = Image.createImage("/face1.png");
               }

               if (this.backgroundImage == null) {
                  this.backgroundImage = Image.createImage("/face/screen0.png");
               }

               if (this.rightBackgroundImage == null) {
                  this.rightBackgroundImage = Image.createImage("/face/screen1.png");
               }

               if (this.headListImage == null) {
                  this.headListImage = Image.createImage("/face/headlist.png");
               }

               if (this.olympicImage == null) {
                  this.olympicImage = Image.createImage("/face/olympic.png");
               }
               break;
            case 3:
               if (this.thinkingLightImage == null) {
                  this.thinkingLightImage = Image.createImage("/face/thinkinglight.png");
               }

               if (this.sportGroundImage == null) {
                  this.sportGroundImage = Image.createImage("/face/sportground.png");
               }

               if (this.tunnelImage == null) {
                  this.tunnelImage = Image.createImage("/face/tunnel.png");
               }
               break;
            case 5:
               if (this.robotImage == null) {
                  this.robotImage = Image.createImage("/robot.png");
               }

               if (this.mapFrameImage == null) {
                  this.mapFrameImage = Image.createImage("/mapframe.png");
               }

               if (this.betterImage == null) {
                  this.betterImage = Image.createImage("/better.png");
               }
         }
      } catch (Exception e) {
         System.out.println("load face res ERROR " + e);
      }

   }

   /**
    * Drops the scene images so they can be collected. face0Image and face1Image stay set, so a
    * later load skips them.
    */
   public void releaseResources() {
      this.backgroundImage = null;
      this.rightBackgroundImage = null;
      this.headListImage = null;
      this.olympicImage = null;
      this.thinkingLightImage = null;
      this.extraImage = null;
      this.sportGroundImage = null;
      this.tunnelImage = null;
      this.robotImage = null;
      this.mapFrameImage = null;
      this.betterImage = null;
   }

   private void clearHook() {
   }

   /**
    * Draws by top-level state; any state not listed draws nothing.
    */
   public void render(Graphics graphics) {
      switch (this.state) {
         case 0:
            this.game.renderLoadingBar(graphics);
            break;
         case 1:
            // Both wipes use black, 20-pixel columns and speed 2; whether the screen is covered or
            // uncovered comes from slideDirection.
            this.drawWipe(graphics, 0, 20, 2, true);
            break;
         case 2:
            this.drawWipe(graphics, 0, 20, 2, true);
            break;
         case 4:
            // Backgrounds are drawn first, then the subState's props and heads, then the panel.
            // The skip hint blinks 6 frames on and 6 off.
            this.drawBackgrounds(graphics, this.slideOffset);
            this.drawStateScene(graphics);
            if (this.frameCounter / 6 % 2 == 0) {
               this.drawSkipHint(graphics);
            }
            break;
         case 5:
            this.drawFaceOverlay(graphics);
      }

   }

   /**
    * Draws head index from the strip with its bottom edge at bottom. Indices outside the table,
    * such as -1, and a null strip draw nothing.
    */
   private void drawHeadList(Graphics graphics, int index, int x, int bottom) {
      if (this.headListImage != null) {
         if (index >= 0 && index < this.columnOffsets.length) {
            int width = this.columnOffsets[index + 1] - this.columnOffsets[index];
            int height = this.headListImage.getHeight();
            int top = bottom - height;
            // x is the left edge of a head drawn mirrored in the left half. In the
            // right half x is the right edge and the head is drawn unmirrored.
            if (x < this.screenWidth >> 1) {
               graphics.setClip(x, top, width, height);
               int remaining = this.columnOffsets[this.columnOffsets.length - 1] - this.columnOffsets[index + 1];
               int srcX = this.columnOffsets[index];
               // mirrored head on the left half of the screen
               graphics.drawRegion(this.headListImage, srcX, 0, width, height, Sprite.TRANS_MIRROR, x, top, Graphics.LEFT | Graphics.TOP);
            } else {
               int left = x - width;
               graphics.setClip(left, top, width, height);
               // The whole strip is drawn shifted left by the head's offset, and the clip leaves
               // only that head. For index 1 at x = screenWidth, the clip starts at screenWidth-41
               // and the strip at screenWidth-95.
               graphics.drawImage(this.headListImage, left - this.columnOffsets[index], top, Graphics.LEFT | Graphics.TOP);
            }

         }
      }
   }

   /**
    * Clears to black, then draws the main background shifted right by offset and the second
    * background with its right edge at offset. As offset grows from 0 to screenWidth, the second
    * image slides in from the left while the first leaves to the right; at either end only one
    * image is drawn.
    */
   private void drawBackgrounds(Graphics graphics, int offset) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
      if (offset <= 0) {
         graphics.drawImage(this.backgroundImage, offset, this.topOffset, Graphics.LEFT | Graphics.TOP);
      } else if (offset >= this.screenWidth) {
         graphics.drawImage(this.rightBackgroundImage, offset - this.rightBackgroundImage.getWidth(), this.topOffset, Graphics.LEFT | Graphics.TOP);
      } else {
         graphics.drawImage(this.backgroundImage, offset, this.topOffset, Graphics.LEFT | Graphics.TOP);
         graphics.drawImage(this.rightBackgroundImage, offset - this.rightBackgroundImage.getWidth(), this.topOffset, Graphics.LEFT | Graphics.TOP);
      }

   }

   /**
    * Draws the props for the current subState. Several cases end with drawCharacterSelect, which
    * also draws the frame and the dialog panel. The olympic image is offset by slideOffset so it
    * moves with the main background.
    */
   private void drawStateScene(Graphics graphics) {
      switch (this.subState) {
         case 0:
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Blinks: the image is visible 4 of every 6 frames.
            if (this.frameCounter % 6 < 4) {
               graphics.drawImage(this.olympicImage, this.slideOffset + this.olympicX, this.topOffset + this.olympicY, Graphics.LEFT | Graphics.TOP);
            }
            break;
         case 1:
         case 5:
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.olympicImage, this.slideOffset + this.olympicX, this.topOffset + this.olympicY, Graphics.LEFT | Graphics.TOP);
            this.drawCharacterSelect(graphics);
            break;
         case 2:
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.olympicImage, this.slideOffset + this.olympicX, this.topOffset + this.olympicY, Graphics.LEFT | Graphics.TOP);
            this.drawHeadList(graphics, 1, this.screenWidth, this.topOffset + this.backgroundImage.getHeight() + 1);
            // The thinking light shows while elapsed frames are between 11 and 23 and elapsed % 8
            // < 4, which means frame 11 and frames 16 to 19.
            if (this.frameCounter - this.stateStartFrame > 10 && this.frameCounter - this.stateStartFrame < 24 && (this.frameCounter - this.stateStartFrame) % 8 < 4) {
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               graphics.drawRegion(this.thinkingLightImage, 0, 0, this.thinkingLightImage.getWidth(), this.thinkingLightImage.getHeight(), Sprite.TRANS_MIRROR, this.screenWidth - 45, this.topOffset + this.backgroundImage.getHeight() - 60, Graphics.RIGHT | Graphics.BOTTOM);
            }
            break;
         case 3:
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.olympicImage, this.slideOffset + this.olympicX, this.topOffset + this.olympicY, Graphics.LEFT | Graphics.TOP);
            this.drawCharacterSelect(graphics);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
         case 4:
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.olympicImage, this.slideOffset + this.olympicX, this.topOffset + this.olympicY, Graphics.LEFT | Graphics.TOP);
            break;
         case 6:
            // Clips the spinner and prop to the background band so they stay out of the frame area
            // below.
            graphics.setClip(0, this.topOffset, this.screenWidth, this.backgroundImage.getHeight());
            this.drawSpinner(graphics, 20, 120, this.topOffset + 86, 16624929, 16704512);
            graphics.drawImage(this.tunnelImage, this.screenWidth >> 1, this.topOffset + 60, Graphics.HCENTER | Graphics.TOP);
            this.drawCharacterSelect(graphics);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
         case 7:
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.tunnelImage, 10, this.topOffset + 20, Graphics.LEFT | Graphics.TOP);
            this.drawCharacterSelect(graphics);
            break;
         case 8:
            graphics.setClip(0, this.topOffset, this.screenWidth, this.backgroundImage.getHeight());
            this.drawSpinner(graphics, 20, 120, this.topOffset + 86, 16624929, 16704512);
            graphics.drawImage(this.robotImage, this.screenWidth >> 1, this.topOffset + 60, Graphics.HCENTER | Graphics.TOP);
            this.drawCharacterSelect(graphics);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            break;
         case 9:
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.tunnelImage, 10, this.topOffset + 20, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.robotImage, this.screenWidth - 10 - this.robotImage.getWidth(), this.topOffset + 10, Graphics.LEFT | Graphics.TOP);
            this.drawCharacterSelect(graphics);
            break;
         case 10:
            // Three heads drawn back to front, anchored 20 pixels apart; no dialog panel is drawn
            // in this step.
            this.drawHeadList(graphics, 2, this.screenWidth - 60, this.topOffset + this.backgroundImage.getHeight() + 1);
            this.drawHeadList(graphics, 1, this.screenWidth - 40, this.topOffset + this.backgroundImage.getHeight() + 1);
            this.drawHeadList(graphics, 0, this.screenWidth - 0, this.topOffset + this.backgroundImage.getHeight() + 1);
            GraphicsUtil.drawFrame(graphics, this.mapFrameImage, 0, this.topOffset + this.backgroundImage.getHeight() + 4, this.screenWidth, this.screenHeight - this.backgroundImage.getHeight() - 4 - 2 * this.topOffset);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.betterImage, 30, this.topOffset + this.backgroundImage.getHeight() + 20, Graphics.LEFT | Graphics.TOP);
            break;
         case 11:
            this.drawHeadList(graphics, 3, this.screenWidth - 60, this.topOffset + this.backgroundImage.getHeight() + 1);
            this.drawHeadList(graphics, 4, this.screenWidth - 40, this.topOffset + this.backgroundImage.getHeight() + 1);
            // Head 5 is 318-242 = 76 pixels wide and is anchored 20 pixels past the right edge, so
            // its clip runs from screenWidth-56 and its last 20 pixels fall off screen.
            this.drawHeadList(graphics, 5, this.screenWidth + 20, this.topOffset + this.backgroundImage.getHeight() + 1);
            GraphicsUtil.drawFrame(graphics, this.mapFrameImage, 0, this.topOffset + this.backgroundImage.getHeight() + 4, this.screenWidth, this.screenHeight - this.backgroundImage.getHeight() - 4 - 2 * this.topOffset);
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.betterImage, 30, this.topOffset + this.backgroundImage.getHeight() + 20, Graphics.LEFT | Graphics.TOP);
            break;
         case 12:
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.olympicImage, this.slideOffset + this.olympicX, this.topOffset + this.olympicY, Graphics.LEFT | Graphics.TOP);
            // The sport ground blinks 4 of every 6 frames, counted from the step's start; subState
            // 13 then draws it steadily.
            if ((this.frameCounter - this.stateStartFrame) % 6 < 4) {
               graphics.drawImage(this.sportGroundImage, this.screenWidth >> 1, this.topOffset + 60, Graphics.HCENTER | Graphics.TOP);
            }
            break;
         case 13:
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.olympicImage, this.slideOffset + this.olympicX, this.topOffset + this.olympicY, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.sportGroundImage, this.screenWidth >> 1, this.topOffset + 60, Graphics.HCENTER | Graphics.TOP);
            this.drawCharacterSelect(graphics);
      }

   }

   /**
    * Maps the dialog panel title to a head index from 0 to 6 by comparing it with seven fixed
    * names. An unmatched title gives -1, and a null title keeps the current index.
    */
   private int selectedCharacterIndex() {
      String name = GraphicsUtil.getTitle();
      byte index = -1;
      if (name != null) {
         if (name.equals("Дораэмон")) {
            index = 0;
         } else if (name.equals("Нобита")) {
            index = 1;
         } else if (name.equals("Сидзука")) {
            index = 2;
         } else if (name.equals("Юс")) {
            index = 3;
         } else if (name.equals("Литтл")) {
            index = 4;
         } else if (name.equals("Гамби")) {
            index = 5;
         } else if (name.equals("Робот")) {
            index = 6;
         }

         return index;
      } else {
         return this.currentCharacter;
      }
   }

   /**
    * Draws the head or heads of the speaker named by the panel title, then the map frame and the
    * dialog panel. A change of speaker re-anchors charX at the right screen edge.
    */
   private void drawCharacterSelect(Graphics graphics) {
      int selected = this.selectedCharacterIndex();
      if (this.currentCharacter != selected) {
         this.currentCharacter = selected;
         this.charX = this.screenWidth;
      }

      // Index 6 stands for a group: heads 8, 7 and 6 are drawn back to front, 20 pixels apart,
      // stepping toward the screen centre, so head 6 ends up on top.
      if (this.currentCharacter != 6) {
         this.drawHeadList(graphics, this.currentCharacter, this.charX, this.topOffset + this.backgroundImage.getHeight() + 1);
      } else if (this.charX < this.screenWidth >> 1) {
         this.drawHeadList(graphics, this.currentCharacter + 2, this.charX + 40, this.topOffset + this.backgroundImage.getHeight() + 1);
         this.drawHeadList(graphics, this.currentCharacter + 1, this.charX + 20, this.topOffset + this.backgroundImage.getHeight() + 1);
         this.drawHeadList(graphics, this.currentCharacter, this.charX, this.topOffset + this.backgroundImage.getHeight() + 1);
      } else {
         this.drawHeadList(graphics, this.currentCharacter + 2, this.charX - 40, this.topOffset + this.backgroundImage.getHeight() + 1);
         this.drawHeadList(graphics, this.currentCharacter + 1, this.charX - 20, this.topOffset + this.backgroundImage.getHeight() + 1);
         this.drawHeadList(graphics, this.currentCharacter, this.charX, this.topOffset + this.backgroundImage.getHeight() + 1);
      }

      // The frame spans from 4 pixels below the background to topOffset above the screen bottom.
      GraphicsUtil.drawFrame(graphics, this.mapFrameImage, 0, this.topOffset + this.backgroundImage.getHeight() + 4, this.screenWidth, this.screenHeight - this.backgroundImage.getHeight() - 4 - 2 * this.topOffset);
      GraphicsUtil.drawPanel(graphics, false, false);
   }

   /**
    * Covers the screen with vertical bars columnWidth wide that start growing one after another,
    * with step capped at a third of the column width. With columnWidth 20 and speed 2 on a
    * 240-pixel screen, step is 2 and there are 13 columns. slideDone is set once progress exceeds
    * 240/20 + 1 + 20 = 33, which is 17 frames after stateStartFrame.
    */
   private void drawWipe(Graphics graphics, int color, int columnWidth, int speed, boolean flag) {
      graphics.setColor(color);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      int step = Math.min(columnWidth / 3, speed);
      int progress = (this.frameCounter - this.stateStartFrame) * step;
      if (progress > this.screenWidth / columnWidth + 1 + columnWidth) {
         this.slideDone = true;
      }

      int column;
      if (this.slideDirection == -1) {
         // Column c starts growing once progress passes c and reaches full width at progress c +
         // columnWidth. The column <= progress test keeps every width non-negative.
         for(column = 0; column < this.screenWidth / columnWidth + 1 && column <= progress; ++column) {
            graphics.fillRect(column * columnWidth, 0, Math.min(columnWidth, progress - column), this.screenHeight);
         }
      } else if (this.slideDirection == 1) {
         // The opposite direction shrinks each column from its left side with the same stagger,
         // uncovering the screen.
         for(column = 0; column < this.screenWidth / columnWidth + 1; ++column) {
            int left = column * columnWidth + (progress - column);
            if (left <= (column + 1) * columnWidth) {
               graphics.fillRect(left, 0, (column + 1) * columnWidth - left, this.screenHeight);
            }
         }
      }

   }

   /**
    * Draws the localized skip text in white at four 1-pixel offsets and then in black on top,
    * giving an outlined label in the bottom-left corner.
    */
   private void drawSkipHint(Graphics graphics) {
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      graphics.setFont(SportsCanvas.smallFont);
      graphics.setColor(16777215);
      int x = 2;
      int y = this.screenHeight - 2;
      graphics.drawString(Strings.localize("face_skip"), x - 1, y, Graphics.LEFT | Graphics.BOTTOM);
      graphics.drawString(Strings.localize("face_skip"), x, y - 1, Graphics.LEFT | Graphics.BOTTOM);
      graphics.drawString(Strings.localize("face_skip"), x + 1, y, Graphics.LEFT | Graphics.BOTTOM);
      graphics.drawString(Strings.localize("face_skip"), x, y + 1, Graphics.LEFT | Graphics.BOTTOM);
      graphics.setColor(0);
      graphics.drawString(Strings.localize("face_skip"), x, y, Graphics.LEFT | Graphics.BOTTOM);
   }

   /**
    * Fills a fan of triangles from the centre to points given by ArcheryGame's degree functions,
    * starting at 90 degrees. y is negated because screen y grows downward, and the colours
    * alternate per triangle and swap every frame.
    */
   private void drawSpinner(Graphics graphics, int segments, int centerX, int centerY, int color1, int color2) {
      graphics.setClip(0, this.topOffset, this.screenWidth, 172);
      // An even count keeps the colours alternating across the seam between the last triangle and
      // the first.
      if (segments % 2 == 1) {
         ++segments;
      }

      final int startAngle = 90;

      for(int i = 0; i < segments; ++i) {
         int x1 = ArcheryGame.cosDeg(startAngle + 360 * i / segments);
         int y1 = -ArcheryGame.sinDeg(startAngle + 360 * i / segments);
         int x2;
         int y2;
         // The last triangle closes back to the starting angle.
         if (i < segments - 1) {
            x2 = ArcheryGame.cosDeg(startAngle + 360 * (i + 1) / segments);
            y2 = -ArcheryGame.sinDeg(startAngle + 360 * (i + 1) / segments);
         } else {
            x2 = ArcheryGame.cosDeg(startAngle + 0);
            y2 = -ArcheryGame.sinDeg(startAngle + 0);
         }

         if ((i + this.frameCounter % 2) % 2 == 0) {
            graphics.setColor(color1);
         } else {
            graphics.setColor(color2);
         }

         graphics.fillTriangle(centerX + x1, centerY + y1, centerX + x2, centerY + y2, centerX, centerY);
      }

   }

   /**
    * Draws the full-screen face image and, for 5 ticks out of every 10, a second image centred 22
    * pixels above the bottom. Exceptions while drawing are only printed.
    */
   private void drawFaceOverlay(Graphics graphics) {
      try {
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         graphics.drawImage(this.face0Image, 0, 0, Graphics.LEFT | Graphics.TOP);
         int ticks = this.tickCounter;
         if (ticks % 10 / 5 == 0) {
            graphics.drawImage(this.face1Image, this.screenWidth >> 1, SportsCanvas.screenHeight - 22, Graphics.HCENTER | Graphics.BOTTOM);
         }
      } catch (Exception e) {
         System.out.println("drawFace():" + e);
      }

   }

   public void onInput(int keyCode) {
   }
}
