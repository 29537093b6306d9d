/*
 * Checks the main menu and the screens it opens: the selector, settings, help, about, load with
 * nothing saved, the high-score table with its reset, and whether tunes follow the sound setting.
 * Each test starts at the menu, picks an entry by writing menuIndex and pressing SELECT, and then
 * reads GameCanvas fields. The indexes used give the mapping: 2 opens state 15, 3 settings state
 * 3, 4 the table state 7, 5 help state 4 and 6 about state 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// Jobs 2, 11, 12 (nothing saved), 13, 14, 15 and 18: the main menu and its screens
public class MenuTest {

	@Before
	public void atMenu() throws Exception {
		GameHost.startAtMenu();
	}

	private static void choose(int index) throws Exception {
		// Writing menuIndex reaches the entry without the key presses between.
		GameHost.onGameThread(() -> GameHost.set("menuIndex", index));
		GameHost.press("SELECT");
	}

	// A few frames pass and the screen is still up: a screen that throws quits the game
	private static void stays(int state) throws Exception {
		// The sleep lets several frames run and the empty call waits for one more; a null current
		// Displayable would show the MIDlet had ended.
		Thread.sleep(300);
		GameHost.onGameThread(() -> {});
		assertEquals(state, GameHost.num("screenState"));
		assertNotNull(GameHost.game.display.getCurrent());
	}

	@Test
	public void selectorWrapsFromOneToSevenAndSelectRunsTheEntry() throws Exception {
		// Paints one frame into an offscreen 176 by 220 image and reads the pixel at (8, 216),
		// near the bottom left, which must be the Select label's colour.
		Image screen = Image.createImage(176, 220);
		int[] pixel = new int[1];
		GameHost.onGameThread(() -> GameHost.canvas.paint(screen.getGraphics()));
		screen.getRGB(pixel, 0, 1, 8, 216, 1, 1);
		assertEquals("the Select label", 0xb84c68, pixel[0] & 0xffffff);
		// The selector wraps both ways: UP from 1 gives 7 and DOWN from 7 gives 1.
		GameHost.press("UP");
		assertEquals(7, GameHost.num("menuIndex"));
		GameHost.press("DOWN");
		assertEquals(1, GameHost.num("menuIndex"));
		GameHost.press("DOWN");
		GameHost.press("DOWN");
		assertEquals(3, GameHost.num("menuIndex"));
		GameHost.press("SELECT");
		assertEquals(3, GameHost.num("screenState"));
	}

	@Test
	public void settingsTurnSoundOffAndOn() throws Exception {
		choose(3);
		// In settings DOWN turns sound off and UP turns it on again; SOFT2 goes back to the menu.
		GameHost.press("DOWN");
		assertFalse(GameHost.flag("soundEnabled"));
		GameHost.press("UP");
		assertTrue(GameHost.flag("soundEnabled"));
		GameHost.press("SOFT2");
		assertEquals(2, GameHost.num("screenState"));
	}

	@Test
	public void helpShowsItsTwoPages() throws Exception {
		choose(5);
		stays(4);
		// Help opens on page 1, its text laid out into messageLines, where index 12 must hold the
		// 8: power-ups line.
		String[] lines = (String[]) GameHost.get("messageLines");
		assertEquals("8: power-ups", lines[12]);
		// settingsIndex serves as the help page number: DOWN gives page 2 and UP gives page 1;
		// stays checks that drawing each page keeps the game running.
		GameHost.press("DOWN");
		assertEquals(2, GameHost.num("settingsIndex"));
		stays(4);
		GameHost.press("UP");
		assertEquals(1, GameHost.num("settingsIndex"));
		GameHost.press("SOFT2");
		assertEquals(2, GameHost.num("screenState"));
	}

	@Test
	public void aboutShowsEveryLine() throws Exception {
		choose(6);
		stays(5);
		String[] lines = (String[]) GameHost.get("messageLines");
		// The about text must reach at least eight lines, so index 7 is set.
		assertNotNull(lines[7]);
		GameHost.press("SOFT2");
		assertEquals(2, GameHost.num("screenState"));
	}

	@Test
	public void loadWithNothingSavedSaysNoGame() throws Exception {
		choose(2);
		// Load with nothing saved shows state 15, not a game.
		stays(15);
		GameHost.press("SOFT2");
		assertEquals(2, GameHost.num("screenState"));
	}

	@Test
	public void highScoresShowTheTableAndResetClearsIt() throws Exception {
		GameHost.onGameThread(() -> {
			try {
				// Pads the store to six records so that ids 1 to 5 exist, then puts Ann, level 2,
				// 300 points in record 1.
				RecordStore rs = RecordStore.openRecordStore(AppResources.recordStoreName, true);
				while (rs.getNumRecords() < 6) {
					rs.addRecord(new byte[0], 0, 0);
				}
				byte[] ann = "Ann*2:300".getBytes();
				rs.setRecord(1, ann, 0, ann.length);
				rs.closeRecordStore();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		choose(4);
		stays(7);
		// highScore is read as 300 from Ann's entry.
		assertEquals(300, GameHost.num("highScore"));
		// SOFT1 resets the table: each of the five slots becomes Player*0:0, level 0 with 0
		// points.
		GameHost.press("SOFT1");
		for (int i = 1; i <= 5; i++) {
			assertEquals("Player*0:0", GameHost.record(AppResources.recordStoreName, i));
		}
		stays(7);
		assertEquals(0, GameHost.num("highScore"));
		// Back leaves menuIndex on the high-score entry, 4.
		GameHost.press("SOFT2");
		assertEquals(2, GameHost.num("screenState"));
		assertEquals(4, GameHost.num("menuIndex"));
	}

	@Test
	public void aTunePlaysWithSoundOnAndNoneWithSoundOff() throws Exception {
		choose(3);
		GameHost.press("DOWN");
		GameHost.press("SOFT2");
		// With sound off, the null put into gameOverPlayer must still be there after the game
		// ends, so no player was made.
		GameHost.onGameThread(() -> GameHost.set("gameOverPlayer", null));
		overflow();
		assertNull(GameHost.get("gameOverPlayer"));
		// The test expects DOWN on this second visit to settings to leave sound on, so the
		// game-over tune then plays to its end.
		choose(3);
		GameHost.press("DOWN");
		GameHost.press("SOFT2");
		overflow();
		GameHost.played("gameOverPlayer");
	}

	// A new game whose board overflows, then back to the menu
	private static void overflow() throws Exception {
		GameHost.newGame();
		// A heart in column 0 of row 8 ends the game at the push; SOFT2 is Ok back to the menu.
		GameHost.onGameThread(() -> GameHost.grid("board")[8][0] = 1);
		GameHost.push();
		assertEquals(8, GameHost.num("screenState"));
		GameHost.onGameThread(() -> {});
		GameHost.press("SOFT2");
		assertEquals(2, GameHost.num("screenState"));
	}
}
