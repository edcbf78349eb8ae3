import static org.junit.Assert.assertEquals;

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
	public void repeatStepsOnAndCommittedLetterStartsAgain() {
		assertEquals("b", type(new int[] {50, 50}));
		assertEquals("e", type(new int[] {51, 51}));
		assertEquals("a0a", type(new int[] {50, 48, 50}));
		assertEquals("d0d", type(new int[] {51, 48, 51}));
		assertEquals("a", type(new int[] {50, -3, 50}));
		assertEquals("d", type(new int[] {51, -3, 51}));
	}

	@Test
	public void fullNameTakesOnlyARepeatOfThePendingKey() {
		assertEquals("0101a", type(new int[] {48, 49, 48, 49, 50, 51}));
		assertEquals("0101b", type(new int[] {48, 49, 48, 49, 50, 50}));
	}
}
