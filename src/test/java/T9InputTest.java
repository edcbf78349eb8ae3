/*
 * Checks T9Input.applyKey, which takes a key code, the text so far, a length limit (5 here) and a
 * boolean (false here), and returns the new text. Pressing the same key again within about a
 * second steps the pending letter, while other keys commit it or act on it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class T9InputTest {
	private static String type(int[] keys) {
		T9Input input = new T9Input();
		String text = "";
		for (int i = 0; i < keys.length; i++) {
			text = input.applyKey(keys[i], text, 5, false);
		}
		return text;
	}

	@Test
	public void repeatStepsOnAndCommittedLetterStartsAgain() throws Exception {
		// 48 between two presses of 50 commits the first letter, so the second starts again at a.
		// With -3 between them, only one letter is left.
		assertEquals("b", type(new int[] {50, 50}));
		assertEquals("e", type(new int[] {51, 51}));
		assertEquals("a0a", type(new int[] {50, 48, 50}));
		assertEquals("d0d", type(new int[] {51, 48, 51}));
		assertEquals("a", type(new int[] {50, -3, 50}));
		assertEquals("d", type(new int[] {51, -3, 51}));
		// A letter typed over a second after a commit still gets its own second to be stepped on.
		T9Input input = new T9Input();
		Graphics g = Host.graphics();
		String text = input.applyKey(50, "", 5, false);
		input.drawInput(g, 120, 143, text, false);
		text = input.applyKey(48, text, 5, false);
		Thread.sleep(1100);
		text = input.applyKey(50, text, 5, false);
		input.drawInput(g, 120, 143, text, false);
		assertEquals("a0b", input.applyKey(50, text, 5, false));
	}

	@Test
	public void fullNameTakesOnlyARepeatOfThePendingKey() {
		// 48 and 49 enter 0 and 1 as typed. At five characters a new key (51) is refused, while a
		// repeat of 50 still steps a to b.
		assertEquals("0101a", type(new int[] {48, 49, 48, 49, 50, 51}));
		assertEquals("0101b", type(new int[] {48, 49, 48, 49, 50, 50}));
	}
}
