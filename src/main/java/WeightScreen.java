/*
 * Runs a three-level timing mini-game scene: the host canvas calls update, render and handleInput
 * each tick, and all three dispatch on the state byte and, while playing, on roundPhase. Loading
 * spreads image decoding over the first ticks. Each level then passes through sliding banners, a
 * timed press on a rising cursor, an ordered arrow-key row and a hold bar that fire presses push
 * back, with one sixty-count clock over all three. A cleared level adds to barValues[1] and shows
 * a result card, while three failures or a cleared third level lead to the score screen, whose
 * input flags a scene change that enter() carries out. Medal items from the game's slots can lower
 * the target line, slow the arrows or start a bonus score spin, and lift, hold-bar and star values
 * use fixed point with 8 fractional bits (value >> 8 gives pixels).
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WeightScreen
    implements Scene
{

    /**
     * Host canvas: supplies keys, random numbers, medal slots, shared counters and scene
     * switching.
     */
    private SportsCanvas game;
    private AnimSprite weightSprite;
    /**
     * Anchor point for the sprite; centerX is also copied to homeX, where the banners rest.
     */
    private int centerX;
    private int centerY;
    /**
     * Crowd member ids, each a row of viewerFrames, drawn at the matching viewerPos entry.
     */
    private byte viewerIds[] = {
        0, 1, 2, 3
    };
    /**
     * Base crowd positions; drawViewers adds 40 to x and 33 to y.
     */
    private short viewerPos[][] = {
        {
            100, 50
        }, {
            40, 55
        }, {
            65, 58
        }, {
            135, 52
        }
    };
    private final String firstKey = "first";
    private final String secondKey = "second";
    private final String thirdKey = "third";
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Only phase 0 has cases in update, render and handleInput.
     */
    private byte phase;
    private final byte phaseMain = 0;
    private final byte phaseNext = 1;
    /**
     * Values used by update, render and handleInput: 0 loading, 1 playing, 2 tip text, 3 result
     * card, 4 score screen, 5 medal bar, 6 menu, 7 help, 8 bonus spin, 9 award message.
     */
    private byte state;
    private final byte stateLoading = 0;
    private final byte statePlaying = 1;
    private final byte stateTip = 2;
    private final byte stateResult = 3;
    private final byte stateEnd = 4;
    private final byte stateItems = 5;
    private final byte stateMenu = 6;
    private final byte stateHelp = 7;
    private final byte stateBonus = 8;
    private final byte stateAward = 9;
    /**
     * Within state 1: 0 banners, 1 lift timing, 2 arrow row, 3 hold bar, 4 a sliding banner that
     * ends by entering pendingPhase.
     */
    private byte roundPhase;
    private final byte roundIntro = 0;
    private final byte roundLift = 1;
    private final byte roundKeys = 2;
    private final byte roundHold = 3;
    private final byte roundTransition = 4;
    /**
     * State to resume after the menu, tips or messages; during the intro banners -1 tells
     * slideTransition to leave state alone.
     */
    private byte returnState;
    /**
     * roundPhase entered when the phase-4 banner or an intro slide ends; -1 in the intro means
     * keep the current phase.
     */
    private byte pendingPhase;
    private final byte maxFails = 3;
    /**
     * Level 0-2: indexes weightLimits and picks sprite clips 3 × roundIndex to 3 × roundIndex + 2;
     * reaching 3 ends the game at the result card.
     */
    private byte roundIndex;
    /**
     * Failures so far; three end the game, and the value also picks the attempt digit and one
     * result line.
     */
    private byte failCount;
    private int animFrame;
    /**
     * Ticks spent in phases 1-3 of the current level; timeLeft is derived from it.
     */
    private int roundTimer;
    private int idleTicks;
    private byte tickDelay;
    private byte timeLeft;
    private final byte timeLimit = 60;
    private final byte warnTime = 15;
    /**
     * Four scores handed to game.recordResults; index 1 is the player's, raised by each cleared
     * level, and the others are jittered by randomizeCounts.
     */
    private int barValues[] = {
        180, 0, 150, 120
    };
    private int targetBase;
    private final byte playerSlot = 1;
    /**
     * Shown in the HUD's right panel and on the result card for the level at roundIndex.
     */
    private final byte weightLimits[] = {
        85, 90, 95
    };
    private byte currentLimit;
    private boolean introPending;
    /**
     * Each is cleared the first time its tip ("first", "second", "third") is shown, so each tip
     * appears once per instance.
     */
    private boolean firstRun;
    private boolean secondRun;
    private boolean thirdRun;
    /**
     * Set when a banner has slid out; updateIntro then configures the next banner on its first
     * tick.
     */
    private boolean resetPending;
    /**
     * Highest frame the lifting clip may reach, taken from spawnSchedule[scheduleIndex].
     */
    private byte spawnThreshold;
    /**
     * Frame caps per progress step; scheduleIndex climbs on successes, drops on misses and is
     * clamped to the last entry at level end.
     */
    private byte spawnSchedule[] = {
        0, 1, 2, 3, 5, 7, 9, 12, 13
    };
    private byte scheduleIndex;
    private final int liftMax = 18944;
    /**
     * Fixed-point target height: a press counts only when liftPos is at or above it.
     */
    private int liftHeight;
    /**
     * Per-tick climb of liftPos before the scheduleIndex bonus.
     */
    private int liftStep;
    /**
     * Cursor height in fixed point, from 0 to 18944 (74 pixels).
     */
    private int liftPos;
    private final byte liftFrames = 3;
    private byte liftTicks;
    private int bubbleFrames;
    private int bubbleY;
    private int delayTicks;
    private boolean awardPending;
    private boolean pressPending;
    private boolean progressDone;
    private boolean failedFlag;
    private boolean pressed;
    /**
     * Consecutive hits; roundIndex + 1 of them make one progress step.
     */
    private byte streak;
    private byte streakStep;
    /**
     * Ticks left before a judged press finishes and the cursor restarts from 0.
     */
    private byte pressCountdown;
    /**
     * Arrow row; each entry is {matched flag, direction 0-3, x in pixels}.
     */
    private short targets[][];
    /**
     * 20 star slots of {x, y, x speed, y speed, age, gravity, frame}; positions and speeds are
     * fixed point, and a slot whose x and y are both -1 is free.
     */
    int stars[][];
    /**
     * Index of the next arrow target to match.
     */
    private byte targetHit;
    private byte keyDir;
    private int scrollStep;
    private boolean allHit;
    private boolean fullFail;
    private boolean partialHit;
    /**
     * Hold bar: slideX grows by slideStep each tick toward slideLimit, and each fire press takes
     * off slideDec; all fixed point.
     */
    private int slideLimit;
    private int slideX;
    private int slideStep;
    private int slideDec;
    /**
     * Ticks spent in the hold phase; 90 clears the level and each 30 lights one lamp.
     */
    private int lampCount;
    /**
     * Localization keys for medal item names, indexed by item id; index 11 labels an empty slot.
     */
    private final String weightNames[] = {
        "weight0", "weight1", "weight2", "weight3", "weight4", "weight5", "weight6", "weight7", "weight8", "weight9", 
        "weight10", "weight11"
    };
    private Image bgImage;
    private Image cursorImage;
    private Image directionImage;
    private Image frameImage;
    private Image leftBgImage;
    private Image leftBgImage1;
    private Image lineImage;
    private Image numImage;
    private Image resultImage;
    private Image startNumImage;
    private Image kgNumImage;
    private Image levelImage;
    private Image startImage;
    private Image tipFrame;
    private Image timesUpImage;
    private Image indexImage;
    private Image redLightImage;
    private Image viewerImage;
    private Image yellowLightImage;
    private Image starImage;
    private Image largeNumImage;
    private Image weightImage;
    private Image bigLampImage;
    private Image lampBgImage;
    private Image betterImage;
    /**
     * Tick count and x centre of the banner shown while roundPhase is 4.
     */
    private int spinTicks;
    private int spinX;
    /**
     * Ticks left on a timed item effect; below zero means none, and level ends set it to -1 to end
     * the effect early.
     */
    private int countdownTimer;
    private boolean transitionShown;
    /**
     * Line height restored when a timed item expires; refreshed whenever a level or the hold phase
     * sets liftHeight.
     */
    private int savedLimit;
    private final String awardKey = "use_award";
    private final int sideOffset = 25;
    /**
     * Per crowd member id: {source x, width, x offset} for frame 0 followed by the same for frame
     * 1 within viewerImage.
     */
    private short viewerFrames[][] = {
        {
            0, 29, 0, 29, 30, -1
        }, {
            59, 28, 0, 87, 28, 0
        }, {
            115, 32, 0, 147, 32, 2
        }, {
            179, 29, 0, 208, 29, 1
        }, {
            237, 44, 0, 281, 40, 3
        }
    };
    /**
     * Banner shown while roundPhase is 0: 0 attempt number, 1 level, 2 start, 3 times up, 4
     * result; nextMode is the banner to follow.
     */
    private byte phaseMode;
    private byte nextMode;
    private final byte modeIndex = 0;
    private final byte modeLevel = 1;
    private final byte modeStart = 2;
    private final byte modeTimesUp = 3;
    private final byte modeResult = 4;
    /**
     * Banner centre: meterX slides by meterStep toward homeX and later off the left edge.
     */
    private int meterX;
    private int meterY;
    private int meterStep;
    private int homeX;
    /**
     * Localization keys for the result card lines.
     */
    private final String strings[] = {
        "STR0", "STR1", "STR2", "STR3", "STR4", "STR5", "STR6", "STR7", "STR8", "STR9", 
        "STRA"
    };
    /**
     * Five lines built by buildResultText; resultX to resultH hold the box they fit in.
     */
    private String resultLines[];
    private int resultX;
    private int resultY;
    private int resultW;
    private int resultH;
    private boolean boostActive;

    /**
     * Sets starting values: images stay null until loadImages, targets until setupTargets and
     * weightSprite until loading reaches its sprite step, and the three tip flags start true so
     * each tip can appear once.
     */
    public WeightScreen(SportsCanvas game)
    {
        centerX = 143;
        centerY = 220;
        screenWidth = SportsCanvas.screenWidth;
        screenHeight = SportsCanvas.screenHeight;
        phase = 0;
        state = 1;
        roundPhase = 0;
        returnState = 0;
        pendingPhase = 0;
        roundIndex = 0;
        failCount = 0;
        animFrame = 0;
        roundTimer = 0;
        idleTicks = 0;
        tickDelay = 0;
        timeLeft = 0;
        targetBase = 0;
        currentLimit = 0;
        introPending = true;
        firstRun = true;
        secondRun = true;
        thirdRun = true;
        resetPending = true;
        spawnThreshold = 0;
        scheduleIndex = 0;
        liftHeight = 14848;
        liftStep = 0;
        liftPos = 0;
        liftTicks = 3;
        bubbleFrames = 0;
        bubbleY = 0;
        delayTicks = 10;
        awardPending = false;
        pressPending = false;
        progressDone = false;
        failedFlag = false;
        pressed = false;
        streak = 0;
        streakStep = 2;
        pressCountdown = 3;
        targets = (short[][])null;
        stars = new int[20][7];
        targetHit = 0;
        keyDir = -1;
        scrollStep = 0;
        allHit = false;
        fullFail = false;
        partialHit = false;
        slideLimit = 7680;
        slideX = 0;
        slideStep = 0;
        slideDec = 0;
        lampCount = 0;
        bgImage = null;
        cursorImage = null;
        directionImage = null;
        frameImage = null;
        leftBgImage = null;
        leftBgImage1 = null;
        lineImage = null;
        numImage = null;
        resultImage = null;
        startNumImage = null;
        kgNumImage = null;
        levelImage = null;
        startImage = null;
        tipFrame = null;
        timesUpImage = null;
        indexImage = null;
        redLightImage = null;
        viewerImage = null;
        yellowLightImage = null;
        starImage = null;
        largeNumImage = null;
        weightImage = null;
        bigLampImage = null;
        lampBgImage = null;
        betterImage = null;
        spinTicks = 0;
        // Starts the phase-4 banner just past the right edge.
        spinX = screenWidth;
        countdownTimer = 0;
        transitionShown = false;
        savedLimit = 0;
        phaseMode = 0;
        nextMode = 0;
        meterX = 0;
        meterY = 100;
        meterStep = 12;
        homeX = centerX;
        resultLines = new String[5];
        resultX = 0;
        resultY = 0;
        resultW = 0;
        resultH = 0;
        this.game = game;
    }

    /**
     * Acts only once state 4's input has set game.sceneChanged: it clears the flag first so the
     * switch happens once, hands the canvas to the menu scene with its first row selected, then
     * drops this scene's images and stops the music started during loading.
     */
    public void enter()
    {
        if(game.sceneChanged)
        {
            game.sceneChanged = false;
            game.releaseScene(SportsCanvas.WEIGHT_SCENE);
            game.createScene(SportsCanvas.MENU_SCENE);
            game.sceneId = SportsCanvas.MENU_SCENE;
            game.menuRow = 0;
            releaseImages();
            game.stopMusic();
        }
    }

    /**
     * Prepares a fresh entry: state 0 restarts the staged loading in update, and rankChanged makes
     * state 4 pass barValues to game.recordResults; roundIndex, failCount and barValues keep
     * whatever values they hold.
     */
    public void reset()
    {
        game.frameDelay = 60L;
        game.rankChanged = true;
        phase = 0;
        state = 0;
    }

    /**
     * Advances one tick; only states 0, 1, 4, 5 and 8 have work here, and the others wait on
     * input.
     */
    public void update()
    {
        switch(phase)
        {
        case 0:
            switch(state)
            {
            // Loading: game.count drives both loadImages, which decodes one group at counts 1, 3,
            // 5 and 7, and the steps below; reaching 17 ends loading, resetting count to 0 and
            // lastAction to -1.
            case 0:
                game.advanceCount();
                game.resultView.update();
                loadImages();
                if(game.count >= 17)
                {
                    game.count = 0;
                    game.lastAction = -1;
                    state = 1;
                    break;
                }
                // Counts 15 and 16 start music track 2; the break keeps the lastAction steps below
                // from running on those ticks.
                if(game.count >= 15)
                {
                    game.musicTrack = 2;
                    game.musicLoop = -1;
                    game.playMusic();
                    break;
                }
                // From count 8 each tick bumps lastAction; when it reaches 2 the sprite is built
                // from weightImage, decoded in the count-7 group, and the first level is primed,
                // which has to happen before state 1 because updateRound and drawPlayer both call
                // weightSprite.
                if(game.count >= 8)
                {
                    if(++game.lastAction == 0)
                    {
                        game.resultView.setAnim(1, 0);
                    } else
                    if(game.lastAction != 1)
                    {
                        if(game.lastAction == 2)
                        {
                            weightSprite = new AnimSprite(weightImage, "weight", (byte)-1);
                            beginRound();
                            clearStars();
                        } else
                        if(game.lastAction == 11)
                        {
                            game.resultView.setAnim(0, 0);
                        }
                    }
                }
                break;

            // Playing: animFrame paces the crowd in drawViewers, and updateRound runs the current
            // round phase.
            case 1:
                animFrame++;
                updateRound();
                updateStars();
                break;

            // Score screen: while rankChanged is set, game.recordResults receives all four bar
            // values.
            case 4:
                game.animTick++;
                if(game.rankChanged)
                    game.recordResults(barValues, true);
                break;

            // Medal bar: once the chosen item's slide has advanced (slideFrames above 0) and
            // game.animating is false, updateAwardEffect applies the item each tick while the
            // stars keep falling.
            case 5:
                if(game.animating)
                    game.slideFrames++;
                if(game.showMedals)
                    game.highlightPos++;
                if(game.slideFrames > 0 && !game.animating)
                {
                    updateStars();
                    updateAwardEffect();
                }
                break;

            // Bonus spin: ticks up to 9 wait, ticks 10-39 show a random value within 29 of
            // targetBase clamped to 0..300 (e.g. targetBase 150 and a draw of -12 give 138), then
            // the last value holds until tick 71 hands over to the score screen.
            case 8:
                if(++game.pendingCount < 10)
                    break;
                if(game.pendingCount < 40)
                {
                    barValues[1] = targetBase + game.random.nextInt() % 30;
                    barValues[1] = Math.min(300, barValues[1]);
                    barValues[1] = Math.max(0, barValues[1]);
                    break;
                }
                if(game.pendingCount > 70)
                {
                    game.pendingCount = 0;
                    state = 4;
                }
                break;
            }
            break;
        }
    }

    public void render(Graphics g)
    {
        switch(phase)
        {
        case 0:
            switch(state)
            {
            case 0:
                game.renderLoadingBar(g);
                break;

            case 1:
                drawBackground(g);
                drawPlayer(g);
                drawStars(g);
                game.renderOkButton(g, false);
                break;

            case 2:
                drawResultFrame(g);
                break;

            case 3:
                drawResultText(g);
                break;

            case 4:
                drawBackground(g);
                drawPlayer(g);
                game.renderHiScore(g, 2);
                break;

            case 5:
                drawBackground(g);
                drawPlayer(g);
                drawStars(g);
                game.renderCurtain(g);
                game.renderMedalBar(g);
                break;

            case 6:
                drawBackground(g);
                drawPlayer(g);
                game.renderMenuList(g, tipFrame, 4470811);
                game.renderBackButton(g, false);
                break;

            case 7:
                game.renderBackground(g, tipFrame);
                game.renderBackButton(g, false);
                break;

            // The bonus value is drawn steadily while it jitters, then skipped whenever
            // pendingCount is a multiple of 4 so it blinks.
            case 8:
                drawBackground(g);
                drawPlayer(g);
                if(game.pendingCount < 40)
                    game.drawScore(g, largeNumImage, 11, screenWidth >> 1, 10, 20, barValues[1], 0);
                else
                if(game.pendingCount % 4 != 0)
                    game.drawScore(g, largeNumImage, 11, screenWidth >> 1, 10, 20, barValues[1], 0);
                break;

            case 9:
                game.renderFooter(g, -1);
                break;
            }
            break;
        }
    }

    public void handleInput()
    {
        switch(phase)
        {
        case 0:
            switch(state)
            {
            case 0:
                if(game.keyCode != SportsCanvas.KEY_FIRE && game.keyCode == SportsCanvas.KEY_NUM5)
                {
                }
                break;

            case 1:
                switch(roundPhase)
                {
                // Lift phase: a fire press only raises flags; updateLift judges it on the next
                // tick against liftHeight, and canAdvance stays false until the press is finished.
                case 1:
                    if(game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == SportsCanvas.KEY_NUM5)
                    {
                        pressPending = true;
                        pressed = true;
                        game.canAdvance = false;
                    }
                    break;

                // Arrow phase: keyDir is cleared on every input call and set to the direction code
                // stored in targets[i][1]: right 0, left 1, up 2, down 3; any other key leaves -1,
                // which updateTargets ignores.
                case 2:
                    keyDir = -1;
                    if(game.keyCode == SportsCanvas.KEY_UP || game.keyCode == SportsCanvas.KEY_NUM2)
                        keyDir = 2;
                    else
                    if(game.keyCode == SportsCanvas.KEY_DOWN || game.keyCode == SportsCanvas.KEY_NUM8)
                        keyDir = 3;
                    else
                    if(game.keyCode == SportsCanvas.KEY_LEFT || game.keyCode == SportsCanvas.KEY_NUM4)
                        keyDir = 1;
                    else
                    if(game.keyCode == SportsCanvas.KEY_RIGHT || game.keyCode == SportsCanvas.KEY_NUM6)
                        keyDir = 0;
                    break;

                // Hold phase: each fire press pulls the bar back by slideDec (256, one pixel)
                // against the slideStep growth in updateProgress, never below zero.
                case 3:
                    if(game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == SportsCanvas.KEY_NUM5)
                    {
                        slideX -= slideDec;
                        slideX = slideX < 0 ? 0 : slideX;
                    }
                    break;
                }
                if(game.keyCode == SportsCanvas.KEY_SOFT_LEFT)
                {
                } else
                if(game.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
                {
                    returnState = state;
                    state = 6;
                } else
                if(game.keyCode == SportsCanvas.KEY_STAR && roundPhase != 0)
                {
                    game.highlightPos = 0;
                    game.slideFrames = 0;
                    game.slideHold = 0;
                    game.selectedSlot = 0;
                    game.showMedals = true;
                    drawAwardBar();
                    state = 5;
                }
                break;

            // Fire pages through the tip and, on the last page, resumes returnState; returnState
            // equals 2 when slideTransition raised the first tip, and then play (state 1) resumes
            // instead of staying on the tip.
            case 2:
                if(game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == SportsCanvas.KEY_NUM5)
                {
                    if(GraphicsUtil.isLastPage())
                    {
                        if(returnState == state)
                            state = 1;
                        else
                            state = returnState;
                    } else
                    {
                        GraphicsUtil.scrollPage(1);
                    }
                } else
                if(game.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
                {
                    if(returnState == state)
                        state = 1;
                    else
                        state = returnState;
                }
                break;

            // Result card: after the third level (roundIndex now 3) or a third failure the rival
            // scores are jittered and the score screen shown, possibly through the bonus-award
            // message; otherwise play resumes at the intro, with the level banner after a success
            // or the attempt banner after a failure.
            case 3:
                if(game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == SportsCanvas.KEY_NUM5)
                    if(roundIndex > 2)
                    {
                        randomizeCounts();
                        state = 4;
                        showAwardMessage(10);
                    } else
                    if(failCount < 3)
                    {
                        state = 1;
                        roundPhase = 0;
                        if(partialHit)
                            phaseMode = 1;
                        if(fullFail)
                            phaseMode = 0;
                    } else
                    {
                        randomizeCounts();
                        state = 4;
                        showAwardMessage(10);
                    }
                break;

            // nextAction tells the game where to go (4 when newBest, else 1), and sceneChanged
            // makes enter() perform the switch.
            case 4:
                if(game.keyCode == SportsCanvas.KEY_SOFT_RIGHT || game.keyCode == SportsCanvas.KEY_FIRE)
                {
                    if(game.newBest)
                        game.nextAction = 4;
                    else
                        game.nextAction = 1;
                    game.sceneChanged = true;
                }
                break;

            // Left and right cycle through game.medalSlots with wrap-around; each row is {item id,
            // count}.
            case 5:
                if(game.keyCode == SportsCanvas.KEY_LEFT || game.keyCode == SportsCanvas.KEY_NUM4)
                {
                    if(--game.selectedSlot < 0)
                        game.selectedSlot = game.medalSlots.length - 1;
                    drawAwardBar();
                    game.highlightPos = 0;
                } else
                if(game.keyCode == SportsCanvas.KEY_RIGHT || game.keyCode == SportsCanvas.KEY_NUM6)
                {
                    if(++game.selectedSlot >= game.medalSlots.length)
                        game.selectedSlot = 0;
                    drawAwardBar();
                    game.highlightPos = 0;
                } else
                if(game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == SportsCanvas.KEY_NUM5)
                {
                    if(countdownTimer >= 0)
                    {
                        state = 1;
                    } else
                    if(game.medalSlots[game.selectedSlot][1] > 0)
                    {
                        game.lastSlot = game.medalSlots[game.selectedSlot][0];
                        if(game.lastSlot == 7 && roundPhase == 1 || game.lastSlot == 9 && roundPhase == 2)
                        {
                            if(--game.medalSlots[game.selectedSlot][1] <= 0)
                            {
                                game.medalSlots[game.selectedSlot][0] = 11;
                                game.medalSlots[game.selectedSlot][1] = 1;
                            }
                            game.canAdvance = false;
                            game.animating = true;
                        } else
                        {
                            state = 1;
                        }
                    } else
                    {
                        game.animating = false;
                        state = 1;
                    }
                    game.showMedals = false;
                } else
                if(game.keyCode == SportsCanvas.KEY_STAR || game.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
                {
                    game.showMedals = false;
                    game.animating = false;
                    state = 1;
                }
                break;

            // Menu input goes to the game, which answers through onInput.
            case 6:
                game.handleMenuInput();
                break;

            case 7:
                if(game.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
                    state = 6;
                break;

            // The game handles the award message; soft right declines it and shows the score
            // screen.
            case 9:
                game.handleResultInput();
                if(game.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
                    state = 4;
                break;
            }
            break;
        }
    }

    /**
     * Menu result callback: 0 resumes the state saved when the menu opened, 1 shows help (state
     * 7), 2 opens the medal bar; other values leave state unchanged.
     */
    public void onInput(int result)
    {
        if(result == 0)
            state = returnState;
        else
        if(result == 1)
            state = 7;
        else
        if(result == 2)
            state = 5;
    }

    /**
     * Needs weightImage to be loaded already.
     */
    private void createWeightSprite()
    {
        weightSprite = new AnimSprite(weightImage, "weight", (byte)-1);
    }

    /**
     * Puts the localized name of the selected slot's item, or weightNames[11] when its count is
     * zero, into GraphicsUtil's text area, so item ids must stay below 12. The two-line box starts
     * at y 272 and is cut to end 5 pixels above the screen bottom; for example a 22-pixel pair on
     * a 290-pixel screen is trimmed to 13.
     */
    private void drawAwardBar()
    {
        String rowText = null;
        if(game.medalSlots[game.selectedSlot][1] > 0)
        {
            int index = game.medalSlots[game.selectedSlot][0];
            rowText = (new StringBuffer()).append(Strings.localize(weightNames[index])).toString();
        } else
        {
            rowText = (new StringBuffer()).append(Strings.localize(weightNames[11])).toString();
        }
        int lineH = GraphicsUtil.font.getHeight() + 1;
        int barX = 5;
        int barY = 272;
        int barW = screenWidth - 2 * barX;
        int barH = 2 * lineH;
        if(barY + 5 + barH > screenHeight)
            barH = screenHeight - barY - 5;
        GraphicsUtil.setAreaAndColor(barX, barY, barW, barH, 255, 0, 6892032);
        GraphicsUtil.setText(rowText);
    }

    /**
     * Frees every slot by setting all seven values to -1, which the other star methods read as
     * free.
     */
    private void clearStars()
    {
        for(int i = 0; i < stars.length; i++)
        {
            for(int j = 0; j < stars[0].length; j++)
                stars[i][j] = -1;

        }

    }

    /**
     * Each live star is drawn as one of three equal-width cells of starImage, chosen by
     * stars[i][6] and centred on its pixel position, with the clip limiting drawing to that cell.
     * A runtime failure, such as starImage still being null, is logged and the remaining stars are
     * skipped for that frame.
     */
    private void drawStars(Graphics g)
    {
        try
        {
            int starW = starImage.getWidth() / 3;
            int starH = starImage.getHeight();
            for(int i = 0; i < stars.length; i++)
                if(stars[i][0] != -1 || stars[i][1] != -1)
                {
                    int drawX = (stars[i][0] >> 8) - (starW >> 1);
                    int drawY = (stars[i][1] >> 8) - (starH >> 1);
                    g.setClip(drawX, drawY, starW, starH);
                    g.drawImage(starImage, drawX - stars[i][6] * starW, drawY, Graphics.LEFT | Graphics.TOP);
                }

        }
        catch(RuntimeException e)
        {
            System.out.println("draw Star ERROR");
            e.printStackTrace();
        }
    }

    /**
     * Ballistic step per tick: gravity [5] is added to the vertical speed, then both speeds to the
     * position, and [4] counts age; e.g. y speed -2048 with gravity 256 stops rising after 8
     * ticks. A star is freed only when its pixel y passes the screen height, so stars leaving
     * sideways stay live until they fall.
     */
    private void updateStars()
    {
        for(int i = 0; i < stars.length; i++)
        {
            if(stars[i][0] == -1 && stars[i][1] == -1)
                continue;
            stars[i][3] += stars[i][5];
            stars[i][0] += stars[i][2];
            stars[i][1] += stars[i][3];
            stars[i][4]++;
            if(stars[i][1] >> 8 > screenHeight)
            {
                stars[i][0] = -1;
                stars[i][1] = -1;
            }
        }

    }

    /**
     * Fills up to count free slots, capped at the array length, with a burst at fixed-point (x,
     * y): horizontal speed below 4 pixels per tick either way, vertical speed up to about 12,
     * gravity of one pixel per tick squared and a random cell 0-2. With count 2, the third free
     * slot found makes remaining -1 and returns.
     */
    private void spawnStar(int x, int y, int count)
    {
        int remaining = Math.min(count, stars.length);
        for(int i = 0; i < stars.length; i++)
        {
            if(stars[i][0] == -1 && stars[i][1] == -1)
            {
                if(--remaining < 0)
                    return;
                stars[i][0] = x;
                stars[i][1] = y;
                stars[i][2] = game.random.nextInt() % 1024;
                stars[i][3] = game.random.nextInt() % 3074;
                stars[i][4] = Math.abs(game.random.nextInt() % 5);
                stars[i][5] = 256;
                stars[i][6] = Math.abs(game.random.nextInt() % 3);
            }
        }

    }

    /**
     * Called once from loading after weightSprite exists, since the reset sets its clip.
     */
    private void beginRound()
    {
        resetRoundState();
    }

    /**
     * Applies the chosen item each tick of state 5. Item 7 lowers the target line one pixel per
     * tick, raising stars at x 18 level with the line, until it reaches 12288 (48 pixels, 10 ticks
     * from 58); countdownTimer then gives it 10000 ticks before tickAwardTimer restores
     * savedLimit. Item 9 slows the arrow scroll from 5 to 2 pixels per tick, and item 10 starts
     * the bonus spin in state 8.
     */
    private void updateAwardEffect()
    {
        switch(game.lastSlot)
        {
        case 7:
            liftHeight -= 256;
            spawnStar(4608, (screenHeight - leftBgImage.getHeight() >> 1) + 92 - (liftHeight >> 8) << 8, 2);
            if(liftHeight <= 12288)
            {
                liftHeight = 12288;
                countdownTimer = 10000;
                game.canAdvance = true;
                state = 1;
            }
            break;

        case 9:
            scrollStep = 2;
            game.canAdvance = true;
            state = 1;
            break;

        case 10:
            game.canAdvance = true;
            state = 8;
            break;
        }
    }

    /**
     * Runs every playing tick. Once countdownTimer drops below zero, after its 10000 ticks or
     * right away when a level end sets it to -1, item 5 or 7 is undone by restoring liftHeight
     * from savedLimit, and lastSlot is cleared so the restore happens once.
     */
    private void tickAwardTimer()
    {
        if(--countdownTimer >= 0)
            return;
        switch(game.lastSlot)
        {
        case 5:
            liftHeight = savedLimit;
            boostActive = false;
            game.lastSlot = -1;
            break;

        case 7:
            liftHeight = savedLimit;
            game.lastSlot = -1;
            break;
        }
    }

    /**
     * Finds the first medal slot holding awardType with a positive count. If one exists it selects
     * that slot, shows the localized "use_award" + type message in a two-line box near the screen
     * bottom and moves to state 9, saving the current state in returnState; with no such slot the
     * state is left as the caller set it.
     */
    private void showAwardMessage(int awardType)
    {
        int lineH = GraphicsUtil.font.getHeight() + 1;
        int barX = 6;
        int barY = screenHeight - 2 * lineH - 20;
        int barW = screenWidth - 12;
        int barH = 2 * lineH;
        for(int i = 0; i < game.medalSlots.length; i++)
            if(game.medalSlots[i][0] == awardType && game.medalSlots[i][1] > 0)
            {
                game.selectedSlot = i;
                String messageKey = (new StringBuffer()).append("use_award").append(awardType).toString();
                GraphicsUtil.setAreaAndColor(barX, barY + 6, barW, barH, 255, 0, 6892032);
                GraphicsUtil.setTextWithIndent(Strings.localize(messageKey), false);
                returnState = state;
                state = 9;
                break;
            }

    }

    /**
     * One playing tick: the current round phase, then the shared clock, the end-of-level checks,
     * the sprite's frame cap and the item timer.
     */
    private void updateRound()
    {
        switch(roundPhase)
        {
        case 0:
            updateIntro();
            break;

        case 1:
            roundTimer++;
            updateLift();
            tickLiftDelay();
            break;

        case 2:
            roundTimer++;
            updateTargets();
            break;

        case 3:
            roundTimer++;
            lampCount++;
            updateProgress();
            break;

        // The banner slides in 30 pixels per tick from the right edge and stops at screenWidth / 2
        // + 10 during ticks up to 7, holds until tick 15, slides out from tick 16, and at tick 20
        // play moves to pendingPhase.
        case 4:
            spinTicks++;
            if(spinTicks < 8)
            {
                if(spinX > screenWidth / 2 + 10)
                    spinX -= 30;
                if(spinX < screenWidth / 2 + 10)
                    spinX = screenWidth / 2 + 10;
            }
            if(spinTicks > 15)
                spinX -= 30;
            if(spinTicks == 20)
            {
                spinTicks = 0;
                spinX = screenWidth;
                roundPhase = pendingPhase;
            }
            break;
        }
        // timeLeft drops by one every 10 ticks of roundTimer, which only runs in phases 1-3 and
        // carries across them; e.g. roundTimer 125 gives 48.
        timeLeft = (byte)(60 - roundTimer / 10);
        if(roundPhase != 0)
        {
            // Timeout once roundTimer reaches 610: records a failure, plays the level's clip 3 ×
            // roundIndex + 1, ends any timed item and returns to the intro with the times-up
            // banner.
            if(timeLeft < 0)
            {
                roundTimer = 0;
                failCount++;
                timeLeft = 0;
                weightSprite.setAnim(3 * roundIndex + 1, -1);
                fullFail = true;
                if(countdownTimer > 0)
                    countdownTimer = -1;
                roundPhase = 0;
                phaseMode = 3;
            } else
            if(lampCount >= 90)
            {
                roundIndex++;
                if(++scheduleIndex >= spawnSchedule.length)
                    scheduleIndex = (byte)(spawnSchedule.length - 1);
                spawnThreshold = spawnSchedule[scheduleIndex];
                barValues[1] += 40 + timeLeft;
                targetBase = barValues[1];
                partialHit = true;
                if(countdownTimer > 0)
                    countdownTimer = -1;
                roundPhase = 0;
                phaseMode = 4;
            }
        }
        weightSprite.update();
        // Clips 3r + 1 and 3r + 2, set on failures, freeze on their last frame; clip 3r is pulled
        // back two frames whenever it passes spawnThreshold, so the lift pose follows progress
        // through spawnSchedule.
        if(weightSprite.animId % 3 != 0)
        {
            if(weightSprite.finished)
            {
                weightSprite.frame = weightSprite.animData.counts[weightSprite.animId] - 1;
                weightSprite.applyFrame();
                weightSprite.stopped = true;
            }
        } else
        if(spawnThreshold >= 0 && weightSprite.frame > spawnThreshold)
        {
            weightSprite.frame -= 2;
            weightSprite.applyFrame();
        }
        tickAwardTimer();
    }

    /**
     * Runs the banner for phaseMode. On a banner's first tick (resetPending) it sets the slide up
     * and decides, through nextMode, pendingPhase and returnState, what slideTransition applies
     * when the banner leaves; -1 in any of them means no change.
     */
    private void updateIntro()
    {
        if(resetPending)
        {
            nextMode = -1;
            pendingPhase = -1;
            returnState = -1;
        }
        switch(phaseMode)
        {
        // The attempt banner (drawIndex, showing failCount) leads to the level banner.
        case 0:
            if(resetPending)
            {
                resetPending = false;
                tickDelay = 15;
                nextMode = 1;
                meterX = (screenWidth * 3) / 2;
                meterY = (screenHeight >> 1) - 40;
                meterStep = 18;
            }
            slideTransition();
            break;

        // The level banner leads to the start banner and resets the level for the current
        // roundIndex, so weightLimits and liftStep follow the new level.
        case 1:
            if(resetPending)
            {
                resetPending = false;
                tickDelay = 15;
                nextMode = 2;
                meterX = (screenWidth * 3) / 2;
                meterY = (screenHeight >> 1) - 40;
                meterStep = 18;
                resetRoundState();
            }
            slideTransition();
            break;

        // The start banner puts play into the lift phase; the first time only it also opens the
        // first tip, and returnState 2 makes slideTransition switch to the tip state as the banner
        // leaves.
        case 2:
            if(resetPending)
            {
                resetPending = false;
                tickDelay = 15;
                pendingPhase = 1;
                if(firstRun)
                {
                    firstRun = false;
                    int lineH = GraphicsUtil.font.getHeight() + 1;
                    GraphicsUtil.setAreaAndColor(6, 8, screenWidth - 12, 2 * lineH, 255, 0, 6892032);
                    GraphicsUtil.setTextWithIndent(Strings.localize("first"), false);
                    returnState = 2;
                }
                meterX = screenWidth * 3 >> 1;
                meterY = (screenHeight >> 1) - 40;
                meterStep = 24;
            }
            slideTransition();
            break;

        // The times-up banner, set by the timeout, leads to the result banner.
        case 3:
            if(resetPending)
            {
                resetPending = false;
                tickDelay = 15;
                meterX = screenWidth * 3 >> 1;
                meterY = (screenHeight >> 1) - 40;
                meterStep = 16;
                nextMode = 4;
            }
            slideTransition();
            break;

        // After a success returnState 3 opens the result card, whose text slideTransition builds.
        // After a failure with attempts left play restarts at the attempt banner; with three
        // failures returnState 4 selects the score screen, and showAwardMessage moves to state 9
        // at once if a bonus award is held.
        case 4:
            if(resetPending)
            {
                resetPending = false;
                tickDelay = 15;
                meterX = screenWidth * 3 >> 1;
                meterY = (screenHeight >> 1) - 40;
                meterStep = 16;
                if(partialHit)
                    returnState = 3;
                if(fullFail)
                    if(failCount < 3)
                    {
                        pendingPhase = 0;
                        if(partialHit)
                            nextMode = 1;
                        if(fullFail)
                            nextMode = 0;
                    } else
                    {
                        randomizeCounts();
                        returnState = 4;
                        showAwardMessage(10);
                    }
            }
            slideTransition();
            break;
        }
    }

    /**
     * Three stages keyed by tickDelay: at 15 the banner moves left by meterStep until it reaches
     * homeX, which drops tickDelay to 14; it rests for 15 ticks (14 down to 0) and switches
     * meterStep to 24; below zero it slides out at 24 per tick. E.g. from 360 at step 18 toward
     * 143 the entry takes 13 ticks.
     */
    private void slideTransition()
    {
        if(tickDelay >= 15)
        {
            meterX -= meterStep;
            if(meterX <= homeX)
            {
                meterX = homeX;
                tickDelay--;
            }
        } else
        if(tickDelay >= 0)
        {
            tickDelay--;
            meterStep = 24;
        } else
        {
            meterX -= meterStep;
            // -screenWidth >> 1 is (-screenWidth) >> 1, so the banner ends half a screen past the
            // left edge before the pending choices apply and resetPending arms the next banner.
            if(meterX <= -screenWidth >> 1)
            {
                if(nextMode >= 0)
                    phaseMode = nextMode;
                if(pendingPhase >= 0)
                    roundPhase = pendingPhase;
                if(returnState >= 0)
                    state = returnState;
                // The result text reads currentLimit, failCount and timeLeft as they are at this
                // moment.
                if(returnState == 3)
                    buildResultText();
                resetPending = true;
            }
        }
    }

    /**
     * Prepares a level: needs roundIndex 0-2 for weightLimits and a built weightSprite. liftStep
     * is (6 + roundIndex) << 8 because + binds tighter than <<, giving 6, 7 or 8 pixels per tick,
     * and liftHeight starts at 58 pixels and is saved so timed items can restore it.
     */
    private void resetRoundState()
    {
        game.canAdvance = true;
        partialHit = false;
        fullFail = false;
        pressPending = false;
        progressDone = false;
        failedFlag = false;
        pressed = false;
        awardPending = false;
        delayTicks = 10;
        liftTicks = 3;
        currentLimit = weightLimits[roundIndex];
        streak = 0;
        roundTimer = 0;
        lampCount = 0;
        pressCountdown = 3;
        spawnThreshold = 0;
        scheduleIndex = 0;
        liftPos = 0;
        liftStep = 6 + roundIndex << 8;
        liftHeight = 14848;
        savedLimit = liftHeight;
        weightSprite.setAnim(3 * roundIndex, 0);
    }

    /**
     * With no press pending the cursor climbs by liftStep plus one pixel per scheduleIndex step,
     * clamps at 74 pixels and restarts from 0 on the following tick; e.g. level 0 with
     * scheduleIndex 2 climbs 8 pixels per tick. A press freezes it until pressCountdown runs out.
     */
    private void updateLift()
    {
        if(pressPending)
        {
            if(pressed)
            {
                // A hit needs the cursor at or above liftHeight: it bursts ten stars at the cursor
                // and adds to the streak, and roundIndex + 1 consecutive hits make one progress
                // step (one hit on level 0, three on level 2). A miss clears the streak.
                if(liftPos >= liftHeight)
                {
                    awardPending = true;
                    int starX = 9728;
                    int starY = (screenHeight - leftBgImage.getHeight() >> 1) + 92 - (liftPos >> 8) - 6 << 8;
                    clearStars();
                    spawnStar(starX, starY, 10);
                    bubbleFrames = 19;
                    bubbleY = liftPos >> 8;
                    pressCountdown = 2;
                    if(++streak > roundIndex)
                    {
                        progressDone = true;
                        streak = 0;
                    }
                } else
                {
                    streak = 0;
                    pressCountdown = 1;
                    failedFlag = true;
                }
                pressed = false;
            }
            // A miss resolves on the same tick and a hit one tick later. Progress raises
            // scheduleIndex and a miss lowers it, not below 0; passing 5, i.e. six progress steps,
            // leads through the banner to the arrow phase, showing the second tip the first time.
            // spawnThreshold follows scheduleIndex either way.
            if(--pressCountdown <= 0)
            {
                if(progressDone)
                {
                    progressDone = false;
                    if(++scheduleIndex > 5)
                    {
                        if(secondRun)
                        {
                            secondRun = false;
                            int lineH = GraphicsUtil.font.getHeight() + 1;
                            GraphicsUtil.setAreaAndColor(6, 8, screenWidth - 12, 2 * lineH, 255, 0, 6892032);
                            GraphicsUtil.setTextWithIndent(Strings.localize("second"), false);
                            state = 2;
                            returnState = 1;
                        }
                        setupTargets();
                        if(countdownTimer > 0)
                            countdownTimer = -1;
                        roundPhase = 4;
                        pendingPhase = 2;
                    }
                    spawnThreshold = spawnSchedule[scheduleIndex];
                }
                if(failedFlag)
                {
                    failedFlag = false;
                    if(--scheduleIndex < 0)
                        scheduleIndex = 0;
                    spawnThreshold = spawnSchedule[scheduleIndex];
                }
                pressPending = false;
                game.canAdvance = true;
                liftPos = 0;
            }
        } else
        {
            if(liftPos >= 18944)
            {
                liftPos = 0;
                return;
            }
            liftPos += liftStep + (scheduleIndex << 8);
            liftPos = liftPos > 18944 ? 18944 : liftPos;
        }
    }

    /**
     * While a hit holds awardPending, liftTicks counts 3 down to -1, so the flag lasts four ticks
     * with delayTicks at 9, 6, 3 and 0, after which both counters are reset.
     */
    private void tickLiftDelay()
    {
        if(awardPending)
        {
            delayTicks = 3 * liftTicks;
            if(--liftTicks < 0)
            {
                awardPending = false;
                delayTicks = 10;
                liftTicks = 3;
            }
        }
    }

    /**
     * Builds 5 + roundIndex targets with random directions, lined up 28 pixels apart starting at
     * the right edge, and resets the match index and a scroll speed of 5 pixels per tick.
     */
    private void setupTargets()
    {
        targets = new short[5 + roundIndex][3];
        for(int i = 0; i < targets.length; i++)
        {
            targets[i][1] = (short)Math.abs(game.random.nextInt() % 4);
            targets[i][2] = (short)(screenWidth + i * 28);
        }

        targetHit = 0;
        scrollStep = 5;
        allHit = false;
    }

    /**
     * Targets must be matched in order: a correct key marks the next one, a wrong key clears all
     * marks and restarts at the first. Matching the whole row speeds the scroll to 12 and advances
     * scheduleIndex.
     */
    private void updateTargets()
    {
        if(keyDir >= 0 && targetHit < targets.length)
            if(targets[targetHit][1] == keyDir)
            {
                targets[targetHit][0] = 1;
                if(++targetHit >= targets.length)
                {
                    scrollStep = 12;
                    scheduleIndex++;
                    spawnThreshold = spawnSchedule[scheduleIndex];
                    allHit = true;
                }
            } else
            {
                for(int i = 0; i < targetHit; i++)
                    targets[i][0] = 0;

                targetHit = 0;
            }
        // The row is judged once its last target reaches x -25, fully off the left edge: a full
        // match leads through the banner to the hold phase, otherwise one failure is recorded,
        // with fullFail keeping later ticks from counting it again.
        if(targets[targets.length - 1][2] <= -25)
        {
            if(allHit)
            {
                if(thirdRun)
                {
                    thirdRun = false;
                    int lineH = GraphicsUtil.font.getHeight() + 1;
                    GraphicsUtil.setAreaAndColor(6, 8, screenWidth - 12, 2 * lineH, 255, 0, 6892032);
                    GraphicsUtil.setTextWithIndent(Strings.localize("third"), false);
                    state = 2;
                    returnState = 1;
                }
                setupHold();
                roundPhase = 4;
                pendingPhase = 3;
            } else
            {
                if(!fullFail)
                {
                    weightSprite.setAnim(3 * roundIndex + 1, -1);
                    failCount++;
                    roundPhase = 0;
                    phaseMode = 4;
                }
                fullFail = true;
            }
        } else
        {
            for(int i = 0; i < targets.length; i++)
                targets[i][2] -= scrollStep;

        }
    }

    /**
     * The target line drops to 48 pixels and becomes savedLimit, and the bar may grow to
     * slideLimit 6912 (27 pixels). slideStep is 128 + 16 × roundIndex, so with no presses level 0
     * fills the bar after 54 ticks, well before the 90 ticks needed to finish.
     */
    private void setupHold()
    {
        liftHeight = 12288;
        savedLimit = liftHeight;
        slideX = 0;
        slideStep = 128 + roundIndex * 16;
        slideDec = 256;
        slideLimit = (18944 - liftHeight) + 256;
    }

    /**
     * Grows the bar each tick, clamped at slideLimit; reaching the limit records a failure once,
     * guarded by fullFail, with the level's clip 3r + 2.
     */
    private void updateProgress()
    {
        if(slideX >= slideLimit)
        {
            if(!fullFail)
            {
                weightSprite.setAnim(3 * roundIndex + 2, -1);
                failCount++;
                if(countdownTimer > 0)
                    countdownTimer = -1;
                roundPhase = 0;
                phaseMode = 4;
            }
            fullFail = true;
        } else
        {
            slideX += slideStep;
            slideX = slideX > slideLimit ? slideLimit : slideX;
        }
    }

    /**
     * Jitters every bar except index 1, the player's score, by -19 to 19 and caps it at 200, with
     * no lower bound.
     */
    private void randomizeCounts()
    {
        for(int i = 0; i < barValues.length; i++)
            if(i != 1)
            {
                barValues[i] += game.random.nextInt() % 20;
                barValues[i] = Math.min(200, barValues[i]);
            }

    }

    /**
     * The background is anchored at the bottom-left, then the crowd is drawn over it.
     */
    private void drawBackground(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(bgImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        drawViewers(g, viewerIds, viewerPos);
    }

    /**
     * leftBgImage1 is a strip of three 38-pixel panels, and each clip window picks one by shifting
     * the image left 0, 38 or 76 pixels: the left shows timeLeft, the middle the progress lights,
     * the right currentLimit. The vertical gauge leftBgImage is then drawn at x 25, centred
     * vertically, as the reference for the cursor, line and hold bar.
     */
    private void drawHud(Graphics g)
    {
        int panelW = 38;
        int panelH = leftBgImage1.getHeight();
        int leftX = 2;
        int leftY = 4;
        g.setClip(leftX, leftY, panelW, panelH);
        g.drawImage(leftBgImage1, leftX, leftY, Graphics.LEFT | Graphics.TOP);
        int leftNumX = leftX + (panelW >> 1);
        leftY += 21;
        GraphicsUtil.drawNumber(g, numImage, timeLeft, 12, 3, null, 0, leftNumX, leftY, 3);
        int midW = 38;
        int midX = screenWidth - midW >> 1;
        int midY = 4;
        g.setClip(midX, midY, midW, panelH);
        g.drawImage(leftBgImage1, midX - midW, midY, Graphics.LEFT | Graphics.TOP);
        midX += 4;
        midY += 19;
        drawLights(g, midX, midY);
        int rightW = 38;
        int rightX = screenWidth - 2 - rightW;
        int rightY = 4;
        g.setClip(rightX, rightY, rightW, panelH);
        g.drawImage(leftBgImage1, rightX - rightW * 2, rightY, Graphics.LEFT | Graphics.TOP);
        int rightNumX = rightX + (rightW >> 1);
        rightY += 21;
        GraphicsUtil.drawNumber(g, numImage, currentLimit, 12, 3, null, 0, rightNumX, rightY, 3);
        int barH = leftBgImage.getHeight();
        int barX = 25;
        int barY = screenHeight - barH >> 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(leftBgImage, barX, barY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the sprite and then the overlays for roundPhase; drawLine runs last in every phase so
     * the target line sits above the gauge.
     */
    private void drawPlayer(Graphics g)
    {
        weightSprite.draw(g, centerX, centerY, false, false);
        switch(roundPhase)
        {
        case 0:
            drawIntro(g);
            drawHud(g);
            break;

        case 1:
            drawHud(g);
            drawCursor(g);
            break;

        case 2:
            drawTargets(g);
            drawHud(g);
            break;

        case 3:
            drawHud(g);
            drawHoldBar(g);
            break;

        case 4:
            drawBetter(g);
            drawHud(g);
            break;
        }
        drawLine(g);
    }

    /**
     * Tip state: a frame across the top sized for two text lines, whose text
     * GraphicsUtil.drawPanel draws from what setTextWithIndent stored.
     */
    private void drawResultFrame(Graphics g)
    {
        int lineH = GraphicsUtil.font.getHeight() + 1;
        GraphicsUtil.drawFrame(g, tipFrame, 0, 0, screenWidth - 0, 2 * lineH + 16);
        GraphicsUtil.drawPanel(g, false, false);
    }

    /**
     * The gauge's zero level is 92 pixels below its top, and the cursor is drawn liftPos >> 8
     * pixels above it, offset up 6; in (screenHeight - h >> 1) the subtraction happens before the
     * shift.
     */
    private void drawCursor(Graphics g)
    {
        int cursorX = 22;
        int cursorY = (screenHeight - leftBgImage.getHeight() >> 1) + 92 - (liftPos >> 8) - 6;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(cursorImage, cursorX, cursorY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * While awardPending is set, outlines the gauge area with two nested white rectangles.
     */
    private void drawHitFrame(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(-1);
        if(awardPending)
        {
            g.drawRoundRect(9, 100, 20, 86, 0, 0);
            g.drawRoundRect(10, 101, 18, 84, 0, 0);
        }
    }

    /**
     * Each target is a 25-pixel frame with a 21-pixel fill, white until matched, plus an 18-pixel
     * arrow cell from directionImage at column 2 × direction + 1 + matched flag. A target partly
     * past x 0 is clipped to its visible width, e.g. at x -10 only 15 pixels of frame show.
     */
    private void drawTargets(Graphics g)
    {
        int rowY = screenHeight + leftBgImage.getHeight() >> 1;
        for(int i = 0; i < targets.length; i++)
        {
            short x = targets[i][2];
            int color;
            if(targets[i][0] == 0)
                color = -1;
            else
                color = 10816677;
            int left = 0;
            if(x < left)
            {
                g.setClip(left + 2, rowY + 2, (25 - left) + x - 4, 21);
                g.setColor(color);
                g.fillRect(left + 2, rowY + 2, (25 - left) + x - 4, 21);
                g.setClip(left, rowY, (25 - left) + x, 25);
            } else
            {
                g.setClip(x + 2, rowY + 2, 21, 21);
                g.setColor(color);
                g.fillRect(x + 2, rowY + 2, 21, 21);
                g.setClip(x, rowY, 25, 25);
            }
            g.drawImage(frameImage, x, rowY, Graphics.LEFT | Graphics.TOP);
            int arrowX = targets[i][2] + 4;
            int frameOffset = (2 * targets[i][1] + 1 + targets[i][0]) * 18;
            if(arrowX < left)
                g.setClip(left, rowY + 3, (18 - left) + arrowX, 19);
            else
                g.setClip(arrowX, rowY + 3, 18, 19);
            g.drawImage(directionImage, arrowX - frameOffset, rowY + 3, Graphics.LEFT | Graphics.TOP);
        }

    }

    /**
     * The bar grows downward from 18 pixels below the gauge top by slideX >> 8 pixels.
     */
    private void drawHoldBar(Graphics g)
    {
        int barX = 29;
        int barY = (screenHeight - leftBgImage.getHeight() >> 1) + 18;
        int barW = 18;
        int barH = slideX >> 8;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(3087128);
        g.fillRect(barX, barY, barW, barH);
    }

    /**
     * Same zero level as drawCursor: the line sits liftHeight >> 8 pixels above it, 58 normally
     * and 48 in the hold phase or under item 7.
     */
    private void drawLine(Graphics g)
    {
        int lineX = 29;
        int lineY = (screenHeight - leftBgImage.getHeight() >> 1) + 92 - (liftHeight >> 8);
        if(liftHeight > 0)
        {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(lineImage, lineX, lineY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws value right-aligned so it ends at x, from a strip of equal digit cells placed spacing
     * pixels apart. With fixedDigits the given count is used, padding with leading zeros;
     * otherwise the count is measured, one for zero. Each pass divides value by 10 (remaining - 1)
     * times and keeps the last digit, so 305 draws 3, 0, 5.
     */
    private void drawDigits(Graphics g, Image image, int x, int y, int frames, int spacing, int value, int digits, boolean fixedDigits)
    {
        int digitW = image.getWidth() / frames;
        int digitH = image.getHeight();
        int totalW = digits * spacing;
        if(!fixedDigits)
        {
            int rest = value;
            digits = 0;
            do
            {
                digits++;
                rest /= 10;
            } while(rest > 0);
            totalW = digits * spacing;
        }
        int pos = 0;
        do
        {
            int remaining = digits;
            digits = remaining - 1;
            int shift = remaining;
            int part = value;
            while(--shift > 0)
                part /= 10;
            int digit = part % 10;
            g.setClip((x - totalW) + pos * spacing, y, digitW, digitH);
            g.drawImage(image, (x - totalW) + pos * spacing - digit * digitW, y, Graphics.LEFT | Graphics.TOP);
            pos++;
        } while(digits > 0);
    }

    /**
     * Crowd members switch between two frames every six ticks of animFrame. The clip starts at
     * position plus the frame's x offset and the image is shifted left by the source x, so only
     * that cell of viewerImage shows.
     */
    private void drawViewers(Graphics g, byte ids[], short positions[][])
    {
        int frame = (animFrame % 12) / 6;
        for(int i = 0; i < ids.length; i++)
        {
            byte id = ids[i];
            int x = positions[i][0] + 40;
            int y = positions[i][1] + 33;
            g.setClip(x + viewerFrames[id][3 * frame + 2], y, viewerFrames[id][3 * frame + 1], 60);
            g.drawImage(viewerImage, (x + viewerFrames[id][3 * frame + 2]) - viewerFrames[id][3 * frame], y, Graphics.LEFT | Graphics.TOP);
        }

    }

    /**
     * Draws the banner for phaseMode at the sliding meterX.
     */
    private void drawIntro(Graphics g)
    {
        switch(phaseMode)
        {
        case 0:
            drawIndex(g, meterX, meterY);
            break;

        case 1:
            drawLevel(g, meterX, meterY);
            break;

        case 2:
            drawStart(g, meterX, meterY);
            break;

        case 3:
            drawTimesUp(g, meterX, meterY);
            break;

        case 4:
            drawResult(g, meterX, meterY);
            break;
        }
    }

    /**
     * kgNumImage holds 28-pixel cells picked by roundIndex, followed by the level label.
     */
    private void drawLevel(Graphics g, int cx, int cy)
    {
        int x = cx - 30;
        int y = cy - 15;
        g.setClip(x, y, 28, 22);
        g.drawImage(kgNumImage, x - roundIndex * 28, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(levelImage, x + 30, y + 6, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * startNumImage holds 16-pixel cells picked by failCount, placed inside indexImage at offset
     * 29.
     */
    private void drawIndex(Graphics g, int cx, int cy)
    {
        int x = cx - 65;
        int y = cy - 15;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(indexImage, x, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(x + 29, y - 3, 16, 21);
        g.drawImage(startNumImage, (x + 29) - failCount * 16, y - 3, Graphics.LEFT | Graphics.TOP);
    }

    private void drawStart(Graphics g, int cx, int cy)
    {
        int x = cx - 28;
        int y = cy - 19;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(startImage, x, y, Graphics.LEFT | Graphics.TOP);
    }

    private void drawTimesUp(Graphics g, int cx, int cy)
    {
        int x = cx - 38;
        int y = cy - 13;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(timesUpImage, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * resultImage holds two 26-pixel rows, the top for success and the next for failure, chosen by
     * shifting the image up.
     */
    private void drawResult(Graphics g, int cx, int cy)
    {
        int x = cx - 52;
        int y = cy - 13;
        if(partialHit)
        {
            g.setClip(x, y, 104, 26);
            g.drawImage(resultImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
        if(fullFail)
        {
            g.setClip(x, y, 104, 26);
            g.drawImage(resultImage, x, y - 26, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Fills five lines: currentLimit, a failCount line (strings 2-4), a fixed line, elapsed
     * seconds 60 - timeLeft, and the points added in updateRound, 40 + timeLeft, written with a
     * comma before its last digit, e.g. 63 as "6,3". The width is the widest of the first four
     * lines only; the box is centred on homeX less 7 and vertically on the screen.
     */
    private void buildResultText()
    {
        Font font = GraphicsUtil.font;
        int maxW = 0;
        resultLines[0] = (new StringBuffer()).append(currentLimit).append(Strings.localize(strings[1])).toString();
        resultLines[1] = (new StringBuffer()).append(Strings.localize(strings[2 + failCount])).toString();
        resultLines[2] = (new StringBuffer()).append(Strings.localize(strings[5])).toString();
        resultLines[3] = (new StringBuffer()).append(Strings.localize(strings[6])).append(" ").append(60 - timeLeft).append(Strings.localize(strings[7])).toString();
        resultLines[4] = (new StringBuffer()).append(Strings.localize(strings[8])).append(" ").append((40 + timeLeft) / 10).append(",").append((40 + timeLeft) % 10).toString();
        for(int i = 0; i < resultLines.length - 1; i++)
            if(font.stringWidth(resultLines[i]) > maxW)
                maxW = font.stringWidth(resultLines[i]);

        int textH = 5 * font.getHeight();
        resultX = homeX - (maxW >> 1) - 7;
        resultY = screenHeight - textH >> 1;
        resultW = maxW;
        resultH = textH;
    }

    /**
     * The frame extends 6 pixels sideways and 10 vertically around the box from buildResultText;
     * lines are one font height apart.
     */
    private void drawResultText(Graphics g)
    {
        int frameX = resultX - 6;
        int frameY = resultY - 10;
        int frameW = resultW + 12;
        int frameH = resultH + 20;
        int lineH = GraphicsUtil.font.getHeight();
        GraphicsUtil.drawFrame(g, tipFrame, frameX, frameY, frameW, frameH);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(GraphicsUtil.font);
        g.setColor(6892032);
        for(int i = 0; i < resultLines.length; i++)
            g.drawString(resultLines[i], resultX, resultY + lineH * i, Graphics.LEFT | Graphics.TOP);

    }

    /**
     * Middle HUD panel: three red lights after a failure, otherwise one yellow light per 30 hold
     * ticks, up to three once lampCount reaches 90.
     */
    private void drawLights(Graphics g, int x, int y)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        if(fullFail)
        {
            for(int i = 0; i < 3; i++)
                g.drawImage(redLightImage, x + i * 10, y, Graphics.LEFT | Graphics.TOP);

        } else
        {
            for(int i = 0; i < lampCount / 30; i++)
                g.drawImage(yellowLightImage, x + i * 10, y, Graphics.LEFT | Graphics.TOP);

        }
    }

    /**
     * bigLampImage holds three cells; all lamps are drawn from the first cell, then overdrawn with
     * the second after a failure or with the third for each 30 hold ticks.
     */
    private void drawLamps(Graphics g)
    {
        if((roundPhase == 3 || phaseMode == 3 || phaseMode == 4) && state == 1)
        {
            int x = 80;
            int y = 16;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(lampBgImage, x, y, Graphics.LEFT | Graphics.TOP);
            int lampW = bigLampImage.getWidth() / 3;
            int lampH = bigLampImage.getHeight();
            y += 5;
            x += 5;
            for(int i = 0; i < 3; i++)
            {
                g.setClip(x + i * 16, y, lampW, lampH);
                g.drawImage(bigLampImage, x + i * 16, y, Graphics.LEFT | Graphics.TOP);
            }

            if(fullFail)
            {
                for(int i = 0; i < 3; i++)
                {
                    g.setClip(x + i * 16, y, lampW, lampH);
                    g.drawImage(bigLampImage, x + i * 16 - lampW, y, Graphics.LEFT | Graphics.TOP);
                }

            } else
            {
                for(int i = 0; i < lampCount / 30; i++)
                {
                    g.setClip(x + i * 16, y, lampW, lampH);
                    g.drawImage(bigLampImage, x + i * 16 - 2 * lampW, y, Graphics.LEFT | Graphics.TOP);
                }

            }
        }
    }

    /**
     * Hidden while spinTicks is 0, i.e. outside the banner; otherwise centred on spinX at y 60.
     */
    private void drawBetter(Graphics g)
    {
        if(spinTicks == 0)
            return;
        int centerLine = 60;
        int width = betterImage.getWidth();
        int height = betterImage.getHeight();
        int x = spinX - width / 2;
        int y = centerLine - height / 2;
        g.setClip(x, y, width, height);
        g.drawImage(betterImage, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Decodes one group of images per loading count (1, 3, 5, 7) so the work is spread over ticks,
     * and the null checks skip images already held. If a decode throws, the message is printed and
     * the rest of that group stays null, while later groups still load on their counts.
     */
    private void loadImages()
    {
        try
        {
            switch(game.count)
            {
            case 1:
                if(bgImage == null)
                    bgImage = Image.createImage("/wgtbg.png");
                if(cursorImage == null)
                    cursorImage = Image.createImage("/wgtcursor.png");
                if(directionImage == null)
                    directionImage = Image.createImage("/direction.png");
                break;

            case 3:
                if(frameImage == null)
                    frameImage = Image.createImage("/selframe.png");
                if(leftBgImage == null)
                    leftBgImage = Image.createImage("/wgtleftbg0.png");
                if(leftBgImage1 == null)
                    leftBgImage1 = Image.createImage("/wgtleftbg1.png");
                if(indexImage == null)
                    indexImage = Image.createImage("/wgtindex.png");
                if(kgNumImage == null)
                    kgNumImage = Image.createImage("/wgtkgnum.png");
                if(levelImage == null)
                    levelImage = Image.createImage("/wgtlevel.png");
                if(lineImage == null)
                    lineImage = Image.createImage("/wgtline.png");
                break;

            case 5:
                if(numImage == null)
                    numImage = Image.createImage("/wgtnum.png");
                if(redLightImage == null)
                    redLightImage = Image.createImage("/wgtredlight.png");
                if(resultImage == null)
                    resultImage = Image.createImage("/wgtresult.png");
                if(startNumImage == null)
                    startNumImage = Image.createImage("/wgtstartnum.png");
                if(startImage == null)
                    startImage = Image.createImage("/wgtstart.png");
                if(timesUpImage == null)
                    timesUpImage = Image.createImage("/wgttimesup.png");
                if(tipFrame == null)
                    tipFrame = Image.createImage("/wgttipframe.png");
                break;

            case 7:
                if(yellowLightImage == null)
                    yellowLightImage = Image.createImage("/wgtyellowlight.png");
                if(viewerImage == null)
                    viewerImage = Image.createImage("/viewer.png");
                if(starImage == null)
                    starImage = Image.createImage("/star.png");
                if(bigLampImage == null)
                    bigLampImage = Image.createImage("/biglamp.png");
                if(lampBgImage == null)
                    lampBgImage = Image.createImage("/lampbg.png");
                if(betterImage == null)
                    betterImage = Image.createImage("/better.png");
                if(largeNumImage == null)
                    largeNumImage = Image.createImage("/largenum.png");
                if(weightImage == null)
                    weightImage = Image.createImage("/weight.png");
                break;
            }
        }
        catch(Exception e)
        {
            System.out.println("loadWeightRes() makes errors!");
        }
    }

    /**
     * Drops every image reference this scene holds; loadImages decodes them again on the next
     * load.
     */
    private void releaseImages()
    {
        if(bgImage != null)
            bgImage = null;
        if(cursorImage != null)
            cursorImage = null;
        if(directionImage != null)
            directionImage = null;
        if(frameImage != null)
            frameImage = null;
        if(indexImage != null)
            indexImage = null;
        if(kgNumImage != null)
            kgNumImage = null;
        if(leftBgImage != null)
            leftBgImage = null;
        if(leftBgImage1 != null)
            leftBgImage1 = null;
        if(levelImage != null)
            levelImage = null;
        if(lineImage != null)
            lineImage = null;
        if(numImage != null)
            numImage = null;
        if(redLightImage != null)
            redLightImage = null;
        if(resultImage != null)
            resultImage = null;
        if(startImage != null)
            startImage = null;
        if(startNumImage != null)
            startNumImage = null;
        if(timesUpImage != null)
            timesUpImage = null;
        if(tipFrame != null)
            tipFrame = null;
        if(viewerImage != null)
            viewerImage = null;
        if(yellowLightImage != null)
            yellowLightImage = null;
        if(starImage != null)
            starImage = null;
        if(bigLampImage != null)
            bigLampImage = null;
        if(lampBgImage != null)
            lampBgImage = null;
        if(betterImage != null)
            betterImage = null;
        if(largeNumImage != null)
            largeNumImage = null;
        if(weightImage != null)
            weightImage = null;
    }
}
