import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: it creates the one GameCanvas, makes it current and ends the suite when the game quits.
public class Game extends MIDlet {

	Display display = null;

	private GameCanvas canvas = null;

	public void startApp() {
		display = Display.getDisplay(this);
		// Made only once, so a later startApp returns to the same game.
		if (canvas == null) {
			canvas = new GameCanvas(this);
		}
		display.setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public void exitGame() {
		// notifyDestroyed does not call destroyApp itself.
		destroyApp(true);
		notifyDestroyed();
	}
}
