/*
 * Steps menu screens by key codes: each test puts a fresh GameScreen in one menu state, presses
 * keys, and checks the state number, menuSelection, helpPage or musicPlayer it leaves. Here 3 is
 * the main menu, 28 name entry, 12 the sound prompt and 13 the introduction. The quit test boots a
 * new MIDlet every round, since a quit leaves none current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	/** Job 2: an empty name shows the alert and stays; a typed name goes on to the sound prompt. */
	@Test
	public void nameEntryNeedsAName() throws Exception {
		GameScreen s = Host.screen();
		Host.state(s, 28);
		s.render(Host.graphics());
		// -7 with no name typed keeps state 28. The Alert reaches the display later, so it is
		// waited for, at most 50 x 20 ms.
		s.onKey(-7);
		assertEquals(28, Host.state(s));
		for (int i = 0; i < 50 && !(GameMIDlet.display.getCurrent() instanceof Alert); i++) {
			Thread.sleep(20);
		}
		assertTrue(GameMIDlet.display.getCurrent() instanceof Alert);
		// Key 50 pressed twice steps its letter to b, and -7 accepts the name and moves to the
		// sound prompt.
		Host.keys(s, new int[] {50, 50, -7});
		assertEquals("b", Host.get(s, "playerName"));
		assertEquals(12, Host.state(s));
	}

	/** Job 3: yes plays the music, no stops it; the introduction then opens the main menu. */
	@Test
	public void soundPromptThenIntroductionReachesMainMenu() throws Exception {
		GameScreen s = Host.screen();
		Host.state(s, 12);
		// -6 answers yes: a player is created and started, and the introduction follows.
		s.onKey(-6);
		Player player = (Player) Host.get(s, "musicPlayer");
		assertEquals(Player.STARTED, player.getState());
		assertEquals(13, Host.state(s));
		Host.state(s, 12);
		// -7 answers no: the field is cleared and the player from the yes answer is closed.
		s.onKey(-7);
		assertNull(Host.get(s, "musicPlayer"));
		assertEquals(Player.CLOSED, player.getState());
		Host.set(s, "playerName", "abc");
		s.render(Host.graphics());
		// The introduction lasts 530 update frames: after 529 it still shows, and the 530th opens
		// the main menu.
		Host.frames(s, 529);
		assertEquals(13, Host.state(s));
		Host.frames(s, 1);
		assertEquals(3, Host.state(s));
	}

	/** Job 4: the five entries wrap both ways, and each of the first four opens its screen. */
	@Test
	public void mainMenuWrapsAndOpensEachScreen() throws Exception {
		GameScreen s = Host.screen();
		Host.state(s, 3);
		// Key 56 and -2 step forward, while -3 and -1 step back, each wrapping between 0 and 4.
		s.onKey(-3);
		assertEquals(4, Host.num(s, "menuSelection"));
		s.onKey(56);
		assertEquals(0, Host.num(s, "menuSelection"));
		s.onKey(-1);
		assertEquals(4, Host.num(s, "menuSelection"));
		s.onKey(-2);
		assertEquals(0, Host.num(s, "menuSelection"));
		// Entries 0 to 3 lead to 14, 11, 19 and 4. Entry i is reached by i presses of -4 on a
		// fresh screen.
		int[] opens = {14, 11, 19, 4};
		for (int i = 0; i < opens.length; i++) {
			s = Host.screen();
			Host.state(s, 3);
			for (int k = 0; k < i; k++) {
				s.onKey(-4);
			}
			s.render(Host.graphics());
			s.onKey(-5);
			// State 5 lies on the way, so frames are drawn and run until it ends, at most 100.
			for (int f = 0; f < 100 && Host.state(s) == 5; f++) {
				s.render(Host.graphics());
				s.update();
			}
			assertEquals(opens[i], Host.state(s));
			s.render(Host.graphics());
		}
	}

	/** Job 5: help pages 0..2 with the arrows, -7 back to the menu. */
	@Test
	public void helpPagesAndBack() throws Exception {
		GameScreen s = Host.screen();
		Host.state(s, 4);
		// Pages stop at the ends instead of wrapping: -4, -2 and -4 reach page 2 and stay there,
		// and the back presses likewise stop at 0.
		Host.keys(s, new int[] {-4, -2, -4});
		assertEquals(2, Host.num(s, "helpPage"));
		s.render(Host.graphics());
		Host.keys(s, new int[] {-3, -1, -3});
		assertEquals(0, Host.num(s, "helpPage"));
		// Leaving with -7 from page 1 also resets helpPage to 0.
		Host.keys(s, new int[] {-4, -7});
		assertEquals(3, Host.state(s));
		assertEquals(0, Host.num(s, "helpPage"));
	}

	/** Job 6: music settings play and stop the music, -7 goes back. */
	@Test
	public void musicSettingsPlayStopBack() throws Exception {
		GameScreen s = Host.screen();
		Host.state(s, 19);
		s.render(Host.graphics());
		// -5 on the first entry starts the music, and -4 -5 on the second stops it and clears
		// musicPlayer.
		s.onKey(-5);
		Player player = (Player) Host.get(s, "musicPlayer");
		assertEquals(Player.STARTED, player.getState());
		Host.keys(s, new int[] {-4, -5});
		assertNull(Host.get(s, "musicPlayer"));
		s.onKey(-7);
		assertEquals(3, Host.state(s));
	}

	/** Job 15: unlock level and tutorial flag are saved in "test" and read at the next start. */
	@Test
	public void progressIsReadBackByTheNextScreen() throws Exception {
		GameScreen s = Host.screen();
		Host.set(s, "levelProgress", new Integer(3));
		Host.set(s, "introDone", Boolean.TRUE);
		// Accepting a name on state 28 (50 then -7 gives "a") saves levelProgress and introDone,
		// and the next screen's constructor reads them back. The second round saves 0 and false to
		// show the values are overwritten, not only kept.
		Host.state(s, 28);
		Host.keys(s, new int[] {50, -7});
		GameScreen next = Host.screen();
		assertEquals(3, Host.num(next, "levelProgress"));
		assertTrue(Host.flag(next, "introDone"));
		Host.set(next, "levelProgress", new Integer(0));
		Host.set(next, "introDone", Boolean.FALSE);
		Host.state(next, 28);
		Host.keys(next, new int[] {50, -7});
		assertEquals(0, Host.num(Host.screen(), "levelProgress"));
	}

	/** Job 16: main menu entry 4, in-game menu entry 3 and -6 on name entry end the MIDlet. */
	@Test
	public void eachOfTheThreeWaysQuits() throws Exception {
		int[] states = {3, 6, 28};
		// -3 from entry 0 wraps to the last entry (4 on the main menu, 3 in the in-game menu), and
		// -5 picks it; on name entry, -6 alone quits.
		int[][] keys = {{-3, -5}, {-6, -3, -5}, {-6}};
		for (int i = 0; i < states.length; i++) {
			// The previous round's quit ended the MIDlet, so each round boots a new one.
			Host.boot();
			assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
			GameScreen s = Host.screen();
			Host.state(s, states[i]);
			Host.keys(s, keys[i]);
			assertFalse(GameMIDlet.running);
			assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
		}
	}
}
