/*
 * Plays GameScreen flows by hand in the headless emulator: each test sets a state through Host,
 * feeds key codes to onKey, steps frames with update or render, then reads private fields by name.
 * States seen here include 6, 15 and 16 for the single, hot-seat and challenge boards, 25 for
 * tutorial pages, 17 for the result screen and 30 for the SMS screen. For turnPhase, 7 is the
 * player's turn and 8 to 10 the later groups'. A fresh Host.screen reads back what the last screen
 * saved, and the tests use that to check saving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class GameTest {
	/**
	 * Drawing goes to an offscreen 240x320 image; getting it also boots the MIDlet if none is
	 * current.
	 */
	private final Graphics g = Host.graphics();

	/** A screen in a board state, past the tutorial, with the match clock just started. */
	private static GameScreen game(int state) throws Exception {
		GameScreen s = Host.screen();
		// introDone keeps tutorial pages (25) from opening. The current clock keeps the 70-second
		// trial check from firing at once; trialLimitLocksTheSingleGame moves it back on purpose.
		Host.set(s, "introDone", Boolean.TRUE);
		Host.set(s, "lastTimeMillis", new Long(System.currentTimeMillis()));
		Host.state(s, state);
		return s;
	}

	/** The next roll shows the face (1..6), as a forced roll does. */
	private static void nextFace(GameScreen s, int face) throws Exception {
		// diceIndex is zero-based, so face 6 is index 5.
		Host.set(s, "forcedRoll", Boolean.TRUE);
		Host.set(s, "diceIndex", new Integer(face - 1));
	}

	/** The player rolls the face with -5 and the dice flies until it lands. */
	private static void roll(GameScreen s, int face) throws Exception {
		nextFace(s, face);
		s.onKey(-5);
		// Fifteen frames are taken to be enough for the dice to land and its result to be applied
		// before the caller's next key.
		Host.frames(s, 15);
	}

	/** Waits for the SMS worker thread to leave the sending step (40). */
	private static int dialogResult(GameScreen s) throws Exception {
		// The worker runs on its own thread, so this polls for up to 100 x 20 ms. In these tests,
		// 42 is the failed send and 45 the paid one.
		for (int i = 0; i < 100 && Host.num(s, "dialogState") == 40; i++) {
			Thread.sleep(20);
		}
		return Host.num(s, "dialogState");
	}

	/** Plays frames, closing tutorial pages as they come, until it is the phase's turn. */
	private static void playTo(GameScreen s, int phase) throws Exception {
		// At most 3000 frames. A tutorial page (25) halts play until -5 closes it, so it is closed
		// rather than updated. If the phase never comes, the loop just ends and the caller's
		// asserts report it.
		for (int i = 0; i < 3000; i++) {
			if (Host.state(s) != 25 && Host.num(s, "turnPhase") == phase) {
				return;
			}
			if (Host.state(s) == 25) {
				s.onKey(-5);
			} else {
				s.update();
			}
		}
	}

	/** Job 7: the player rolls, picks and moves, the computers play, and the tutorial is saved. */
	@Test
	public void singleGame() throws Exception {
		GameScreen s = Host.screen();
		// -5 on state 14 picks the single game, which reaches board state 6 within 100 frames.
		Host.state(s, 14);
		s.onKey(-5);
		Host.runTo(s, "state", 6, 100);
		// With introDone still false, the first board frame opens a tutorial page.
		s.update();
		assertEquals(25, Host.state(s));
		s.render(g);
		s.onKey(-5);
		// A six lets a plane out; -4 moves the selection from piece 0 to piece 1, and -5 launches
		// it.
		roll(s, 6);
		s.onKey(-4);
		assertEquals(1, Host.num(s, "selectedPiece"));
		s.onKey(-5);
		assertTrue(s.pieces[1].launched);
		// A three for piece 1, confirmed with -5; piece 1 sits on relative step 2 by the time the
		// first computer phase (8) comes.
		roll(s, 3);
		s.onKey(-5);
		playTo(s, 8);
		assertEquals(2, s.pieces[1].step);
		// Phases 9 and 10 are the other computer groups, and 7 hands the turn back to the player.
		playTo(s, 9);
		playTo(s, 10);
		playTo(s, 7);
		assertEquals(7, Host.num(s, "turnPhase"));
		s.render(g);
		// Once pageTurned is cleared, the next frame opens the next tutorial page. At most five
		// pages are closed, and the loop stops early when introDone turns true.
		for (int page = 0; page < 5 && !Host.flag(s, "introDone"); page++) {
			Host.set(s, "pageTurned", Boolean.FALSE);
			s.update();
			assertEquals(25, Host.state(s));
			s.onKey(-5);
		}
		// A new screen reads introDone back from the record store, so finishing the tutorial was
		// saved.
		assertTrue(Host.flag(Host.screen(), "introDone"));
	}

	/** Job 8: in the hot-seat game every group rolls from the keys, and the turn passes on. */
	@Test
	public void hotSeatPassesTheTurnFromTheKeys() throws Exception {
		GameScreen s = Host.screen();
		Host.state(s, 14);
		// -4 then -5 on the mode choice picks the hot-seat game, board state 15.
		Host.keys(s, new int[] {-4, -5});
		Host.runTo(s, "state", 15, 100);
		assertEquals(15, Host.state(s));
		roll(s, 6);
		s.onKey(-5);
		assertTrue(s.pieces[0].launched);
		roll(s, 3);
		// Phase 7 stays until the first group confirms the move with -5.
		assertEquals(7, Host.num(s, "turnPhase"));
		s.onKey(-5);
		Host.runTo(s, "turnPhase", 8, 20);
		assertEquals(2, s.pieces[0].step);
		int[] next = {9, 10, 7};
		for (int i = 0; i < next.length; i++) {
			// Each later group's selection starts on its first piece: 4, 8, then 12. A roll of 1
			// lets no plane out, so the turn passes straight on, ending back at 7.
			assertEquals((i + 1) * 4, Host.num(s, "selectedPiece"));
			roll(s, 1);
			assertEquals(next[i], Host.num(s, "turnPhase"));
		}
		s.render(g);
	}

	/** Job 9: 70 s into a single game the SMS screen opens, buying fails, and the lock holds. */
	@Test
	public void trialLimitLocksTheSingleGame() throws Exception {
		GameScreen s = game(6);
		s.render(g);
		assertEquals(6, Host.state(s));
		// With the clock 70 s back, the next render counts the trial time as spent and opens the
		// SMS screen (30).
		Host.set(s, "lastTimeMillis", new Long(System.currentTimeMillis() - 70000));
		s.render(g);
		assertEquals(30, Host.state(s));
		s.render(g);
		// -6 sends the SMS, and Platform answers unpaid, so the worker ends at 42.
		s.onKey(-6);
		assertEquals(42, dialogResult(s));
		s.render(g);
		// -7 on the failed result gives 41, and a second -7 returns to the main menu (3).
		s.onKey(-7);
		assertEquals(41, Host.num(s, "dialogState"));
		s.onKey(-7);
		assertEquals(3, Host.state(s));
		// Two -5 presses re-enter the single game, which now stops at 24, and the next render goes
		// straight back to 30: leaving the game does not lift the lock.
		s.onKey(-5);
		Host.runTo(s, "state", 14, 100);
		s.onKey(-5);
		assertEquals(24, Host.state(s));
		s.render(g);
		assertEquals(30, Host.state(s));
	}

	/** Job 10: the notice, then intro, banner and lines into a game; a win raises the level. */
	@Test
	public void challenge() throws Exception {
		GameScreen s = Host.screen();
		// Level 0 unlocks only the first opponent.
		Host.set(s, "levelProgress", new Integer(0));
		Host.state(s, 11);
		// -4 moves to the second opponent, which level 0 leaves locked, so -5 opens the notice
		// (20) without sending anything (sentCount 0).
		Host.keys(s, new int[] {-4, -5});
		assertEquals(20, Host.state(s));
		assertEquals(0, s.sentCount);
		s.render(g);
		s.onKey(-5);
		assertEquals(11, Host.state(s));
		s.render(g);
		// The locked pick used up no free challenge: opponent 0 goes on to the race intro.
		Host.keys(s, new int[] {-3, -5});
		// Each step is drawn once, then up to 300 frames move it on: 21 intro, 22 banner, 23
		// lines, then board 16.
		int[] steps = {21, 22, 23, 16};
		for (int i = 1; i < steps.length; i++) {
			assertEquals(steps[i - 1], Host.state(s));
			s.render(g);
			Host.runTo(s, "state", steps[i], 300);
		}
		assertEquals(16, Host.state(s));
		// Opponents 0, 1 and 2 bring one, two and three computer groups.
		int[][] turns = {{0, 8, 7}, {1, 9, 7}, {2, 9, 10}};
		for (int i = 0; i < turns.length; i++) {
			Host.set(s, "selectedBoy", new Integer(turns[i][0]));
			Host.set(s, "turnPhase", new Integer(turns[i][1]));
			nextFace(s, 1);
			Host.runTo(s, "turnPhase", turns[i][2], 20);
			assertEquals(turns[i][2], Host.num(s, "turnPhase"));
		}
		Host.set(s, "selectedBoy", new Integer(0));
		for (int i = 0; i < 4; i++) {
			s.pieces[i].reachedGoal = true;
		}
		// With all four of group 0's pieces at the goal and piece 0 selected, one update finds the
		// win and shows the result (17).
		Host.set(s, "selectedPiece", new Integer(0));
		s.update();
		assertEquals(17, Host.state(s));
		s.render(g);
		// -5 on a won challenge returns to opponent select, saves levelProgress 1 so a fresh
		// screen reads it, and resets the pieces.
		s.onKey(-5);
		assertEquals(11, Host.state(s));
		assertEquals(1, Host.num(Host.screen(), "levelProgress"));
		assertFalse(s.pieces[0].reachedGoal);
		// -5 now opens the SMS screen (30) instead of a race, and buying fails as elsewhere (42).
		s.onKey(-5);
		assertEquals(30, Host.state(s));
		s.render(g);
		s.onKey(-6);
		assertEquals(42, dialogResult(s));
	}

	/** A lost challenge leaves the unlock level where it was. */
	@Test
	public void lostChallengeKeepsTheLevel() throws Exception {
		GameScreen s = game(16);
		Host.set(s, "levelProgress", new Integer(2));
		for (int i = 4; i < 8; i++) {
			s.pieces[i].reachedGoal = true;
		}
		Host.set(s, "selectedPiece", new Integer(4));
		// With previousState at 16, -5 on the result goes to opponent select (11). From the single
		// game, as in fourFinishedPlanesWin, it goes to the main menu instead.
		Host.set(s, "previousState", new Integer(16));
		s.update();
		assertEquals(17, Host.state(s));
		// Pieces 4 to 7 are group 1's, so winner is 1, and this computer win leaves the level at
		// 2.
		assertEquals(1, Host.num(s, "winner"));
		s.onKey(-5);
		assertEquals(11, Host.state(s));
		assertEquals(2, Host.num(s, "levelProgress"));
	}

	/** Job 11: a forced face under the limit, the failing buy screen past it, and a paid buy. */
	@Test
	public void diceItems() throws Exception {
		GameScreen s = game(6);
		// -7 opens the dice panel, which slides for 13 frames to offset 104.
		s.onKey(-7);
		Host.frames(s, 13);
		assertEquals(104, Host.num(s, "panelOffset"));
		s.render(g);
		// -3 then -5 picks the item that forces face 5, seen in diceValue once the 15-frame flight
		// ends.
		Host.keys(s, new int[] {-3, -5});
		Host.frames(s, 15);
		assertEquals(5, Host.num(s, "diceValue"));
		s.onKey(-7);
		Host.frames(s, 13);
		// Picking from the reopened panel now leads to the buy screen (31), since the forced faces
		// allowed are used up.
		s.onKey(-5);
		assertEquals(31, Host.state(s));
		s.render(g);
		s.onKey(-6);
		assertEquals(42, dialogResult(s));
		// Two -7 presses leave the failed result and the buy screen, back to the board (6).
		Host.keys(s, new int[] {-7, -7});
		assertEquals(6, Host.state(s));
		// Platform.paid makes the purchase answer 0, so the worker ends at 45. The finally clears
		// the flag because it is static and would turn every later buy in the run into a success.
		Platform.paid = true;
		try {
			s.onKey(-5);
			s.onKey(-6);
			assertEquals(45, dialogResult(s));
			s.onKey(-7);
		} finally {
			Platform.paid = false;
		}
		assertEquals(6, Host.state(s));
		// The paid buy raised diceLimit to 2, and -5 on the board still starts an ordinary roll.
		assertEquals(2, Host.num(s, "diceLimit"));
		s.onKey(-5);
		assertTrue(Host.flag(s, "rolling"));
	}

	/** Job 12: the in-game menu resumes, opens help and goes to the main menu. */
	@Test
	public void inGameMenu() throws Exception {
		GameScreen s = game(6);
		// -6 on the board opens the in-game menu (18), and -5 on its first entry resumes.
		s.onKey(-6);
		assertEquals(18, Host.state(s));
		s.onKey(-5);
		assertEquals(6, Host.state(s));
		// -6 reopens the menu, -4 -5 opens help, and -4 turns to help page 1.
		Host.keys(s, new int[] {-6, -4, -5, -4});
		assertEquals(1, Host.num(s, "helpPage"));
		s.render(g);
		// -7 closes help but stays in the in-game menu.
		s.onKey(-7);
		assertFalse(Host.flag(s, "helpOpen"));
		assertEquals(18, Host.state(s));
		// The launched piece shows the game is reset on leaving. The selection is still on help,
		// so -4 -5 picks the entry after it, the main menu.
		s.pieces[0].launch();
		Host.keys(s, new int[] {-4, -5});
		assertEquals(3, Host.state(s));
		assertFalse(s.pieces[0].launched);
	}

	/** Job 13: a plane stopping on another group's plane sends it home; on two, all three go. */
	@Test
	public void capturesSendPlanesBack() throws Exception {
		for (int others = 1; others <= 2; others++) {
			GameScreen s = game(6);
			for (int k = 1; k <= others; k++) {
				// Each other group's first piece (4, then 8) stands on track cell 22, with step
				// and limit equal so it does not move.
				Token other = s.pieces[4 * k];
				other.launch();
				other.step = 22;
				other.limit = 22;
				other.posX = BoardPath.track[22][0];
				other.posY = BoardPath.track[22][1];
			}
			s.pieces[0].launch();
			// Raising piece 0's limit by 23 makes it walk until it stops on cell 22, where it
			// meets the others and the capture state (26) opens.
			s.pieces[0].limit += 23;
			Host.runTo(s, "state", 26, 40);
			assertEquals(26, Host.state(s));
			s.render(g);
			// Thirty frames end the capture and return to the board.
			Host.frames(s, 30);
			assertEquals(6, Host.state(s));
			// The captured piece 4 is back in its start slot. With one other plane, piece 0 keeps
			// cell 22; with two, all three planes go home, so piece 0 has left it.
			assertEquals(BoardPath.startSlots[4][0], s.pieces[4].posX);
			assertEquals(BoardPath.startSlots[4][1], s.pieces[4].posY);
			assertEquals(others == 1, s.pieces[0].posX == BoardPath.track[22][0]);
		}
	}

	/** Job 14: four finished planes end the game on the winner's screen. */
	@Test
	public void fourFinishedPlanesWin() throws Exception {
		GameScreen s = game(6);
		for (int i = 0; i < 4; i++) {
			s.pieces[i].reachedGoal = true;
		}
		// One update on the single-game board finds group 0 complete and shows the result (17)
		// with winner 0.
		s.update();
		assertEquals(17, Host.state(s));
		assertEquals(0, Host.num(s, "winner"));
		s.render(g);
		// -5 on a single-game result goes back to the main menu (3).
		s.onKey(-5);
		assertEquals(3, Host.state(s));
	}
}
