/*
 * Checks the MIDlet's start, with its splash screens and intro tune, and quitting. The two tests
 * run in name order because quitting ends the MIDlet that later steps would need.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Jobs 1, 17 and 18: the start with its splashes and intro tune, and quit
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@Test
	public void a_logoThenTitleWithTheIntroTuneThenMenu() throws Exception {
		GameHost.start();
		// State 0 lasts at least 2 s before state 1, whose tune plays out; state 1 lasts about 5 s
		// before menu state 2.
		long started = System.currentTimeMillis();
		assertEquals(0, GameHost.num("screenState"));
		GameHost.waitFor(() -> GameHost.num("screenState") == 1, 5000);
		long title = System.currentTimeMillis();
		assertTrue(title - started >= 2000);
		GameHost.played("introPlayer");
		GameHost.waitFor(() -> GameHost.num("screenState") == 2, 7000);
		assertTrue(System.currentTimeMillis() - title >= 4900);
	}

	@Test
	public void b_quitEndsTheMidlet() throws Exception {
		GameHost.startAtMenu();
		// UP from New Game wraps to entry 7, and SOFT1 goes through key, without the wait for a
		// frame that press adds; the test ends when the MIDlet has no context.
		GameHost.press("UP");
		assertEquals(7, GameHost.num("menuIndex"));
		GameHost.key("SOFT1", 1);
		GameHost.waitFor(() -> MIDletBridge.getMIDletContext(GameHost.game) == null, 5000);
	}
}
