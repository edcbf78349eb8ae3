import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	/** Job 1: the host starts GameMIDlet; the title (29) plays, then name entry (28) opens. */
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
	}
}
