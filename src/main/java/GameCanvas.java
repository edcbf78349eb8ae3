/*
 * Runs the game loop: the constructor starts a thread that calls update on the current screen and
 * requests a repaint each frame, while painting and key presses go to that same static screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	public static GameScreen2 currentScreen = null;
	public static long frameStart = 0;
	public static long frameLag = 0;
	public static int frameDelay = 40;

	public GameCanvas() {
		GameMIDlet.running = true;
		currentScreen = new GameScreen();
		setFullScreenMode(true);

		new Thread(this).start();
	}

	public void paint(Graphics g) {
		currentScreen.render(g);
	}

	public void run() {
		try {
			while (GameMIDlet.running) {
				frameStart = System.currentTimeMillis();
				currentScreen.update();
				repaint();
				frameLag = System.currentTimeMillis() - frameStart;
				// Sleeps for the rest of the frame budget, e.g. a 15 ms frame sleeps 25 ms; a
				// frame of 40 ms or more still sleeps 10 ms.
				frameLag = frameLag < frameDelay ? frameDelay - frameLag : 10;
				Thread.sleep(frameLag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void keyPressed(int k) {
		if (GameScreen2.ignoreNextKey) {
			GameScreen2.ignoreNextKey = false;
			return;
		}
		currentScreen.onKey(k);
	}

	public void keyReleased(int k) {
	}

	public void hideNotify() {
	}

	public void showNotify() {
	}
}
