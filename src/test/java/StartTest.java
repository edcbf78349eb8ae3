/*
 * Boots the MIDlet and leaves running true, unlike Host.started, so the game's own canvas thread
 * plays the title. The test polls for up to 30 s for the title (29) to turn into name entry (28).
 * It then pauses and restarts the MIDlet through the emulator's MIDletAccess and checks that the
 * same screen object is still current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
	/**
	 * Job 1: the host starts GameMIDlet; the title (29) plays, then name entry (28) opens. Pausing
	 * and resuming it, as the window does when minimised and restored, keeps that screen.
	 */
	@Test
	public void titleGivesWayToNameEntry() throws Exception {
		Host.boot();
		assertTrue(GameMIDlet.running);
		GameScreen screen = (GameScreen) GameCanvas.currentScreen;
		assertEquals(29, Host.state(screen));
		long end = System.currentTimeMillis() + 30000;
		while (Host.state(screen) == 29 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(28, Host.state(screen));
		MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		access.pauseApp();
		access.startApp();
		assertSame(screen, GameCanvas.currentScreen);
		assertEquals(28, Host.state(screen));
	}
}
