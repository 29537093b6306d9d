/*
 * Runs the whole game on one full-screen canvas. A background thread repaints about every 50 ms,
 * and paint dispatches on screenState to the splash screens, the menus, the loading bar or the
 * in-game screens; the in-game screens draw into the off-screen backBuffer. Key events change
 * screenState, move the cursor stored in powerBoard, or set and clear the pending power-up flags,
 * and the next paint acts on those changes. The board is a byte grid whose row 0 sits at the
 * bottom: a timer pushes a new row in from below, and firing at a heart flood-marks its
 * same-coloured neighbours and turns them into cleared cells that dropBlocks refills over later
 * frames. Images live in static fields that are loaded on demand and set back to null when
 * switching between menu and game. High scores and one saved game are kept in RMS record stores.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the repaint loop, and CommandListener receives the Back command of the
 * high-score name form.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * Owner object; its exitGame ends the program and its display is switched between this canvas
	 * and the name form.
	 */
	private Game game = null;

	Thread gameThread = null;

	private boolean running = true;

	// Off-screen buffer used by the in-game screens
	private static Image backBuffer = null;
	/**
	 * Each static image slot is null until something needs it; loaders create an image only when
	 * the slot is null, and unloadMenuImages and unloadGameImages null the slots again so memory
	 * can be reclaimed.
	 */
	private static Image menuBackground = null;
	private static Image spriteSheet = null;
	private static Image stageBackground1 = null;
	private static Image stageBackground4 = null;
	private static Image spareImage = null;
	private static Image menuSelector = null;
	private static Image messageSheet = null;
	private static Image stageBackground3 = null;
	private static Image animationSheet = null;
	private static Image menuFlowers = null;
	private static Image stageBackground2 = null;
	private static Image drivingStrip = null;
	private static Image copyrightImage = null;
	private static Image characterStrip = null;
	private static Image menuText = null;
	private static Image scrollCursor = null;
	private static Image logoImage = null;
	private static Image fontSheet = null;
	private static Image gameWinImage = null;
	private static Image gameOverImage = null;
	private static Image panelImage = null;
	private static Image messageScreenImage = null;
	private static Image cupidImage = null;
	/**
	 * Graphics of backBuffer, created together with it on the first paintGame call and reused
	 * after that.
	 */
	private Graphics bufferGraphics;
	/**
	 * Holds the lines produced by wrapText; the about and help screens rebuild it on each paint.
	 */
	private static String[] messageLines = null;

	private static String scoreText;
	/**
	 * Incremented for each new game and set back to 1 when the high-score table is reset.
	 */
	private static int gamesPlayed = 1;
	private static int unusedTotal = 0;
	/**
	 * Page shown by the help screen: 1 is the text page and 2 the power-up legend.
	 */
	private static int settingsIndex = 1;
	/**
	 * Number of incoming-row cells already revealed under the board; advanceRows raises it on each
	 * reveal step and sets it to 0 when the row is pushed in, and a value of 0 makes
	 * drawGameScreen roll a fresh incoming row.
	 */
	private static int tickCount = 0;
	/**
	 * Milliseconds that set the reveal speed; advanceRows reveals a cell only after more than two
	 * of these intervals have passed.
	 */
	private static int dropDelay = 700;
	private static int incomingX = 0;
	/**
	 * Board row and column of the power-up that fireBlaster found under the cursor; the setup
	 * methods receive them.
	 */
	private static int blastRow = 0;
	private static int blastCol = 0;
	/**
	 * Pixel cursors shared by drawBlocks, drawCursor and drawIncomingRow; each drawing method sets
	 * its own start value before use.
	 */
	private static int colX = 0;
	private static int rowY = 0;
	/**
	 * Direction read by moveCursor: 1 raises the row index, 2 lowers it, 3 moves left and 4 moves
	 * right.
	 */
	private static int moveDirection = 0;
	/**
	 * Count of steps floodMark took to same-coloured neighbours; fireBlaster clears the group only
	 * when it reaches 3.
	 */
	private static int chainCount = 0;
	/**
	 * Page of the story intro, kept between 1 and 3 by the key handler.
	 */
	private static int storyPage = 1;
	/**
	 * Current level from 1 to 6; it selects the background, the per-level values and the
	 * end-of-level bonus.
	 */
	private static int level = 1;
	/**
	 * Start of the current row-push period; advanceRows measures half-second ticks from it, and
	 * resuming backdates it.
	 */
	private long lastTickTime = 0;
	private long lastDropTime = 0;
	/**
	 * Half-second ticks left before the next row push, recomputed on every advanceRows call.
	 */
	private long ticksLeft = 0;
	/**
	 * Copy of ticksLeft taken when the game is paused, so resuming can restore the same amount of
	 * time.
	 */
	private long savedTicksLeft = 0;
	private long resumeTime = 0;
	private long currentTime = 0;

	/**
	 * Colour code (1 to 4, or 80) that selects the sprite used by the flying hearts and the match
	 * burst.
	 */
	private static byte blastType = 0;
	/**
	 * Board value under the cursor when fire was pressed on a heart; floodMark matches neighbours
	 * against it.
	 */
	private static byte selectedBlock = 0;
	/**
	 * Half-second ticks per row push; every level sets it to 40.
	 */
	private static byte tickLimit = 0;

	/**
	 * Pixel size of one board cell, used both to draw the grid and to turn effect offsets back
	 * into row and column.
	 */
	private static int cellWidth = 11;
	private static int cellHeight = 10;
	/**
	 * Number of board rows in play; drawGameScreen sets it per level on a new level, initLevel
	 * fills that many rows and then sets it to 8, and later frames keep it at 8.
	 */
	private static int boardRows = 8;
	/**
	 * Which level-complete animation paintGame draws; it moves up with level and is set equal to
	 * level when a save is loaded.
	 */
	private static int animationStage = 1;
	/**
	 * Level written to the save record, set to one above the finished level so loading continues
	 * with the next one.
	 */
	private static int savedLevel = 0;
	/**
	 * Frame of the bonus star from 1 to 4; drawCupidArrow removes hearts whose value equals it.
	 */
	private static int starFrame = 0;
	/**
	 * X position of the walking figure in the level-complete animations; reset to 8 for each
	 * level.
	 */
	private static int characterX = 8;
	private static int boardCols = 11;
	/**
	 * Pixel amount subtracted from the flying hearts' screen y position.
	 */
	private static int blastYOffset = 20;
	private static int unusedIndex = 0;
	private static int unusedTally = 0;
	/**
	 * Frame and frame timer shared by the level-complete animations and the game-won animation.
	 */
	private static int characterFrame = 1;
	private static int characterTimer = 0;
	/**
	 * Cell currently visited by the end-of-level sweep in scoreCleared.
	 */
	private static int clearRow = 0;
	private static int clearCol = 0;
	/**
	 * Frame counter for the match burst and the arrow burst.
	 */
	private static int effectFrame = 1;
	/**
	 * Frame counter for the four blaster animations; the setup methods reset it.
	 */
	private static int blastFrame = 1;
	/**
	 * Frame of the sweep sprite, cycling 1 to 4.
	 */
	private static int clearStage = 0;
	/**
	 * Screen position of the match burst, worked out in fireBlaster from the matched cell.
	 */
	private static int blastEffectX = 0;
	private static int blastEffectY = 0;
	private static int unusedCounterA = 0;
	private static int unusedCounterB = 0;
	/**
	 * Cupid's animation frame, frame timer and screen position; Cupid starts above the screen at y
	 * = -20.
	 */
	private static int cupidFrame = 1;
	private static int cupidTick = 0;
	private static int cupidX = 85;
	private static int cupidY = -20;
	/**
	 * Counts frames after Cupid has stopped.
	 */
	private static int cupidTimer = 0;
	/**
	 * Position of Cupid's falling arrow.
	 */
	private static int arrowX = 0;
	private static int arrowY = 0;
	/**
	 * Divider for the match burst: effectFrame advances on one of every three drawBlastEffect
	 * calls.
	 */
	private static int effectTick = 0;
	/**
	 * Frame timer for the bonus star.
	 */
	private static int starTimer = 0;
	/**
	 * Set to 1 when the player skips the Cupid hint with 0; drawCupid then stops raising the hint
	 * for the rest of the game.
	 */
	private static int vertHintState = 0;
	private static int effectCount = 0;
	/**
	 * Each set to 1 when that power-up banner is skipped; advanceRows raises a banner only while
	 * its state is 0, so a skipped banner stays away until a new game resets these.
	 */
	private static int vertBlastState = 0;
	private static int horizBlastState = 0;
	private static int blockBlastState = 0;
	private static int clearBlastState = 0;
	/**
	 * Frame counter for the blinking "press 0 to skip" text.
	 */
	private static int skipHintTimer = 0;
	private static int blastStep = 0;

	/**
	 * smallFont also serves wrapText as the measure for line widths.
	 */
	private static final Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private static final Font largeFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

	/**
	 * Media players for the music tracks; playSound closes all of them and creates the wanted one
	 * fresh each time.
	 */
	private Player introPlayer;
	private Player gameOverPlayer;
	private Player gameWinPlayer;
	private Player levelUpPlayer;

	/**
	 * Becomes true once a player has been requested; stopSound does nothing before that, and a
	 * failed player creation sets it back to false.
	 */
	private static boolean soundStarted = false;
	/**
	 * Toggled on the settings screen; a failed player creation also turns it off.
	 */
	private static boolean soundEnabled = true;
	/**
	 * Hides the Save soft key on the level-complete screen once the game has been saved.
	 */
	private boolean saveDone = false;
	private boolean gameWon = false;
	/**
	 * Set by checkOverflowRow; drawGameScreen then switches to the game-over screen.
	 */
	private boolean gameOverFlag = false;
	/**
	 * True while a game can be resumed; the main menu then shows the extra resume entry at index
	 * 0.
	 */
	private boolean hideMenu = false;

	private static int screenWidth = 0;
	private static int screenHeight = 0;

	/**
	 * Start times of the logo and title splash screens.
	 */
	private long splashStart = 0;
	private long splashScreenStart = 0;
	private long now = 0;

	private int keyHeld = 0;
	/**
	 * paintGame draws the game-over picture while this is under 75; the key handler sets it to 0.
	 */
	private int gameOverTimer = 0;
	/**
	 * Menu entry under the selector: 0 resume, 1 new game, 2 load, 3 settings, 4 high scores, 5
	 * help, 6 about, 7 quit.
	 */
	private int menuIndex = 1;
	private int unusedCounterF = 0;
	private int menuOpt = 0;

	private int[] columnCounts = new int[9];
	/**
	 * Pixel positions of the hearts flying off after a match or Cupid's arrow; -1 marks an empty
	 * slot, and y is measured upward from the bottom.
	 */
	private int[] fallX = new int[40];
	private int[] fallY = new int[40];
	// Board cell values: 1-4 hearts, 50-53 power-ups, 7 cleared cell waiting to be filled
	private byte[][] board = new byte[40][40];
	/**
	 * Snapshot of the board taken before rows are shifted up, so each row is copied from its old
	 * contents.
	 */
	private byte[][] shiftBuffer = new byte[40][40];

	/**
	 * Row that is revealed cell by cell below the board and pushed in at row 0; the next array is
	 * pushed in as well from level 5.
	 */
	private byte[] incomingRow = new byte[40];
	private byte[] incomingRowNext = new byte[40];

	/**
	 * Marks the cursor with 20 in one cell; every other cell holds 0.
	 */
	private byte[][] powerBoard = new byte[40][40];
	/**
	 * -1 for unmarked cells; floodMark writes the matched colour into cells of the group.
	 */
	private byte[][] markedBoard = new byte[40][40];
	/**
	 * Filled at level end: 20 for occupied cells and 15 for empty ones; scoreCleared pays a bonus
	 * for each 15.
	 */
	private byte[][] scoreBoard = new byte[40][40];
	/**
	 * 8 marks cells whose hearts should fly off; drawFallingBlocks turns them into flying slots.
	 */
	private byte[][] clearBoard = new byte[40][40];

	/**
	 * Pixel offsets of the explosion sprites for the current blaster; only the first effectCount
	 * entries are used.
	 */
	private int[] effectX = new int[40];
	private int[] effectY = new int[40];

	/**
	 * Set in fireBlaster when a match of at least three is found, and consumed in the same call.
	 */
	private static boolean clearReady = false;
	private static boolean matchPending = false;
	/**
	 * True while the walking figure is still walking in the level-complete animation; the second
	 * phase starts when it is cleared.
	 */
	private static boolean introPlaying = true;
	/**
	 * Becomes true in the level-5 animation and makes it draw blinking hearts from then on.
	 */
	private static boolean heartsRevealed = false;
	/**
	 * True while the flying hearts are animated; fallTableBuilt tells whether their start
	 * positions have been worked out yet.
	 */
	private static boolean fallingActive = false;
	private static boolean fallTableBuilt = false;
	/**
	 * While true, drawGameScreen switches to the level-complete screen; initLevel clears it.
	 */
	private static boolean showLevelIntro = true;
	/**
	 * Flipped on each frame by the cursor drawing and the level-5 hearts, giving the blinking
	 * effect.
	 */
	private static boolean blinkState = false;
	private static boolean flagCleared = false;
	/**
	 * True during the end-of-level sweep; rows stop advancing and gravity pauses.
	 */
	private static boolean animating = false;
	/**
	 * Lets checkForCupid run only once per level; advanceRows clears it after the first check.
	 */
	private static boolean firstRowPending = true;
	private static boolean arrowBurstActive = false;
	/**
	 * Cupid state: InPlay while Cupid is on screen, Triggered until the hearts removed by the
	 * arrow have flown off, Showing while the bonus star is shown, Done once Cupid has stopped,
	 * Active while the arrow falls, Arrived once fire may release the arrow.
	 */
	private static boolean cupidShowing = false;
	private static boolean cupidInPlay = false;
	private static boolean cupidTriggered = false;
	private static boolean cupidDone = false;
	private static boolean cupidActive = false;
	private static boolean cupidArrived = false;
	/**
	 * Set when the level's push count is reached; the next frame marks the board and starts the
	 * sweep.
	 */
	private static boolean levelEnding = false;
	/**
	 * True while that blaster's explosion is being drawn.
	 */
	private static boolean clearBlasting = false;
	private static boolean resetFlag = true;
	private static boolean blockBlasting = false;
	private static boolean columnBlasting = false;
	private static boolean rowBlasting = false;
	/**
	 * Set by fireBlaster when the cursor is on that power-up; the matching setup method clears it.
	 */
	private static boolean clearBlastFired = false;
	private static boolean blockBlastFired = false;
	private static boolean horizBlastFired = false;
	/**
	 * True while Cupid's hint banner is shown.
	 */
	private static boolean vertBlastHint = false;
	/**
	 * True while that power-up banner is shown; rows stop advancing and the cursor is frozen until
	 * 0 is pressed.
	 */
	private static boolean vertBlastPending = false;
	private static boolean horizBlastPending = false;
	private static boolean blockBlastPending = false;
	private static boolean clearBlastPending = false;
	/**
	 * Allows the match burst to be drawn with the flying hearts.
	 */
	private static boolean blastEffectOn = false;
	private static boolean vertBlastFired = false;

	private int score = 0;
	private int savedScore = 0;
	/**
	 * Rows pushed in during this level; the HUD shows linesToClear minus this as the lines left.
	 */
	private int linesCleared = 0;
	private int linesToClear = 0;
	/**
	 * Set while the high-score screen is open from the menu.
	 */
	private static boolean characterFlag = false;
	/**
	 * Current screen: 0 logo, 1 title, 2 menu, 3 settings, 4 help, 5 about, 6 paused menu, 7 high
	 * scores, 8 game over, 9 loading, 10 playing, 11 game won, 13 story, 14 level complete, 15 no
	 * saved game.
	 */
	private static int screenState = 0;
	/**
	 * Number of loading steps shown on the bar; the synchronous load loops run loadLevelImage
	 * until loadProgress passes it.
	 */
	private int loadTotal = 27;
	/**
	 * Next loading step for loadLevelImage and the count of red squares on the loading bar.
	 */
	private static int loadProgress = 0;
	private Random randomSource = new Random();
	private static Command menuCommand;
	/**
	 * Set from the first high-score record by drawHighScores; the Reset soft key is drawn only
	 * when it is above 0.
	 */
	private static int highScore = 0; // To hold the highest score

	/**
	 * Shared by the high-score store and the save-game store; it refers to whichever store was
	 * opened last.
	 */
	private static RecordStore recordStore = null;
	/**
	 * Makes the next game frame apply the per-level values and call initLevel.
	 */
	private boolean newLevelFlag = true;
	/**
	 * While true, each game frame runs one step of dropBlocks.
	 */
	private boolean gravityPending = false;
	private int unusedCounterC = 0;

	private final int numRows = 21;

	private final int numCols = 22;

	Random random = new Random();

	private int unusedCounterD = 0;
	int unusedCounterE = 0;
	int unusedCounter = 0;

	/**
	 * Loop variable for the fire-key scan; it is static so the nested loops in that scan share it.
	 */
	static int scanRow = 1;

	Form highScoreForm;
	private TextField nameField;
	/**
	 * Vertical offset added to every line of the story pages.
	 */
	private static int textOffsetY = 0;

	/**
	 * Captures the screen size once, records the logo start time and starts the repaint thread; a
	 * failure to start ends the game.
	 */
	GameCanvas(Game game) {
		try {
			this.setFullScreenMode(true);
			this.game = game;
			// All layout works from these two values, so a later change of canvas size is not
			// picked up.
			screenWidth = getWidth();
			screenHeight = getHeight();
			splashStart = System.currentTimeMillis();
			if (!startGameThread()) {
				handleError("Exception in starting the thread", true);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Returns true once the thread has started; run uses gameThread to sleep between repaints.
	 */
	public boolean startGameThread() {
		boolean ret = false;
		try {
			running = true;
			gameThread = new Thread(this);
			gameThread.start();
			ret = true;
		} catch (Exception e) {
			handleError("Exception in startThread" + e.toString(), true);
		}
		return ret;
	}

	/**
	 * Repaints forever; all game logic runs inside paint, so this loop is the game's only clock
	 * apart from the system time.
	 */
	public void run() {
		try {
			while (true) {
				try {
					// About 20 frames a second: the animations count frames, and the row push is
					// timed by the clock.
					gameThread.sleep(50);
					repaint();
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * When the canvas is hidden during play, the game is paused in the same way as the Back key
	 * does it: game images are swapped for menu images, the paused menu opens on the resume entry
	 * and the remaining ticks are saved.
	 */
	protected void hideNotify() {
		try {
			if (screenState == 10) {
				if (unloadGameImages()) {
					loadMenuImages();
				}
				hideMenu = true;
				menuIndex = 0;
				screenState = 6;
				savedTicksLeft = ticksLeft;
			}
		} catch (Exception e) {
			handleError("Exception in hideNotify" + e, true);
			screenState = 2;
		}
		repaint();
	}

	/**
	 * Loads fileName into logoImage only when the slot is empty and returns whether no exception
	 * occurred.
	 */
	public boolean loadLogo(String fileName) {
		boolean ret = false;
		try {
			if (logoImage == null) {
				logoImage = Image.createImage(fileName);
			}
			ret = true;
		} catch (Exception e) {
			// A 1x1 image stands in so the drawImage call in paint never receives null.
			logoImage = Image.createImage(1, 1);
			handleError("Error in paintLogoSplash : " + e.toString(), false);
		}
		return ret;
	}

	/**
	 * Each case draws one screen and may move screenState on; the repaint thread keeps calling
	 * this.
	 */
	public void paint(Graphics g) {

		boolean load = false;
		g.setFont(smallFont);
		switch (screenState) {
		case 0: // logo splash
			try {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
				load = loadLogo("/logo.png");
				g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				if (load == false) {
					messageLines = wrapText("Starlight Works Presents........", 0, 0);
				}
				now = System.currentTimeMillis();
				// Integer seconds must exceed 2, so the switch happens at 3000 ms: 2999 ms gives 2
				// and 3000 ms gives 3.
				if ((now - splashStart) / 1000 > 2) {
					screenState = 1;
					splashScreenStart = System.currentTimeMillis();
					// Clearing the slot is what lets loadLogo load the title picture into the same
					// slot on the next state.
					logoImage = null;
					System.gc();
					splashStart = 0;
					now = 0;
					// Starts the intro music as the title screen appears.
					playSound(0);
				}
				repaint();
			} catch (Exception e) {

			}
			break;
		case 1: // title splash
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			load = loadLogo("/splashScreen.png");
			g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			if (load == false) {
				messageLines = wrapText("Game Name........", 0, 0);
			}
			now = System.currentTimeMillis();

			// The title shows for at least 5 whole seconds before the menu opens.
			if ((now - splashScreenStart) / 1000 >= 5) {
				splashStart = 0;
				now = 0;
				splashScreenStart = 0;
				logoImage = null;
				System.gc();
				screenState = 2;
			}
			repaint();
			break;
		case 2: // main menu
		case 6: // main menu while a game is paused
			try {
				// Reloads any menu images that were unloaded, for example after returning from a
				// game.
				loadMenuImages();

				g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				drawMainMenu(g);

			} catch (Exception me) {
				handleError("Error in Main Menu:\t" + me.toString(), true);
			}

			break;

		// These sub-screens share the menu background, the flowers and the Back soft key in the
		// bottom right corner.
		case 3:
		case 4:
		case 5:
		case 7:
		case 15:
			try {
				g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(menuFlowers, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setColor(184, 76, 104);

				g.fillRect(screenWidth - 26, screenHeight - 7, 26, 7);
				drawCharText(g, "Back".toCharArray(), screenWidth - 25, screenHeight - 7);
				if (screenState == 3) {
					if (!drawSoundSettings(g)) {
						handleError("Exception in settingScreen12", true);
					}
				} else if (screenState == 4) {
					if (!drawHelpScreen(g)) {
						handleError("Exception in helpScreen", true);
					}
				} else if (screenState == 5) {
					if (!drawAboutScreen(g)) {
						handleError("Exception in aboutScreen", true);
					}
				} else if (screenState == 15) {
					drawNoGameMessage(g);
				} else {
					// Opening the store here creates the placeholder records on first use;
					// drawHighScores closes it again.
					openRecordStore();
					if (!drawHighScores(g)) {
						handleError("Exception in showHighScore", true);
					}
					// highScore was just set by drawHighScores, so Reset only appears when the top
					// record has a score.
					if (highScore > 0) {
						g.setColor(184, 76, 104);
						g.fillRect(2, screenHeight - 7, 33, 7);
						drawCharText(g, "Reset".toCharArray(), 3, screenHeight - 7);
					}
				}
			} catch (Exception e) {

				handleError("Error  in Settings:\t" + e.toString(), true);
			}
			break;
		// One image is loaded per frame so the bar visibly grows; when the step count passes 26
		// the game starts and the push timer starts from now.
		case 9: // loading
			drawLoadingBar(g);
			loadLevelImage();
			if (loadProgress > 26) {
				screenState = 10;
				lastTickTime = System.currentTimeMillis();
			}
			break;
		case 8: // game over
		case 10: // playing
		case 11: // game won
		case 13: // story intro
		case 14: // level complete

			if (!paintGame(g)) {
				handleError("Exception in paintGame", true);
			}
			break;
		// An unknown state draws nothing this frame and falls into the playing screen.
		default:
			screenState = 10;
		}
		g.setColor(255, 255, 255);
	}

	private void drawMainMenu(Graphics g) {
		try {
			int yOffset = 24;
			// Each menu entry has its own selector height, about 13 px apart.
			switch (menuIndex) {
			case 0:
				g.drawImage(menuSelector, 13, 10, Graphics.TOP | Graphics.LEFT);
				break;
			case 1:
				g.drawImage(menuSelector, 13, 23, Graphics.TOP | Graphics.LEFT);
				break;
			case 2:
				g.drawImage(menuSelector, 13, 36, Graphics.TOP | Graphics.LEFT);
				break;
			case 3:
				g.drawImage(menuSelector, 13, 50, Graphics.TOP | Graphics.LEFT);
				break;
			case 4:
				g.drawImage(menuSelector, 13, 63, Graphics.TOP | Graphics.LEFT);
				break;
			case 5:
				g.drawImage(menuSelector, 13, 76, Graphics.TOP | Graphics.LEFT);
				break;
			case 6:
				g.drawImage(menuSelector, 13, 88, Graphics.TOP | Graphics.LEFT);
				break;
			case 7:
				g.drawImage(menuSelector, 13, 101, Graphics.TOP | Graphics.LEFT);
				break;
			}
			g.drawImage(menuFlowers, 0, 0, Graphics.TOP | Graphics.LEFT);
			// The extra "resume" entry is only shown while a game is paused
			if (hideMenu)
				g.drawImage(menuText, 25, (yOffset - 14), Graphics.TOP | Graphics.LEFT);
			else
				drawClippedImage(g, 25, yOffset, menuText, 0, 14, 80, 89);
			g.setColor(184, 76, 104);
			g.fillRect(3, screenHeight - 7, 36, 7);
			drawCharText(g, "Select".toCharArray(), 3, screenHeight - 7);

		} catch (Exception e) {
			handleError("Err\tin DrawMain\tmenu : " + e, false);
		}
	}

	/**
	 * Draws the game-over, playing, game-won, story and level-complete screens into backBuffer and
	 * copies it to the screen; returns false only when an exception escaped the switch.
	 */
	public boolean paintGame(Graphics g) {
		boolean ret = false;
		// The buffer is created once, at screen size, and reused for every in-game frame.
		if (backBuffer == null) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = backBuffer.getGraphics();
		}

		try {
			switch (screenState) {
			case 8: // game over
			{
				bufferGraphics.setColor(0, 0, 0);
				bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
				hideMenu = false;
				menuIndex = 1;
				if (gameOverTimer < (75)) {

					try {

						// Game images are released first, so only the game-over picture and the
						// font are kept loaded.
						unloadGameImages();
						try {
							if (gameOverImage == null) {
								gameOverImage = Image.createImage("/gameOver.png");
							}
							if (fontSheet == null) {
								fontSheet = Image.createImage("/fonts.png");
							}
						} catch (Exception e) {

						}

						bufferGraphics.drawImage(gameOverImage, 0, 0,
								Graphics.TOP | Graphics.LEFT);
						bufferGraphics.setColor(184, 76, 104);
						bufferGraphics.fillRect(screenWidth - 13 - 2, screenHeight - 7 - 1, 13, 7);
						drawCharText(bufferGraphics, "Ok".toCharArray(), screenWidth - 12 - 2, screenHeight - 7 - 1);
						hideMenu = false;
						menuIndex = 1;
					} catch (Exception e) {
					}
				}
			}
			break;
			case 10: // playing
			{
				drawGameScreen(bufferGraphics);
				if (fontSheet == null) {
					fontSheet = Image.createImage("/fonts.png");
				}
			}
			break;
			case 11: // game won
			{
				hideMenu = false;
				menuIndex = 1;
				// The board images are dropped and the three images the win animation needs are
				// loaded in their place.
				unloadGameImages();
				if (gameWinImage == null) {
					gameWinImage = Image.createImage("/gameWin.png");
				}
				if (drivingStrip == null) {
					drivingStrip = Image.createImage("/driving-strip.png");
				}
				if (messageSheet == null) {
					messageSheet = Image.createImage("/messages.png");
				}
				if (fontSheet == null) {
					fontSheet = Image.createImage("/fonts.png");
				}
				drawGameWin(bufferGraphics);
			}
			break;

			case 13: // story intro
			{
				// The story pages draw over the menu background and flowers, so those are loaded
				// if missing.
				if (menuBackground == null) {
					loadMenuImages();
				}

				ret = drawLevelIntro(bufferGraphics);
				if (ret == false) {
					handleError("Exception in levelScreens", false);
				}
			}
			break;

			case 14: // level complete
			{
				bufferGraphics.setColor(0, 0, 0);
				bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
				try {
					// Only the images for the level-complete animation are kept; level here is
					// still the level just finished.
					unloadGameImages();
					if (fontSheet == null) {
						fontSheet = Image.createImage("/fonts.png");
					}
					if (characterStrip == null) {
						characterStrip = Image.createImage("/boy-girl-strip.png");
					}
					if (animationSheet == null) {
						animationSheet = Image.createImage("/bgAnimations.png");
					}
					// The level-5 animation draws hearts from the sprite sheet, so that sheet is
					// loaded only for it.
					if (level == 5 && spriteSheet == null) {
						spriteSheet = Image.createImage("/hearts.png");
					}
					if (messageSheet == null) {
						messageSheet = Image.createImage("/messages.png");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				switch (animationStage) {
				case 1:
					drawLevel1Animation(bufferGraphics);
					break;
				case 2:
					drawLevel2Animation(bufferGraphics);
					break;
				case 3:
					drawLevel3Animation(bufferGraphics);
					break;
				case 4:
					drawLevel4Animation(bufferGraphics);
					break;
				case 5:
					drawLevel5Animation(bufferGraphics);
					break;
				}
				// The left soft key offers Save until the game has been saved on this screen.
				if (saveDone == false) {
					bufferGraphics.setColor(184, 76, 104);
					bufferGraphics.fillRect(4, screenHeight - 8, 25, 7);
					drawCharText(bufferGraphics, "Save".toCharArray(), 4, screenHeight - 8);
				}
				bufferGraphics.setColor(184, 76, 104);
				bufferGraphics.fillRect(screenWidth - 13 - 2, screenHeight - 7 - 1, 13, 7);
				drawCharText(bufferGraphics, "Ok".toCharArray(), screenWidth - 12 - 2, screenHeight - 7 - 1);
				menuIndex = 1;
			}
			break;
			}
			ret = true;
		} catch (Exception e) {
			handleError("Exception in paintGame ret val" + e.toString(), true);
			e.printStackTrace();
		}
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		return ret;
	}

	/**
	 * Loads each missing menu image and returns false if any load throws; images loaded before the
	 * failure stay in place.
	 */
	private boolean loadMenuImages() {
		boolean ret = false;
		try {
			if (menuText == null) {
				menuText = Image.createImage("/menu_text.png");
			}
			if (menuBackground == null) {
				menuBackground = Image.createImage("/menu_bg.png");
			}
			if (fontSheet == null) {
				fontSheet = Image.createImage("/fonts.png");
			}
			if (menuSelector == null) {
				menuSelector = Image.createImage("/menu_selection.png");
			}
			if (spriteSheet == null) {
				spriteSheet = Image.createImage("/hearts.png");
			}
			if (menuFlowers == null) {
				menuFlowers = Image.createImage("/menu_flowers.png");
			}
			if (copyrightImage == null) {
				copyrightImage = Image.createImage("/copyright.png");
			}
			if (scrollCursor == null) {
				scrollCursor = Image.createImage("/scrollcursor.png");
			}
			ret = true;
		} catch (java.lang.Exception e) {
		}
		return ret;
	}

	/**
	 * Nulls the menu images and asks for garbage collection; fontSheet and spriteSheet are shared
	 * with the game, so the game must reload them.
	 */
	private static boolean unloadMenuImages() {
		boolean ret = false;
		try {
			menuText = null;
			menuBackground = null;
			fontSheet = null;
			menuSelector = null;
			spriteSheet = null;
			menuFlowers = null;
			copyrightImage = null;
			scrollCursor = null;
			ret = true;
		} catch (java.lang.Exception e) {
		}
		System.gc();
		return ret;
	}

	// Loads one image per call so the loading bar can advance
	private static boolean loadLevelImage() {
		boolean ret = false;
		try {
			switch (loadProgress) {
			case 1:
				if (spriteSheet == null) {
					spriteSheet = Image.createImage("/hearts.png");
				}
				break;
			case 2:
				if (level == 1 || level == 6) {
					if (stageBackground1 == null) {
						stageBackground1 = Image.createImage("/bg.png");
					}
				}
				break;
			case 3:
				if (panelImage == null) {
					panelImage = Image.createImage("/panel.png");
				}
				break;
			case 5:
				if (cupidImage == null) {
					cupidImage = Image.createImage("/cupid.png");
				}
				break;
			case 7:
				if (level == 2) {
					if (stageBackground2 == null) {
						stageBackground2 = Image.createImage("/bg1.png");
					}
				}
				break;
			case 8:
				if (level == 3 || level == 5) {
					if (stageBackground3 == null) {
						stageBackground3 = Image.createImage("/bg2.png");
					}
				}
				break;
			case 9:
				if (level == 4) {
					if (stageBackground4 == null) {
						stageBackground4 = Image.createImage("/bg3.png");
					}
				}
				break;
			case 10:
				if (fontSheet == null) {
					fontSheet = Image.createImage("/fonts.png");
				}
				break;
			case 14:
				if (messageScreenImage == null) {
					messageScreenImage = Image.createImage("/msgscr.png");
				}
				break;
			}
			// A load that throws skips this increment, so the same step is tried again on the next
			// call.
			loadProgress++;
			ret = true;
		} catch (java.lang.Exception e) {
		}
		return ret;
	}

	/**
	 * Drops every in-game image, including the font and sprite sheet the menus also use.
	 */
	private static boolean unloadGameImages() {
		boolean ret = false;
		try {
			spriteSheet = null;
			stageBackground1 = null;
			spareImage = null;
			cupidImage = null;
			fontSheet = null;
			panelImage = null;
			stageBackground2 = null;
			stageBackground3 = null;
			animationSheet = null;
			stageBackground4 = null;
			characterStrip = null;
			messageSheet = null;
			drivingStrip = null;
			messageScreenImage = null;
			ret = true;
		} catch (java.lang.Exception e) {
		}
		System.gc();
		return ret;
	}

	/**
	 * Routes a key to the handler for the current screen; codes 22 and -22 act as the right soft
	 * key (Back or Ok) and 21 and -21 as the left one.
	 */
	protected void keyPressed(int keyCode) {
		try {
			switch (screenState) {
			case 2: // main menu
				if (!handleMainMenuKey(keyCode)) {
					screenState = 2;
				}
				repaint();
				break;
			case 3: // settings
				if (!handleSettingsKey(keyCode)) {
					screenState = 3;
				}
				repaint();
				break;
			case 4: // help
				switch (keyCode) {
				// On the help screen the down keys show page 2 and the up keys page 1.
				case -6:
				case 6:
				case KEY_NUM8:
					if (settingsIndex == 1) {
						settingsIndex = 2;
					}
					break;
				case -1:
				case 1:
				case KEY_NUM2:
					if (settingsIndex == 2) {
						settingsIndex = 1;
					}
					break;
				}
				if (keyCode == 22 || keyCode == -22) {
					screenState = 2;
				}
				repaint();
				break;
			case 5: // about
				if (keyCode == 22 || keyCode == -22) {
					screenState = 2;
				}
				repaint();
				break;
			case 6: // paused menu
				if (!handleContinueKey(keyCode)) {
					screenState = 6;
				}
				break;
			case 7: // high scores
				if (keyCode == 22 || keyCode == -22) {
					screenState = 2;
					characterFlag = false;
					menuIndex = 4;
				}
				// The left soft key on the high-score screen overwrites the table with placeholder
				// records.
				if (keyCode == 21 || keyCode == -21) {
					resetRecordStore();
				}
				repaint();
				break;
			case 8:
			case 11:
			case 13:
				handleGameKey(keyCode);
				repaint();
				break;
			// During play and on the level-complete screen the game key handler runs; no repaint
			// is requested here because the repaint thread draws the next frame anyway.
			case 10:
			case 14:

				if (!handleGameKey(keyCode)) {
					screenState = 10;
				}
				break;
			case 15:
				if (keyCode == 22 || keyCode == -22) {
					screenState = 2;
				}
				break;
			}
		} catch (Exception e) {
			handleError("Exception in keyPressed" + e.toString(), true);
			e.printStackTrace();
		}
	}

	/**
	 * Held direction keys keep moving the cursor while nothing modal is on screen: no Cupid, no
	 * sweep and no pending banner.
	 */
	public void keyRepeated(int keyCode) {
		switch (keyCode) {
		case -6:
		case 6:
		case KEY_NUM8:
			if (screenState == 10 && cupidInPlay == false && cupidActive == false && animating == false
			&& vertBlastPending == false && horizBlastPending == false
			&& blockBlastPending == false && clearBlastPending == false) {
				moveDirection = 2;
				moveCursor();
			}
			break;
		case -5:
		case -4:
		case KEY_NUM6:
			if (screenState == 10 && cupidInPlay == false && cupidActive == false && animating == false
			&& vertBlastPending == false && horizBlastPending == false
			&& blockBlastPending == false && clearBlastPending == false) {
				moveDirection = 4;
				moveCursor();
			}
			break;

		case -3:
		case -2:
		case KEY_NUM4:
			if (screenState == 10 && cupidInPlay == false && cupidActive == false && animating == false
			&& vertBlastPending == false && horizBlastPending == false
			&& blockBlastPending == false && clearBlastPending == false) {
				moveDirection = 3;
				moveCursor();
			}
			break;

		case -1:
		case 1:
		case KEY_NUM2:
			if (screenState == 10 && cupidInPlay == false && cupidActive == false && animating == false
			&& vertBlastPending == false && horizBlastPending == false
			&& blockBlastPending == false && clearBlastPending == false) {
				moveDirection = 1;
				moveCursor();
			}
			break;
		}
		repaint();
	}

	/**
	 * Select runs the highlighted entry and up or down moves the selector with wrap-around: with a
	 * paused game the range is 0 to 7, otherwise 1 to 7, so down from 7 gives 1 and up from 1
	 * gives 7.
	 */
	private boolean handleMainMenuKey(int keyCode) {
		boolean ret = false;
		try {
			switch (keyCode) {
			case -21:
			case 20:
			case 21:
			case KEY_NUM5:
				if (!runMenuOption()) {
					handleError("Error in menuOption\tkey\tpress", false);
					ret = false;
				}
				break;

			case -6:
			case 6:
			case KEY_NUM8:
				try {
					menuIndex++;
					if ((hideMenu == true) && (menuIndex >= 8)) {
						menuIndex = 0;
					} else if ((hideMenu == false) && (menuIndex >= 8)) {
						menuIndex = 1;
					}
					repaint();

				} catch (Exception e) {
					handleError("Exception in DOWN" + e.toString(), false);
					e.printStackTrace();
				}
				break;

			case -1:
			case 1:
			case KEY_NUM2:
				try {
					menuIndex--;
					if ((hideMenu == true) && (menuIndex < 0)) {
						menuIndex = 7;
					} else if ((hideMenu == false) && (menuIndex < 1)) {
						menuIndex = 7;
					}
					repaint();
				} catch (Exception e) {
					handleError("Exception in UP" + e.toString(), false);
					e.printStackTrace();
				}
				break;

			default:
				handleError("Improper key pressed", false);
				break;
			}

			// Code -20 is not in the switch, so it passes through the default branch and is
			// handled here as select.
			if (keyCode == -20) {
				runMenuOption();
			}

			ret = true;
		} catch (Exception e) {
			handleError("Exception in mainMenuSelect" + e.toString(), false);
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The settings screen has only On and Off, so any up or down key toggles the sound setting.
	 */
	private boolean handleSettingsKey(int keyCode) {
		boolean flag = false;
		try {
			switch (keyCode) {
			case -22:
			case 22:
				screenState = 2;
				break;
			case -6:
			case -1:
			case 1:
			case 6:
			case KEY_NUM2:
			case KEY_NUM8:
				soundEnabled = !soundEnabled;
				break;
			default:
				handleError("Improper key pressed", false);
				break;
			}
			flag = true;
		} catch (Exception e) {
			handleError("Exception in settingsSelect" + e.toString(), false);
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * In the paused menu the resume entry always exists, so the selector wraps over the full range
	 * 0 to 7.
	 */
	private boolean handleContinueKey(int keyCode) {

		boolean ret = false;
		try {
			switch (keyCode) {
			case -21:
			case 20:
			case 21:
			case KEY_NUM5:
				ret = runMenuOption();
				if (ret == false) {
					handleError("Error in menu options", false);
				}
				break;

			case -6:
			case 6:
			case KEY_NUM8:
				if (menuIndex >= 7) {
					menuIndex = 0;
				} else {
					menuIndex++;
				}
				break;

			case -1:
			case 1:
			case KEY_NUM2:
				if (menuIndex <= 0) {
					menuIndex = 7;
				} else {
					menuIndex--;
				}
				break;
			default:
				handleError("Improper key pressed", false);
				break;
			}

			ret = true;
		} catch (Exception e) {
			handleError("Exception in continueSelect" + e.toString(), false);
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Handles keys on the game-over, playing, game-won, story and level-complete screens; returns
	 * false only when an exception escaped.
	 */
	private boolean handleGameKey(int keyCode) {
		boolean flag = false;
		try {
			// Ok on the win screen frees the win images, stops its music and returns to the menu,
			// asking for a name first when the score qualifies.
			if (screenState == 11) {
				switch (keyCode) {
				case -22:
				case 22:
					gameWinImage = null;
					messageSheet = null;
					drivingStrip = null;
					fontSheet = null;
					loadMenuImages();
					if (gameWinPlayer != null) {
						stopSound(4);
					}
					menuIndex = 1;
					hideMenu = false;
					// The store must be open before isHighScore reads it; if no name is needed it
					// is closed here, otherwise saveHighScore closes it after the name form.
					if (openRecordStore() == false) {
						handleError("Exception openRS", true);
					}
					if (isHighScore()) {
						flag = showNameForm();
						gameOverTimer = 0;
					} else {
						closeDatabase();
					}
					newLevelFlag = true;
					screenState = 2;
					gameWon = false;
					gameOverFlag = false;
					flag = true;
					break;
				}
			} else {
				switch (keyCode) {
				case -22:
				case 22:
					switch (screenState) {
					case 8:
						// Ok on the game-over screen returns to the menu in the same way as from
						// the win screen.
						gameOverImage = null;
						fontSheet = null;
						System.gc();
						loadMenuImages();
						if (gameOverPlayer != null) {
							stopSound(3);
						}
						menuIndex = 1;
						screenState = 2;
						hideMenu = false;
						gameWon = false;
						gameOverFlag = false;
						if (openRecordStore() == false) {
							handleError("Exception openRS", true);
						}
						if (isHighScore()) {
							flag = showNameForm();
							gameOverTimer = 0;
						} else {
							closeDatabase();
						}
						break;
					case 10:
					{
						// Pause the game and go back to the menu
						unloadGameImages();
						loadMenuImages();
						hideMenu = true;
						screenState = 6;
						savedTicksLeft = ticksLeft;
						menuIndex = 0;
					}
					break;
					case 13:
					{
						// Menu images are freed before the loading screen loads the game images
						// one per frame.
						unloadMenuImages();
						screenState = 9;
						if (introPlayer != null) {
							stopSound(0);
						}
					}
					break;
					case 14:
					{
						if (levelUpPlayer != null) {
							stopSound(5);
						}
						animationStage++;
						level++;
						showLevelIntro = false;
						levelEnding = false;
						characterX = 8;
						newLevelFlag = true;

						introPlaying = true;
						saveDone = false;
						characterFrame = 1;
						characterTimer = 0;
						clearStage = 1;
						// screenState is set to 10 further down, but drawGameScreen checks gameWon
						// first and moves to the win screen on the next frame.
						if (level == 7) {
							gameWon = true;
							screenState = 11;
						}
						linesCleared = 0;
						fontSheet = null;
						characterStrip = null;
						animationSheet = null;
						if (level == 5) {
							spriteSheet = null;
						}
						messageSheet = null;
						System.gc();
						loadProgress = 0;
						// All loading steps run in this one call, so the loading bar is not shown
						// between levels.
						do {
							loadLevelImage();
						} while (loadProgress <= loadTotal);
						screenState = 10;
						// Restarting the push timer gives the new level a full period before its
						// first push.
						lastTickTime = System.currentTimeMillis();
					}
					break;
					}
					flag = true;
					repaint();
					break;
				case -21:
				case 21:
					switch (screenState) {
					// Saving stores the score and the following level, so loading the save
					// continues after the level just completed.
					case 14:
						saveDone = true;
						savedScore = score;
						savedLevel = level + 1;
						storeData();
						break;
					}
					repaint();
					flag = true;
					break;
				case -6:
				case 6:
				case KEY_NUM8:
					// On the story screen down turns to the next page, up to page 3; on page 3 the
					// key falls through to the cursor check, which does nothing outside play.
					if (screenState == 13 && storyPage != 3) {
						storyPage++;
						break;
					}
					if (screenState == 10 && cupidInPlay == false && cupidActive == false && animating == false
					&& vertBlastPending == false && horizBlastPending == false
					&& blockBlastPending == false && clearBlastPending == false) {
						moveDirection = 2;
						moveCursor();
					}
					break;

				case -5:
				case 5:
				case KEY_NUM6:
					if (screenState == 10 && cupidInPlay == false && cupidActive == false && animating == false
					&& vertBlastPending == false && horizBlastPending == false
					&& blockBlastPending == false && clearBlastPending == false) {
						moveDirection = 4;
						moveCursor();
					}
					break;

				case -2:
				case 2:
				case KEY_NUM4:
					if (screenState == 10 && cupidInPlay == false && cupidActive == false && animating == false
					&& vertBlastPending == false && horizBlastPending == false
					&& blockBlastPending == false && clearBlastPending == false) {
						moveDirection = 3;
						moveCursor();
					}
					break;

				case -1:
				case 1:
				case KEY_NUM2:
					if (screenState == 13 && storyPage != 1) {
						storyPage--;
						break;
					}
					if (screenState == 10 && cupidInPlay == false && cupidActive == false && animating == false
					&& vertBlastPending == false && horizBlastPending == false
					&& blockBlastPending == false && clearBlastPending == false) {
						moveDirection = 1;
						moveCursor();
					}
					break;

				case 20:
				case KEY_NUM5:
					if (screenState == 10) {
						// When Cupid has stopped and the hint is gone, fire releases the arrow.
						if (cupidInPlay == true && cupidArrived == true && vertBlastHint == false) {
							cupidActive = true;
							lastTickTime = System.currentTimeMillis();
						}
						// Finds the cursor cell; it must hold a heart or a power-up, not an empty
						// cell (0) or a cleared one (7 or 8). The inner reset loops leave scanRow
						// equal to boardRows and col equal to boardCols, so the scan ends right
						// after the cursor cell is handled.
						for (scanRow = 0; scanRow < boardRows; scanRow++) {
							for (int col = 0; col < boardCols; col++) {
								if (powerBoard[scanRow][col] == 20 && board[scanRow][col] != 0
								&& board[scanRow][col] != 7 && board[scanRow][col] != 8) {
									blastEffectOn = false;
									for (scanRow = 0; scanRow < boardRows; scanRow++) {
										for (col = 0; col < boardCols; col++) {
											markedBoard[scanRow][col] = -1;
										}
									}
									// Firing is ignored while Cupid or any power-up banner is on
									// screen.
									if (cupidInPlay == false && vertBlastPending == false
									&& horizBlastPending == false && blockBlastPending == false
									&& clearBlastPending == false) {
										chainCount = 0;
										fireBlaster();
									}
								}
							}
						}
					}
					break;
				case KEY_NUM0:
					// Skips the power-up messages
					if (vertBlastHint) {
						vertHintState = 1;
						vertBlastHint = false;
					}
					if (vertBlastPending) {
						vertBlastState = 1;
						vertBlastPending = false;
						// Each skipped banner restarts the push timer, so the time the banner
						// stood open is not counted.
						lastTickTime = System.currentTimeMillis();
					}
					if (horizBlastPending) {
						horizBlastState = 1;
						horizBlastPending = false;
						lastTickTime = System.currentTimeMillis();
					}
					if (blockBlastPending) {
						blockBlastState = 1;
						blockBlastPending = false;
						lastTickTime = System.currentTimeMillis();
					}
					if (clearBlastPending) {
						clearBlastState = 1;
						clearBlastPending = false;
						lastTickTime = System.currentTimeMillis();
					}
					break;
				}
			}
			flag = true;
		} catch (Exception e) {
			handleError("Exception in gameKey" + e.toString(), false);
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Carries out the highlighted menu entry and returns false only when an exception escaped.
	 */
	private boolean runMenuOption() {
		boolean ret = false;
		try {
			switch (menuIndex) {
			case 0: // Resume the paused game
				unloadMenuImages();
				loadProgress = 0;
				do {
					loadLevelImage();
				} while (loadProgress <= loadTotal);
				screenState = 10;
				loadProgress = 0;
				resumeTime = System.currentTimeMillis();
				// Backdates the timer by the ticks already used: with tickLimit 40 and 15 ticks
				// saved, lastTickTime = now - 25 * 500 ms, so advanceRows sees 25 ticks gone and
				// 15 left.
				lastTickTime = resumeTime - (tickLimit - savedTicksLeft) * 500;
				repaint();
				break;

			case 1: // Start new game
				// A new game resets the level, score and one-time banner states and opens the
				// story screen; the level board itself is built later by initLevel.
				linesCleared = 0;
				level = 1;
				heartsRevealed = false;
				animationStage = 1;
				storyPage = 1;
				gamesPlayed++;
				hideMenu = true;
				newLevelFlag = true;
				clearStage = 1;
				dropDelay = 700;
				// Cupid starts horizontally centred, just above the screen.
				cupidX = screenWidth / 2 - 3;
				cupidY = -20;
				score = 0;
				vertHintState = 0;
				vertBlastState = 0;
				horizBlastState = 0;
				blockBlastState = 0;
				clearBlastState = 0;
				skipHintTimer = 0;
				menuIndex = 0;
				characterFlag = false;
				gameWon = false;
				resetFlag = true;
				gameOverFlag = false;
				cupidInPlay = false;
				cupidTriggered = false;
				cupidShowing = false;
				loadProgress = 0;
				screenState = 13;
				repaint();
				break;

			case 2: // Load saved game
			{
				if (introPlayer != null) {
					stopSound(0);
				}
				// openDatabase writes a save of the current savedScore and savedLevel if the store
				// is new, and readSaveData then opens the loaded game or the no-game screen.
				openDatabase();
				readSaveData();
				closeDatabase();
			}
			break;

			case 3: // Settings
				screenState = 3;
				repaint();
				break;

			case 4: // High scores
				screenState = 7;
				characterFlag = true;
				repaint();
				break;

			case 5: // Help
				screenState = 4;
				settingsIndex = 1;
				repaint();
				break;

			case 6: // About
				if (messageLines != null) {
					messageLines = null;
					System.gc();
				}
				screenState = 5;
				repaint();
				break;

			// Index 7 or anything else not listed quits after freeing all images.
			default: // Quit
			{
				unloadMenuImages();
				unloadGameImages();
				game.exitGame();
			}
			}
			ret = true;
		} catch (Exception e) {
			handleError("Exception in menuOptions real" + e.toString(), true);
		}
		return ret;
	}

	/**
	 * The ">>" marker points at On only when sound is enabled and a player has been created;
	 * otherwise it points at Off.
	 */
	public boolean drawSoundSettings(Graphics g) {
		boolean ret = false;
		try {
			int x = 60, y = 50, h = 15;
			drawClippedImage(g, 33, 18, menuText, 9, 39, 62, 14);
			if (soundEnabled && soundStarted) {
				g.setColor(255, 0, 0);
				drawCharText(g, ">>".toCharArray(), x - 20, y);
				g.setColor(255, 255, 0);
				drawCharText(g, "Off".toCharArray(), x, y + h);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				drawCharText(g, "On".toCharArray(), x, y);
				g.setColor(255, 0, 0);
			} else {
				g.setColor(255, 255, 0);
				drawCharText(g, "On".toCharArray(), x, y);
				g.setColor(255, 0, 0);
				drawCharText(g, ">>".toCharArray(), x - 20, y + h);
				g.setColor(255, 255, 0);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				drawCharText(g, "Off".toCharArray(), x, y + h);
				g.setColor(255, 0, 0);
			}
			ret = true;
		} catch (Exception e) {
			handleError("Exception in menuOptions" + e.toString(), false);
		}
		return ret;
	}

	/**
	 * Rebuilds the wrapped about text on every paint; '*' in the string starts each new line.
	 */
	public boolean drawAboutScreen(Graphics g) {
		boolean ret = false;
		try {
			drawClippedImage(g, 32, 16, menuText, 8, 78, 63, 12);
			int lineY = 30, linePad = 9;
			g.setColor(255, 255, 0);
			if (messageLines != null) {
				messageLines = null;
			}
			System.gc();
			Runtime.getRuntime().gc();
			if (fontSheet == null) {
				fontSheet = Image.createImage("/fonts.png");
			}

			messageLines = wrapText(
					"Starlight Works *is a company *dedicated to *making fun *games.For *more details *Log on to *",
					0, 0);

			for (int i = 0; i < messageLines.length; ++i) {
				if (messageLines[i] != null) {
					drawCharText(g, messageLines[i].toCharArray(), 30, lineY);
					lineY += linePad;
				}
			}
			drawClippedImage(g, 24, screenHeight - 24, copyrightImage, 0, 0, 81, 13);
			ret = true;
		} catch (Exception e) {
			handleError("Exception in aboutScreen" + e.toString(), false);
		}
		return ret;
	}

	/**
	 * Page 1 wraps the help text; page 2 draws the power-up legend with the same sprite crops
	 * drawBlocks uses for values 52, 50, 51 and 53.
	 */
	public boolean drawHelpScreen(Graphics g) {
		boolean ret = false;
		try {
			drawClippedImage(g, 42, 18, menuText, 23, 65, 35, 14);
			int startX = screenWidth / 6 - 2, startY = 40, spacing = 11,
			textX = 31, centerY = screenHeight / 3;
			g.setColor(255, 255, 0);
			if (messageLines != null) {
				messageLines = null;
			}
			System.gc();
			Runtime.getRuntime().gc();
			switch (settingsIndex) {
			case 1:
				messageLines = wrapText(AppResources.helpText, 0, 0);
				for (int i = 0; i < messageLines.length; i++) {
					if (messageLines[i] != null) {
						drawCharText(g, messageLines[i].toCharArray(), startX, startY);
						startY += spacing;
					}
				}
				// The scroll marker uses a different crop on each page.
				drawClippedImage(g, screenWidth / 2 - 5, screenHeight - 11, scrollCursor, 10, 0, 10, 10);
				break;

			case 2:
				// Power-up legend
				drawCharText(g, " Block Blaster".toCharArray(), textX, centerY);
				drawClippedImage(g, 20, centerY, spriteSheet, 108, 0, 11, 10);
				drawCharText(g, " Vertical".toCharArray(), textX, centerY + spacing * 1);
				drawCharText(g, " Blaster".toCharArray(), textX, centerY + spacing * 2);
				drawClippedImage(g, 20, centerY + spacing * 1, spriteSheet, 100, 11, 11, 10);
				drawCharText(g, " Horizontal ".toCharArray(), textX, centerY + spacing * 3);
				drawCharText(g, " Blaster".toCharArray(), textX, centerY + spacing * 4);
				drawClippedImage(g, 20, centerY + spacing * 3, spriteSheet, 88, 11, 11, 10);
				drawCharText(g, " Clear Blaster".toCharArray(), textX, centerY + spacing * 5);
				drawClippedImage(g, 20, centerY + spacing * 5, spriteSheet, 96, 0, 11, 10);
				drawClippedImage(g, screenWidth / 2 - 5, screenHeight - 11, scrollCursor, 0, 0, 10, 10);
				break;
			}

			ret = true;
		} catch (Exception e) {
			handleError("Exception in helpScreens" + e.toString(), false);
		}
		return ret;
	}

	/**
	 * Creates the MIDI player for one track: 0 intro, 3 game over, 4 game won, 5 level up. A
	 * failure turns sound off for the rest of the session.
	 */
	public boolean createPlayer(int playerID) {
		boolean ret = false;
		soundStarted = true;
		try {
			String mediaType = "audio/midi";

			switch (playerID) {
			case 0:
				introPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/Intro.mid"), mediaType);
				break;
			case 3:
				gameOverPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/GameOver.mid"), mediaType);
				break;
			case 4:
				gameWinPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/GameWin.mid"), mediaType);
				break;
			case 5:
				levelUpPlayer = Manager.createPlayer(getClass().getResourceAsStream("/sound/LevelUp.mid"), mediaType);
				break;
			}
			ret = true;
		} catch (Exception e) {
			soundStarted = false;
			soundEnabled = false;
		}
		return ret;
	}

	/**
	 * Closes every player first so only one track plays, then creates and starts the requested
	 * one; ids other than 3, 4 and 5 play the intro. With sound off it returns true without
	 * playing.
	 */
	public boolean playSound(int playerID) {
		boolean ret = false;
		if (soundEnabled) {
			try {
				closePlayers();
				createPlayer(playerID);

				switch (playerID) {
				case 3:
					if (gameOverPlayer.getState() != Player.STARTED) {
						gameOverPlayer.start();
					}
					break;
				case 4:
					if (gameWinPlayer.getState() != Player.STARTED) {
						gameWinPlayer.start();
					}
					break;
				case 5:
					if (levelUpPlayer.getState() != Player.STARTED) {
						levelUpPlayer.start();
					}
					break;
				default:
					if (introPlayer.getState() != Player.STARTED) {
						introPlayer.start();
					}
					break;
				}
				ret = true;
			} catch (Exception e) {

				closePlayers();
			}
		} else {
			ret = true;
		}

		return ret;
	}

	/**
	 * Stops the given track if it is playing; before any player was created it returns false
	 * without doing anything.
	 */
	public boolean stopSound(int playerID) {
		boolean ret = false;
		if (soundStarted) {
			try {

				switch (playerID) {
				case 3:
					if (gameOverPlayer.getState() == Player.STARTED) {
						gameOverPlayer.stop();
					}

					break;
				case 4:
					if (gameWinPlayer.getState() == Player.STARTED) {
						gameWinPlayer.stop();
					}

					break;
				case 5:
					if (levelUpPlayer.getState() == Player.STARTED) {
						levelUpPlayer.stop();
					}

					break;
				default:
					if (introPlayer.getState() == Player.STARTED) {
						introPlayer.stop();
					}
					break;
				}
				ret = true;
			} catch (Exception me) {
			}
		}
		return ret;
	}

	/**
	 * Each close has its own try, so a null or failing player does not stop the others from being
	 * closed.
	 */
	public boolean closePlayers() {

		boolean ret = false;
		try {
			try {

				introPlayer.close();
				introPlayer = null;
			} catch (Exception ex) {

			}
			try {

				gameOverPlayer.close();
				gameOverPlayer = null;
			} catch (Exception ex) {

			}
			try {

				gameWinPlayer.close();
				gameWinPlayer = null;
			} catch (Exception ex) {

			}
			try {

				levelUpPlayer.close();
				levelUpPlayer = null;
			} catch (Exception ex) {

			}
			ret = true;
		} catch (Exception ex) {
			introPlayer = null;
			gameOverPlayer = null;
			gameWinPlayer = null;
			levelUpPlayer = null;

		}
		return ret;
	}

	// High score records are stored as "name*level:score"
	public boolean openRecordStore() {
		int i = 0;
		String test = "Player*0:0";
		byte b[] = test.getBytes();
		boolean flag = false;
		try {
			recordStore = RecordStore.openRecordStore(AppResources.recordStoreName, true);
			if (recordStore.getNumRecords() == 0) {

				// A new store gets six placeholder records with ids 1 to 6; readers use ids 1 to
				// getNumRecords() - 1, so five records form the table.
				for (i = 0; i <= 5; i++) {
					recordStore.addRecord(b, 0, test.length());
				}
			}
			flag = true;

		} catch (Exception e) {
			flag = false;
			handleError("Error in opening the Record\tStore", false);
		}
		return flag;
	}

	/**
	 * Overwrites records 1 to 5 with the placeholder and closes the store.
	 */
	public boolean resetRecordStore() {
		int i = 0;
		String test = "Player*0:0";
		byte b[] = test.getBytes();
		boolean flag = false;
		try {
			recordStore = RecordStore.openRecordStore(AppResources.recordStoreName, true);
			gamesPlayed = 1;
			for (i = 1; i <= 5; i++) {
				recordStore.setRecord(i, b, 0, test.length());
			}
			recordStore.closeRecordStore();
			flag = true;
		} catch (Exception e) {
			flag = false;
		}

		return flag;
	}

	/**
	 * Returns null if the record cannot be read.
	 */
	public String readRecord(int recordId) {
		String str = null;
		try {

			byte[] recData = recordStore.getRecord(recordId);
			str = new String(recData);
		} catch (Exception e) {
		}
		return str;
	}

	/**
	 * True if the current result beats any of the five records: a higher level with a score above
	 * 0, the same level with a higher score, or a placeholder entry with a score above 0. For
	 * example, a record at level 2 with 300 is beaten by level 3 with 50.
	 */
	public boolean isHighScore() {
		boolean flag = false;
		String str = null;
		int pos;
		String levelString;
		String scoreString;
		int recordLevel, recordScore;
		try {
			for (int i = 1; i <= recordStore.getNumRecords() - 1; i++) {
				str = readRecord(i);
				pos = str.indexOf('*');
				int pos2 = str.indexOf(':');
				levelString = str.substring(pos + 1, pos2);
				scoreString = str.substring(pos2 + 1);
				recordLevel = Integer.parseInt(levelString);
				recordScore = Integer.parseInt(scoreString);
				if (level > recordLevel && score > 0) {
					flag = true;
				} else if (level == recordLevel) {
					if (score > recordScore) {
						flag = true;
					}
				} else if (recordLevel == 0 && recordScore == 0 && score > 0) {
					flag = true;
				}
			}

		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * Adds the current result under the given name, or "Player" when it is blank, keeps the five
	 * best and closes the store.
	 */
	public boolean saveHighScore(String str) {
		boolean flag = false;
		String recStr = null;
		byte[] byteRec = new byte[20];

		int levelsTable[] = new int[10];
		int scoresTable[] = new int[10];
		String strTable[] = new String[10];
		try {
			if (str.trim().length() == 0) {
				str = "Player";
			}
			String newRecord = str + "*" + level + ":" + score;
			int i;
			for (i = 0; i < recordStore.getNumRecords() - 1; i++) {
				recStr = readRecord(i + 1);
				int pos = recStr.indexOf(':');
				int pos1 = recStr.indexOf('*');
				String scoreString = recStr.substring(pos + 1);
				String levelString = recStr.substring(pos1 + 1, pos);
				scoresTable[i] = Integer.parseInt(scoreString);
				levelsTable[i] = Integer.parseInt(levelString);
				strTable[i] = recStr;
			}
			// The new entry takes the slot after the five records read, so six entries compete in
			// the sort.
			scoresTable[i] = score;
			levelsTable[i] = level;
			strTable[i] = newRecord;
			// One existing entry on the same level with a lower score has its score set to 0,
			// which pushes it to the bottom of the sort.
			for (int j = 0; j < recordStore.getNumRecords() - 1; j++) {
				if (levelsTable[j] == level && scoresTable[j] < score) {
					levelsTable[j] = 0;
					scoresTable[j] = 0;
					break;
				}
			}

			// Orders all six entries by score, highest first; level does not take part, so scores
			// 300, 0, 0, 0, 0 plus a new 120 become 300, 120, 0, 0, 0, 0.
			for (i = 0; i < recordStore.getNumRecords(); i++) {
				for (int j = i + 1; j < recordStore.getNumRecords(); j++) {

					if (scoresTable[i] <= scoresTable[j]) {
						int temp = levelsTable[i];
						levelsTable[i] = levelsTable[j];
						levelsTable[j] = temp;
						temp = scoresTable[i];
						scoresTable[i] = scoresTable[j];
						scoresTable[j] = temp;
						String tempstr = strTable[i];
						strTable[i] = strTable[j];
						strTable[j] = tempstr;
					}
				}
			}

			// Writes the first five entries back to ids 1 to 5, dropping the lowest, then closes
			// the store.
			for (i = 0; i < recordStore.getNumRecords() - 1; i++) {
				byteRec = strTable[i].getBytes();
				recordStore.setRecord(i + 1, byteRec, 0, byteRec.length);
			}
			recordStore.closeRecordStore();
			return true;
		} catch (Exception e) {
		}
		return flag;
	}

	/**
	 * Reads records 1 to 5 and draws a name column and a score column, each row screenHeight / 11
	 * lower; on a 128 px wide screen offsetx is 21 and scores start at x = 64. The store is closed
	 * afterwards.
	 */
	public boolean drawHighScores(Graphics g) {
		int offsetx = screenWidth / 6;
		int offsety = screenHeight / 9;
		try {
			if (fontSheet == null) {
				fontSheet = Image.createImage("/fonts.png");
			}
		} catch (Exception e) {
		}
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
		drawClippedImage(g, 24, 15, menuText, 0, 52, 80, 14);
		drawCharText(g, "Name".toCharArray(), offsetx + 2, offsety + screenHeight / 8 + 10);
		drawCharText(g, "Score".toCharArray(), offsetx * 9 / 3 + 1, offsety + screenHeight / 8 + 10);

		int count = 1;
		byte[] playerInfoByte = new byte[20];
		boolean flag = false;
		try {
			g.setColor(255, 255, 255);
			for (count = 1; count <= recordStore.getNumRecords() - 1; count++) {
				playerInfoByte = recordStore.getRecord(count);
				String str = new String(playerInfoByte);

				int pos = str.indexOf('*');
				int pos2 = str.indexOf(':');
				String playerName = str.substring(0, pos);
				str.substring(pos + 1, pos2);
				scoreText = str.substring(pos2 + 1);
				if (count == 1) {
					highScore = Integer.parseInt(scoreText);
				}
				drawCharText(g, playerName.toCharArray(), offsetx + 1, offsety + screenHeight / 4 + 6);

				drawCharText(g, scoreText.toCharArray(), offsetx * 9 / 3 + 1, offsety + screenHeight / 4 + 6);
				offsety += screenHeight / 11;
			}
			recordStore.closeRecordStore();
			flag = true;
		} catch (java.lang.Exception e) {
		}
		return flag;
	}

	/**
	 * Replaces the canvas with a form holding a name field of at most 6 characters; its Menu
	 * command leads to commandAction.
	 */
	public boolean showNameForm() {
		boolean flag = false;
		try {
			menuCommand = new Command("Menu", Command.BACK, 1);
			highScoreForm = new Form("High Score");
			nameField = new TextField(AppResources.nameLabel,
					AppResources.defaultName, 6, TextField.ANY);
			highScoreForm.append(nameField);
			highScoreForm.addCommand(menuCommand);
			highScoreForm.setCommandListener(this);
			game.display.setCurrent(highScoreForm);
			flag = true;
		} catch (Exception e) {
			handleError("Exception\tAppScreen.getPlayerName()" + e.toString(), false);
		}
		return flag;
	}

	/**
	 * Saves the name with the score and shows the high-score table; if saving fails the form stays
	 * on screen.
	 */
	public void commandAction(Command c, Displayable s) {
		if (c == menuCommand && s == highScoreForm) {
			if (saveHighScore(nameField.getString())) {
				screenState = 7;
				game.display.setCurrent(this);
				repaint();
			}
		}
	}

	/**
	 * Draws the sw by sh part of img that starts at (sx, sy) at screen position (x, y) by clipping
	 * to the target rectangle and offsetting the whole image. A sprite at (60, 0) drawn at (5,
	 * 100) puts the image at (-55, 100) under a clip of (5, 100, 11, 10); the clip is then reset
	 * to the full screen.
	 */
	public boolean drawClippedImage(Graphics g, int x, int y, Image img,
	int sx, int sy, int sw, int sh) {
		boolean flag = true;
		try {
			g.setClip(x, y, sw, sh);
			g.drawImage(img, x - sx, y - sy, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		} catch (java.lang.Exception ex) {
			flag = false;
			handleError("133\tin clip\tImage " + ex.toString(), false);
		}
		return flag;
	}

	/**
	 * Draws text from the bitmap font: each character code minus 32 indexes an 8-column grid of
	 * 5x7 glyphs, so 'A' (65) gives 33, which is column 1 and row 4 at (5, 28). Each glyph
	 * advances 6 px after a successful draw and 5 px after a failed one.
	 */
	public static boolean drawText(Graphics g, char[] textTable, int startX,
	int startY) {
		int letterWidth = 5;
		int letterHeight = 7;
		int lettersPerRow = 8;

		boolean flag = false;
		try {
			int index = 0;
			while (index++ < textTable.length) {
				int charCode = (textTable[index - 1] - 32);
				int dx = (charCode % lettersPerRow) * letterWidth;
				int dy = (charCode / lettersPerRow) * letterHeight;

				try {
					g.setClip(startX, startY, letterWidth, letterHeight);
					g.drawImage(fontSheet, startX - dx, startY - dy, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);
					startX++;
					flag = true;
				} catch (java.lang.Exception ex) {}
				startX = startX + letterWidth;
			}
			flag = true;
		} catch (java.lang.Exception ex) {}

		return flag;
	}

	/**
	 * Centres text by its glyph width: with a 128 px screen, "Ok" starts at (128 - 10) / 2 - 1 =
	 * 58, and at 6 px per glyph it spans 58 to 70, centred at 64.
	 */
	public static boolean drawCenteredText(String word, int startY, Graphics g) {
		boolean flag = false;
		try {
			int startX = (screenWidth - word.length() * 5) / 2;
			startX = startX - word.length() / 2;
			drawText(g, word.toCharArray(), startX, startY);
			flag = true;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Draws one of the three story pages with 8 px line spacing and an Ok soft key.
	 */
	public boolean drawLevelIntro(Graphics g) {
		boolean flag = false;
		try {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int lineHeight = 8;
			g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(menuFlowers, 0, 0, Graphics.TOP | Graphics.LEFT);
			switch (storyPage) {
			case 1:
				drawCenteredText("LOVE GAME", textOffsetY + lineHeight * 2, g);
				drawCenteredText("Couples are made", textOffsetY + lineHeight * 4, g);
				drawCenteredText("in heaven and", textOffsetY + lineHeight * 5, g);
				drawCenteredText("there is someone", textOffsetY + lineHeight * 6, g);
				drawCenteredText("made for you... ", textOffsetY + lineHeight * 7, g);
				drawCenteredText("All you need to", textOffsetY + lineHeight * 9, g);
				drawCenteredText("do to find your", textOffsetY + lineHeight * 10, g);
				drawCenteredText("true love", textOffsetY + lineHeight * 11, g);
				drawCenteredText("is break", textOffsetY + lineHeight * 12, g);
				drawClippedImage(g, screenWidth / 2 - 5, screenHeight - 11, scrollCursor, 10, 0, 10, 10);

				break;
			case 2:
				drawCenteredText("as many hearts", textOffsetY + lineHeight * 2, g);
				drawCenteredText("as possible,", textOffsetY + lineHeight * 3, g);
				drawCenteredText("just match 3 or", textOffsetY + lineHeight * 4, g);
				drawCenteredText("more hearts of", textOffsetY + lineHeight * 5, g);
				drawCenteredText("the same colour", textOffsetY + lineHeight * 6, g);
				drawCenteredText("and press fire.", textOffsetY + lineHeight * 7, g);
				drawCenteredText("There are", textOffsetY + lineHeight * 9, g);
				drawCenteredText("special powers", textOffsetY + lineHeight * 10, g);
				drawCenteredText("along the way", textOffsetY + lineHeight * 11, g);
				drawCenteredText("so learn to", textOffsetY + lineHeight * 12, g);

				drawClippedImage(g, screenWidth / 2 - 5, screenHeight - 11, scrollCursor, 0, 0, 20, 20);

				break;
			case 3:
				drawCenteredText("use these secret", textOffsetY + lineHeight * 2, g);
				drawCenteredText("weapons along", textOffsetY + lineHeight * 3, g);
				drawCenteredText("your journey.", textOffsetY + lineHeight * 4, g);
				drawCenteredText("So what are", textOffsetY + lineHeight * 6, g);
				drawCenteredText("you waiting for", textOffsetY + lineHeight * 7, g);
				drawCenteredText("start breaking", textOffsetY + lineHeight * 8, g);
				drawCenteredText("hearts and go", textOffsetY + lineHeight * 9, g);
				drawCenteredText("find your sole", textOffsetY + lineHeight * 10, g);
				drawCenteredText("mate.  !!!!!!", textOffsetY + lineHeight * 11, g);

				drawClippedImage(g, screenWidth / 2 - 5, screenHeight - 11, scrollCursor, 0, 0, 10, 10);
				break;
			}

			g.setColor(184, 76, 104);
			g.fillRect(screenWidth - 13 - 2, screenHeight - 7 - 1, 13, 7);
			drawCharText(g, "Ok".toCharArray(), screenWidth - 12 - 2, screenHeight - 7 - 1);
			flag = true;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	public static boolean drawCharText(Graphics g, char[] textTable, int startX,
	int startY) {
		int letterWidth = 5;
		int lettersPerRow = 8;
		int letterHeight = 7;

		boolean flag = false;
		try {
			int index = 0;
			while (index++ < textTable.length) {
				int charCode = (textTable[index - 1] - 32);

				int dx = (charCode % lettersPerRow) * letterWidth;
				int dy = (charCode / lettersPerRow) * letterHeight;

				try {
					g.setClip(startX, startY, letterWidth, letterHeight);
					g.drawImage(fontSheet, startX - dx, startY - dy, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);
					startX++;
					flag = true;
				} catch (java.lang.Exception ex) {}
				startX = startX + letterWidth;
			}
			flag = true;
		} catch (java.lang.Exception ex) {}

		return flag;
	}

	// Splits text into lines: '*' starts a new line, '$' stands for a literal '*'
	private static String[] wrapText(String str, int startIndex, int startWidth) {

		byte lineIndex = 0;
		StringBuffer word = new StringBuffer();
		int lineWidth = startWidth;
		// Each '*' or tab starts at most one line, so one slot per character holds them all.
		// '*' always starts a new line, and a tab adds the word to the current line while it fits
		// in half the screen.
		String[] lines = new String[str.length() + 1];

		for (int i = startIndex; i < str.length(); i++) {
			if (str.charAt(i) != '*') {
				if (str.charAt(i) == '$') {
					word.append("*");
				} else {
					word.append(str.charAt(i));
				}
			}
			if (str.charAt(i) == '\t' || str.charAt(i) == '*') {
				// A tab adds the word to the current line only while the line width plus twice the
				// word width stays under the screen width; otherwise the word starts a new line.
				if (lineWidth + smallFont.stringWidth(word.toString()) * 2 < screenWidth && str.charAt(i) != '*') {
					lineWidth += smallFont.stringWidth(word.toString());
					if (lines[lineIndex] != null && word != null) {
						lines[lineIndex] = lines[lineIndex] + word;
					} else {
						lines[lineIndex] = word.toString();
					}

				} else {
					lineWidth = smallFont.stringWidth(word.toString());
					// The index moves on before storing, so the first '*' fills lines[1] and
					// lines[0] stays null unless a tab filled it: "ab*cd*" gives lines[1] = "ab"
					// and lines[2] = "cd". Characters after the last '*' or tab never reach a
					// line, and callers skip the null entries.
					lineIndex++;
					if (lines[lineIndex] != null && word != null) {
						lines[lineIndex] = lines[lineIndex] + word.toString();
					} else {
						lines[lineIndex] = word.toString();
					}

				}
				word.delete(0, word.length());
			}
		}
		return lines;
	}

	/**
	 * Runs one frame of play. It draws the background, the HUD, the board and the cursor, then
	 * applies gravity, the flying hearts, the end-of-level sweep, the incoming row, the row timer,
	 * the banners, Cupid and the blaster animations, and finally checks for game over, level
	 * complete and game won.
	 */
	private boolean drawGameScreen(Graphics g) {
		try {
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);

			if (gameWon) {
				screenState = 11;
			}
			switch (level) {
			case 1: g.drawImage(stageBackground1, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 2: g.drawImage(stageBackground2, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 3: g.drawImage(stageBackground3, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 4: g.drawImage(stageBackground4, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 5: g.drawImage(stageBackground3, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			case 6: g.drawImage(stageBackground1, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			default: break;
			}
			// Per-level values: rows 4 to 8 and reveal delays from 700 to 200 ms. initLevel,
			// called further down in this frame, fills the first boardRows rows and then sets
			// boardRows to 8 and dropDelay to 700.
			if (newLevelFlag) {
				switch (level) {
				case 1: boardRows = 4;
						dropDelay = 700;
						tickLimit = 40;
						break;
				case 2: boardRows = 5;
						dropDelay = 450;
						tickLimit = 40;
						break;
				case 3: boardRows = 6;
						dropDelay = 300;
						tickLimit = 40;
						break;
				case 4: boardRows = 7;
						dropDelay = 200;
						tickLimit = 40;
						break;
				case 5: boardRows = 8;
						dropDelay = 400;
						tickLimit = 40;
						break;
				case 6: boardRows = 7;
						dropDelay = 300;
						tickLimit = 40;
						break;
				default:
					break;
				}
			} else {
				boardRows = 8;
			}

			g.drawImage(panelImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			String scoreString = Integer.toString(score);
			drawCharText(g, "SCORE-".toCharArray(), 5, 4);
			drawCharText(g, scoreString.toCharArray(), 42, 4);
			// The HUD shows pushes left in the level, not rows removed by matches.
			String linesString = Integer.toString(linesToClear - linesCleared);
			drawCharText(g, "LINES-".toCharArray(), screenWidth - 52, 4);
			drawCharText(g, linesString.toCharArray(), screenWidth - 17, 4);
			if (newLevelFlag) {
				initLevel();
				newLevelFlag = false;
			}
			// The cursor is drawn after the blocks so it stays on top.
			drawBlocks(g);
			drawCursor(g);
			// Gravity and falling-heart effects pause while the end-of-level sweep or Cupid's
			// sequence is running.
			if (animating == false && cupidInPlay == false) {
				if (gravityPending) {
					dropBlocks();
				}
				if (fallingActive) {
					drawFallingBlocks(g);
				}
			}
			// During the end-of-level sweep, all pending power-up banners and Cupid
			// are dropped, so nothing else takes input while cells are scored.
			if (animating == true) {
				vertBlastHint = false;
				vertBlastPending = false;
				horizBlastPending = false;
				blockBlastPending = false;
				clearBlastPending = false;
				firstRowPending = false;
				cupidInPlay = false;
				scoreCleared(g);
			}
			if (levelEnding) {
				markBoardForBlast();
			}

			// tickCount is 0 right after a push, and no incoming cell is shown then, so the row is
			// rolled again on each frame until the first reveal step without any visible change.
			if (tickCount == 0) {
				for (int i = 0; i < boardCols; ++i) {
					incomingRow[i] = 0;
				}
				if (level >= 6) {
					for (int i = 0; i < boardCols; ++i) {
						incomingRowNext[i] = 0;
					}
				}

				spawnIncomingRow(g);
			}

			if (animating == false) {
				drawIncomingRow(g);
			}

			if (cupidDone == true && cupidShowing == true) {
				drawBonusStar(g);
			}
			// The row timer runs only when nothing modal is on screen, so banners, Cupid and the
			// sweep do not cost the player time.
			if (vertBlastHint == false && vertBlastPending == false
			&& horizBlastPending == false && blockBlastPending == false
			&& clearBlastPending == false && animating == false
			&& cupidInPlay == false && cupidActive == false) {
				advanceRows();
			}
			if (vertBlastHint == true && vertHintState == 0) {
				drawHintBanner(g);
			}
			if (vertBlastPending == true && vertBlastState == 0) {
				drawPowerUpBanner(g);
			}
			if (horizBlastPending == true && horizBlastState == 0) {
				drawPowerUpBanner(g);
			}
			if (blockBlastPending == true && blockBlastState == 0) {
				drawPowerUpBanner(g);
			}
			if (clearBlastPending == true && clearBlastState == 0) {
				drawPowerUpBanner(g);
			}

			if (vertBlastPending == true || horizBlastPending == true || blockBlastPending == true
			|| clearBlastPending == true || vertBlastHint == true) {

				g.setColor(0, 0, 0);
				// Blinking skip hint
				if (skipHintTimer >= 8 && skipHintTimer <= 16) {
					drawCenteredText("press 0 to skip ", screenHeight - 15, g);
				}
				// The counter runs from 1 to 21 and starts over, so the hint shows on 9 of every
				// 21 frames.
				if (skipHintTimer > 20) {
					skipHintTimer = 0;
				}
				skipHintTimer++;
			}

			if (cupidInPlay == true) {
				drawCupid(g);
			}
			if (cupidActive == true) {
				drawCupidArrow(g);
			}
			if (arrowBurstActive == true) {
				drawArrowBurst(g);
			}
			if (columnBlasting == true) {
				drawVerticalBlast(g);
			}
			if (clearBlasting == true) {
				drawClearBlast(g);
			}
			if (rowBlasting == true) {
				drawHorizontalBlast(g);
			}
			if (blockBlasting == true) {
				drawBlockBlast(g);
			}
			// The state change to 8 stops this frame code from running again, so the game-over
			// track starts once.
			if (gameOverFlag == true) {
				screenState = 8;
				playSound(3);
			}
			if (showLevelIntro) {
				screenState = 14;
			}

			// Checked last so the win screen takes priority over game over or level complete.
			if (gameWon) {
				screenState = 11;
			}
		}

		catch (Exception ex) {
		}
		return true;
	}

	// Saved game: record 1 holds the score, record 2 the level
	public boolean openDatabase() {
		try {

			// A new store gets a save of the current savedScore and savedLevel, which are 0 before
			// any save, so loading it later finds level 0 and shows the no-game message.
			recordStore = RecordStore.openRecordStore("R5", true);
			if (recordStore.getNumRecords() == 0) writeSaveData(savedScore, savedLevel);
			return true;
		} catch (Exception e) {
			handleError("openDB " + e.toString(), false);
			return false;
		}
	}

	/**
	 * Closes the shared store and clears the reference whether or not the close succeeded.
	 */
	public boolean closeDatabase() {
		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
			handleError("Error in closeDB - " + e.toString(), false);
			recordStore = null;
			return false;
		}
		recordStore = null;
		System.gc();
		return true;
	}

	/**
	 * Reads the score and level; level 0 opens the no-game screen, and any other level loads the
	 * images at once and prepares a new level. It returns null for an empty store and "1"
	 * otherwise.
	 */
	public String readSaveData() {
		String scoreString = "", levelString = "";
		try {
			if (recordStore.getNumRecords() <= 0)
				return null;
			try {
				scoreString = new String(recordStore.getRecord(1));
				levelString = new String(recordStore.getRecord(2));
			} catch (Exception e) {
			}
			try {
				level = Integer.parseInt(levelString);
				score = Integer.parseInt(scoreString);
				if (level == 0) {
					screenState = 15; // no saved game
				} else {
					screenState = 9; // loading
					unloadMenuImages();
					loadProgress = 0;
					// The loop leaves loadProgress past 26, so paint's loading state switches to
					// play on its first frame.
					do {
						loadLevelImage();
					} while (loadProgress <= loadTotal);
					newLevelFlag = true;
					hideMenu = true;
					clearStage = 1;
					cupidX = screenWidth / 2 - 3;
					cupidY = -20;
					menuIndex = 0;
					characterFlag = false;
					gameWon = false;
					gameOverFlag = false;
					cupidInPlay = false;
					cupidTriggered = false;
					cupidShowing = false;
					// The level-complete animation shown later matches the loaded level.
					animationStage = level;
				}
			} catch (Exception e) {
			}
		} catch (Exception e) {
			handleError("readDB 2 -" + e.toString(), true);
		}
		return "1";
	}

	/**
	 * Stores the score in record 1 and the level in record 2 as decimal text; a new store gets
	 * them by adding in that order, since record ids start at 1. Returns 1 in every case.
	 */
	public int writeSaveData(int scoreValue, int levelValue) {
		int chapterValue = 1;

		try {
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, ("" + scoreValue).getBytes(), 0,
			("" + scoreValue).length());
				recordStore.setRecord(2, ("" + levelValue).getBytes(),
			0, ("" + levelValue).length());
			} else {

				recordStore.addRecord(("" + scoreValue).getBytes(),
				0, ("" + scoreValue).length());
				recordStore.addRecord(("" + levelValue).getBytes(),
				0, ("" + levelValue).length());
			}
		} catch (Exception e) {
			handleError("addRecords - " + e.toString(), false);
		}
		return chapterValue;
	}

	/**
	 * Writes the saved score and level through a fresh open and close of the save store; returns 1
	 * in every case.
	 */
	public int storeData() {
		int chapterValue = 1;

		try {
			openDatabase();
			writeSaveData(savedScore, savedLevel);
			closeDatabase();
		} catch (Exception e) {
			handleError("Error in storeData\t: " + e.toString(), false);
		}
		return chapterValue;
	}

	// Error messages are ignored; a fatal error exits the game
	private void handleError(String errMsg, boolean exit) {
		if (exit) {

			game.exitGame();
		}
	}

	/**
	 * Draws loadTotal blue squares 6 px apart and covers the first loadProgress of them in red;
	 * square i starts at x = 9 + 6i.
	 */
	private boolean drawLoadingBar(Graphics g) {
		boolean flag = false;
		try {
			if (fontSheet == null) {
				fontSheet = Image.createImage("/fonts.png");
			}
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0, 0, 255);
			int j = 4;
			for (int i = 0; i < loadTotal; i++) {
				g.fillRect(j + 5, screenHeight - 30, 5, 5);
				j = j + 5 + 1;
			}
			drawCharText(g, "LOADING".toCharArray(), 10, screenHeight - 43);
			j = 4;
			g.setColor(255, 0, 0);
			for (int i = 0; i < loadProgress; i++) {
				g.fillRect(j + 5, screenHeight - 30, 5, 5);
				j = j + 5 + 1;
			}
			flag = true;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Row 0 is drawn at screenHeight - 27 and each higher row 10 px above it, with columns
	 * starting at x = 5 and 11 px apart; values 0, 7 and 8 draw nothing.
	 */
	private boolean drawBlocks(Graphics g) {
		int i = 0;
		try {

			rowY = screenHeight - 27;

			for (i = 0; i < boardRows; ++i) {
				colX = 5;
				for (int j = 0; j < boardCols; ++j) {

					switch (board[i][j]) {
					case 1:
						drawClippedImage(g, colX, rowY, spriteSheet, 0, 0, 11, 10);
						break;
					case 2:
						drawClippedImage(g, colX, rowY, spriteSheet, 60, 0, 11, 10);
						break;
					case 3:
						drawClippedImage(g, colX, rowY, spriteSheet, 48, 0, 11, 10);
						break;
					case 4:
						drawClippedImage(g, colX, rowY, spriteSheet, 36, 0, 11, 10);
						break;
					case 50:
						drawClippedImage(g, colX, rowY, spriteSheet, 100, 11, 11, 10);
						break;
					case 51:
						drawClippedImage(g, colX, rowY, spriteSheet, 88, 11, 11, 10);
						break;
					case 52:
						drawClippedImage(g, colX, rowY, spriteSheet, 108, 0, 11, 10);
						break;
					case 53:
						drawClippedImage(g, colX, rowY, spriteSheet, 96, 0, 11, 10);
						break;
					case 80:
						drawClippedImage(g, colX, rowY, spriteSheet, 12, 0, 11, 10);
						break;
					}
					colX += cellWidth;
				}
				rowY -= cellHeight;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return true;
	}

	// A heart pushed past the top row ends the game
	private boolean checkOverflowRow() {
		boolean flag = false;
		int i = 0;
		try {
			for (i = 0; i < boardCols; ++i) {
				// The row just above the visible ones receives the old top row on each push, so a
				// heart that was pushed out ends the game at the next push; cleared cells (7)
				// there do not count.
				if (board[boardRows][i] != 0 && board[boardRows][i] != 7) {
					gameOverFlag = true;
				}
			}
			if (gameOverFlag) {
				for (i = 0; i < boardCols; ++i) {
					board[boardRows][i] = 0;
				}
			}
			flag = true;

		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Drives the row timer. When more than tickLimit half-second ticks have passed (41 ticks, 20.5
	 * s, for a limit of 40), it pushes the board up one row and inserts the incoming row at row 0.
	 * Otherwise it reveals one more incoming cell once two whole dropDelay intervals have passed
	 * since the last reveal: 1400 ms gives 2 for a 700 ms delay and 1399 ms gives only 1.
	 */
	private boolean advanceRows() {
		int i = 0, k = 0, j = 0;
		boolean flag = false;
		try {
			long tickTimeDiff = 0;
			try {
				currentTime = System.currentTimeMillis();
				tickTimeDiff = currentTime - lastTickTime;
				tickTimeDiff = tickTimeDiff / 500;
				// The pause code saves ticksLeft, and the resume code turns it back into time at 500
				// ms a tick.
				ticksLeft = tickLimit - tickTimeDiff;
			} catch (Exception e) {}

			if (tickTimeDiff > tickLimit) {
				lastTickTime = System.currentTimeMillis();
				tickCount = 0;
				// Runs before the shift, so it examines the row that the previous push moved out
				// of sight.
				checkOverflowRow();
				resetFlag = true;
				// Copying through the snapshot matters: in place, the loop would copy row 0 into
				// row 1 and then that same data into row 2 and upward.
				for (i = 0; i < boardRows; ++i) {
					for (j = 0; j < boardCols; ++j) {
						shiftBuffer[i][j] = board[i][j];
					}
				}
				for (i = 0; i < boardRows; ++i) {
					for (j = 0; j < boardCols; ++j) {
						board[i + 1][j] = shiftBuffer[i][j];
					}
				}
				for (i = 0; i < boardCols; ++i) {
					board[0][i] = incomingRow[i];
				}
				// Only the leftmost power-up in the new row raises a banner, and only if that type
				// has not been skipped in this game.
				for (k = 0; k < boardCols; ++k) {
					if (board[0][k] == 50) {
						if (vertBlastState == 0) {
							vertBlastPending = true;
						}
						break;
					}
					if (board[0][k] == 51) {
						if (horizBlastState == 0) {
							horizBlastPending = true;
						}
						break;
					}
					if (board[0][k] == 52) {
						if (blockBlastState == 0) {
							blockBlastPending = true;
						}
						break;
					}
					if (board[0][k] == 53) {
						if (clearBlastState == 0) {
							clearBlastPending = true;
						}
						break;
					}
				}

				// From level 5 a second row enters in the same push, so the board rises twice as
				// fast.
				if (level >= 5) {
					checkOverflowRow();
					for (i = 0; i < boardRows; ++i) {
						for (j = 0; j < boardCols; ++j) {
							shiftBuffer[i][j] = board[i][j];
						}
					}
					for (i = 0; i < boardRows; ++i) {
						for (j = 0; j < boardCols; ++j) {
							board[i + 1][j] = shiftBuffer[i][j];
						}
					}
					for (i = 0; i < boardCols; ++i) {
						board[0][i] = incomingRowNext[i];
					}
				}
				// Counts pushes, not rows removed by matches; at level 5 and above one push brings
				// two rows but counts once.
				linesCleared++;
				// Cupid gets one chance per level, four pushes before the end: with 12 to clear,
				// on the eighth push.
				if (linesCleared >= (linesToClear - 4) && firstRowPending == true) {
					checkForCupid();
					firstRowPending = false;
				}
				if (linesCleared >= linesToClear) {
					levelEnding = true;
				}
			} else if ((((currentTime - lastDropTime) / dropDelay) > 1) || lastDropTime == 0) {
				lastDropTime = System.currentTimeMillis();
				tickCount++;
			}
			flag = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return flag;
	}

	/**
	 * Cupid appears only if the row three below boardRows (row 5 when boardRows is 8) holds no
	 * hearts, only empty or cleared cells.
	 */
	private boolean checkForCupid() {
		boolean flag = false;
		int i = 0, j = 0;
		int count = 0;
		try {
			j = boardRows - 3;
			for (i = 0; i < boardCols; ++i) {
				if (board[j][i] == 0 || board[j][i] == 7) {
					count++;
				}
			}
			if (count == boardCols) {
				cupidInPlay = true;
				cupidTriggered = true;
				cupidShowing = true;
				cupidDone = false;
				cupidX = screenWidth / 2 - 3;
				cupidY = -20;
			}
			flag = true;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Sets the push target for the level (12 to 15, and 14 for levels 5 and 6), clears the grids,
	 * fills the starting rows with random hearts, places the cursor and resets all frame and
	 * effect state.
	 */
	private boolean initLevel() {
		boolean flag = false;

		switch (level) {
		case 1: linesToClear = 12;
				break;
		case 2: linesToClear = 13;
				break;
		case 3: linesToClear = 14;
				break;
		case 4: linesToClear = 15;
				break;
		default: linesToClear = 14;
				break;
		}
		try {
			int i = 0, j = 0;
			// The cleared 20 by 20 area covers every row and column the game reads, including the
			// overflow row and the column past the grid.
			for (i = 0; i < 20; i++) {
				for (j = 0; j < 20; j++) {
					powerBoard[i][j] = 0;
					clearBoard[i][j] = 0;
					board[i][j] = 0;
					markedBoard[i][j] = -1;
					scoreBoard[i][j] = 0;
				}
			}

			for (i = 0; i < boardRows; i++) {
				for (j = 0; j < boardCols; j++) {
					board[i][j] = (byte) randomInt(1, 4);
				}
			}
			// The cursor starts at row 5, column 5.
			powerBoard[5][5] = 20;

			clearReady = false;
			matchPending = false;
			fallingActive = false;
			fallTableBuilt = false;
			showLevelIntro = false;
			blinkState = false;
			flagCleared = false;
			animating = false;
			firstRowPending = true;
			arrowBurstActive = false;
			cupidShowing = false;
			cupidInPlay = false;
			cupidTriggered = false;
			cupidDone = false;
			cupidActive = false;
			cupidArrived = false;
			levelEnding = false;
			vertBlastHint = false;
			vertBlastPending = false;
			horizBlastPending = false;
			blockBlastPending = false;
			clearBlastPending = false;
			clearBlasting = false;
			blockBlasting = false;
			columnBlasting = false;
			rowBlasting = false;
			clearBlastFired = false;
			blockBlastFired = false;
			horizBlastFired = false;
			vertBlastFired = false;
			linesCleared = 0;
			tickCount = 0;
			dropDelay = 700;
			incomingX = 0;
			blastRow = 0;
			blastCol = 0;
			colX = 0;
			rowY = 0;
			moveDirection = 0;
			chainCount = 0;
			storyPage = 1;
			clearStage = 1;
			cellWidth = 11;
			cellHeight = 10;
			characterX = 8;
			boardRows = 8;
			boardCols = 11;
			starFrame = 0;
			blastYOffset = 20;
			clearRow = 0;
			clearCol = 0;
			effectFrame = 1;
			blastFrame = 1;
			blastEffectX = 0;
			blastEffectY = 0;
			unusedCounterA = 0;
			unusedCounterB = 0;
			cupidFrame = 1;
			cupidTick = 0;
			cupidX = screenWidth / 2 - 3;
			cupidY = -20;
			cupidTimer = 0;
			arrowX = 0;
			arrowY = 0;
			effectTick = 0;
			starTimer = 0;
			effectCount = 0;
			blastStep = 0;
			flag = true;
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Draws the cursor, alternating between two sprites on each frame.
	 */
	private boolean drawCursor(Graphics g) {
		boolean flag = false;
		try {

			rowY = screenHeight - 27;
			for (int i = 0; i < boardRows; ++i) {
				colX = 5;
				for (int j = 0; j < boardCols; ++j) {
					switch (powerBoard[i][j]) {
					case 20: // Cursor, blinking between two frames

						if (blinkState) {
							drawClippedImage(g, colX, rowY, spriteSheet, 72, 0, 11, 10);
							blinkState = false;
						} else {
							drawClippedImage(g, colX, rowY, spriteSheet, 84, 0, 11, 10);
							blinkState = true;
						}
						break;
					}
					colX += cellWidth;
				}
				rowY = rowY - cellHeight;
			}
			flag = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Removes the cursor from powerBoard, remembers where it was and places it one cell away in
	 * moveDirection, wrapping at the edges: up from the top row goes to row 0, right from the last
	 * column goes to column 0. If no cell held the cursor, row and col stay 0, so it reappears
	 * next to the bottom-left cell.
	 */
	private boolean moveCursor() {
		boolean flag = false;
		int i = 0, j = 0, row = 0, col = 0;
		try {
			switch (moveDirection) {
			case 1: // move up
				for (i = 0; i < boardRows; ++i)
					for (j = 0; j < boardCols; ++j) {
						if (powerBoard[i][j] == 20) {
							powerBoard[i][j] = 0;
							row = i;
							col = j;
						}
					}
			if (row + 1 < boardRows) {
				powerBoard[row + 1][col] = 20;
			} else if (row + 1 == boardRows) {
				powerBoard[0][col] = 20;
			} else {
				powerBoard[row][col] = 20;
			}
			break;
			case 2: // move down
				for (i = 0; i < boardRows; ++i)
					for (j = 0; j < boardCols; ++j) {
						if (powerBoard[i][j] == 20) {
							powerBoard[i][j] = 0;
							row = i;
							col = j;
						}
					}
			if ((row - 1) >= 0) {
				powerBoard[row - 1][col] = 20;
			} else if ((row - 1) < 0) {
				powerBoard[boardRows - 1][col] = 20;
			}
			break;
			case 3: // move left
				for (i = 0; i < boardRows; ++i)
					for (j = 0; j < boardCols; ++j) {
						if (powerBoard[i][j] == 20) {
							powerBoard[i][j] = 0;
							row = i;
							col = j;
						}
					}
			if ((col - 1) >= 0) {
				powerBoard[row][col - 1] = 20;
			} else if ((col - 1) < 1) {
				powerBoard[row][boardCols - 1] = 20;
			}
			break;
			case 4: // move right
				for (i = 0; i < boardRows; ++i)
					for (j = 0; j < boardCols; ++j) {
						if (powerBoard[i][j] == 20) {
							powerBoard[i][j] = 0;
							row = i;
							col = j;
						}
					}
			if ((col + 1) < boardCols) {
				powerBoard[row][col + 1] = 20;
			} else if ((col + 1) == boardCols) {
				powerBoard[row][0] = 20;
			} else {
				powerBoard[row][col] = 20;
			}
			break;
			}
			flag = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Handles fire on the cursor cell: a power-up starts its blaster, and a heart starts a flood
	 * match. A match of three or more starts the burst and the flying hearts, turns the matched
	 * cells into cleared cells (7) and sets gravityPending.
	 */
	private boolean fireBlaster() {
		int i = 0, q = 0;
		byte heartRow = -1;
		byte heartCol = 0;
		boolean flag = false;
		try {
			for (q = 0; q < boardRows; ++q) {
				for (i = 0; i < boardCols; ++i) {
					if (board[q][i] == 50 && powerBoard[q][i] == 20) {
						vertBlastFired = true;
						blastStep = 0;
						blastRow = q;
						blastCol = i;
						break;
					} else if (board[q][i] == 51 && powerBoard[q][i] == 20) {
						horizBlastFired = true;
						blastStep = 0;
						blastRow = q;
						blastCol = i;
						break;
					} else if (board[q][i] == 52 && powerBoard[q][i] == 20) {
						blockBlastFired = true;
						blastStep = 0;
						blastRow = q;
						blastCol = i;
						break;
					} else if (board[q][i] == 53 && powerBoard[q][i] == 20) {
						clearBlastFired = true;
						blastStep = 0;
						blastRow = q;
						blastCol = i;
						break;
					} else if (powerBoard[q][i] == 20) {
						selectedBlock = board[q][i];
						heartRow = (byte) q;
						heartCol = (byte) i;
					}
				}
			}

			// A blaster does not start while the arrow burst is still playing.
			if (vertBlastFired && !arrowBurstActive) {
				setupVerticalBlaster(blastRow, blastCol);
			} else if (horizBlastFired && !arrowBurstActive) {
				setupHorizontalBlaster(blastRow, blastCol);
			} else if (blockBlastFired && !arrowBurstActive) {
				setupCrossBlaster(blastRow, blastCol);
			} else if (clearBlastFired && !arrowBurstActive) {
				setupClearBlaster(blastRow, blastCol);
			}

			// floodMark runs only from a heart under the cursor; heartRow stays -1 when a power-up
			// was fired.
			if (heartRow >= 0) {
				floodMark(heartRow, heartCol, selectedBlock);
			}
			if (chainCount >= 3) {
				clearReady = true;
				blastEffectOn = true;
				blastType = selectedBlock;
				// The burst is placed from the cell: x = col * 11 - 10 and y = screenHeight - row
				// * 10 - 50.
				blastEffectX = (heartCol * cellWidth) - 10;
				blastEffectY = screenHeight - (heartRow * cellHeight) - 50;
				effectFrame = 1;
			}

			if (clearReady) {
				matchPending = true;
				flag = markClearedCells();
				clearReady = false;
				// Emptying the slots before the next frame lets drawFallingBlocks fill them from
				// clearBoard alone.
				resetEffectArrays();
			}
			if (chainCount >= 3) {
				for (q = 0; q < boardRows; ++q) {
					for (i = 0; i < boardCols; ++i) {
						// Every marked cell becomes 7 so dropBlocks can refill it from above, and
						// its mark is reset for the next match.
						if (markedBoard[q][i] != -1) {
							board[q][i] = 7;
							markedBoard[q][i] = -1;
						}
					}
				}
				chainCount = 0;
				gravityPending = true;
			}
			flag = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	// Recursively marks all connected hearts of the same colour
	private boolean floodMark(byte row, byte col, byte target) {
		boolean flag = false;
		byte newRow = 0;
		byte newCol = 0;

		try {
			if (canMoveRight(row, col, target) == true) {
				if (markedBoard[row][col + 1] == -1) {
					markedBoard[row][col + 1] = target;
				}
				newCol = (byte) (col + 1);
				chainCount++;
				// chainCount counts steps, and the start cell gets marked only when a neighbour
				// steps back to it. A pair gives 2: the right neighbour, then the start. A row of
				// three with the cursor on the left gives 3: the middle, the right end, then from
				// the middle back to the start.
				floodMark(row, newCol, target);
			}

			if (canMoveLeft(row, col, target) == true) {
				if (markedBoard[row][col - 1] == -1) {
					markedBoard[row][col - 1] = target;
				}
				newCol = (byte) (col - 1);
				chainCount++;
				floodMark(row, newCol, target);
			}

			if (canMoveDown(row, col, target) == true) {
				if (markedBoard[row + 1][col] == -1) {
					markedBoard[row + 1][col] = target;
				}
				newRow = (byte) (row + 1);
				chainCount++;
				floodMark(newRow, col, target);
			}

			if (canMoveUp(row, col, target) == true) {
				if (markedBoard[row - 1][col] == -1) {
					markedBoard[row - 1][col] = target;
				}
				newRow = (byte) (row - 1);
				chainCount++;
				floodMark(newRow, col, target);
			}

			flag = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * True when the cell at col + 1 has the target colour and is not yet marked with it. The limit
	 * col + 1 <= boardCols allows a read of the column just past the grid, which stays 0 and so
	 * never matches a heart. The nested loops repeat the same test on each pass.
	 */
	private boolean canMoveRight(byte row, byte col, byte target) {
		boolean flag = false;
		try {
			if (((col + 1) <= boardCols) && board[row][col + 1] == target) {
				for (int i = 0; i < boardRows; ++i) {
					for (int j = 0; j < boardCols; ++j) {
						if (markedBoard[row][col + 1] != target) {
							flag = true;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * True when the cell at col - 1 exists, has the target colour and is not yet marked with it.
	 */
	private boolean canMoveLeft(byte row, byte col, byte target) {
		boolean flag = false;
		try {
			if (((col - 1) >= 0) && board[row][col - 1] == target) {
				for (int i = 0; i < boardRows; ++i) {
					for (int j = 0; j < boardCols; ++j) {
						if (markedBoard[row][col - 1] != target) {
							flag = true;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * True when row + 1 is inside the grid and that cell has the target colour without being
	 * marked with it.
	 */
	private boolean canMoveDown(byte row, byte col, byte target) {
		boolean flag = false;
		try {
			if ((row + 1) < boardRows && board[row + 1][col] == target) {
				for (int i = 0; i < boardRows; ++i) {
					for (int j = 0; j < boardCols; ++j) {
						if (markedBoard[row + 1][col] != target) {
							flag = true;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * True when row - 1 is not negative and that cell has the target colour without being marked
	 * with it.
	 */
	private boolean canMoveUp(byte row, byte col, byte target) {
		boolean flag = false;
		try {
			if (((row - 1) >= 0) && board[row - 1][col] == target) {
				for (int i = 0; i < boardRows; ++i) {
					for (int j = 0; j < boardCols; ++j) {
						if (markedBoard[row - 1][col] != target) {
							flag = true;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Flags every marked cell in clearBoard with 8 and starts the flying-hearts animation; returns
	 * whether any cell was flagged.
	 */
	private boolean markClearedCells() {
		int i = 0, j = 0;
		boolean flag = false;
		try {
			for (i = 0; i < boardRows; ++i) {
				for (j = 0; j < boardCols; ++j) {
					if (markedBoard[i][j] != -1) {
						clearBoard[i][j] = 8;
						flag = true;
					}
				}
			}
			fallingActive = true;
			fallTableBuilt = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * On its first call after a match, turns each flagged cell into a flying slot at (col * 11,
	 * row * 10) and clears its flag; while a vertical blast runs, flags are left for later. It
	 * then draws the burst and moves the hearts.
	 */
	private boolean drawFallingBlocks(Graphics g) {
		int count = 0;
		boolean flag = false;
		try {
			if (fallTableBuilt == false) {
				for (int i = 0; i < boardRows; ++i) {
					for (int j = 0; j < boardCols; ++j) {

						if (clearBoard[i][j] == 8) {

							if (!columnBlasting) {
								fallX[count] = j * cellWidth;
								fallY[count] = i * cellHeight;
								++count;

								clearBoard[i][j] = 0;
							}

							flag = true;
						}
					}
				}

				buildFallTable();

				fallTableBuilt = true;
			}
			if (cupidTriggered == false && blastEffectOn == true) {
				drawBlastEffect(g);
			}
			moveFallingBlocks(g);

		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Each slot whose x is not 0 is moved 30 px up (y grows upward) and, except for slots 0 and 1,
	 * 30 px left; a cell at column 2, row 1 in slot 3 goes from (22, 10) to (-8, 40).
	 */
	private boolean buildFallTable() {
		boolean flag = false;

		try {
			int newX = 0;
			int newY = 0;
			for (int i = 0; i < fallX.length; i++) {
				if (fallX[i] != 0) {
					int initX = fallX[i];
					int initY = fallY[i];
					if ((i / 2) == 0) {
						newX = initX + 15;
						newY = initY + 30;
					} else {
						newX = initX - 15;
						newY = initY + 30;
					}
					fallX[i] = newX - 15;
					fallY[i] = newY;
				}
				flag = true;
			}
		} catch (java.lang.Exception ex) {}

		return flag;
	}

	/**
	 * Draws each slot in use at screenHeight - y - 20 with the colour in blastType, then moves
	 * even slots 1 px left and odd slots 1 px right while y drops by 3 px. A step that lands
	 * exactly on 0 becomes -1, which hides the slot. When a drawn slot reaches y = -5 or lower,
	 * the animation and the Cupid trigger end.
	 */
	private boolean moveFallingBlocks(Graphics g) {

		boolean flag = false;
		try {
			int j = 0, n = 0;
			for (int i = 0; i < fallX.length; i++) {
				int initX = fallX[i];
				int initY = fallY[i];
				if (initX != -1 && initY != -1) {
					switch (blastType) {
					case 1:
						drawClippedImage(g, initX, screenHeight - initY - blastYOffset, spriteSheet, 0, 0, 12, 10);
						break;
					case 2: drawClippedImage(g, initX, screenHeight - initY - blastYOffset, spriteSheet, 60, 0, 12, 10);
						break;
					case 3: drawClippedImage(g, initX, screenHeight - initY - blastYOffset, spriteSheet, 48, 0, 12, 10);
						break;
					case 4: drawClippedImage(g, initX, screenHeight - initY - blastYOffset, spriteSheet, 36, 0, 12, 10);
						break;
					case 80: drawClippedImage(g, initX, screenHeight - initY - blastYOffset, spriteSheet, 12, 0, 12, 10);
						break;
					}

					if (initY <= -5) {
						fallingActive = false;
						cupidTriggered = false;
					}
					if (i % 2 == 0) {
						j = initX - 1;
					} else {
						j = initX + 1;
					}
					n = initY - 3;
					if (n == 0) {
						n = -1;
					}
					if (fallY[i] != 0) {
						fallX[i] = j;
						fallY[i] = n;
					}
				}
			}
			flag = true;
		} catch (java.lang.Exception ex) {

		}
		return flag;
	}

	/**
	 * Draws one of five burst frames from the sprite-sheet row for colours 1 to 4; effectTick
	 * cycles 0, 1, 2 and the frame advances only on 1, so each frame lasts three calls and frames
	 * beyond 5 draw nothing.
	 */
	private boolean drawBlastEffect(Graphics g) {
		boolean flag = false;

		try {
			switch (blastType) {
			case 1:
				switch (effectFrame) {
				case 1: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 0, 30, 12, 12);
						break;
				case 2: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 13, 22, 24, 28);
						break;
				case 3: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 38, 22, 24, 21);
						break;
				case 4: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 63, 22, 30, 15);
						break;
				case 5: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 94, 22, 28, 7);
						break;
				}
				if (effectTick == 1) {
					effectFrame++;
				}
				break;
			case 2:
				switch (effectFrame) {
				case 1: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 0, 117, 12, 12);
						break;
				case 2: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 13, 109, 24, 28);
						break;
				case 3: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 38, 109, 24, 21);
						break;
				case 4: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 63, 109, 30, 15);
						break;
				case 5: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 94, 109, 28, 7);
						break;
				}
				if (effectTick == 1) {
					effectFrame++;
				}
				break;
			case 3:
				switch (effectFrame) {
				case 1: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 0, 88, 12, 12);
						break;
				case 2: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 13, 80, 24, 28);
						break;
				case 3: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 38, 80, 24, 21);
						break;
				case 4: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 63, 80, 30, 15);
						break;
				case 5: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 94, 80, 28, 7);
						break;
				}
				if (effectTick == 1) {
					effectFrame++;
				}
				break;
			case 4:
				switch (effectFrame) {
				case 1: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 0, 59, 12, 12);
						break;
				case 2: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 13, 51, 24, 28);
						break;
				case 3: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 38, 51, 25, 21);
						break;
				case 4: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 64, 51, 29, 15);
						break;
				case 5: drawClippedImage(g, blastEffectX, blastEffectY, spriteSheet, 94, 51, 28, 8);
						break;
				}
				if (effectTick == 1) {
					effectFrame++;
				}
				break;
			}
			effectTick++;
			if (effectTick > 2) {
				effectTick = 0;
			}

			flag = true;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	// Level end: empty cells (15) earn bonus points as the board is cleared
	private boolean markBoardForBlast() {
		int i = 0, j = 0;
		boolean flag = false;
		try {
			// Runs once per level end: it includes the overflow row, clears levelEnding and starts
			// the sweep.
			for (i = 0; i <= boardRows; ++i) {
				for (j = 0; j < boardCols; ++j) {
					if (board[i][j] != 0 && board[i][j] != 7 && board[i][j] != 8) {
						scoreBoard[i][j] = 20;
					} else {
						scoreBoard[i][j] = 15;
					}
				}
			}
			flag = true;
			levelEnding = false;
			animating = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Draws the bonus star, changing its frame about every ten calls through 1 to 4; the frame on
	 * show when the arrow lands picks the colour that gets removed.
	 */
	private boolean drawBonusStar(Graphics g) {
		boolean flag = false;
		try {
			switch (starFrame) {
			case 1:
				drawClippedImage(g, (screenWidth / 2), (screenHeight / 3) + 15, spriteSheet, 0, 138, 22, 18);
				break;
			case 2:
				drawClippedImage(g, (screenWidth / 2), (screenHeight / 3) + 15, spriteSheet, 46, 138, 22, 18);
				break;
			case 3:
				drawClippedImage(g, (screenWidth / 2), (screenHeight / 3) + 15, spriteSheet, 23, 138, 22, 18);
				break;
			default:
				drawClippedImage(g, (screenWidth / 2), (screenHeight / 3) + 15, spriteSheet, 69, 138, 22, 18);
				break;

			}
			if (starTimer > 10) {
				starFrame++;
				if (starFrame >= 5) {
					starFrame = 1;
				}
			}
			if (starTimer > 10) {
				starTimer = 1;
			}
			starTimer++;

			flag = true;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Sweeps one cell per frame, paying 5 points per level for each empty cell (15 at level 3) and
	 * drawing a four-frame sparkle there. Columns run 0 to 11 and rows 0 to boardRows, so with 8
	 * rows the sweep takes 9 * 12 = 108 frames, about 5.4 s. It then opens the win screen after
	 * level 6 or the level-complete screen otherwise, with matching music.
	 */
	private boolean scoreCleared(Graphics g) {
		boolean flag = false;
		try {
			switch (level) {
			case 1: if (scoreBoard[clearRow][clearCol] == 15) {
					score = score + 5;
				}break;
			case 2: if (scoreBoard[clearRow][clearCol] == 15) {
					score = score + 10;
				}break;
			case 3: if (scoreBoard[clearRow][clearCol] == 15) {
					score = score + 15;
				}break;
			case 4: if (scoreBoard[clearRow][clearCol] == 15) {
					score = score + 20;
				}break;
			case 5: if (scoreBoard[clearRow][clearCol] == 15) {
					score = score + 25;
				}break;
			case 6: if (scoreBoard[clearRow][clearCol] == 15) {
					score = score + 30;
				}break;
			}
			scoreBoard[clearRow][clearCol] = 0;
			board[clearRow][clearCol] = 0;
			if (clearStage == 5) {
				clearStage = 1;
			}
			switch (clearStage) {
			case 1: drawClippedImage(g, clearCol * cellWidth, screenHeight - 27 - (clearRow * cellHeight), spriteSheet, 88, 197, 25, 13);
					break;
			case 2: drawClippedImage(g, clearCol * cellWidth, screenHeight - 27 - (clearRow * cellHeight), spriteSheet, 88, 211, 25, 7);
					break;
			case 3: drawClippedImage(g, clearCol * cellWidth, screenHeight - 27 - (clearRow * cellHeight), spriteSheet, 88, 220, 26, 6);
					break;
			default: drawClippedImage(g, clearCol * cellWidth, screenHeight - 27 - (clearRow * cellHeight), spriteSheet, 90, 228, 24, 17);
					 break;
			}

			clearStage++;
			scoreBoard[clearRow][clearCol] = 0;
			board[clearRow][clearCol] = 0;
			if (clearCol < boardCols) {
				clearCol++;
			} else {
				if (clearRow < boardRows) {
					clearRow++;
				} else {
					clearRow = 0;
					clearCol = 0;
					animating = false;
					if (level == 6) {
						gameWon = true;
						screenState = 11; // game won
						playSound(4);
					} else {
						screenState = 14; // level complete
						playSound(5);
					}
				}
				clearCol = 0;
			}
			flag = true;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Marks every flying-heart slot as empty with -1.
	 */
	private void resetEffectArrays() {
		for (int i = 0; i < fallX.length; i++) {
			fallX[i] = -1;
			fallY[i] = -1;
		}
	}

	// Moves hearts down into cleared cells one step per call
	private boolean dropBlocks() {
		boolean flag = false;
		int gravityCheck = 0;
		try {
			for (int i = 0; i < boardRows; ++i) {
				for (int j = 0; j < boardCols; ++j) {
					// Rows are visited upward, so a gap climbs the whole column in one call and
					// each heart above it drops one cell per frame; a cleared cell with an empty
					// cell above it stays in place.
					if (board[i][j] == 7 && board[i + 1][j] != 0) {
						board[i][j] = board[i + 1][j];
						board[i + 1][j] = 7;
					}
				}
			}
			for (int i = 0; i < boardRows; ++i) {
				for (int j = 0; j < boardCols; ++j) {
					if (board[i][j] == 7) {
						gravityCheck = 1;
					}
				}
			}
			// Gravity keeps running while any cleared cell remains in the visible rows.
			if (gravityCheck == 1) {
				gravityPending = true;
			} else {
				gravityPending = false;
			}
			flag = true;
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Animates Cupid with frames that change every other call, moving it down 1 px per frame from
	 * y = -20 until it passes screenHeight / 3 - 34 (y = 20 after 40 frames on a 160 px screen).
	 * On arrival the arrow is placed under Cupid and the hint banner shows unless it was skipped
	 * earlier.
	 */
	private boolean drawCupid(Graphics g) {
		boolean flag = false;

		try {
			switch (cupidFrame) {
			case 1: drawClippedImage(g, cupidX, cupidY, cupidImage, 0, 0, 28, 34);
					break;
			case 2: drawClippedImage(g, cupidX, cupidY, cupidImage, 29, 0, 28, 34);
					break;
			case 3: drawClippedImage(g, cupidX, cupidY, cupidImage, 58, 0, 28, 34);
					break;
			case 4: drawClippedImage(g, cupidX, cupidY, cupidImage, 29, 0, 28, 34);
					break;
			case 5: drawClippedImage(g, cupidX, cupidY, cupidImage, 58, 0, 28, 34);
					break;
			default: drawClippedImage(g, cupidX, cupidY, cupidImage, 0, 0, 28, 34);
					 break;
			}

			if (cupidTick == 1) {
				cupidFrame++;
			}
			if (cupidTick > 1) {
				cupidTick = 0;
			}
			if (cupidFrame > 6) {
				cupidFrame = 1;
			}
			if (cupidDone == false) {
				cupidY++;
			}

			if (cupidY > ((screenHeight / 3) - 34) && cupidDone == false) { // cupid has reached its stop position

				arrowX = cupidX + 10;
				arrowY = cupidY + 30;
				cupidArrived = true;
				if (vertHintState == 0) {
					vertBlastHint = true;
				}
				cupidDone = true;
			}
			if (cupidDone == true) {
				cupidTimer++;
			}
			cupidTick++;
			flag = true;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	// Cupid's arrow: removes every heart of the chosen colour
	private boolean drawCupidArrow(Graphics g) {
		boolean flag = false;

		try {
			drawClippedImage(g, cupidX, cupidY, cupidImage, 116, 0, 28, 34);
			drawClippedImage(g, arrowX, arrowY, cupidImage, 145, 0, 5, 18);
			// The arrow falls 5 px per frame; once below screenHeight / 3 every heart whose value
			// equals starFrame becomes a cleared cell and flies off, with values outside 1 to 4
			// replaced by 4.
			arrowY = arrowY + 5;
			if (arrowY > (screenHeight / 3)) {
				cupidActive = false;
				cupidInPlay = false;
				cupidArrived = false;
				arrowBurstActive = true;
				effectFrame = 1;
				resetEffectArrays();
				blastType = (byte) starFrame;

				for (int i = 0; i < boardRows; i++) {
					for (int j = 0; j < boardCols; j++) {
						clearBoard[i][j] = 0;
					}
				}
				for (int i = 0; i < boardRows; i++) {
					for (int j = 0; j < boardCols; j++) {
						if (starFrame >= 5 || starFrame == 0) {
							starFrame = 4;
							blastType = 4;
						}
						if (board[i][j] == starFrame) {
							board[i][j] = 7;
							clearBoard[i][j] = 8;
						}
					}
				}
				gravityPending = true;
				fallingActive = true;
				fallTableBuilt = false;
			}

		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Rolls each incoming cell from 1 to 100: 52 gives a block power-up on any level, 50 and 51
	 * from level 2, 53 only on level 6, and any other roll gives a heart from 1 to 4. At level 1
	 * about one row in ten carries a power-up, since 1 - 0.99^11 is about 0.1. From level 5 a
	 * second row is rolled the same way.
	 */
	private boolean spawnIncomingRow(Graphics g) {
		boolean flag = false;
		int i = 0;
		try {
			for (i = 0; i < boardCols; i++) {
				byte rand = (byte) randomInt(1, 100);
				if (rand == 50 && level >= 2) {
					incomingRow[i] = rand;
				} else if (rand == 51 && level >= 2) {
					incomingRow[i] = rand;
				} else if (rand == 52 && level >= 1) {
					incomingRow[i] = rand;
				} else if (rand == 53 && level == 6) {
					incomingRow[i] = rand;
				} else {
					incomingRow[i] = (byte) randomInt(1, 4);
				}
			}
			if (level >= 5) {
				for (i = 0; i < boardCols; i++) {
					byte rand = (byte) randomInt(1, 100);
					if (rand == 50 && level >= 2) {
						incomingRowNext[i] = rand;
					} else if (rand == 51 && level >= 2) {
						incomingRowNext[i] = rand;
					} else if (rand == 52 && level >= 1) {
						incomingRowNext[i] = rand;
					} else if (rand == 53 && level == 6) {
						incomingRowNext[i] = rand;
					} else {
						incomingRowNext[i] = (byte) randomInt(1, 4);
					}
				}
			}
			flag = true;
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Draws the six-frame burst where the star was, hides the star and ends after frame 7.
	 */
	private boolean drawArrowBurst(Graphics g) {
		boolean flag = false;
		try {

			cupidShowing = false;
			switch (effectFrame) {
			case 1: drawClippedImage(g, (screenWidth / 2), (screenHeight / 3), spriteSheet, 1, 165, 14, 14);
					break;
			case 2: drawClippedImage(g, (screenWidth / 2), (screenHeight / 3), spriteSheet, 16, 157, 30, 30);
					break;
			case 3: drawClippedImage(g, (screenWidth / 2), (screenHeight / 3), spriteSheet, 47, 157, 28, 30);
					break;
			case 4: drawClippedImage(g, (screenWidth / 2), (screenHeight / 3), spriteSheet, 76, 157, 39, 39);
					break;
			case 5: drawClippedImage(g, (screenWidth / 2), (screenHeight / 3), spriteSheet, 0, 197, 42, 41);
					break;
			case 6: drawClippedImage(g, (screenWidth / 2), (screenHeight / 3), spriteSheet, 43, 199, 43, 38);
					break;
			}
			effectFrame++;
			// The arrow's burst uses six images and ends after frame 7.
			if (effectFrame > 7) {
				arrowBurstActive = false;
			}
			flag = true;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Places boardRows + 1 explosion points up the fired column, one per row from 0 to boardRows,
	 * and starts the vertical blast.
	 */
	private boolean setupVerticalBlaster(int row, int col) {
		blastFrame = 0;
		resetEffectArrays();
		effectCount = 0;
		boolean flag = false;
		try {
			int j = 0;
			for (int idx = 0; idx <= boardRows; idx++) {
				effectX[idx] = col * cellWidth;
				effectY[idx] = j * cellHeight;
				effectCount++;
				j++;
			}

			columnBlasting = true;
			vertBlastFired = false;

		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Places sixteen fixed explosion points in a 4 by 4 pattern over the board and starts the
	 * clear blast.
	 */
	private boolean setupClearBlaster(int row, int col) {
		blastFrame = 0;
		resetEffectArrays();
		int idx = 0;
		effectCount = 0;
		boolean flag = false;
		try {
			effectX[idx] = 5;
			effectY[idx] = 22;
			effectCount++;
			idx++;
			effectX[idx] = 47;
			effectY[idx] = 22;
			effectCount++;
			idx++;
			effectX[idx] = 89;
			effectY[idx] = 22;
			effectCount++;
			idx++;
			effectX[idx] = 131;
			effectY[idx] = 22;
			effectCount++;
			idx++;

			effectX[idx] = 5;
			effectY[idx] = 66;
			effectCount++;
			idx++;
			effectX[idx] = 47;
			effectY[idx] = 66;
			effectCount++;
			idx++;
			effectX[idx] = 89;
			effectY[idx] = 66;
			effectCount++;
			idx++;
			effectX[idx] = 131;
			effectY[idx] = 66;
			effectCount++;
			idx++;

			effectX[idx] = 5;
			effectY[idx] = 109;
			effectCount++;
			idx++;
			effectX[idx] = 47;
			effectY[idx] = 109;
			effectCount++;
			idx++;
			effectX[idx] = 89;
			effectY[idx] = 109;
			effectCount++;
			idx++;
			effectX[idx] = 131;
			effectY[idx] = 109;
			effectCount++;
			idx++;

			effectX[idx] = 5;
			effectY[idx] = 151;
			effectCount++;
			idx++;
			effectX[idx] = 47;
			effectY[idx] = 151;
			effectCount++;
			idx++;
			effectX[idx] = 89;
			effectY[idx] = 151;
			effectCount++;
			idx++;
			effectX[idx] = 131;
			effectY[idx] = 151;
			effectCount++;
			idx++;
			clearBlasting = true;
			clearBlastFired = false;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Places points on the fired cell and on each of its four neighbours that lies inside the
	 * grid, so 3 to 5 points: a corner cell gets 3.
	 */
	private boolean setupCrossBlaster(int row, int col) {
		blastFrame = 0;
		resetEffectArrays();
		int idx = 0;
		effectCount = 0;
		boolean flag = false;
		try {
			effectX[idx] = col * cellWidth;
			effectY[idx] = row * cellHeight;
			idx++;
			effectCount++;
			if ((col - 1) >= 0) {
				effectX[idx] = (col - 1) * cellWidth;
				effectY[idx] = row * cellHeight;
				effectCount++;
				idx++;
			}
			if ((col + 1) < boardCols) {
				effectX[idx] = (col + 1) * cellWidth;
				effectY[idx] = row * cellHeight;
				effectCount++;
				idx++;
			}

			if ((row - 1) >= 0) {
				effectX[idx] = col * cellWidth;
				effectY[idx] = (row - 1) * cellHeight;
				effectCount++;
				idx++;
			}
			if ((row + 1) < boardRows) {
				effectX[idx] = col * cellWidth;
				effectY[idx] = (row + 1) * cellHeight;
				effectCount++;
				idx++;
			}
			blockBlasting = true;
			blockBlastFired = false;
		} catch (java.lang.Exception ex) {}

		return flag;
	}

	/**
	 * Places boardCols + 1 explosion points along the fired row and starts the horizontal blast.
	 */
	private boolean setupHorizontalBlaster(int row, int col) {
		blastFrame = 0;
		resetEffectArrays();
		effectCount = 0;
		boolean flag = false;
		try {
			int idx = 0;
			for (int idx2 = 0; idx2 <= boardCols; idx2++) {
				effectX[idx2] = idx * cellWidth;
				effectY[idx2] = row * cellHeight;
				effectCount++;
				idx++;
			}

			rowBlasting = true;
			horizBlastFired = false;

		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Draws the explosion frame at every point, 50 px above the point's row offset; from frame 6
	 * on the whole column is set to 0, so nothing is left to fall, and the blast ends after frame
	 * 7.
	 */
	private boolean drawVerticalBlast(Graphics g) {
		boolean flag = false;
		int i = 0;
		int yTop = 40;
		int k = 0;
		try {
			for (i = 0; i < effectCount; i++) {
				k = effectX[i] / cellWidth;
				int x = effectX[i];
				int y = effectY[i];

				if (x != -1 && y != -1) {

					switch (blastFrame) {
					case 0:
					case 1:
						drawClippedImage(g, x, screenHeight - y - yTop - 10, spriteSheet, 1,
						165, 14, 14);
						break;
					case 2: drawClippedImage(g, x, screenHeight - y - yTop - 10, spriteSheet, 16, 157, 30,
						    30);
						    break;
					case 3: drawClippedImage(g, x, screenHeight - y - yTop - 10, spriteSheet, 47, 157, 28,
						    30);
						    break;
					case 4: drawClippedImage(g, x, screenHeight - y - yTop - 10, spriteSheet, 76, 157, 39,
						    39);
						    break;
					case 5: drawClippedImage(g, x, screenHeight - y - yTop - 10, spriteSheet, 0, 197, 42,
						    41);
						    break;
					case 6: drawClippedImage(g, x, screenHeight - y - yTop - 10, spriteSheet, 43, 199, 43,
						    38);
						    break;
					}
				}
			}
			blastFrame++;
			if (blastFrame > 5) {
				for (i = 0; i < boardRows; i++) {
					board[i][k] = 0;
				}
			}
			if (blastFrame > 7) {
				columnBlasting = false;
				blastFrame = 1;
			}
			flag = true;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Draws the explosion along the row; at frame 5 the row becomes cleared cells, and when the
	 * blast ends gravity refills it from above.
	 */
	private boolean drawHorizontalBlast(Graphics g) {
		boolean flag = false;
		int i = 0;
		int yTop = 40;
		int k = 0;
		try {
			for (i = 0; i < effectCount; i++) {
				k = effectY[i] / cellHeight;
				int x = effectX[i];
				int y = effectY[i];
				if (x != -1 && y != -1) {

					switch (blastFrame) {
					case 0:
					case 1:
						drawClippedImage(g, x, screenHeight - y - yTop, spriteSheet, 1, 165,
							14, 14);
						break;
					case 2: drawClippedImage(g, x, screenHeight - y - yTop, spriteSheet, 16, 157, 30, 30);
						    break;
					case 3: drawClippedImage(g, x, screenHeight - y - yTop, spriteSheet, 47, 157, 28, 30);
						    break;
					case 4: drawClippedImage(g, x, screenHeight - y - yTop, spriteSheet, 76, 157, 39, 39);
						    break;
					case 5: drawClippedImage(g, x, screenHeight - y - yTop, spriteSheet, 0, 197, 42, 41);
						    break;
					case 6: drawClippedImage(g, x, screenHeight - y - yTop, spriteSheet, 43, 199, 43, 38);
						    break;
					}
				}
			}
			blastFrame++;
			if (blastFrame == 5) {
				for (i = 0; i < boardCols; i++) {
					board[k][i] = 7;
				}
			}
			if (blastFrame > 7) {
				rowBlasting = false;
				gravityPending = true;
				blastFrame = 1;
			}
			flag = true;
		} catch (java.lang.Exception ex) {}

		return flag;
	}

	/**
	 * Setup leaves blastFrame at 0 and there is no case 0 here, so the first call draws nothing.
	 * At frame 5 each point is turned back into a row and column (y / 10, x / 11) and cleared, and
	 * gravity follows when the blast ends.
	 */
	private boolean drawBlockBlast(Graphics g) {
		boolean flag = false;
		int i = 0;
		int yTop = 40;
		int k = 0;
		try {
			for (i = 0; i < effectCount; i++) {
				k = effectY[i] / cellHeight;
				int x = effectX[i];
				int y = effectY[i];
				if (x != -1 && y != -1) {
					switch (blastFrame) {
					case 1: drawClippedImage(g, x - 8, screenHeight - y - yTop - 10, spriteSheet, 1, 165, 14, 14);
							break;
					case 2: drawClippedImage(g, x - 8, screenHeight - y - yTop - 10, spriteSheet, 16, 157, 30, 30);
							break;
					case 3: drawClippedImage(g, x - 8, screenHeight - y - yTop - 10, spriteSheet, 47, 157, 28, 30);
							break;
					case 4: drawClippedImage(g, x - 8, screenHeight - y - yTop - 10, spriteSheet, 76, 157, 39, 39);
							break;
					case 5: drawClippedImage(g, x - 8, screenHeight - y - yTop - 10, spriteSheet, 0, 197, 42, 41);
							break;
					case 6: drawClippedImage(g, x - 8, screenHeight - y - yTop - 10, spriteSheet, 43, 199, 43, 38);
							break;
					}
				}
			}
			blastFrame++;
			if (blastFrame == 5) {
				for (i = 0; i < effectCount; i++) {
					int x = effectX[i];
					int y = effectY[i];
					board[y / cellHeight][x / cellWidth] = 7;
				}
			}
			if (blastFrame > 7) {
				blockBlasting = false;
				gravityPending = true;
				blastFrame = 1;
			}
			flag = true;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Draws every point without the -1 check, empties the whole board at frame 5 and ends after
	 * frame 7.
	 */
	private boolean drawClearBlast(Graphics g) {
		boolean flag = false;
		int i = 0;
		int yTop = 40;
		int j = 0, k = 0;
		try {
			for (i = 0; i < effectCount; i++) {
				k = effectY[i] / cellHeight;
				int x = effectX[i];
				int y = effectY[i];
				switch (blastFrame) {
				case 1: drawClippedImage(g, x, screenHeight - y - yTop - 10, spriteSheet, 1, 165, 14, 14);
						break;
				case 2: drawClippedImage(g, x, screenHeight - y - yTop - 10, spriteSheet, 16, 157, 30, 30);
						break;
				case 3: drawClippedImage(g, x, screenHeight - y - yTop - 10, spriteSheet, 47, 157, 28, 30);
						break;
				case 4: drawClippedImage(g, x - 5, screenHeight - y - yTop - 10, spriteSheet, 76, 157, 39, 39);
						break;
				case 5: drawClippedImage(g, x - 5, screenHeight - y - yTop - 10, spriteSheet, 0, 197, 42, 41);
						break;
				case 6: drawClippedImage(g, x - 5, screenHeight - y - yTop - 10, spriteSheet, 43, 199, 43, 38);
						break;
				}
			}
			blastFrame++;
			if (blastFrame == 5) {
				for (i = 0; i < boardRows; i++) {
					for (j = 0; j < boardCols; j++) {
						board[i][j] = 0;
					}
				}
			}
			if (blastFrame > 7) {
				clearBlasting = false;
				blastFrame = 1;
			}
			flag = true;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	// Draws the part of the next row that has already appeared
	private boolean drawIncomingRow(Graphics g) {
		boolean flag = false;
		try {

			int i = 0;
			// The incoming row sits at screenHeight - 16, just below the bottom board row at
			// screenHeight - 27, and shows its first tickCount cells from the left.
			rowY = screenHeight - 16;
			incomingX = 5;

			for (i = 0; i < tickCount; i++) {
				switch (incomingRow[i]) {

				case 1:
					drawClippedImage(g, incomingX, rowY, spriteSheet, 0, 0, 12, 10);
					break;
				case 2:
					drawClippedImage(g, incomingX, rowY, spriteSheet, 60, 0, 12, 10);
					break;
				case 3:
					drawClippedImage(g, incomingX, rowY, spriteSheet, 48, 0, 12, 10);
					break;
				case 4:
					drawClippedImage(g, incomingX, rowY, spriteSheet, 36, 0, 12, 10);
					break;
				case 50: drawClippedImage(g, incomingX, rowY, spriteSheet, 100, 11, 11, 10);
						 break;
				case 51: drawClippedImage(g, incomingX, rowY, spriteSheet, 88, 11, 11, 10);
						 break;
				case 52: drawClippedImage(g, incomingX, rowY, spriteSheet, 108, 0, 11, 10);
						 break;
				case 53: drawClippedImage(g, incomingX, rowY, spriteSheet, 96, 0, 11, 10);
						 break;
				case 80: drawClippedImage(g, incomingX, rowY, spriteSheet, 12, 0, 11, 10);
						 break;
				}
				incomingX += cellWidth;
			}

			flag = true;
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * The unsigned shift makes the value non-negative before the modulo, so randomInt(1, 4)
	 * returns 1 plus a remainder from 0 to 3.
	 */
	private int randomInt(int min, int max) {
		return min + (Math.abs(randomSource.nextInt() >>> 1) % (max - min + 1));
	}

	/**
	 * Walks the figure 5 px every second frame from x = 8 towards the figure standing at
	 * screenWidth - 36, stopping at 58 after 10 steps, then plays the meeting frames, one every 10
	 * frames, and holds the last one.
	 */
	private boolean drawLevel1Animation(Graphics g) {
		boolean flag = false;
		try {
			g.drawImage(animationSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawClippedImage(g, 12, 1, messageSheet, 0, 0, 107, 25);

			if (introPlaying) {
				drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 67, 76, 32, 70);
				switch (characterFrame) {
				case 1: // walking
						 drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 0, 0, 36, 73);
						 break;
				case 2: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 37, 0, 30, 74);
						break;
				case 3: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 68, 0, 39, 74);
						break;
				case 4: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 108, 0, 28, 74);
						break;
				case 5: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 137, 0, 32, 74);
						break;
				default:
						 drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 0, 0, 36, 73);
						 characterFrame = 1;
						 break;
				}
				characterTimer++;
				if (characterTimer >= 2) {
					characterFrame++;
					characterX += 5;
					characterTimer = 0;
				}
				if (characterX >= 55) { // walker has reached its place
					introPlaying = false;
					characterX += 5;
					characterFrame = 1;
				}
			} else {
				switch (characterFrame) {
				case 1:
						drawClippedImage(g, characterX + 15, screenHeight - 65, characterStrip, 205, 96, 16, 13);
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 170,
						0, 32, 74);
						drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 67, 76, 32, 70);
						break;
				case 2: drawClippedImage(g, characterX + 25, screenHeight - 66, characterStrip, 205, 96, 16, 13);
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 203, 0, 37, 74);
						drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 67, 76, 32, 70);
						break;
				case 3: drawClippedImage(g, characterX + 23, screenHeight - 63, characterStrip, 205, 96, 16, 13);
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 203, 0, 37, 74);
						drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 136, 76, 32, 70);
						break;
				default: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 170, 0, 32, 74);
						 drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 169, 76, 35, 70);
						 drawClippedImage(g, (screenWidth - 36), screenHeight - 64, characterStrip, 205, 96, 16, 13);
						 break;
				}
				characterTimer++;
				if (characterTimer >= 10) {
					characterFrame++;
					characterTimer = 0;
				}
			}
			flag = true;
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Same walk and meeting as the level-1 animation with a different prop sprite; the walk also
	 * stops at x = 58.
	 */
	private boolean drawLevel2Animation(Graphics g) {
		boolean flag = false;
		try {
			g.drawImage(animationSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawClippedImage(g, 12, 1, messageSheet, 0, 0, 107, 25);
			if (introPlaying) {
				drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 67, 76, 32,
				70);
				switch (characterFrame) {
				case 1: // walking
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 0, 0, 36, 73);
						break;
				case 2: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 37, 0, 30, 74);
						break;
				case 3: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 68, 0, 39, 74);
						break;
				case 4: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 108, 0, 28, 74);
						break;
				case 5: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 137, 0, 32, 74);
						break;
				default:
						 drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 0, 0, 36, 73);
						 characterFrame = 1;
						 break;
				}
				characterTimer++;
				if (characterTimer >= 2) {
					characterFrame++;
					characterX += 5;
					characterTimer = 0;
				}
				if (characterX >= 56) { // walker has reached its place
					introPlaying = false;
					characterX += 5;
					characterFrame = 1;
				}
			} else {
				switch (characterFrame) {
				case 1:
						drawClippedImage(g, characterX + 15, screenHeight - 70, characterStrip, 217, 113,
							16, 17);
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 170,
						0, 32, 74);
						drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 67,
						76, 32, 70);
						break;
				case 2: drawClippedImage(g, characterX + 22, screenHeight - 70, characterStrip, 217, 113,
							16, 17);
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 203, 0, 37,
						74);
						drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 67, 76,
						32, 70);
						break;
				case 3: drawClippedImage(g, characterX + 23, screenHeight - 68, characterStrip, 217, 113,
						16, 17);
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 203, 0, 37,
						74);
						drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 136, 76,
						32, 70);
						break;
				default: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 170, 0, 32,
						74);
						 drawClippedImage(g, (screenWidth - 36), screenHeight - 90,
						characterStrip, 169, 76, 35, 70);
						 drawClippedImage(g, (screenWidth - 36), screenHeight - 64, characterStrip, 217, 113, 16,
						17);
						 break;
				}
				characterTimer++;
				if (characterTimer >= 10) {
					characterFrame++;
					characterTimer = 0;
				}
			}
			flag = true;
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Same walk and meeting sequence with a third prop sprite; the walk stops at x = 58.
	 */
	private boolean drawLevel3Animation(Graphics g) {
		boolean flag = false;
		try {
			g.drawImage(animationSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawClippedImage(g, 12, 1, messageSheet, 0, 0, 107, 25);
			if (introPlaying) {
				drawClippedImage(g, (screenWidth - 36), screenHeight - 90,
				characterStrip, 67, 76, 32, 70);
				switch (characterFrame) {
				case 1: // walking
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 0, 0, 36, 73);
						break;
				case 2: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 37, 0, 30, 74);
						break;
				case 3: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 68, 0, 39, 74);
						break;
				case 4: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 108, 0, 28, 74);
						break;
				case 5: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 137, 0, 32, 74);
						break;
				default:
						 drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 0, 0, 36, 73);
						 characterFrame = 1;
						 break;
				}
				characterTimer++;
				if (characterTimer >= 2) {
					characterFrame++;
					characterX += 5;
					characterTimer = 0;
				}
				if (characterX >= 55) { // walker has reached its place
					introPlaying = false;
					characterX += 5;
					characterFrame = 1;
				}
			} else {
				switch (characterFrame) {
				case 1: drawClippedImage(g, characterX + 25, screenHeight - 70, characterStrip, 205, 110, 11,
							20);
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 170,
						0, 32, 74);
						drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 67, 76,
						32, 70);
						break;
				case 2: drawClippedImage(g, characterX + 30, screenHeight - 70, characterStrip, 205, 110, 11,
						20);
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 203, 0, 37,
						74);
						drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 67, 76,
						32, 70);
						break;
				case 3: drawClippedImage(g, characterX + 27, screenHeight - 68, characterStrip, 205, 110, 11,
						20);
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 203, 0, 37,
						74);
						drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 136, 76,
						32, 70);
						break;
				default: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 170, 0, 32,
						74);
						 drawClippedImage(g, (screenWidth - 36), screenHeight - 90,
						characterStrip, 169, 76, 35, 70);
						 drawClippedImage(g, (screenWidth - 36), screenHeight - 64, characterStrip, 205, 110, 11,
						20);
						 break;
				}
				characterTimer++;
				if (characterTimer >= 10) {
					characterFrame++;
					characterTimer = 0;
				}
			}
			flag = true;
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Same sequence with a fourth prop sprite; the walk stops sooner, at x = 48 after 8 steps.
	 */
	private boolean drawLevel4Animation(Graphics g) {
		boolean flag = false;
		try {
			g.drawImage(animationSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawClippedImage(g, 12, 1, messageSheet, 0, 0, 107,
			25);
			if (introPlaying) {
				drawClippedImage(g, (screenWidth - 36), screenHeight - 90,
				characterStrip, 67, 76, 32, 70);
				switch (characterFrame) {
				case 1: // walking
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 0, 0, 36, 73);
						break;
				case 2: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 37, 0, 30, 74);
						break;
				case 3: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 68, 0, 39, 74);
						break;
				case 4: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 108, 0, 28, 74);
						break;
				case 5: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 137, 0, 32, 74);
						break;
				default:
						 drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 0, 0, 36, 73);
						 characterFrame = 1;
						 break;
				}
				characterTimer++;
				if (characterTimer >= 2) {
					characterFrame++;
					characterX += 5;
					characterTimer = 0;
				}
				if (characterX >= 48) { // walker has reached its place
					introPlaying = false;
					characterX += 5;
					characterFrame = 1;
				}
			} else {
				switch (characterFrame) {
				case 1:
						drawClippedImage(g, characterX + 15, screenHeight - 70, characterStrip, 205, 74,
							23, 22);
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 170,
						0, 32, 74);
						drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 67, 76, 32, 70);
						break;
				case 2: drawClippedImage(g, characterX + 25, screenHeight - 70, characterStrip, 205, 74, 23,
							22);
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 203, 0, 37, 74);
						drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 67, 76, 32, 70);
						break;
				case 3: drawClippedImage(g, characterX + 23, screenHeight - 68, characterStrip, 205, 74, 23,
							22);
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 203, 0, 37, 74);
						drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 136, 76, 32, 70);
						break;
				default: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 170, 0, 32, 74);
						 drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 169, 76, 35, 70);
						 drawClippedImage(g, (screenWidth - 36), screenHeight - 64, characterStrip, 205, 74, 23, 22);
						 break;
				}
				characterTimer++;
				if (characterTimer >= 10) {
					characterFrame++;
					characterTimer = 0;
				}
			}
			flag = true;
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}
		return flag;

	}

	/**
	 * The walk goes further, to x = 78 after 14 steps; the meeting frames use other sprites, and
	 * from the third frame on hearts blink over the scene.
	 */
	private boolean drawLevel5Animation(Graphics g) {
		boolean flag = false;
		try {
			g.drawImage(animationSheet, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawClippedImage(g, 12, 1, messageSheet, 0, 0, 107,
			25);
			if (introPlaying) {
				drawClippedImage(g, (screenWidth - 36), screenHeight - 90, characterStrip, 67, 76, 32, 70);
				switch (characterFrame) {
				case 1: // walking
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 0, 0, 36, 73);
						break;
				case 2: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 37, 0, 30, 74);
						break;
				case 3: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 68, 0, 39, 74);
						break;
				case 4: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 108, 0, 28, 74);
						break;
				case 5: drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 137, 0, 32, 74);
						break;
				default:
						 drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 0, 0, 36,
						73);
						 characterFrame = 1;
						 break;
				}
				characterTimer++;
				if (characterTimer >= 2) {
					characterFrame++;
					characterX += 5;
					characterTimer = 0;
				}
				if (characterX >= 75) { // walker has reached its place
					introPlaying = false;
					characterX += 5;
					characterFrame = 1;
				}
			} else {
				switch (characterFrame) {
				case 1:
						drawClippedImage(g, (screenWidth - 36), screenHeight - 95, characterStrip, 67, 76, 32, 70);
						drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 0, 74, 33, 72);
						break;
				case 2: drawClippedImage(g, (screenWidth - 36), screenHeight - 95, characterStrip, 67, 76, 32, 70);
						drawClippedImage(g, characterX + 4, screenHeight - 95, characterStrip, 34, 74, 33, 72);
						break;
				case 3: drawClippedImage(g, (screenWidth - 36), screenHeight - 95, characterStrip, 67, 76, 32, 70);
						drawClippedImage(g, characterX + 4, screenHeight - 95, characterStrip, 34, 74, 33, 72);
						heartsRevealed = true;
						break;
				default: drawClippedImage(g, (screenWidth - 36), screenHeight - 95, characterStrip, 67, 76, 32, 70);
						 drawClippedImage(g, characterX, screenHeight - 95, characterStrip, 0, 74, 33, 72);
						 break;
				}
				characterTimer++;
				if (characterTimer >= 10) {
					characterFrame++;
					characterTimer = 0;
				}

				// Hearts blink on every other frame
				if (heartsRevealed) {
					if (blinkState) {
						drawClippedImage(g, 10, 10, spriteSheet, 0, 0, 11, 10);
						drawClippedImage(g, 40, 20, spriteSheet, 0, 0, 11, 10);
						drawClippedImage(g, 100, 25, spriteSheet, 0, 0, 11, 10);
						drawClippedImage(g, 20, 40, spriteSheet, 0, 0, 11, 10);
						drawClippedImage(g, 50, 70, spriteSheet, 0, 0, 11, 10);
						drawClippedImage(g, 90, 20, spriteSheet, 0, 0, 11, 10);
						drawClippedImage(g, 150, 80, spriteSheet, 0, 0, 11, 10);
						blinkState = false;
					} else {
						blinkState = true;
					}
				}
			}
			flag = true;
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Loops five frames of the driving scene, each held for three calls, and shifts the background
	 * 3 px up on frames 2 and 4; the Ok soft key leads back to the menu.
	 */
	private boolean drawGameWin(Graphics g) {
		boolean flag = false;
		try {
			switch (characterFrame) {
			case 1: g.drawImage(gameWinImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					drawClippedImage(g, 17, screenHeight - 111, messageSheet, 0, 26, 93,
					26);
					drawClippedImage(g, 11, screenHeight - 72, drivingStrip, 0, 87, 48, 60);
					drawClippedImage(g, 66, screenHeight - 70, drivingStrip, 49, 90, 46, 57);
					drawClippedImage(g, 11, screenHeight - 28, drivingStrip, 96, 87, 47, 16);
					drawClippedImage(g, 0, screenHeight - 82, drivingStrip, 0, 0, 127, 85);
					break;
			case 2: g.drawImage(gameWinImage, 0, -3, Graphics.TOP | Graphics.LEFT);
					drawClippedImage(g, 17, screenHeight - 111, messageSheet, 0, 26, 93,
					26);
					drawClippedImage(g, 11, screenHeight - 70, drivingStrip, 0, 87, 48, 60);
					drawClippedImage(g, 66, screenHeight - 68, drivingStrip, 49, 90, 46, 57);
					drawClippedImage(g, 10, screenHeight - 27, drivingStrip, 96, 105, 47, 22);
					drawClippedImage(g, 0, screenHeight - 80, drivingStrip, 0, 0, 127, 85);
					break;
			case 3: g.drawImage(gameWinImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					drawClippedImage(g, 17, screenHeight - 111, messageSheet, 0, 26, 93,
					26);
					drawClippedImage(g, 11, screenHeight - 72, drivingStrip, 0, 87, 48, 60);
					drawClippedImage(g, 66, screenHeight - 70, drivingStrip, 49, 90, 46, 57);
					drawClippedImage(g, 11, screenHeight - 29, drivingStrip, 96, 129, 46, 22);
					drawClippedImage(g, 0, screenHeight - 82, drivingStrip, 0, 0, 127, 85);
					break;
			case 4: g.drawImage(gameWinImage, 0, -3, Graphics.TOP | Graphics.LEFT);
					drawClippedImage(g, 17, screenHeight - 111, messageSheet, 0, 26, 93,
					26);
					drawClippedImage(g, 11, screenHeight - 70, drivingStrip, 0, 87, 48, 60);
					drawClippedImage(g, 66, screenHeight - 68, drivingStrip, 49, 90, 46, 57);
					drawClippedImage(g, 27, screenHeight - 42, drivingStrip, 1, 148, 14, 8);
					drawClippedImage(g, 11, screenHeight - 26, drivingStrip, 96, 87, 47, 16);
					drawClippedImage(g, 0, screenHeight - 80, drivingStrip, 0, 0, 127, 85);
					break;
			default: g.drawImage(gameWinImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					 drawClippedImage(g, 17, screenHeight - 111, messageSheet, 0, 26, 93,
					26);
					 drawClippedImage(g, 11, screenHeight - 72, drivingStrip, 0, 87, 48, 60);
					 drawClippedImage(g, 66, screenHeight - 70, drivingStrip, 49, 90, 46, 57);
					 drawClippedImage(g, 80, screenHeight - 48, drivingStrip, 16, 148, 15, 9);
					 drawClippedImage(g, 11, screenHeight - 29, drivingStrip, 96, 129, 46, 22);
					 drawClippedImage(g, 0, screenHeight - 82, drivingStrip, 0, 0, 127, 85);
					 break;
			}
			characterTimer++;
			if (characterTimer >= 3) {
				characterFrame++;
				characterTimer = 0;
			}
			if (characterFrame >= 6) {
				characterFrame = 1;
			}

			g.setColor(184, 76, 104);
			g.fillRect(screenWidth - 13 - 2, screenHeight - 7 - 1, 13, 7);
			drawCharText(g, "Ok".toCharArray(), screenWidth - 12 - 2, screenHeight - 7 - 1);
			hideMenu = false;
			menuIndex = 1;
			flag = true;
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Shows the first pending power-up in the order vertical, horizontal, block, clear, and
	 * nothing while Cupid's hint is up; drawGameScreen calls it once for each pending type, so the
	 * same banner can be drawn more than once per frame.
	 */
	private boolean drawPowerUpBanner(Graphics g) {
		int txtY = 10;
		boolean flag = false;
		try {
			txtY = (screenHeight / 2) - 20;

			if (vertBlastPending == true && vertBlastHint == false) {
				drawClippedImage(g, 5, txtY, messageScreenImage, 0, 45, 120, 44);
				drawCenteredText("Vertical Blaster ", (screenHeight / 2) - 5, g);
				drawCenteredText(" PowerUp", (screenHeight / 2) + 8, g);
			} else if (horizBlastPending == true && vertBlastHint == false) {
				drawClippedImage(g, 5, txtY, messageScreenImage, 0, 45, 120, 44);
				drawCenteredText("Horizontal Blaster ", (screenHeight / 2) - 5, g);
				drawCenteredText(" PowerUp ", (screenHeight / 2) + 8, g);
			} else if (blockBlastPending == true && vertBlastHint == false) {
				drawClippedImage(g, 5, txtY, messageScreenImage, 0, 90, 120, 44);
				drawCenteredText("BlockBlaster ", (screenHeight / 2) - 5, g);
				drawCenteredText(" PowerUp ", (screenHeight / 2) + 8, g);
			} else if (clearBlastPending == true && vertBlastHint == false) {
				drawClippedImage(g, 5, txtY, messageScreenImage, 0, 0, 120, 44);
				drawCenteredText("ClearBlaster  ", (screenHeight / 2) - 5, g);
				drawCenteredText(" PowerUp ", (screenHeight / 2) + 8, g);
			}
			flag = true;
		} catch (java.lang.Exception ex) {
			ex.printStackTrace();
		}
		return flag;
	}

	/**
	 * Tells the player that Cupid's arrow removes the colour they pick.
	 */
	private boolean drawHintBanner(Graphics g) {
		int txtY = 10;
		boolean flag = false;
		try {
			txtY = (screenHeight / 2) - 20;
			drawClippedImage(g, 5, txtY, messageScreenImage, 0, 45, 120, 44);
			drawCenteredText("YOU CAN HIT THE  ", (screenHeight / 2) - 10, g);
			drawCenteredText("ARROW TO THE COLOUR", (screenHeight / 2), g);
			drawCenteredText("YOU WANT TO REMOVE", (screenHeight / 2) + 10, g);
			flag = true;
		} catch (java.lang.Exception ex) {}
		return flag;
	}

	/**
	 * Shown when a save is loaded with level 0.
	 */
	public boolean drawNoGameMessage(Graphics g) {
		boolean flag = false;
		try {
			drawCenteredText("No game available", (screenHeight / 2) - 10, g);
			drawCenteredText("to load.", (screenHeight / 2) + 5, g);
			flag = true;
		} catch (java.lang.Exception ex) {
			handleError("Error in displayNotLoad : " + ex, false);
		}
		return flag;
	}
}
