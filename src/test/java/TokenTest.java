/*
 * Drives Token alone, the way GameScreen moves it: a roll raises limit, enterable is set, and
 * advance runs once per frame until stuck. Positions are compared as "x,y" strings with
 * BoardPath's tables, and passed keeps every cell of the last roll.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class TokenTest {
	/** Every cell the last roll passed, as "x,y". */
	private Vector passed = new Vector();

	/** A token of the seat launched on a six, then moved on by a roll of face. */
	private Token launched(int seat, int face) {
		Token t = new Token(seat);
		t.launch();
		// One advance after launch puts the token on its waiting cell, before any roll.
		t.advance();
		return roll(t, face);
	}

	/** Raises the limit as GameScreen does for a roll, and advances until the token stops. */
	private Token roll(Token t, int face) {
		t.limit += face;
		t.enterable = true;
		passed.removeAllElements();
		// The 80-advance cap ends the loop even if stuck never comes.
		for (int i = 0; i < 80; i++) {
			t.advance();
			passed.addElement(t.posX + "," + t.posY);
			if (t.stuck) {
				break;
			}
		}
		return t;
	}

	private static String point(int[] p) {
		return p[0] + "," + p[1];
	}

	private static void assertAt(int[] p, Token t) {
		assertEquals(point(p), t.posX + "," + t.posY);
	}

	/** Job 14: a six launches a plane to its waiting cell, then a roll moves it along the ring. */
	@Test
	public void launchThenMoveAlongTheRing() {
		Token t = new Token(5);
		assertAt(BoardPath.startSlots[5], t);
		t.launch();
		t.advance();
		assertTrue(t.stuck);
		assertAt(BoardPath.altStart[1], t);
		roll(t, 3);
		// Three moves from the waiting cell reach relative step 2, which for seat 5 is track 13 +
		// 2 = 15.
		assertEquals(13 + 2, t.step);
		assertAt(BoardPath.track[15], t);
	}

	/**
	 * Own-colour cells jump 4. A jump onto relative 17 flies the shortcut lane to 29 and stops;
	 * landing on 17 directly flies and then jumps on from 29.
	 */
	@Test
	public void ownColourJumpsAndShortcut() {
		Token t = launched(0, 2);
		// A roll of 2 lands seat 0 on relative 1, an own-colour cell, which jumps 4 to 5.
		assertEquals(5, t.step);
		assertAt(BoardPath.track[5], t);
		// Seat 4 with 14 reaches relative 13 and jumps 4 to 17. It then flies the shortcut lane to
		// 29 and stops, crossing shortcutLane[6] and never touching track 13 + 20.
		t = launched(4, 14);
		assertEquals(13 + 29, t.step);
		assertAt(BoardPath.track[42], t);
		assertTrue(passed.contains(point(BoardPath.shortcutLane[6])));
		assertFalse(passed.contains(point(BoardPath.track[13 + 20])));
		// Seat 8 with 18 lands on 17 directly, flies to 29, then jumps 4 to 33. The track index
		// wraps mod 52, so 26 + 33 = 59 is cell 7.
		t = launched(8, 18);
		assertEquals(26 + 33, t.step);
		assertAt(BoardPath.track[(26 + 33) % 52], t);
	}

	/** Past the goal the plane bounces back; an exact landing on the goal finishes it. */
	@Test
	public void homeLaneBouncesAndExactLandingFinishes() {
		Token t = launched(0, 51);
		assertAt(BoardPath.homeLane[5], t);
		// Seven more overshoot the goal and bounce back to homeLane[2]. Then an exact 2 finishes
		// the token, which is then placed on its start slot.
		roll(t, 7);
		assertFalse(t.reachedGoal);
		assertAt(BoardPath.homeLane[2], t);
		roll(t, 2);
		assertTrue(t.reachedGoal);
		assertAt(BoardPath.startSlots[0], t);
	}
}
