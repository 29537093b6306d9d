import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertTrue;

// Runs the MIDlet Game in MicroEmulator's headless host with the phone's keys from stubs/, once for
// each test JVM, and reads and sets GameCanvas's own fields.
class GameHost {

	static Game game;
	static GameCanvas canvas;

	static void start() throws Exception {
		// Started only once per JVM; later calls reuse the running MIDlet and canvas, so state
		// left by one test meets the next.
		if (game == null) {
			// With the memory record store, nothing saved outlives the JVM.
			Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device",
					"org/microemu/device/default/motorola.xml", "Game"});
			waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Game, 10000);
			game = (Game) MIDletBridge.getCurrentMIDlet();
			waitFor(() -> current() instanceof GameCanvas, 10000);
			canvas = (GameCanvas) current();
		}
	}

	// Started and at the main menu with no paused game, the 8 s of splashes skipped
	static void startAtMenu() throws Exception {
		start();
		// Fields are set on the event thread, so no frame sees them half changed.
		onGameThread(() -> {
			game.display.setCurrent(canvas);
			set("screenState", 2);
			set("menuIndex", 1);
			set("hideMenu", false);
		});
		waitFor(() -> current() == canvas, 2000);
	}

	static Displayable current() {
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
	}

	// A key of the phone, by its name in the device file, pressed and let go
	static void press(String name) throws Exception {
		key(name, 1);
		// The empty job waits until the event thread has handled the key.
		onGameThread(() -> {});
	}

	// The key held down: the second press reaches the game as a repeat
	static void hold(String name) throws Exception {
		key(name, 2);
		onGameThread(() -> {});
	}

	static void key(String name, int presses) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object b : DeviceFactory.getDevice().getButtons()) {
			J2SEButton button = (J2SEButton) b;
			if (button.getName().equals(name)) {
				for (int i = 0; i < presses; i++) {
					input.buttonPressed(button, '\0');
				}
				input.buttonReleased(button, '\0');
				return;
			}
		}
		throw new IllegalArgumentException(name);
	}

	// Runs on the emulator's event thread, between two paints, and waits for it
	static void onGameThread(Runnable r) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(game).callSerially(() -> {
			r.run();
			done.countDown();
		});
		// Fails the test if the event thread is stuck for 10 s.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	static void waitFor(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Polls every 20 ms until the condition holds or the time runs out.
			Thread.sleep(20);
		}
	}

	static Object get(String name) {
		try {
			return field(name).get(canvas);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String name) {
		return ((Number) get(name)).intValue();
	}

	static boolean flag(String name) {
		return ((Boolean) get(name)).booleanValue();
	}

	static byte[][] grid(String name) {
		return (byte[][]) get(name);
	}

	static void set(String name, Object value) {
		try {
			Field f = field(name);
			// Field.set widens but never narrows, so an Integer meant for a byte field becomes a
			// Byte here.
			if (f.getType() == byte.class) {
				value = Byte.valueOf(((Number) value).byteValue());
			} else if (f.getType() == long.class) {
				value = Long.valueOf(((Number) value).longValue());
			}
			f.set(canvas, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// From the main menu into play on level 1
	static void newGame() throws Exception {
		onGameThread(() -> set("menuIndex", 1));
		press("SELECT");
		// SELECT opens the story pages and SOFT2 skips them; play is state 10 once newLevelFlag
		// clears.
		press("SOFT2");
		waitFor(() -> num("screenState") == 10 && !flag("newLevelFlag"), 5000);
	}

	// Fills the board's eight rows so that no two neighbours share a colour, and empties the
	// overflow row; the cursor goes to (row, col). The incoming row is part shown, so that it is
	// not drawn anew.
	static void checkerBoard(int row, int col) {
		set("tickCount", 5);
		byte[][] board = grid("board");
		byte[][] cursor = grid("powerBoard");
		for (int i = 0; i < 9; i++) {
			for (int j = 0; j < 11; j++) {
				// Row 0 reads 1 2 1 2..., row 1 reads 2 1 2 1..., and row 8 is all 0.
				board[i][j] = (byte) (i < 8 ? 1 + (i + j) % 2 : 0);
				cursor[i][j] = 0;
			}
		}
		// The cursor is the one cell of powerBoard holding 20.
		cursor[row][col] = 20;
	}

	// The row push, as when its 20 s have passed
	static void push() throws Exception {
		int lines = num("linesCleared");
		onGameThread(() -> {
			set("tickCount", 5);
			set("lastTickTime", System.currentTimeMillis() - 21000);
		});
		// Leaving play also counts, since a push can end the game or the level.
		waitFor(() -> num("linesCleared") != lines || num("screenState") != 10, 3000);
	}

	// The tune's player was made and played its track to the end; with no speaker it would stay
	// started
	static void played(String player) throws Exception {
		waitFor(() -> get(player) != null && ((Player) get(player)).getState() == Player.CLOSED, 3000);
	}

	static String record(String store, int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			return new String(rs.getRecord(id));
		} finally {
			// Closed even when getRecord throws, so each open is matched by a close.
			rs.closeRecordStore();
		}
	}
}
