/*
 * Runs the game's front end as one Scene whose state byte picks one of nine sub-screens: a loading
 * phase, the animated main menu, a map for choosing a competition mode, a three-reel slot machine,
 * story dialogs, a team score table, help and about text, and a high-score view. update() advances
 * timers and animations, handleInput() acts on game.keyCode, and render() draws whichever
 * sub-screen is current. Images load in batches while loading and are released per sub-screen.
 * Series progress lives in game.soundSetting and game.medals. Once the slot machine has been used
 * up it sets game.sceneChanged, and enter() then creates the chosen competition scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MenuScreen implements Scene 
{
	
	/**
	 * Shared canvas; this screen reads and writes its counters, key code, medals, progress, music
	 * and scene switching.
	 */
	private SportsCanvas game = null;
	
	/**
	 * Both sprites are built by createMenus() partway through loading, so they are null until the
	 * loading phase has run that step.
	 */
	private AnimSprite dxtemuc;
	private AnimSprite dxtactor;
	
	/**
	 * Scene id that enter() hands to createScene(); it is set either to mode + 3 or from
	 * levelleng, so it ranges 3..8.
	 */
	private byte nLevel = 0;
	
	/**
	 * Main menu cursor; left and right wrap it through 0..6.
	 */
	private byte indexmenu = 0;
	/**
	 * Cursor into smMODELAYOUT (0..5); it is kept between visits to the mode map.
	 */
	private byte indexgamelike = 0;
	/**
	 * Page of the high-score view, wrapping 0..5.
	 */
	private byte indexranklike = 0;
	/**
	 * Starts at SUB_MENU, but reset() switches it to the loading state before the menu can be
	 * shown.
	 */
	private byte state = 0;
	/**
	 * Besides naming sub-screens, these values are copied from game.nextAction when loading ends,
	 * so they must match what the canvas stores there.
	 */
	private final byte SUB_MENU = 0;
	private final byte SUB_DLMDIALOGMENU = 1;
	private final byte SUB_GAME = 2;
	private final byte SUB_GAMEOVER = 3;
	private final byte SUB_RANKMENU = 4;
	private final byte SUB_TEXTACTOR = 5;
	private final byte SUB_HELPTEXT = 6;
	private final byte SUB_ABOUTTEXT = 7;
	private final byte SUB_DLM = 8;
	
	/**
	 * Competition progress copied from game.soundSetting. It picks the COMPT_DLG_n dialog, how
	 * many score rows are shown, and the next competition through levelleng. The values 6 and 7
	 * mark a finished series.
	 */
	private byte indexdialog = 0;
	
	private final int SCREEN_WIDTH = SportsCanvas.screenWidth;
	private final int SCREEN_HEIGHT = SportsCanvas.screenHeight;
	/**
	 * One small-font line plus a one-pixel gap; the prompt boxes are sized in multiples of this.
	 */
	private final int SCREEN_LINEHEIGHT = SportsCanvas.smallFont.getHeight() + 1;
	
	//分别代表主菜单项的定义
	
	private final byte mmNEWBLOG = 0;
	private final byte mmGAMELIKE = 1;
	private final byte mmLAUNCH = 2;
	private final byte mmRESUME = 3;
	private final byte mmHELP = 4;
	private final byte mmABOUTTEXT = 5;
	private final byte mmEXIT = 6;

	//主菜单的布局图	
	private final byte[] mmMenuLayout = new byte[]{0, 1, 2, 3, 4, 5, 6};
	//主菜单的显示文字
	private final String[] mmMenuRowTitle = new String[]{"\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430",
			"\u041a\u043e\u043d\u043a\u0443\u0440\u0441",
			"\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c", "\u0421\u043e\u0445\u0440-\u044f",
			"\u0421\u043f\u0440\u0430\u0432\u043a\u0430", "\u0410\u0432\u0442\u043e\u0440\u044b",
			"\u0412\u044b\u0445\u043e\u0434"};

	//menu.png中各主菜单项对应的高亮帧
	private final byte[] mmMenuHighlightLayout = new byte[]{0, 1, 5, 2, 3, 4, 7};

	//主菜单观众动画的显示序列
	private final byte[] mmVIEWERLAYOUT = new byte[]{3, 1, 2, 0, 4};
	//主菜单观众动画的布局位置
	private final short[][] mmVIEWERPOS = new short[][]{{5, 37}, {36, 35}, {66, 32}, {100, 40}, {132, 38} };

	//菜单动画播放完毕，显示高亮项
	private boolean FlagDLMScene = false;
	
	//子菜单中的各比赛模式
	private final byte smMODE_PEPPER = 0;
	private final byte smMODE_DIVING = 1;
	private final byte smMODE_BOW = 2;
	private final byte smMODE_HEAVYDUTY = 3;
	private final byte smMODE_JUMP = 4;
	private final byte smMODE_ALL = 5;

	private final byte ROUNDNUM = 9;
		
	//游戏模式布局
	private final byte[] smMODELAYOUT = {smMODE_PEPPER, smMODE_HEAVYDUTY, smMODE_BOW, smMODE_DIVING, smMODE_JUMP, smMODE_ALL};
	//各模式的显示文字
	private final String[] smMODETITLE = {"\u041f\u0440\u0435\u043f\u044f\u0442\u0441\u0442\u0432\u0438\u0435",
			"\u0414\u0430\u0439\u0432\u0438\u043d\u0433",
			"\u0422\u044f\u0436\u0435\u043b\u0430\u044f \u0430\u0442\u043b\u0435\u0442\u0438\u043a\u0430",
			"\u0421\u0442\u0440\u0435\u043b\u044c\u0431\u0430", "\u041f\u0440\u044b\u0436\u043a\u0438",
			"\u041a\u0430\u043d\u043e\u044d"};
	private final short[][] guideXY = new short[][]{
			{102, 90},
			{136, 29},
			{6, 30},
			{87, 15},
			{49, 35},
			{80, 54, 61, 66}};
	
	//各模式地图上显示的选手头像帧
	private final byte[][] modeMEDAL = new byte[][]{
			{0},
			{4},
			{2},
			{1},
			{3},
			{1, 0}
			};		
	
	//各关卡老虎机转轮上的图案
	
	private final byte[][] levelMEDAL = new byte[][]{
			{0, 1, 2, 5, 10, 11},
			{4, 6, 10, 11},
			{7, 9, 10, 11},
			{4, 8, 10, 11},
			{4, 10, 11},
			{5, 10, 11} };
	
	//总计动画进行的桢数
	private int count = 0;
	//模式选择时的桢数(用于地图动画)
	private int countall = 0;
	//老虎机场景的桢数
	private int gameTick = 0;
	//转轮转动的桢数
	private int lastacount = 0;
	//老虎机是否开始转动
	private boolean isstart = false;
	
	/**
	 * Number of spins allowed per visit to the slot machine; LeftCount starts from it and drops by
	 * one each time all three reels settle.
	 */
	private short countMedal = 1;
	//剩余可转动的次数
	private short LeftCount = countMedal;
	//转轮是否进入停止阶段
	private boolean isEnd = false;
	//当前要停止的转轮
	private short end = 0;
	//距下一个转轮停止的桢数
	private int stopSeed = 0;
	/**
	 * Set for the frame on which allcheck() reports every reel stopped; cleared again in that same
	 * frame after the result is stored.
	 */
	private boolean isComplete = false;
	//转轮图案的停止位置
	private int initYPos = 178;
	//转轮图案的行高
	private int lineRowSUmH = 46;
	//各转轮停下的图案
	private int[] checkResult = new int[]{-1, -1, -1};
	private int stoptime = -1;
	//开始停止前的等待桢数
	private int freshtime = 0;
	/**
	 * Symbol names indexed by symbol id. Id 11 is the entry named "nothing", the symbol
	 * stopReels() either avoids or aims for depending on myRandom.
	 */
	private final String[] charMEDAL = new String[]{"award0", "award1", "award2", "award3", "award4", "award5", "award6", "award7", "award8", "award9", "award10", "nothing"};	
	private final String specialSymbol = "nothing";
	//尾字符
	private final String endSymbol = "get";
	
	/**
	 * Roll in 0..99 made when a spin starts and again after each reel stops; values above 20 steer
	 * the next reel away from symbol 11.
	 */
	private int myRandom = 0;
	private String complexString = null;
	
	private Image iTINGERBACKROUND = null;
	private Image iGrass1 = null;
	private Image iPubbar = null;
	private Image iBottomBar = null;
	
	private Image iMedalSymbol = null;
	private Image iMapBig = null;
	private Image iGammerBlock = null;
	private Image iPlayerPerson = null;
	private Image iMagicPic = null;
	
	private Image iViewer = null;
	private Image iMenuBackground = null;
	private Image iMapRing = null;
	
	private Image dlmDialogImage = null;
	private Image dlmMenuImage = null;
	
	private Image dlmtigerplat = null;
	private Image dlmtigersend = null;
	private Image dlmtigernumber = null;
	
	Image dlmt = null;
	Image dlme = null;
	Image dlmti = null;
	/**
	 * Speaker index of the dialog page last drawn (-1 when none). A change resets slidex.
	 */
	int oldmode = -1;
	/**
	 * Cumulative left edges of the portraits packed side by side in headlist; portrait n spans
	 * slidecha[n] to slidecha[n + 1].
	 */
	int[] slidecha = new int[]{0, 54, 95, 144, 196, 242, 318, 370, 422, 474 };
	/**
	 * Anchor x for dialog portraits. It is reset to the screen width whenever the speaker changes,
	 * which puts it on the right half.
	 */
	int slidex = SCREEN_WIDTH;
	
	private final int MENU_OFFSET = 32;
	private final int PUB_INDENT = 4;
	
	private final int SCENE_OFFSETH = 4;
	private final int SCENE_OFFSETW = 4;
	
	Image iBetterGoodpic = null;
	Image headlist = null;
	Image tnumber = null;
	Image badge = null;
	
	/**
	 * Column of the highest team total, found by drawScoreTable() once the series is at its last
	 * competition. handleInput() reads it to choose ending dialog 6 or 7.
	 */
	int leadingTeam = -1;
	
	//各次比赛对应的关卡
	private final byte[] levelleng = new byte[]{3, 4, 5, 6, 8, 7};
	//各模式地图上标记的位置
	private int[][][] rowLayout = new int[][][]{{{99, 163}, {100, 154}, {101, 130}}, {{130, 59}, {118, 61}, {95, 63}},
			{{197, 81}, {180, 76}, {151, 71}}, {{228, 100}, {215, 103}, {182, 100}}, {{33, 92}, {37, 82}, {36, 57}},
			{{131, 124}, {123, 113}, {120, 82, 93, 92}}};
	private byte[][] frameRegions = new byte[][]{{0, 0, 14, 40, 4, 15}, {14, 0, 14, 25, 4, 0}, {0, 40, 14, 31, 4, 0}, {14, 25, 14, 50, 4, 0}};
	//三个转轮，每格为(图案, y坐标)
	private short[][][] myReel = null;
	//各转轮的转动速度，0表示已停止
	private int[] gameLastTime = new int[]{2, 5, 8};
	//观众动画每帧的(源x, 宽, 偏移)
	private short[][] viewerFrames = new short[][]{{0, 29, 0, 29, 30, -1}, {59, 28, 0, 87, 28, 0}, {115, 32, 0, 147, 32, 2},
			{179, 29, 0, 208, 29, 1}, {237, 44, 0, 281, 40, 3}};
	
	/**
	 * Only stores the canvas. Images and sprites are loaded later, during the loading sub-screen
	 * that reset() selects.
	 */
	public MenuScreen(SportsCanvas game)
	{
		
		this.game = game;
	
	}

	/**
	 * Left empty; keys are handled in handleInput() through game.keyCode.
	 */
	public void onInput(int key)
	{
	}

	/**
	 * Acts only after the slot machine has used its last spin and set sceneChanged. It then swaps
	 * the menu scene for scene nLevel, drops every menu image, and stops the music. The flag is
	 * cleared first so this happens once.
	 */
	public void enter()
	{
		//老虎机次数用完后切换到所选比赛
		if (game.sceneChanged)
		{
			game.sceneChanged = false;
			game.releaseScene(SportsCanvas.MENU_SCENE);
			game.createScene(nLevel);
			game.sceneId = nLevel;
			game.menuRow = 0;
			releaseImages();
			game.stopMusic();
		}
	}

	/**
	 * Enters the loading sub-screen with a 60 ms frame delay and the result view on animation 0.
	 * Loading then runs in update() under SUB_TEXTACTOR.
	 */
	public void reset()
	{
		game.frameDelay = 60;
		game.resultView.setAnim(0, 0);
		state = SUB_TEXTACTOR;
	}
	
	/**
	 * Advances the current sub-screen by one frame. count is the global frame counter that the
	 * crowd animation and the back-button blink read.
	 */
	public void update()
	{
		//更新计数器
		count++;
		switch (state)
			{
			case SUB_MENU:

				// While the highlight step is below 9, both branches keep canAdvance false; it
				// only turns true once the highlight is shown.
				dxtactor.update();
				
				// While sequence 0 plays, the menu sprite holds its last step and input stays
				// blocked.
				if (dxtactor.animId == 0)
				{
					game.canAdvance = false;
					dxtactor.moving = true;
					
				}
				else
				{
					// Sequence 1 is the transition that plays after a cursor move or sound toggle.
					// From frame 6 it returns to sequence 0 at step 2.
					game.canAdvance = false;
					if (dxtactor.frame >= 6)
					{
						dxtactor.setAnim(0, 2);
					}
				}
				
				// Step 9 marks the end of the intro; from then on drawBackground() overlays the
				// highlighted menu item.
				if (dxtactor.stepCount >= 9)
				{
					this.FlagDLMScene = true;
					game.canAdvance = true;				
				}
				else
				{
					this.FlagDLMScene = false;
				}
				break;
			case SUB_DLMDIALOGMENU:
				dxtemuc.update();
				// countall drives the timed map reveal in drawMedals(): index = countall / 3, so
				// the second marker appears at countall 3 and the final rings and portraits at 6.
				game.menuRow++;
				countall++;
				break;
			case SUB_GAME:
				gameTick++;
				// Reels move while spinning or stopping. Each row's y grows by its reel's speed,
				// and a row reaching 266 wraps up by the reel's full height. For example, with 6
				// rows a row at 270 moves to 270 - 276 = -6.
				if (isstart == true || isEnd == true)
				{
					lastacount++;
					for (int i = 0; i < myReel.length; i++)
					{
						int len = myReel[i].length;
						for (int j = 0; j < myReel[i].length; j++)
							{
								myReel[i][j][1] += gameLastTime[i];
								if (myReel[i][j][1] >= 266)
									myReel[i][j][1] -= lineRowSUmH * len;
							}
					}
				}
				
				// freshtime (20 frames from the spin start) delays stopping. When it runs out,
				// reel 0 becomes the first to stop after 10..19 more frames, and its speed is
				// reset to 10..19.
				if (!isEnd && freshtime > 0  )
				{
					freshtime--;
					if (freshtime == 0)
					{
						isEnd = true;
						end = 0;
						this.stopSeed = Math.abs(game.random.nextInt() % 10) + 10;
						gameLastTime[end] = Math.abs(game.random.nextInt() % 10) + 10;
						
					}
				}
				if (isEnd == true)
				{
					// stopReels() settles at most one reel per call. allcheck() is true only once
					// all three speeds are 0, which happens in the frame that reel 2 lands.
					stopReels();
					isComplete = allcheck();
					if (isComplete == true)
					{
						int ps = 5;
						// Result box: a 5-pixel margin and two text lines at the bottom. With a
						// 320-pixel screen and 15-pixel lines it spans y 285..315.
						int ls = SCREEN_HEIGHT - 2 * SCREEN_LINEHEIGHT - ps;
						int ws = SCREEN_WIDTH - 2 * ps;
						int hs = 2 * SCREEN_LINEHEIGHT;
						if (ls + ps + hs > SCREEN_HEIGHT)
						{
							hs = SCREEN_HEIGHT - ls - ps;
						}
						
						GraphicsUtil.setAreaAndColor(ps, ls, ws, hs, 0xff, 1, 0x692A00);
						GraphicsUtil.setText(Strings.localize("tinger_exp"));
						
						for (int ii = 0; ii < 3; ii++)
						{
							// Hands the three landed symbols to the canvas, each with a count of
							// 1, for the competition that enter() will create.
							game.medalSlots[ii][0] = checkResult[ii];
							game.medalSlots[ii][1] = 1;
						}
						// Clearing isstart lets FIRE start the next spin. With LeftCount now 0,
						// the next FIRE leaves the slot machine instead.
						lastacount = 0;
						isstart = false;
						isEnd = false;
						isComplete = false;
						
						LeftCount--;
						
					}
				}
				break;
			case SUB_TEXTACTOR:
				// Loading sub-screen. The images for the current game.count are loaded every
				// frame, and at 17 the screen moves to game.nextAction.
				game.advanceCount();
				game.resultView.update();
				loadStateImages();
				
				if (game.count >= 17)
				{
					game.count = 0;
					game.lastAction = -1;
					// Progress is read here as well as from the menu, so both entry paths show the
					// dialog for the stored stage.
					indexdialog = game.soundSetting;
					if (game.nextAction == SUB_DLMDIALOGMENU)
					{
						countall = 0;
						String tiptext = Strings.localize(game.helpKeys[smMODELAYOUT[indexgamelike]]);
						// Tip box to the right of the mode title. It starts at x 75 and one line
						// below the map frame's top padding, matching drawModeScreen().
						GraphicsUtil.setAreaAndColor(75,
								MENU_OFFSET + iMapBig.getHeight() + PUB_INDENT + SCENE_OFFSETH + SCREEN_LINEHEIGHT,
								SCREEN_WIDTH - 75 - SCENE_OFFSETW,
								SCREEN_HEIGHT - 2 * MENU_OFFSET - iMapBig.getHeight() - PUB_INDENT - SCENE_OFFSETH - SCREEN_LINEHEIGHT,
								0xff, 0, 0);
						GraphicsUtil.setText(tiptext);
							
					}
					else if (game.nextAction == SUB_GAMEOVER)
					{
						// Dialog box under the map: 4-pixel side margins, starting below the map
						// plus 8 pixels of padding and leaving MENU_OFFSET free at the bottom.
						GraphicsUtil.setAreaAndColor(SCENE_OFFSETW,
								MENU_OFFSET + iMapBig.getHeight() + PUB_INDENT + SCENE_OFFSETH,
								SCREEN_WIDTH - 2 * SCENE_OFFSETW,
								SCREEN_HEIGHT - 2 * MENU_OFFSET - iMapBig.getHeight() - PUB_INDENT - SCENE_OFFSETH,
								0xff, 0, 0);
						GraphicsUtil.setTextWithIndent(Strings.localize("COMPT_DLG_"+indexdialog), false);
						
					}
					
					state = game.nextAction;
					
					// The team score screen loads its images lazily here, and they are released
					// again when it closes in handleInput().
					if (state == SUB_RANKMENU)
					{
						loadTeamImages();
					}
					
					// Leaves the switch so no other loading step runs on the transition frame.
					break;
				}
				else if (game.count >= 15)
				{
					// From count 15 to 16 the menu music (track 1, looping) is restarted each
					// frame until loading ends.
					game.musicTrack = 1;
					game.musicLoop = -1;
					game.playMusic();
				}
				else if (game.count >= 8)
				{
					// lastAction steps once per frame. At 0 the result view switches to animation
					// 1, at 2 the menu sprites are built (their images load at counts 5 and 7),
					// and at 11 it returns to animation 0.
					game.lastAction++;
					if (game.lastAction == 0)
					{
						game.resultView.setAnim(1, 0);
					}
					else if (game.lastAction == 1)
					{
						break;
					}
					else if (game.lastAction == 2)
					{
						createMenus();
					}
					else if (game.lastAction == 11)
					{
						game.resultView.setAnim(0, 0);
					}
				}
				
				break;
			case SUB_DLM:
				// Animation timer for the high-score view, reset to 0 on every page change.
				game.animTick++;
				break;
			}
		}
	
	public void render(Graphics g)
	{
		switch (state)
		{
		// Each case needs the images loaded for it. The slot machine case also needs myReel, which
		// buildReels() creates before the state changes.
		case SUB_MENU:
			drawBackground(g);
			break;
		case SUB_DLMDIALOGMENU:
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.setColor(0xffffffff);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.setColor(0);
			g.setFont(SportsCanvas.smallFont);
			drawModeScreen(g);
			break;
		case SUB_GAME:
			drawTitle(g);
			
			
			drawSettledOverlay(g);
			break;
		case SUB_GAMEOVER:
			drawMapBackground(g);
			drawgameover(g);
				
			// Blinks the back button: count / 6 % 2 gives 6 frames shown, then 6 frames hidden.
			if (count / 6 % 2 == 0)
			{
				this.game.renderBackButton(g, false);
			}
			break;
		case SUB_RANKMENU:
			drawScoreTable(g);
			break;
		case SUB_TEXTACTOR:
			this.game.renderLoadingBar(g);
			break;
		case SUB_HELPTEXT:
			drawBorder(g);
			break;
		case SUB_ABOUTTEXT:
			drawPanel(g);
			break;
		case SUB_DLM:
			// indexranklike selects which of the six high-score pages the canvas draws.
			this.game.renderHiScore(g, indexranklike);
			break;
		}
	}

	/**
	 * Acts on the key in game.keyCode for the current sub-screen. Most branches end by assigning a
	 * new state, and any text area a sub-screen needs is set up here before it is shown.
	 */
	public void handleInput()
	{
		//主菜单
		switch (state)
			{
			case SUB_MENU:
				if (game.keyCode == SportsCanvas.KEY_LEFT || game.keyCode == SportsCanvas.KEY_NUM4)
				{
					// indexmenu is a byte, so it is compared against 0 and wrapped to the last
					// item; the sprite replays its transition on every move.
					indexmenu--;
					if (indexmenu < 0)
						indexmenu = (byte)(mmMenuLayout.length - 1);
					dxtactor.setAnim(1, 0);
				}
				else if (game.keyCode == SportsCanvas.KEY_RIGHT || game.keyCode == SportsCanvas.KEY_NUM6)
				{
					indexmenu++;
					if (indexmenu > mmMenuLayout.length - 1)
						indexmenu = 0;
					dxtactor.setAnim(1, 0);
				}	
				else if (game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == SportsCanvas.KEY_NUM5)
				{
					// mmMenuLayout maps cursor positions 0..6 to the same item ids, so the cursor
					// and the item id are equal.
					switch (mmMenuLayout[indexmenu])
					{
				
					case mmNEWBLOG:
						game.newBest = true;
						indexdialog = game.soundSetting;
						
						//比赛进度超出范围时重置记录
						if (indexdialog > 5)
						{
							indexdialog = 0;
							clearRecords();
							game.soundSetting = 0;
							game.saveSoundFlag(game.recordName);
						}
						
						GraphicsUtil.setAreaAndColor(SCENE_OFFSETW,
								MENU_OFFSET + iMapBig.getHeight() + PUB_INDENT + SCENE_OFFSETH,
								SCREEN_WIDTH - 2 * SCENE_OFFSETW,
								SCREEN_HEIGHT - 2 * MENU_OFFSET - iMapBig.getHeight() - PUB_INDENT - SCENE_OFFSETH,
								0xff, 0, 0);
						GraphicsUtil.setTextWithIndent(Strings.localize("COMPT_DLG_"+indexdialog), false);
						state = SUB_GAMEOVER;
						
						break;
					case mmGAMELIKE:
						
						// Free play: newBest is cleared here and set for the series, and the mode
						// map restarts its reveal.
						game.newBest = false;
						countall = 0;
						
						GraphicsUtil.setAreaAndColor(75,
								MENU_OFFSET + iMapBig.getHeight() + PUB_INDENT + SCENE_OFFSETH + SCREEN_LINEHEIGHT,
								SCREEN_WIDTH - 75 - SCENE_OFFSETW,
								SCREEN_HEIGHT - 2 * MENU_OFFSET - iMapBig.getHeight() - PUB_INDENT - SCENE_OFFSETH - SCREEN_LINEHEIGHT,
								0xff, 0, 0);
						
						String tiptext = Strings.localize(game.helpKeys[smMODELAYOUT[indexgamelike]]);
						GraphicsUtil.setText(tiptext);
						
						state = SUB_DLMDIALOGMENU;
						
						break;
					case mmLAUNCH:
						// Toggling sound replays the menu transition. drawBackground() then shows
						// the item's alternate highlight frame while sound is off.
						game.soundOn = !game.soundOn;
						if (game.soundOn == true)
						{
							game.playMusic();
						}
						else
						{
							game.stopMusic();
							
						}
						dxtactor.setAnim(1, 0);
						break;
					case mmRESUME:
						if (game.keyCode == SportsCanvas.KEY_NUM5 || game.keyCode == SportsCanvas.KEY_FIRE)
						{
							// firstFrame true marks entry into the high-score view; paging inside
							// it sets it false.
							game.animTick = 0;
							game.firstFrame = true;
							state = SUB_DLM;
						
						}
								
						break;
					case mmHELP:
						// Help and about share a 10-pixel side and 5-pixel top and bottom margin
						// with a border, and are paged with up/down in their own sub-screen.
						GraphicsUtil.setAreaAndColor(10, 5,
								SCREEN_WIDTH - 20,
								SCREEN_HEIGHT - 10,
								0xff, 1, 0x0E207C);
						
						GraphicsUtil.setTextWithIndent(Strings.localize("help"), true);
						
						state = SUB_HELPTEXT;
						
						break;
					case mmABOUTTEXT:
						
						GraphicsUtil.setAreaAndColor(10, 5,
								SCREEN_WIDTH - 20,
								SCREEN_HEIGHT - 10,
								0xff, 1, 0x0E207C);
						
						GraphicsUtil.setTextWithIndent(Strings.localize("about"), true);
						
						state = SUB_ABOUTTEXT;
						
						break;
					case mmEXIT:
						// The exit is handled entirely by the canvas.
						game.exitGame();
						break;
					
					default:
						break;
					}
									
				}
				break;
			case SUB_DLMDIALOGMENU:
				
				if (game.keyCode == SportsCanvas.KEY_LEFT || game.keyCode == SportsCanvas.KEY_NUM4)
				{
					countall = 0;
					indexgamelike--;
					// The cursor wraps across the six modes. Changing it restarts the map reveal
					// and swaps the tip text for the new mode.
					if (indexgamelike < 0)
					{
						indexgamelike = (byte)(smMODELAYOUT.length - 1);
					}
					
					GraphicsUtil.setAreaAndColor(75,
							MENU_OFFSET + iMapBig.getHeight() + PUB_INDENT + SCENE_OFFSETH + SCREEN_LINEHEIGHT,
							SCREEN_WIDTH - 75 - SCENE_OFFSETW,
							SCREEN_HEIGHT - 2 * MENU_OFFSET - iMapBig.getHeight() - PUB_INDENT - SCENE_OFFSETH - SCREEN_LINEHEIGHT, 0xff, 0, 0);
					String tiptext = Strings.localize(game.helpKeys[smMODELAYOUT[indexgamelike]]);
					GraphicsUtil.setText(tiptext);
					
				}
				else if (game.keyCode == SportsCanvas.KEY_RIGHT || game.keyCode == SportsCanvas.KEY_NUM6)
				{
					countall = 0;
					indexgamelike++;
					if (indexgamelike > smMODELAYOUT.length - 1)
					{
						indexgamelike = 0;
					}
					
					GraphicsUtil.setAreaAndColor(75,
							MENU_OFFSET + iMapBig.getHeight() + PUB_INDENT + SCENE_OFFSETH + SCREEN_LINEHEIGHT,
							SCREEN_WIDTH - 75 - SCENE_OFFSETW,
							SCREEN_HEIGHT - 2 * MENU_OFFSET - iMapBig.getHeight() - PUB_INDENT - SCENE_OFFSETH - SCREEN_LINEHEIGHT,
							0xff, 0, 0);
					String tiptext = Strings.localize(game.helpKeys[smMODELAYOUT[indexgamelike]]);
					GraphicsUtil.setText(tiptext);
				}
				else if (game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == SportsCanvas.KEY_NUM5)
					{
						// The picked mode gives both the scene and the reel symbols. For example,
						// smMODE_BOW (2) creates scene 5 and spins the symbols of levelMEDAL[2].
						int tigerNumber = smMODELAYOUT[indexgamelike];
						switch (tigerNumber)
						{
						case smMODE_PEPPER:
						case smMODE_HEAVYDUTY:
						case smMODE_BOW:
						case smMODE_DIVING:
						case smMODE_JUMP:
						case smMODE_ALL:
							{
								nLevel = (byte)(tigerNumber + 3);
								// Reels must exist before the state changes, because render()
								// draws them in the same frame.
								buildReels((byte)tigerNumber);
								
								String tnum = "tinger_tip";
								int ps = 5;
								int ls = SCREEN_HEIGHT - 2 * SCREEN_LINEHEIGHT - ps;
								int ws = SCREEN_WIDTH - 2 * ps;
								int hs = 2 * SCREEN_LINEHEIGHT;
								if (ls + ps + hs > SCREEN_HEIGHT)
								{
									hs = SCREEN_HEIGHT - ls - ps;
								}
								GraphicsUtil.setAreaAndColor(ps, ls, ws, hs, 0xff, 1, 0x692A00);
								
								GraphicsUtil.setText(Strings.localize(tnum));
								// Loaded before the state switches for the same reason;
								// loadTigerImages() skips any image already held.
								loadTigerImages();
								state = SUB_GAME;
							}
							
							break;
						default:
							break;
						}
						
					}
				else if (game.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
				{
					state = SUB_MENU;
				}
				break;
				
			case SUB_GAME:
				
				if (game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == SportsCanvas.KEY_NUM5)
				{
					// One spin per FIRE while spins remain. The isstart check ignores presses
					// while the reels are still turning.
					if ( LeftCount > 0)
					{
						if (!isstart)
						{
							isstart = true;
							isEnd = false;
							startSpin();
							// 20 frames of free spin before stopReels() begins settling reel 0.
							freshtime = 20;
						}
					}
					else
					{
						// Spins used up: the slot images go now, and enter() does the scene switch
						// on its next call.
						releaseTigerImages();
						game.sceneChanged = true;
					}
				}
				break;
			case SUB_GAMEOVER:
				if (game.keyCode == SportsCanvas.KEY_FIRE || game.keyCode == SportsCanvas.KEY_NUM5 || game.keyCode == SportsCanvas.KEY_DOWN || game.keyCode == SportsCanvas.KEY_NUM8)
				{
					// FIRE or DOWN pages through the dialog. Only on its last page does the story
					// move on.
					if (GraphicsUtil.isLastPage())
					{
						if (indexdialog < 6)
						{
							
							// Progress picks the next competition. For example, progress 4 gives
							// levelleng[4] = 8, scene 8, and reel set 5; progress 5 gives scene 7
							// and reel set 4.
							nLevel = levelleng[indexdialog];
							buildReels((byte)(nLevel - 3));
							
							String tnum = "tinger_tip";
							int ps = 5;
							int ls = SCREEN_HEIGHT - 2 * SCREEN_LINEHEIGHT - ps;
							int ws = SCREEN_WIDTH - 2 * ps;
							int hs = 2 * SCREEN_LINEHEIGHT;
							if (ls + ps + hs > SCREEN_HEIGHT)
							{
								hs = SCREEN_HEIGHT - ls - ps;
							}
							GraphicsUtil.setAreaAndColor(ps, ls, ws, hs, 0xff, 1, 0x692A00);
							
							GraphicsUtil.setText(Strings.localize(tnum));
							loadTigerImages();
							state = SUB_GAME;
						}
						else
						{
							// Progress 6 or 7 ends the series and returns to the menu; a new
							// series resets it from mmNEWBLOG.
							state = SUB_MENU;
						}
					}
					else
					{
						GraphicsUtil.scrollPage(1);
					}
				}
				else if (game.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
				{
					state = SUB_MENU;
				}
				break;
			case SUB_RANKMENU:
				
				if (game.keyCode == SportsCanvas.KEY_NUM5 || game.keyCode == SportsCanvas.KEY_FIRE )
				{
					// After the fifth competition is scored, progress jumps to ending 7 if team
					// column 1 leads and ending 6 otherwise. Earlier stages just advance by one.
					// The new value is saved before its dialog is prepared.
					if (indexdialog == 5)
					{
						if (leadingTeam == 1)
						indexdialog = 7;
						else
						indexdialog  = 6;
					}
					else
					{						
						indexdialog++;
					}
					game.soundSetting = indexdialog;
					game.saveSoundFlag(game.recordName);
				
					GraphicsUtil.setAreaAndColor(SCENE_OFFSETW,
							MENU_OFFSET + iMapBig.getHeight() + PUB_INDENT + SCENE_OFFSETH,
							SCREEN_WIDTH - 2 * SCENE_OFFSETW,
							SCREEN_HEIGHT - 2 * MENU_OFFSET - iMapBig.getHeight() - PUB_INDENT - SCENE_OFFSETH,
							0xff, 0, 0);
					GraphicsUtil.setTextWithIndent(Strings.localize("COMPT_DLG_"+indexdialog), false);
					// The score board images are only needed here, so they are released on
					// leaving, and loadTeamImages() reloads them on the next visit.
					releaseTeamImages();
					state = SUB_GAMEOVER;
				}	
				break;
			case SUB_TEXTACTOR:
				break;
			case SUB_HELPTEXT:
			case SUB_ABOUTTEXT:
				if (game.keyCode == SportsCanvas.KEY_UP || game.keyCode == SportsCanvas.KEY_NUM2 )
				{
					GraphicsUtil.scrollPage(-1);
				}
				else if (game.keyCode == SportsCanvas.KEY_DOWN || game.keyCode == SportsCanvas.KEY_NUM8)
				{
					// Paging down stops at the last page, while paging up is left to GraphicsUtil.
					if (!GraphicsUtil.isLastPage())
						GraphicsUtil.scrollPage(1);
				}
				else if (game.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
				{
					state = SUB_MENU;
				}
				break;
			case SUB_DLM:
				if (game.keyCode == SportsCanvas.KEY_LEFT || game.keyCode == SportsCanvas.KEY_NUM4)
				{
					// Six high-score pages, wrapping 0..5; each change restarts the page
					// animation.
					indexranklike--;
					if (indexranklike < 0)
						indexranklike = 5;
					game.animTick = 0;
					game.firstFrame = false;
				}
				else if (game.keyCode == SportsCanvas.KEY_RIGHT || game.keyCode == SportsCanvas.KEY_NUM6)
				{
					indexranklike++;
					if (indexranklike >= 6)
						indexranklike = 0;
					game.animTick = 0;
					game.firstFrame = false;
				}
				else if (game.keyCode == SportsCanvas.KEY_SOFT_RIGHT)
				{
					state = SUB_MENU;
				}
				break;
			}
	}
	
	
	/**
	 * Zeroes every medal count for every competition and team and saves them under the same record
	 * name as progress.
	 */
	private void clearRecords()
	{
		for (int i = 0; i < game.medals.length; i++)
		{
			for (int j = 0; j < game.medals[i].length; j++)
				game.medals[i][j] = 0;
		}
		game.saveMedals(game.recordName);
	}
	
	private void createMenus()
	{
		// The byte argument is passed the same way to both sprites. The images come from loading
		// steps 5 and 7, so this must run after them.
		dxtemuc = new AnimSprite(dlmDialogImage, "dlmdialog", (byte) -1);
		dxtactor = new AnimSprite(dlmMenuImage, "dlmmenu", (byte) -1);
	}
	
	//按关卡生成三个转轮，并打乱各转轮的图案顺序
	private void buildReels(byte nLevelAtLvl)
	{	
		int reelIdx;	
		// Reels shorter than 4 symbols are doubled so each reel has enough rows to fill the
		// window. For example, level 4 has {4, 10, 11}, giving 6 rows 4, 10, 11, 4, 10, 11.
		int numReelRows = levelMEDAL[nLevelAtLvl].length;
		if (numReelRows < 4)
			numReelRows = numReelRows * 2;
		myReel = new short[3][numReelRows][2];
		for (reelIdx = 0; reelIdx < myReel.length; reelIdx++)
		{
			for (int idx1 = 0; idx1 < numReelRows; idx1++)
			{			
				int nNum = idx1 % levelMEDAL[nLevelAtLvl].length;
				myReel[reelIdx][idx1][0] = levelMEDAL[nLevelAtLvl][nNum];
				// Rows are stacked upward from the stop line: with 6 rows, y is 178, 132, 86, 40,
				// -6 and -52.
				myReel[reelIdx][idx1][1] = (short)(initYPos - lineRowSUmH * idx1);
			}
			// Only the symbols are swapped, so row positions stay evenly spaced while each reel
			// gets its own symbol order.
			for ( int j=  numReelRows - 1;  j >= 0;  j--)
			{
				byte  r = (byte)Math.abs(game.random.nextInt() % numReelRows);
				short  temp = myReel[reelIdx][j][0];
				myReel[reelIdx][j][0] = myReel[reelIdx][r][0];
				myReel[reelIdx][r][0] = temp;
			}
		}		
	}
	
	/**
	 * Draws the main menu: sky, tiled ground, grass, crowd, the menu sprite, and the highlighted
	 * item once the intro has finished.
	 */
	private void drawBackground(Graphics g)
	{
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(iPubbar, 0, 0, Graphics.LEFT | Graphics.TOP);
		// (w + W - 1) / w tiles cover the width, plus one spare. For example, W 240 and a
		// 100-pixel image give 3 + 1 = 4 tiles.
		int jCount = (iTINGERBACKROUND.getWidth() + SCREEN_WIDTH - 1) / iTINGERBACKROUND.getWidth() + 1;
		for ( int j = 0;  j < jCount;  j++)
		{
			g.drawImage(iTINGERBACKROUND, iTINGERBACKROUND.getWidth() * j, 80, Graphics.LEFT | Graphics.TOP);
		}
		int iCount = 4;
		// 22-pixel grass tiles in 4 rows 37 pixels apart from y 129; W 240 gives 261 / 22 = 11
		// tiles.
		int jCount2 = (SCREEN_WIDTH + 21) / 22;
		for ( int i = 0;  i < iCount;  i++)
		{
			for ( int j = 0;  j <  jCount2; j++)
			{
				g.drawImage(iGrass1, 22 * j, 129 + 37 * i, Graphics.LEFT | Graphics.TOP);
			}
		}
		drawViewerRow(g, mmVIEWERLAYOUT, mmVIEWERPOS);
		
		int omx = (SCREEN_WIDTH >> 1);
		int omy = 240;
		dxtactor.draw(g, omx, omy, false, false);
		
		if (this.FlagDLMScene == true)
		{
			byte index = mmMenuLayout[indexmenu];
			int tempRow = mmMenuHighlightLayout[index];
			if (index == mmLAUNCH)
			{
				if (this.game.soundOn == false)
				{
					tempRow = mmMenuHighlightLayout[index]+1;
				}		
			}
			// menu.png holds 8 highlight frames stacked vertically. Clipping to one frame's height
			// and shifting the image up by hh * tempRow shows frame tempRow. Sound off moves
			// mmLAUNCH from frame 5 to 6.
			int hh = iMenuBackground.getHeight() >> 3;
			int tempX = -20;
			int tempY = -88 - (hh >> 1);
			g.setClip(0, omy + tempY, SCREEN_WIDTH, hh);
			g.drawImage(iMenuBackground, omx + tempX, omy + tempY - hh * tempRow, Graphics.HCENTER | Graphics.TOP);
		}
		
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(iBottomBar, 0, SCREEN_HEIGHT, Graphics.LEFT | Graphics.BOTTOM);
	}
	
	/**
	 * Draws the mode map with its animated markers, the frame below it, the mode title, the tip
	 * text, the dialog sprite, and the back button.
	 */
	private void drawModeScreen(Graphics g)
	{
		
		iMapBig.getWidth();
		//总的图片高度
		int modemap_height = iMapBig.getHeight();
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		
		g.drawImage(iMapBig, 0, MENU_OFFSET, Graphics.LEFT | Graphics.TOP);
		
		GraphicsUtil.drawFrame(g, iGammerBlock,
				0,
				MENU_OFFSET + modemap_height + PUB_INDENT,
				SCREEN_WIDTH,
				SCREEN_HEIGHT - modemap_height - PUB_INDENT - 2 * MENU_OFFSET);
		
		int indexSelectMode = smMODELAYOUT[indexgamelike];
		
		// The reveal stage grows every 3 frames of countall, and drawMedals() compares it with 0,
		// 1 and 2.
		int tiaotiao = (countall / 3);
		drawMedals(g, indexSelectMode, tiaotiao);
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0);
		g.setFont(SportsCanvas.smallFont);
		
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		complexString = new StringBuffer().append(smMODETITLE[indexSelectMode]).toString();
		// + binds before >>, so this is (W + 70) / 2, the centre of the area right of x 70 where
		// the tip text sits.
		g.drawString(complexString, SCREEN_WIDTH + 70 >> 1,
				MENU_OFFSET + modemap_height + PUB_INDENT + SCENE_OFFSETH,
				Graphics.HCENTER | Graphics.TOP);
		
		GraphicsUtil.drawText(g, false, null);
		
		dxtemuc.draw(g, 30, SCREEN_HEIGHT - MENU_OFFSET - 2, false, false);
		
		this.game.renderBackButton(g, false);
	
	}
	
	//随时间逐步显示地图上的标记和选手头像
	private void drawMedals(Graphics g, int indexSelectMode, int index)
	{
		byte countSection = 10;
		int ttr = (countall % (2 * countSection)) / (countSection);
		int offof = 0;
		
		if (index >= 0)
		{
			int x = rowLayout[indexSelectMode][0][0];
			int y = MENU_OFFSET + rowLayout[indexSelectMode][0][1];
			g.setClip(x, y, 11 - offof, 9 - offof);
			g.drawImage(iMapRing, x, y - 9 - 17, Graphics.LEFT | Graphics.TOP);
		}
		
		if (index >= 1)
		{
			int x = rowLayout[indexSelectMode][1][0];
			int y = MENU_OFFSET + rowLayout[indexSelectMode][1][1];
			g.setClip(x, y, 20 - offof, 15 - offof);
			g.drawImage(iMapRing, x - 11, y - 20, Graphics.LEFT | Graphics.TOP);
		}
		if (index >= 2)
		{
			// Third-entry arrays hold x,y pairs, so i steps by 2 and i / 2 picks the matching
			// portrait in modeMEDAL.
			for ( int i = 0;  i < rowLayout[indexSelectMode][2].length;  i+=2)
			{
				int x = rowLayout[indexSelectMode][2][i];
				int y = MENU_OFFSET + rowLayout[indexSelectMode][2][i + 1];
				g.setClip(x, y, 41 - offof, 35 - offof);
				g.drawImage(iMapRing, x - 31, y, Graphics.LEFT | Graphics.TOP);
			}
			for (int i = 0; i < rowLayout[indexSelectMode][2].length; i+=2)
			{
				int x = rowLayout[indexSelectMode][2][i]+6;
				int y = MENU_OFFSET + rowLayout[indexSelectMode][2][i + 1]+4;
				byte offx = modeMEDAL[indexSelectMode][i / 2];					
				g.setClip(x, y, 28 - offof, 27 - offof);
				g.drawImage(iPlayerPerson, x - 28 * offx, y, Graphics.LEFT | Graphics.TOP);
			}
			
		}
		
	}
	
	/**
	 * Help and about draw the same bordered white page; only the text set up in handleInput()
	 * differs.
	 */
	private void drawBorder(Graphics g)
	{
		g.setColor(0xffffffff);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0x0E207C);
		g.drawRect(0, 0, SCREEN_WIDTH - 1, SCREEN_HEIGHT - 1);
		g.drawRect(1, 1, SCREEN_WIDTH - 3, SCREEN_HEIGHT - 3);
		GraphicsUtil.drawPanel(g, false, true);
		this.game.renderBackButton(g, false);
	}
	
	private void drawPanel(Graphics g)
	{
		g.setColor(0xffffffff);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0x0E207C);
		g.drawRect(0, 0, SCREEN_WIDTH - 1, SCREEN_HEIGHT - 1);
		g.drawRect(1, 1, SCREEN_WIDTH - 3, SCREEN_HEIGHT - 3);
		GraphicsUtil.drawPanel(g, false, true);
		this.game.renderBackButton(g, false);
	}
	
	//绘制队伍积分表的底板
	private void drawTeamBoard(Graphics g)
	{
		// Board layout: a 30-pixel icon column, four 52-pixel team columns from x 32, and a
		// 31-pixel header row at y 51 with divider lines every 31 pixels.
		int width = SCREEN_WIDTH;
		int height = SCREEN_HEIGHT;
		g.setClip(0, 0, width, height);
		g.setColor(5941197);
		g.fillRect(0, 0, width, height);
		g.drawImage(dlmt, width >> 1, 10, Graphics.HCENTER | Graphics.TOP);
		int left = 0;
		int top = 51;
		int rowHeight = 31;
		g.setColor(16302288);
		g.fillRect(32, top, 52, height - top);
		g.setColor(16579747);
		g.fillRect(84, top, 52, height - top);
		g.setColor(14211288);
		g.fillRect(136, top, 52, height - top);
		g.setColor(13496157);
		g.fillRect(188, top, 52, height - top);
		g.setColor(28912);
		g.fillRect(left, top, width, rowHeight);
		g.fillRect(left, top, 30, height - top);
		g.setColor(4201728);
		for (int i = 0; i < 8; i++)
		{
			g.fillRect(left, top + rowHeight * i, width, 2);
		}
		g.fillRect(30, top, 2, height - top);
		int iconWidth = dlme.getWidth();
		// dlme stacks 7 row icons vertically; each is cut out by clipping to one icon and shifting
		// the image up by i icon heights.
		int iconHeight = dlme.getHeight() / 7;
		int iconX = 15 - (iconWidth >> 1);
		int iconY = top + (rowHeight - iconHeight >> 1);
		for (int i = 0; i < 7; i++)
		{
			g.setClip(iconX, iconY + i * rowHeight, iconWidth, iconHeight);
			g.drawImage(dlme, iconX, iconY + i * rowHeight - i * iconHeight, Graphics.LEFT | Graphics.TOP);
		}
		int rowsTop = iconY - (rowHeight - iconHeight >> 1);
		g.setClip(0, 0, width, height);
		// The total-row label is centred in the space left below the seven rows.
		g.drawImage(dlmti, 15, height - (height - (rowsTop + 7 * rowHeight) >> 1) - (iconHeight >> 1), Graphics.HCENTER | Graphics.TOP);
		int colX = 32;
		int colY = 51;
		int colWidth = 52;
		int x1 = colX + (colWidth >> 1) - 13;
		int headY = colY + 4;
		g.setClip(x1, headY, 27, 24);
		// Column heads come from magicpic.png frames 0, 1 and 2, each 27 pixels wide, for columns
		// 1, 3 and 4, and from the first portrait in playerpic.png for column 2.
		g.drawImage(iMagicPic, x1, headY, Graphics.LEFT | Graphics.TOP);
		int col2 = colX + colWidth;
		int x2 = col2 + (colWidth >> 1) - 14;
		g.setClip(x2, headY, 28, 27);
		g.drawImage(iPlayerPerson, x2, headY, Graphics.LEFT | Graphics.TOP);
		int col3 = col2 + colWidth;
		int x3 = col3 + (colWidth >> 1) - 13;
		g.setClip(x3, headY, 27, 24);
		g.drawImage(iMagicPic, x3 - 27, headY, Graphics.LEFT | Graphics.TOP);
		int x4 = col3 + colWidth + (colWidth >> 1) - 13;
		g.setClip(x4, headY, 27, 24);
		g.drawImage(iMagicPic, x4 - 54, headY, Graphics.LEFT | Graphics.TOP);
	}
	
	//绘制各场比赛的积分和总分，全部比完后标出最高分的队伍
	private void drawScoreTable(Graphics g)
	{
		drawTeamBoard(g);
		int startX = 58;
		int startY = 97;
		int colWidth = 53;
		int rowHeight = 29;
		// Only rows up to the current progress are shown, and zero entries are left blank. Totals
		// below always sum every row.
		for (int i = 0; i < this.game.medals.length && i <= indexdialog; i++)
		{
			for (int j = 0; j < this.game.medals[0].length; j++)
			{
				if (this.game.medals[i][j] > 0)
				{
					SportsCanvas.drawNumber(g, startX + j * colWidth, startY + i * rowHeight, this.game.medals[i][j], tnumber, 12, 1, tnumber.getWidth() / 12, 0);
				}
			}
		}
		byte[] totals = {0, 0, 0, 0};
		for (int j = 0; j < this.game.medals[0].length; j++)
		{
			for (int i = 0; i < this.game.medals.length; i++)
			{
				totals[j] += this.game.medals[i][j];
			}
			SportsCanvas.drawNumber(g, startX + j * colWidth, startY + 6 * rowHeight + 15, totals[j], tnumber, 12, 1, tnumber.getWidth() / 12, 0);
		}
		// From the fifth competition on, the badge marks the leading team. The search starts at
		// column 1 and only a strictly larger total replaces it, so a tie with column 1 keeps
		// column 1; totals {5, 5, 3, 2} give 1.
		if (indexdialog >= 5)
		{
			leadingTeam = 1;
			for (int j = 0; j < this.game.medals[0].length; j++)
			{
				if (totals[j] > totals[leadingTeam])
				{
					leadingTeam = j;
				}
			}
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.drawImage(badge, startX + leadingTeam * colWidth, startY + 3 * rowHeight, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
	private void drawMapBackground(Graphics g)
	{
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(iMapBig, 0, MENU_OFFSET, Graphics.LEFT | Graphics.TOP);
	}
	
	//根据对话中说话人的名字得到头像序号
	private int parseCharacter()
	{
		String s = GraphicsUtil.getTitle();
		int result = -1;
		if (s != null)
		{
			int index;
			if (s.equals("\u0414\u043e\u0440\u0430\u044d\u043c\u043e\u043d"))
			{
				index = 0;
			}
			else if (s.equals("\u041d\u043e\u0431\u0438\u0442\u0430"))
			{
				index = 1;
			}
			else if (s.equals("\u0421\u0438\u0434\u0437\u0443\u043a\u0430"))
			{
				index = 2;
			}
			else if (s.equals("\u042e\u0441"))
			{
				index = 3;
			}
			else if (s.equals("\u041b\u0438\u0442\u0442\u043b"))
			{
				index = 4;
			}
			else if (s.equals("\u0413\u0430\u043c\u0431\u0438"))
			{
				index = 5;
			}
			else if (s.equals("\u0420\u043e\u0431\u043e\u0442"))
			{
				index = 6;
			}
			else if (s.equals("\u5927\u5bb63\u4eba1"))
			{
				index = 7;
			}
			else if (s.equals("\u5927\u5bb63\u4eba2"))
			{
				index = 8;
			}
			else
			{
				index = -1;
			}
			return index;
		}
		return oldmode;
	}
	
	//从头像图中取出一个头像，画在x的左侧或右侧
	private void drawSlot(Graphics g, int index, int x, int bottom)
	{
		if (headlist == null)
		{
			return;
		}
		if (index < 0)
		{
			return;
		}
		if (index < slidecha.length)
		{
			int w = slidecha[index + 1] - slidecha[index];
			int height = headlist.getHeight();
			int y = bottom - height;
			// Portraits on the left half are drawn mirrored; those on the right are
			// drawn unmirrored and end at x.
			if (x < SCREEN_WIDTH >> 1)
			{
				g.setClip(x, y, w, height);
				int rest = slidecha[slidecha.length - 1] - slidecha[index + 1];
				int left = slidecha[index];
				g.drawRegion(headlist, left, 0, w, height, Sprite.TRANS_MIRROR, x, y, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				int left = x - w;
				g.setClip(left, y, w, height);
				g.drawImage(headlist, left - slidecha[index], y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
	
	/**
	 * Draws the dialog page: speaker portraits above the text frame, then the text panel for
	 * single speakers or better.png for the group speakers 7 and 8.
	 */
	private void drawgameover(Graphics g)
	{
		int rucolor = parseCharacter();
		if (oldmode != rucolor)
		{
			oldmode = rucolor;
			slidex = SCREEN_WIDTH;
		}
		if (oldmode < 7)
		{
			drawSlot(g, oldmode, slidex, MENU_OFFSET + iMapBig.getHeight());
		}
		else
		{
			if (oldmode == 7)
			{
				if (slidex < SCREEN_WIDTH >> 1)
				{
					// Group 7 shows portraits 0, 1 and 2 fanned out 40 and 60 pixels toward the
					// screen centre, whichever side slidex is on.
					drawSlot(g, 2, slidex + 60, MENU_OFFSET + iMapBig.getHeight());
					drawSlot(g, 1, slidex + 40, MENU_OFFSET + iMapBig.getHeight());
					drawSlot(g, 0, slidex, MENU_OFFSET + iMapBig.getHeight());
				}
				else
				{
					drawSlot(g, 2, slidex - 60, MENU_OFFSET + iMapBig.getHeight());
					drawSlot(g, 1, slidex - 40, MENU_OFFSET + iMapBig.getHeight());
					drawSlot(g, 0, slidex, MENU_OFFSET + iMapBig.getHeight());
				}
			}
			if (oldmode == 8)
			{
				if (slidex < SCREEN_WIDTH >> 1)
				{
					drawSlot(g, 3, slidex + 60, MENU_OFFSET + iMapBig.getHeight());
					drawSlot(g, 4, slidex + 40, MENU_OFFSET + iMapBig.getHeight());
					drawSlot(g, 5, slidex - 20, MENU_OFFSET + iMapBig.getHeight());
				}
				else
				{
					drawSlot(g, 3, slidex - 60, MENU_OFFSET + iMapBig.getHeight());
					drawSlot(g, 4, slidex - 40, MENU_OFFSET + iMapBig.getHeight());
					drawSlot(g, 5, slidex + 20, MENU_OFFSET + iMapBig.getHeight());
				}
			}
		}
		
		GraphicsUtil.drawFrame(g, iGammerBlock,
				0,
				MENU_OFFSET + iMapBig.getHeight() + PUB_INDENT,
				SCREEN_WIDTH,
				SCREEN_HEIGHT - 2 * MENU_OFFSET - iMapBig.getHeight() - PUB_INDENT);
		
		
		if (oldmode < 7)
		{
			GraphicsUtil.drawPanel(g, false, false);
		}
		else if (oldmode == 8 || oldmode == 7)
		{
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			if (slidex < SCREEN_WIDTH >> 1)
			{
				g.drawImage(iBetterGoodpic, 30, MENU_OFFSET + iMapBig.getHeight() + 20, Graphics.LEFT | Graphics.TOP);
			}
			else
			{
				g.drawImage(iBetterGoodpic, SCREEN_WIDTH - 30 - iBetterGoodpic.getWidth(), MENU_OFFSET + iMapBig.getHeight() + 20, Graphics.LEFT | Graphics.TOP);
			}
			
		}
	}
	
	private void drawTitle(Graphics g)
	{
		int offx = 32;
		int offy = 56;
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		
		// Fills the screen with tiles. Every odd row is mirrored and right-anchored at the
		// mirrored column, so it covers the same cells as the even rows.
		int jCount = (dlmtigernumber.getWidth() + SCREEN_WIDTH - 1) / dlmtigernumber.getWidth();
		for ( int j = 0;  j < jCount;  j++)
		{
			int iCount = (dlmtigernumber.getHeight() + SCREEN_HEIGHT - 1) / dlmtigernumber.getHeight();
			for (int i = 0; i < iCount; i++)
			{
				if (i % 2 == 0)
				{
					g.drawImage(dlmtigernumber, j * dlmtigernumber.getWidth(), i * dlmtigernumber.getHeight(), Graphics.LEFT | Graphics.TOP);
				}
				else
				{
					g.drawRegion(dlmtigernumber, 0, 0, dlmtigernumber.getWidth(), dlmtigernumber.getHeight(), Sprite.TRANS_MIRROR, jCount * dlmtigernumber.getWidth() - dlmtigernumber.getWidth() * j, i * dlmtigernumber.getHeight(), Graphics.RIGHT | Graphics.TOP);
				}
			}
		}
		
		// The machine plate lands at (49, 130), the same corner as the reel window clip in
		// drawReelSymbols().
		g.drawImage(dlmtigerplat, 17+offx, 74+offy, Graphics.LEFT | Graphics.TOP);
		drawReelSymbols(g);
		
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.drawImage(dlmtigersend, 41, 101, Graphics.LEFT | Graphics.TOP);
		// The spin prompt shows only between spins. Its box is two text lines plus 10 pixels and
		// ends exactly at the bottom edge.
		if (isstart == false)
		{	
			int lineh = SportsCanvas.smallFont.getHeight() + 1;
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			int ps = 0;
			int ls = SCREEN_HEIGHT - 2 * lineh - 10;
			int ws = SCREEN_WIDTH - 2 * ps;
			int hh = 2 * lineh + 10;
			if (ls + hh > SCREEN_HEIGHT)
			{
				hh = SCREEN_HEIGHT - ls;
			}
			GraphicsUtil.drawFrame(g, iGammerBlock, ps, ls, ws, hh);
			GraphicsUtil.drawText(g, false, null);
		}
		
	}
	
	private void drawSettledOverlay(Graphics g)
	{
		// Draws the result box only while every reel speed is 0, that is after a spin has settled
		// and update() has set the result text.
		boolean isFini = allcheck();
		if (isFini != true)
		{
			return;
		}
		
		int lineh = SportsCanvas.smallFont.getHeight() + 1;
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		int ps = 0;
		int ls = SCREEN_HEIGHT - 2 * lineh - 10;
		int ws = SCREEN_WIDTH - 2 * ps;
		int hh = 2 * lineh + 10;
		if (ls + hh > SCREEN_HEIGHT)
		{
			hh = SCREEN_HEIGHT - ls;
		}
		GraphicsUtil.drawFrame(g, iGammerBlock, ps, ls, ws, hh);
		GraphicsUtil.drawText(g, false,null);
	}
	
	//开始转动时设置各转轮的速度并清空结果
	private void startSpin()
	{
		// Each reel gets its own speed of 15..24 pixels per frame, and the results are reset to -1
		// so checkWin() and stopReels() see unstopped reels.
		for ( int i = 0;  i < 3;  i++)
		{
			gameLastTime[i] = Math.abs(game.random.nextInt() % 10) + 15;
			checkResult[i] = -1;
		}
		myRandom = Math.abs(game.random.nextInt() % 100);
	}
	
	
	//依次让当前转轮停在一个图案上
	private void stopReels()
	{
		// Waits stopSeed frames between reels. After that it retries every frame until the chosen
		// row lands exactly on the stop line.
		if (stopSeed > 0)
			stopSeed--;
		if (stopSeed != 0)
		{
			return;
		}
		short maxY = 0;
		int toIndex = -1;
		int cur;
		for (cur = 0; cur < myReel[end].length; cur++)
		{
			// The window [132, 178) is one row tall, so at most one row qualifies; the break keeps
			// the first. If that row's symbol is not acceptable, toIndex stays -1 and the reel
			// keeps spinning until the next row.
			boolean xx = myReel[end][cur][1] >= initYPos - lineRowSUmH && myReel[end][cur][1] < initYPos;
			if (xx)
			{
				if (end >= 0 && myRandom > 20)
				{
					if (myReel[end][cur][0] != 11)
					{
						maxY = myReel[end][cur][1];
						toIndex = cur;
					}
				}
				else
				{
					if ( checkResult[0] == 11 &&  checkResult[1] == 11)
					{
						if (myReel[end][cur][0] != 11)
						{
							maxY = myReel[end][cur][1];
							toIndex = cur;
						}
					}
					else
					{
						if (myReel[end][cur][0] == 11)
						{
							maxY = myReel[end][cur][1];
							toIndex = cur;
						}
					}
				}
				break;
			}
		}
		boolean yy = false;
		// Snap: once the chosen row is 0..19 pixels below 132, the reel is shifted so the row sits
		// 10 pixels above the line, and its speed becomes -2. For example, row 140 shifts to 142
		// and then climbs 2 pixels per frame to 132.
		if (gameLastTime[end] > 0 && maxY - initYPos + lineRowSUmH < 20 && maxY - initYPos + lineRowSUmH >= 0)
		{
			int rollout = maxY - initYPos + lineRowSUmH - 10;
			for ( int i = 0;  i < myReel[end].length;  i++)
			{
				myReel[end][i][1] -= rollout;
				if (myReel[end][i][1] >= 266)
				{
					myReel[end][i][1] -= lineRowSUmH * myReel[end].length;
				}
				
			}
			gameLastTime[end] = -2;
		}
		if (toIndex >= 0)
		{
			// Only a row exactly on the line passes, since (132 - 178) % 46 is 0. Landing records
			// the symbol, stops the reel, picks a 10..19 frame wait and a new roll, and moves on
			// to the next reel.
			yy = (myReel[end][toIndex][1] - initYPos) % lineRowSUmH == 0;
		}
		if (yy)
		{
			checkResult[end] = myReel[end][toIndex][0];
			gameLastTime[end] = 0;
			stopSeed = Math.abs(game.random.nextInt() % 10) + 10;
			myRandom = Math.abs(game.random.nextInt() % 100);
			end++;
		}
	}
	
	//三个结果相同返回1，都已停下返回0，否则返回-1
	private int checkWin()
	{
		//是否3个？
		if (checkResult[0] >= 0 && checkResult[0] == checkResult[1] && checkResult[0] == checkResult[2])
		{
			return 1;
		}
		if (checkResult[0] >= 0 && checkResult[1] >= 0 && checkResult[2] >= 0)
		{
			return 0;
		}
		return -1;
	}
	
	//所有转轮是否都已停止
	private boolean allcheck()
	{
		// -2 during the final snap counts as moving, so a reel counts as stopped only after it has
		// landed.
		boolean hasResults = true;
		for (int idx = 0; idx < 3; idx++)
		{
			if (gameLastTime[idx] != 0)
			{
				hasResults = false;
				break;
			}
		}
		return hasResults;
	}
	
	private void drawReelSymbols(Graphics g)
	{
		int wallx = 0;
		int wallh = 0;
		for ( int i = 0;  i < myReel.length;  i++)
		{
			// Reels sit at x 51, 99 and 147. Each symbol is a 41-pixel frame of the award strip,
			// clipped to the 142x46 window and to its own 41x38 cell.
			int x = 19+48*i + 32;
			for (int j = 0; j < myReel[i].length; j++)
			{
				short y = myReel[i][j][1];
				g.setClip(49, 130, 142, 46);
				g.clipRect(x, y, 41, 38);
				// Skips rows that cannot intersect the window: a row must start at or above 178
				// and reach 132.
				if (y <= initYPos && y + 41 >= initYPos - lineRowSUmH)
				{
					g.drawImage(iMedalSymbol, x - myReel[i][j][0]*41, y, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}
	
	private void drawViewerRow(Graphics g, byte[] index, short[][] xy)
	{
		int wPart = 0;
		int hPart = 6;
		// The crowd alternates between its two frames every 6 frames (count % 12 / 6).
		int curFrame = (count % (hPart * 2)) / hPart;
		int offof = 0;
		int coxy = 0;
		for ( int i = 0;  i < index.length;  i++)
		{
			byte fr = index[i];
			int x = xy[i][0];
			int y = xy[i][1];
			int drawTop = 65 + wPart;
			int drawLeft = offof + 25;
			x = x+drawLeft;
			y = y+drawTop;
			// Each viewerFrames row holds two triples (source x, width, x offset), one per frame.
			// The clip shows one figure and the image is shifted by its source x. For example, the
			// first figure at (5, 37) is drawn at (30, 102) from source x 179.
			g.setClip(x + viewerFrames[fr][3*curFrame+2], y, viewerFrames[fr][3*curFrame+1], 60 - coxy);
			g.drawImage(iViewer, x + viewerFrames[fr][3*curFrame+2] - viewerFrames[fr][3*curFrame], y, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	
	//按加载进度分批载入菜单图片
	private void loadStateImages()
	{
		try
		{
			// Each batch loads on the frame game.count equals 1, 3, 5 or 7, spreading the decoding
			// over the loading bar. Null checks keep repeated frames or re-entry from loading an
			// image again.
			switch (game.count)
			{
			case 1:
				if (iTINGERBACKROUND == null)
				{
					iTINGERBACKROUND = Image.createImage("/background0.png");
				}
				if (iGrass1 == null)
				{
					iGrass1 = Image.createImage("/background1.png");
				}
				if (iPubbar == null)
				{
					iPubbar = Image.createImage("/background2.png");
				}
				if (iBottomBar == null)
				{
					iBottomBar = Image.createImage("/background3.png");
				}
				break;
				
			case 3:
		
				if (iMedalSymbol == null)
				{
					// The award strip is shared with the canvas rather than loaded here.
					iMedalSymbol = game.gamblingAward;
				}
				if (iMapBig == null)
				{
					iMapBig = Image.createImage("/map.png");
				}
				if (iGammerBlock == null)
				{
					iGammerBlock = Image.createImage("/mapframe.png");
					
				}
				if (iPlayerPerson == null)
				{
					iPlayerPerson = Image.createImage("/playerpic.png");
				}
				
				if (iMagicPic == null)
				{
					iMagicPic = Image.createImage("/magicpic.png");
				}
				
				break;
			
			case 5:
				if (iViewer == null)
				{
					iViewer = Image.createImage("/viewer.png");
				}
				
				if (iMenuBackground == null)
				{
					iMenuBackground = Image.createImage("/menu.png");
				}
				
				if (iMapRing == null)
				{
					iMapRing = Image.createImage("/mapring.png");
				}
								
				if (dlmDialogImage == null)
				{
					dlmDialogImage = Image.createImage("/dlmdialog.png");
				}
				break;
			case 7:				
				if (dlmMenuImage == null)
				{
					dlmMenuImage = Image.createImage("/dlmmenu.png");
				}
				
				if (headlist == null)
				{
					headlist = Image.createImage("/face/headlist.png");
				}
				if (iBetterGoodpic == null)
				{
					iBetterGoodpic = Image.createImage("/better.png");
				}			
				break;
			}	
		}
		catch (Exception e)
		{
			// A failed image is only logged; its field stays null and the rest of the batch is
			// skipped.
			System.out.println("loadMenuRes() errors!" + e);
		}
	}
	
	/**
	 * Drops the menu images when a competition scene takes over; loadStateImages() reloads any of
	 * these on the next loading pass.
	 */
	private void releaseImages()
	{
		if (iTINGERBACKROUND != null)
		{
			iTINGERBACKROUND = null;
		}
		
		if (iGrass1 != null)
		{
			iGrass1 = null;
		}
		
		if (iMapBig != null)
		{
			iMapBig = null;
		}
		
		if (iGammerBlock != null)
		{
			iGammerBlock = null;
		}
		
		if (iPlayerPerson != null)
		{
			iPlayerPerson = null;
		}
		
		if (iViewer != null)
		{
			iViewer = null;
		}
		if (iMenuBackground != null)
		{
			iMenuBackground = null;
		}
		
		if (dlmtigerplat != null)
		{
			dlmtigerplat = null;
		}
		if (dlmtigersend != null)
		{
			dlmtigersend = null;
		}
		
		iMapRing = null;
	
		iBetterGoodpic = null;
		headlist = null;
	
		tnumber= null;
		badge = null;
	
		dlmDialogImage = null;
		dlmMenuImage = null;
		
	}
	
	/**
	 * Slot machine background, plate and lever images, each loaded only if not already held.
	 */
	private void loadTigerImages()
	{
		try
		{
			if (dlmtigerplat == null)
			{
				dlmtigerplat = Image.createImage("/tiger0.png");
			}
			
			if (dlmtigersend == null)
			{
				dlmtigersend = Image.createImage("/tiger1.png");
			}
			
			if (dlmtigernumber == null)
			{
				dlmtigernumber = Image.createImage("/tiger4.png");
			}
			
		}
		catch (Exception e)
		{
			System.out.println("loadtigerres():" + e);
		}
	}
	
	private void releaseTigerImages()
	{
		dlmtigerplat = null;
		dlmtigersend = null;
		dlmtigernumber = null;
	}
	
	/**
	 * The three board images are reloaded on every visit, while the digit strip and badge are kept
	 * if already present; releaseTeamImages() clears all five.
	 */
	private void loadTeamImages()
	{
		try
		{
			dlmt = Image.createImage("/teamScore0.png");
			dlme = Image.createImage("/teamScore1.png");
			dlmti = Image.createImage("/teamScore2.png");
			if (tnumber == null)
			{
				tnumber = Image.createImage("/archery/timenum.png");
			}
			if (badge == null)
			{
				badge = Image.createImage("/scoreaward.png");
			}
		}
		catch (Exception e)
		{
			System.out.println("loadTeamRes():" + e);
		}
	}
	
	private void releaseTeamImages()
	{
		dlmt = null;
		dlme = null;
		dlmti = null;
		tnumber = null;
		badge = null;
	}
	
}
