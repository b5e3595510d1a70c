/*
 * Runs a four-lane hurdle race inside SportsCanvas. update, render and handleInput each switch on
 * subState, which moves from loading (0) to racing (1), an item menu (2), results (3), an in-race
 * menu (4) with its side screen (5), a score flicker (6) and an award text box (7). During the
 * race each lane's speed, track position and jump height sit in laneState in 1/256 px units. Keys
 * drive the player's lane, and the other lanes jump at random near each hurdle. Items picked in
 * the menu start in applyItem and are undone by endItemEffect when shotTimer runs out; some of
 * them draw a zoomed view of one lane into an 85 by 85 buffer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HurdleScene implements Scene{

	private SportsCanvas game = null;

	final private int screenWidth = SportsCanvas.screenWidth;
	final private int screenHeight = SportsCanvas.screenHeight;

	/**
	 * phase is only ever 0, so only the inner switches on subState do anything.
	 */
	private byte phase = 0;
	final private byte phaseIdle = 0;
	final private byte phaseRun = 1;

	/**
	 * Some code sets this with the literals 1, 2, 6 and 7, which match phaseSet, phaseEnd,
	 * phaseHold and phaseExit.
	 */
	private byte subState = phaseIdle;
	final private byte phaseReady = 0;
	final private byte phaseSet = 1;
	final private byte phaseEnd = 2;
	final private byte phaseShoot = 3;
	final private byte phaseWin = 4;
	final private byte phaseLose = 5;
	final private byte phaseHold = 6;
	final private byte phaseExit = 7;

	/**
	 * State to return to after the award text box, the in-race menu or the score flicker.
	 */
	private byte savedState = phaseIdle;

	//shared state
	private boolean paused = false;
	/**
	 * Drives sprite-frame cycling in drawFlash and drawRunnerSigns.
	 */
	private int frameCount = 0;
	/**
	 * Counts the start countdown from 0 to 40; drawCountdown lights one lamp per 10 frames.
	 */
	private int startTimer = 0;
	/**
	 * Frames left of the running item effect, counted down by endItemEffect. The item menu will
	 * not start another item while this is 0 or more.
	 */
	private int shotTimer = 0;
	/**
	 * Race clock: grows by 9 per race frame until playerFinished is set, is drawn as time digits,
	 * and is copied into laneScore as each lane finishes.
	 */
	private int score = 0;

	//hurdle status
	private byte hurdleState[][]= {
			{0, -1, }, {0, -1}, {0, -1}, {0, -1}
	};

	/**
	 * Landing dust per lane: [0] is nonzero while it plays, and [1] counts frames from -1.
	 */
	private byte hurdleTimers[][] = {
			{0, -1,}, {0, -1,}, {0, -1,}, {0, -1,}
	};

	/**
	 * Track position where the star for a clean clearance is drawn, taken at landing.
	 */
	private int markHeight[] = {
		0, 0, 0, 0
	};

	/**
	 * Track position of each lane's last landing, where drawHitMark puts the dust.
	 */
	private int bestHeight[] = {
			0, 0, 0, 0
	};
	//camera
	final private int trackLength = 4846;
	final private int gaugeMax = 100;
	/**
	 * Added to every world x before cameraX is subtracted; the white start line is drawn at this
	 * x.
	 */
	final private int marginX = 30;
	/**
	 * Screen x at which clampCamera keeps the player.
	 */
	final private int lookAhead = 50;

	/**
	 * World x of the left screen edge, in whole pixels rather than 1/256 units.
	 */
	private int cameraX = 0;

	//runners, stars
	private AnimSprite runners[] = null;
	/**
	 * One star sprite per lane, shown above a cleanly cleared hurdle.
	 */
	private AnimSprite stars[] = null;

	/**
	 * Row indices into shootSprites for the four spectator signs, matched by position with
	 * signPositions.
	 */
	private byte drawOrder[] = {
		0, 1, 4 , 3
	};

	private short signPositions[][] = {
		{140, 2},
		{172, 2},
		{4893, 2},
		{4926, 2},
	};

	//shooter
	private AnimSprite shooter = null;


	final private int trackTop = 152;
	//0-speed, 1-bouncerate, 2-positon_x, 3-position_y, 4-current_height, 5-bouncecount, 6-rotate, 7-fallspeed,  8-isStumbled(0-false, 1-true)
	private int laneState[][] = {
			{2304, 1536, 20, 152, 0, 0, 0, -256, 0},
			{2304, 1536, 20, 189, 0, 0, 0, -256, 0},
			{2304, 1536, 20, 226, 0, 0, 0, -256, 0},
			{2304, 1536, 20, 263, 0, 0, 0, -256, 0},
	};

	//start speed and y position of each lane
	final private int lanePos[][] = {
			{1728, 152},
			{1382, 189},
			{1890, 226},
			{2051, 263},
	};

	//hurdle pass states of runners(0 for false, 1-7 as frames of animation)
	private byte hitMarks[][] = null;

	/**
	 * false hides a lane's runner and shadow, as after a shot or while item 0 moves the player.
	 */
	private boolean laneActive[] = {
			true, true, true, true
	};
	/**
	 * Speed restored when an item ends; set for opponents in createRunners and for the player by
	 * item 5.
	 */
	private int baseSpeed[] = new int[4];
	/**
	 * Speed forced on a lane while hitArmed is set, bypassing the 1280 to 2304 clamp.
	 */
	private int targetSpeed[] = new int[4];
	/**
	 * Speed before the current jump; the hurdle bonus is a percentage of it.
	 */
	private int speedSave[] = {
			0, 0, 0, 0
	};
	/**
	 * Added to the speed when the jump animation ends; negative after a touched hurdle.
	 */
	private int speedBonus[] = {
			0, 0, 0, 0
	};

	/**
	 * Localisation keys indexed by medal slot id; entry 11 is also used for an empty slot.
	 */
	final private String hurdleNames[] = {
			"hurdle0",
			"hurdle1",
			"hurdle2",
			"hurdle3",
			"hurdle4",
			"hurdle5",
			"hurdle6",
			"hurdle7",
			"hurdle8",
			"hurdle9",
			"hurdle10",
			"hurdle11",
	};

	/**
	 * Score captured when a lane first passes trackLength.
	 */
	private int laneScore[] = {
			0, 0, 0, 0
	};

	private int baseScore = 0;

	/**
	 * Keeps laneScore from being written more than once per lane.
	 */
	private boolean laneFinished[] = {
			false, false, false, false,
	};

	private byte laneOrder[] = {
			0, 1, 2, 3
	};
	final private byte laneTypes[] = {
			-1,
			-1,
			0,
			1,
	};
	final private int laneCount = 4;
	/**
	 * Lane driven by the keys; randomStumble runs the others.
	 */
	private int playerLane = 1;
	/**
	 * Lane picked by findNextLane for items 1 and 2 and shown in the focus view.
	 */
	private byte focusLane = 0;
	/**
	 * Camera x of the focus view, kept by clampCamera like cameraX but with a 25 px lead.
	 */
	private int focusX = 0;

	//hurdle positions, in pixel
	private int hurdlePositions[] = {
		246, 446, 646,  846, 1100, 1280, 1460, 1640, 1820, 2000, 2200, 2360, 2520, 2680, 2840, 3000, 3200, 3340, 3480, 3620, 3760, 3900, 4100, 4220, 4340, 4460, 4580, 4700};

	//flags
	private boolean hidePanel = false;
	/**
	 * While true, the drawing routines repeat their output into focusBuffer, shifted by 81 + 37 *
	 * focusLane so the focus lane's row sits at the same height whatever its index.
	 */
	private boolean focusOn = false;
	private boolean shooterActive = false;
	/**
	 * True from elapsedTicks 30 until startTimer reaches 40.
	 */
	private boolean countingDown = false;
	/**
	 * Enables movement, scoring and the jump key.
	 */
	private boolean raceStarted = false;
	/**
	 * Set at the start and cleared when the player passes trackLength; the item menu opens only
	 * while it is set.
	 */
	private boolean playerLead = false;
	/**
	 * Set by drawProgressBar once every lane has passed trackLength; stops the clock.
	 */
	private boolean playerFinished = false;

	//resources
	private Image headerImage = null;
	private Image groundImage = null;
	private Image skyImage = null;
	private Image farImage = null;
	private Image nearImage = null;
	private Image trackTile = null;

	private Image timeNumbers = null;
	private Image hurdleImage = null;
	private Image fogImage = null;

	private Image holeShadow = null;
	private Image lightImage = null;
	private Image progressBack = null;
	private Image progressFront = null;
	private Image numberImage = null;
	private Image shadowImage = null;
	private Image viewerImage = null;
	/**
	 * Off-screen image for the focus view, shown in a circle by drawFocusCircle.
	 */
	private Image focusBuffer = null;
	private Image wallShadow = null;
	private Image starImage = null;
	private Image tigerImage = null;
	private Image shootingImage = null;
	private Image catImage = null;
	private Image magicImage = null;

	/**
	 * Width of trackTile, cached once the tile is built.
	 */
	private int tileWidth = 0;
	/**
	 * Twenty particles, each [x, y, vx, vy, age, gravity, frame] in 1/256 px; x is a world
	 * position and y a screen position. x and y both -1 mark a free slot.
	 */
	int starSprites[][] = new int[20][7];


	Image paImage = null;
	/**
	 * World x of the flash above the last hurdle the player touched.
	 */
	int flashX = 0;
	int flashTimer = 0;


	Image praise0Image = null;
	Image praise1Image = null;
	Image praise2Image = null;
	int praiseIndex = 0;
	int praiseTimer = 0;
	/**
	 * Counts hurdles in a row that the player crossed without leaving a hit mark; a touched hurdle
	 * resets it.
	 */
	int missStreak = 0;
	/**
	 * Race frames since entering subState 1; at 30 the countdown begins.
	 */
	int elapsedTicks = 0;


	Image positionImage = null;
	Image largeNumImage = null;
	/**
	 * Player's rank in the previous frame, where 1 means leading.
	 */
	int lastRank = 4;
	int rankFlash = 0;

	/**
	 * Prefix of the award text key; the award id is appended.
	 */
	private final String awardKey = "use_award";

	/**
	 * Starts at 4 and subtracts one for each other lane whose position is behind the player's, so
	 * a tie does not count. Example: the player is ahead of lanes 0 and 3 and behind lane 2,
	 * giving 4 - 2 = 2.
	 */
	private int playerRank()
	{
		int rank = 4;
		for(int i = 0; i < 4; i++){
			if(i != playerLane && laneState[playerLane][4] > laneState[i][4]){
				rank--;
			}
		}
		return rank;
	}

	/**
	 * Returns the opponent lane furthest along among those still short of 1214976 (4746 px in
	 * fixed point, 100 px before trackLength). Lanes at position 0 or less are never picked.
	 * Returns -1 if no lane qualifies, and handleInput then refuses items 1 and 2.
	 */
	private byte findNextLane()
	{
		byte nextLane = -1;
		int bestPos = 0;
		for(byte i = 0; i < 4; i++){
			if(i != playerLane && laneState[i][4] < 1214976 && laneState[i][4] > bestPos){
				bestPos = laneState[i][4];
				nextLane = i;
			}
		}
		return nextLane;
	}

	/**
	 * Only allocates arrays; createRunners builds the sprites later, once their images are loaded.
	 */
	public HurdleScene(SportsCanvas game)
	{
		this.game = game;

		runners = new AnimSprite[4];
		stars = new AnimSprite[4];


		focusBuffer = null;

		hitMarks = new byte[4][hurdlePositions.length];
	}

	/**
	 * Acts only after the results screen has set sceneChanged. It hands over to the menu scene and
	 * drops this scene's images.
	 */
	public void enter()
	{
		if(game.sceneChanged){
			game.sceneChanged = false;
			game.releaseScene(SportsCanvas.HURDLE_SCENE);
			game.createScene(SportsCanvas.MENU_SCENE);
			game.sceneId = SportsCanvas.MENU_SCENE;
			game.menuRow = 0;
			game.stopMusic();
			releaseImages();
		}
	}

	/**
	 * Goes back to the loading step and frees every particle slot. laneState, score and the race
	 * flags keep their values.
	 */
	public void reset()
	{
		game.frameDelay = 60;
		game.pendingCount = 0;
		game.rankChanged = true;

		phase = 0;
		subState = 0;
		clearStars();
	}

	public void update()
	{
		switch(phase){
			case 0:
				switch(subState){
					case phaseReady:
						// loadImages acts only on counts 1, 3, 5 and 7, so image loading is spread
						// over several frames.
						game.advanceCount();
						game.resultView.update();
						loadImages();

						if(game.count >= 17){
							game.count = 0;
							game.lastAction = -1;
							subState = 1;
						}
						else if(game.count >= 15){
							game.musicTrack = 2;
							game.musicLoop = -1;
							game.playMusic();
						}
						else if(game.count >= 8){
							if(++game.lastAction == 0){
								game.resultView.setAnim(1, 0);
							} else if(game.lastAction == 1){
								;
							} else if(game.lastAction == 2){
								createRunners();
							} else if(game.lastAction == 11){
								game.resultView.setAnim(0, 0);
							}
						}
						break;

					case phaseSet:
						// The tail of the jump item runs here only once jumpPhase reaches 3. Any
						// exception is printed, and the rest of the frame is skipped.
						try{
							moveStars();
							updateRace();
							if(jumpPhase == 3){
								updateJump();
							}
						} catch(Exception e){
							System.out.println((new StringBuffer()).append("GAME_PLAYING:     ").append(e).toString());
						}
						break;

					// slideFrames counts while game.animating is set. Once the menu animation has
					// run and animating is cleared, applyItem runs every frame until it sets
					// subState back to 1. updateJump and updateFocusPhase also run here because
					// items 0 and 1 pan the camera in this state.
					case phaseEnd:
						if(game.animating)
							game.slideFrames++;
						if(game.showMedals)
							game.highlightPos++;
						if(game.slideFrames > 0 && !game.animating){
							applyItem();
						}
						moveStars();
						updateJump();
						updateFocusPhase();
						updateFocusFade();
						break;

					case phaseShoot:
						game.animTick++;
						// reset sets rankChanged, so the results are recorded on entering this
						// state.
						if(game.rankChanged){
							game.recordResults(laneScore, false);
						}
						break;

					// Frames 20 to 49 overwrite the player's score with baseScore plus nextInt() %
					// 500 (Java's % keeps the sign of nextInt()), and render shows it. Past frame
					// 100 the saved state returns, and the score keeps the last value drawn.
					case phaseHold:
						if(++game.pendingCount >= 20){
							if(game.pendingCount < 50){
								laneScore[playerLane] = baseScore + game.random.nextInt() % 500;
							} else if(game.pendingCount > 100){
								game.pendingCount = 0;
								subState = savedState;
							}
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
	 * One race frame. Jumps ending this frame apply their speed change before updateRunner moves
	 * the lanes. checkHurdles then looks one step ahead with the new speed. Item and focus helpers
	 * run last, after positions are final.
	 */
	private void updateRace()
	{
		frameCount++;
		elapsedTicks++;
		if(shooterActive){
			shooter.update();
		}

		// Runners and starter switch to their ready animations, and the 40-frame countdown begins.
		if(elapsedTicks == 30 && !countingDown){
			for(int i = 0; i < runners.length; i++){
				runners[i].setAnim(1, 0);
			}
			shooter.setAnim(1, 0);
			shooter.moving = true;
			shooterActive = true;
			countingDown = true;
		}

		// The runners loop their run animation, and each lane's speed from createRunners becomes
		// speedSave.
		if(countingDown && ++startTimer >= 40){
			for(int i = 0; i < runners.length; i++){
				if(runners[i] != null){
					runners[i].setAnim(2, -1);
				}
				speedSave[i] = laneState[i][0];
			}
			countingDown = false;
			raceStarted = true;
			playerLead = true;
			shooter.setAnim(2, 0);
			shooter.moving = true;
		}

		// randomStumble may start an opponent's jump. When jump animation 3 ends, the runner goes
		// back to speedSave plus the hurdle bonus. Example: 2304 + (-391) = 1913 after touching a
		// hurdle at hitCounts 3.
		for(int i = 0; i < runners.length; i++){
			if(runners[i] != null){
				randomStumble(i);
				runners[i].update();

				if(runners[i].animId == 3 && runners[i].finished){
					runners[i].setAnim(2, 0);

					laneState[i][0] = speedSave[i] + speedBonus[i];
					speedBonus[i] = 0;
					speedSave[i] = laneState[i][0];

					// hurdleState [0] goes from 1 (clean clearance flagged by checkHurdles) to 2
					// (star shown at the landing point).
					if(hurdleState[i][0] == 1){
						hurdleState[i][0] = 2;
						markHeight[i] = laneState[i][4];
						if(stars[i] != null){
							stars[i].setAnim(0, -1);
						}
					}
					// Every landing starts the dust mark at the landing position.
					hurdleTimers[i][0] = 1;

					bestHeight[i] = laneState[i][4];
				}
			}
		}

		for(int i = 0; i < stars.length; i++){
			stars[i].update();
		}

		if(raceStarted){
			if(!playerFinished)
				score += 9;

			// The player moves first, so clampCamera sets cameraX before the other lanes compute
			// their screen x from it.
			updateRunner(playerLane);

			for(int i = 0; i < 4; i++){
				// The star counter runs from -1 and resets after reaching 6, giving 6 frames. The
				// dust counter resets after 7, giving 8 frames.
				if(hurdleState[i][0] == 2 && ++hurdleState[i][1] > 5){
					hurdleState[i][0] = 0;
					hurdleState[i][1] = -1;
				}
				if(hurdleTimers[i][0] != 0 && ++hurdleTimers[i][1] > 7){
					hurdleTimers[i][0] = 0;
					hurdleTimers[i][1] = -1;
				}

				// The player has already moved, so only its hurdles are checked here.
				if(i == playerLane){
					checkHurdles(i);
				} else {
					updateRunner(i);
					checkHurdles(i);
				}
			}

			if(flashTimer > 0)
				flashTimer--;
			if(praiseTimer > 0)
				praiseTimer--;

			if(rankFlash > 0)
				rankFlash--;
			// checkFinish may switch to subState 3 or 7, but the rest of this frame still runs.
			checkFinish();

			int rank = playerRank();
			// A flash starts only when the rank number drops, that is when the player moves up.
			if(rank < lastRank){
				rankFlash = 30;
			}
			lastRank = rank;

			// Touched hurdles step from mark 1 to 7, one per frame, and then rest at 7.
			for(int i = 0; i < laneCount; i++){
				for(int j = 0; j < hitMarks[i].length; j++){
					if(hitMarks[i][j] > 0 && hitMarks[i][j] < 7){
						hitMarks[i][j]++;
					}
				}
			}
		}

		// These run even before the start, so endItemEffect counts shotTimer down on every race
		// frame.
		endItemEffect();
		checkShotHit();
		updateJumpHeight();
		updateFocusPhase();
		updateFocusFade();
	}

	/**
	 * The player starts at its lanePos speed. Opponents get that speed plus nextInt() % 70, which
	 * is signed like nextInt(), and keep it in baseSpeed for when an item ends.
	 */
	private void createRunners()
	{
		shooter = new AnimSprite(shootingImage, "shooting", (byte) -1);
		for(int i = 0; i < runners.length; i++){
			if(i == playerLane){
				runners[i] = new AnimSprite(catImage, "cat", laneTypes[i]);
				laneState[i][0] = lanePos[i][0];
			}
			else{
				runners[i] = new AnimSprite(magicImage, "magic", laneTypes[i]);
				laneState[i][0] = lanePos[i][0] + game.random.nextInt() % 70;
				baseSpeed[i] = laneState[i][0];
			}
			stars[i] = new AnimSprite(starImage, "star", (byte) -1);
		}
	}
	
	private void clearStars()
	{
		for(int i = 0; i < starSprites.length; i++){
			for(int j = 0; j < starSprites[0].length; j++){
				starSprites[i][j] = -1;
			}
		}
	}

	/**
	 * Each live particle is drawn from a three-frame strip, centred on its world x plus marginX
	 * and 35 px above its y, and is repeated in the focus buffer while focusOn. A runtime error is
	 * printed and ends drawing for this frame.
	 */
	private void drawStars(Graphics graphics)
	{
		try{
			int starW = starImage.getWidth() / 3;
			int starH = starImage.getHeight();

			for(int i = 0; i < starSprites.length; i++){
				if(starSprites[i][0] != -1 || starSprites[i][1] != -1){
					int sx = (starSprites[i][0] >> 8) - (starW >> 1) + 30 - cameraX;
					int sy = (starSprites[i][1] >> 8) - (starH >> 1) - 35;
					graphics.setClip(sx, sy, starW, starH);
					graphics.drawImage(starImage, sx - starSprites[i][6] * starW, sy, Graphics.LEFT | Graphics.TOP);
					if(focusOn){
						Graphics g = focusBuffer.getGraphics();
						int fx = (starSprites[i][0] >> 8) - (starW >> 1) + 30 - focusX;
						g.setClip(fx, sy - 81 - 37 * focusLane, starW, starH);
						g.drawImage(starImage, fx - starSprites[i][6] * starW, sy - 81 - 37 * focusLane, Graphics.LEFT | Graphics.TOP);
					}
				}
			}
		} catch(RuntimeException e){
			System.out.println("draw Star ERROR");
			e.printStackTrace();
		}
	}


	/**
	 * Gravity (index 5) is added to vy, then both velocities to the position. A particle is freed
	 * once its y passes the bottom of the screen. Example: with vy -3000 and gravity 256 it rises
	 * for 11 frames, because -3000 + 12 * 256 is the first value above 0.
	 */
	private void moveStars()
	{
		for(int i = 0; i < starSprites.length; i++){
			if(starSprites[i][0] != -1 || starSprites[i][1] != -1){
				starSprites[i][3] += starSprites[i][5];
				starSprites[i][0] += starSprites[i][2];
				starSprites[i][1] += starSprites[i][3];
				starSprites[i][4]++;
				if(starSprites[i][1] >> 8 > screenHeight){
					starSprites[i][0] = -1;
					starSprites[i][1] = -1;
				}
			}
		}
	}

	/**
	 * Re-seeds the first count slots (at most 20) at one point and overwrites any live particles
	 * there; x and y must already be in 1/256 px. Gravity 256 is one pixel per frame per frame.
	 */
	private void spawnStars(int x, int y, int count)
	{
		int num = Math.min(count, starSprites.length);
		for(int i = 0; i < num; i++){
			starSprites[i][0] = x;
			starSprites[i][1] = y;
			starSprites[i][2] = game.random.nextInt() % 1024;
			starSprites[i][3] = game.random.nextInt() % 3074;
			starSprites[i][4] = Math.abs(game.random.nextInt() % 5);
			starSprites[i][5] = 256;
			starSprites[i][6] = Math.abs(game.random.nextInt() % 3);
		}
	}

	/**
	 * Starts the item in game.lastSlot and is called every frame of subState 2 after the menu
	 * animation. Item 0 starts the jump sequence once. Item 1 pans toward the leading opponent and
	 * arms focusPhase when the pan ends. Items 2 and 5 override a lane's speed for 100 frames and
	 * return to the race at once. Item 10 opens the score flicker.
	 */
	private void applyItem()
	{
		// Refreshed on every call; handleInput has already refused items 1 and 2 when this would
		// be -1.
		focusLane = findNextLane();

		switch(game.lastSlot){
			case 0:
				if(jumpPhase < 0){
					jumpPhase++;
					setupJump(50);
				}
				break;

			case 1:
				// Held high so endItemEffect cannot end the item while the camera pans;
				// checkShotHit later sets 100.
				shotTimer = 10000;
				setupShot();
				moveCamera();

				if(cameraStep == 0)
					focusPhase = 0;
				break;

			case 2:
				hitArmed[focusLane] = true;
				// The focus lane goes backwards at a fifth of its speed, for example 2000 gives
				// -400, about 1.6 px per frame. updateRunner stops it at -20 px.
				targetSpeed[focusLane] = -laneState[focusLane][0] / 5;
				shotTimer = 100;
				focusOn = true;
				game.canAdvance = true;
				subState = 1;
				break;

			case 5:
				hitArmed[playerLane] = true;
				baseSpeed[playerLane] = laneState[playerLane][0];
				// 1.5 times the current speed, for example 2304 gives 3456 (13.5 px per frame).
				// This is above the usual 2304 cap because hitArmed skips the clamp.
				targetSpeed[playerLane] = laneState[playerLane][0] * 15 / 10;
				shotTimer = 100;
				game.canAdvance = true;
				subState = 1;
				break;

			case 10:
				game.canAdvance = true;
				subState = 6;
				break;
		}
	}

	/**
	 * Once shotTimer drops below zero, undoes items 1, 2 and 5 and sets lastSlot to -1 so the undo
	 * runs once. Other item ids leave lastSlot as it is.
	 */
	private void endItemEffect()
	{
		if(--shotTimer >= 0)
			return;

		switch(game.lastSlot){
			case 1:
				// Brings the shot lane back into view at its creation speed.
				laneActive[focusLane] = true;
				hitArmed[focusLane] = false;
				laneState[focusLane][0] = baseSpeed[focusLane];
				game.lastSlot = -1;
				break;

			case 2:
				laneState[focusLane][0] = baseSpeed[focusLane];
				hitArmed[focusLane] = false;
				focusOn = false;
				game.lastSlot = -1;
				break;

			case 5:
				hitArmed[playerLane] = false;
				laneState[playerLane][0] = baseSpeed[playerLane];
				game.lastSlot = -1;
				break;
		}
	}

	/**
	 * Finds the first medal slot holding this award id with a count above zero. It selects that
	 * slot, puts the localised award text in a box near the screen bottom, and switches to the
	 * text box state while remembering the current one. Without such a slot nothing changes.
	 */
	private void showAward(int award)
	{
		String msg = null;
		int rowH = GraphicsUtil.font.getHeight() + 1;
		int px = 6;
		int py = screenHeight - 2*rowH - 20;
		int pw = screenWidth - 12;
		int ph = 2*rowH;

		for(int i = 0; i < game.medalSlots.length; i++){
			if(game.medalSlots[i][0] == award && game.medalSlots[i][1] > 0){
				game.selectedSlot = i;
				msg = awardKey+award;
				GraphicsUtil.setAreaAndColor(px, py+6, pw, ph, 255, 0, 0x692A00);
				GraphicsUtil.setTextWithIndent(Strings.localize(msg), false);
				savedState = subState;
				subState = 7;
				break;
			}
		}
	}

	/**
	 * World x of the shot mark, -1 before any shot.
	 */
	private int shotTargetX = -1;
	private int shotTargetY = 0;
	private int cameraTarget = 0;
	/**
	 * Last camera move; 0 once cameraTarget is reached, which callers check to know the pan has
	 * ended.
	 */
	private int cameraStep = 0;

	/**
	 * World x of the item 0 mark.
	 */
	private int jumpX = 0;
	private int jumpY = 0;
	/**
	 * Distance in px that item 0 moves the player. It is shortened near the finish and stays
	 * shortened afterwards.
	 */
	private int jumpBest = 416;
	/**
	 * While set, a lane's speed comes from targetSpeed instead of the clamp.
	 */
	private boolean hitArmed[] = {
		false, false, false, false
	};
	/**
	 * Jump progress: up one per rising frame, down one per falling frame, 0 on the ground.
	 */
	private byte hitCounts[] = {
		0, 0, 0, 0
	};

	/**
	 * Example: runner at 1000 px gives a mark at 1050 and a camera target of 1050 - 50 + 30 - 50 =
	 * 980. That puts the runner at screen x 50, as clampCamera would.
	 */
	private void setupShot()
	{
		shotTargetX = (laneState[focusLane][4] >> 8) + 50;//target X
		shotTargetY = lanePos[focusLane][1];//target_Y
		cameraTarget = (shotTargetX - 50) + marginX - 50;// margin = 30
	}

	/**
	 * The camera target puts jumpX at screen x 50: jumpX + 30 - 50.
	 */
	private void setupJump(int dist)
	{
		jumpX = (laneState[playerLane][4] >> 8) + dist;
		jumpY = lanePos[playerLane][1];

		cameraTarget = jumpX + marginX - 50;
	}

	/**
	 * Steps cameraX 20 px toward cameraTarget and snaps to it when a step would pass it, then
	 * recomputes every lane's screen x. Example: camera 0 and target 45 give 20, then 40, then 45
	 * with cameraStep 0.
	 */
	private void moveCamera()
	{
		if(cameraTarget > cameraX){
			cameraStep = 20;
		} else if(cameraTarget < cameraX){
			cameraStep = -20;
		} else {
			cameraStep = 0;
		}

		cameraX += cameraStep;

		if(cameraStep < 0){
			if(cameraX <= cameraTarget){
				cameraStep = 0;
				cameraX = cameraTarget;
			}
		} else if(cameraStep > 0){
			if(cameraX >= cameraTarget){
				cameraStep = 0;
				cameraX = cameraTarget;
			}
		}

		for(int i = 0; i < laneCount; i++){
			laneState[i][2] = (laneState[i][4] >> 8) + marginX - cameraX;
		}
	}

	/**
	 * Advances a lane's jump by one frame and returns its height in pixels. While index 8 is set,
	 * velocity (index 1) is added to height (index 5), and index 7 (-256 in the table) is added to
	 * velocity. From startStumble's 0x600 the heights are 6, 11, 15, 18, 20, 21, 21, 20, 18, 15,
	 * 11, 6, 0. The runner lands on frame 13, with hitCounts at 6 at the top and 0 on landing.
	 */
	private int advanceLane(int lane)
	{
		if(laneState[lane][8] != 0){
			laneState[lane][5] = laneState[lane][5] + laneState[lane][1];
			if(laneState[lane][1] > 0){
				hitCounts[lane] = (byte)(hitCounts[lane] + 1);
			} else if(laneState[lane][1] == 0){
				hitCounts[lane] = (byte)(hitCounts[lane] + 0);
			} else {
				hitCounts[lane] = (byte)(hitCounts[lane] - 1);
			}
			if(laneState[lane][5] <= 0){
				laneState[lane][5] = 0;
				laneState[lane][8] = 0;
			}
			laneState[lane][1] = laneState[lane][1] + laneState[lane][7];
		}
		return laneState[lane][5] >> 8;
	}

	/**
	 * A lane past trackLength runs on at 1280 (5 px per frame), and the current score is stored
	 * once. Otherwise the speed is clamped to 1280 to 2304 unless an item forces targetSpeed.
	 * Position is floored at -5120 (-20 px).
	 */
	private void updateRunner(int lane)
	{
		if(laneState[lane][4] >= trackLength << 8){
			// shotTimer -1 makes endItemEffect undo a running item on its next call.
			if(lane == playerLane){
				playerLead = false;
				if(hitArmed[lane]){
					shotTimer = -1;
				}
			}

			laneState[lane][0] = 1280;
			if(!laneFinished[lane]){
				laneScore[lane] = score;
				laneFinished[lane] = true;
			}
		}
		else {
			if(!hitArmed[lane]){
				laneState[lane][0] = laneState[lane][0] > 2304 ? 2304 : laneState[lane][0];
				laneState[lane][0] = laneState[lane][0] < 1280 ? 1280 : laneState[lane][0];
			}
			else {
				laneState[lane][0] = targetSpeed[lane];
			}
		}

		laneState[lane][4] += laneState[lane][0];
		laneState[lane][4] = Math.max(laneState[lane][4], -5120);

		if(lane == playerLane){
			// Runs before the screen x below, so the camera follows the player in the same frame.
			clampCamera();
		}

		laneState[lane][2] = (laneState[lane][4] >> 8) + marginX - cameraX;
		laneState[lane][3] = lanePos[lane][1] - advanceLane(lane);
	}

	/**
	 * Keeps the player at screen x 50: camera = player px + 30 - 50, held between 0 and 4976 minus
	 * the screen width. Example: player at 1000 px gives 980. The focus camera follows focusLane
	 * the same way with a 25 px lead.
	 */
	private void clampCamera()
	{
		if(((laneState[playerLane][4] >> 8) + marginX) >= lookAhead){
			cameraX = ((laneState[playerLane][4] >> 8) + marginX) - lookAhead;
			if(cameraX > 4976 - screenWidth){
				cameraX = 4976 - screenWidth;
			}
		}
		else{
			cameraX = 0;
		}

		if(focusOn){
			int lead = 25;
			if(((laneState[focusLane][4] >> 8) + marginX) >= lead){
				focusX = ((laneState[focusLane][4] >> 8) + marginX) - lead;
				if(focusX > 4976 - screenWidth){
					focusX = 4976 - screenWidth;
				}
			}
			else{
				focusX = 0;
			}
		}
	}

	/**
	 * Ends the race once the last lane is a full screen width past trackLength. + binds tighter
	 * than <<, so the limit is (4846 + screenWidth) << 8. Leaving subState 1 stops updateRace, so
	 * this fires once.
	 */
	private void checkFinish()
	{
		int minHeight = laneState[0][4];
		for(int i = 1; i < 4; i++){
			if(laneState[i][4] < minHeight){
				minHeight = laneState[i][4];
			}
		}

		if(minHeight >= trackLength + screenWidth << 8){
			subState = phaseShoot;
			baseScore = laneScore[playerLane];
			showAward(10);
		}
	}

	/**
	 * True when the lane's screen x is within 50 px of the visible width.
	 */
	private boolean isOnScreen(int lane)
	{
		if(laneState[lane][2] >= -50 && laneState[lane][2] <= screenWidth + 50){
			return true;
		}
		return false;
	}

	/**
	 * True when value lies from -limit to screenWidth inclusive.
	 */
	private boolean inRange(int value, int limit)
	{
		if(value >= -limit && value <= screenWidth){
			return true;
		}
		return false;
	}

	public void render(Graphics graphics)
	{
		switch(phase){
			case 0:
				switch(subState){
					case phaseReady:
						game.renderLoadingBar(graphics);
						break;

					case phaseSet:
						drawBackground(graphics);
						drawTrack(graphics);
						game.renderOkButton(graphics, false);
						break;

					case phaseEnd:
						drawBackground(graphics);
						drawTrack(graphics);
						game.renderMedalBar(graphics);
						game.renderCurtain(graphics);
						break;

					case phaseShoot:
						drawBackground(graphics);
						drawTrack(graphics);
						game.renderHiScore(graphics, 0);
						break;

					case phaseWin:
						drawBackground(graphics);
						drawTrack(graphics);
						game.renderMenuList(graphics, tigerImage, 0x35BBFF);
						game.renderBackButton(graphics, false);
						break;

					case phaseLose:
						game.renderBackground(graphics, tigerImage);
						game.renderBackButton(graphics, false);
						break;

					case phaseHold:
						drawBackground(graphics);
						drawTrack(graphics);
						// Shown steadily until frame 50, then blinking, with every fourth frame
						// hidden.
						if(game.pendingCount < 50)
						{
							game.drawTimeDigits(graphics, timeNumbers, 12, (screenWidth >> 1) - 28, screenHeight >> 1, 8, laneScore[playerLane]);
						}
						else if(game.pendingCount % 4 != 0)
						{
							game.drawTimeDigits(graphics, timeNumbers, 12, (screenWidth >> 1) - 28, screenHeight >> 1, 8, laneScore[playerLane]);
						}
						break;

					case phaseExit:
						game.renderFooter(graphics, -1);
						break;

					default:
						break;
				}
			default:
				break;
		}
	}

	/**
	 * The fire key or '5' jumps during the race, '*' opens the item menu while playerLead is set,
	 * and the right soft key opens the in-race menu.
	 */
	public void handleInput()
	{
		switch(phase){
			case 0:
				switch(subState){
					case phaseReady:
						if(game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == '5'){
						}
						break;

					case phaseSet:
						if(game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == '5'){
							if(raceStarted){
								// startStumble ignores presses while the runner is in the air.
								startStumble(playerLane);
							}
						}
						else if(game.keyCode == '*' && playerLead){
							game.highlightPos = 0;
							game.slideFrames = 0;
							game.slideHold = 0;
							game.selectedSlot = 0;
							game.showMedals = true;
							drawMessage();
							subState = phaseEnd;
						}
						else if(game.keyCode == SportsCanvas.KEY_SOFT_RIGHT){
							savedState = subState;
							subState = phaseWin;
						}
						break;

					case phaseEnd:
						if(game.keyCode == SportsCanvas.KEY_LEFT || game.keyCode == '4'){
							if(--game.selectedSlot < 0){
								game.selectedSlot = game.medalSlots.length - 1;
							}
							drawMessage();
							game.highlightPos = 0;
						}
						else if(game.keyCode == SportsCanvas.KEY_RIGHT || game.keyCode == '6'){
							if(++game.selectedSlot >= game.medalSlots.length){
								game.selectedSlot = 0;
							}
							drawMessage();
							game.highlightPos = 0;
						}
						else if(game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == '5'){
							// An item still in effect cannot be replaced; the menu just closes.
							if(shotTimer >= 0){
								subState = phaseSet;
							}
							else if(game.medalSlots[game.selectedSlot][1] > 0){
								game.lastSlot = game.medalSlots[game.selectedSlot][0];
								// Ids 4 and 10 or above go straight back to the race, and so do
								// items 1 and 2 with no opponent to target. Neither case uses up
								// the slot.
								if(game.lastSlot == 4 || game.lastSlot >= 10){
									subState = phaseSet;
								} else if(findNextLane() < 0 && (game.lastSlot == 1 || game.lastSlot == 2)){
									subState = phaseSet;
								} else {
									// The last use turns the slot into id 11 with count 1.
									// drawMessage labels it with hurdleNames[11], and the check
									// above sends it straight back.
									if(--game.medalSlots[game.selectedSlot][1] <= 0){
										game.medalSlots[game.selectedSlot][0] = 11;
										game.medalSlots[game.selectedSlot][1] = 1;
									}
									// update counts slideFrames until animating is cleared, and
									// then applyItem runs.
									game.animating = true;
									game.canAdvance = false;
								}
							}
							else{
								game.animating = false;
								subState = phaseSet;
							}
							game.showMedals = false;
						}
						else if(game.keyCode == '*' || game.keyCode == SportsCanvas.KEY_SOFT_RIGHT){
							game.showMedals = false;
							game.animating = false;
							subState = phaseSet;
						}
						break;

					case phaseShoot:
						if(game.keyCode == SportsCanvas.KEY_SOFT_RIGHT || game.keyCode == SportsCanvas.KEY_FIRE){
							// nextAction is 4 when game.newBest is set, else 1; enter() acts on
							// sceneChanged.
							if(game.newBest){
								game.nextAction = 4;
							} else {
								game.nextAction = 1;
							}
							game.sceneChanged = true;
						}
						break;

					case phaseWin:
						game.handleMenuInput();
						break;

					case phaseLose:
						if(game.keyCode == SportsCanvas.KEY_SOFT_RIGHT){
							subState = phaseWin;
						}
						break;

					case phaseExit:
						game.handleResultInput();
						if(game.keyCode == SportsCanvas.KEY_SOFT_RIGHT){
							subState = savedState;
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
	 * Maps a chosen entry: 0 resumes the saved state, 1 shows subState 5, and 2 opens the item
	 * menu.
	 */
	public void onInput(int selected)
	{
		if(selected == 0){
			subState = savedState;
		} else if(selected == 1){
			subState = phaseLose;
		} else if(selected == 2){
			subState = phaseEnd;
		}
	}

	/**
	 * The item name is looked up in hurdleNames by slot id, so ids must stay within 0 to 11. The
	 * box starts at y 272 and is shortened to end 5 px above the screen bottom.
	 */
	private void drawMessage()
	{
		String msg = null;
		if(game.medalSlots[game.selectedSlot][1] > 0){
			int slot = game.medalSlots[game.selectedSlot][0];
			msg = (new StringBuffer()).append(Strings.localize(hurdleNames[slot])).toString();
		}
		else{
			msg = (new StringBuffer()).append(Strings.localize(hurdleNames[11])).toString();
		}

		int rowH = GraphicsUtil.font.getHeight() + 1;
		int px = 5;
		int py = 272;
		int pw = screenWidth - 2*px;
		int ph = 2*rowH;
		if((py + 5 + ph) > screenHeight)
			ph = screenHeight - py - 5;
		GraphicsUtil.setAreaAndColor(px, py, pw, ph, 255, 0, 0x692A00);
		GraphicsUtil.setText(msg);
	}

	/**
	 * Starts a jump only on the ground. The speed is cut to 98 %, for example 2304 to 2257, and
	 * the old speed is kept in speedSave as the base for the landing bonus. Upward speed 0x600 is
	 * 6 px per frame.
	 */
	private void startStumble(int lane)
	{
		if(laneState[lane][8] == 0){
			if(runners[lane] != null){
				runners[lane].setAnim(3, -1);
			}
			speedSave[lane] = laneState[lane][0];
			laneState[lane][0] = (laneState[lane][0] * 98) / 100;
			laneState[lane][1] = 0x600;
			laneState[lane][8] = 1;
			hitCounts[lane] = 0;
		}
	}

	/**
	 * Judges each hurdle whose crossing point (hurdle x + 9 px) lies between the lane's position
	 * now and one step ahead, using hitCounts. At 0 the hurdle is knocked and the player's speed
	 * is cut by 20 %. At 1 to 4 it is knocked and the landing bonus is hitCounts - 20 percent. At
	 * 5 or more it is cleared with a bonus of 4 + 2 * (hitCounts - 2) percent and a star is
	 * flagged. Example: hitCounts 6 and speedSave 2257 give 2257 * 12 / 100 = 270. Speed effects
	 * apply only to the player.
	 */
	private void checkHurdles(int lane)
	{
		for(int i = 0; i < hurdlePositions.length; i++){
			if(laneState[lane][4] < (hurdlePositions[i] << 8) + 0x900){
				if(laneState[lane][4] + laneState[lane][0] >= (hurdlePositions[i] << 8) + 0x900){
					if(hitCounts[lane] == 0){
						hitMarks[lane][i] = 1;
						if(lane == playerLane){
							laneState[lane][0] = (laneState[lane][0] * 80) / 100;
						}
					}
					else if(hitCounts[lane] < 5){
						hitMarks[lane][i] = 1;
						if(lane == playerLane){
							speedBonus[lane] = (speedSave[lane] * (hitCounts[lane] - 20)) / 100;
						}
					}
					else{
						if(lane == playerLane){
							speedBonus[lane] = (speedSave[lane] * (4 + (hitCounts[lane] - 2) * 2)) / 100;
						}
						hurdleState[lane][0] = 1;
					}

					// A knock shows the flash unless one is already showing and resets the clean
					// streak; a clean hurdle extends it.
					if(hitMarks[lane][i] == 1){
						if(lane == playerLane){
							if(flashTimer <= 0){
								flashTimer = 20;
								flashX = hurdlePositions[i] + 20;
							}
							missStreak = 0;
						}
					}
					else if(lane == playerLane){
						missStreak++;
					}

					// Two or more clean hurdles in a row show one of three praise images for 20
					// frames. A new one does not start while one is showing.
					if(!(lane != playerLane || missStreak <= 1 || praiseTimer > 0)){
						praiseTimer = 20;
						praiseIndex = Math.abs(game.random.nextInt() % 3);
					}
				}
			}
		}
	}

	private void drawFlash(Graphics graphics)
	{
		if(flashTimer <= 0)
			return;

		int flashW = paImage.getWidth() / 3;
		int flashH = paImage.getHeight();
		int fx = flashX + marginX - cameraX;
		int fy = 90;
		graphics.setClip(fx, fy, flashW, flashH);
		// Cycles the three frames, one per 5 race frames.
		int frame = frameCount / 5 % 3;
		graphics.drawImage(paImage, fx - frame * flashW, fy, Graphics.LEFT | Graphics.TOP);
	}

	private void drawRank(Graphics graphics)
	{
		if(rankFlash <= 0)
			return;

		// Blinks by skipping frames where rankFlash is a multiple of 4.
		if(rankFlash % 4 == 0)
			return;

		int cx = screenWidth / 2;
		int cy = 160;
		int halfW = positionImage.getWidth() / 2;
		int imgH = positionImage.getHeight();

		// The two halves of positionImage are drawn one half-width apart, and the rank digit from
		// the 11-cell strip fills the gap.
		graphics.setClip(cx - 3 * halfW / 2, cy, halfW, imgH);
		graphics.drawImage(positionImage, cx - 3 * halfW / 2, cy, Graphics.LEFT | Graphics.TOP);

		graphics.setClip(cx + halfW / 2, cy, halfW, imgH);
		graphics.drawImage(positionImage, cx - halfW / 2, cy, Graphics.LEFT | Graphics.TOP);

		SportsCanvas.drawNumber(graphics, cx, cy + (imgH - largeNumImage.getHeight() >> 1), lastRank, largeNumImage, 11, 1, largeNumImage.getWidth() / 11, 0);
	}

	private void drawPraise(Graphics graphics)
	{
		if(praiseTimer <= 0)
			return;

		int px = 100;
		int py = 30;
		// Earlier draws leave the clip narrowed, so it is widened to the full screen first.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if(praiseIndex == 0){
			graphics.drawImage(praise0Image, px, py, Graphics.LEFT | Graphics.TOP);
		} else if(praiseIndex == 1){
			graphics.drawImage(praise1Image, px, py, Graphics.LEFT | Graphics.TOP);
		} else {
			graphics.drawImage(praise2Image, px, py, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * On each frame an opponent is in a window that starts six steps at 98 % speed before a
	 * hurdle's crossing point and ends 18 px past the hurdle, it starts a jump when nextInt() % 80
	 * is 30 or more. hitCounts is 5 or 6 only on the 5th to 8th frame of a jump, so timing decides
	 * a clean clearance.
	 */
	private void randomStumble(int lane)
	{
		if(lane == playerLane)
			return;

		for(int i = 0; i < hurdlePositions.length; i++){
			if((laneState[lane][4] >> 8) <= hurdlePositions[i] + 18 && laneState[lane][4] >= (hurdlePositions[i] << 8) - 6 * ((laneState[lane][0] * 98) / 100) + 0x900){
				if(game.random.nextInt() % 80 >= 30)
					startStumble(lane);
			}
		}
	}

	/**
	 * Loads one batch per loading step, on counts 1, 3, 5 and 7. Each image is loaded only while
	 * still null. trackTile is built from skyImage, which is loaded earlier in the same batch. A
	 * failure is printed and skips the rest of that batch.
	 */
	private void loadImages()
	{
		try{
			switch(game.count){
				case 1:
					if(headerImage == null)
						headerImage = game.awardFrame;
					if(groundImage == null)
						groundImage = Image.createImage("/background0.png");
					if(skyImage == null)
						skyImage = Image.createImage("/background1.png");
					if(farImage == null)
						farImage = Image.createImage("/background2.png");
					if(nearImage == null)
						nearImage = Image.createImage("/background3.png");
					if(trackTile == null)
						trackTile = createTile(skyImage, 44, 148);
					tileWidth = trackTile.getWidth();

					if(timeNumbers == null)
						timeNumbers = Image.createImage("/archery/timenum.png");
					if(hurdleImage == null)
						hurdleImage = Image.createImage("/block.png");
					if(fogImage == null)
						fogImage = Image.createImage("/fog.png");
					break;

				case 3:
					if(lightImage == null)
						lightImage = Image.createImage("/light.png");
					if(holeShadow == null)
						holeShadow = Image.createImage("/holeshadow.png");
					if(wallShadow == null)
						wallShadow = Image.createImage("/wallshadow.png");
					if(progressBack == null)
						progressBack = Image.createImage("/progress0.png");
					if(progressFront == null)
						progressFront = Image.createImage("/progress1.png");
					if(numberImage == null)
						numberImage = Image.createImage("/number.png");
					if(shadowImage == null)
						shadowImage = Image.createImage("/shadow.png");
					if(viewerImage == null)
						viewerImage = Image.createImage("/viewer.png");
					break;

				case 5:
					if(focusBuffer == null)
						focusBuffer = Image.createImage(85, 85);
					if(starImage == null)
						starImage = Image.createImage("/star.png");
					if(tigerImage == null)
						tigerImage = Image.createImage("/tiger3.png");
					if(catImage == null)
						catImage = Image.createImage("/cat.png");
					if(magicImage == null)
						magicImage = Image.createImage("/magic.png");
					if(shootingImage == null)
						shootingImage = Image.createImage("/shooting.png");
					break;

				case 7:
					if(paImage == null)
						paImage = Image.createImage("/pa.png");
					if(praise0Image == null)
						praise0Image = Image.createImage("/praise0.png");
					if(praise1Image == null)
						praise1Image = Image.createImage("/praise1.png");
					if(praise2Image == null)
						praise2Image = Image.createImage("/praise2.png");
					if(positionImage == null)
						positionImage = Image.createImage("/position.png");
					if(largeNumImage == null)
						largeNumImage = Image.createImage("/largenum.png");
					break;

				case 2:
				case 4:
				case 6:
				default:
					break;
			}
		} catch(Exception e){
			System.out.println("loadHurdleRes() error!");
		}
	}

	/**
	 * Drops the references so the images can be garbage-collected.
	 */
	private void releaseImages()
	{
		if(groundImage != null)
			groundImage = null;
		if(skyImage != null)
			skyImage = null;
		if(trackTile != null)
			trackTile = null;
		if(timeNumbers != null)
			timeNumbers = null;
		if(hurdleImage != null)
			hurdleImage = null;
		if(fogImage != null)
			fogImage = null;
		if(lightImage != null)
			lightImage = null;
		if(holeShadow != null)
			holeShadow = null;
		if(wallShadow != null)
			wallShadow = null;
		if(progressBack != null)
			progressBack = null;
		if(progressFront != null)
			progressFront = null;
		if(numberImage != null)
			numberImage = null;
		if(shadowImage != null)
			shadowImage = null;
		if(viewerImage != null)
			viewerImage = null;
		if(focusBuffer != null)
			focusBuffer = null;
		if(starImage != null)
			starImage = null;
		if(tigerImage != null)
			tigerImage = null;
		if(paImage != null)
			paImage = null;
		if(praise0Image != null)
			praise0Image = null;
		if(praise1Image != null)
			praise1Image = null;
		if(praise2Image != null)
			praise2Image = null;
		if(positionImage != null)
			positionImage = null;
		if(largeNumImage != null)
			largeNumImage = null;
		if(shootingImage != null)
			shootingImage = null;
		if(catImage != null)
			catImage = null;
		if(magicImage != null)
			magicImage = null;
	}

	/**
	 * Fills a w by h image with one colour, then covers it with a grid of tile copies. The ceiling
	 * divisions cover the edges, for example a 20 px tile over 44 px needs 3 columns.
	 */
	private Image createTile(Image tile, int w, int h)
	{
		Image result = Image.createImage(w, h);
		Graphics graphics = result.getGraphics();
		graphics.setClip(0, 0, w, h);
		graphics.setColor(0xFE3892);
		graphics.fillRect(0, 0, w, h);
		for(int col = 0; col < (w + tile.getWidth() - 1) / tile.getWidth(); col++){
			for(int row = 0; row < (h + tile.getHeight() - 1) / tile.getHeight(); row++){
				graphics.drawImage(tile, col * tile.getWidth(), row * tile.getHeight(), Graphics.LEFT | Graphics.TOP);
			}
		}
		return result;
	}

	/**
	 * Draws back to front: a fixed far image, a ground strip at y 80, the track from y 129 and the
	 * near strip at the screen bottom. The ground and near strips wrap with cameraX modulo their
	 * width. While focusOn, each layer is repeated into the focus buffer using focusX.
	 */
	private void drawBackground(Graphics graphics)
	{
		Graphics g = focusBuffer.getGraphics();
		int skyOffset = 0;
		int nearOffset = 0;

		graphics.setClip(0, 0, screenWidth, screenHeight);
		farImage.getWidth();
		int width1 = groundImage.getWidth();
		int x = 0;
		int y = 0;

		graphics.drawImage(farImage, x, y, Graphics.LEFT | Graphics.TOP);
		if(focusOn){
			g.drawImage(farImage, x + 25, y - 81 - 37 * focusLane, Graphics.LEFT | Graphics.TOP);
		}

		y += 80;
		for(int col = 0; col < (screenWidth + width1 - 1) / width1 + 1; col++){
			graphics.drawImage(groundImage, col * width1 - cameraX % width1, y, Graphics.LEFT | Graphics.TOP);
			if(focusOn)
				g.drawImage(groundImage, col * width1 - focusX % width1, y - 81 - 37 * focusLane, Graphics.LEFT | Graphics.TOP);
		}

		// Track tiles start at the right edge of the start line (marginX + 6). Until the camera
		// passes it the offset equals cameraX; after that it wraps by tileWidth so one screenful
		// of tiles covers the view. Example: with tileWidth 44, camera 100 gives (100 - 36) % 44 +
		// 36 = 56.
		if(cameraX - marginX - 6 >= 0){
			skyOffset = (cameraX - marginX - 6) % tileWidth + marginX + 6;
		} else if(cameraX > 0){
			skyOffset = cameraX;
		}

		if(focusOn){
			if(focusX - marginX - 6 >= 0)
				nearOffset = (focusX - marginX - 6) % tileWidth + marginX + 6;
			else if(focusX > 0)
				nearOffset = focusX;
		}

		y += 49;
		for(int col = 0; col < (screenWidth + tileWidth - 1) / tileWidth + 1; col++){
			graphics.drawImage(trackTile, marginX + 6 + col * tileWidth - skyOffset, y, Graphics.LEFT | Graphics.TOP);
			if(focusOn)
				g.drawImage(trackTile, marginX + 6 + col * tileWidth - nearOffset, y - 81 - 37 * focusLane, Graphics.LEFT | Graphics.TOP);
		}

		// Tiles left of the start line are right-aligned so they end at marginX.
		for(int col = 0; col < (marginX + tileWidth - 1) / tileWidth; col++){
			graphics.drawImage(trackTile, marginX - col * tileWidth - cameraX, y, Graphics.RIGHT | Graphics.TOP);
			if(focusOn)
				g.drawImage(trackTile, marginX - col * tileWidth - focusX, y - 81 - 37 * focusLane, Graphics.RIGHT | Graphics.TOP);
		}

		graphics.setColor(0xFFFFFF);
		graphics.fillRect(marginX - cameraX, y, 6, 148);
		if(focusOn){
			g.setColor(0xFFFFFF);
			g.fillRect(marginX - focusX, y - 81 - 37 * focusLane, 6, 148);
		}
		drawDistanceMarks(graphics, 0, y);

		int width2 = nearImage.getWidth();
		graphics.setClip(0, 0, screenWidth, screenHeight);
		for(int col = 0; col < (screenWidth + width2 - 1) / width2 + 1; col++){
			graphics.drawImage(nearImage, col * width2 - cameraX % width2, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	/**
	 * Near the finish, draws a white line at world x 4854, a tick and a 14 by 12 digit cell for
	 * each lane row, with row r taken 14 * r px into numberImage, and then track tiles from 4860
	 * on.
	 */
	private void drawDistanceMarks(Graphics graphics, int x, int y)
	{
		if(inRange(4821 - cameraX, 40)){
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(4854 - cameraX, y, 6, 148);
			for(int row = 0; row < 4; row++){
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.fillRect(4821 - cameraX, y + 12 + 37 * row, 2, 14);
				graphics.setClip(4830 - cameraX, y + 15 + 37 * row, 14, 12);
				graphics.drawImage(numberImage, 4830 - 14 * row - cameraX, y + 15 + 37 * row, Graphics.LEFT | Graphics.TOP);
			}
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		for(int col = 0; col < (screenWidth + tileWidth - 1) / tileWidth + 1; col++){
			if(inRange((4854 - cameraX) + 6 + col * tileWidth, tileWidth)){
				graphics.drawImage(trackTile, 4860 - cameraX + col * tileWidth, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Draws lane by lane from the top, so lower lanes cover upper ones. Each lane gets its shadow,
	 * the shot mark in the focus lane, the item 0 mark in the player's lane, the hurdles, the
	 * player's flash, and then the runner with its dust and star. The screen overlays follow, and
	 * the focus circle is drawn last so it sits on top.
	 */
	private void drawTrack(Graphics graphics)
	{
		Graphics g = focusBuffer.getGraphics();

		// The starter sprite at world x 80 replaces the progress bar while it is in view.
		if(inRange(80 - cameraX, 100)){
			shooter.draw(graphics, 80 - cameraX, 127, false, false);
		}
		else{
			drawProgressBar(graphics);
		}

		drawRunnerSigns(graphics, drawOrder, signPositions);

		for(int i = 0; i < laneCount; i++){
			if(isOnScreen(i) && laneActive[i]){
				graphics.setClip(0, 0, screenWidth, screenHeight);
				// The main view's shadow stays at the lane's ground y while the runner rises.
				graphics.drawImage(shadowImage, laneState[i][2], lanePos[i][1], Graphics.HCENTER | Graphics.VCENTER);
			}

			int focusScreenX = (laneState[i][4] >> 8) + marginX - focusX;
			if(focusOn && laneActive[i]){
				g.setClip(0, 0, 85, 85);
				g.drawImage(shadowImage, focusScreenX, laneState[i][3] - 81 - 37 * focusLane, Graphics.HCENTER | Graphics.VCENTER);
			}

			if(i == focusLane){
				drawShootEffect(graphics, shotTargetX, shotTargetY);
			}
			if(i == playerLane){
				drawJumper(graphics);
			}
			for(int j = 0; j < hitMarks[i].length; j++){
				int hx = hurdlePositions[j] + marginX - cameraX;
				if(hx >= -20 && hx <= screenWidth + 20){
					graphics.setClip(hx, 125 + 37 * i, 20, 36);
					// The hurdle frame is hitMarks / 2, so marks 0 and 1 show the standing frame
					// and 7 shows the fourth.
					graphics.drawImage(hurdleImage, hx - hitMarks[i][j] / 2 * 20, 125 + 37 * i, Graphics.LEFT | Graphics.TOP);
				}

				if(focusOn){
					int fx = hurdlePositions[j] + marginX - focusX;
					if(fx >= -20 && fx <= 105){
						g.setClip(fx, 125 + 37 * i - 81 - 37 * focusLane, 20, 36);
						g.drawImage(hurdleImage, fx - hitMarks[i][j] / 2 * 20, 125 + 37 * i - 81 - 37 * focusLane, Graphics.LEFT | Graphics.TOP);
					}
				}
			}

			if(i == playerLane){
				drawFlash(graphics);
			}

			if(isOnScreen(i) && laneActive[i]){
				runners[i].draw(graphics, laneState[i][2], laneState[i][3], false, false);
				if(hurdleTimers[i][0] != 0){
					drawHitMark(graphics, i);
				}
				if(hurdleState[i][0] == 2){
					drawStar(graphics, i);
				}
			}
			if(focusOn && laneActive[i]){
				runners[i].draw(g, focusScreenX, laneState[i][3] - 81 - 37 * focusLane, false, false);
			}
		}

		drawPraise(graphics);
		drawRank(graphics);

		int timeX = screenWidth - 24 - 56;
		int timeY = screenHeight - 12 - 9;
		game.drawTimeDigits(graphics, timeNumbers, 12, timeX, timeY, 8, score);
		drawCountdown(graphics);
		drawStars(graphics);
		drawFocusCircle(graphics);
	}

	/**
	 * Radius of the focus circle; -1 hides it.
	 */
	int focusFade = -1;

	/**
	 * Grows by 10 per frame up to 42 while focusOn and shrinks by 10 otherwise. From -1 it goes 9,
	 * 19, 29, 39, 42; closing goes 32, 22, 12, 2, then -1.
	 */
	private void updateFocusFade()
	{
		if(focusOn){
			focusFade = focusFade + 10;
			if(focusFade >= 42)
				focusFade = 42;
		}
		else{
			focusFade = focusFade - 10;
			if(focusFade < 0)
				focusFade = -1;
		}
	}

	/**
	 * Shows the focus buffer through a square clip of side 2 * radius, 47 px in from the top-right
	 * corner, framed with headerImage.
	 */
	private void drawFocusCircle(Graphics graphics)
	{
		if(focusFade < 0)
			return;

		int cx = screenWidth - 47;
		int cy = 47;
		int radius = focusFade;

		graphics.setClip(cx - radius, cy - radius, 2 * radius, 2 * radius);
		graphics.drawImage(focusBuffer, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
		GraphicsUtil.drawFrame(graphics, headerImage, cx - 4 - radius, cy - 4 - radius, 2*radius + 8, 2*radius + 8);
	}

	/**
	 * -1 idle, 0 while item 1 opens the focus view and waits for the shot, 1 while the view
	 * closes.
	 */
	private byte focusPhase = -1;
	private int focusTicks = 0;

	/**
	 * Phase 0 counts focusTicks up to 15, then turns the focus view on and returns to the race.
	 * Phase 1 counts back down and turns the view off below 0. The same ticks pick
	 * drawShootEffect's frame.
	 */
	private void updateFocusPhase()
	{
		if(focusPhase < 0)
			return;

		if(focusPhase == 0){
			if(++focusTicks > 15){
				focusTicks = 15;
				focusOn = true;
				game.canAdvance = true;
				subState = 1;
			}
		} else if(focusPhase == 1){
			if(--focusTicks < 0){
				focusPhase = -1;
				focusTicks = -1;
				focusOn = false;
			}
		}
	}

	/**
	 * While item 1 waits, the focus lane is stopped once it reaches the shot mark. When it is also
	 * on the ground it disappears in a particle burst, the view starts closing, and shotTimer 100
	 * sets when endItemEffect brings it back.
	 */
	private void checkShotHit()
	{
		if(focusPhase != 0)
			return;

		int lane = focusLane;
		if(laneState[lane][4] >= (shotTargetX << 8)){
			hitArmed[lane] = true;
			targetSpeed[lane] = 0;
			if(laneState[lane][3] >= lanePos[lane][1]){
				focusPhase = 1;
				shotTimer = 100;
				// The position is already in 1/256 px; the screen y is shifted to match.
				spawnStars(laneState[lane][4], (laneState[lane][3] << 8), 20);
				laneActive[lane] = false;
			}
		}
	}

	/**
	 * Draws the 58 by 21 mark at world (x, y). Its frame is focusTicks / 3 capped at 2, and it is
	 * hidden while focusTicks is 0 or below.
	 */
	private void drawShootEffect(Graphics graphics, int x, int y)
	{
		if(focusTicks <= 0)
			return;

		int sx = 0;
		int sy = 0;

		Graphics g = null;

		int fx = 0;
		int fy = 0;
		int frame = Math.min(focusTicks / 3, 2);
		sx = x - 29 + marginX - cameraX;
		sy = y - 10;
		graphics.setClip(sx, sy, 58, 21);
		graphics.drawImage(holeShadow, sx - frame * 58, sy, Graphics.LEFT | Graphics.TOP);

		if(focusOn){
			g = focusBuffer.getGraphics();
			fx = x - 29 + marginX - focusX;
			fy = (y - 12) - 81 - 37 * focusLane;
			g.setClip(fx, fy, 58, 21);
			g.drawImage(holeShadow, fx - frame * 58, fy, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Item 0 sequence: 0 mark appearing, 1 running to the mark, 2 reappearing ahead, 3 closing, -1
	 * idle.
	 */
	private byte jumpPhase = -1;
	private int jumpTicks = -1;

	/**
	 * Even phases count jumpTicks up to 11 and then return to the race; phase 2 also shows the
	 * player again. Odd phases count down to -3. In phase 1, after updateJumpHeight has hidden the
	 * player, the camera pans each frame to a point jumpBest px ahead and the player is moved
	 * there when the pan ends. Phase 3 ends the sequence.
	 */
	private void updateJump()
	{
		if(jumpPhase < 0)
			return;

		if(jumpPhase % 2 == 0){
			if(++jumpTicks > 11){
				jumpTicks = 11;
				if(jumpPhase == 0){
					jumpPhase++;
					subState = 1;
				} else {
					jumpPhase++;
					laneActive[playerLane] = true;
					runners[playerLane].setAnim(3, 2);
					game.canAdvance = true;
					subState = 1;
				}
			}
		} else if(jumpPhase % 2 == 1){
			if(--jumpTicks < -3){
				jumpTicks = -3;
				if(jumpPhase == 1){
					// Keeps the landing at or before trackLength. Example: at 4600 px, 4846 - 4600
					// = 246 replaces 416.
					if(trackLength - (laneState[playerLane][4] >> 8) < jumpBest){
						jumpBest = trackLength - (laneState[playerLane][4] >> 8);
					}
					setupJump(jumpBest);
					moveCamera();

					if(cameraStep == 0){
						jumpPhase++;
						// setupJump has just moved jumpX to the landing point, so the player is
						// placed there directly.
						laneState[playerLane][4] = (jumpX << 8);
						laneState[playerLane][2] = jumpX + marginX - cameraX;
					}
				} else {
					jumpPhase = -1;
					jumpTicks = -1;
				}
			}
		}
	}

	/**
	 * In phase 1, the player switches to the jump animation within 10 px of the mark. On reaching
	 * it, the player disappears in a burst and subState 2 lets updateJump continue.
	 */
	private void updateJumpHeight()
	{
		int lane = playerLane;
		if(jumpPhase == 1){
			if((laneState[lane][4] >> 8) >= jumpX){
				spawnStars(laneState[lane][4], (laneState[lane][3] << 8), 20);
				laneActive[lane] = false;
				subState = 2;
			}
			else if((laneState[lane][4] >> 8) >= jumpX - 10){
				runners[lane].setAnim(3, 0);
			}
		}
	}

	/**
	 * Draws the 21 by 58 mark 17 px right of jumpX before the move and 17 px left after it. The
	 * frame is jumpTicks / 3 clamped to 0 to 2, and the mark is hidden while jumpTicks is
	 * negative.
	 */
	private void drawJumper(Graphics graphics)
	{
		if(jumpTicks < 0)
			return;

		int sx = 0;
		int sy = 0;
		int frame = Math.max(0, Math.min(2, jumpTicks / 3));

		if(jumpPhase <= 1){
			sx = jumpX + 17 + marginX - cameraX - 11;
			sy = jumpY - 58;
			graphics.setClip(sx, sy, 21, 58);
			graphics.drawImage(wallShadow, sx - frame * 21, sy, Graphics.LEFT | Graphics.TOP);
		}
		else{
			sx = (jumpX - 17) + marginX - cameraX - 11;
			sy = jumpY - 58;
			graphics.setClip(sx, sy, 21, 58);
			graphics.drawImage(wallShadow, sx - frame * 21, sy, Graphics.LEFT | Graphics.TOP);
		}
	}

	private void drawHitMark(Graphics graphics, int lane)
	{
		if(!raceStarted)
			return;

		int mx = (bestHeight[lane] >> 8) + marginX + 6 - cameraX;
		graphics.setClip(mx, laneState[lane][3] - 5, 10, 10);
		// One of four 10 px frames, picked by hurdleTimers[lane][1] / 2.
		graphics.drawImage(fogImage, mx - hurdleTimers[lane][1] / 2 * 10, laneState[lane][3] - 5, Graphics.LEFT | Graphics.TOP);
	}

	private void drawStar(Graphics graphics, int lane)
	{
		int sx = (markHeight[lane] >> 8) + marginX + 6 - cameraX;
		stars[lane].draw(graphics, sx, laneState[lane][3] - 30, false, false);
	}

	/**
	 * Draws three unlit lamps, then startTimer / 10 of them lit, with lamp i using strip cell i +
	 * 1. At startTimer 25 two are lit.
	 */
	private void drawCountdown(Graphics graphics)
	{
		int count = startTimer / 10;
		int baseX = (screenWidth >> 1) - 20;
		int baseY = screenHeight >> 1;

		if(countingDown){
			for(int i = 0; i < 3; i++){
				graphics.setClip(baseX + 15 * i, baseY - 6, 11, 12);
				graphics.drawImage(lightImage, baseX + 15 * i, baseY, Graphics.LEFT | Graphics.VCENTER);
			}
			for(int i = 0; i < count; i++){
				graphics.setClip(baseX + 15 * i, baseY - 6, 11, 12);
				graphics.drawImage(lightImage, baseX + 15 * i - (i + 1) * 11, baseY, Graphics.LEFT | Graphics.VCENTER);
			}
		}
	}

	/**
	 * For each sign type: source x, width and x offset for frame 0, then the same three for frame
	 * 1.
	 */
	private short[][] shootSprites = {
			{0, 29, 0, 29, 30, -1},
			{59, 28, 0, 87, 28, 0},
			{115, 32, 0, 147, 32, 2},
			{179, 29, 0, 208, 29, 1},
			{237, 44, 0, 281, 40, 3},
	};

	/**
	 * Each sign switches between its two frames every 6 race frames. It is drawn at its world x
	 * plus the frame's offset and 67 px below its y.
	 */
	private void drawRunnerSigns(Graphics graphics, byte order[], short positions[][])
	{
		int frame = ((frameCount % 12) / 6);
		int sx = 0;
		int sy = 0;

		for(int i = 0; i < order.length; i++){
			byte id = order[i];
			sx = positions[i][0] + shootSprites[id][3 * frame + 2] - cameraX;
			sy = positions[i][1] + 67;
			graphics.setClip(sx, sy, shootSprites[id][3 * frame + 1], 60);
			if(inRange(sy, 58)){
				graphics.drawImage(viewerImage, sx - shootSprites[id][3 * frame], sy, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Places two 9 px markers on a 57 px bar. The player's is at 57 * px / trackLength, capped at
	 * the end; example: 2423 px gives 28. The other shows the furthest opponent not yet finished
	 * and moves to the end once every opponent has finished.
	 */
	private void drawProgressBar(Graphics graphics)
	{
		if(hidePanel)
			return;

		int x = 18;
		int y = 15;
		int size = 57;
		int myPos = 0;
		int aheadPos = 0;
		int topHeight = 0;
		boolean allArrived = true;

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(progressBack, x, y, Graphics.LEFT | Graphics.TOP);
		for(int i = 0; i < 4; i++){
			if(i == playerLane){
				int mine = (size * (laneState[i][4] >> 8)) / trackLength;
				myPos = mine > size ? size : mine;
			} else {
				if(laneState[i][4] < trackLength << 8){
					if(laneState[i][4] > topHeight){
						topHeight = laneState[i][4];
						aheadPos = (size * (topHeight >> 8)) / trackLength;
					}
					allArrived = false;
				}
			}
		}

		int leadPos = 0;
		// playerFinished, which stops the clock, is set here only once the opponents and the
		// player have all finished.
		if(allArrived){
			if(laneState[playerLane][4] >= trackLength << 8)
				playerFinished = true;
			leadPos = size;
		} else {
			leadPos = aheadPos > size ? size : aheadPos;
		}

		graphics.setClip(x + leadPos - 1, y + 1, 9, 9);
		// The lead marker uses the second 9 px cell of progressFront.
		graphics.drawImage(progressFront, x + leadPos - 1 - 9, y + 1, Graphics.LEFT | Graphics.TOP);

		graphics.setClip(x + myPos - 1, y + 1, 9, 9);
		graphics.drawImage(progressFront, x + myPos - 1, y + 1, Graphics.LEFT | Graphics.TOP);
	}
}
