/*
 * Implements a three-attempt long-jump mini-game as a Scene for SportsCanvas, which holds the
 * shared counters, input and drawing helpers. reset() enters a loading state, in which loadImages
 * fetches images over several frames; after that, update(), handleInput() and render() each
 * dispatch on the shared byte state. During play, updateJumper moves the runner through the
 * run-up, the angle meter, the take-off board and the flight. handleInput turns fire presses into
 * pad, angle and target scores, and runPhases moves the game between attempts. After the third
 * attempt the average score goes to the high-score state, and enter() switches to the menu once
 * host.sceneChanged is raised.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Long jump mini-game.
 *
 * World coordinates are stored with 8 bit fixed-point precision.
 */
public class JumpScene implements Scene {
    /**
     * The ten byte constants name the numbers 0 to 9; the state switches below mix them with plain
     * literals for the same values.
     */
    private final byte codezero = 0;
    private final byte codeone = 1;
    private final byte codetwo = 2;
    private final byte codethree = 3;
    private final byte codefour = 4;
    private final byte codefive = 5;
    private final byte codesix = 6;
    private final byte codeseven = 7;
    private final byte codeeight = 8;
    private final byte codenine = 9;

    private SportsCanvas host = null;
    private final int screenWidth = SportsCanvas.screenWidth;
    private final int screenHeight = SportsCanvas.screenHeight;
    /**
     * Dispatch key for update, render and handleInput: 0 loading, 1 play, 2 tip text, 4 high-score
     * screen, 5 medal bar, 6 menu, 7 menu page, 8 number roll, 9 award text.
     */
    private byte state = codeone;
    /**
     * showTip stores its second argument here and switches to it at once when that tip has already
     * been shown.
     */
    private byte pendingState = codeone;

    /**
     * Counts update calls; drawLanes derives the two-frame spectator animation from it.
     */
    int frameCount = 0;
    int spare = 0;
    /**
     * Starts at 0; while it is zero or more, fire in the medal bar returns straight to play, and
     * countDown is the only code that lowers it.
     */
    int delayCounter = 0;

    Image bgLayer0 = null;
    Image bgLayer1 = null;
    Image bgLayer2 = null;
    Image bgLayer3 = null;
    Image bgLayer4 = null;
    Image footboard = null;
    Image maImage = null;
    Image matImage = null;
    Image adornment0 = null;
    Image adornment1 = null;
    Image adornment2 = null;
    Image adornment3 = null;
    Image tigerImage = null;
    Image buttonImage = null;
    Image starImage = null;
    Image angleBg = null;
    Image targetImage = null;
    Image signBg = null;
    Image sign0 = null;
    Image sign1 = null;
    Image viewerImage = null;
    Image tipFrame = null;
    Image timeNumbers = null;
    Image largeNumbers = null;
    Image xiaofuImage = null;

    /**
     * Camera position in whole pixels, not fixed point; every draw method subtracts it from a
     * world x to get a screen x, and followCamera keeps it between 0 and worldWidth - screenWidth
     * + 60.
     */
    int scrollX = 0;
    /**
     * jumperX and jumperY are 8-bit fixed point: 50 << 8 is 12800, meaning 50 pixels, and the code
     * reads whole pixels back with >> 8.
     */
    int jumperX = 50 << 8;
    final int fixedLine = 181;
    int jumperY = fixedLine << 8;
    /**
     * Run speed per frame in fixed point, where 3 << 8 is 3 pixels; updateJumper adds 80 per frame
     * while it is below 8 << 8, so it takes 16 frames to climb from 768 to 2048.
     */
    int speed = 3 << 8;
    int worldWidth = 1700;
    /**
     * Added to the camera target, so followCamera keeps the jumper 20 pixels left of the screen
     * centre.
     */
    int cameraOffset = 20;
    /**
     * Vertical velocity during the two airborne arcs, in fixed point; -6 << 8 means 6 pixels
     * upward per frame at the start of an arc.
     */
    int arcDelta = -6 << 8;
    /**
     * Per-frame y nudges in pixels, applied over the first four frames of animation 10; they sum
     * to zero, so the jumper ends at the height where it started.
     */
    int[] wobbleOffsets = { 2, -2, 1, -1 };
    AnimSprite jumper = null;
    /**
     * Frame counter shared by several animation steps (the pause before the run and the waits
     * before scoring); it is reset whenever a step needs a fresh count.
     */
    int stepCounter = 0;

    /**
     * Take-off board at world x 1100; the second line at 1160 and the mat at 1290 derive from it,
     * and so do the meter and sign zones in updateJumper.
     */
    int boardX = 1100;
    int secondLineX = boardX + 60;
    int finishX = secondLineX + 130;
    /**
     * Set by updateAngle while angle is strictly between 30 and 60; at the second line it chooses
     * take-off (animation 5) over the animation 8 path.
     */
    boolean chargeActive = true;
    /**
     * Recomputed every frame by moveTarget; when the flight comes down it chooses a clean landing
     * (animation 3) over animation 7.
     */
    boolean inTargetZone = false;
    /**
     * Screen y for each adornment type, indexed by the type number in adornmentLayout.
     */
    int[] groundYs = { 93, 68, 58, 96, 209, 196 };
    /**
     * Flat list of (type, world x) pairs, read two at a time by drawAdornments. Types 0 and 4 draw
     * the left and right halves of adornment0, and types 1 and 5 both draw adornment1, at
     * different heights.
     */
    int[] adornmentLayout = {
        2, 100, 2, 300, 2, 500, 2, 700, 2, 900, 2, 1100,
        3, 15,  3, 35,  0, 60,  1, 90,  0, 140,
        4, 80,  5, 110, 4, 160,
        3, 300, 3, 320, 3, 340, 3, 340, 3, 700, 3, 720,
        3, 740, 3, 760, 3, 1240, 1, 1260, 3, 1310,
        4, 480, 5, 510, 4, 560,
        4, 880, 5, 910, 4, 960
    };
    /**
     * World x of each bonus pad; onPlatform counts a tap as on a pad when the jumper is from pad x
     * + 5 up to, but not including, pad x + 25.
     */
    int[] platformXs = { 130, 200, 300, 350, 500, 580, 640, 800 };
    int platformY = 169;
    /**
     * One flag per tip index. A tip is shown only until its flag is set, which happens when its
     * last page is dismissed in state 2.
     */
    boolean[] tipShown = { false, false, false };
    int tipIndex = 0;

    /**
     * 50 particle slots of seven ints each: fixed-point x, y, x velocity and y velocity, an age
     * counter, gravity, and the frame column in the star sheet. A slot is free when x and y are
     * both -1.
     */
    int[][] starParticles = new int[50][7];

    /**
     * Frames since the last accepted tap during the run; handleInput needs more than 3 before
     * another tap can earn a pad bonus.
     */
    int jumpTicks = 0;
    /**
     * -1 hidden, 0 shown but still, 1 sweeping and waiting for a press, 2 locked; updateJumper
     * sets it from the jumper's distance to the board.
     */
    int angleState = -1;
    int angle = 0;
    int angleBgX = 80;
    int angleBgY = 120;

    /**
     * Sign bar position in fixed point, in screen coordinates, because drawSign does not subtract
     * scrollX; targetX is the moving marker, measured from the same origin.
     */
    int targetBaseX = 56 << 8;
    int targetX = targetBaseX;
    int signY = 140 << 8;
    /**
     * The marker starts at 2 pixels per frame and gains 128 (half a pixel) each frame, so after n
     * frames of sweeping it moves 2 + n/2 pixels per frame.
     */
    int targetSpeed = 2 << 8;
    int targetAccel = 128;
    /**
     * Same scheme as angleState: -1 hidden, 0 shown, 1 sweeping, 2 stopped by a press or by the
     * end of the sweep.
     */
    int signState = -1;

    /**
     * Three attempts per game; scores holds one entry per attempt, indexed by levelIndex.
     */
    int levelCount = 3;
    int[] scores = new int[levelCount];
    /**
     * Handed to host.recordResults; entry numberIndex (1) is the one this scene fills with its
     * average and randomises in state 8.
     */
    int[] numberValues = { 95, 0, 90, 85 };
    int totalScore = 0;
    int numberIndex = 1;
    int levelIndex = 0;
    /**
     * Each lane draws the spriteFrames row named here at the matching lanePositions entry.
     */
    byte[] laneIndices = { 0, 1, 2, 4 };
    /**
     * These entries read fixedLine, secondLineX and finishX, so those fields must stay declared
     * above this one. Instance fields are initialised in textual order and would otherwise still
     * be 0 here.
     */
    int[][] lanePositions = {
        { 80, fixedLine - 92 },
        { 115, fixedLine - 93 },
        { (secondLineX - 60), fixedLine - 98 },
        { finishX, fixedLine - 98 }
    };

    Image praise0 = null;
    Image praise1 = null;
    Image praise2 = null;
    /**
     * praiseTimer counts down once per frame in state 1. drawPraise shows the image picked by
     * praiseIndex while the timer is positive, and a new image is chosen only after the old one
     * has expired.
     */
    int praiseIndex = 0;
    int praiseTimer = 0;

    /**
     * Gates the star key that opens the medal bar.
     */
    private boolean allowStart = true;
    private final String awardKey = "use_award";
    /**
     * State to return to after the menu (6), an award text (9) or the number roll (8).
     */
    private byte returnState = -1;

    private final String[] jumpLabelKeys = {
        "jump0", "jump1", "jump2", "jump3", "jump4", "jump5",
        "jump6", "jump7", "jump8", "jump9", "jump10", "jump11"
    };
    /**
     * Step of the sequence between attempts that runPhases drives: -1 not started, 0 flashing the
     * score, 1 listing the scores before the next attempt.
     */
    private byte levelPhase = -1;
    /**
     * Number of rows drawScores prints; runPhases sets it to levelIndex in phase 1, so only
     * finished attempts appear.
     */
    private byte shownLevels = 0;
    private int phaseTicks = 0;
    /**
     * While true, drawRoundResult flashes the score of the attempt that has just finished.
     */
    private boolean showCountdown = false;

    /**
     * Spectator animation table. Each row holds two frames, each a (source x in viewerImage,
     * width, x offset) triple. For row 0, frame 1, the sheet is shifted 29 pixels left, clipped to
     * 30 pixels wide and drawn 1 pixel left of the lane position.
     */
    private short[][] spriteFrames = {
        { 0, 29, 0, 29, 30, -1 },
        { 59, 28, 0, 87, 28, 0 },
        { 115, 32, 0, 147, 32, 2 },
        { 179, 29, 0, 208, 29, 1 },
        { 237, 44, 0, 281, 40, 3 }
    };

    /**
     * Keeps the canvas whose shared counters, input and helpers every method here uses.
     */
    public JumpScene(SportsCanvas canvas) {
        host = canvas;
    }

    /**
     * Acts only after host.sceneChanged has been raised, for example by leaving the high-score
     * screen in state 4. It then drops this scene's images, clears the flag, swaps the host from
     * this scene to the menu scene, resets the menu row and stops the music.
     */
    public void enter() {
        if (host.sceneChanged) {
            releaseImages();
            host.sceneChanged = false;
            host.releaseScene(SportsCanvas.JUMP_SCENE);
            host.createScene(SportsCanvas.MENU_SCENE);
            host.sceneId = SportsCanvas.MENU_SCENE;
            host.menuRow = 0;
            host.stopMusic();
            releaseImages();
        }
    }

    /**
     * Restarts in the loading state; rankChanged lets the high-score state call
     * host.recordResults.
     */
    public void reset() {
        host.frameDelay = 60;
        host.rankChanged = true;
        state = 0;
    }

    /**
     * Advances one frame of the current state; frameCount ticks in every state.
     */
    public void update() {
        frameCount++;
        switch (state) {
            // Loading: loadImages fetches one group of images at count 1, 3, 5 and 7. From count
            // 8, lastAction steps a short intro; at 15 and 16 the music starts; at 17 play begins.
            case 0:
                host.advanceCount();
                host.resultView.update();
                loadImages();
                // Reaching 17 resets count and lastAction for their next use and enters play;
                // because count is now 0, the intro block below is skipped this frame.
                if (host.count >= 17) {
                    host.count = 0;
                    host.lastAction = -1;
                    state = codeone;
                } else if (host.count >= 15) {
                    host.musicTrack = 2;
                    host.musicLoop = -1;
                    host.playMusic();
                    break;
                }
                // Each frame with count from 8 up to 14 advances lastAction. Steps 0 and 11 switch
                // the result view's animation, and step 2 builds the jumper, empties the particles
                // and snaps the camera onto it.
                if (host.count >= 8) {
                    host.lastAction++;
                    if (host.lastAction == 0) {
                        host.resultView.setAnim(1, 0);
                    } else if (host.lastAction == 1) {
                        // nothing to do on this step
                    } else if (host.lastAction == 2) {
                        // The sprite needs xiaofuImage, which loadImages fetches when count is 7.
                        createJumper();
                        clearStars();
                        followCamera(true);
                    } else if (host.lastAction == 11) {
                        host.resultView.setAnim(0, 0);
                    }
                    break;
                }
                break;
            // Play: the jumper moves first, then the particles, timers and meters, and the camera
            // follows last so it tracks this frame's position.
            case 1:
                updateJumper();
                moveStars();
                jumpTicks++;
                if (praiseTimer > 0) {
                    praiseTimer--;
                }
                updateAngle();
                moveTarget();
                followCamera(false);
                break;
            // High-score screen: recordResults runs while host.rankChanged is set.
            case 4:
                host.animTick++;
                if (host.rankChanged) {
                    host.recordResults(numberValues, true);
                }
                break;
            // Medal bar: slideFrames counts while host.animating is set. Once it has counted and
            // animating has ended, onPlayerEvent applies the chosen slot and the host may advance
            // again.
            case 5:
                if (host.animating) {
                    host.slideFrames++;
                }
                if (host.showMedals) {
                    host.highlightPos++;
                }
                if (host.slideFrames > 0 && !host.animating) {
                    onPlayerEvent();
                    host.canAdvance = true;
                }
                break;
            // Number roll. For counts 10 to 39 the value is redrawn from totalScore plus nextInt()
            // % 11, which ranges from -10 to 10, then clamped to 0..100; totalScore 95 with a roll
            // of 8 gives 103, which becomes 100. After count 70 the counter resets and returnState
            // resumes.
            case 8:
                host.pendingCount++;
                if (host.pendingCount < 10) {
                    break;
                }
                if (host.pendingCount < 40) {
                    numberValues[numberIndex] = Math.min(100,
                        totalScore + (host.random.nextInt() % 11));
                    numberValues[numberIndex] = Math.max(0, numberValues[numberIndex]);
                    break;
                }
                if (host.pendingCount > 70) {
                    host.pendingCount = 0;
                    state = returnState;
                }
                break;
        }
    }

    /**
     * Draws the current state. Play-field states paint back to front: background, pads,
     * adornments, spectators, board, then the jumper and any overlays. State 2 draws only the tip
     * frame over the meters and scores.
     */
    public void render(Graphics graphics) {
        switch (state) {
            case 0:
                host.renderLoadingBar(graphics);
                break;
            case 1:
                drawBackground(graphics);
                drawPlatforms(graphics);
                drawAdornments(graphics);
                drawLanes(graphics, laneIndices, lanePositions);
                drawFootboard(graphics, scrollX);
                drawStars(graphics);
                drawJumper(graphics, scrollX);
                drawAngleMeter(graphics);
                drawSign(graphics);
                drawPraise(graphics);
                drawScores(graphics);
                drawRoundResult(graphics);
                host.renderOkButton(graphics, false);
                break;
            case 2:
                drawHeader(graphics);
                drawAngleMeter(graphics);
                drawSign(graphics);
                drawScores(graphics);
                drawRoundResult(graphics);
                break;
            case 4:
                drawBackground(graphics);
                host.renderHiScore(graphics, 4);
                break;
            case 5:
                drawBackground(graphics);
                drawPlatforms(graphics);
                drawAdornments(graphics);
                drawLanes(graphics, laneIndices, lanePositions);
                drawFootboard(graphics, scrollX);
                drawJumper(graphics, scrollX);
                drawScores(graphics);
                drawRoundResult(graphics);
                host.renderMedalBar(graphics);
                host.renderCurtain(graphics);
                break;
            case 6:
                drawBackground(graphics);
                drawPlatforms(graphics);
                drawAdornments(graphics);
                drawLanes(graphics, laneIndices, lanePositions);
                drawFootboard(graphics, scrollX);
                drawJumper(graphics, scrollX);
                host.renderMenuList(graphics, tipFrame, 0x635533);
                host.renderBackButton(graphics, false);
                break;
            case 7:
                host.renderBackground(graphics, tipFrame);
                host.renderBackButton(graphics, false);
                break;
            case 8:
                drawBackground(graphics);
                drawPlatforms(graphics);
                drawAdornments(graphics);
                drawLanes(graphics, laneIndices, lanePositions);
                drawFootboard(graphics, scrollX);
                drawJumper(graphics, scrollX);
                if (host.pendingCount < 40) {
                    host.drawScore(graphics, largeNumbers, 11,
                        (screenWidth - 30) >> 1, (screenHeight - 30) >> 1, 20,
                        numberValues[numberIndex], 0);
                    break;
                }
                // From count 40 on, the number is skipped on every fourth frame, so the settled
                // result blinks.
                if (host.pendingCount % 4 != 0) {
                    host.drawScore(graphics, largeNumbers, 11,
                        (screenWidth - 30) >> 1, (screenHeight - 30) >> 1, 20,
                        numberValues[numberIndex], 0);
                }
                break;
            case codenine:
                drawScores(graphics);
                drawRoundResult(graphics);
                host.renderFooter(graphics, -1);
                break;
        }
    }

    /**
     * Reacts to host.keyCode according to state.
     */
    public void handleInput() {
        switch (state) {
            case 1:
                // One fire press is tested against every play action in turn: starting the run, a
                // pad tap, locking the angle and stopping the sign marker; more than one can apply
                // to the same press.
                if (host.keyCode == SportsCanvas.KEY_FIRE || host.keyCode == SportsCanvas.KEY_NUM5) {
                    // The run starts only from the idle animation and before finishX, so the idle
                    // pose after a clean landing past finishX does not restart it.
                    if (jumper.animId == 0 && (jumperX >> 8) < finishX) {
                        jumper.setAnim(1, 0);
                        jumper.moving = true;
                    }
                    // Pad taps: once the cooldown has passed, any tap resets jumpTicks, hit or
                    // miss; a hit adds 5 points and six stars at the jumper.
                    if (jumper.animId == 2 && jumpTicks > 3) {
                        jumpTicks = 0;
                        if (onPlatform(jumperX >> 8)) {
                            spawnStars(jumperX, jumperY, 6);
                            addScore(5);
                            if (praiseTimer <= 0) {
                                praiseTimer = 20;
                                praiseIndex = Math.abs(host.random.nextInt() % 3);
                            }
                        }
                    }
                    // Locks the sweeping angle and scores its distance from 45. The sweep starts
                    // at 5 and adds 10 per frame, so the locked angle is 15, 25, … 85 or 90. An
                    // angle of 45 earns 30 points and praise, 35 or 55 earn 20, and anything
                    // farther costs 100, which addScore floors at 0.
                    if (angleState == 1) {
                        angleState = 2;

                        int dist = Math.abs(angle - 45);
                        if (dist <= 5) {
                            addScore(30);
                            if (praiseTimer <= 0) {
                                praiseTimer = 20;
                                praiseIndex = Math.abs(host.random.nextInt() % 3);
                            }
                        } else if (dist <= 10) {
                            addScore(20);
                        } else if (dist <= 15) {
                            addScore(10);
                        } else {
                            addScore(-100);
                        }
                    }
                    // Stops the marker; it scores 30 when it lies from 48 pixels past the bar's
                    // start up to the bar's right end, the same window moveTarget uses for
                    // inTargetZone.
                    if (signState == 1) {
                        signState = 2;
                        if (targetX >= targetBaseX + (48 << 8)
                            && targetX <= targetBaseX + (signBg.getWidth() << 8)) {
                            addScore(30);
                            if (praiseTimer <= 0) {
                                praiseTimer = 20;
                                praiseIndex = Math.abs(host.random.nextInt() % 3);
                            }
                        }
                    }
                }
                // Soft right opens the in-game menu (state 6) and remembers play as the state to
                // return to.
                if (host.keyCode == SportsCanvas.KEY_SOFT_RIGHT) {
                    returnState = state;
                    state = 6;
                    break;
                }
                // The star key opens the medal bar on the first slot and shows that slot's label.
                if (host.keyCode == SportsCanvas.KEY_STAR && allowStart) {
                    host.highlightPos = 0;
                    host.slideFrames = 0;
                    host.slideHold = 0;
                    host.selectedSlot = 0;
                    host.showMedals = true;
                    drawStatusBar();
                    state = 5;
                }
                break;
            // Tip text: fire or 5 pages through the text; on the last page the tip is marked shown
            // and play resumes.
            case codetwo:
                if (host.keyCode != SportsCanvas.KEY_FIRE && host.keyCode != SportsCanvas.KEY_NUM5) {
                    break;
                }
                if (GraphicsUtil.isLastPage()) {
                    state = codeone;
                    tipShown[tipIndex] = true;
                    break;
                }
                GraphicsUtil.scrollPage(1);
                break;
            // Leaving the high-score screen sets the host's next action by whether a new best was
            // set, and raises sceneChanged so that enter() switches to the menu.
            case 4:
                if (host.keyCode != SportsCanvas.KEY_SOFT_RIGHT && host.keyCode != SportsCanvas.KEY_FIRE) {
                    break;
                }
                if (host.newBest) {
                    host.nextAction = codefour;
                } else {
                    host.nextAction = codeone;
                }
                host.sceneChanged = true;
                break;
            case 5:
                // Left and right move selectedSlot with wrap-around (left from the first slot goes
                // to the last) and refresh the label.
                if (host.keyCode == SportsCanvas.KEY_LEFT || host.keyCode == SportsCanvas.KEY_NUM4) {
                    host.selectedSlot--;
                    if (host.selectedSlot < 0) {
                        host.selectedSlot = host.medalSlots.length - 1;
                    }
                    drawStatusBar();
                    host.highlightPos = 0;
                    break;
                }
                if (host.keyCode == SportsCanvas.KEY_RIGHT || host.keyCode == SportsCanvas.KEY_NUM6) {
                    host.selectedSlot++;
                    if (host.selectedSlot >= host.medalSlots.length) {
                        host.selectedSlot = 0;
                    }
                    drawStatusBar();
                    host.highlightPos = 0;
                    break;
                }
                // Fire in the medal bar returns straight to play when delayCounter is zero or
                // more, when the slot id is 4 or 10 and up, or when the slot is empty. Otherwise
                // it spends one use of the slot and sets animating for the update step to count; a
                // slot that runs out becomes id 11 with a count of 1.
                if (host.keyCode == SportsCanvas.KEY_FIRE || host.keyCode == SportsCanvas.KEY_NUM5) {
                    if (delayCounter >= 0) {
                        state = codeone;
                    } else if (host.medalSlots[host.selectedSlot][1] > 0) {
                        host.lastSlot = host.medalSlots[host.selectedSlot][0];
                        if (host.lastSlot == 4 || host.lastSlot >= 10) {
                            state = codeone;
                        } else {
                            host.medalSlots[host.selectedSlot][1]--;
                            if (host.medalSlots[host.selectedSlot][1] <= 0) {
                                host.medalSlots[host.selectedSlot][0] = 11;
                                host.medalSlots[host.selectedSlot][1] = 1;
                            }
                            host.canAdvance = false;
                            host.animating = true;
                        }
                    } else {
                        host.animating = false;
                        state = codeone;
                    }
                    host.showMedals = false;
                    break;
                }
                // Star or soft right closes the bar without using anything.
                if (host.keyCode == SportsCanvas.KEY_STAR || host.keyCode == SportsCanvas.KEY_SOFT_RIGHT) {
                    host.showMedals = false;
                    host.animating = false;
                    state = codeone;
                }
                break;
            // The menu and its page hand input to the host; soft right on the page goes back to
            // the menu.
            case codesix:
                host.handleMenuInput();
                break;
            case codeseven:
                if (host.keyCode == SportsCanvas.KEY_SOFT_RIGHT) {
                    state = codesix;
                }
                break;
            case codenine:
                host.handleResultInput();
                break;
        }
    }

    /**
     * Acts on host.lastSlot. Id 4 steps levelIndex back by one (never below 0), bursts 20 stars
     * near the top of the screen and resumes play; id 10 starts the number roll.
     */
    private void onPlayerEvent() {
        switch (host.lastSlot) {
            case 4:
                levelIndex--;
                if (levelIndex <= 0) {
                    levelIndex = 0;
                }
                // Operator precedence applies the addition before << 8, so the screen centre's
                // world x becomes fixed point; y is 25 pixels.
                spawnStars((screenWidth >> 1) + scrollX << 8, 25 << 8, 20);
                showCountdown = false;
                state = codeone;
                break;
            case 10:
                state = codeeight;
                break;
        }
    }

    /**
     * Lowers delayCounter once per call and goes no further while it stays at zero or above.
     */
    private void countDown() {
        delayCounter--;
        if (delayCounter >= 0) {
            return;
        }
        switch (host.lastSlot) {
        }
    }

    /**
     * Finds the first medal slot with the given id and a positive count. If there is one, it
     * selects it, lays out a two-row text box near the bottom with the localized text for
     * "use_award" plus the id, and enters state 9, remembering the current state. With no such
     * slot nothing changes.
     */
    private void showAward(int award) {
        Object unused = null;
        int rowH = GraphicsUtil.font.getHeight() + 1;
        int slot = 6;
        int boxY = screenHeight - 2 * rowH - 20;
        int boxW = screenWidth - 12;
        int boxH = 2 * rowH;
        for (int idx = 0; idx < host.medalSlots.length; idx++) {
            if (host.medalSlots[idx][0] != award || host.medalSlots[idx][1] <= 0) {
                continue;
            }
            host.selectedSlot = idx;
            String key = new StringBuffer().append(awardKey).append(award).toString();
            GraphicsUtil.setAreaAndColor(slot, boxY + 6, boxW, boxH, 0xff, 0, 0x692A00);
            GraphicsUtil.setTextWithIndent(Strings.localize(key), false);
            returnState = state;
            state = codenine;
            return;
        }
    }

    /**
     * Sets the text box to the selected slot's label: the jumpLabelKeys entry for the slot's id
     * while it has uses left, otherwise entry 11, so ids must lie from 0 to 11.
     */
    private void drawStatusBar() {
        Object unused = null;
        String label;
        if (host.medalSlots[host.selectedSlot][1] > 0) {
            int medal = host.medalSlots[host.selectedSlot][0];
            label = new StringBuffer().append(Strings.localize(jumpLabelKeys[medal])).toString();
        } else {
            label = new StringBuffer().append(Strings.localize(jumpLabelKeys[11])).toString();
        }
        int rowHeight = GraphicsUtil.font.getHeight() + 1;
        int x = 5;
        int y = 272;
        int w = screenWidth - 2 * x;
        int h2 = 2 * rowHeight;
        // Shrinks the box to fit the screen: with a 300-pixel screen and 15-pixel rows, 272 + 5 +
        // 30 exceeds 300, so the height becomes 23.
        if (y + 5 + h2 > screenHeight) {
            h2 = screenHeight - y - 5;
        }
        GraphicsUtil.setAreaAndColor(x, y, w, h2, 0xff, 0, 0x692A00);
        GraphicsUtil.setText(label);
    }

    /**
     * Adds to the current attempt's score and floors it at 0: 20 points followed by a -100 penalty
     * leave 0, not -80.
     */
    private void addScore(int points) {
        scores[levelIndex] += points;
        if (scores[levelIndex] < 0) {
            scores[levelIndex] = 0;
        }
    }

    /**
     * Sums the attempt scores and divides by 3 with integer division: 30, 50 and 41 give 121 / 3 =
     * 40.
     */
    private int averageScore() {
        int sum = 0;
        for (int i = 0; i < levelCount; i++) {
            sum += scores[i];
        }
        return sum / 3;
    }

    private void idleStep() {
    }

    /**
     * Prepares the next attempt: the jumper returns to idle at x 50 on the line, and speed, both
     * meters and the sign marker return to their start values. It then snaps the camera and clears
     * the new attempt's score.
     */
    private void resetRound() {
        jumper.setAnim(0, 0);
        jumperX = 50 << 8;
        jumperY = fixedLine << 8;
        speed = 3 << 8;
        angleState = -1;
        angle = 5;
        targetX = targetBaseX;
        targetSpeed = 2 << 8;
        targetAccel = 128;
        signState = -1;
        chargeActive = false;
        inTargetZone = false;
        followCamera(true);
        scores[levelIndex] = 0;
    }

    /**
     * Called every frame while the jumper rests after an attempt, and advances one step per call.
     * Phase -1 moves to the next attempt and flashes the last score; phase 0 waits 20 calls, then
     * offers award 4. Phase 1 lists the scores for 20 calls, then either ends the game with the
     * average or resets for another attempt.
     */
    private void runPhases() {
        if (levelPhase < 0) {
            levelIndex++;
            // levelIndex reaches levelCount after the third attempt, and phase 1 checks for that
            // value to end the game.
            if (levelIndex >= levelCount) {
                levelIndex = levelCount;
            }
            levelPhase = 0;
            showCountdown = true;
        } else if (levelPhase == 0) {
            phaseTicks++;
            if (phaseTicks >= 20) {
                phaseTicks = 0;
                levelPhase = 1;
                showAward(4);
            }
        } else if (levelPhase == 1) {
            showCountdown = false;
            shownLevels = (byte) levelIndex;
            phaseTicks++;
            if (phaseTicks >= 20) {
                // After the last attempt the average becomes both the recorded result and
                // totalScore, which the state 8 roll varies around. state is set to 4 before
                // showAward, so an award text returns to the high-score screen.
                if (levelIndex >= levelCount) {
                    numberValues[numberIndex] = averageScore();
                    totalScore = numberValues[numberIndex];
                    state = 4;
                    showAward(10);
                    return;
                }
                phaseTicks = 0;
                levelPhase = -1;
                resetRound();
            }
        }
    }

    /**
     * Lists the finished attempts' scores down the left edge, 12 pixels apart, with the small
     * digit sheet.
     */
    private void drawScores(Graphics graphics) {
        int x = 5;
        int y = 30;
        for (int i = 0; i < shownLevels; i++) {
            host.drawScore(graphics, timeNumbers, 12, x,
                y + i * 12, 8, scores[i], -1);
        }
    }

    /**
     * Flashes the finished attempt's score at the top centre for three of every four phaseTicks
     * values; levelIndex has already been advanced, hence the -1.
     */
    private void drawRoundResult(Graphics graphics) {
        if (showCountdown && phaseTicks % 4 < 3) {
            int x = (screenWidth >> 1) - 15;
            host.drawScore(graphics, largeNumbers, 11, x, 25, 20,
                scores[levelIndex - 1], 0);
        }
    }

    /**
     * Returns true when pixel x lies in any pad's window from pad + 5 up to pad + 25, exclusive;
     * for the pad at 130 that is 135 to 154.
     */
    private boolean onPlatform(int x) {
        boolean hit = false;
        for (int i = 0; i < platformXs.length; i++) {
            if (x >= platformXs[i] + 5 && x < platformXs[i] + 25) {
                return true;
            }
        }
        return hit;
    }

    /**
     * The first time a tip index is requested, it lays out the localized "JUMP_TIP_" text for that
     * index and enters state 2; later requests go straight to the pending state.
     */
    public void showTip(int index, byte pending) {
        int rowH = GraphicsUtil.font.getHeight() + 1;
        this.tipIndex = index;
        this.pendingState = pending;
        if (!tipShown[index]) {
            GraphicsUtil.setAreaAndColor(6, 6, screenWidth - 12, 2 * rowH, 0xff, 0, 0);
            GraphicsUtil.setTextWithIndent(Strings.localize(new StringBuffer().append("JUMP_TIP_").append(index).toString()), false);
            state = codetwo;
        } else {
            state = this.pendingState;
        }
    }

    /**
     * Draws the frame behind the tip text, two text rows plus 12 pixels tall, then the text panel.
     */
    private void drawHeader(Graphics graphics) {
        int rowH = GraphicsUtil.font.getHeight() + 1;
        GraphicsUtil.drawFrame(graphics, tigerImage, 0, 0, screenWidth, 2 * rowH + 12);
        GraphicsUtil.drawPanel(graphics, false, false);
    }

    /**
     * Drives the jumper by jumper.animId, moving it in fixed point, then steps the sprite. The
     * animations are: 0 idle, 1 getting ready, 2 run-up, 3 board contact or clean landing, 4
     * approach, 5 take-off, 6 flight, 7 landing outside the target, and 8 to 10 the path taken
     * when chargeActive is false.
     */
    private void updateJumper() {
        if (jumper == null) {
            return;
        }
        switch (jumper.animId) {
            case 0:
                // Idle: once the jumper is at or past finishX, each frame drives the phases
                // between attempts.
                if ((jumperX >> 8) >= finishX) {
                    runPhases();
                    break;
                }
                break;
            case 1:
                if (jumper.finished) {
                    stepCounter++;
                    // Waits for more than 5 finished frames; the first time, tip 0 interrupts, and
                    // this check repeats after the tip closes.
                    if (stepCounter > 5) {
                        if (!tipShown[0]) {
                            showTip(0, codeone);
                            break;
                        }
                        stepCounter = 0;
                        jumper.moving = false;
                        jumper.setAnim(2, 0);
                    }
                }
                break;
            case 2:
                // Accelerates by 80 per frame up to 8 pixels per frame: from 768 it takes 16
                // frames to reach 2048.
                if (speed < (8 << 8)) {
                    speed += 80;
                }
                jumperX += speed;
                // Meter zones relative to the board at 1100: from 900 to 970 the angle meter
                // appears (with tip 1 the first time), from 970 to 1080 it sweeps, and beyond 1080
                // it hides. The locked value stays in angle, so chargeActive still reflects it.
                if ((jumperX >> 8) >= boardX - 200 && (jumperX >> 8) <= boardX - 130) {
                    if (angleState < 0) {
                        angleState = 0;
                        angle = 5;
                        if (!tipShown[1]) {
                            showTip(1, codeone);
                        }
                    }
                } else if ((jumperX >> 8) >= boardX - 130 && (jumperX >> 8) <= boardX - 20) {
                    if (angleState == 0) {
                        angleState = 1;
                    }
                } else if ((jumperX >> 8) > boardX - 20) {
                    angleState = -1;
                }
                // Reaching 20 pixels past the board clamps x to 1120, switches to board contact
                // and lifts the jumper 3 pixels.
                if ((jumperX >> 8) >= boardX + 20) {
                    jumperX = (boardX + 20) << 8;
                    jumper.setAnim(3, 0);
                    jumperY -= (3 << 8);
                    break;
                }
                break;
            case 3:
                // When the contact animation ends at the board, x is 1120, not past 1160, so it
                // moves on to the approach. After a clean landing beyond the second line, it
                // instead waits 11 finished frames and then returns to idle.
                if (jumper.finished) {
                    if ((jumperX >> 8) > secondLineX) {
                        if (stepCounter > 10) {
                            jumper.setAnim(0, 0);
                            break;
                        }
                        stepCounter++;
                        break;
                    }
                    jumper.setAnim(4, 0);
                    jumperY -= (3 << 8);
                }
                break;
            case 4:
                // Approach at 6 pixels per frame. With chargeActive set, the jumper rises 1 pixel
                // a frame and at 1145 takes off 20 pixels higher; otherwise it rises half a pixel
                // a frame and enters animation 8. Both cases clamp x to 1150.
                if (chargeActive) {
                    jumperX += (6 << 8);
                    if ((jumperX >> 8) >= secondLineX - 15) {
                        jumperX = (((secondLineX - 15) + 5) << 8);
                        jumper.setAnim(5, 0);
                        jumperY -= (20 << 8);
                        jumper.moving = true;
                        break;
                    }
                    jumperY -= (1 << 8);
                    break;
                }
                jumperX += (6 << 8);
                if ((jumperX >> 8) >= secondLineX - 15) {
                    jumperX = (((secondLineX - 15) + 5) << 8);
                    jumper.setAnim(8, 0);
                    jumper.moving = true;
                    break;
                }
                jumperY -= 128;
                break;
            case 5:
                // Take-off drifts 5 pixels per frame. When it ends, flight starts 20 pixels up and
                // 15 forward, with an upward speed of 6 pixels per frame.
                if (jumper.finished) {
                    jumper.setAnim(6, 0);
                    jumperY -= (20 << 8);
                    jumperX += (15 << 8);
                    arcDelta = -6 << 8;
                    break;
                }
                jumperX += (5 << 8);
                break;
            case 6:
                // Sign zones counted back from finishX (1290): from 1130 to 1180 the sign appears
                // (with tip 2 the first time), from 1180 to 1290 the marker sweeps, and beyond
                // 1290 the sign hides.
                if ((jumperX >> 8) > finishX - 160 && (jumperX >> 8) <= finishX - 110) {
                    if (signState < 0) {
                        signState = 0;
                        if (!tipShown[2]) {
                            showTip(2, codeone);
                        }
                    }
                } else if ((jumperX >> 8) > finishX - 110 && (jumperX >> 8) <= finishX) {
                    if (signState == 0) {
                        signState = 1;
                    }
                } else if ((jumperX >> 8) > finishX) {
                    signState = -1;
                }
                // The jumper lands once y passes 161 pixels (fixedLine - 20): animation 3 inside
                // the target zone, animation 7 outside it. Both drop the jumper 10 pixels and
                // restart stepCounter.
                if (jumperY > (fixedLine - 20) << 8) {
                    if (inTargetZone) {
                        jumper.setAnim(3, 0);
                        jumperY += (10 << 8);
                        jumper.moving = true;
                        stepCounter = 0;
                        break;
                    }
                    jumper.setAnim(7, 0);
                    jumperY += (10 << 8);
                    jumper.moving = true;
                    stepCounter = 0;
                    break;
                }
                // Flight moves 6 pixels forward per frame while arcDelta grows by half a pixel per
                // frame, so the initial 6 pixels per frame of climb turns into descent after 12
                // frames.
                jumperX += (6 << 8);
                jumperY += arcDelta;
                arcDelta += 128;
                break;
            case 7:
                // Rests until stepCounter passes 20, then hands over to runPhases every frame.
                if (stepCounter > 20) {
                    idleStep();
                    runPhases();
                    break;
                }
                stepCounter++;
                break;
            case 8:
                // When animation 8 ends, a backward arc starts 10 pixels back and 15 up, with an
                // upward speed of 6 pixels per frame.
                if (jumper.finished) {
                    jumper.setAnim(9, 0);
                    jumper.moving = true;
                    stepCounter = 0;
                    jumperX -= 10 << 8;
                    jumperY -= 15 << 8;
                    arcDelta = -6 << 8;
                }
                break;
            case 9:
                // Backward arc: 5 pixels back per frame, with gravity adding one pixel per frame
                // to the vertical speed each frame, until y reaches 176 (fixedLine - 5), where it
                // is clamped.
                if (jumperY >> 8 >= fixedLine - 5) {
                    jumperY = (fixedLine - 5) << 8;
                    jumper.setAnim(10, 0);
                    jumper.moving = true;
                    stepCounter = 0;
                    break;
                }
                jumperX -= (5 << 8);
                jumperY += arcDelta;
                arcDelta += (1 << 8);
                break;
            case 10:
                // Wobbles during the first four frames using wobbleOffsets, moving 2 pixels back
                // each time, then waits until stepCounter passes 30 before runPhases.
                if (stepCounter > 30) {
                    idleStep();
                    runPhases();
                    break;
                }
                if (stepCounter < 4) {
                    jumperY += (wobbleOffsets[stepCounter] << 8);
                    jumperX -= 2 << 8;
                }
                stepCounter++;
                break;
        }
        // The sprite is stepped after the movement logic in every case, including frames that
        // switched animation above.
        jumper.update();
    }

    /**
     * Builds the sprite only once, from xiaofuImage, and starts it idle; later calls keep the
     * existing sprite.
     */
    private void createJumper() {
        if (jumper == null) {
            jumper = new AnimSprite(xiaofuImage, "jump/xiaofu", (byte) -1);
            jumper.setAnim(0, 0);
        }
    }

    /**
     * Converts the fixed-point world position to screen pixels with >> 8 and by subtracting the
     * camera offset.
     */
    private void drawJumper(Graphics graphics, int offset) {
        if (jumper == null) {
            return;
        }
        jumper.draw(graphics, (jumperX >> 8) - offset, jumperY >> 8,
            false, false);
    }

    /**
     * Draws the sign bar at its fixed screen spot, then the marker sign0 centred on targetX and on
     * the bar's vertical middle. The top half of sign1 goes just above the marker and its bottom
     * half just below, each drawn through its own clip.
     */
    private void drawSign(Graphics graphics) {
        if (signState < 0) {
            return;
        }
        int x = targetBaseX >> 8;
        int y = signY >> 8;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(signBg, x, y, Graphics.LEFT | Graphics.TOP);
        int width = sign0.getWidth();
        int height = sign0.getHeight();
        int x2 = targetX >> 8;
        int y2 = y + (signBg.getHeight() >> 1);
        int x3 = x2 - (width >> 1);
        int y3 = y2 - (height >> 1);
        graphics.setClip(x3, y3, width, height);
        graphics.drawImage(sign0, x3, y3, Graphics.LEFT | Graphics.TOP);
        int cx = x3 + (width >> 1);
        int width1 = sign1.getWidth();
        int halfH = sign1.getHeight() >> 1;
        int x4 = cx - (width1 >> 1);
        int y4 = y3 - halfH;
        graphics.setClip(x4, y4, width1, halfH);
        graphics.drawImage(sign1, x4, y4, Graphics.LEFT | Graphics.TOP);
        // The second copy is drawn halfH above y5, so the clip starting at y5 shows the image's
        // lower half.
        int y5 = y4 + halfH + sign0.getHeight();
        graphics.setClip(x4, y5, width1, halfH);
        graphics.drawImage(sign1, x4, y5 - halfH, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * While signState is 1, sweeps the marker, faster each frame. On overshooting the bar's right
     * end it clamps there and stops. On the next frame, sitting exactly at the end, it resets to
     * the start and sets signState to 2, ending the sweep. The zone flag is then refreshed from
     * targetX.
     */
    private void moveTarget() {
        if (signState == 1) {
            targetSpeed += targetAccel;
            targetX += targetSpeed;
            // Precedence applies the addition before << 8, giving the bar's right end in fixed
            // point.
            if (targetX > (targetBaseX >> 8) + signBg.getWidth() << 8) {
                targetX = targetBaseX + (signBg.getWidth() << 8);
                targetSpeed = 0;
                targetAccel = 0;
            } else if (targetX == (targetBaseX >> 8) + signBg.getWidth() << 8) {
                targetSpeed = 2 << 8;
                targetAccel = 128;
                targetX = targetBaseX;
                signState = 2;
            }
        }
        if (targetX < targetBaseX + (48 << 8)
            || targetX > targetBaseX + (signBg.getWidth() << 8)) {
            inTargetZone = false;
        } else {
            inTargetZone = true;
        }
    }

    /**
     * While angleState is 1, sweeps the angle by 10 per frame, locking at 90. It then derives
     * chargeActive from the angle, so of the reachable values only 35, 45 and 55 count.
     */
    private void updateAngle() {
        if (angleState == 1) {
            angle += 10;
            if (angle > 90) {
                angle = 90;
                angleState = 2;
            }
        }
        if (angle > 30 && angle < 60) {
            chargeActive = true;
        } else {
            chargeActive = false;
        }
    }

    /**
     * Draws the meter background, then the target marker on an arc around a pivot at the
     * background's left edge, width pixels below its top. Angle 0 places the marker to the right
     * of the pivot and 90 above it. The >> 12 treats the trig helper results as 12-bit fixed
     * point.
     */
    private void drawAngleMeter(Graphics graphics) {
        if (angleState < 0) {
            return;
        }
        int width = angleBg.getWidth();
        int height = angleBg.getHeight();
        int bx = angleBgX;
        int by = angleBgY;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(angleBg, bx, by, Graphics.LEFT | Graphics.TOP);
        int cy = by + width;
        int px = bx + ((width - 4) * ArcheryGame.cosDeg(angle) >> 12);
        int py = cy - ((height - 4) * ArcheryGame.sinDeg(angle) >> 12);
        int width1 = targetImage.getWidth();
        int height1 = targetImage.getHeight();
        graphics.drawImage(targetImage, px - (width1 >> 1),
            py - (height1 >> 1), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws each pad at its world x minus scrollX, at the fixed y of 169, skipping pads that lie
     * wholly off screen.
     */
    private void drawPlatforms(Graphics graphics) {
        int width = buttonImage.getWidth();
        int height = buttonImage.getHeight();
        for (int i = 0; i < platformXs.length; i++) {
            int x = platformXs[i] - scrollX;
            int top = platformY;
            if (x + width < 0 || x > screenWidth) {
                continue;
            }
            graphics.setClip(x, top, width, height);
            graphics.drawImage(buttonImage, x, top, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * i1 is 0 for frameCount mod 12 from 0 to 5 and 1 from 6 to 11, alternating the two spectator
     * frames every 6 frames. Each spectator is drawn by clipping a 60-pixel-tall window of the
     * frame's width and shifting viewerImage left by the frame's source x.
     */
    private void drawLanes(Graphics graphics, byte[] lanes, int[][] positions) {
        int i1 = frameCount % 12 / 6;
        for (int i4 = 0; i4 < lanes.length; ++i4) {
            byte b1 = lanes[i4];
            int x = positions[i4][0] + spriteFrames[b1][3 * i1 + 2] - scrollX;
            int y = positions[i4][1];
            graphics.setClip(x, y, spriteFrames[b1][3 * i1 + 1], 60);
            graphics.drawImage(viewerImage, x - spriteFrames[b1][3 * i1],
                y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Shows the chosen praise image at (100, 30) while praiseTimer is positive; any index other
     * than 0 or 1 uses the third image.
     */
    private void drawPraise(Graphics graphics) {
        if (praiseTimer <= 0) {
            return;
        }
        Object unused = null;
        Image praise;
        if (praiseIndex == 0) {
            praise = praise0;
        } else if (praiseIndex == 1) {
            praise = praise1;
        } else {
            praise = praise2;
        }
        int width = praise.getWidth();
        int height = praise.getHeight();
        int x = 100;
        int y = 30;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(praise, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Walks the (type, x) pairs: converts x to screen space, takes y from groundYs by type, skips
     * items that are off screen and draws the image for that type.
     */
    private void drawAdornments(Graphics graphics) {
        for (int i = 0; i < adornmentLayout.length / 2; i++) {
            int x = adornmentLayout[i * 2 + 1] - scrollX;
            int y = groundYs[adornmentLayout[i * 2]];
            int tempX = 0;
            int tempY = 0;
            switch (adornmentLayout[i * 2]) {
                case 0: {
                    int half = adornment0.getWidth() / 2;
                    int height = adornment0.getHeight();
                    if (x + half <= 0 || x >= screenWidth) {
                        break;
                    }
                    graphics.setClip(x, y, half, height);
                    graphics.drawImage(adornment0, x, y, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 1:
                case 5: {
                    int width = adornment1.getWidth();
                    int height = adornment1.getHeight();
                    if (x + width <= 0 || x >= screenWidth) {
                        break;
                    }
                    graphics.setClip(x, y, width, height);
                    graphics.drawImage(adornment1, x, y, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 2: {
                    int width = adornment2.getWidth();
                    int height = adornment2.getHeight();
                    if (x + width <= 0 || x >= screenWidth) {
                        break;
                    }
                    graphics.setClip(x, y, width, height);
                    graphics.drawImage(adornment2, x, y, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                case 3: {
                    int width = adornment3.getWidth();
                    int height = adornment3.getHeight();
                    if (x + width <= 0 || x >= screenWidth) {
                        break;
                    }
                    graphics.setClip(x, y, width, height);
                    graphics.drawImage(adornment3, x, y, Graphics.LEFT | Graphics.TOP);
                    break;
                }
                // Type 4 shows the right half of adornment0: the image is drawn half its width
                // left of the clip, which starts at x.
                case 4: {
                    int half = adornment0.getWidth() / 2;
                    int height = adornment0.getHeight();
                    if (x + half <= 0 || x >= screenWidth) {
                        break;
                    }
                    graphics.setClip(x, y, half, height);
                    graphics.drawImage(adornment0, x - half, y, Graphics.LEFT | Graphics.TOP);
                    break;
                }
            }
        }
    }

    /**
     * Draws the take-off board from a three-cell sheet, using cell 1 while the jumper is in
     * animation 3 and cell 2 otherwise. It then draws the second-line marker 25 pixels above the
     * board's row and the mat 16 pixels above it, all scrolled. It reads jumper.animId, so the
     * sprite must exist before any state that calls this renders.
     */
    private void drawFootboard(Graphics graphics, int offset) {
        int y = 173;
        int cellW = footboard.getWidth() / 3;
        int height = footboard.getHeight();
        int col = 2;
        if (jumper.animId == 3) {
            col = 1;
        }
        graphics.setClip(boardX - offset, y, cellW, height);
        graphics.drawImage(footboard, boardX - offset - col * cellW, y, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        y -= 25;
        graphics.drawImage(maImage, secondLineX - offset, y, Graphics.LEFT | Graphics.TOP);
        y += 9;
        graphics.drawImage(matImage, finishX - offset, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Tiles six bands horizontally, each starting at -(scrollX mod tile width) so the tiles wrap
     * seamlessly; scrollX 250 with a 100-pixel tile starts tiles at -50, 50 and 150. Every band
     * uses the same scrollX, so they all scroll together. From y 0 down they are a vertically
     * flipped copy of layer 0, then layers 0, 1, 2 and 3, then layer 2 three more times; layer 4
     * is anchored to the bottom edge.
     */
    private void drawBackground(Graphics graphics) {
        int x0 = 0;
        int y0 = 23;
        int width = bgLayer0.getWidth();
        int height = bgLayer0.getHeight();
        int offsetX = scrollX % width;
        for (int x = x0 - offsetX; x < screenWidth; x += width) {
            graphics.setClip(x, y0 - 23, width, height);
            graphics.drawRegion(bgLayer0, 0, 0, width, height, Sprite.TRANS_MIRROR_ROT180,
                x, y0 - 23, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(x, y0, width, height);
            graphics.drawImage(bgLayer0, x, y0, Graphics.LEFT | Graphics.TOP);
        }
        int x1 = 0;
        int y1 = y0 + height;
        int width1 = bgLayer1.getWidth();
        int height1 = bgLayer1.getHeight();
        int offset1 = scrollX % width1;
        for (int x = x1 - offset1; x < screenWidth; x += width1) {
            graphics.setClip(x, y1, width1, height1);
            graphics.drawImage(bgLayer1, x, y1, Graphics.LEFT | Graphics.TOP);
        }
        int x2 = 0;
        int y2 = y1 + height1;
        int width2 = bgLayer2.getWidth();
        int height2 = bgLayer2.getHeight();
        int offset2 = scrollX % width2;
        for (int x = x2 - offset2; x < screenWidth; x += width2) {
            graphics.setClip(x, y2, width2, height2);
            graphics.drawImage(bgLayer2, x, y2, Graphics.LEFT | Graphics.TOP);
        }
        int x3 = 0;
        int y3 = y2 + height2;
        int width3 = bgLayer3.getWidth();
        int height3 = bgLayer3.getHeight();
        int offset3 = scrollX % width3;
        for (int x = x3 - offset3; x < screenWidth; x += width3) {
            graphics.setClip(x, y3, width3, height3);
            graphics.drawImage(bgLayer3, x, y3, Graphics.LEFT | Graphics.TOP);
        }
        int x4 = 0;
        int y4 = y3 + height3;
        int width4 = bgLayer2.getWidth();
        int height4 = bgLayer2.getHeight();
        int offset4 = scrollX % width4;
        for (int x = x4 - offset4; x < screenWidth; x += width4) {
            graphics.setClip(x, y4, width4, height4);
            graphics.drawImage(bgLayer2, x, y4, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(x, y4 + height4, width4, height4);
            graphics.drawImage(bgLayer2, x, y4 + height4, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(x, y4 + 2 * height4, width4, height4);
            graphics.drawImage(bgLayer2, x, y4 + 2 * height4, Graphics.LEFT | Graphics.TOP);
        }
        // Resets the clip so the bottom layer draws without clipping.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int x5 = 0;
        int bottom = screenHeight;
        int width5 = bgLayer4.getWidth();
        int height5 = bgLayer4.getHeight();
        int offset5 = scrollX % width5;
        for (int x = x5 - offset5; x < screenWidth; x += width5) {
            // The front layer sits on the bottom edge of the screen.
            graphics.drawImage(bgLayer4, x, bottom, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Marks every particle slot free by setting all seven fields to -1.
     */
    private void clearStars() {
        for (int i = 0; i < starParticles.length; i++) {
            for (int j = 0; j < starParticles[0].length; j++) {
                starParticles[i][j] = -1;
            }
        }
    }

    /**
     * Each live particle gets gravity added to its y velocity and then moves; one that falls below
     * the bottom edge is freed.
     */
    private void moveStars() {
        for (int i = 0; i < starParticles.length; i++) {
            if (starParticles[i][0] == -1 && starParticles[i][1] == -1) {
                continue;
            }
            starParticles[i][3] += starParticles[i][5];
            starParticles[i][0] += starParticles[i][2];
            starParticles[i][1] += starParticles[i][3];
            starParticles[i][4]++;
            if ((starParticles[i][1] >> 8) > screenHeight) {
                starParticles[i][0] = -1;
                starParticles[i][1] = -1;
            }
        }
    }

    /**
     * Fills up to count free slots with particles at fixed-point (x, y). Each gets an x velocity
     * under 4 pixels per frame either way, a y velocity of up to about 12 pixels per frame either
     * way, gravity of 1 pixel, and a frame column from 0 to 2. When fewer slots are free, fewer
     * particles appear.
     */
    private void spawnStars(int x, int y, int count) {
        int remaining = Math.min(count, starParticles.length);
        for (int i = 0; i < starParticles.length; i++) {
            if (starParticles[i][0] != -1 || starParticles[i][1] != -1) {
                continue;
            }
            starParticles[i][0] = x;
            starParticles[i][1] = y;
            starParticles[i][2] = host.random.nextInt() % (4 << 8);
            starParticles[i][3] = host.random.nextInt() % 3074;
            starParticles[i][4] = Math.abs(host.random.nextInt() % 5);
            starParticles[i][5] = 1 << 8;
            starParticles[i][6] = Math.abs(host.random.nextInt() % 3);
            if (--remaining <= 0) {
                return;
            }
        }
    }

    /**
     * The star sheet holds three frames side by side. Each particle is centred on its position,
     * and its frame is picked by shifting the sheet under the clip. Runtime errors while drawing
     * are caught and logged.
     */
    private void drawStars(Graphics graphics) {
        try {
            int width = starImage.getWidth() / 3;
            int height = starImage.getHeight();
            for (int i = 0; i < starParticles.length; i++) {
                if (starParticles[i][0] == -1 && starParticles[i][1] == -1) {
                    continue;
                }
                int x = (starParticles[i][0] >> 8) - (width >> 1) - scrollX;
                int y = (starParticles[i][1] >> 8) - (height >> 1);
                graphics.setClip(x, y, width, height);
                graphics.drawImage(starImage, x - starParticles[i][6] * width, y, Graphics.LEFT | Graphics.TOP);
            }
        } catch (RuntimeException e) {
            System.out.println("draw Star ERROR");
        }
    }

    /**
     * Loads images in four groups keyed on host.count (1, 3, 5 and 7), spreading the work over
     * loading frames. Each image is loaded only while its field is null, so repeat calls skip it.
     * A failure is logged, and the rest of that group is skipped.
     */
    private void loadImages() {
        try {
            switch (host.count) {
                case 1:
                    if (bgLayer0 == null) {
                        bgLayer0 = Image.createImage("/jump/bg0.png");
                    }
                    if (bgLayer1 == null) {
                        bgLayer1 = Image.createImage("/jump/bg1.png");
                    }
                    if (bgLayer2 == null) {
                        bgLayer2 = Image.createImage("/jump/bg2.png");
                    }
                    if (bgLayer3 == null) {
                        bgLayer3 = Image.createImage("/jump/bg3.png");
                    }
                    if (bgLayer4 == null) {
                        bgLayer4 = Image.createImage("/jump/bg4.png");
                    }
                    if (footboard == null) {
                        footboard = Image.createImage("/jump/footboard.png");
                    }
                    if (maImage == null) {
                        maImage = Image.createImage("/jump/ma.png");
                    }
                    if (matImage == null) {
                        matImage = Image.createImage("/jump/mat.png");
                    }
                    break;
                case 3:
                    if (adornment0 == null) {
                        adornment0 = Image.createImage("/jump/adornment0.png");
                    }
                    if (adornment1 == null) {
                        adornment1 = Image.createImage("/jump/adornment1.png");
                    }
                    if (adornment2 == null) {
                        adornment2 = Image.createImage("/jump/adornment2.png");
                    }
                    if (adornment3 == null) {
                        adornment3 = Image.createImage("/jump/adornment3.png");
                    }
                    if (tigerImage == null) {
                        tigerImage = Image.createImage("/tiger3.png");
                    }
                    if (buttonImage == null) {
                        buttonImage = Image.createImage("/jump/button.png");
                    }
                    if (starImage == null) {
                        starImage = Image.createImage("/star.png");
                    }
                    break;
                case 5:
                    if (angleBg == null) {
                        angleBg = Image.createImage("/jump/anglebg.png");
                    }
                    if (targetImage == null) {
                        targetImage = Image.createImage("/jump/tar.png");
                    }
                    if (sign0 == null) {
                        sign0 = Image.createImage("/rowing/sign0.png");
                    }
                    if (sign1 == null) {
                        sign1 = Image.createImage("/rowing/sign1.png");
                    }
                    if (signBg == null) {
                        signBg = Image.createImage("/rowing/signbg.png");
                    }
                    if (viewerImage == null) {
                        viewerImage = Image.createImage("/viewer.png");
                    }
                    if (tipFrame == null) {
                        tipFrame = Image.createImage("/wgttipframe.png");
                    }
                    break;
                case 7:
                    if (timeNumbers == null) {
                        timeNumbers = Image.createImage("/archery/timenum.png");
                    }
                    if (largeNumbers == null) {
                        largeNumbers = Image.createImage("/largenum.png");
                    }
                    if (xiaofuImage == null) {
                        xiaofuImage = Image.createImage("/jump/xiaofu.png");
                    }
                    if (praise0 == null) {
                        praise0 = Image.createImage("/praise0.png");
                    }
                    if (praise1 == null) {
                        praise1 = Image.createImage("/praise1.png");
                    }
                    if (praise2 == null) {
                        praise2 = Image.createImage("/praise2.png");
                    }
                    break;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(" Rowing load res ERROR ").append(e).toString());
        }
    }

    /**
     * Drops every image reference, so loadImages fetches them again on the next loading pass; the
     * jumper sprite is kept.
     */
    private void releaseImages() {
        bgLayer0 = null;
        bgLayer1 = null;
        bgLayer2 = null;
        bgLayer3 = null;
        bgLayer4 = null;
        footboard = null;
        maImage = null;
        matImage = null;
        adornment0 = null;
        adornment1 = null;
        adornment2 = null;
        adornment3 = null;
        tigerImage = null;
        starImage = null;
        buttonImage = null;
        angleBg = null;
        targetImage = null;
        xiaofuImage = null;
        sign1 = null;
        sign0 = null;
        signBg = null;
        viewerImage = null;
        tipFrame = null;
        timeNumbers = null;
        largeNumbers = null;
        praise0 = null;
        praise1 = null;
        praise2 = null;
    }

    /**
     * Moves scrollX toward the position that puts the jumper 20 pixels left of the screen centre.
     * It jumps there at once when snap is true; otherwise it moves by easeStep, limited by the
     * jumper's speed in pixels. The result is clamped between 0 and worldWidth - screenWidth + 60,
     * which is 1520 on a 240-pixel-wide screen.
     */
    public void followCamera(boolean snap) {
        int delta = -1;
        if (delta == -1) {
            delta = (jumperX >> 8) - (screenWidth / 2) + (cameraOffset - scrollX);
        }
        if (snap) {
            scrollX += delta;
        } else {
            scrollX += easeStep(delta, speed >> 8);
        }
        if (scrollX < 0) {
            scrollX = 0;
        }
        if (scrollX > worldWidth - screenWidth + 60) {
            scrollX = worldWidth - screenWidth + 60;
        }
    }

    /**
     * Returns the camera step for a distance delta; within the limit it returns delta itself. A
     * larger step with the same sign as limit becomes limit plus 1, 2, 4 or 9, chosen by the
     * excess: delta 50 with limit 8 leaves 42, giving 9 + 8 = 17. A step against limit's sign just
     * gets -1 to -9, so -50 with limit 3 gives -9.
     */
    private static int easeStep(int delta, int limit) {
        if (Math.abs(delta) > Math.abs(limit)) {
            if (limit != 0 && delta / limit > 0) {
                delta -= limit;
            }
            if (delta > 0) {
                if (delta < 4) {
                    delta = 1;
                } else if (delta < 16) {
                    delta = 2;
                } else if (delta < 32) {
                    delta = 4;
                } else {
                    delta = 9;
                }
                if (limit > 0) {
                    delta += limit;
                }
            } else {
                if (delta > -4) {
                    delta = -1;
                } else if (delta > -16) {
                    delta = -2;
                } else if (delta > -32) {
                    delta = -4;
                } else {
                    delta = -9;
                }
                if (limit < 0) {
                    delta += limit;
                }
            }
        }
        return delta;
    }

    /**
     * Applies a menu choice: 0 returns to the saved state, 1 opens the menu page (7), 2 opens the
     * medal bar (5); other values change nothing.
     */
    public void onInput(int choice) {
        if (choice == 0) {
            state = returnState;
        } else if (choice == 1) {
            state = codeseven;
        } else if (choice == 2) {
            state = 5;
        }
    }
}
