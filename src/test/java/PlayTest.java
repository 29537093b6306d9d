/*
 * Plays through the core of a game: the story pages into play, cursor moves, breaking groups, the
 * row push, power-ups, Cupid's arrow and pause. Each test starts in play on level 1 and often lays
 * out a known board with GameHost.checkerBoard, where no two neighbours match. It sets cells to
 * colours 1 to 4 or to power-up values 50 to 53, and places the cursor in powerBoard. After key
 * presses and frames it compares the board with a copy taken before. Row 0 is the bottom of the
 * board, where pushed rows enter, and higher rows move up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

// Jobs 3 to 6 and 16: a new game into play, the board, power-ups, Cupid and pause; then the rules
// that they rest on
public class PlayTest {

	@Before
	public void inPlay() throws Exception {
		GameHost.startAtMenu();
		GameHost.newGame();
	}

	private static byte[][] board() {
		return GameHost.grid("board");
	}

	private static byte[][] copy() throws Exception {
		// The snapshot is taken on the event thread so that no frame changes the board partway;
		// only the first 11 columns of each of the 9 rows are kept.
		byte[][] copy = new byte[9][];
		GameHost.onGameThread(() -> {
			for (int i = 0; i < 9; i++) {
				copy[i] = new byte[11];
				System.arraycopy(board()[i], 0, copy[i], 0, 11);
			}
		});
		return copy;
	}

	/**
	 * The cursor is the cell holding 20 in powerBoard; the scan starts at row 0 and returns the
	 * first one found as {row, column}, or null when no cell holds 20.
	 */
	private static int[] cursor() {
		byte[][] power = GameHost.grid("powerBoard");
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 11; j++) {
				if (power[i][j] == 20) {
					return new int[] {i, j};
				}
			}
		}
		return null;
	}

	// Fire, then the frames of the blast and of the falling hearts
	private static void fire() throws Exception {
		GameHost.press("5");
		// Waits for all four blast flags to clear, then 700 ms for hearts to fall, then one more
		// frame.
		GameHost.waitFor(() -> !GameHost.flag("columnBlasting") && !GameHost.flag("rowBlasting")
				&& !GameHost.flag("blockBlasting") && !GameHost.flag("clearBlasting"), 3000);
		Thread.sleep(700);
		GameHost.onGameThread(() -> {});
	}

	@Test
	public void newGameTurnsTheStoryPagesThenLoadsIntoPlay() throws Exception {
		// Back at the menu with menuIndex 1, SELECT opens the story on page 1, state 13.
		GameHost.startAtMenu();
		GameHost.press("SELECT");
		assertEquals(13, GameHost.num("screenState"));
		assertEquals(1, GameHost.num("storyPage"));
		// Three DOWN presses from page 1 stop at page 3, so the story ends there; UP goes back to
		// page 2.
		GameHost.press("DOWN");
		GameHost.press("DOWN");
		GameHost.press("DOWN");
		assertEquals(3, GameHost.num("storyPage"));
		GameHost.press("UP");
		assertEquals(2, GameHost.num("storyPage"));
		// SOFT2 skips to loading, state 9, which becomes play, state 10, once newLevelFlag clears.
		GameHost.press("SOFT2");
		assertEquals(9, GameHost.num("screenState"));
		GameHost.waitFor(() -> GameHost.num("screenState") == 10 && !GameHost.flag("newLevelFlag"), 5000);
		assertEquals(1, GameHost.num("level"));
		// In column 0, level 1 starts with a colour 1 to 4 in row 3 and row 4 empty, and the
		// cursor at row 5, column 5.
		assertTrue(board()[3][0] >= 1 && board()[3][0] <= 4);
		assertEquals(0, board()[4][0]);
		assertArrayEquals(new int[] {5, 5}, cursor());
	}

	@Test
	public void cursorMovesAndFireBreaksAGroupThatTheHeartsAboveFallInto() throws Exception {
		GameHost.onGameThread(() -> {
			GameHost.checkerBoard(5, 5);
			board()[0][0] = board()[0][1] = board()[0][2] = 3;
		});
		// LEFT lowers the column and UP raises the row.
		GameHost.press("LEFT");
		assertArrayEquals(new int[] {5, 4}, cursor());
		GameHost.press("UP");
		assertArrayEquals(new int[] {6, 4}, cursor());
		// The held key moves twice, once for the press and once for the repeat: column 4 to 6.
		GameHost.hold("RIGHT");
		assertArrayEquals(new int[] {6, 6}, cursor());
		// Six DOWN presses take row 6 to 0, and the seventh wraps to row 7.
		GameHost.press("DOWN");
		GameHost.press("DOWN");
		GameHost.press("DOWN");
		GameHost.press("DOWN");
		GameHost.press("DOWN");
		GameHost.press("DOWN");
		GameHost.press("DOWN");
		assertArrayEquals(new int[] {7, 6}, cursor());
		GameHost.onGameThread(() -> GameHost.checkerBoard(0, 1));
		// The cursor sits on the middle 3 of a three-heart group on the bottom row.
		GameHost.onGameThread(() -> board()[0][0] = board()[0][1] = board()[0][2] = 3);
		byte[][] before = copy();
		fire();
		// In columns 0 to 2 every row drops by one, row 1 into row 0 and row 7 into row 6, and row
		// 7 is left holding 7; column 3 is untouched.
		for (int j = 0; j < 3; j++) {
			assertEquals(before[1][j], board()[0][j]);
			assertEquals(before[7][j], board()[6][j]);
			assertEquals(7, board()[7][j]);
		}
		assertEquals(before[0][3], board()[0][3]);
		// One push clears one more line, so the count still to clear falls by one.
		int lines = GameHost.num("linesToClear") - GameHost.num("linesCleared");
		GameHost.push();
		assertEquals(lines - 1, GameHost.num("linesToClear") - GameHost.num("linesCleared"));
	}

	@Test
	public void powerUpShowsItsBannerZeroSkipsItAndFireSetsItOff() throws Exception {
		GameHost.onGameThread(() -> {
			GameHost.checkerBoard(5, 5);
			byte[] incoming = (byte[]) GameHost.get("incomingRow");
			// The incoming row alternates two colours with 50 in column 3; after the push it sits
			// in row 0 and sets vertBlastPending.
			for (int j = 0; j < 11; j++) {
				incoming[j] = (byte) (1 + (j + 1) % 2);
			}
			incoming[3] = 50;
		});
		GameHost.push();
		assertEquals(50, board()[0][3]);
		assertTrue(GameHost.flag("vertBlastPending"));
		// While the banner is up LEFT leaves the cursor where it was; 0 dismisses the banner.
		GameHost.press("LEFT");
		assertArrayEquals(new int[] {5, 5}, cursor());
		GameHost.press("0");
		assertFalse(GameHost.flag("vertBlastPending"));
		// A lone heart fired first, and a group of its colour far from the power-up
		GameHost.onGameThread(() -> board()[0][0] = board()[0][1] = board()[0][2] = board()[5][5]);
		// Fires at the lone heart at (5, 5).
		GameHost.press("5");
		GameHost.onGameThread(() -> {
			// Moves the cursor onto the power-up at (0, 3).
			GameHost.grid("powerBoard")[5][5] = 0;
			GameHost.grid("powerBoard")[0][3] = 20;
		});
		byte[][] before = copy();
		fire();
		// Column 3 is emptied in all eight rows, column 4 keeps every heart, and the group of the
		// colour fired earlier stays whole.
		for (int i = 0; i < 8; i++) {
			assertEquals(0, board()[i][3]);
			assertEquals(before[i][4], board()[i][4]);
		}
		assertArrayEquals(java.util.Arrays.copyOf(before[0], 3), java.util.Arrays.copyOf(board()[0], 3));
	}

	@Test
	public void cupidsArrowRemovesEveryHeartOfTheStarsColour() throws Exception {
		// Four rows of a four-colour diagonal and five lines left: the push leaves four to clear,
		// and with that Cupid comes into play.
		GameHost.onGameThread(() -> {
			GameHost.checkerBoard(5, 5);
			byte[] incoming = (byte[]) GameHost.get("incomingRow");
			for (int j = 0; j < 11; j++) {
				incoming[j] = (byte) (1 + (j + 3) % 4);
				for (int i = 0; i < 8; i++) {
					board()[i][j] = (byte) (i < 4 ? 1 + (i + j) % 4 : 0);
				}
			}
			GameHost.set("linesCleared", GameHost.num("linesToClear") - 5);
		});
		GameHost.push();
		assertTrue(GameHost.flag("cupidInPlay"));
		// Cupid takes over 2 s, and under 6 s, to come down; on arrival he shows the
		// vertical-blast hint.
		long descent = System.currentTimeMillis();
		GameHost.waitFor(() -> GameHost.flag("cupidArrived"), 6000);
		assertTrue(System.currentTimeMillis() - descent > 2000);
		assertTrue(GameHost.flag("vertBlastHint"));
		// 0 dismisses the hint, 5 fires the arrow, and the wait ends when cupidInPlay clears.
		GameHost.press("0");
		GameHost.press("5");
		GameHost.waitFor(() -> !GameHost.flag("cupidInPlay"), 3000);
		Thread.sleep(700);
		GameHost.onGameThread(() -> {});
		// blastType holds the star's colour; no cell keeps that colour, yet over 30 hearts of the
		// rest stay out of the 55 in play.
		int colour = GameHost.num("blastType");
		int left = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 11; j++) {
				assertTrue(board()[i][j] != colour);
				left += board()[i][j] >= 1 && board()[i][j] <= 4 ? 1 : 0;
			}
		}
		assertTrue(colour >= 1 && colour <= 4 && left > 30);
	}

	@Test
	public void pauseByKeyOrByLosingTheScreenKeepsTheCountdown() throws Exception {
		// With lastTickTime 10 s back, half of the 20 s to a push is gone.
		GameHost.onGameThread(() -> GameHost.set("lastTickTime", System.currentTimeMillis() - 10000));
		Thread.sleep(200);
		GameHost.press("SOFT2");
		assertEquals(6, GameHost.num("screenState"));
		// The pause menu wraps: UP from its starting entry gives 7 and DOWN gives 0.
		GameHost.press("UP");
		assertEquals(7, GameHost.num("menuIndex"));
		GameHost.press("DOWN");
		assertEquals(0, GameHost.num("menuIndex"));
		// The 1.5 s paused must not count: 19 to 20 ticksLeft for the 10 s still to go fits two
		// ticks a second.
		Thread.sleep(1500);
		GameHost.press("SOFT1");
		assertEquals(10, GameHost.num("screenState"));
		Thread.sleep(200);
		GameHost.onGameThread(() -> {});
		assertTrue(GameHost.num("ticksLeft") >= 19 && GameHost.num("ticksLeft") <= 20);

		GameHost.onGameThread(() -> GameHost.set("lastTickTime", System.currentTimeMillis() - 5000));
		Thread.sleep(200);
		// Showing another Form takes the canvas off screen, and that alone pauses play as state 6.
		GameHost.onGameThread(() -> GameHost.game.display.setCurrent(new Form("Call")));
		GameHost.waitFor(() -> GameHost.num("screenState") == 6, 2000);
		Thread.sleep(1500);
		GameHost.onGameThread(() -> GameHost.game.display.setCurrent(GameHost.canvas));
		GameHost.waitFor(() -> GameHost.current() == GameHost.canvas, 2000);
		GameHost.press("SOFT1");
		assertEquals(10, GameHost.num("screenState"));
		Thread.sleep(200);
		GameHost.onGameThread(() -> {});
		// Here 5 s had gone, so 29 to 30 ticks remain.
		assertTrue(GameHost.num("ticksLeft") >= 29 && GameHost.num("ticksLeft") <= 30);
	}

	@Test
	public void aGroupOfTwoStaysAndAColumnOfThreeBreaks() throws Exception {
		GameHost.onGameThread(() -> {
			// A pair of 4s under the cursor is too small a group: firing leaves the board
			// unchanged.
			GameHost.checkerBoard(0, 8);
			board()[0][8] = board()[0][9] = 4;
			board()[2][5] = board()[3][5] = board()[4][5] = 3;
		});
		byte[][] before = copy();
		fire();
		assertArrayEquals(before, copy());
		// A column of three 3s in rows 2 to 4 breaks: rows 5 to 7 fall by three, row 5 then holds
		// 7, and row 1 stays.
		GameHost.onGameThread(() -> {
			GameHost.grid("powerBoard")[0][8] = 0;
			GameHost.grid("powerBoard")[3][5] = 20;
		});
		fire();
		assertEquals(before[5][5], board()[2][5]);
		assertEquals(before[7][5], board()[4][5]);
		assertEquals(7, board()[5][5]);
		assertEquals(before[1][5], board()[1][5]);
	}

	@Test
	public void aPushBringsInTheIncomingRowAndTwoRowsFromLevelFive() throws Exception {
		byte[] incoming = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3};
		byte[] next = {4, 3, 2, 1, 4, 3, 2, 1, 4, 3, 2};
		GameHost.onGameThread(() -> {
			GameHost.checkerBoard(5, 5);
			// Rows 2 to 7 become empty arrays, so only rows 0 and 1 hold hearts; only their first
			// 11 columns are copied.
			for (int i = 2; i < 8; i++) {
				board()[i] = new byte[40];
			}
			System.arraycopy(incoming, 0, (byte[]) GameHost.get("incomingRow"), 0, 11);
		});
		byte[][] before = copy();
		// A push moves each row up one and puts the incoming row in row 0.
		GameHost.push();
		byte[][] after = copy();
		assertArrayEquals(incoming, after[0]);
		assertArrayEquals(before[0], after[1]);
		assertArrayEquals(before[1], after[2]);
		Thread.sleep(200);
		// Pause, set level 5, resume.
		GameHost.press("SOFT2");
		GameHost.onGameThread(() -> GameHost.set("level", 5));
		GameHost.press("SOFT1");
		GameHost.onGameThread(() -> {
			GameHost.set("tickCount", 5);
			System.arraycopy(incoming, 0, (byte[]) GameHost.get("incomingRow"), 0, 11);
			System.arraycopy(next, 0, (byte[]) GameHost.get("incomingRowNext"), 0, 11);
		});
		// From level 5 a push brings two rows: incomingRowNext into row 0 and incomingRow into row
		// 1, each older row moving up two.
		GameHost.push();
		byte[][] last = copy();
		assertArrayEquals(next, last[0]);
		assertArrayEquals(incoming, last[1]);
		assertArrayEquals(after[0], last[2]);
		assertArrayEquals(after[2], last[4]);
	}

	@Test
	public void horizontalBlockAndClearBlastersEmptyTheirCells() throws Exception {
		GameHost.onGameThread(() -> {
			// 51 at the cursor clears all 11 columns of row 3; the rows above fall by one and row
			// 7 ends as 7.
			GameHost.checkerBoard(3, 4);
			board()[3][4] = 51;
		});
		byte[][] before = copy();
		fire();
		for (int j = 0; j < 11; j++) {
			assertEquals(before[4][j], board()[3][j]);
			assertEquals(7, board()[7][j]);
		}

		GameHost.onGameThread(() -> {
			// 52 clears the cursor cell and its four neighbours: column 4 loses rows 2 to 4 and
			// falls by three, columns 3 and 5 lose row 3, and column 6 and row 1 stay.
			GameHost.checkerBoard(3, 4);
			board()[3][4] = 52;
		});
		before = copy();
		fire();
		assertEquals(before[5][4], board()[2][4]);
		assertEquals(before[4][3], board()[3][3]);
		assertEquals(before[4][5], board()[3][5]);
		assertEquals(before[3][6], board()[3][6]);
		assertEquals(before[1][4], board()[1][4]);

		GameHost.onGameThread(() -> {
			GameHost.checkerBoard(3, 4);
			// 53 leaves rows 0 to 7 empty in all 11 columns.
			board()[3][4] = 53;
		});
		fire();
		for (int i = 0; i < 8; i++) {
			assertArrayEquals(new byte[11], java.util.Arrays.copyOf(board()[i], 11));
		}
	}
}
