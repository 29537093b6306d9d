/*
 * Drives whole games to check how they end: the sweep after the last line, overflow, the level-six
 * win, the high-score name form, the saved game and the order of the score table. Each test starts
 * in play on level 1 and forces the case it needs by writing GameCanvas fields on the event
 * thread. It then checks screenState, which tunes played, and the records in the "R5" store and
 * the high-score store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

// Jobs 7 to 10 and 12: level end, game over, game won, the high-score form and the saved game;
// then the high-score table's rules
public class LevelTest {

	/**
	 * The emulator and canvas are static and shared by every test, so each test first puts the
	 * menu back and starts a fresh game.
	 */
	@Before
	public void inPlay() throws Exception {
		GameHost.startAtMenu();
		GameHost.newGame();
	}

	// The last cell of the level-end sweep
	private static void sweepEnds(int level, int score) throws Exception {
		// clearRow 8 and clearCol 11 with animating set put the sweep at its end on the 8 by 11
		// board, so the next frame leaves play state 10 by itself.
		GameHost.onGameThread(() -> {
			GameHost.set("level", level);
			GameHost.set("score", score);
			GameHost.set("clearRow", 8);
			GameHost.set("clearCol", 11);
			GameHost.set("animating", true);
		});
		GameHost.waitFor(() -> GameHost.num("screenState") != 10, 2000);
		// The empty run waits for one more frame, so the fields read next are those of the new
		// screen.
		GameHost.onGameThread(() -> {});
	}

	// Game over on this level with this score, then Ok
	private static void gameOver(int level, int score) throws Exception {
		GameHost.onGameThread(() -> {
			GameHost.set("level", level);
			GameHost.set("score", score);
			// State 8 is entered directly, and SOFT2 then acts as its Ok.
			GameHost.set("screenState", 8);
		});
		GameHost.press("SOFT2");
	}

	// The name typed into the high-score form, then its Menu command on the left soft key
	private static void enterName(String name) throws Exception {
		// The name form is a separate Displayable, not drawn on the canvas, so the test waits
		// until it becomes current.
		GameHost.waitFor(() -> GameHost.current() instanceof Form, 2000);
		Form form = (Form) GameHost.current();
		((TextField) form.get(0)).setString(name);
		GameHost.press("SOFT1");
		// The Menu command stores the entry and sets state 7, the high-score table, before the
		// canvas is shown again.
		assertEquals(7, GameHost.num("screenState"));
		GameHost.waitFor(() -> GameHost.current() == GameHost.canvas, 2000);
	}

	/**
	 * Returns the record id, 1 to 5, whose text equals the entry, or 0 if none does; entries read
	 * name*level:score, so gameOver(1, 50) with Ann gives Ann*1:50.
	 */
	private static int rank(String entry) throws Exception {
		for (int i = 1; i <= 5; i++) {
			if (GameHost.record(AppResources.recordStoreName, i).equals(entry)) {
				return i;
			}
		}
		return 0;
	}

	@Test
	public void levelEndScoresEmptyCellsThenLevelCompleteSavesAndGoesOn() throws Exception {
		// Pause, set level 2 while paused, and resume, so the level change needs no menu.
		GameHost.press("SOFT2");
		GameHost.onGameThread(() -> GameHost.set("level", 2));
		GameHost.press("SOFT1");
		GameHost.onGameThread(() -> {
			// Emptying the eight rows and leaving one line to go means the next push both brings
			// in a striped row and finishes the level.
			GameHost.checkerBoard(5, 5);
			byte[][] board = GameHost.grid("board");
			byte[] incoming = (byte[]) GameHost.get("incomingRow");
			for (int j = 0; j < 11; j++) {
				incoming[j] = (byte) (1 + j % 2);
				for (int i = 0; i < 8; i++) {
					board[i][j] = 0;
				}
			}
			GameHost.set("linesCleared", GameHost.num("linesToClear") - 1);
		});
		GameHost.push();
		GameHost.waitFor(() -> GameHost.num("screenState") == 14, 10000);
		GameHost.onGameThread(() -> {});
		// The expected 880 is 88 × 10, one ten for each cell of the 8 by 11 board.
		assertEquals(88 * 10, GameHost.num("score"));
		GameHost.played("levelUpPlayer");
		GameHost.press("SOFT1");
		// Record 1 of R5 holds the score and record 2 the next level, 3 after level 2.
		assertEquals("880", GameHost.record("R5", 1));
		assertEquals("3", GameHost.record("R5", 2));
		// SOFT2 goes on into play on the saved next level.
		GameHost.press("SOFT2");
		assertEquals(3, GameHost.num("level"));
		assertEquals(10, GameHost.num("screenState"));
	}

	@Test
	public void overflowEndsTheGameWithItsTuneAndOkAsksForTheName() throws Exception {
		GameHost.onGameThread(() -> {
			GameHost.set("score", 50);
			// A heart in row 8, the overflow row, makes the next push end the game.
			GameHost.grid("board")[8][3] = 2;
		});
		GameHost.push();
		assertEquals(8, GameHost.num("screenState"));
		GameHost.played("gameOverPlayer");
		GameHost.press("SOFT2");
		// Ok goes back to menu state 2, with the name form shown over it.
		assertEquals(2, GameHost.num("screenState"));
		GameHost.waitFor(() -> GameHost.current() instanceof Form, 2000);
	}

	@Test
	public void levelSixWinsTheGameWithItsTuneAndOkAsksForTheName() throws Exception {
		// On level 6 the end of the sweep leads to state 11 in place of level-complete 14.
		sweepEnds(6, 500);
		assertEquals(11, GameHost.num("screenState"));
		GameHost.played("gameWinPlayer");
		GameHost.press("SOFT2");
		assertEquals(2, GameHost.num("screenState"));
		GameHost.waitFor(() -> GameHost.current() instanceof Form, 2000);
	}

	@Test
	public void theNameFormStoresTheHighScore() throws Exception {
		gameOver(1, 50);
		enterName("Ann");
		assertTrue(rank("Ann*1:50") > 0);
	}

	@Test
	public void loadGameResumesAtTheSavedLevelAndScore() throws Exception {
		sweepEnds(1, 1234);
		assertEquals(14, GameHost.num("screenState"));
		// Save, go on into level 2, then pause; state 6 is the pause menu.
		GameHost.press("SOFT1");
		GameHost.press("SOFT2");
		GameHost.press("SOFT2");
		assertEquals(6, GameHost.num("screenState"));
		// Score 7 is set so that 1234 after resuming can only come from the save; the second DOWN
		// reaches the pause entry that loads.
		GameHost.onGameThread(() -> GameHost.set("score", 7));
		GameHost.press("DOWN");
		GameHost.press("DOWN");
		GameHost.press("SOFT1");
		GameHost.waitFor(() -> GameHost.num("screenState") == 10, 3000);
		assertEquals(2, GameHost.num("level"));
		assertEquals(1234, GameHost.num("score"));
	}

	@Test
	public void theTableIsSortedByScoreAndABlankNameIsPlayer() throws Exception {
		gameOver(2, 100);
		// A name of only spaces is stored as Player.
		enterName("  ");
		gameOver(1, 300);
		enterName("Bo");
		int bo = rank("Bo*1:300");
		int player = rank("Player*2:100");
		assertTrue(bo > 0 && player > bo);
		// A lower score on the same level keeps the better entry
		gameOver(2, 50);
		enterName("Cy");
		// Cy's 50 lands below Player, and Player's entry keeps its rank.
		assertTrue(rank("Player*2:100") == player && rank("Cy*2:50") > player);
	}
}
