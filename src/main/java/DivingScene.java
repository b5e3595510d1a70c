/*
 * Runs a diving mini-game scene: a loading stage fetches images over several counts, then each of
 * five dives has the diver run in, wait out a countdown, rise and fall under fixed-point gravity
 * while the player matches a column of direction cells, and end with a score. update, render and
 * handleInput all branch on the shared static state byte (0 loading, 1 play, 2 medal picker, 3
 * replay, 4 results, 5 award prompt, 6 menu, 7 stateSkip screen, 8 bonus roll), and savedState
 * holds where to go back to from 5, 6 and 8. Per-dive values are cleared by resetState, which the
 * update cases run only when pendingReset is set, so a restart takes effect on the next tick. Each
 * completed row is logged with its tick and delay in records, so the replay state can drive the
 * diver's animation again without key presses. Dive scores collect in scores, and after the fifth
 * dive their sum becomes the player's entry in sideScores beside randomized rival scores.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DivingScene implements Scene {

    private SportsCanvas game = null;
    private AnimSprite jingSprite = null;
    private AnimSprite bossSprite = null;
    /**
     * Each value picks the laneTable row for one spectator drawn by drawDivers, while its position
     * in this array picks the lanePositions entry; the first spectator, at lanePositions[0],
     * therefore uses laneTable[4].
     */
    private byte laneOrder[] = {4, 2, 3, 0};
    /**
     * Per-spectator pair of x offset and height: drawDivers draws at x plus 35 and at world y 1435
     * minus the second value.
     */
    private short lanePositions[][] =
    {
        {
            20, 55
        }, {
            65, 58
        }, {
            100, 50
        }, {
            135, 52
        }
    };
    private final int screenWidth = SportsCanvas.screenWidth;
    private final int screenHeight = SportsCanvas.screenHeight;
    private final int poolLength = 1450;
    private final int startHeight = 30;
    /**
     * Equal to screenWidth; updateRound sets drawX to baseY minus the run distance, so the diver
     * enters at the right edge and moves left.
     */
    private final int baseY = screenWidth;
    private final int startX = 100;
    private final int startY = 100;
    /**
     * World pixel row shown at the top of the screen, set by updateCamera and subtracted from
     * every world y before drawing.
     */
    private int cameraY = 0;
    private byte phase = 0;
    private final byte stateIdle = 0;
    private final byte stateReady = 1;
    /**
     * Static, so one value is shared by all instances; update, render, handleInput, onInput,
     * drawCount and showAward all read or write it.
     */
    static byte state = 0;
    private final byte stateDive = 0;
    private final byte stateRise = 1;
    private final byte stateSurface = 2;
    private final byte stateAward = 3;
    private final byte stateEnd = 9;
    private final byte stateBoss = 4;
    private final byte stateRecord = 5;
    private final byte stateMenu = 6;
    private final byte stateSkip = 7;
    private final byte stateBonus = 8;
    /**
     * State to resume after the award prompt (5), the menu (6) or the bonus roll (8); written by
     * showAward and by the soft-right key in play.
     */
    static byte savedState = 0;
    /**
     * Set when a dive must restart; consumed by the update case of state 1, 3 or 4 on the
     * following tick, which runs resetState.
     */
    private boolean pendingReset = false;
    private byte diverIndex = 0;
    /**
     * Rows of cells as [row][cell][field]: field 0 is 0 waiting, 1 hit or 2 flown off the top;
     * field 1 is the direction code 0 to 3; field 2 is the screen y; field 3 is set to 0.
     */
    private short bubbles[][][] = null;
    /**
     * One [tick, delay] pair per completed row, written by pressButton during play and read back
     * in order by syncRecord during replay.
     */
    private int records[][] = new int[17][2];
    private byte recordCount = 0;
    /**
     * Index of the row waiting for input; -1 until updateJing reaches sequence 3 and again after
     * the last row is done.
     */
    private byte currentCell = -1;
    private boolean finished = false;
    private boolean diving = false;
    private boolean bossActive = false;
    private boolean bossFirst = true;
    /**
     * Set once depth passes the sunk line in updateHeight; from then on cells are not drawn and
     * key presses are ignored.
     */
    private boolean sunk = false;
    /**
     * Set when all rows are done, so the next time delay runs out in sequence 3 the diver switches
     * to sequence 4 instead of holding.
     */
    private boolean outOfAir = false;
    /**
     * Chosen when the dive reaches full depth: true only if currentCell is -1, i.e. every row was
     * completed; it selects the diver's and the boss sprite's closing sequences.
     */
    private boolean surfaced = false;
    /**
     * True while the current row is still moving up to the 208 line; updateBubbles moves waiting
     * cells 7 px per tick meanwhile.
     */
    private boolean bubbleRising = false;
    /**
     * Set by a wrong key on a one-cell row; updateRound then holds game.canAdvance false for nine
     * ticks.
     */
    private boolean paused = false;
    /**
     * Set once the boss has finished; it stops the boss from appearing again and lets the end of
     * sequence 6 or 7, or a skip press, move on to the next diver.
     */
    private boolean awaitingRound = false;
    /**
     * Set by fire during replay; updateRound then skips straight to the next diver.
     */
    private boolean pressed = false;
    /**
     * True from the end of the countdown until the sunk line; the star key opens the medal picker
     * only while it holds.
     */
    private boolean underwater = false;
    /**
     * Ticks spent in sequence 2 before sequence 3 starts and the first row becomes active.
     */
    private int idleCount = 8;
    /**
     * Countdown ticks after the run-up; drawStartBanner shows a frame from it while it is
     * positive.
     */
    private int flashCounter = 0;
    private int pauseCounter = 0;
    private int tick = 0;
    private int frame = 0;
    /**
     * Ticks the current row has waited at the 208 line; pressButton lowers the row's points as it
     * grows and resets it to 0 after each completed row.
     */
    private int streak = 0;
    /**
     * How many more times the boss sequence may replay from frame 5 before the dive ends.
     */
    private int penalty = 2;
    /**
     * Ticks the diver runs in sequence 3 after a completed row before holding again; set per row
     * by pressButton or syncRecord.
     */
    private int delay = 8;
    /**
     * Points per dive, indexed by diverIndex; only the first five entries are used by the sums.
     */
    private int scores[] = new int[5];
    /**
     * Scores shown for the four competitors; playerSlot's entry gets the player's total, the
     * others are filled by randomizeScores.
     */
    private int sideScores[] =
    {
        350, 0, 300, 250
    };
    /**
     * Player total after the fifth dive; the bonus roll in state 8 starts from it.
     */
    private int totalScore = 0;
    /**
     * Number of finished dives whose score is shown; raised when the boss appears, lowered by
     * award 4.
     */
    private byte awardCount = 0;
    private byte playerSlot = 1;
    /**
     * Localization keys indexed by medal id in showMessage; index 11 is also used when the
     * selected slot has no uses left.
     */
    private final String diveNames[] =
    {
        "diving0", "diving1", "diving2", "diving3", "diving4", "diving5", "diving6", "diving7", "diving8", "diving9", "diving10", "diving11"
    };
    /**
     * Per-tick change of depth in 1/256 px; starts negative so the diver rises first, then grows
     * by accelX up to 2560.
     */
    private int gravity = 0;
    /**
     * Per-tick change of sunkPos during the run-up, 2048 being 8 px per tick.
     */
    private int velocity = 0;
    /**
     * Holds gravity while award 6 has divided it by 5, so tickPenalty can put it back.
     */
    private int savedVelocity = 0;
    private int accelX = 0;
    private int accelY = 0;
    /**
     * Run-up distance in 1/256 px; it stops growing once it reaches half the screen width.
     */
    private int sunkPos = 0;
    /**
     * Fall distance in 1/256 px, negative while the diver is above the start, capped at 371200,
     * which is 1450 px.
     */
    private int depth = 0;
    private int drawX = 0;
    private int drawY = 0;
    /**
     * Per-tick boss movement; bossDy shrinks by bossMoveY each tick until it reaches 0.
     */
    private int bossDx = 0;
    private int bossDy = 0;
    private int bossMoveX = 0;
    private int bossMoveY = 0;
    private int bossX = 0;
    private int bossY = 0;
    private final byte noneCode = 0;
    private final byte oneCode = 1;
    private final byte twoCode = 2;
    private final byte threeCode = 3;
    private final byte fourCode = 4;
    private final byte fiveCode = 5;
    private final byte sixCode = 6;
    private final byte sevenCode = 7;
    private final byte eightCode = 8;
    private Image startImage = null;
    private Image startNumImage = null;
    private Image skyImage = null;
    private Image timeNumImage = null;
    private Image starImage = null;
    private Image star1Image = null;
    private Image star2Image = null;
    private Image directionImage = null;
    private Image pointImage = null;
    private Image poolImage = null;
    private Image frameImage = null;
    private Image viewerImage = null;
    private Image redLightImage = null;
    private Image largeNumImage = null;
    private Image starImage2 = null;
    private Image tigerImage = null;
    private Image jingImage = null;
    /**
     * Twenty particles as [x, y, vx, vy, age, ay, frame] with x, y, velocities and ay in 1/256 px;
     * a slot is free when x and y are both -1.
     */
    private int stars[][] = new int[20][7];
    /**
     * Background stars as [type, world x, world y]; built by placeTargets, drawn by drawTargets.
     */
    private int targets[][] = null;
    /**
     * Ticks left for a timed award; counts below zero on every updateRound, and a value of zero or
     * more stops the picker from spending a new award.
     */
    private int awardTimer = 0;
    private boolean awardActive = false;
    /**
     * Per-diver thresholds for buildBubbles: rows above the first value get three cells, rows
     * above the second get two, the rest one.
     */
    private byte lanes[][] =
    {
        {
            11, 5
        }, {
            11, 4
        }, {
            10, 4
        }, {
            9, 4
        }, {
            9, 3
        }
    };
    private final String awardKey = "use_award";
    private int skipBlink = 0;
    private final String skipKey = "skip";
    private String label = null;
    /**
     * Per spectator row, two [source x, width, clip offset] triples into viewerImage; drawDivers
     * picks the first or second triple by its animation mode.
     */
    private short laneTable[][] =
    {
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

    public DivingScene(SportsCanvas game)
    {
        this.game = game;
    }

    /**
     * Leaves the scene only once game.sceneChanged is set, which handleInput does from the results
     * state; it hands control to the menu scene and drops the image references.
     */
    public void enter()
    {
        if (game.sceneChanged)
        {
            game.sceneChanged = false;
            game.releaseScene(SportsCanvas.DIVING_SCENE);
            game.createScene(SportsCanvas.MENU_SCENE);
            game.sceneId = SportsCanvas.MENU_SCENE;
            game.menuRow = 0;
            game.stopMusic();
            releaseImages();
        }
    }

    /**
     * Restarts the scene at the loading state; rows are built for the current diverIndex and rival
     * scores are rerolled before the dive values are cleared.
     */
    public void reset()
    {
        game.rankChanged = true;
        phase = 0;
        state = 0;
        buildBubbles(diverIndex);
        randomizeScores();
        resetState();
    }

    /**
     * Runs one tick for the current state; phase is set to 0 by reset, and the state cases decide
     * which of loading, play, picker, replay, results or bonus logic advances.
     */
    public void update()
    {
        switch (phase)
        {
            case 0:
                frame++;
                switch (state)
                {
                    case 0:
                        game.advanceCount();
                        game.resultView.update();
                        loadImages();
                        // Loading runs on game.count: loadImages fetches a batch at counts 1, 3, 5
                        // and 7, counts 8 to 14 step lastAction through setup, 15 and 16 start
                        // music, and 17 or more opens play with lastAction put back to -1.
                        if (game.count >= 17)
                        {
                            game.count = 0;
                            game.lastAction = -1;
                            state = 1;
                            game.frameDelay = 80L;
                        }
                        else if (game.count >= 15)
                        {
                            game.musicTrack = 2;
                            game.musicLoop = -1;
                            game.playMusic();
                        }
                        else if (game.count >= 8)
                        {
                            game.lastAction++;
                            // lastAction rises by one each tick in this band; at 2 the diver
                            // sprite, sky image, targets and particles are built from images that
                            // loadImages fetched at counts 1, 3, 5 and 7.
                            if (game.lastAction == 0)
                            {
                                game.resultView.setAnim(1, 0);
                            }
                            else if (game.lastAction == 1)
                            {
                            }
                            else if (game.lastAction == 2)
                            {
                                createJingSprite();
                                renderStarField();
                                placeTargets();
                                clearStars();
                            }
                            else if (game.lastAction == 11)
                            {
                                game.resultView.setAnim(0, 0);
                            }
                        }
                        break;
                    case 1:
                        tick++;
                        // The reset runs a tick after it was requested, so the previous dive's
                        // last updateRound completes first; rows are rebuilt for the new
                        // diverIndex and awaitingRound is cleared so the boss can appear at the
                        // next finish.
                        if (pendingReset)
                        {
                            pendingReset = false;
                            resetState();
                            awaitingRound = false;
                            buildBubbles(diverIndex);
                            jingSprite.setAnim(8, -1);
                        }
                        updateRound();
                        updateStars();
                        break;
                    case 2:
                        // slideFrames counts ticks while game.animating; once some frames have
                        // passed and animating is off, handleAward applies game.lastSlot every
                        // tick until it changes state.
                        if (game.animating)
                        {
                            game.slideFrames++;
                        }
                        if (game.showMedals)
                        {
                            game.highlightPos++;
                        }
                        if (game.slideFrames > 0 && !game.animating)
                        {
                            handleAward();
                            game.canAdvance = true;
                        }
                        updateStars();
                        break;
                    case 3:
                        tick++;
                        // Replay reruns the dive from resetState without rebuilding rows and
                        // without clearing awaitingRound, so the finish leads to the next diver
                        // instead of the boss.
                        skipBlink++;
                        if (pendingReset)
                        {
                            pendingReset = false;
                            resetState();
                            jingSprite.setAnim(8, -1);
                        }
                        // syncRecord must come before updateRound so a recorded delay is in place
                        // when updateJing counts it down in the same tick.
                        syncRecord();
                        updateRound();
                        break;
                    case 4:
                        game.animTick++;
                        if (pendingReset)
                        {
                            pendingReset = false;
                        }
                        // Hands the four scores to the game for ranking while game.rankChanged is
                        // set.
                        if (game.rankChanged)
                        {
                            game.recordResults(sideScores, true);
                        }
                        break;
                    case 8:
                        // Bonus roll: nothing changes for the first 10 ticks, ticks 10 to 39
                        // redraw the player's score, ticks 40 to 70 keep it while render blinks
                        // it, and after 70 the saved state resumes.
                        game.pendingCount++;
                        if (game.pendingCount < 10)
                        {
                            return;
                        }
                        if (game.pendingCount < 40)
                        {
                            // nextInt() % 100 lies in -99 to 99, so the score moves up to 99
                            // either way and is then held to 0 to 500; for example totalScore 480
                            // with a roll of 45 gives 525, kept as 500.
                            sideScores[playerSlot] = totalScore + game.random.nextInt() % 100;
                            sideScores[playerSlot] = Math.min(500, sideScores[playerSlot]);
                            sideScores[playerSlot] = Math.max(0, sideScores[playerSlot]);
                        }
                        else if (game.pendingCount > 70)
                        {
                            // pendingCount is cleared so a later bonus roll starts its timing from
                            // zero.
                            game.pendingCount = 0;
                            state = savedState;
                        }
                        break;
                    default:
                        break;

                }
            default:
                break;
        }
    }

    /**
     * Draws the current state; in the play states the layers go back to front from sky, targets
     * and pool scene to cells, countdown, per-dive scores and particles.
     */
    public void render(Graphics graphics)
    {
        switch (phase)
        {
            case 0:
                switch (state)
                {
                    case 0:
                        game.renderLoadingBar(graphics);
                        break;
                    case 1:
                        drawWater(graphics);
                        drawTargets(graphics);
                        drawPool(graphics);
                        drawBubbleCells(graphics);
                        drawStartBanner(graphics);
                        drawTimer(graphics);
                        drawStars(graphics);
                        game.renderOkButton(graphics, false);
                        break;
                    case 2:
                        drawWater(graphics);
                        drawTargets(graphics);
                        drawPool(graphics);
                        drawTimer(graphics);
                        drawStars(graphics);
                        game.renderCurtain(graphics);
                        game.renderMedalBar(graphics);
                        break;
                    case 3:
                        drawWater(graphics);
                        drawTargets(graphics);
                        drawPool(graphics);
                        drawRecord(graphics);
                        break;
                    case 4:
                        drawWater(graphics);
                        drawPool(graphics);
                        game.renderHiScore(graphics, 1);
                        break;
                    case 5:
                        game.renderFooter(graphics, -1);
                        break;
                    case 6:
                        drawWater(graphics);
                        drawPool(graphics);
                        game.renderMenuList(graphics, tigerImage, 9562111);
                        game.renderBackButton(graphics, false);
                        break;
                    case 7:
                        game.renderBackground(graphics, tigerImage);
                        game.renderBackButton(graphics, false);
                        break;
                    case 8:
                        drawWater(graphics);
                        drawPool(graphics);
                        // For the first 40 ticks the score is drawn every tick; afterwards every
                        // fourth tick is skipped, which makes it blink.
                        if (game.pendingCount < 40)
                        {
                            game.drawScore(graphics, largeNumImage, 11, (screenWidth >> 1) - 12, 15, 20, sideScores[playerSlot], 0);
                        }
                        else if (game.pendingCount % 4 != 0)
                        {
                            game.drawScore(graphics, largeNumImage, 11, (screenWidth >> 1) - 12, 15, 20, sideScores[playerSlot], 0);
                        }
                        break;
                    default:
                        break;

                }
            default:
                break;
        }
        // Leaves the graphics with a full-screen clip and black colour, since each draw helper
        // narrows the clip to its own sprite.
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Maps a choice index to a state: 0 resumes savedState, 1 opens stateSkip (7), 2 opens the
     * medal picker (state 2).
     */
    public void onInput(int index)
    {
        if (index == 0)
        {
            state = savedState;
        }
        else if (index == 1)
        {
            state = stateSkip;
        }
        else if (index == 2)
        {
            state = stateSurface;
        }
    }

    public void handleInput()
    {
        // Stays -1 unless a direction key is read; the direction codes must match field 1 of the
        // cells and the frame order in directionImage.
        int n = -1;
        switch (phase)
        {
            case 0:
                switch (state)
                {
                    case 0:
                        break;
                    case 1:
                        // Fire has no effect in play; rows are answered only with direction keys.
                        if (game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == SportsCanvas.KEY_NUM5)
                        {
                            if (!finished)
                            {
                            }
                        }
                        else if (game.keyCode == SportsCanvas.KEY_UP || game.keyCode == SportsCanvas.KEY_NUM2)
                        {
                            // Direction codes: right 0, left 1, up 2, down 3.
                            n = 2;
                        }
                        else if (game.keyCode == SportsCanvas.KEY_DOWN || game.keyCode == SportsCanvas.KEY_NUM8)
                        {
                            n = 3;
                        }
                        else if (game.keyCode == SportsCanvas.KEY_LEFT || game.keyCode == SportsCanvas.KEY_NUM4)
                        {
                            n = 1;
                        }
                        else if (game.keyCode == SportsCanvas.KEY_RIGHT || game.keyCode == SportsCanvas.KEY_NUM6)
                        {
                            n = 0;
                        }
                        else if (game.keyCode == SportsCanvas.KEY_STAR && underwater)
                        {
                            // Opening the picker clears its slide and highlight counters and the
                            // selection, and shows the text for slot 0 at once.
                            game.highlightPos = 0;
                            game.slideFrames = 0;
                            game.slideHold = 0;
                            game.selectedSlot = 0;
                            game.showMedals = true;
                            showMessage();
                            state = stateSurface;
                        }
                        else if (game.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
                        {
                            // The state is saved so that onInput(0) can return to it from the
                            // menu.
                            savedState = state;
                            state = stateMenu;
                        }
                        else if (game.keyCode == SportsCanvas.KEY_SOFT_LEFT)
                        {
                        }
                        // Runs for every key in play, including the soft keys and fire with n
                        // still -1; as cell codes are 0 to 3, such a key counts as a miss once a
                        // row is active.
                        pressButton((short) n);
                        break;
                    case 2:
                        // Left and right cycle through game.medalSlots with wrap-around, showing
                        // the new slot's text and restarting its highlight.
                        if (game.keyCode == SportsCanvas.KEY_LEFT || game.keyCode == SportsCanvas.KEY_NUM4)
                        {
                            game.selectedSlot--;
                            if (game.selectedSlot < 0)
                            {
                                game.selectedSlot = game.medalSlots.length - 1;
                            }
                            showMessage();
                            game.highlightPos = 0;
                        }
                        else if (game.keyCode == SportsCanvas.KEY_RIGHT || game.keyCode == SportsCanvas.KEY_NUM6)
                        {
                            game.selectedSlot++;
                            if (game.selectedSlot >= game.medalSlots.length)
                            {
                                game.selectedSlot = 0;
                            }
                            showMessage();
                            game.highlightPos = 0;
                        }
                        else if (game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == SportsCanvas.KEY_NUM5)
                        {
                            // A timer of zero or more means an earlier timed award has not run
                            // out, so fire only closes the picker; awardTimer also starts at 0, so
                            // before the first play tick this branch is taken.
                            if (awardTimer >= 0)
                            {
                                state = stateReady;
                            }
                            else if (game.medalSlots[game.selectedSlot][1] > 0)
                            {
                                // Ids 4 and 10 or more are not spent here; 4 and 10 are the ids
                                // showAward offers at the end of a dive or of the game.
                                game.lastSlot = game.medalSlots[game.selectedSlot][0];
                                if (game.lastSlot == 4 || game.lastSlot >= 10)
                                {
                                    state = stateReady;
                                }
                                else
                                {
                                    // One use is spent; an emptied slot is turned into id 11 with
                                    // count 1, and animating starts the slide that update counts
                                    // before handleAward runs.
                                    game.medalSlots[game.selectedSlot][1]--;
                                    if (game.medalSlots[game.selectedSlot][1] <= 0)
                                    {
                                        game.medalSlots[game.selectedSlot][0] = 11;
                                        game.medalSlots[game.selectedSlot][1] = 1;
                                    }
                                    game.canAdvance = false;
                                    game.animating = true;
                                }
                            }
                            else
                            {
                                game.animating = false;
                                state = stateReady;
                            }
                            game.showMedals = false;
                        }
                        else if (game.keyCode == SportsCanvas.KEY_STAR || game.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
                        {
                            game.showMedals = false;
                            game.animating = false;
                            state = stateReady;
                        }
                        break;
                    case 3:
                        if (game.keyCode == SportsCanvas.KEY_UP || game.keyCode == SportsCanvas.KEY_NUM2)
                        {
                        }
                        else if (game.keyCode == SportsCanvas.KEY_DOWN || game.keyCode == SportsCanvas.KEY_NUM8)
                        {
                        }
                        else if (game.keyCode == SportsCanvas.KEY_LEFT || game.keyCode == SportsCanvas.KEY_NUM4)
                        {
                        }
                        else if (game.keyCode == SportsCanvas.KEY_RIGHT || game.keyCode == SportsCanvas.KEY_NUM6)
                        {
                        }
                        else if (game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == SportsCanvas.KEY_NUM5)
                        {
                            // The flag is read by updateRound, which moves on to the next diver
                            // while awaitingRound holds.
                            if (!pressed)
                            {
                                pressed = true;
                            }
                        }
                        break;
                    case 4:
                        if (game.keyCode == SportsCanvas.KEY_SOFT_RIGHT || game.keyCode == SportsCanvas.KEY_FIRE)
                        {
                            // Chooses the game's next action by whether a new best was set, then
                            // lets enter switch to the menu scene.
                            if (game.newBest)
                            {
                                game.nextAction = 4;
                            }
                            else
                            {
                                game.nextAction = 1;
                            }
                            game.sceneChanged = true;
                        }
                        break;
                    case 5:
                        game.handleResultInput();
                        break;
                    case 6:
                        game.handleMenuInput();
                        break;
                    case 7:
                        // In stateSkip only soft-right does anything, returning to the menu.
                        if (game.keyCode != SportsCanvas.KEY_SOFT_RIGHT)
                        {
                            break;
                        }
                        state = stateMenu;
                        break;
                    default:
                        break;

                }
            default:
                break;
        }
    }

    private void createJingSprite()
    {
        jingSprite = new AnimSprite(jingImage, "jing", (byte) -1);
        jingSprite.setAnim(8, 0);
        // The boss sprite is the same object as game.resultView, which the loading stage also
        // animates.
        bossSprite = game.resultView;
    }

    /**
     * Marks every particle slot free by setting all seven fields to -1; drawStars and updateStars
     * skip a slot whose x and y are -1.
     */
    private void clearStars()
    {
        for (int i = 0; i < stars.length; i++)
        {
            for (int j = 0; j < stars[0].length; j++)
            {
                stars[i][j] = -1;
            }
        }
    }

    /**
     * Draws each live particle from the three-frame strip in starImage2, centred on its position,
     * using field 6 as the frame.
     */
    private void drawStars(Graphics g)
    {
        try
        {
            int w = starImage2.getWidth() / 3;
            int h = starImage2.getHeight();
            for (int i = 0; i < stars.length; i++)
            {
                if (stars[i][0] != -1 || stars[i][1] != -1)
                {
                    // Positions are in 1/256 px, so shifting by 8 gives pixels; the sprite is
                    // centred by taking half its size off.
                    int x = (stars[i][0] >> 8) - (w >> 1);
                    int y = (stars[i][1] >> 8) - (h >> 1);
                    g.setClip(x, y, w, h);
                    g.drawImage(starImage2, x - stars[i][6] * w, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        catch (RuntimeException e)
        {
            System.out.println("draw Star ERROR");
            e.printStackTrace();
        }
    }

    /**
     * Shows the countdown while flashCounter is positive, choosing a frame from its value.
     */
    private void drawStartBanner(Graphics g)
    {
        if (flashCounter <= 0)
        {
            return;
        }
        int cx = 0;
        int cy = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        // flashCounter is 35 on the first drawn tick because updateHeight sets 36 and lowers it in
        // the same call; 27 to 35 gives frame 2 of startNumImage, 18 to 26 frame 1, 9 to 17 frame
        // 0, and 1 to 8 shows startImage.
        if (flashCounter >= 9)
        {
            clipWidth = startNumImage.getWidth() / 3;
            clipHeight = startNumImage.getHeight();
            cx = screenWidth - clipWidth >> 1;
            cy = screenHeight - clipHeight >> 1;
            g.setClip(cx, cy, clipWidth, clipHeight);
            g.drawImage(startNumImage, cx - clipWidth * (flashCounter / 9 - 1), cy, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
            clipWidth = startImage.getWidth();
            clipHeight = startImage.getHeight();
            cx = screenWidth - clipWidth >> 1;
            cy = screenHeight - clipHeight >> 1;
            g.setClip(cx, cy, clipWidth, clipHeight);
            g.drawImage(startImage, cx, cy, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws each background star at its world position minus cameraY; types 0 and 1 are the left
     * and right halves of starImage, any other type is star1Image.
     */
    private void drawTargets(Graphics g)
    {
        if (targets == null)
        {
            return;
        }
        int clipWidth = 0;
        int clipHeight = 0;
        int cx = 0;
        int cy = 0;
        int cx2 = 0;
        for (int i = 0; i < targets.length; i++)
        {
            int type = targets[i][0];
            if (type == 0)
            {
                clipWidth = starImage.getWidth() >> 1;
                clipHeight = starImage.getHeight();
                cx = targets[i][1] - (clipWidth >> 1);
                cy = targets[i][2] - (clipHeight >> 1) - cameraY;
                g.setClip(cx, cy, clipWidth, clipHeight);
                g.drawImage(starImage, cx, cy, Graphics.LEFT | Graphics.TOP);
            }
            else if (type == 1)
            {
                clipWidth = starImage.getWidth() >> 1;
                clipHeight = starImage.getHeight();
                cx = targets[i][1] - (clipWidth >> 1);
                cy = targets[i][2] - (clipHeight >> 1) - cameraY;
                g.setClip(cx, cy, clipWidth, clipHeight);
                g.drawImage(starImage, cx - clipWidth, cy, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                clipWidth = star1Image.getWidth();
                clipHeight = star1Image.getHeight();
                cx = targets[i][1] - (clipWidth >> 1);
                cy = targets[i][2] - (clipHeight >> 1) - cameraY;
                g.setClip(cx, cy, clipWidth, clipHeight);
                g.drawImage(star1Image, cx, cy, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Moves each live particle: the acceleration is added to vy before the position moves, then
     * the age counter rises.
     */
    private void updateStars()
    {
        for (int i = 0; i < stars.length; i++)
        {
            if (stars[i][0] == -1 && stars[i][1] == -1)
            {
                continue;
            }
            stars[i][3] += stars[i][5];
            stars[i][0] += stars[i][2];
            stars[i][1] += stars[i][3];
            stars[i][4]++;
            // Particles leave only by falling below the screen; one that goes off the side or top
            // stays live until gravity brings it below.
            if (stars[i][1] >> 8 > screenHeight)
            {
                stars[i][0] = -1;
                stars[i][1] = -1;
            }
        }
    }

    /**
     * Bursts up to 20 particles from one point, reusing slots from 0 upward whatever they held.
     */
    private void spawnStars(int centerX, int centerY, int count)
    {
        int n = Math.min(count, stars.length);
        for (int i = 0; i < n; i++)
        {
            stars[i][0] = centerX << 8;
            stars[i][1] = centerY << 8;
            // vx lies in -1023 to 1023 and vy in -3073 to 3073 (up to 12 px per tick either way);
            // with ay 256 each particle gains 1 px per tick of downward speed.
            stars[i][2] = game.random.nextInt() % 1024;
            stars[i][3] = game.random.nextInt() % 3074;
            stars[i][4] = Math.abs(game.random.nextInt() % 5);
            stars[i][5] = 256;
            stars[i][6] = Math.abs(game.random.nextInt() % 3);
        }

    }

    /**
     * Paints skyImage black and stamps 20 stars from star2Image at random points; drawWater later
     * tiles this image as the sky.
     */
    private void renderStarField()
    {
        Graphics g = skyImage.getGraphics();
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        for (int i = 0; i < 20; i++)
        {
            int x = Math.abs(game.random.nextInt() % screenWidth);
            int y = Math.abs(game.random.nextInt() % screenHeight);
            int n6 = game.random.nextInt();
            int h = star2Image.getHeight();
            // A non-positive random value picks the 9-px-wide first region of star2Image,
            // otherwise the 3-px region starting at x 9 is drawn.
            if (n6 <= 0)
            {
                int w = 9;
                n3 = x - (w >> 1);
                n4 = y - (h >> 1);
                g.setClip(n3, n4, w, h);
                g.drawImage(star2Image, n3, n4, Graphics.LEFT | Graphics.TOP);
                continue;
            }
            int w = 3;
            n3 = x - (w >> 1);
            n4 = y - (h >> 1);
            g.setClip(n3, n4, w, h);
            g.drawImage(star2Image, n3 - 9, n4, Graphics.LEFT | Graphics.TOP);
        }

    }

    /**
     * Puts every per-dive value back to its start; records, scores, awardCount and awardTimer are
     * left as they are, which the replay relies on for records.
     */
    private void resetState()
    {
        velocity = 2048;
        gravity = -1536;
        accelY = -512;
        accelX = 256;
        sunkPos = 0;
        depth = 0;
        // drawX starts at screenWidth and drawY at 100, the same values updateRound derives from
        // sunkPos 0 and depth 0.
        drawX = baseY;
        drawY = 100;
        cameraY = 0;
        bossDx = -8;
        bossDy = 8;
        bossMoveX = 0;
        bossMoveY = -1;
        bossX = screenWidth + 26;
        bossY = 80;
        idleCount = 8;
        flashCounter = 0;
        pauseCounter = 0;
        tick = 0;
        recordCount = 0;
        currentCell = -1;
        delay = 8;
        streak = 0;
        penalty = 2;
        finished = false;
        diving = false;
        bossActive = false;
        sunk = false;
        outOfAir = false;
        surfaced = false;
        bubbleRising = false;
        paused = false;
    }

    /**
     * Shows the localized name of the selected medal in a two-line text area, or the diveNames[11]
     * text when that slot has no uses; the id must be below 12.
     */
    private void showMessage()
    {
        String msg = null;
        if (game.medalSlots[game.selectedSlot][1] > 0)
        {
            int i = game.medalSlots[game.selectedSlot][0];
            msg = new StringBuffer().append(Strings.localize(diveNames[i])).toString();
        }
        else
        {
            msg = new StringBuffer().append(Strings.localize(diveNames[11])).toString();
        }
        int lineH = GraphicsUtil.font.getHeight() + 1;
        int x = 5;
        int y = 272;
        int w = screenWidth - 2 * x;
        int h = 2 * lineH;
        // The box starts at y 272 and is shortened so it ends 5 px above the bottom; on a screen
        // shorter than 277 px the height would be zero or negative.
        if (y + 5 + h > screenHeight)
        {
            h = screenHeight - y - 5;
        }
        GraphicsUtil.setAreaAndColor(x, y, w, h, 255, 0, 6892032);
        GraphicsUtil.setTextWithIndent(msg, false);
    }

    /**
     * Gives each rival 50 to 90 percent of the best time stored for this scene; the player's slot
     * is left alone.
     */
    private void randomizeScores()
    {
        for (int i = 0; i < sideScores.length; i++)
        {
            if (i != playerSlot)
            {
                int terceted = game.bestTimes[game.sceneId - 3];
                // Math.abs of nextInt() % 41 gives 0 to 40, so percent is 50 to 90; for example a
                // best of 400 at 70 percent gives 280.
                int percent = Math.abs(game.random.nextInt() % 41) + 50;
                sideScores[i] = terceted * percent / 100;
            }
        }
    }

    private void placeTargets()
    {
        // Targets fill the world height down to the top of the pool image less half a star; with a
        // 200-px pool and a 40-px star that is 1360 px, so 1360 / 110 gives 12 targets.
        int stairHeight = 1580 - poolImage.getHeight() - (starImage.getHeight() >> 1);
        int stepHeight = 110;
        int x = Math.abs(game.random.nextInt() % (screenWidth + 20)) - 10;
        int y = game.random.nextInt() % 10;
        // Each target is placed about half a screen to the right of the last, wrapping back across
        // when it goes past screenWidth + 10, and about 110 px lower.
        targets = new int[stairHeight / stepHeight][3];
        for (int i = 0; i < targets.length; i++)
        {
            int n3 = Math.abs(game.random.nextInt() % 3);
            targets[i][0] = n3;
            targets[i][1] = x;
            targets[i][2] = y;
            x += (screenWidth >> 1) + game.random.nextInt() % 10;
            if (x > screenWidth + 10)
            {
                x -= screenWidth + 20;
            }
            y += stepHeight + game.random.nextInt() % 20;
        }

    }

    /**
     * Drifts even targets 1 px right and odd ones 1 px left per call, wrapping each one to the
     * other side once it is 79 px off screen.
     */
    private void moveTargets()
    {
        int n2 = -1;
        try
        {
            for (int i = 0; i < targets.length; i++)
            {
                if (i % 2 == 0)
                {
                    n2 = 1;
                }
                else
                {
                    n2 = -1;
                }
                targets[i][1] += n2;
                if (targets[i][1] < -79)
                {
                    targets[i][1] = screenWidth + 79;
                }
                if (targets[i][1] > screenWidth + 79)
                {
                    targets[i][1] = -79;
                }
            }
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Applies the medal stored in game.lastSlot: 4 restarts the current dive with its score
     * cleared, 6 slows the fall for a while, and 10 opens the bonus roll.
     */
    private void handleAward()
    {
        switch (game.lastSlot)
        {
            // The burst is placed under the row of shown dive scores; awardCount is lowered first
            // so the restarted dive takes the removed score's place.
            case 4:
                awardCount--;
                if (awardCount < 0)
                {
                    awardCount = 0;
                }
                scores[diverIndex] = 0;
                spawnStars(160, 135 + 15 * awardCount, 20);
                pendingReset = true;
                state = stateReady;
                break;
            // While awardActive, updateHeight stops adding accelX, so the divided speed stays
            // fixed until tickPenalty puts it back; for example 2560 becomes 512.
            case 6:
                savedVelocity = gravity;
                gravity /= 5;
                awardTimer = 50;
                awardActive = true;
                state = stateReady;
                break;
            case 10:
                state = stateBonus;
                break;
        }
    }

    /**
     * Counts awardTimer down once per updateRound; when it goes below zero while award 6 is
     * active, the stored gravity is restored and the award cleared.
     */
    private void tickPenalty()
    {
        awardTimer--;
        if (awardTimer < 0)
        {
            // The restore happens on the 51st call after award 6 sets the timer to 50, since the
            // timer must go below zero.
            switch (game.lastSlot)
            {
                case 6:
                    gravity = savedVelocity;
                    game.lastSlot = -1;
                    awardActive = false;
                    break;
            }
            return;
        }
    }

    /**
     * Builds 15 rows whose width grows by depth per diver; for diver 0 with lanes {11, 5}, rows 0
     * to 5 have one cell, 6 to 11 two and 12 to 14 three.
     */
    private void buildBubbles(int divIndex)
    {
        bubbles = new short[15][][];
        for (int i = 0; i < bubbles.length; i++)
        {
            if (i > lanes[diverIndex][0])
            {
                bubbles[i] = new short[3][4];
            }
            else if (i > lanes[divIndex][1])
            {
                bubbles[i] = new short[2][4];
            }
            else
            {
                bubbles[i] = new short[1][4];
            }
            for (int j = 0; j < bubbles[i].length; j++)
            {
                bubbles[i][j][0] = 0;
                bubbles[i][j][1] = (short) Math.abs(game.random.nextInt() % 4);
                // Rows start 28 px apart from y 236, so row 0 sits just below the 208 line and row
                // 14 at 628.
                bubbles[i][j][2] = (short) (236 + i * 28);
                bubbles[i][j][3] = 0;
            }
        }

    }

    /**
     * Moves every cell to y -screenHeight, above the area isVisible accepts for any screen taller
     * than 25 px, so none of them are drawn during the replay.
     */
    private void lowerBubbles()
    {
        for (int i = 0; i < bubbles.length; i++)
        {
            for (int n2 = 0; n2 < bubbles[i].length; n2++)
            {
                bubbles[i][n2][2] = (short) (-screenHeight);
            }
        }
    }

    /**
     * Scrolls the column: the current row rises 7 px per tick to the 208 line, completed rows fly
     * up 24 px per tick, and streak counts ticks spent waiting at the line.
     */
    private void updateBubbles()
    {
        // A current row below 208 starts a rise, and canAdvance stays false until it arrives.
        if (currentCell >= 0 && currentCell < bubbles.length)
        {
            if (bubbles[currentCell][0][2] > 208)
            {
                bubbleRising = true;
                game.canAdvance = false;
            }
        }
        for (int i = 0; i < bubbles.length; i++)
        {
            for (int n2 = 0; n2 < bubbles[i].length; n2++)
            {
                // Every waiting cell moves during a rise, so the whole column keeps its 28-px
                // spacing; from 236 the next row needs four ticks: 229, 222, 215, 208.
                if (bubbles[i][n2][0] == 0 && bubbleRising)
                {
                    bubbles[i][n2][2] -= 7;
                    continue;
                }
                // A row moves off only when its last cell is hit, which pressButton does only on
                // completing the row; cells 25 px above the top are marked flown off.
                if (bubbles[i][bubbles[i].length - 1][0] != 1)
                {
                    continue;
                }
                bubbles[i][n2][2] -= 24;
                if (bubbles[i][n2][2] <= -25)
                {
                    bubbles[i][n2][0] = 2;
                }
            }

        }
        // Arrival and each later tick at the line add to streak, so a row answered three ticks
        // after arriving has a streak of 4.
        if (currentCell >= 0 && currentCell < bubbles.length)
        {
            if (bubbles[currentCell][0][2] <= 208)
            {
                streak++;
                bubbleRising = false;
                game.canAdvance = true;
            }
        }
    }

    // Matches the pressed direction against the current row of cells; a wrong key in a multi-cell row resets it.
    private void pressButton(short buttonKey)
    {
        // No row is active before sequence 3 or after the last row, and keyCode 0 means no key, so
        // these calls change nothing.
        if (game.keyCode == 0 || currentCell < 0)
        {
            return;
        }
        if (sunk)
        {
            return;
        }
        // One-cell rows are answered by a single key; a miss sets paused instead of undoing
        // anything.
        if (bubbles[currentCell].length == 1)
        {
            if (bubbles[currentCell][0][1] == buttonKey)
            {
                bubbles[currentCell][0][0] = 1;
                int bonus = 0;
                game.canAdvance = false;
                currentCell++;
                if (currentCell >= bubbles.length)
                {
                    currentCell = -1;
                    outOfAir = true;
                    // After the last row no points are added and streak is kept; delay becomes the
                    // run time left from the diver's current frame.
                    delay = (10 - jingSprite.frame) / 8;
                }
                else
                {
                    // A quick answer, streak 4 or less, earns 6 points with a run of 8 ticks;
                    // later answers lose one point per two extra ticks.
                    if (streak <= 4)
                    {
                        scores[diverIndex] += 6;
                        delay = 8;
                    }
                    else
                    {
                        // Java integer division truncates toward zero: streak 5 gives 6 + (-1) =
                        // 5, streak 9 gives 6 + (-3) = 3, and from streak 21 the result is held at
                        // 0.
                        bonus = 6 + (3 - streak) / 2;
                        bonus = bonus >= 0 ? bonus : 0;
                        scores[diverIndex] += bonus;
                        delay = 6;
                    }
                    streak = 0;
                }
                // The tick and delay are logged so syncRecord can start the same run at the same
                // tick during the replay.
                records[recordCount][0] = tick;
                records[recordCount][1] = delay;
                recordCount++;
                if (jingSprite != null)
                {
                    jingSprite.stopped = false;
                }
            }
            else
            {
                paused = true;
            }
            return;
        }
        else
        {
            // Finds the first cell of the row not yet hit; cells must be answered left to right.
            int i = 0;
            while (i < bubbles[currentCell].length)
            {
                if (bubbles[currentCell][i][0] == 1)
                {
                    i++;
                }
                else
                {
                    // Only hitting the last cell completes the row; earlier hits just mark the
                    // cell.
                    if (bubbles[currentCell][i][1] == buttonKey)
                    {
                        bubbles[currentCell][i][0] = 1;
                        if (i == bubbles[currentCell].length - 1)
                        {
                            game.canAdvance = false;
                            currentCell++;
                            if (currentCell >= bubbles.length)
                            {
                                currentCell = -1;
                                outOfAir = true;
                                // Unlike the one-cell case, this uses the remainder by 8 of the
                                // frames left.
                                delay = (10 - jingSprite.frame) % 8;
                            }
                            else
                            {
                                // A completed row of n cells earns 5 + n points with a 12-tick run
                                // if streak is 6 or less, so 8 for three cells.
                                if (streak <= 6)
                                {
                                    int bonus = 5 + bubbles[currentCell - 1].length;
                                    scores[diverIndex] += bonus;
                                    delay = 12;
                                }
                                else
                                {
                                    // Slower answers lose one point per two ticks past 5: a
                                    // three-cell row at streak 11 gives 8 + (-3) = 5, never below
                                    // 0.
                                    int bonus = 5 + bubbles[currentCell - 1].length + (5 - streak) / 2;
                                    bonus = bonus >= 0 ? bonus : 0;
                                    scores[diverIndex] += bonus;
                                    delay = 8;
                                }
                                streak = 0;
                            }
                            records[recordCount][0] = tick;
                            records[recordCount][1] = delay;
                            recordCount++;
                            if (jingSprite != null)
                            {
                                jingSprite.stopped = false;
                            }
                        }
                        return;
                    }
                    // A wrong key clears the hits before this cell, so the row must be entered
                    // again from its first cell.
                    for (int i1 = 0; i1 < i; i1++)
                    {
                        bubbles[currentCell][i1][0] = 0;
                    }
                    return;
                }
            }
            return;
        }
    }

    /**
     * One play or replay tick: handles the miss pause and the skip press, moves the diver and
     * camera, scrolls the cells and runs the award timer.
     */
    private void updateRound()
    {
        // The pause only holds game.canAdvance false; nine ticks pass before it is cleared.
        if (paused)
        {
            game.canAdvance = false;
            pauseCounter++;
            if (pauseCounter > 8)
            {
                pauseCounter = 0;
                game.canAdvance = true;
                paused = false;
            }
        }
        updateJing();
        // A skip press during the replay finishes the dive the same way the end of sequence 6 or 7
        // does in updateJing.
        if (awaitingRound && pressed)
        {
            pressed = false;
            awaitingRound = false;
            diverIndex++;
            // After the fifth dive the five scores are added to the player's entry, results open
            // in state 4, and award 10 is offered if a slot holds it.
            if (diverIndex >= 5)
            {
                for (int i = 0; i < diverIndex; i++)
                {
                    sideScores[playerSlot] += scores[i];
                }
                totalScore = sideScores[playerSlot];
                pendingReset = true;
                state = stateBoss;
                showAward(10);
            }
            else
            {
                pendingReset = true;
                state = 1;
            }
        }
        updateHeight();
        updateCamera();
        updateBubbles();
        tickPenalty();
        // Both world offsets are shifted from 1/256 px to pixels; drawY subtracts cameraY, so it
        // stays at 100 while the camera follows.
        drawX = baseY - (sunkPos >> 8);
        drawY = 100 + (depth >> 8) - cameraY;
    }

    /**
     * Moves the diver's animation through its sequences and runs the boss; sequences change here
     * as 1 to 2 to 3, 5 to 6 or 7, and 6 or 7 to the next diver.
     */
    private void updateJing()
    {
        if (jingSprite.animId == 3)
        {
            if (!jingSprite.stopped)
            {
                // In sequence 3 the diver runs for delay ticks after each row and then holds,
                // until the next hit clears stopped. After the last row it switches to action 4.
                delay--;
                if (delay < 0)
                {
                    if (outOfAir)
                    {
                        jingSprite.setAnim(4, -1);
                    }
                    else
                    {
                        jingSprite.stopped = true;
                    }
                }
            }
        }
        jingSprite.update();
        // Sequence 2 can also be set directly by updateHeight when the countdown ends.
        if (jingSprite.animId == 1 && jingSprite.finished)
        {
            diving = true;
            jingSprite.setAnim(2, 0);
            underwater = true;
        }
        else if (jingSprite.animId == 2)
        {
            // Sequence 2 lasts idleCount ticks, 8 after resetState, before the first row becomes
            // active.
            idleCount--;
            if (idleCount == 0)
            {
                jingSprite.setAnim(3, 0);
                currentCell = 0;
            }
        }
        else if (jingSprite.animId == 5 && jingSprite.finished)
        {
            // Completing all rows leads to sequence 7, otherwise 6.
            if (surfaced)
            {
                jingSprite.setAnim(7, 0);
            }
            else
            {
                jingSprite.setAnim(6, 0);
            }
        }
        else if (jingSprite.animId == 6 && jingSprite.finished)
        {
            // These endings move on only during replay, where awaitingRound stays set; in play the
            // boss is still running at this point.
            if (awaitingRound)
            {
                awaitingRound = false;
                diverIndex++;
                if (diverIndex >= 5)
                {
                    for (int i = 0; i < diverIndex; i++)
                    {
                        sideScores[playerSlot] += scores[i];
                    }
                    totalScore = sideScores[playerSlot];
                    pendingReset = true;
                    state = stateBoss;
                    showAward(10);
                }
                else
                {
                    pendingReset = true;
                    state = 1;
                }
            }
        }
        else if (jingSprite.animId == 7 && jingSprite.finished && awaitingRound)
        {
            // Same hand-over as after sequence 6: the next diver starts in state 1, or results
            // open after the fifth.
            awaitingRound = false;
            diverIndex++;
            if (diverIndex >= 5)
            {
                for (int i = 0; i < diverIndex; i++)
                {
                    sideScores[playerSlot] += scores[i];
                }
                totalScore = sideScores[playerSlot];
                pendingReset = true;
                state = stateBoss;
                showAward(10);
            }
            else
            {
                pendingReset = true;
                state = 1;
            }
        }
        // The boss sprite slides in once per dive after the diver reaches full depth.
        if (bossActive)
        {
            bossSprite.update();
            if (bossFirst)
            {
                // With bossDx -8 from screenWidth + 26 the boss needs 19 ticks on a 240-px screen
                // to reach the centre; meanwhile bossY grows by 8, 7, ... 1, ending 36 px lower at
                // 116.
                if (bossX <= screenWidth >> 1)
                {
                    bossFirst = false;
                    bossX = screenWidth >> 1;
                    if (surfaced)
                    {
                        bossSprite.setAnim(1, 0);
                    }
                    else
                    {
                        bossSprite.setAnim(2, 0);
                    }
                }
                else
                {
                    bossX += bossDx;
                    bossY += bossDy;
                }
            }
            // bossDy is lowered after the move, so the first move uses 8; once it reaches 0 it
            // stays 0.
            bossDy = bossDy <= 0 ? 0 : bossDy + bossMoveY;
            // Each time the boss sequence ends, penalty drops by one; from 2 it replays from frame
            // 5 twice, and the third end closes the dive.
            if (bossSprite.animId > 0 && bossSprite.finished)
            {
                penalty--;
                if (penalty < 0)
                {
                    awaitingRound = true;
                    pendingReset = true;
                    lowerBubbles();
                    state = stateAward;
                    showAward(4);
                }
                else
                {
                    // Going back to frame 5 replays only the tail of the sequence.
                    bossSprite.frame = 5;
                }
            }
        }
    }

    /**
     * Replays one logged row when the tick count reaches its logged tick: the delay is restored
     * and the diver released, so the replay follows the play timing.
     */
    private void syncRecord()
    {
        try
        {
            // Entries are matched in order; an entry whose tick is never reached stops all later
            // ones, and any index error is caught and printed.
            if (records[recordCount][0] == tick)
            {
                if (records[recordCount][1] != -1)
                {
                    delay = records[recordCount][1];
                    jingSprite.stopped = false;
                    // The check is made before recordCount rises, so it applies to the entry at
                    // index 15 or later.
                    if (recordCount >= 15)
                    {
                        outOfAir = true;
                    }
                }
                recordCount++;
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Looks for a medal slot holding awardId with uses left; if one is found its localized text is
     * shown, the current state saved and the award prompt (state 5) opened, otherwise the state
     * set by the caller stays.
     */
    private void showAward(int awardId)
    {
        String msg = null;
        int i = 0;
        int lineH = GraphicsUtil.font.getHeight() + 1;
        int x = 6;
        // The text area sits 20 px above the bottom, two lines high, and is drawn 6 px lower
        // still.
        int y = screenHeight - 2 * lineH - 20;
        int w = screenWidth - 12;
        int h = 2 * lineH;
        while (i < game.medalSlots.length)
        {
            if (game.medalSlots[i][0] == awardId && game.medalSlots[i][1] > 0)
            {
                game.selectedSlot = i;
                msg = new StringBuffer().append(awardKey).append(awardId).toString();
                GraphicsUtil.setAreaAndColor(x, y + 6, w, h, 255, 0, 6892032);
                GraphicsUtil.setTextWithIndent(Strings.localize(msg), false);
                savedState = state;
                state = stateRecord;
                return;
            }
            else
            {
                i++;
            }
        }
    }

    /**
     * Moves the diver through run-up, countdown and fall in 1/256-px units, then ends the dive on
     * reaching full depth.
     */
    private void updateHeight()
    {
        // The run-up stops at half the screen width; at 8 px per tick a 240-px screen takes 15
        // ticks, moving drawX from 240 to 120.
        if (sunkPos < screenWidth << 7)
        {
            sunkPos += velocity;
            if (sunkPos >= screenWidth << 7)
            {
                flashCounter = 36;
            }
        }
        // 36 countdown ticks follow the run-up; at 0 the fall begins in sequence 2.
        if (flashCounter > 0)
        {
            flashCounter--;
            if (flashCounter == 0)
            {
                diving = true;
                finished = true;
                underwater = true;
                jingSprite.setAnim(2, 0);
            }
        }
        if (!diving)
        {
            return;
        }
        // At the cap the dive ends once: diving is cleared, so later calls return early above.
        if (depth >= 371200)
        {
            depth = 371200;
            jingSprite.setAnim(5, 0);
            if (currentCell < 0)
            {
                surfaced = true;
            }
            else
            {
                surfaced = false;
            }
            // In a replay awaitingRound is still set, so the boss does not appear and the shown
            // dive count is not raised again.
            if (!awaitingRound)
            {
                bossActive = true;
                bossFirst = true;
                bossSprite.setAnim(0, 0);
                awardCount++;
            }
            diving = false;
            game.canAdvance = true;
        }
        else
        {
            depth += gravity;
        }
        // The shift binds looser than the subtraction, so this compares depth with (1480 -
        // screenHeight) in pixels; on a 320-px screen that is 1160.
        if (depth >= 1480 - screenHeight << 8)
        {
            sunk = true;
            underwater = false;
        }
        // Depth changes before gravity grows, so from -1536 the diver rises 6, 5, 4, 3, 2, 1 px,
        // peaks 21 px up after six ticks, then falls faster until the 10 px per tick cap.
        if (!awardActive)
        {
            gravity = gravity >= 2560 ? 2560 : gravity + accelX;
        }
    }

    /**
     * Keeps the diver at screen y 100 by scrolling with the fall, stopping at the bottom of the
     * 1580-px world.
     */
    private void updateCamera()
    {
        // The startY terms cancel, so the camera follows only while depth is zero or more; while
        // the diver is above the start the camera keeps its last value.
        if ((depth >> 8) + startY >= startY)
        {
            cameraY = (depth >> 8) + startY - startY;
            if (cameraY > 1580 - screenHeight)
            {
                cameraY = 1580 - screenHeight;
            }
        }
    }

    /**
     * True when a strip of height h starting at y overlaps rows 0 to screenHeight.
     */
    private boolean isVisible(int y, int h)
    {
        if (y >= -h && y <= screenHeight)
        {
            return true;
        }
        return false;
    }

    /**
     * Loads one batch of images per loading count, 1, 3, 5 or 7; other counts load nothing, and an
     * image already present is kept.
     */
    private void loadImages()
    {
        try
        {
            switch (game.count)
            {
                case 1:
                    if (skyImage == null)
                    {
                        skyImage = Image.createImage(screenWidth, screenHeight);
                    }
                    if (startImage == null)
                    {
                        startImage = Image.createImage("/wgtstart.png");
                    }
                    if (startNumImage == null)
                    {
                        startNumImage = Image.createImage("/wgtstartnum.png");
                    }
                    if (timeNumImage == null)
                    {
                        timeNumImage = Image.createImage("/archery/timenum.png");
                    }
                    if (starImage == null)
                    {
                        starImage = Image.createImage("/star0.png");
                    }
                    break;
                case 3:
                    if (star1Image == null)
                    {
                        star1Image = Image.createImage("/star1.png");
                    }
                    if (star2Image == null)
                    {
                        star2Image = Image.createImage("/star2.png");
                    }
                    if (directionImage == null)
                    {
                        directionImage = Image.createImage("/direction.png");
                    }
                    if (pointImage == null)
                    {
                        pointImage = Image.createImage("/point.png");
                    }
                    if (poolImage == null)
                    {
                        poolImage = Image.createImage("/pool.png");
                    }
                    break;
                case 5:
                    if (frameImage == null)
                    {
                        frameImage = Image.createImage("/selframe.png");
                    }
                    if (viewerImage == null)
                    {
                        viewerImage = Image.createImage("/viewer.png");
                    }
                    if (largeNumImage == null)
                    {
                        largeNumImage = Image.createImage("/largenum.png");
                    }
                    if (redLightImage == null)
                    {
                        redLightImage = Image.createImage("/wgtredlight.png");
                    }
                    if (starImage2 == null)
                    {
                        starImage2 = Image.createImage("/star.png");
                    }
                    break;
                case 7:
                    if (tigerImage == null)
                    {
                        tigerImage = Image.createImage("/tiger3.png");
                    }
                    if (jingImage == null)
                    {
                        jingImage = Image.createImage("/jing.png");
                    }
                    break;
            }
        }
        catch (Exception e)
        {
            System.out.println("loadDivingRes() error!");
        }
    }

    /**
     * Drops eleven image references; the countdown, sky and star images are kept, so loadImages
     * finds them and does not load them again.
     */
    private void releaseImages()
    {
        if (timeNumImage != null)
        {
            timeNumImage = null;
        }
        if (directionImage != null)
        {
            directionImage = null;
        }
        if (pointImage != null)
        {
            pointImage = null;
        }
        if (poolImage != null)
        {
            poolImage = null;
        }
        if (frameImage != null)
        {
            frameImage = null;
        }
        if (viewerImage != null)
        {
            viewerImage = null;
        }
        if (largeNumImage != null)
        {
            largeNumImage = null;
        }
        if (redLightImage != null)
        {
            redLightImage = null;
        }
        if (starImage2 != null)
        {
            starImage2 = null;
        }
        if (tigerImage != null)
        {
            tigerImage = null;
        }
        if (jingImage != null)
        {
            jingImage = null;
        }
    }

    /**
     * Tiles the sky image down the screen and draws the pool image with its bottom edge at world y
     * 1580.
     */
    private void drawWater(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        int y = 0;
        int x = 0;
        int y2 = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        // The sky moves at a tenth of the camera's speed; with cameraY 500 it starts at y -50 and
        // is repeated every image height until past the screen.
        y = -cameraY / 10;
        x = skyImage.getWidth();
        clipHeight = skyImage.getHeight();
        while (y <= screenHeight)
        {
            if (isVisible(y, clipHeight))
            {
                g.drawImage(skyImage, y2, y, Graphics.LEFT | Graphics.TOP);
            }
            y += clipHeight;
        }
        x = 0;
        y = 1580 - cameraY;
        clipWidth = poolImage.getWidth();
        clipHeight = poolImage.getHeight();
        if (isVisible(y - clipHeight, clipHeight))
        {
            // The pool image sits with its bottom edge at world y 1580.
            g.drawImage(poolImage, x, y, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Draws spectators, then the diver, then the bottom 30 rows of the pool image over them, then
     * the boss and its score on top.
     */
    private void drawPool(Graphics g)
    {
        int x = 0;
        int y = 0;
        int cx = 0;
        int cy = 0;
        int w = poolImage.getWidth();
        int h = poolImage.getHeight();
        int px = 0;
        int py = 1580 - h - cameraY;
        drawDivers(g, laneOrder, lanePositions);
        jingSprite.draw(g, drawX, drawY, false, false);
        if (isVisible(py, h))
        {
            // Only the lowest 30 px of the pool image are redrawn here, so the diver shows behind
            // that strip.
            g.setClip(0, py + h - 30, screenWidth, 30);
            g.drawImage(poolImage, 0, py, Graphics.LEFT | Graphics.TOP);
        }
        if (bossActive)
        {
            bossSprite.draw(g, bossX, bossY, false, false);
        }
        if (bossActive)
        {
            drawCount(g);
        }
    }

    /**
     * Draws each visible cell as a 25-px frame around a 21-px filled square with an 18-px icon
     * from directionImage, then the pointer.
     */
    private void drawBubbleCells(Graphics g)
    {
        if (sunk)
        {
            return;
        }
        for (int i = 0; i < bubbles.length; i++)
        {
            for (int j = 0; j < bubbles[i].length; j++)
            {
                if (isVisible(bubbles[i][j][2], 25))
                {
                    // directionImage frames are 18 px wide: frame 0 is shown for waiting cells of
                    // later rows, frame 2k + 1 for code k in the active row, and frame 2k + 2 for
                    // a hit cell.
                    if (bubbles[i][j][0] == 0)
                    {
                        g.setClip(12 + j * 28 + 2, bubbles[i][j][2] + 2, 21, 21);
                        g.setColor(-1);
                        g.fillRect(12 + j * 28 + 2, bubbles[i][j][2] + 2, 21, 21);
                        g.setClip(12 + j * 28, bubbles[i][j][2], 25, 25);
                        g.drawImage(frameImage, 12 + j * 28, bubbles[i][j][2], Graphics.LEFT | Graphics.TOP);
                        // For code 2 in the active row the image is shifted 5 frames, 90 px, left.
                        if (currentCell == i)
                        {
                            g.setClip(16 + j * 28, bubbles[i][j][2] + 3, 18, 19);
                            g.drawImage(directionImage, 16 + j * 28 - (2 * bubbles[i][j][1] + 1) * 18, bubbles[i][j][2] + 3, Graphics.LEFT | Graphics.TOP);
                        }
                        else
                        {
                            g.setClip(16 + j * 28, bubbles[i][j][2] + 3, 18, 19);
                            g.drawImage(directionImage, 16 + j * 28, bubbles[i][j][2] + 3, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    else
                    {
                        g.setClip(12 + j * 28 + 2, bubbles[i][j][2] + 2, 21, 21);
                        g.setColor(10816677);
                        g.fillRect(12 + j * 28 + 2, bubbles[i][j][2] + 2, 21, 21);
                        g.setClip(12 + j * 28, bubbles[i][j][2], 25, 25);
                        g.drawImage(frameImage, 12 + j * 28, bubbles[i][j][2], Graphics.LEFT | Graphics.TOP);
                        g.setClip(16 + j * 28, bubbles[i][j][2] + 3, 18, 19);
                        g.drawImage(directionImage, 16 + j * 28 - 2 * (bubbles[i][j][1] + 1) * 18, bubbles[i][j][2] + 3, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        // The pointer is centred on y 222, next to the 208 line where rows stop.
        g.drawImage(pointImage, 1, 222, Graphics.LEFT | Graphics.VCENTER);
    }

    /**
     * Lists the score of each finished dive down the right side, 15 px apart, starting 190 px
     * above the bottom.
     */
    private void drawTimer(Graphics g)
    {
        int cx = screenWidth - 10;
        int cy = screenHeight - 190;
        int digitWidth = 8;
        int step = 15;
        for (int i = 0; i < awardCount; i++)
        {
            game.drawScore(g, timeNumImage, 12, cx, cy + step * i, digitWidth, scores[i], 1);
        }
    }

    /**
     * Shows the latest dive's score large at the top centre while the boss is active, except in
     * states 2 and 5.
     */
    private void drawCount(Graphics g)
    {
        if (awardCount <= 0)
        {
            return;
        }
        if (state == 2 || state == 5)
        {
        }
        else
        {
            // Skipping every fourth frame makes the score blink.
            if (frame % 4 == 0)
            {
                return;
            }
            int cx = screenWidth >> 1;
            game.drawScore(g, largeNumImage, 11, cx, 30, 18, scores[awardCount - 1], 0);
        }
    }

    /**
     * Replay overlay: a blinking red light and the localized skip text at the bottom, plus the
     * localized record text at the top left.
     */
    private void drawRecord(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(GraphicsUtil.font);
        // skipBlink cycles in 8 ticks, and the light and skip text show for the first 4 of each
        // cycle.
        if (skipBlink % 8 / 4 == 0)
        {
            g.drawImage(redLightImage, 10, 10, Graphics.LEFT | Graphics.TOP);
            label = new StringBuffer().append(Strings.localize("skip")).toString();
            // Each label is drawn four times in white at 1-px offsets and once in black on top,
            // giving it an outline.
            g.setColor(-1);
            g.drawString(label, (screenWidth >> 1) + 1, screenHeight - 14, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString(label, screenWidth >> 1, screenHeight - 14 + 1, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString(label, (screenWidth >> 1) - 1, screenHeight - 14, Graphics.HCENTER | Graphics.BOTTOM);
            g.drawString(label, screenWidth >> 1, screenHeight - 14 - 1, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(0);
            g.drawString(label, screenWidth >> 1, screenHeight - 14, Graphics.HCENTER | Graphics.BOTTOM);
        }
        int cx = 20;
        int cy = 8;
        g.setColor(-1);
        g.drawString(Strings.localize("record"), cx - 1, cy, Graphics.LEFT | Graphics.TOP);
        g.drawString(Strings.localize("record"), cx, cy - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(Strings.localize("record"), cx + 1, cy, Graphics.LEFT | Graphics.TOP);
        g.drawString(Strings.localize("record"), cx, cy + 1, Graphics.LEFT | Graphics.TOP);
        g.setColor(0);
        g.drawString(Strings.localize("record"), cx, cy, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws each spectator from viewerImage, alternating between two crops of its row every five
     * frames.
     */
    private void drawDivers(Graphics g, byte order[], short positions[][])
    {
        int i = 0;
        // mode is 0 for frames 0 to 4 of each 10 and 1 for frames 5 to 9; it picks the first or
        // second triple of the laneTable row.
        int mode = frame % 10 / 5;
        int cx = 0;
        int cy = 0;
        for (int i2 = 0; i2 < order.length; i2++)
        {
            i = order[i2];
            cx = positions[i2][0] + 35;
            cy = 1435 - cameraY - positions[i2][1];
            // For the first spectator, laneTable[4] in mode 0 clips 44 px from x 55, and the image
            // is drawn at 55 - 237 so its column 237 lands at the clip's left edge.
            g.setClip(cx + laneTable[i][3 * mode + 2], cy, laneTable[i][3 * mode + 1], 60);
            if (isVisible(cy, 58))
            {
                g.drawImage(viewerImage, cx + laneTable[i][3 * mode + 2] - laneTable[i][3 * mode], cy, Graphics.LEFT | Graphics.TOP);
            }
        }

    }
}
