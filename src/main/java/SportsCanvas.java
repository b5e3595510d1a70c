/*
 * Runs the game's main loop and shared services on a full-screen MIDP canvas. A thread started in
 * the constructor repeats handleInput, update and enter on the current Scene, chosen from sceneId.
 * It then repaints and sleeps so each frame takes about frameDelay ms. The canvas is itself the
 * first scene, showing a logo splash and then a sound prompt. It passes itself to every scene it
 * creates and holds the state they share: key flags, sound state, common images and per-event
 * result tables stored as five RecordStore records. It also provides drawing helpers for menus,
 * medal slots, a high-score board and digit strips cut from sprite images.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the Scene for the startup screens and as the Runnable whose run method is the game loop.
 */
public class SportsCanvas extends Canvas implements Runnable, Scene {
   
    /**------------------------------------------------------------------------
     * 数据成员
     ------------------------------------------------------------------------*/
    private SportsMIDlet midlet = null;
    
    /**
     * Scene objects are built lazily by createScene and dropped by releaseScene, so each is null
     * until its id has been created.
     */
    private FaceScreen faceScene = null;
    
    private MenuScreen menuScene = null;
    
    private HurdleScene hurdleScene = null;
    
    private DivingScene divingScene = null;
    
    private WeightScreen weightScene = null;
    
    private ArcheryGame archeryScene = null;
    
    private JumpScene jumpScene = null;
    
    private RowingScene rowingScene = null;
    
    /**------------------------------------------------------------------------
     * 数据成员
     ------------------------------------------------------------------------*/
    Random random = null;
    
    /**
     * Name of the RecordStore. Record ids 1 to 5 hold the sound byte, best values, medals, best
     * scores and rankings, in that order.
     */
    final String recordName = "gameRecord";
    
    /**
     * Built from resultImage once the splash ends; advanceCount and renderLoadingBar read it, so
     * neither may run before then.
     */
    AnimSprite resultView = null;
    
    /**
     * Used only to start and stop music through playMusic and stopMusic.
     */
    RecordManager recordManager = null;
    
    /**------------------------------------------------------------------------
     * 场景ID
     ------------------------------------------------------------------------*/
    static final byte FACE_SCENE = 1;
    
    static final byte MENU_SCENE = 2;
    
    static final byte HURDLE_SCENE = 3;
    
    static final byte DIVING_SCENE = 4;
    
    static final byte WEIGHT_SCENE = 5;
    
    static final byte ARCHERY_SCENE = 6;
    
    static final byte JUMP_SCENE = 7;
    
    static final byte ROWING_SCENE = 8;
    
    /**------------------------------------------------------------------------
     * 场景状态
     ------------------------------------------------------------------------*/
    private byte prevSceneState = 0;
    
    private final byte initialState = 0;

    private final byte startState = 1;
    
	/**
	 * Sub-state of the canvas's own scene: stepState (0) is the logo splash and endState (1) is
	 * the sound prompt.
	 */
	private byte sceneIndex = 0;

	private final byte stepState = 0;
	
	private final byte endState = 1;
	
    /**
     * Starts as this canvas, so the first frames run the splash; the loop replaces it with
     * whatever currentSceneFor returns for sceneId.
     */
    private Scene currentScene = null;
    
    /**------------------------------------------------------------------------
     * 场景更新
     ------------------------------------------------------------------------*/
    byte sceneId = 0;
	
	/**
	 * A scene-change request. Input handlers set it, and the enter method of the active scene
	 * consumes it; for this canvas that means moving to the face scene.
	 */
	boolean sceneChanged = false;

    /**
     * Fixed at 240 by 320 in the constructor rather than read from the device, and static so that
     * static helpers and other classes can reach it.
     */
    static int screenWidth = 0;
    
    static int screenHeight = 0;
    
    /**
     * Counts splash frames; at 30 the splash ends, and fire or 5 skips ahead by setting it
     * straight to 30.
     */
    private int frameCounter = 0;
    
    int menuRow = 0;
    
    /**
     * Animation clock for renderHiScore; the loop zeroes it on every scene switch, and
     * renderHiScore zeroes it when the rows finish sliding out.
     */
    int animTick = 0;
    
    int pendingCount = 0;
    
    private long frameStartTime = 0;
    
    private long frameElapsed = 0;
    
    /**
     * Target frame period in milliseconds: a frame whose work takes 25 ms sleeps 35 ms, and one
     * taking 80 ms does not sleep.
     */
    long frameDelay = 60;
    
    private long sleepTime = 0;
    
    /**------------------------------------------------------------------------
     * 输入数据
     ------------------------------------------------------------------------*/
    static final byte KEY_POUND = '#';
    
    /**
     * Digit, star and pound values equal the MIDP Canvas key codes, which are the character codes
     * of those keys.
     */
    static final byte KEY_STAR = '*';
    
    static final byte KEY_NUM0 = '0';
    
    static final byte KEY_NUM1 = '1';  
    
    static final byte KEY_NUM2 = '2';	
    
    static final byte KEY_NUM3 = '3';	
    
    static final byte KEY_NUM4 = '4';
    
    static final byte KEY_NUM5 = '5';
    
    static final byte KEY_NUM6 = '6';
    
    static final byte KEY_NUM7 = '7';
    
    static final byte KEY_NUM8 = '8';
    
    static final byte KEY_NUM9 = '9';  
    
    /**
     * These negative codes are handset-specific values for the arrow, fire and soft keys; the -21
     * and -22 alternates are folded into -6 and -7 by keyPressed.
     */
    static final byte KEY_UP = -1;
    
    static final byte KEY_DOWN = -2;
    
    static final byte KEY_LEFT = -3;
    
    static final byte KEY_RIGHT = -4;
    
    static final byte KEY_FIRE = -5;
    
    static final byte KEY_SOFT_LEFT = -6;
    
    static final byte KEY_SOFT_RIGHT = -7;
    
    static final byte KEY_ALT_SOFT_LEFT = -21;
    
    static final byte KEY_ALT_SOFT_RIGHT = -22;
    
    /**
     * Values stored in nextAction; handleMenuInput assigns ACTION_NONE, ACTION_ONE and
     * ACTION_THREE.
     */
    static final byte ACTION_NONE = 0;
    
    static final byte ACTION_ONE = 1;

    static final byte ACTION_TWO = 2;

    static final byte ACTION_THREE = 3;

    static final byte ACTION_FOUR = 4;

    static final byte ACTION_FIVE = 5;

    static final byte ACTION_SIX = 6;

    static final byte ACTION_SEVEN = 7;
    
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
                                                      Font.STYLE_PLAIN,
                                                      Font.SIZE_SMALL);

    static final Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
    		                                     Font.STYLE_PLAIN,
    		                                     Font.SIZE_MEDIUM);
    
    /**
     * Key for the current frame only, cut to a byte; the loop clears it through resetInput right
     * after handleInput.
     */
    byte keyCode = 0;
    
    /**
     * Held-direction flags set by keyPressed; any key release clears all four at once.
     */
    boolean UP = false;

    boolean DOWN = false;

    boolean LEFT = false;

    boolean RIGHT = false;
    
    /**
     * Set by hideNotify. While true, the loop still calls handleInput but skips update, and paint
     * shows the interrupt screen instead of the scene.
     */
    boolean paused = false;
    
    /**
     * Keys are ignored until this is true. The splash sets it once the sliding logo lands,
     * renderHiScore sets it when the rows stop, and handleResultInput clears it.
     */
    boolean canAdvance = false;
    
    boolean soundOn = true;
    
    boolean newBest = false;

    /**
     * Persisted as record 1 by loadRecords and saveSoundFlag; the live on/off choice is held in
     * soundOn.
     */
    byte soundSetting = 0;
    
    /**
     * Track and loop arguments handed to recordManager.play whenever music starts or resumes.
     */
    byte musicTrack = -1;
    
    byte musicLoop = -1;
    
    /**
     * While positive, key and pointer events are dropped; resetInput zeroes it after every
     * handleInput call.
     */
    private byte inputDelay = 0;
    
    /**------------------------------------------------------------------------
     * 图片数据
     ------------------------------------------------------------------------*/
    private Image logoCenter = null;
    
    private Image logoLeft = null;
    
    private Image logoRight = null;
    
    private Image topHiScore = null;
    
    private Image bottomHiScore = null;
    
    private Image hiScoreBg = null;
    
    private Image programMark = null;
    
    private Image programName = null;
    
    Image playerPic = null;
    
    private Image magicPic = null;
    
    private Image timeNum = null;
    
    private Image smallNum = null;
    
    private Image numberImage = null;
    
    Image awardFrame = null;
    
    Image gamblingAward = null;
    
    Image resultImage = null;
    
    Image backgroundImage = null;
    
    private boolean running = false;
    
    final byte playerCount = 4;
    
    /**
     * Medal values indexed [medal row][player] and saved as record 3. recordResults writes 4 for
     * the first-placed player down to 1 for fourth, choosing the row through categoryMap.
     */
    byte[][] medals = new byte[][] {
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0, 0, 0}
    };
    
    
       
    /**
     * Localization keys for help text, indexed by sceneId - 3; for example, DIVING_SCENE (4)
     * selects "diving_help".
     */
    final String[] helpKeys = new String[] {
        "HURDLE_HELP",
        "diving_help",
        "weight_help",
        "archery_help",
        "jump_help",
        "rowing_help"
    };
    
    /**------------------------------------------------------------------------
     * 成绩数据
     ------------------------------------------------------------------------*/
    public int[] bestTimes = new int[] {
        6100, 420, 200, 320, 95, 7500
    };
    
    /**
     * Scores indexed [event][place], saved as record 4. recordResults leaves each row sorted best
     * first, and renderHiScore reads it place by place.
     */
    private int[][] bestScores = new int[6][4];
    
    /**
     * Indexed [event][place], each entry being the player who took that place, or -1 before the
     * event has any result; saved as record 5.
     */
    private byte[][] rankings = new byte[][] {
        {-1, -1, -1, -1},
        {-1, -1, -1, -1},
        {-1, -1, -1, -1},
        {-1, -1, -1, -1},
        {-1, -1, -1, -1},
        {-1, -1, -1, -1},
    };
    
    /**------------------------------------------------------------------------
     * 菜单数据
     ------------------------------------------------------------------------*/
    Image okImage = null;
    
    Image backImage = null;
    
    Image cursorImage = null;
    
    byte nextAction = 0;
    
    private final String soundKey = "sound";

    byte lastAction = -1;
    
    int count = 0;
    
    /**
     * Index into menuOrder; up and down wrap around, so moving up from row 0 lands on row 4.
     */
    int menuCursor = 0;
    
    static final byte MENU_CONTINUE = 0;
    
    static final byte MENU_HELP = 1;
    
    static final byte MENU_SOUND = 2;
    
    static final byte MENU_QUIT = 3;
    
    static final byte MENU_MAIN = 4;
    
    /**
     * Maps each menu row to its action; the order here is identity, so row n runs action n.
     */
    static final byte[] menuOrder = {
        MENU_CONTINUE, MENU_HELP, MENU_SOUND, MENU_QUIT, MENU_MAIN
    };
    
    /**
     * Localization keys per menu row; entry 5 replaces row 2 when sound is off.
     */
    private final String[] menuLabels = {
        "continue", "gamehelp", "soundon", "quitgame",
        "mainmenu", "soundoff"
    };
    
    /**------------------------------------------------------------------------
     * 奖牌显示数据
     ------------------------------------------------------------------------*/
    int highlightPos = 0;

    /**
     * Fill colour behind a medal slot, indexed by the slot's kind (0 to 11).
     */
    private final int[] colors = {
        0x00FFBB87,
        0x009DE0F0,
        0x00A8EC89,
        0x00FF87CA,
        0x00FF87CA,
        0x00A29DF0,
        0x00EEED98,
        0x00FF8170,
        0x004EF9A7,
        0x00FF5672,
        0x00FF5672,
        0x00F4F950,
    };
    
    /**
     * Pairs of offset and width per award kind; renderCurtain uses the width of lastSlot to tell
     * when the flying icon has left the screen.
     */
    private int[][] segments = new int[][] {
        {0, 51},
        {51, 52},
        {103, 53},
        {156, 69},
        {225, 56},
        {281, 24},
        {305, 33},
        {338, 40},
        {378, 41},
        {419, 35},
        {454, 50},
    };
    
    /**
     * Three slots, each {kind, count}. The kind picks the fill colour and the 41-pixel frame in
     * gamblingAward; handleResultInput spends counts, and kind 11 marks an emptied slot that shows
     * no icon.
     */
    int[][] medalSlots = new int[][] {
        {0, 10},
        {1, 10},
        {6, 10},
    };
    
    /**
     * Slot that handleResultInput spends from and that renderMedalBar outlines with the pulsing
     * frame.
     */
    int selectedSlot = 0;
    
    /**
     * Kind taken by the last spend; renderCurtain shows this award flying across the band.
     */
    int lastSlot = -1;

    /**
     * Curtain animation counters; renderCurtain derives the band height and icon position from
     * slideFrames, and slideHold counts the frames spent paused at the centre.
     */
    int slideFrames = 0;
    
    int slideHold = 0;
    
    /**
     * Gate for renderMedalBar; nothing is drawn while false.
     */
    boolean showMedals = false;
    
    /**
     * Set by handleResultInput when an award is spent, and cleared by renderCurtain when the band
     * height goes negative.
     */
    boolean animating = false;
    
    /**
     * Row slide speed (pixels per tick) and stagger (pixels per row) for renderHiScore, which
     * resets both on every call.
     */
    private int scrollSpeed = 30;
    
    private int scrollDistance = 180;
    
    /**
     * Maps a player to a frame in the magicPic strip; -1 marks player 1, who is drawn from
     * playerPic instead.
     */
    private final byte[] laneMap = new byte[] {
        0, -1, 1, 2
    };

    /**
     * Frame of playerPic used for player 1 on each event row's board.
     */
    private final byte[] medalIcons = new byte[] {
        0,4,2,1,3,0
    };
    
    /**
     * Offset and width of each event row's slice in the programMark strip.
     */
    private final short[][] categoryRanges = new short[][] {
        {0, 34},
        {34, 40},
        {74, 43},
        {117, 36},
        {153, 38},
        {191, 48},
    };
    
    /**
     * True while the board rows slide in and false while they slide out; it is reset on each scene
     * switch and when slide-out completes.
     */
    boolean firstFrame = true;
    
    /**
     * Event row shown by renderHiScore; event scenes set it on every call, other scenes only on
     * the first frame.
     */
    private int playerIndex = 0;
    
    /**
     * Shared blink clock; renderBackButton and renderOkButton each advance it on every call.
     */
    int blinkTick = 0;
    
    boolean rankChanged = false;
    
    /**
     * Set when recordResults beats the stored best value, which makes that value blink on the
     * board.
     */
    private boolean newRecord = false;

    /**
     * Scratch arrays for recordResults. renderHiScore also reuses tempTimes to hold each place's
     * stored score while drawing.
     */
    private byte[] tempIndex = new byte[4];
    
    private int[] tempTimes = new int[4];
    
    /**
     * Maps an event row to its medals row; event rows 4 and 5 swap.
     */
    private byte[] categoryMap = new byte[] {
        0, 1, 2, 3, 5, 4
    };
    
    /**------------------------------------------------------------------------
     * 函数部分开始
     ------------------------------------------------------------------------*/
    
    /**------------------------------------------------------------------------
     * 构造函数 
     ------------------------------------------------------------------------*/
    public SportsCanvas(SportsMIDlet midlet) {
        // Setup order matters: GraphicsUtil is initialised and the fixed screen size set before
        // anything draws, and running is set before the loop thread starts.
        this.midlet = midlet;
        GraphicsUtil.init();
        this.random = new Random(System.currentTimeMillis());
        this.setFullScreenMode(true);
        screenWidth = 240;
        screenHeight = 320;
        running = true;
        //资源初始化
        this.loadLogos();
        recordManager = new RecordManager();
        // Makes the canvas its own first scene, so the loop's first frames drive the splash.
        currentScene = this;
        // Loads saved results over the field defaults, or writes the defaults as new records on
        // the first run.
        this.loadRecords();
        //循环线程初始化
        new Thread(this).start();
    }
    
    /**------------------------------------------------------------------------
     * 游戏循环 
     ------------------------------------------------------------------------*/
    public void run() {
        // Runs until exitGame sets running to false. Input, update and the scene switch all happen
        // before repaint, so a frame's paint sees the new scene.
        while(running) {
            frameStartTime = System.currentTimeMillis();
            if(currentScene != null){
            	//事件循环
                currentScene.handleInput();
                //清空事件
                this.resetInput();
                //更新循环
                if (!paused) {
                    // While paused, the update is skipped but input is still handled, so a scene
                    // still gets its keys.
                    currentScene.update();
                }
                //场景切换
                currentScene = this.currentSceneFor();
                // enter is where a scene acts on a pending change request, such as this canvas
                // moving to the face scene. If sceneId changed during it, the loop switches below.
                currentScene.enter();
                Scene newScene = this.currentSceneFor();
                // On a switch, the slide animation state is rewound and reset is called on the new
                // scene, so it starts fresh even when an older instance is being reused.
                if (currentScene != newScene) {
                    firstFrame = true;
                    animTick = 0;
                    currentScene = newScene;
                    currentScene.reset();
                }
            }
            //绘制循环
            this.repaint();
            //帧率控制
            frameElapsed = System.currentTimeMillis() - frameStartTime;
            // Clamped at zero so that a frame which overruns its budget does not pass a negative
            // value to Thread.sleep.
            sleepTime = Math.max(0, frameDelay - frameElapsed);
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
        }
    }
	
    /**------------------------------------------------------------------------
     * 主绘制
     ------------------------------------------------------------------------*/
	protected void paint(Graphics g) {
		// The interrupt screen replaces the scene's drawing for as long as the game is paused.
		if (paused) {
			this.renderInterrupt(g);
		} else {
			currentScene.render(g);
		}
	}
	
	/**------------------------------------------------------------------------
	 * 响应按键事件
	 ------------------------------------------------------------------------*/
    protected void keyPressed(int code) {
        // While paused, the only key that is handled is '*'. It resumes play and restarts the music.
        if (paused) {
            if (code == KEY_STAR) {
            	paused = false;
            	playMusic();
            }
            return;
        }
        // Keys are dropped until canAdvance is true and while inputDelay is positive.
        if(!canAdvance ||  inputDelay > 0) {
        	return;
        }
        // Stored as a byte so that it matches the byte key constants, which lets the negative
        // soft-key codes compare directly.
        this.keyCode = (byte)code;
        if (this.keyCode == KEY_ALT_SOFT_LEFT) {
            this.keyCode = KEY_SOFT_LEFT;
        } else if (this.keyCode == KEY_ALT_SOFT_RIGHT) {
            this.keyCode = KEY_SOFT_RIGHT;
        }
        // Both arrow keys and the 2, 4, 6 and 8 keypad keys set the direction flags.
        if(code == KEY_UP || code == KEY_NUM2) {
            this.UP = true;
        } else if(code == KEY_DOWN || code == KEY_NUM8) {
            this.DOWN = true;
        } else if(code == KEY_LEFT || code == KEY_NUM4) {
            this.LEFT = true;
        } else if(code == KEY_RIGHT || code == KEY_NUM6) {
            this.RIGHT = true;
        }
    }
    
    /**
     * Any release clears all four flags, so holding two directions and letting go of one drops
     * both.
     */
    protected void keyReleased(int code) {
        this.UP = false;
        this.DOWN = false;
        this.LEFT = false;
        this.RIGHT = false;
    }
    
    /**------------------------------------------------------------------------
     * 响应触屏事件
     ------------------------------------------------------------------------*/
	protected void pointerPressed(int x, int y) {
        // While paused, a tap anywhere in a 30-pixel band around the vertical centre resumes; at
        // 320 pixels high that is y from 145 to 175.
        if(paused){
            if(x >= 0 && x <= screenWidth && y >= ((screenHeight - 30) >> 1)
                    && y <= ((screenHeight + 30) >> 1)){
                this.playMusic();
                paused = false;
            } 
            return;
        }
        if(inputDelay > 0) {
            return;
        }
		// The 20-pixel squares in the bottom corners act as the soft keys: left corner for the
		// left soft key, right corner for the right. Unlike keys, taps do not wait for canAdvance.
		if (x >=0 && x <=20 && y>= (screenHeight - 20) && y <= screenHeight) {
			this.keyCode = KEY_SOFT_LEFT;
		}
		if (x >=(screenWidth -20)  && x <= screenWidth && y>= (screenHeight - 20)
		        && y <= screenHeight) {
			this.keyCode = KEY_SOFT_RIGHT;
		}
	}
	
	protected void pointerReleased(int x, int y) {}
	
	/**------------------------------------------------------------------------
     * 清空输入
     ------------------------------------------------------------------------*/
	private void resetInput() {
	    // Runs right after every handleInput call, so a key press is seen by a single frame only.
	    this.keyCode = 0;
	    inputDelay = 0;
	}
	
	/**------------------------------------------------------------------------
	 * Logo与音效界面输入
	 ------------------------------------------------------------------------*/
	public void handleInput() {
		// Input for the canvas's own scene, branching on sceneIndex.
		switch (sceneIndex) {
			// During the splash, fire or 5 forces frameCounter to 30, so the next update ends the
			// splash at once.
			case stepState:
				if(keyCode == KEY_FIRE || keyCode == KEY_NUM5) {
					this.frameCounter = 30;
				}
				break;
				
			// On the sound prompt, fire, 5 or the left soft key turns sound on, the right soft key
			// turns it off, and either choice requests the move to the face scene.
			case endState:
				if(keyCode == KEY_FIRE || keyCode == KEY_NUM5 
						|| keyCode == KEY_SOFT_LEFT) {
					this.soundOn = true;
					this.sceneChanged = true;
				} else if(keyCode == KEY_SOFT_RIGHT) {
					this.soundOn = false;
					this.sceneChanged = true;
				}
				break;
		}
	}

    /**
     * The canvas's own scene ignores action codes sent by the menu.
     */
    public void onInput(int action) {
    }
	
	/**------------------------------------------------------------------------
	 * 音效设置完成后进入封面场景
	 ------------------------------------------------------------------------*/
	public void enter() {
		// Consumes the request and creates the face scene before setting sceneId, so
		// currentSceneFor returns a built scene. The splash logos are then dropped.
		if(sceneChanged) {
			sceneChanged = false;
			this.createScene(FACE_SCENE);
			sceneId = FACE_SCENE;
			menuRow = 0;
			this.releaseLogos();
		}
	}
	
	public void reset() {}

	/**------------------------------------------------------------------------
	 * 场景状态控制
	 ------------------------------------------------------------------------*/

	public void update() {
		// Only the splash has time-driven state; the sound prompt just waits for input.
		switch (sceneIndex) {
    
			case stepState:
				frameCounter++;
				// About 1.8 s at the default 60 ms frame. Common images load here, before the
				// sound prompt draws its ok and back images, and resultView is built only once.
				if(frameCounter >= 30) {
				    this.loadCommonImages();
				    if(resultView == null) {
				        resultView = new AnimSprite(resultImage, 
				                "result", (byte)-1);
				    }
					sceneIndex = endState;
				}
				break;
		}
	}

	/**------------------------------------------------------------------------
	 * 场景渲染
	 ------------------------------------------------------------------------*/

	public void render(Graphics g) {
		// Draws the splash or the sound prompt, matching sceneIndex.
		switch (sceneIndex) {
    
			case stepState:
				this.renderLogoSplash(g);
				break;
			
			case endState:
				this.renderSoundOption(g);
				break;
		}
	}
	
	/**------------------------------------------------------------------------
	 * 暂停与恢复
	 ------------------------------------------------------------------------*/
    public void playMusic(){
        // Music plays only while sound is on. Errors are swallowed so that resuming never fails.
        try {
            if(soundOn){
            	// musicTrack and musicLoop are passed unchanged to the player.
            	recordManager.play(musicTrack, musicLoop);
            }
        } catch (Exception e) {
        }
    }

	public void stopMusic() {
	    recordManager.stop();
	}
	
	/**------------------------------------------------------------------------
	 * 中断
	 ------------------------------------------------------------------------*/
    protected void hideNotify(){
    	// MIDP calls this when the canvas leaves the screen; the game pauses and stops music until
    	// '*' or a centre tap resumes it.
    	paused = true;
        this.stopMusic();
    }
    
    /**------------------------------------------------------------------------
     * 退出游戏
     ------------------------------------------------------------------------*/
    public void exitGame() {
        // The music is stopped before the run loop is stopped and the MIDlet exits.
        this.stopMusic();
        running = false;
        // Ends the app through the MIDlet once the loop has been told to stop.
        this.midlet.exitGame();
    }
	
	/**------------------------------------------------------------------------
     * 获取当前场景
     ------------------------------------------------------------------------*/
	private Scene currentSceneFor() {
        // Any id without a case, including 0, gives back this canvas. An id whose scene has not
        // been created gives null.
        if(sceneId == FACE_SCENE) {
            return faceScene;
        }
        if(sceneId == MENU_SCENE) {
            return menuScene;
        }
        if(sceneId == HURDLE_SCENE) {
            return hurdleScene;
        }
        if(sceneId == DIVING_SCENE) {
            return divingScene;
        }
        if(sceneId == WEIGHT_SCENE) {
            return weightScene;
        }
        if(sceneId == ARCHERY_SCENE) {
            return archeryScene;
        }
        if(sceneId == JUMP_SCENE) {
            return jumpScene;
        }
        if(sceneId == ROWING_SCENE) {
            return rowingScene;
        }
        return this;
    }
	
	/**------------------------------------------------------------------------
	 * 创建场景
	 ------------------------------------------------------------------------*/
    public void createScene(int id) {
        // Builds each scene at most once; a repeat call keeps the existing instance and its state.
        // Unknown ids are ignored.
        switch (id) {
            case FACE_SCENE:
                if(faceScene == null) {
                    faceScene = new FaceScreen(this);
                }
                break;
                
            case MENU_SCENE:
                if(menuScene == null) {
                    menuScene = new MenuScreen(this);
                }
                break;
            
            case HURDLE_SCENE:
                if(hurdleScene == null) {
                    hurdleScene = new HurdleScene(this);
                }
                break;
                
            case DIVING_SCENE:
                if(divingScene == null) {
                    divingScene = new DivingScene(this);
                }
                break;
                
            case WEIGHT_SCENE:
                if(weightScene == null) {
                    weightScene = new WeightScreen(this);
                }
                break;
                
            case ARCHERY_SCENE:
                if(archeryScene == null) {
                    archeryScene = new ArcheryGame(this);
                }
                break;
                
            case JUMP_SCENE:
                if(jumpScene == null) {
                    jumpScene = new JumpScene(this);
                }
                break;
                
            case ROWING_SCENE:
                if(rowingScene == null) {
                    rowingScene = new RowingScene(this);
                }
                break;
                
            default:
                break;
        }
    }
    
    /**------------------------------------------------------------------------
     * 释放场景
     ------------------------------------------------------------------------*/
    public void releaseScene(int id) {
        // Drops the reference so the next createScene builds a fresh instance. sceneId is left
        // unchanged, so currentSceneFor gives null for that id until the scene is created again.
        switch (id) {
            case FACE_SCENE:
                if(faceScene != null) {
                    faceScene = null;
                }
                break;
                
            case MENU_SCENE:
                if(menuScene != null) {
                    menuScene = null;
                }
                break;
            
            case HURDLE_SCENE:
                if(hurdleScene != null) {
                    hurdleScene = null;
                }
                break;
                
            case DIVING_SCENE:
                if(divingScene != null) {
                    divingScene = null;
                }
                break;
                
            case WEIGHT_SCENE:
                if(weightScene != null) {
                    weightScene = null;
                }
                break;
                
            case ARCHERY_SCENE:
                if(archeryScene != null) {
                    archeryScene = null;
                }
                break;
                
            case JUMP_SCENE:
                if(jumpScene != null) {
                    jumpScene = null;
                }
                break;
                
            case ROWING_SCENE:
                if(rowingScene != null) {
                    rowingScene = null;
                }
                break;
                
            default:
                break;
        }
    }
	
	/**------------------------------------------------------------------------
	 * 读档函数组
	 ------------------------------------------------------------------------*/
    private void loadRecords() {
        RecordStore store = null;
        try{
            // The true flag creates the store if it is missing; a new store has no records and
            // takes the default-writing branch.
            store = RecordStore.openRecordStore(recordName, true);
            if(store.getNumRecords() > 0) {
                byte[] data = null;
                ByteArrayInputStream bin = null;
                DataInputStream input = null;
                // Record ids start at 1, and each id has its own fixed layout: id 1 is one byte,
                // id 2 six ints, id 3 twenty-four bytes, id 4 twenty-four ints and id 5
                // twenty-four bytes.
                for(int i = 1; i < store.getNextRecordID(); i++){
                    byte[] buffer = new byte[store.getRecordSize(i)];
                    data = store.getRecord(i);
                    bin = new ByteArrayInputStream(data, 0, data.length);
                    input = new DataInputStream(bin);
                    if(i == 1) {
                        this.soundSetting = input.readByte();
                    }
                    if( i == 2) {
                        for(int m = 0; m < 6; m++) {
                            bestTimes[m] = input.readInt();
                        }
                    }
                    if(i == 3) {
                        for(int m = 0; m < medals.length; m++) {
                            for(int n = 0; n < medals[m].length; n++) {
                                medals[m][n] = input.readByte();
                            }
                        }
                    }
                    if(i == 4) {
                        for(int m = 0; m < bestScores.length; m++) {
                            for(int n = 0; n < bestScores[m].length; n++) {
                                bestScores[m][n] = input.readInt();
                            }
                        }
                    }
                    if(i == 5) {
                        for(int m = 0; m < rankings.length; m++) {
                            for(int n = 0; n < rankings[m].length; n++) {
                                rankings[m][n] = input.readByte();
                            }
                        }
                    }
                }
            }else{
                // First run: the current defaults are written as five records in order, so
                // addRecord assigns ids 1 to 5, the same ids the save methods later overwrite with
                // setRecord.
                byte[] data = null;
                ByteArrayOutputStream bout = null;
                DataOutputStream output = null;
                for(int i = 1; i <= 5; i++){
                   bout = new ByteArrayOutputStream(); 
                   output = new DataOutputStream(bout);
                   if(i == 1){
                       output.writeByte(this.soundSetting);
                   }
                   if(i == 2){
                        for(int m = 0; m < bestTimes.length; m++) {
                            output.writeInt(bestTimes[m]);
                        }
                   }
                   if(i == 3) {
                       for(int m = 0; m < medals.length; m++) {
                           for(int n = 0; n < medals[m].length; n++) {
                               output.writeByte(medals[m][n]);
                           }
                       }
                   }
                   if(i == 4) {
                       for(int m = 0; m < bestScores.length; m++) {
                           for(int n = 0; n < bestScores[m].length; n++) {
                               output.writeInt(bestScores[m][n]);
                           }
                       }
                   }
                   if(i == 5) {
                       for(int m = 0; m < rankings.length; m++) {
                           for(int n = 0; n < rankings[m].length; n++) {
                               output.writeByte(rankings[m][n]);
                           }
                       }
                   }
                   // The stream is flushed and closed before the bytes are taken from the buffer,
                   // so each record is complete.
                   output.flush();
                   output.close();
                   data = bout.toByteArray();
                   store.addRecord(data, 0, data.length);
                }
            }    
        }catch(Exception e){
        }finally{
            try{
                if(store != null) {
                    store.closeRecordStore();
                }    
            }catch(Exception e){
                
            }
        }    
    }
    
    /**------------------------------------------------------------------------
     * 写档函数组
     ------------------------------------------------------------------------*/
    public void saveSoundFlag(String storeName){
    	// Overwrites record 1 with soundSetting. setRecord needs the record to exist already,
    	// which loadRecords ensures on first run. Any failure is ignored, and the store is closed
    	// in every case.
    	RecordStore store = null;
    	try{
    		store = RecordStore.openRecordStore(storeName, true);
    		ByteArrayOutputStream bout = new ByteArrayOutputStream();
    		DataOutputStream output = new DataOutputStream(bout);
    		output.writeByte(this.soundSetting);
    		output.flush();
    		output.close();
    		byte[] data = bout.toByteArray();
    		store.setRecord(1, data, 0, data.length);
    	}catch(Exception e){
    	}finally{
    		try{
    			if(store != null) {
    				store.closeRecordStore();
    			}    
    		}catch(Exception e){
    			
    		}
    	}
    }
    
    /**
     * Overwrites record 2 with the six best values as ints; a failure leaves the old record in
     * place.
     */
    public void saveBestTimes(String storeName){
        RecordStore store = null;
        try{
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bout);
            for(int m = 0; m < bestTimes.length; m++){
                output.writeInt(bestTimes[m]);
            }
            output.flush();
            output.close();
            byte[] data = bout.toByteArray();
            store.setRecord(2, data, 0, data.length);
        }catch(Exception e){
        }finally{
            try{
                if(store != null) {
                    store.closeRecordStore();
                }    
            }catch(Exception e){
                
            }
        }
    }
    
    /**
     * Overwrites record 3 with the medal table row by row, one byte per entry.
     */
    public void saveMedals(String storeName) {
        RecordStore store = null;
        try{
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bout);
            for(int m = 0; m < medals.length; m++) {
                for(int n = 0; n < medals[m].length; n++) {
                    output.writeByte(medals[m][n]);
                }
            }
            output.flush();
            output.close();
            byte[] data = bout.toByteArray();
            store.setRecord(3, data, 0, data.length);
        }catch(Exception e){
        }finally{
            try{
                if(store != null) {
                    store.closeRecordStore();
                }    
            }catch(Exception e){
                
            }
        }
    }
    
    /**
     * Overwrites record 4 with the place-ordered scores, one int per entry, row by row.
     */
    public void saveBestScores(String storeName) {
        RecordStore store = null;
        try{
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bout);
            for(int m = 0; m < bestScores.length; m++) {
                for(int n = 0; n < bestScores[m].length; n++) {
                    output.writeInt(bestScores[m][n]);
                }
            }
            output.flush();
            output.close();
            byte[] data = bout.toByteArray();
            store.setRecord(4, data, 0, data.length);
        }catch(Exception e){
        }finally{
            try{
                if(store != null) {
                    store.closeRecordStore();
                }    
            }catch(Exception e){
                
            }
        }
    }
    
    /**
     * Overwrites record 5 with the place-to-player table, keeping -1 for events that have no
     * result.
     */
    public void saveRankings(String storeName) {
        RecordStore store = null;
        try{
            store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bout);
            for(int m = 0; m < rankings.length; m++) {
                for(int n = 0; n < rankings[m].length; n++) {
                    output.writeByte(rankings[m][n]);
                }
            }
            output.flush();
            output.close();
            byte[] data = bout.toByteArray();
            store.setRecord(5, data, 0, data.length);
        }catch(Exception e){
        }finally{
            try{
                if(store != null) {
                    store.closeRecordStore();
                }    
            }catch(Exception e){
                
            }
        }
    }
    
    /**------------------------------------------------------------------------
     * 加载图片函数组
     ------------------------------------------------------------------------*/
    private void loadLogos() {
        // Each logo loads only if it is still null; if one fails to load, the ones after it are
        // skipped and the error is printed.
        try {
            if(logoCenter == null) {
                logoCenter = Image.createImage("/logo0.png");
            }
            if(logoLeft == null) {
                logoLeft = Image.createImage("/logo1.png");
            }
            if(logoRight == null) {
                logoRight = Image.createImage("/logo2.png");
            }
        } catch (Exception e) {
            System.out.println("SportsCanvas.loadLogoRes() errors!" + e);
        }
    }
    
    /**------------------------------------------------------------------------
     * 释放图片函数组
     ------------------------------------------------------------------------*/
    private void releaseLogos() {
        // Drops the splash images once the face scene takes over, so their memory can be
        // reclaimed.
        if(logoCenter != null) {
            logoCenter = null;
        }
        if(logoLeft != null) {
            logoLeft = null;
        }
        if(logoRight != null) {
            logoRight = null;
        }
    }
    
    /**------------------------------------------------------------------------
     * 加载所有常用图片
     ------------------------------------------------------------------------*/
    private void loadCommonImages() {
        // Loads only missing images. If one resource fails, all the later ones in this list stay
        // null.
        try {
            if(okImage == null) {
                okImage = Image.createImage("/ok.png"); 
            }
            if(backImage == null) {
                backImage = Image.createImage("/back.png");
            }
            if(cursorImage == null) {
                cursorImage = Image.createImage("/wgtcursor.png");
            }
            if(hiScoreBg == null) {
                hiScoreBg = Image.createImage("/hiscorebg.png");
            }
            if(topHiScore == null) {
                topHiScore = Image.createImage("/tophiscore.png");
            }
            if(bottomHiScore == null) {
                bottomHiScore = Image.createImage("/bottomhiscore.png");
            }
            if(programMark == null) {
                programMark = Image.createImage("/programmark.png");
            }
            if(programName == null) {
                programName = Image.createImage("/programname.png");
            }
            if(playerPic == null) {
                playerPic = Image.createImage("/playerpic.png");
            }
            if(magicPic == null) {
                magicPic = Image.createImage("/magicpic.png");
            }
            if(numberImage == null) {
                numberImage = Image.createImage("/number.png");
            }
            if(timeNum == null) {
                timeNum = Image.createImage("/archery/timenum.png");
            }
            if(smallNum == null) {
                smallNum = Image.createImage("/smallnum.png");
            }
            if(awardFrame == null) {
                awardFrame = Image.createImage("/awardframe.png");
            }
            if(gamblingAward == null) {
                gamblingAward = Image.createImage("/gamblingaward.png");
            }
            if(resultImage == null) {
                resultImage = Image.createImage("/result.png");
            }
            if(backgroundImage == null) {
                backgroundImage = Image.createImage("/tiger3.png");
            }
        } catch (Exception e) {
            System.out.println("loadCommonRes() errors!:  " + e);
        }
    }
    
    
    private void reserved() {
        
    }
    
    /**------------------------------------------------------------------------
     * 主菜单输入
     ------------------------------------------------------------------------*/
    public void handleMenuInput() {
        // Up and 2 move up and down and 8 move down, with wraparound at both ends of the five
        // rows.
        if(keyCode == KEY_NUM2 || keyCode == KEY_UP) {
            menuCursor--;
            if(menuCursor < 0) {
                menuCursor = menuOrder.length - 1;
            }
        } else if(keyCode == KEY_NUM8 || keyCode == KEY_DOWN) {
            menuCursor++;
            if(menuCursor >= menuOrder.length) {
                menuCursor = 0;
            }
        } else if(keyCode == KEY_FIRE || keyCode == KEY_NUM5) {
            switch (menuOrder[menuCursor]) {
                case MENU_CONTINUE:
                    // Continue, and the right soft key below, both send action code 0 to the
                    // current scene.
                    currentScene.onInput(0);
                    break;
                
                case MENU_HELP:
                    // Lays out the help text area and loads the current event's help text;
                    // helpKeys[sceneId - 3] requires an event scene (ids 3 to 8).
                    GraphicsUtil.setAreaAndColor(10, 20, screenWidth - 20,
                            screenHeight - 30, 255, 1, 0);
                    GraphicsUtil.setText(Strings.
                            localize(helpKeys[sceneId - 3]));
                    currentScene.onInput(1);
                    break;
                
                case MENU_SOUND:
                    // Toggles sound and starts or stops music at once to match.
                    soundOn = !soundOn;
                    if(soundOn){
                    	playMusic();
                    }else{
                    	this.stopMusic();
                    }
                    break;
                
                case MENU_QUIT:
                    // Quitting picks ACTION_THREE when newBest is set and ACTION_ONE otherwise,
                    // then requests a scene change.
                    if(newBest) {
                        nextAction = ACTION_THREE;
                    } else {
                        nextAction = ACTION_ONE;
                    }
                    sceneChanged = true;
                    break;
                    
                case MENU_MAIN:
                    nextAction = ACTION_NONE;
                    sceneChanged = true;
                    break;
            }
        } else if(keyCode == KEY_SOFT_RIGHT) {
            currentScene.onInput(0);
        }
    }
    
    /**------------------------------------------------------------------------
     * 结果输入
     ------------------------------------------------------------------------*/
    public void handleResultInput() {
        // The left soft key spends one award from the selected slot and records its kind in
        // lastSlot for the curtain. When the count reaches 0, the slot becomes kind 11 with count
        // 1; a {6,10} slot turns into {11,1} on the tenth press.
        if(this.keyCode == KEY_SOFT_LEFT) {
            this.lastSlot = medalSlots[selectedSlot][0];
            if(--medalSlots[selectedSlot][1] <= 0) {
                medalSlots[selectedSlot][0] = 11;
                medalSlots[selectedSlot][1] = 1;
            }
            // The curtain counters restart, and keys stay blocked until something sets canAdvance
            // again.
            slideFrames = 0;
            slideHold = 0;
            animating = true;
            canAdvance = false;
            currentScene.onInput(2);
        } else if(this.keyCode == KEY_SOFT_RIGHT) {
            currentScene.onInput(0);
        } else if(keyCode == KEY_FIRE) {
        	// Fire pages through the result text and wraps back to page 0 after the last page.
        	if(!GraphicsUtil.isLastPage()) {
        		GraphicsUtil.scrollPage(1);
        	} else {
        		GraphicsUtil.resetPage(0);
        	}
            
        }
        
    }
    
    /**------------------------------------------------------------------------
     * 绘制相关函数
     ------------------------------------------------------------------------*/
    private void renderInterrupt(Graphics g) {
        // Black screen with two localized lines: one ends a quarter of the way down, and the other
        // starts at mid-height.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x00000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x00FFFFFF);
        g.drawString(Strings.localize("interrupt"), screenWidth >> 1, 
                screenHeight >> 2, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(Strings.localize("key_star"), screenWidth >> 1, 
                screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
    }
    
    private void renderLogoSplash(Graphics g) {
        // The right logo slides in from the right edge 20 pixels per frame until it stops at (W +
        // left width - right width) / 2. With W 240 and both logos 100 wide, it starts at 220 and
        // rests at 120 from frame 6, just where the centred left logo ends.
        int curLeftXPos =
            Math.max((screenWidth + logoLeft.getWidth() - logoRight.getWidth())
            >> 1, screenWidth - 20 * frameCounter);
        // Keys are accepted only once the logo has landed.
        if(curLeftXPos <= ((screenWidth + logoLeft.getWidth() - logoRight.
                getWidth()) >> 1)){
            canAdvance = true;
        }
        
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x00FFFFFF);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(this.logoCenter, screenWidth >> 1, screenHeight >> 1,
                Graphics.HCENTER | Graphics.BOTTOM);
        g.drawImage(logoLeft, (screenWidth - logoLeft.getWidth() -
                logoRight.getWidth()) >> 1, (screenHeight >> 1) +
                logoRight.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(logoRight, curLeftXPos, (screenHeight >> 1) 
                + logoRight.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    }
    
    private void renderSoundOption(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x00000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(smallFont);
        g.setColor(0x00FFFFFF);
        // The text is drawn four times in white, each offset one pixel, and then once in dark blue
        // on top, giving an outline.
        g.drawString(Strings.localize("sound"), (screenWidth >> 1) - 1,
                 (screenHeight >> 1), Graphics.HCENTER | Graphics.TOP);
        g.drawString(Strings.localize("sound"), (screenWidth >> 1),
                 (screenHeight >> 1) - 1, Graphics.HCENTER | Graphics.TOP);
        
        g.drawString(Strings.localize("sound"), (screenWidth >> 1) + 1,
                 (screenHeight >> 1), Graphics.HCENTER | Graphics.TOP);
        g.drawString(Strings.localize("sound"), (screenWidth >> 1),
                 (screenHeight >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x000E207C);
        g.drawString(Strings.localize("sound"), (screenWidth >> 1),
                 (screenHeight >> 1), Graphics.HCENTER | Graphics.TOP);
        
        // Ok sits bottom-left and back sits bottom-right, matching the soft keys that handleInput
        // reads on this screen.
        g.drawImage(okImage, 2, screenHeight - 2,
                Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(backImage, screenWidth - 2, screenHeight - 2,
                Graphics.RIGHT | Graphics.BOTTOM);
    }
    
    public void advanceCount(){
    	// count grows only on frames where resultView shows frame 0, so progress is tied to the
    	// sprite's animation cycle.
    	if (resultView.frame == 0){
	    	count ++;
    	}
    }
    
    public void renderLoadingBar(Graphics g) {
        // Bar length is count * (W + 16) / 16: with W at 240, each step adds 16 pixels, and 15
        // steps reach the full 240.
        int realLength = (count *(screenWidth + 16)) / 16;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x00FFFFFF);
        g.drawLine(0, screenHeight - 18, screenWidth, screenHeight - 18);
        g.setColor(0x00A2110C);        
        g.drawLine(0, screenHeight - 18, realLength, screenHeight - 18);
		// The sprite is drawn at the tip of the bar, 45 pixels above the bottom edge.
		resultView.draw(g, realLength, screenHeight - 45, true, false);
    }
    
    public void renderMenuList(Graphics g, Image b, int ty) {

        // Row height is the small font's height plus one pixel.
        int FONT_HEIGHT = smallFont.getHeight() + 1;
        // 以第一项的宽度作为菜单宽度
        byte maxLabelWidth = (byte)smallFont.stringWidth(Strings.
                localize(menuLabels[0]));
     
        // The box is 12 pixels wider than the first label on each side, and tall enough for five
        // rows plus 12 pixels of margin; it is centred on the screen.
        int menuWidth = maxLabelWidth + 24;
        int menuHeight = (5 * FONT_HEIGHT + 12);
        int menuX = (screenWidth - menuWidth) >> 1;
        int menuY = (screenHeight - menuHeight) >> 1;
        
        g.setFont(smallFont);
        if (backgroundImage !=null){
        	GraphicsUtil.drawFrame(g, backgroundImage, menuX, menuY, menuWidth, menuHeight);
        }
        
        int labelOffSet = 7;

        // The row matching the cursor gets a blue bar with white text, and the other rows get blue
        // text.
        for (int i = 0; i < menuOrder.length; i++) {
            if(i == menuOrder[menuCursor]) {
                g.setClip(4 + menuX, labelOffSet + menuY + i * FONT_HEIGHT,
                        maxLabelWidth + 16, FONT_HEIGHT);
                g.setColor(0x0035BBFF);
                g.fillRect(4 + menuX, labelOffSet + menuY + i * FONT_HEIGHT,
                        maxLabelWidth + 16, FONT_HEIGHT - 1);
                g.setColor(0x00FFFFFF);
            } else {
                g.setColor(0x0035BBFF);
            }
            // The clip goes back to the whole menu box before each label is drawn.
            g.setClip(menuX, menuY, maxLabelWidth + 24,
                    (5 * FONT_HEIGHT + 12));
            // Row 2 shows the "sound off" label when sound is disabled.
            if(i == 2 && !soundOn) {
                g.drawString(Strings.localize(menuLabels[5]), 12 + menuX +
                        (maxLabelWidth >> 1), labelOffSet + menuY +
                        i* FONT_HEIGHT, Graphics.HCENTER |Graphics.TOP);
            } else {
                g.drawString(Strings.localize(menuLabels[i]), 12 + menuX
                        + (maxLabelWidth >> 1), labelOffSet + menuY +
                        i * FONT_HEIGHT, Graphics.HCENTER |Graphics.TOP);
            }
        }
        // The clip is left on a 12-pixel strip at the menu's right edge when the method returns.
        g.setClip(menuX + maxLabelWidth + 12, menuY, 12,
                (5 * FONT_HEIGHT + 12));
    }
    
    public void renderBackground(Graphics g ,Image foreground) {
        // With an image, it is framed over the whole screen; without one, the screen is filled
        // white and given a double dark-blue border. GraphicsUtil's text is drawn on top either
        // way.
        if(foreground != null) {
            GraphicsUtil.drawFrame(g, foreground, 0, 0, screenWidth,
                    screenHeight);
        } else {
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0x000E207C);
            g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
            g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        }
        GraphicsUtil.drawText(g, false ,null);
    }
    
    public void renderMedalBar(Graphics g) {
        // Draws nothing unless showMedals is set.
        if(!showMedals) {
            return;
        }
        int x = 10;
        int y = 212;
        int horScale = 50;
        int FONT_HEIGHT = smallFont.getHeight() + 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        // Three slots sit 50 pixels apart from x 10 at y 212: a 39-pixel colour square inset 4
        // pixels inside a 47-pixel frame.
        for(int i = 0; i < medalSlots.length;i++){
            g.setColor(colors[medalSlots[i][0]]);
            g.setClip((x + 4) + i*horScale, (y + 4), 39, 39);
            g.fillRect((x + 4) + i*horScale, (y + 4), 39, 39);
            GraphicsUtil.drawFrame(g, awardFrame, x + i * horScale, y, 47, 47);
            // The 41 by 38 clip picks the slot's frame out of the gamblingAward strip; kind 6
            // shifts the strip 246 pixels left. Emptied or kind-11 slots show only their colour.
            if (medalSlots[i][1] > 0 && medalSlots[i][0] != 11){
            	g.setClip(x + 3 + i*horScale, y + 5, 41, 38);
            	g.drawImage(gamblingAward, x + 3 + i*horScale - medalSlots[i][0]*41, y + 5, Graphics.TOP | Graphics.LEFT);
            }
        }

        int resultX = 0;
        int resultY = 267;
        int resultWidth = screenWidth - (2 * resultX);
        int resultHeight = 2*FONT_HEIGHT + 10;
        g.setColor(0xB8B8B8);
        g.setClip(0, 0, screenWidth, screenHeight);
        // The result panel starts at y 267 and is shortened if two text rows would run past the
        // bottom of the screen.
        if(resultY + resultHeight > screenHeight) {
            resultHeight = screenHeight - resultY;
        }
        g.fillRect(resultX + 4, resultY + 4, resultWidth - 2*4, resultHeight - 2*4);
        GraphicsUtil.drawFrame(g, awardFrame, resultX, resultY, resultWidth, resultHeight);
        GraphicsUtil.drawText(g, false, null);
        
        // The remainder is clamped at 0 for negative highlightPos. Each step grows the outline 2
        // pixels per side; step 3 moves it 6 pixels out and makes it 59 pixels square.
        int flashPos = Math.max(highlightPos % 5, 0);

		GraphicsUtil.drawFrame(g, awardFrame, x + selectedSlot * horScale - 2* flashPos, y - 2*flashPos, 47 + 2* 2*flashPos, 47 + 2* 2* flashPos);
        renderBackButton(g, false);
    }
    

    public void renderCurtain(Graphics g) {
    	
    	// The band is drawn only while an award animation is running.
    	if (!animating){
    		return;
    	}
        int award = lastSlot;
        int bandX = 0;
        int bandY = screenHeight >> 1;
        // Band half-height grows 15 pixels per frame and caps at 45, so it is fully open from
        // frame 3.
        int bandHalfHeight = Math.min( ( slideFrames ) * 15, 45);
        // The icon starts screenHeight plus 150 to the right of x 0 and moves 30 pixels per frame.
        // It is floored at the centre: with 320 and 240, it reaches 120 at slideFrames 12.
        int iconX =  Math.max( screenHeight - (slideFrames - 5) * 30, screenWidth >> 1);
        
        // Once the icon reaches the centre, slideFrames is held back for four frames so it pauses
        // there. After that, iconX may drop below the centre and the icon slides on off to the
        // left.
        if (iconX <= screenWidth >> 1 ){
        	slideHold ++;
        	if (slideHold > 4 ) {iconX =  Math.min( screenHeight - (slideFrames - 5) * 30, screenWidth >> 1);}
        	else slideFrames --;
        }
        
        // -w >> 1 rounds down, so a 51-pixel award gives -26. Past that point the half-height is
        // recomputed from 15 - slideFrames, and once it goes negative the animation ends.
        if (iconX < -segments[award][1]>> 1){
			bandHalfHeight = Math.min( (15 - slideFrames ) * 15, 45);
        }
        if (bandHalfHeight < 0){
        	animating = false;
        }
       	g.setClip(bandX, bandY - bandHalfHeight, screenWidth, 2 * bandHalfHeight);
       	g.setColor(0);
       	g.fillRect(bandX, bandY - bandHalfHeight, screenWidth, 2 * bandHalfHeight);
    	g.setColor(0x00269DE2);
       	g.drawLine(bandX, bandY - bandHalfHeight + 1, screenWidth, bandY - bandHalfHeight  + 1);
       	g.drawLine(bandX, bandY + bandHalfHeight - 2, screenWidth, bandY + bandHalfHeight  - 2);
       	g.setClip(bandX, bandY - bandHalfHeight   + 2, screenWidth, 2 * bandHalfHeight - 4);
       	// nextInt can be negative, so each remainder spans both signs. The 20 streaks are 15 to 59
       	// pixels long, end anywhere across the screen and sit within 44 pixels of the centre line.
       	for (int i = 0; i < 20; i ++){
           	int length =  37 + ( random.nextInt() % 23);
           	int x =  ( random.nextInt() % (screenWidth >> 1) ) + (screenWidth >> 1);
           	int y =  ( random.nextInt() % 45) + (screenHeight >> 1);
       		g.drawLine(x-length, y, x, y);
        }
       
       // The 41 by 38 clip around the icon shows the lastSlot frame from the award strip.
       g.setClip(iconX -20 , bandY -19  , 41, 38);
       
       g.drawImage(gamblingAward, iconX -20  - award * 41 , bandY , Graphics.LEFT | Graphics.VCENTER);
    }
    
    public void renderFooter(Graphics g, int color) {
        int FONT_HEIGHT = smallFont.getHeight() + 1;
        
        int resultX = 0;

        // Bottom panel two text rows plus 20 pixels tall, filled with the given colour inside a
        // 4-pixel frame inset, with ok and back drawn in the corners.
        int resultY = screenHeight - (2*FONT_HEIGHT + 20);
        int resultWidth = screenWidth;
        int resultHeight = 2*FONT_HEIGHT + 20;
        g.setColor(color);
        g.setClip(resultX + 4, resultY + 4, resultWidth - 2*4, resultHeight - 2*4);
        g.fillRect(resultX + 4, resultY + 4, resultWidth - 2*4, resultHeight - 2*4);
        GraphicsUtil.drawFrame(g, awardFrame, resultX, resultY, resultWidth, resultHeight);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(okImage, 4, screenHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(backImage, screenWidth - 4, screenHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
        GraphicsUtil.drawPanel(g, false, false);
    }
    
    public void renderHiScore(Graphics g, int index) {
        int bgWidth = hiScoreBg.getWidth();
        int bgHeight = hiScoreBg.getHeight();
        int xpos = 0, ypos = 0;
        
        int anim = this.animTick;

        g.setClip(0, 0, screenWidth, screenHeight);
        // Shift binds looser than minus, so this is (W - width) >> 1, which centres the board
        // image.
        int hiScoreXPos = screenWidth - topHiScore.getWidth() >> 1;
        // Centres a 208-pixel board and then moves down 13; with a 320-pixel screen, the top is at
        // 69.
        int hiScoreYPos = ((screenHeight - 208) >> 1) + 13;
        int anim_xpos, anim_ypos;
        // Event scenes tile the background, follow the passed index on every call, and slide at 30
        // pixels per tick with 180 pixels of stagger. Other scenes frame the background, bob
        // cursors on both sides, latch the index on the first frame, and use 60 pixels and 90
        // pixels.
        if(sceneId >= HURDLE_SCENE) {
            // Tile counts round up, so a partial tile still covers the right and bottom edges; 240
            // across with 50-pixel tiles needs 5 columns.
            int maxx = (screenWidth + bgWidth - 1) / bgWidth;
            int maxy = (screenHeight + bgHeight - 1) / bgHeight;
            for(int i = 0; i < maxx; i++){
                for(int j = 0; j < maxy; j++){
                    g.drawImage(hiScoreBg, xpos + i * bgWidth,
                            ypos + j * bgHeight, Graphics.TOP |Graphics.LEFT);
                }
            }
            playerIndex = index;
            scrollSpeed = 30;
            scrollDistance = 180;
        } else {
            if(firstFrame) {
                playerIndex = index;
                
            }
            GraphicsUtil.drawFrame(g, backgroundImage, 0, 0, screenWidth, screenHeight);
            
            // anim / 3 % 3 steps 0, 1, 2 every three ticks, so both cursors bob outward by up to 2
            // pixels.
            anim_xpos = hiScoreXPos - 2 - anim /3 % 3;
            anim_ypos =  hiScoreYPos + (topHiScore.getHeight()>> 1);
            g.setClip(anim_xpos - 7, anim_ypos -5, 7, 11);
            g.drawImage(cursorImage, anim_xpos, anim_ypos , Graphics.RIGHT | Graphics.VCENTER);
            
            anim_xpos = screenWidth - hiScoreXPos + 2 + anim /3 % 3;
            g.setClip(anim_xpos, anim_ypos -5, 7, 11);            
            g.drawImage(cursorImage, anim_xpos, anim_ypos , Graphics.LEFT | Graphics.VCENTER);
            scrollSpeed = 60;
            scrollDistance = 90;
         }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(topHiScore, hiScoreXPos, hiScoreYPos,
                Graphics.TOP | Graphics.LEFT);

        // The clip shows only this event's slice of programMark, shifted left by the slice's
        // offset.
        g.setClip(6 + hiScoreXPos, hiScoreYPos - 5, categoryRanges[playerIndex][1], 49);
        g.drawImage(
                programMark,
                (6 + hiScoreXPos) - categoryRanges[playerIndex][0],
                (hiScoreYPos + 49 - 5),
                Graphics.BOTTOM | Graphics.LEFT);
        // programName stacks six equal rows; the draw is placed so that row playerIndex falls into
        // the one-row clip.
        int height = programName.getHeight() / 6;
        g.setClip(0, hiScoreYPos + 26- 5 - height, screenWidth, height);
        g.drawImage(programName, hiScoreXPos + 89, (hiScoreYPos + 26 - 5) -
                height * (playerIndex + 1), Graphics.TOP | Graphics.HCENTER);
        
        // stop stays true only if no row is still sliding; done stays true only if every row has
        // moved past -W.
        boolean stop = true;
        boolean done = true;
        
        // Keys stay blocked while the board is drawn, until every row has stopped.
        canAdvance = false;
        for(int i = 0; i < 4; i++) {
            int picWidth = bottomHiScore.getWidth();
            int picXPos = screenWidth - picWidth >> 1;
            // Row i sits 57 + 33 * i pixels below the board top.
            int picYPos = hiScoreYPos + 57 + 33 * i;
            int xFrameWidth = 14;
            int xFrameHeight = 12;
            int medalFrameWidth = 28;
            int medalFrameHeight = 27;
            int magicFrameWidth = 27;

            int temp;
            if(firstFrame) {
            	// Slide-in: row i starts off the right edge 180 * i pixels later than row 0 and
            	// stops at its rest x. At 30 pixels per tick with rest x 10 and W 240, row 0 lands
            	// at tick 8 and row 3 at tick 26.
            	temp = Math.max(picXPos, screenWidth + scrollDistance * i - anim * scrollSpeed);
            	if (temp > picXPos) {stop = false;}
            }else {
            	// Slide-out: row i waits scrollDistance * (4 - i) pixels of travel, so the bottom
            	// row leaves first; no row moves right of its rest x.
            	temp = Math.min(picXPos, picXPos + scrollDistance * (4 - i)  - anim * scrollSpeed);
            	if (temp < picXPos) {stop = false;}
            }
            picXPos = temp;
            if (temp > -screenWidth) done = false;
            int fontXPos = picXPos + 4;
            int fontYPos = picYPos + 7;
            int medalXPos = picXPos + 20;
            int medalYPos = picYPos + 24;
            int scoreYPos = picYPos + 7;
            
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(bottomHiScore, picXPos, picYPos, 
                    Graphics.TOP | Graphics.LEFT);
            
            g.setClip(fontXPos, fontYPos, xFrameWidth, xFrameHeight);
            // The place number is frame i of a strip of 14-pixel frames.
            g.drawImage(this.numberImage, fontXPos - xFrameWidth * i, 
                    fontYPos, Graphics.TOP | Graphics.LEFT);
            
            byte indexPlayer = 0;
            // Places with no player (-1) draw only the empty row. Otherwise that place's stored
            // score is copied into tempTimes for drawing.
            if(rankings[playerIndex][i] != (byte)-1) {
                indexPlayer = rankings[playerIndex][i];
                tempTimes[i] = bestScores[playerIndex][i];
                // Player 1 uses the event's frame of playerPic and bobs: (animTick % 8) / 4 is 0
                // for four ticks and 1 for the next four.
                if(laneMap[indexPlayer] == -1) {
                    g.setClip(medalXPos, medalYPos - medalFrameHeight - ((animTick % 8)  /4) , 
                        medalFrameWidth, medalFrameHeight);
                    g.drawImage(playerPic, medalXPos - 
                            (medalFrameWidth * this.medalIcons[playerIndex]), 
                            medalYPos - ((animTick % 8)  /4) , Graphics.LEFT | Graphics.BOTTOM); 
                } else {
                    g.setClip(medalXPos, medalYPos - medalFrameHeight, 
                        magicFrameWidth, medalFrameHeight);
                    g.drawImage(magicPic, 
                            medalXPos - (magicFrameWidth * laneMap[indexPlayer]), 
                            medalYPos, Graphics.LEFT | Graphics.BOTTOM);
                }
                
                // Each event row has its own number format: rows 0 and 5 as m:ss.cc times, rows 1,
                // 2 and 4 with one decimal place, and row 3 as a plain integer. Values are
                // right-aligned on the row.
                if (playerIndex == 0) {
		            if(i == 0) {
		            	// The best value at the top is drawn with the first row. After a new
		            	// record it blinks, hidden on every fourth tick.
		            	if (newRecord) {
		            		if ((animTick % 4) != 0) drawTimeDigits(g, smallNum, 12, 66 + hiScoreXPos, hiScoreYPos + 25, 8, bestTimes[playerIndex]);
		            	}
		            	else drawTimeDigits(g, smallNum, 12, 66 + hiScoreXPos, hiScoreYPos + 25, 8, bestTimes[playerIndex]);
			        }
                	
                	drawTimeDigits(g, timeNum, 12, 102 + picXPos, scoreYPos, 7, 
                            tempTimes[i]);
                  
                }  else if (playerIndex == 1) {
                    if(i == 0){
                    	if (newRecord) {
                    		if ((animTick % 4 ) != 0) drawScore(g, smallNum, 12, 98 + hiScoreXPos, hiScoreYPos + 25, 8, 
                                bestTimes[playerIndex], 0);
                    	}
                    	else drawScore(g, smallNum, 12, 98 + hiScoreXPos, hiScoreYPos + 25, 8, 
                                bestTimes[playerIndex], 0);
                    }
                    
                    drawScore(g, timeNum, 12, 152 + picXPos, scoreYPos, 7, 
                            tempTimes[i], 1);
                }  else if (playerIndex == 2) {
                    if(i == 0){
                    	if (newRecord) {
                    		if ((animTick % 4 ) != 0) drawScore(g, smallNum, 12, 98 + hiScoreXPos, hiScoreYPos + 25, 8, 
                                bestTimes[playerIndex], 0);
                    	}
                    	else drawScore(g, smallNum, 12, 98 + hiScoreXPos, hiScoreYPos + 25, 8, 
                                bestTimes[playerIndex], 0);
                    }
                    
                    drawScore(g, timeNum, 12, 152 + picXPos, scoreYPos, 7, 
                            tempTimes[i], 1);
                } else if (playerIndex == 3) {
                	if (i == 0) {
                		if (newRecord) {
                    		if ((animTick % 4 ) != 0) drawNumber(g, 98 + hiScoreXPos, hiScoreYPos + 25,  
                                    bestTimes[playerIndex], smallNum, 12, -1, 8, 0);
                    	}
                    	 else drawNumber(g, 98 + hiScoreXPos, hiScoreYPos + 25,  
                                    bestTimes[playerIndex], smallNum, 12, -1, 8, 0);
                	}
                	drawNumber(g, 152 + picXPos, scoreYPos, tempTimes[i], timeNum, 
                    		12, -1, 7, 1);
                	
                }  else if (playerIndex == 4) {
                    if(i == 0){
                    	if (newRecord) {
                    		if ((animTick % 4 ) != 0) drawScore(g, smallNum, 12, 98 + hiScoreXPos, hiScoreYPos + 25, 8, 
                                bestTimes[playerIndex], 0);
                    	}
                    	else drawScore(g, smallNum, 12, 98 + hiScoreXPos, hiScoreYPos + 25, 8, 
                                bestTimes[playerIndex], 0);
                    }
                    
                    drawScore(g, timeNum, 12, 152 + picXPos, scoreYPos, 7, 
                            tempTimes[i], 1);
                }  
                  else if(playerIndex == 5) 
                  {
                  	if (i == 0) {
                  		if (newRecord) {
                  			if ((animTick % 4 ) != 0) drawTimeDigits(g, smallNum, 12, 66 + hiScoreXPos, hiScoreYPos + 25, 8, bestTimes[playerIndex]);
                  		}
                  		else drawTimeDigits(g, smallNum, 12, 66 + hiScoreXPos, hiScoreYPos + 25, 8, bestTimes[playerIndex]);
  		            }
                  	
                  	drawTimeDigits(g, timeNum, 12, 102 + picXPos, scoreYPos, 7, tempTimes[i]);
                  }
                  
            }
        }
        
        // When all rows have left, the clock and firstFrame rewind so the board slides in again.
        if (done) {
        	animTick = 0;
        	firstFrame = true;
        }
        if (stop) canAdvance = true;
        renderBackButton(g, false);
    }
    

    /**
     * Blinks on blinkTick: hidden on ticks 0 to 4 of every 10 and shown on ticks 5 to 9.
     */
    public void renderBackButton(Graphics g, boolean left) {
        blinkTick++;
        if(blinkTick %10 / 5 == 0) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (left){
        	g.drawImage(backImage, 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
        }
        else {
        	g.drawImage(backImage, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
    
    /**
     * Shares blinkTick with renderBackButton, so calling both in one frame advances the blink
     * twice.
     */
    public void renderOkButton(Graphics g, boolean left) {
    	blinkTick++;
    	if(blinkTick %10 / 5 == 0) {
    		return;
    	}
    	g.setClip(0, 0, screenWidth, screenHeight);
    	if (left){
    		g.drawImage(okImage, 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
    	}
    	else {
    		g.drawImage(okImage, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
    	}
    }
    
    /**
     * Requires a sceneId from 3 to 8 and at least four entries in times. ascend set to true means
     * higher is better; false means lower is better.
     */
    public void recordResults(int[] times, boolean ascend) {
        this.rankChanged = false;
        this.newRecord = false;
        // Places start as identity, with player i in place i, before the sort reorders times and
        // players together.
        for(int i = 0; i < 4; i++) {
            rankings[sceneId - 3][i] = (byte)i;
            tempIndex[i] = (byte)i;
            tempTimes[i] = times[i];
        }
        
        // Lower is better: an exchange sort into ascending order. Times {500, 300, 400, 600}
        // become {300, 400, 500, 600}, and places hold players {1, 2, 0, 3}.
        if(!ascend) {
            for(int ii = 0; ii < tempTimes.length - 1; ii++) {
                for(int jj = ii + 1; jj < tempTimes.length; jj++) {
                    if(tempTimes[ii] > tempTimes[jj]) {
                        int tempTimeRs = tempTimes[jj];
                        tempTimes[jj] = tempTimes[ii];
                        tempTimes[ii] = tempTimeRs;
                        byte tempIndexRs = tempIndex[ii];
                        tempIndex[ii] = tempIndex[jj];
                        tempIndex[jj] = tempIndexRs;
                        byte tempRankings= rankings[sceneId - 3][ii];
                        rankings[sceneId - 3][ii] = rankings[sceneId - 3][jj];
                        rankings[sceneId - 3][jj] = tempRankings;
                    }
                }
            }
            // The best value for the row is replaced only when the winning value beats it.
            if(tempTimes[0] < bestTimes[sceneId - 3]) {
                bestTimes[sceneId - 3] = tempTimes[0];
                this.newRecord = true;
            }
        } else {
            // Higher is better: the same exchange sort in descending order, and the record check
            // mirrors it.
            for(int ii = 0; ii < tempTimes.length - 1; ii++) {
                for(int jj = ii + 1; jj < tempTimes.length; jj++) {
                    if(tempTimes[ii] < tempTimes[jj]) {
                        int tempTimeRs = tempTimes[jj];
                        tempTimes[jj] = tempTimes[ii];
                        tempTimes[ii] = tempTimeRs;
                        byte tempIndexRs = tempIndex[ii];
                        tempIndex[ii] = tempIndex[jj];
                        tempIndex[jj] = tempIndexRs;
                        byte tempRankings= rankings[sceneId - 3][ii];
                        rankings[sceneId - 3][ii] = rankings[sceneId - 3][jj];
                        rankings[sceneId - 3][jj] = tempRankings;
                    }
                }
            }
            if(tempTimes[0] > bestTimes[sceneId - 3]) {
                bestTimes[sceneId - 3] = tempTimes[0];
                this.newRecord = true;
            }
        }
        // The ranking row is a permutation of 0 to 3, so this stores the sorted scores by place.
        // Each player's medal value is 4 minus their place; with the example above, player 1 gets
        // 4 and player 3 gets 1.
        for(int i = 0; i < tempIndex.length; i++) {
            bestScores[sceneId - 3][(rankings[sceneId - 3][i])] = tempTimes[(rankings[sceneId - 3][i])];
            this.medals[categoryMap[sceneId - 3]][rankings[sceneId - 3][i]] = (byte)(4 - i);
        }
        // All four tables are written to the store on every result. Each save opens and closes
        // the store and ignores any failure.
        this.saveBestTimes(this.recordName);
        this.saveMedals(this.recordName);
        this.saveBestScores(this.recordName);
        this.saveRankings(this.recordName);
    }
    
    /**
     * Draws a value in hundredths as m m : s s . c c over eight slots spaced interval apart.
     * Frames 0 to 9 of the strip are digits, and frames 10 and 11 are the two separators.
     */
    public void drawTimeDigits(Graphics g, Image img, int imgNumWidth, 
            int xpos, int ypos, int interval, int costTime){
        int sw = img.getWidth() / imgNumWidth;
        int sh = img.getHeight();
        
        int tenMinutes = 0;
        int minutes = 0;
        int tenSeconds = 0;
        int seconds = 0;
        int hundredMicroSeconds = 0;
        int microSeconds = 0;
        
        // 6100 gives 0 hundredths and 61 seconds, which is 1 minute and 1 second, drawn as
        // 01:01.00 with the leading zero hidden.
        microSeconds = costTime % 100;
        
        costTime /= 100;
        seconds = costTime % 60;
        
        costTime /= 60;
        minutes = costTime;
        
        tenMinutes = minutes /10;
        minutes = minutes % 10;
        
        tenSeconds = seconds / 10;
        seconds = seconds % 10;
        
        hundredMicroSeconds = microSeconds / 10;
        microSeconds = microSeconds % 10;
        
        // 十位分钟为0时裁剪宽度为0，不显示
        g.setClip(xpos, ypos, ((tenMinutes - 1) % 10 + 1) * sw, sh);
        g.drawImage(img, xpos - (tenMinutes * sw), ypos, Graphics.TOP | Graphics.LEFT);
        g.setClip(xpos + interval, ypos, (sw), sh);
        g.drawImage(img, xpos + interval - (minutes * sw) , ypos, Graphics.TOP | Graphics.LEFT);
        g.setClip(xpos + interval * 2, ypos, (sw), sh);
        // Frame 10 is drawn between minutes and seconds, and frame 11 between seconds and
        // hundredths.
        g.drawImage(img, xpos + interval * 2 - (10 * sw) , ypos, Graphics.TOP | Graphics.LEFT);
        g.setClip(xpos + interval * 3, ypos, (sw), sh);
        g.drawImage(img, xpos + interval * 3 - (tenSeconds * sw), ypos, Graphics.TOP | Graphics.LEFT);
        g.setClip(xpos + interval * 4, ypos, (sw), sh);
        g.drawImage(img, xpos + interval * 4 - (seconds * sw), ypos, Graphics.TOP | Graphics.LEFT);
        g.setClip(xpos + interval * 5, ypos, (sw), sh);
        g.drawImage(img, xpos + interval * 5 - (11 *sw), ypos, Graphics.TOP | Graphics.LEFT);
        g.setClip(xpos + interval * 6, ypos, (sw), sh);
        g.drawImage(img, xpos + interval * 6 - (hundredMicroSeconds * sw), ypos, Graphics.TOP | Graphics.LEFT);
        g.setClip(xpos + interval * 7, ypos, (sw), sh);
        g.drawImage(img, xpos + interval * 7 - (microSeconds * sw), ypos, Graphics.TOP | Graphics.LEFT);
        
    }
    
    /**
     * Draws an integer as a value with one decimal place; setXpos 0 centres the value on xpos, 1
     * ends it at xpos, and any other value starts it there.
     */
    public void drawScore(Graphics g, Image img, int imgNumWidth, 
            int xpos, int ypos, int minWidth, int costScore, int setXpos) {
        int sw = img.getWidth() / imgNumWidth;
        int sh = img.getHeight();
        minWidth = Math.max(sw, minWidth);
        int score = costScore;
        int digits = 0;
        int digit = 0;
        
        // Counts decimal digits, then adds a slot for the point and a minimum of three, so 420
        // needs 4 slots and 5 needs 3.
        do {
            digits++;
            score = score /10;
        } while(score > 0);
        digits++;
        if(digits < 3) {
            digits = 3;
        }
        if(setXpos == 0) {
            xpos -= (digits * minWidth) >> 1;
        } else if(setXpos == 1) {
            xpos -= (digits * minWidth);
        }
        // 小数点位置不消耗数位计数
        int remaining = digits - 1;
        // Slots step by minWidth before each draw. Taking the highest remaining digit each time,
        // 420 draws as 42.0, 95 as 9.5 and 5 as 0.5.
        do{
            int k = costScore;
            xpos += minWidth;
            // The second-to-last slot holds frame 10, drawn 7 pixels lower as the decimal point.
            if(digits == 2){
        		g.setClip(xpos, ypos + 7, sw, sh);
        		g.drawImage(img, xpos - sw * 10, ypos + 7, Graphics.TOP | Graphics.LEFT);
        		
            } else {
            	int divisions = remaining;
            	remaining--;
            	while (--divisions > 0){
            		k = k / 10;
            	}
	            digit = k % 10;
	            g.setClip(xpos, ypos, sw, sh);
	            g.drawImage(img, xpos - sw*digit, ypos, Graphics.TOP | Graphics.LEFT);
            }
        }while(--digits > 0);
    }
    
    /**
     * Draws an integer digit by digit from a strip whose frames 0 to 9 are the digits, using the
     * same alignment codes as drawScore.
     */
    static void drawNumber(Graphics g, int x, int y, int score, Image img, 
            int numWidth, int minDigits, int minWidth, int setXpos)
    {
        int x_pos = x;
        int y_pos = y;
        Image image = img;
        String numScore = Integer.toString(score);
        int digits = numScore.length();
        int i;
        // Zero-padding applies only when minDigits is positive; callers here pass -1, which turns
        // it off.
        if(minDigits > 0 && digits < minDigits){
            for(i = 0; i < minDigits - digits ;i ++){
                numScore = "0" + numScore;
            }
            digits = minDigits;
        }
        int sw = image.getWidth() / numWidth;
        int sh = image.getHeight();
        minWidth = Math.max(sw, minWidth);
        
        int digit = 0;
        
        if(setXpos == 0){
            x_pos -= (digits * minWidth) / 2;
        } else if(setXpos == 1){
            x_pos -= (digits * minWidth);
        }
        for(i = 0; i < digits; i++){
            // Each character becomes a strip frame; slots sit minWidth apart, clipped to one frame
            // width.
            digit = numScore.charAt(i) - '0';
            g.setClip(x_pos + i* minWidth, y_pos, sw, sh);
            g.drawImage(image, x_pos + i* minWidth - digit * sw, y_pos,  Graphics.TOP | Graphics.LEFT);
        }
    }

}
