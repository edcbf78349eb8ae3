/*
 * Gives the tests access to GameScreen. boot runs the emulator's headless main, and started boots
 * only when no GameMIDlet is current; every screen or graphics call goes through it first. Private
 * fields and setState are reached by reflection. The frame helpers call update only, so nothing is
 * drawn unless a test renders.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in the headless emulator in-process, builds GameScreens once it
 * has run, and reaches their private fields.
 */
final class Host {
	/** Starts a new GameMIDlet, as the host does. */
	static void boot() {
		// Saved records stay in memory for the process, and GameMIDlet is loaded from the test
		// classpath.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
	}

	/** Makes sure a GameMIDlet has started, a new one if the last has quit. */
	private static void started() {
		// After quit, the emulator has no GameMIDlet current, so the next call here boots a new
		// one.
		if (!(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)) {
			boot();
			// The screens under test are driven by hand, so the booted MIDlet's own loop stops.
			GameMIDlet.running = false;
		}
	}

	static GameScreen screen() {
		started();
		return new GameScreen();
	}

	static Graphics graphics() {
		started();
		return Image.createImage(240, 320).getGraphics();
	}

	private static Field field(Object o, String name) throws Exception {
		Class c = o.getClass();
		// Walks up the superclass chain so inherited private fields are found too. When the chain
		// runs out, the last NoSuchFieldException is rethrown.
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}

	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	static int num(Object o, String name) throws Exception {
		return ((Number) get(o, name)).intValue();
	}

	static boolean flag(Object o, String name) throws Exception {
		return ((Boolean) get(o, name)).booleanValue();
	}

	static void set(Object o, String name, Object value) throws Exception {
		Field f = field(o, name);
		// Field.set does not narrow an Integer to byte, so byte fields take setByte. Callers pass
		// Integer either way.
		if (f.getType() == byte.class) {
			f.setByte(o, ((Number) value).byteValue());
		} else {
			f.set(o, value);
		}
	}

	static int state(GameScreen s) throws Exception {
		return num(s, "state");
	}

	/** Moves the screen to a state through its own setState. */
	static void state(GameScreen s, int state) throws Exception {
		// setState takes a byte, so the int is boxed as a Byte to match its parameter.
		Method m = GameScreen.class.getDeclaredMethod("setState", new Class[] {byte.class});
		m.setAccessible(true);
		m.invoke(s, new Object[] {new Byte((byte) state)});
	}

	static void keys(GameScreen s, int[] keys) {
		for (int i = 0; i < keys.length; i++) {
			s.onKey(keys[i]);
		}
	}

	/** Runs frames until the field holds the value, at most max of them. */
	static void runTo(GameScreen s, String field, int value, int max) throws Exception {
		// Stops once the field matches. If max frames pass first, it returns silently and the
		// caller's assert fails.
		for (int i = 0; i < max && num(s, field) != value; i++) {
			s.update();
		}
	}

	static void frames(GameScreen s, int n) {
		for (int i = 0; i < n; i++) {
			s.update();
		}
	}
}
