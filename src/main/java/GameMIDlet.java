/*
 * Starts the game for the MIDP host: the first startApp stores the Display and shows a new
 * GameCanvas, while destroyApp and quit both clear the static running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start class that the host calls: at its first start it shows a new GameCanvas, whose thread
 * runs while running is true; when the host resumes it, the game goes on where it was.
 */
public class GameMIDlet extends MIDlet {
	public static boolean running;
	public static Display display;
	private static GameMIDlet midlet;

	protected void startApp() {
		// The host calls startApp again after pauseApp. Returning here keeps the canvas in play,
		// while a new instance, as after quit and a fresh boot, gets its own canvas.
		if (midlet == this) {
			return;
		}
		midlet = this;
		display = Display.getDisplay(this);
		display.setCurrent(new GameCanvas());
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		running = false;
	}

	/**
	 * Stops the game loop and ends the MIDlet.
	 */
	public static void quit() {
		running = false;
		midlet.notifyDestroyed();
	}
}
