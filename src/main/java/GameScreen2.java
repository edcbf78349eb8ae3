/*
 * Base for game screens, which supply update, render and onKey, plus static helpers they share:
 * screen size and fonts, one looping MIDI player, clipped image drawing, keypad key mapping and an
 * image cache keyed by resource name. Starting music closes the previous player, so at most one
 * plays at a time.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 游戏图形界面的管理基类 其他游戏图形界面的管理类应继承该类
 *
 */
public abstract class GameScreen2 {
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static boolean ignoreNextKey = false;

	private static Player musicPlayer = null;
	public static Font messageFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	public static Font inputFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
			Font.SIZE_MEDIUM);
	public static final Hashtable imageCache = new Hashtable();

	public abstract void update();

	public abstract void render(Graphics g);

	public abstract void onKey(int keyCode);

	/**
	 * Closes any previous player first, then plays /name.mid with loop count -1 so it repeats
	 * without end; failures are only printed.
	 */
	public final void playMusic(String filename) {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.close();
			}

			InputStream stream = this.getClass().getResourceAsStream("/" + filename + ".mid");
			musicPlayer = Manager.createPlayer(stream, "audio/midi");
			musicPlayer.setLoopCount(-1);
			musicPlayer.prefetch();
			musicPlayer.start();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	public static void stopMusic() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.close();
				// Clearing the field lets a later stopMusic or playMusic skip the player that is
				// already closed.
				musicPlayer = null;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		System.gc();
		Thread.yield();
	}

	public final static void drawImageClipped(Image image, int srcX, int srcY,
			int clipStartX, int clipStartY, int clipWidth, int clipHeight,
			Graphics graphics) {
		int originalClipX = graphics.getClipX();
		int originalClipY = graphics.getClipY();
		int originalClipWidth = graphics.getClipWidth();
		int originalClipHeight = graphics.getClipHeight();
		graphics.setClip(clipStartX, clipStartY, clipWidth, clipHeight);
		// Offsetting by the source point puts image pixel (srcX, srcY) at the clip corner, e.g.
		// srcX 32 with clipStartX 100 draws the image at x 68, so only the clip-sized region
		// starting there shows.
		graphics.drawImage(image, clipStartX - srcX, clipStartY - srcY,
				Graphics.TOP | Graphics.LEFT);
		// Restores the caller's clip so that later drawing is not cut to this rectangle.
		graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
	}

	public static int mapKeypadKey(int keyCode) {
		// Keypad 2, 4, 5, 6 and 8 become fixed negative codes; any other code comes back
		// unchanged.
		switch (keyCode) {
			case Canvas.KEY_NUM2 :
				return -1;
			case Canvas.KEY_NUM4 :
				return -3;
			case Canvas.KEY_NUM5 :
				return -5;
			case Canvas.KEY_NUM6 :
				return -4;
			case Canvas.KEY_NUM8 :
				return -2;
			default :
				return keyCode;
		}
	}

	public static Image loadCachedImage(String resourceName) {
		try {
			Image cachedImage = null;
			if ((cachedImage = (Image) imageCache.get(resourceName)) == null) {
				// Hashtable rejects a null value, so when loading fails the put throws, and the
				// catch loads once more and returns that result uncached.
				imageCache.put(resourceName, loadImage(resourceName));
				cachedImage = (Image) imageCache.get(resourceName);
			}
			return cachedImage;
		} catch (Exception exc) {
			return loadImage(resourceName);
		}
	}

	public static Image loadImage(String imageName) {
		Image fileImage = null;
		try {
			// Images are read as PNG from the /XL/ folder; on failure the name is printed and null
			// is returned.
			fileImage = Image.createImage("/XL/" + imageName + ".png");
		} catch (Exception exc) {
			System.out.println("找不到图片文件" + imageName);
			exc.printStackTrace();
		}
		return fileImage;
	}

	public static void clearImageCache() {
		try {
			imageCache.clear();
			System.gc();
		} catch (Exception exc) {
			System.out.println("图库清理成功！");
		}
	}
}
