/*
 * Runs a three-lane rowing race as a scene driven by SportsCanvas: update advances a byte state
 * machine once per frame, render draws whatever the current state shows, and handleInput and
 * onInput switch between states. During loading, image groups load over successive canvas counts
 * and the race is built. The boats then move to the start line, a lamp countdown runs, and the
 * player's speed follows a timing slider whose well-timed presses raise a level, while the two
 * computer boats speed up at random. Positions and speeds share 8-bit fixed point, and the race
 * clock is stamped into laneRank as each boat crosses the finish. Once all boats clear the end,
 * the results and the award states follow. Awards taken from canvas.medalSlots can give a timed
 * speed boost or rework the player's time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Keeps all race state in instance fields, while the canvas holds the shared counters and flags
 * (count, keyCode, medalSlots and more) that this scene reads and writes directly.
 */
public class RowingScene implements Scene {


    private SportsCanvas canvas = null;

    private final int screenWidth = SportsCanvas.screenWidth;
    private final int screenHeight = SportsCanvas.screenHeight;

    
    /**
     * Current state: 0 loading, 1 race, 4 results, 5 award picker, 6 in-race menu, 7 page drawn
     * over tigerImage, 8 time rework, 9 footer prompt. It starts at 1, but reset sets it to 0 so
     * loading runs first.
     */
    private byte state = 1;

    /**
     * These final bytes have constant initializers, so they are compile-time constants, which lets
     * them serve as case labels in the switches below; states 2 and 3 have no case anywhere.
     */
    private final byte byteZero = 0;
    private final byte byteOne = 1;
    private final byte byteTwo = 2;
    private final byte byteThree = 3;
    private final byte byteFour = 4;
    private final byte byteFive = 5;
    private final byte byteSix = 6;
    private final byte byteSeven = 7;
    private final byte byteEight = 8;
    private final byte byteNine = 9;    

    


    /**
     * Images start null and loadImages fills them in groups during state 0; releaseImages drops
     * them all again when the scene is left.
     */
    Image waterImage = null;
    Image buoyImage = null;        
    Image signBackground = null;
    Image signFrame = null;
    Image signBar = null;
    Image trackLineImage = null;
    Image largeNumberImage = null;
    Image lampBackground = null;
    Image bigLampImage = null;
    Image timeNumberImage = null;
    Image starImage = null;
    Image upperCloudImage = null;
    Image lowerCloudImage = null;
    Image upperCloudShadow = null;
    Image lowerCloudShadow = null;    
    Image tigerImage = null;
    Image rowingImage = null;
    
    /**
     * Incremented on every update call in every state; it times the countdown, the water and buoy
     * animation and the lane-number blink.
     */
    int frameCount = 0;             
    /**
     * frameCount value when the countdown began; the race starts once more than 60 frames have
     * passed, and drawLamp lights one lamp per 20 frames.
     */
    int countdownStartFrame = 0;   
    
    int buoyStartX = 75;
    int buoyStartY = 0;           
    /**
     * Also the gap between the lanes in laneX.
     */
    int buoySpacing = 85;         
    int initialPadding = 50;      
    /**
     * Top of the view in world pixels, with world y growing along the course; updateCamera keeps
     * it between 0 and finishY - screenHeight + 60.
     */
    int cameraY = 0;            

    /**
     * The finish line is drawn at finishY, but boats finish at startY + finishY = 6700 pixels of
     * progress, and the race ends once all of them are past 6900.
     */
    int finishY  = 6600;   
    int startY  = 100;     
    /**
     * Lane centres: the middle lane sits at half the screen width and the outer lanes 85 pixels
     * either side. Lane 1 belongs to the player.
     */
    int[] laneX = { (screenWidth >> 1) - buoySpacing, screenWidth >> 1, (screenWidth >> 1) + buoySpacing };
    // lane positions and speeds are fixed point with 8 fraction bits
    int[] laneProgress = { 0, 0, 0 };  
    int playerLane = 1;               
    /**
     * Added to the camera target so the player's boat sits 50 pixels below the screen centre.
     */
    int cameraBias  = -50;                 
   
    /**
     * Per-frame progress added to each lane in 8.8 fixed point, where 256 means one pixel per
     * frame.
     */
    int[] laneSpeed = { 0, 0, 0 };               
    /**
     * minSpeed 2304 is 9 pixels per frame and maxSpeed 2560 is 10; computer lanes get a cap near
     * minSpeed, while the player's cap stays at maxSpeed.
     */
    final int minSpeed = 2304;    
    final int maxSpeed = 2560;    
    int[] laneMaxSpeed = { minSpeed, maxSpeed, minSpeed };

    /**
     * Player speed at slider level 0, which is 5 pixels per frame; savedSpeed and boostSpeed hold
     * the speed before and during the kind-5 award boost.
     */
    int baseSpeed = 1280;        
    int savedSpeed = 0;             
    int boostSpeed = 0;
    /**
     * countdownActive covers the lamp frames between all boats reaching the start and startRace;
     * boosting makes the player use boostSpeed.
     */
    boolean raceStarted = false;    
    boolean countdownActive = false;
    boolean boosting = false;        
   
    /**
     * One sprite per lane, created once by createRowers and kept across races.
     */
    AnimSprite[] rowers = null;   
   
    /**
     * Slider position in 8.8 fixed point: it starts at x 88 on a sign drawn at y 240, gains
     * sliderFriction plus 30 per level of velocity each frame, and wraps back after passing the
     * sign's right edge.
     */
    int sliderStartX = 22528;        
    int sliderX = sliderStartX;                
    int sliderY = 61440;                        
    int sliderVelocity = 0;           
    int sliderFriction  = 80;       
    /**
     * sliderLevel runs 0..5 and moves the player's speed from baseSpeed toward the lane cap in
     * steps of one fifth.
     */
    int sliderLevel = 0;            
    final int maxSliderLevel = 5;
   
    /**
     * Finish times per lane, copied from boostTimer when each boat first crosses the line; 0 means
     * not finished. Index 3 gets a weighted average once all boats are done.
     */
    int[] laneRank = { 0, 0, 0, 0 }; 
    /**
     * Player's finish time, saved when the race ends; state 8 randomizes laneRank[playerLane]
     * around it.
     */
    int playerStartProgress = 0;    
    /**
     * Serves as the race clock: resetRace sets it to 0, each race frame adds 10 until everyone is
     * done, and drawScore shows it before it is stamped into laneRank.
     */
    int boostTimer = 9;               
    boolean showSign = false;       
    /**
     * Twenty star particles of seven ints each: x and y in 8.8, x and y velocity, an age counter,
     * gravity added to the y velocity, and a frame index 0..2. A slot whose x and y are both -1 is
     * free.
     */
    int[][] stars = new int[20][7];  
    /**
     * Per cloud: style 0 or 1, screen x and world y; createClouds rebuilds the array on every race
     * reset.
     */
    int[][] clouds = null; 
   
    /**
     * Frames left on a boost: applyAward sets it to 100, updateBoost lowers it each race frame,
     * and it is forced to -1 when the player finishes. While it is 0 or more, the award picker
     * goes straight back to the race.
     */
    private int awardTimer = 0;       
    private boolean boostFlag = false;

    /**
     * True from the race start until the player crosses the finish; '*' opens the award picker
     * only while it is set.
     */
    private boolean awaitingInput = false;
   
    /**
     * Localization keys for the status bar, indexed by a medal slot's kind; index 11 stands for an
     * empty slot, so slot kinds must stay within 0..11.
     */
    private final String[] animationNames = { "rowing0", "rowing1", "rowing2",
                                            "rowing3", "rowing4", "rowing5",
                                            "rowing6", "rowing7", "rowing8",
                                            "rowing9", "rowing10", "rowing11" };   

    /**
     * showAward appends the award number to this prefix, giving use_award10 for award 10.
     */
    private final String awardKeyPrefix = "use_award";
    
    /**
     * State to resume after the menu (6), the footer prompt (9) or the time rework (8); onInput
     * action 0 and the end of state 8 restore it.
     */
    private byte returnState = -1;

    public RowingScene(SportsCanvas canvas) {
        this.canvas          = canvas;     
    }


    /**
     * Does nothing until canvas.sceneChanged is set, which handleInput does in state 4. It then
     * drops this scene's images, hands over to the menu scene at row 0 and stops the music.
     */
    public void enter() {
        if(canvas.sceneChanged) {       
            releaseImages();
            canvas.sceneChanged = false;
            canvas.releaseScene(SportsCanvas.ROWING_SCENE);                
            canvas.createScene(SportsCanvas.MENU_SCENE);
            canvas.sceneId      = SportsCanvas.MENU_SCENE;
            canvas.menuRow   = 0;                                 
            canvas.stopMusic();               
            releaseImages();                    
        }
    }

    /**
     * Prepares a new visit: it sets the canvas frame delay to 60, flags the ranks for recording
     * and restarts at the loading state.
     */
    public void reset() {
        canvas.frameDelay      = 60;               
        canvas.rankChanged      = true;                        
        state = byteZero;                                
    }

    public void update() {
        frameCount++; 
        switch(state) {  
            case byteZero:
                // loadImages acts only when count equals 1, 3, 5 or 7, so the image groups load on
                // separate frames.
                canvas.advanceCount();               
                canvas.resultView.update();                                                                               
                loadImages();
               
                // Thresholds are checked from highest to lowest, so one branch runs per frame:
                // from 17 the race state begins, at 15 and 16 the music call repeats each frame,
                // and from 8 to 14 lastAction steps through the setup actions.
                if(canvas.count >= 17)
                {
                    canvas.count = 0;
                    canvas.lastAction = -1;
                    state = byteOne;
                } else if(canvas.count >= 15) {
                    canvas.musicTrack = 2;
                    canvas.musicLoop = -1;
                    canvas.playMusic();
                } else if(canvas.count >= 8) {
                    // Action 0 starts result-view animation 1, action 2 builds the race and action
                    // 11 sets the animation back to 0.
                    if(++canvas.lastAction == 0) {
                        canvas.resultView.setAnim(1, 0);                        
                    } else if(canvas.lastAction == 1) {
                    } else if(canvas.lastAction == 2) {
                        // createRowers must run before resetRace, because the reset indexes
                        // rowers and touches each sprite. It also needs rowingImage, which loads
                        // at count 7.
                        createRowers();
                        clearStars();
                        resetRace();
                    } else if(canvas.lastAction == 11)
                        canvas.resultView.setAnim(0, 0);
                }
                break;
            case byteOne:
                // Before the start, boats advance to the start line one at a time at 1024 (4
                // pixels) per frame; the lowest lane not yet there moves, and the break lets only
                // one boat move per frame.
                if(!raceStarted && !countdownActive) { 
                    int allReady = 1;
                    int lane = 0;
                    // move the boats one at a time up to the start line
                    while(lane < rowers.length)         
                    {
                        if((laneProgress[lane]>>8) < startY)
                        {
                            allReady = 0;                   
                            laneProgress[lane] += 1024;   
                            // The clamp stops the boat exactly on startY; the countdown begins on
                            // the first frame where no lane needed to move.
                            if((laneProgress[lane]>>8) > startY)  
                                laneProgress[lane] = startY << 8;
                            break;
                        }
                        lane++;
                    }
                    if(allReady > 0) {
                        countdownActive = true;   
                        countdownStartFrame = frameCount;
                    }
                }
                // The race starts more than 60 frames after the countdown began, by which point
                // drawLamp has lit all three lamps.
                if(countdownActive  && (frameCount - countdownStartFrame) > 60) {
                    startRace();
                }
                if(raceStarted) {
                    // Computer lanes gain 50..99 per frame until they reach their cap, so they can
                    // overshoot it by up to 99. The player's speed is recomputed from sliderLevel
                    // each frame, for example level 2 gives 1280 + 2*1280/5 = 1792 (7 pixels per
                    // frame), unless a boost holds it at boostSpeed.
                    for(int lane = 0; lane < rowers.length; lane++) {                    
                        if(lane != playerLane)    
                        {
                            if(laneSpeed[lane] < laneMaxSpeed[lane])
                                laneSpeed[lane] += Math.abs(canvas.random.nextInt()%50) + 50;                            
                        } else if(!boosting) {
                            laneSpeed[lane] = baseSpeed + ((sliderLevel * (laneMaxSpeed[lane] - baseSpeed)) / 5);                            
                        } else laneSpeed[lane] = boostSpeed;
                        laneProgress[lane] += laneSpeed[lane];
                        // Only the first crossing of startY + finishY stamps the clock, so later
                        // frames keep the finish time.
                        if((laneProgress[lane]>>8) >= (startY + finishY) && laneRank[lane] == 0)
                            laneRank[lane] = boostTimer;
                        
                        // Once the player is over the line, the sign and the award access end, and
                        // awardTimer goes to -1 so the next updateBoost ends any running boost.
                        if((laneProgress[playerLane]>>8) >= (startY + finishY))
                        {
                            showSign = false;   
                            awaitingInput = false;
                            awardTimer = -1;
                        }
                    }
                    // The slider moves only while the race runs.
                    updateSlider();
                }
                if(rowers != null)
                {
                    for(int lane = 0; lane < rowers.length; lane++)
                        rowers[lane].update();
                }
                // Stars keep moving in every state-1 frame, including before the start.
                updateStars();
                // When every boat is 200 pixels past the line, this keeps the player's time,
                // averages the lanes into laneRank[3] and moves to the results, offering award 10
                // if the player holds one.
                if(allRowersFinished()) {
                    playerStartProgress = laneRank[playerLane];     
                   
                    // The middle lane weighs half: times 3000, 2800 and 3200 give (3000+3200)>>1 =
                    // 3100, then (3100+2800)>>1 = 2950.
                    laneRank[3] = (laneRank[0] + laneRank[2]) >> 1;
                    laneRank[3] = (laneRank[3] + laneRank[1]) >> 1;
                    state = byteFour;
                    // state is set to 4 before this call, so showAward records 4 as returnState
                    // when it jumps to the footer state.
                    showAward(10);             
                } else if(raceStarted) boostTimer += 10;       
                // The camera and the boost run in every state-1 frame, including the approach and
                // the countdown.
                updateCamera(false);             
                updateBoost();
                break;
            case byteFour:
                // Results state: the canvas tick drives its animation, and the times, index 3
                // included, are recorded while canvas.rankChanged is set.
                canvas.animTick++;
                if(canvas.rankChanged)
                    canvas.recordResults(laneRank, false);
                break;
            case byteFive:
                // Award picker: slideFrames counts while the award animation plays, and once it is
                // above 0 and animating is false, the chosen award is applied.
                if(canvas.animating)
                    canvas.slideFrames++;
                if(canvas.showMedals)
                    canvas.highlightPos++;
               
                if((canvas.slideFrames > 0) && !canvas.animating) {
                    applyAward();                 
                    canvas.canAdvance = true;
                }
                break;
            case byteEight:
                // Time rework: on frames 10..39 the player's time becomes playerStartProgress plus
                // a random offset of -499..499, the value set on frame 39 stays, and after frame
                // 70 the counter resets and the saved state resumes.
                canvas.pendingCount++;
                if(canvas.pendingCount < 10) break;
                if(canvas.pendingCount < 40) {
                    laneRank[playerLane] = playerStartProgress + ((canvas.random.nextInt()%500));
                } else if(canvas.pendingCount > 70) {
                    canvas.pendingCount = 0;
                    state = returnState;                    
                }
                break;
            default:
                break;
        }
    }

    public void render(Graphics g)
    {
        // States 1, 5, 6 and 8 share the race backdrop, boats and clouds and add their own layers
        // on top.
        switch(state) {
            case byteZero:
                canvas.renderLoadingBar(g);
                break;
            case byteOne:
                // Race layer order: water, buoys and lines, boats, lamp, clock, stars, clouds,
                // then the slider sign and OK button on top.
                drawBackground(g);
                drawRowers(g, cameraY);
                drawLamp(g);
                drawScore(g);
                drawStars(g);
                drawClouds(g);
                drawSign(g);
                canvas.renderOkButton(g, false);
                break;
            case byteFour:
                canvas.renderHiScore(g, 5);                
                break;
            case byteFive:
                drawBackground(g);
                drawRowers(g, cameraY);
                drawClouds(g);
                canvas.renderMedalBar(g);
                canvas.renderCurtain(g);
                break;
            case byteSix:
                drawBackground(g);
                drawRowers(g, cameraY);
                drawClouds(g);
                canvas.renderMenuList(g, tigerImage, 0x91E7FF);
                canvas.renderBackButton(g, false);
                break;
            case byteSeven:                
                canvas.renderBackground(g, tigerImage);
                canvas.renderBackButton(g, false);
                break;
            case byteEight:
                drawBackground(g);
                drawRowers(g, cameraY);
                drawClouds(g);
                // The time stays visible until frame 40 of the rework, then blinks, hidden on
                // every fourth frame.
                if(canvas.pendingCount < 40)
                    canvas.drawTimeDigits(g, timeNumberImage, 12, (screenWidth >> 1) - 28, screenHeight >> 1, 8, laneRank[playerLane]);
                else if(canvas.pendingCount % 4 != 0)
                    canvas.drawTimeDigits(g, timeNumberImage, 12, (screenWidth >> 1) - 28, screenHeight >> 1, 8, laneRank[playerLane]);
                break;
            case byteNine:
                canvas.renderFooter(g, -1);
                break;

            default:
                break;
         }                            
    }

    /**
     * Sets the three lanes back before the start with zero progress and times, restores the start
     * animations, resets the slider, clock and flags, snaps the camera and builds new clouds.
     * laneRank[3] is not cleared here.
     */
    private void resetRace() {
        try {
            for(int lane = 0; lane < rowers.length; lane++) {
                laneProgress[lane] = 0;
                laneRank[lane] = 0;
                if(lane == playerLane) {
                    rowers[lane].setAnim(0, 0);
                } else {
                    rowers[lane].setAnim(2, 0);
                }
            }
            sliderX = sliderStartX;
            sliderVelocity = 0;
            sliderFriction = 80;
            sliderLevel = 0;
            boostTimer = 0;
            raceStarted = false;
            showSign = false;
            // With all progress at 0 the camera target is negative, so the snap clamps cameraY to
            // 0.
            updateCamera(true);
            createClouds();          
        } catch (Exception e) {
            System.out.println("resetRace()   "+e);
        }
    }

    private void createClouds() {
        // Cloud count follows the course length: (6600 - 208) / 150 = 42 clouds, spaced 150 world
        // pixels apart starting one screen height down.
        int cloudCount = (finishY - 208) / 150;
        clouds = new int[cloudCount][3];
        for(int c = 0; c < cloudCount; c++) {
            // The absolute value of a number in -9..9, divided by 5, gives style 0 for 0..4 and 1
            // for 5..9.
            clouds[c][0] = Math.abs(canvas.random.nextInt()%10) / 5;     
            // x ranges over -49..149, because % keeps the sign of nextInt.
            clouds[c][1] = (canvas.random.nextInt()%100) + 50;      
            clouds[c][2] = screenHeight + c * 150;
        }
    }

    private void drawScore(Graphics g) {
        // Shows the race clock near the bottom right.
        canvas.drawTimeDigits(g, timeNumberImage, 12, screenWidth - 90, screenHeight - 20, 10, boostTimer);
    }

    /**
     * Ends the countdown, opens the sign and the award access, resets the speeds and switches the
     * boats to their rowing animations.
     */
    private void startRace() {
        countdownActive = false;              
        raceStarted = true;         
        showSign = true;              
        awaitingInput = true;      
        resetLaneSpeeds();            
        if(rowers != null)
        {
            for(int lane = 0; lane < rowers.length; lane++) {
                if(lane == playerLane)
                    rowers[lane].setAnim(1, 0);
                else rowers[lane].setAnim(3, 1);
            }
        }
    }

    public void handleInput()
    {
        // Acts on canvas.keyCode according to the current state.
        switch(state) {
            case byteOne:
                if(canvas.keyCode == SportsCanvas.KEY_FIRE || canvas.keyCode == '5') {  
                    // Fire or 5 counts only after the start; every press sends the slider back to
                    // its start with velocity sliderLevel*50.
                    if(raceStarted) {                    
                        // a press while the slider is in the target zone raises the rowing level
                        if(sliderX >= (sliderStartX + 11008) && sliderX <= (sliderStartX + (signBackground.getWidth() << 8))) {
                            sliderLevel++;                            
                            if(sliderLevel > maxSliderLevel) sliderLevel = maxSliderLevel;
                            spawnStars(sliderX, sliderY, 5);
                        } else {
                            // A press before the zone costs one level, down to a minimum of 0.
                            sliderLevel--;
                            if(sliderLevel < 0) sliderLevel = 0;
                         }
                        sliderX = sliderStartX;
                        sliderVelocity = sliderLevel * 50;
                     }
                } else if(canvas.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
                {                                                    
                    // The right soft key opens the in-race menu and saves the race state, so
                    // onInput action 0 can return to it.
                    returnState = state;
                    state = byteSix;
                } else if((canvas.keyCode == '*') && awaitingInput) {                  
                    canvas.highlightPos  = 0;
                    canvas.slideFrames = 0;
                    canvas.slideHold = 0;
                    canvas.selectedSlot = 0;
                    canvas.showMedals = true;                 
                    drawStatusBar();
                    state = byteFive;
                }
                break;
            case byteFour:
                // Leaving the results sets the canvas's next action (4 for a new best, otherwise
                // 1) and raises sceneChanged, which enter then acts on.
                if(canvas.keyCode == SportsCanvas.KEY_SOFT_RIGHT || canvas.keyCode == SportsCanvas.KEY_FIRE) {
                    if(canvas.newBest) canvas.nextAction = 4;
                    else canvas.nextAction = 1;
                    canvas.sceneChanged = true;
                 }
                break;
            case byteSeven:
                if(canvas.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
                    state = byteSix;
                break;
            case byteSix:                
                canvas.handleMenuInput();
                break;
            case byteFive:
                // Left and right cycle through the medal slots with wrap-around and refresh the
                // status text.
                if(canvas.keyCode == SportsCanvas.KEY_LEFT || canvas.keyCode == '4')
                {
                    if(--canvas.selectedSlot < 0)
                        canvas.selectedSlot = canvas.medalSlots.length - 1;
                    drawStatusBar();
                    canvas.highlightPos = 0;
                } else if(canvas.keyCode == SportsCanvas.KEY_RIGHT || canvas.keyCode == '6') {
                    if(++canvas.selectedSlot >= canvas.medalSlots.length)
                        canvas.selectedSlot = 0;
                    drawStatusBar();
                    canvas.highlightPos = 0;
                } else if(canvas.keyCode == SportsCanvas.KEY_FIRE || canvas.keyCode == '5')  
                {
                    // No new award is used while a boost is still running.
                    if(awardTimer >= 0)
                    {
                        state = byteOne;
                    } else if(canvas.medalSlots[canvas.selectedSlot][1] > 0)
                    {
                        canvas.lastSlot = canvas.medalSlots[canvas.selectedSlot][0];
                        // Kinds 4 and 10 or higher go back to the race without spending the slot;
                        // any other kind spends one use, and a slot emptied this way becomes kind
                        // 11 with count 1.
                        if((canvas.lastSlot == 4) || (canvas.lastSlot >= 10)) {
                            state = byteOne;
                        } else {
                            if(--canvas.medalSlots[canvas.selectedSlot][1] <= 0)
                            {
                                canvas.medalSlots[canvas.selectedSlot][0] = 11;
                                canvas.medalSlots[canvas.selectedSlot][1] = 1;
                             }
                            // Starts the award animation; update applies the award once it has
                            // finished.
                            canvas.canAdvance = false;
                            canvas.animating = true;
                        }                                                
                    } else {
                        // A slot with no uses left just closes the picker.
                        canvas.animating = false;
                        state = byteOne;
                    }      
                    canvas.showMedals = false;
                } else if(canvas.keyCode == '*' || canvas.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
                {
                    // '*' or the right soft key closes the picker and cancels any animation.
                    canvas.showMedals = false;
                    canvas.animating = false;
                    state = byteOne;
                }
                break;
            case byteNine:
                canvas.handleResultInput();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the localized name of the selected slot's kind, or entry 11 if the slot is empty, in a
     * box at y 272 two font lines high, shrunk so that it ends at least 5 pixels above the screen
     * bottom.
     */
    private void drawStatusBar() {
        String text;
        if(canvas.medalSlots[canvas.selectedSlot][1] > 0)
        {
            int slot = canvas.medalSlots[canvas.selectedSlot][0];
            text = new StringBuffer().append(Strings.localize(animationNames[slot])).toString();
        } else text = new StringBuffer().append(Strings.localize(animationNames[11])).toString();        
        int fontHeight = GraphicsUtil.font.getHeight() + 1;
        int x = 5;
        int y = 272;
        int width = screenWidth - (x << 1);
        int height = fontHeight << 1;
        if((y + 5) + height > screenHeight)
            height = screenHeight - y - 5;
        GraphicsUtil.setAreaAndColor(x, y, width, height, 0xFF, 0, 0x692A00);                        
        GraphicsUtil.setText(text);
    }

    private void applyAward() {
        // Kind 5 boosts the player to 1.5 times the current speed, for example 2560 becomes 3840
        // (15 pixels per frame), and kind 10 starts the time rework; any other kind leaves the
        // state unchanged.
        switch(canvas.lastSlot) {
            case 5:                
                awardTimer = 100;
                savedSpeed = laneSpeed[playerLane];
                boostSpeed = (laneSpeed[playerLane] * 15) / 10;
                boostFlag = true;
                boosting = true;
                state = byteOne;
                break;
            case 10:
                state = byteEight;
                break;
            default:
                break;
        }
    }

    private void updateBoost() {
        // The first call that takes awardTimer below 0 ends a kind-5 boost by restoring the saved
        // speed and clearing lastSlot, so a boost set to 100 ends on the 101st call.
        --awardTimer;
        if(awardTimer >= 0) return;
        switch(canvas.lastSlot) {
            case 5:
                laneSpeed[playerLane] = savedSpeed;
                boostFlag = false;
                boosting = false;
                canvas.lastSlot = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Finds the first medal slot of the given kind that still has uses, selects it, shows its
     * localized prompt near the screen bottom and switches to the footer state while saving the
     * current one; if no slot matches, nothing changes.
     */
    private void showAward(int award) {
        int fontHeight = GraphicsUtil.font.getHeight() + 1;
        int bgX = 6;
        int bgY = screenHeight - (fontHeight << 1) - 20;
        int bgWidth = screenWidth - (6 << 1);
        int bgHeight = fontHeight << 1;
        for(int slot = 0; slot < canvas.medalSlots.length; slot++)
        {
            if((canvas.medalSlots[slot][0] == award) && (canvas.medalSlots[slot][1] > 0)) {
                canvas.selectedSlot = slot;                            
                String key = new StringBuffer().append(awardKeyPrefix).append(award).toString();                                                   
                GraphicsUtil.setAreaAndColor(bgX, bgY+6, bgWidth, bgHeight, 0xFF, 0, 0x692A00);                        
                GraphicsUtil.setTextWithIndent(Strings.localize(key), false);
                returnState = state;
                state = byteNine;
                break;
            }               
        }
    }

    private boolean allRowersFinished() {
        // Becomes true only after the start, once every lane is at least 200 pixels past the
        // finish at startY + finishY.
        if(!raceStarted) return false;
        boolean allDone = true;
        for(int lane = 0; lane < rowers.length; lane++) {
            if((laneProgress[lane]>>8) < (startY + finishY + 200)) allDone = false;
        }
        return allDone;
    }

    private void clearStars() {
        try {
            // Frees every star slot by setting all seven fields to -1.
            for(int i = 0; i < stars.length; i++) {
                for(int j = 0; j < stars[0].length; j++)                                    
                    stars[i][j] = -1;                               
            }                   
        } catch(Exception e) {
            System.out.println("clearStarInfo()    "+e);
        }
    }

    private void updateStars() {
        // Moves the live stars: gravity is added to the y velocity before the position update, and
        // a star that falls below the screen is freed.
        for(int i = 0; i < stars.length; i++) {
            if(stars[i][0] != -1 || stars[i][1] != -1) {
                stars[i][3] += stars[i][5];
                stars[i][0] += stars[i][2];
                stars[i][1] += stars[i][3];
                stars[i][4]++;                                                
                if((stars[i][1]>>8) > screenHeight)
                    stars[i][0] = stars[i][1] = -1;
            }
        }
    }

    private void spawnStars(int x, int y, int count) {
        // Fills up to count free slots with stars at the given 8.8 position, giving each an x
        // velocity of -1023..1023, a y velocity of -3073..3073 and a random frame 0..2; if every
        // slot is busy, nothing spawns.
        int num = Math.min(count,stars.length);
        for(int i = 0; i < stars.length; i++) {
            if(stars[i][0] == -1 && stars[i][1] == -1) {
                stars[i][0] = x;
                stars[i][1] = y;
                stars[i][2] = canvas.random.nextInt()%1024;
                stars[i][3] = canvas.random.nextInt()%3074;
                stars[i][4] = Math.abs(canvas.random.nextInt()%5);
                stars[i][5] = 256;
                stars[i][6] = Math.abs(canvas.random.nextInt()%3);
                if(--num <= 0) break;
             }
        }
    }

    private void drawStars(Graphics g) {
        try {
            // The star image holds three frames side by side; clipping to one frame's box and
            // shifting the image left by frame times width shows only the chosen frame.
            int width = starImage.getWidth() / 3;
            int height = starImage.getHeight();
            for(int i = 0; i < stars.length; i++) {
                if(stars[i][0] != -1 || stars[i][1] != -1) {
                    int x = (stars[i][0]>>8) - (width >> 1);
                    int y = (stars[i][1]>>8) - (height >> 1);
                    g.setClip(x, y, width, height);
                    g.drawImage(starImage, x - stars[i][6] * width, y, Graphics.LEFT|Graphics.TOP);
                 }
            }
        } catch(RuntimeException e) {
            System.out.println("draw Star ERROR");
        }
    }

    private void drawClouds(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // Draws the clouds whose screen y is between -100 and the screen bottom; style 1 uses the
        // upper cloud images and style 0 the lower ones, each with its shadow 10 pixels left and
        // 50 pixels lower.
        for(int i = 0; i < clouds.length; i++) {
            int x = clouds[i][1];
            int y = clouds[i][2] - cameraY;
            if(y <= screenHeight && y >= -100) {
                if(clouds[i][0] == 1) {                    
                    g.drawImage(upperCloudImage, x, y, Graphics.LEFT|Graphics.TOP);
                    g.drawImage(upperCloudShadow, x - 10, y + 50, Graphics.LEFT|Graphics.TOP);
                } else {
                    g.drawImage(lowerCloudImage, x, y, Graphics.LEFT|Graphics.TOP);
                    g.drawImage(lowerCloudShadow, x - 10, y + 50, Graphics.LEFT|Graphics.TOP);
                }
            }
        }        
    }

    private void updateSlider() {
        // The velocity grows each frame, for example by 80 + 60 = 140 at level 2; reaching the
        // sign's right edge without a press wraps the slider, restarts it at the old level times
        // 50 and then drops one level.
        sliderVelocity += sliderFriction + sliderLevel * 30;
        sliderX += sliderVelocity;
        if(sliderX >= (sliderStartX + (signBackground.getWidth() << 8))) {
            sliderX = sliderStartX;
            sliderVelocity = sliderLevel * 50;
            sliderLevel--;
            if(sliderLevel < 0) sliderLevel = 0;
        }
    }

    private void drawSign(Graphics g) {
        // Draws the sign at the slider start, then the slider frame centred on sliderX at the
        // sign's mid-height, then the top and bottom halves of the bar image above and below the
        // frame, each clipped to half the bar height.
        if(!showSign) return;
        int signX = sliderStartX >> 8;
        int signY = sliderY >> 8;        
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(signBackground, signX, signY, Graphics.LEFT|Graphics.TOP);
        int sliderW = signFrame.getWidth();
        int sliderH = signFrame.getHeight();
        int slidercx = sliderX >> 8;
        int slidercy = signY + (signBackground.getHeight() >> 1);
        int slidertlx = slidercx - (sliderW >> 1);
        int slidertly = slidercy - (sliderH >> 1);
        g.setClip(slidertlx, slidertly, sliderW, sliderH);
        g.drawImage(signFrame, slidertlx, slidertly, Graphics.LEFT|Graphics.TOP);
        int barX = slidertlx + (sliderW >> 1);
        int barW = signBar.getWidth();
        int barH = signBar.getHeight() >> 1;
        int barLeft = barX - (barW >> 1);
        int barTop = slidertly - barH;
        g.setClip(barLeft, barTop, barW, barH);
        g.drawImage(signBar, barLeft, barTop, Graphics.LEFT|Graphics.TOP);
        int barBottom = barTop + barH + signFrame.getHeight();
        g.setClip(barLeft, barBottom, barW, barH);
        g.drawImage(signBar, barLeft, barBottom - barH, Graphics.LEFT|Graphics.TOP);
    }

    private void drawRowers(Graphics g, int cameraY) {
        // Draws each boat whose screen y is at most 110 pixels past the screen bottom. While a
        // boat is still moving to the start, its lane number 1..3 blinks at y 30, shown 4 of every
        // 6 frames, with the outer lanes nudged 2 pixels toward the centre.
        if(rowers != null)
        {                                  
            for(int lane = 0; lane < rowers.length; lane++) {              
                if((laneProgress[lane]>>8) - cameraY <= (screenHeight + 110)) {
                    rowers[lane].draw(g, laneX[lane], (laneProgress[lane]>>8) - cameraY, false, false);
                    if(laneProgress[lane] < (startY <<8) && laneProgress[lane] > 0 && (frameCount % 6) < 4)
                        SportsCanvas.drawNumber(g, laneX[lane] + ((1 - lane) << 1), 30, lane + 1, largeNumberImage, 11, 0, largeNumberImage.getWidth() / 11, 0);
                 }                
            }
        }
    }

    private void createRowers() {
        try {
            // Sprites are created only once and reused across races. resetRace only resets their
            // animations.
            if(rowers == null)
            {
                rowers = new AnimSprite[3];
                for(int lane = 0; lane < rowers.length; lane++)
                {
                    // The player starts with animation 0 and the computer boats with 2, the same
                    // pair resetRace sets.
                    rowers[lane] = new AnimSprite(rowingImage, "rowing/rowing", (byte)-1);    
                    if(lane == playerLane) {
                        rowers[lane].setAnim(0, 0);
                    } else {
                        rowers[lane].setAnim(2, 0);
                     }
                }
            }   
        } catch(Exception e) {
            System.out.println("createPlayer()    "+e);
        }
    }

    private void resetLaneSpeeds() {
        // Every lane restarts at baseSpeed, and each computer cap is redrawn as minSpeed plus
        // -255..255, that is 2049..2559, which is always below maxSpeed.
        for(int lane = 0; lane < rowers.length; lane++)
        {
            laneSpeed[lane] = baseSpeed;
            if(lane != playerLane) {
                laneMaxSpeed[lane] = minSpeed + (canvas.random.nextInt()%256);
             }                
        }
    }

    private void drawLamp(Graphics g) {
        // During the countdown this draws three lamps from frame 0 of the three-frame lamp image,
        // 16 pixels apart, then redraws one lamp with frame 2 for every 20 elapsed frames.
        if(countdownActive) {
            int x = (screenWidth - lampBackground.getWidth()) >> 1;
            int y = 140;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(lampBackground, x, y, Graphics.LEFT|Graphics.TOP);
            int w = bigLampImage.getWidth() / 3;
            int h = bigLampImage.getHeight();
            y += 5;
            x += 5;
            for(int i = 0; i < 3; i++) {
                g.setClip(x + i * 16, y, w, h);
                g.drawImage(bigLampImage, x + i * 16, y, Graphics.LEFT|Graphics.TOP);
            }
            for(int i = 0; i < (frameCount - countdownStartFrame) / 20; i++) {
                g.setClip(x + i * 16, y, w, h);
                g.drawImage(bigLampImage, x + i * 16 - 2 * w, y, Graphics.LEFT|Graphics.TOP);
             }
        }
    }

    private void drawBackground(Graphics g) {
        // Tiles the water, switching every 5 frames between plain tiles from the left and mirrored
        // tiles from the right, and fills with blue if the water image is missing; then it draws
        // the lines and the buoys.
        g.setClip(0, 0, screenWidth, screenHeight);
        int ticks = frameCount / 5;
        if(waterImage == null) {
            g.setColor(255);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            int wx = 0;
            int wy = 0;
            int imgH = waterImage.getHeight();
            int imgW = waterImage.getWidth();           
            // alternate between plain and mirrored tiles to animate the water
            if(ticks % 2 == 0) {
                while(wx < screenWidth) {
                    while(wy < screenHeight) {
                        g.drawImage(waterImage, wx, wy, Graphics.LEFT|Graphics.TOP);
                        wy += imgW;
                    }
                    wx += imgH;
                    wy = 0;
                 }
            } else {
                wx = screenWidth - imgH;
                while(wx > -imgH) {
                    while(wy < screenHeight) {
                        g.drawRegion(waterImage, 0, 0, imgH, imgW, Sprite.TRANS_MIRROR, wx, wy, Graphics.LEFT|Graphics.TOP);
                        wy += imgW;
                    }
                    wx -= imgH;
                    wy = 0;
                 }
             }
        }
        drawTrackLines(g, cameraY);
        // Buoy rows scroll with the camera because they start at minus cameraY modulo the image
        // height; the image holds two frames side by side that switch every 5 frames, and columns
        // right of the centre are mirrored.
        if(buoyImage != null) {
            int wx = buoyStartX;
            int wy = buoyStartY - (cameraY % buoyImage.getHeight());
            int imgW = buoyImage.getWidth() >> 1;
            int imgH = buoyImage.getHeight();
            int index = 0;                          
            if(ticks % 2 == 1) index = 1;
             
            while(wx - (imgW >> 1) < screenWidth) {
                while(wy - (imgH >> 1) < screenHeight) {
                    g.setClip(wx - (imgW >> 1), wy - (imgH >> 1), imgW, imgH);                    
                    if(wx > (screenWidth >> 1)) g.drawRegion(buoyImage, imgW * index, 0, imgW, imgH, Sprite.TRANS_MIRROR, wx - (imgW >> 1), wy - (imgH >> 1), Graphics.LEFT|Graphics.TOP);
                    else g.drawImage(buoyImage, wx - (imgW >> 1) - (imgW * index), wy - (imgH >> 1), Graphics.LEFT|Graphics.TOP);
                    wy += imgH;
                 }
                wx += buoySpacing;
                wy = buoyStartY - (cameraY % buoyImage.getHeight());
             }
         }            
    }

    private void drawTrackLines(Graphics g, int cameraY)
    {
        // The line image holds two halves: drawing at x - width inside the clip shows its right
        // half for the start line at startY, and drawing at x shows its left half for the finish
        // line at finishY.
        int width = trackLineImage.getWidth() >> 1;
        int height = trackLineImage.getHeight();
        int x;
        if(startY + height - cameraY > 0 && startY - cameraY < screenHeight) {
            for(x = 0; x < screenWidth; x += width) {
                g.setClip(x, startY - cameraY, width, height);
                g.drawImage(trackLineImage, x - width, startY - cameraY, Graphics.LEFT|Graphics.TOP);
            }
        }
        if(finishY - cameraY < screenHeight) {
            for(x = 0; x < screenWidth; x += width) {
                g.setClip(x, finishY - cameraY, width, height);
                g.drawImage(trackLineImage, x, finishY - cameraY, Graphics.LEFT|Graphics.TOP);
            }
        }
    }

    private void loadImages() {
        // Loads one group of images when count is 1, 3, 5 or 7 and skips any image already loaded.
        // Each if is a separate statement despite the indentation, so a loaded image never blocks
        // the ones after it, but an exception stops the rest of that group.
        try {
            switch(canvas.count) {
                case 1:
                    if(waterImage == null)                                            
                        waterImage = Image.createImage("/rowing/water.png");
                        if(buoyImage == null)                        
                            buoyImage = Image.createImage("/rowing/buoy.png");
                            if(signBackground == null)                            
                                signBackground = Image.createImage("/rowing/signbg.png");
                                if(signFrame == null)                                
                                    signFrame = Image.createImage("/rowing/sign0.png");
                                    if(signBar == null)                                    
                                        signBar = Image.createImage("/rowing/sign1.png");
                    break;
                case 3:
                    if(trackLineImage == null)                                            
                        trackLineImage = Image.createImage("/rowing/sfline.png");
                        if(largeNumberImage == null)                                            
                            largeNumberImage = Image.createImage("/largenum.png");
                            if(lampBackground == null)                                            
                                lampBackground = Image.createImage("/lampbg.png");
                                if(bigLampImage == null)                                            
                                    bigLampImage = Image.createImage("/biglamp.png");
                                    if(timeNumberImage == null)                                            
                                        timeNumberImage = Image.createImage("/archery/timenum.png");
                    break;
                case 5:
                    if(starImage == null)                        
                        starImage = Image.createImage("/star.png");
                        if(upperCloudImage == null)                        
                            upperCloudImage = Image.createImage("/cloud0.png");
                            if(lowerCloudImage == null)                            
                                lowerCloudImage = Image.createImage("/cloud1.png");
                                if(upperCloudShadow == null)                                
                                    upperCloudShadow = Image.createImage("/cloud0_shad.png");
                    break;
                case 7:
                    if(lowerCloudShadow == null)                                
                        lowerCloudShadow = Image.createImage("/cloud1_shad.png");
                        if(tigerImage == null)                        
                            tigerImage = Image.createImage("/tiger3.png");
                            if(rowingImage == null)
                                rowingImage = Image.createImage("/rowing/rowing.png");
                    break;
            }
        } catch(Exception e) {
            System.out.println(" Rowing load res ERROR "+e);
        }
    }

    /**
     * Drops the references to every image so they can be garbage collected; loadImages fetches
     * them again on the next visit.
     */
    private void releaseImages() {
        waterImage = null;
        buoyImage = null;
        signBackground = null;
        signFrame = null;
        signBar = null;
        trackLineImage = null;
        largeNumberImage = null;
        lampBackground = null;
        bigLampImage = null;
        timeNumberImage = null;
        starImage = null;
        upperCloudImage = null;
        lowerCloudImage = null;
        upperCloudShadow = null;
        lowerCloudShadow = null;
        tigerImage = null;
        rowingImage = null;
    }

    public void updateCamera(boolean reset)
    {
        // Aims the view so the player's boat sits 50 pixels below the centre. With reset the
        // camera jumps straight there; otherwise computeCameraStep limits the move using the
        // player's speed in whole pixels, and the result is clamped to the course.
        int offset = -1;
        if(offset == -1) offset = (laneProgress[playerLane] >> 8) - (screenHeight >> 1) + cameraBias - cameraY;
        if(reset) {            
            cameraY += offset;
        } else {
            cameraY += computeCameraStep(offset, laneSpeed[playerLane] >> 8);
        }
        if(cameraY < 0) cameraY = 0;     
        if(cameraY > (finishY - screenHeight) + 60) cameraY = (finishY - screenHeight) + 60;
    }

    // eases the camera toward its target, moving at most a few pixels beyond the boat's speed per frame
    private static int computeCameraStep(int offset, int speed) {
        // An offset no larger than the speed is returned whole. A larger one pointing the same way
        // as the speed first loses the speed, is then cut to 1, 2, 4 or 9 and gets the speed back:
        // offset 40 at speed 7 becomes 33, then 9, then 16, while offset -20 at speed 7 skips the
        // subtraction and becomes -4.
        if(Math.abs(offset) > Math.abs(speed)) {
            if(speed != 0 && offset / speed > 0)                                           
                offset -= speed;
            if(offset > 0) {
                if(offset < 4) offset = 1;
                else if(offset < 16) offset = 2;
                else if(offset < 32) offset = 4;
                else offset = 9;
                if(speed > 0) offset += speed;
            } else {
                if(offset > -4) offset = -1;
                else if(offset > -16) offset = -2;
                else if(offset > -32) offset = -4;
                else offset = -9;
                if(speed < 0) offset += speed;
             }
        }
        return offset;
    }

    public void onInput(int action)
    {
        // Maps a chosen action to a state: 0 resumes returnState, 1 opens state 7 and 2 opens the
        // award picker.
        if(action == 0) {
            state = returnState;
        } else if(action == 1) {
            state = byteSeven;
        } else if(action == 2) {
            state = byteFive;
        }
    }
}
