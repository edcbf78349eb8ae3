/*
 * Multi-tap text entry: applyKey turns keypad presses into new text, and drawInput draws the text,
 * a blinking cursor and, while a letter is pending, the candidate bar for its key. A pending
 * letter is the last character of the text; pressing its key again replaces it with the next
 * candidate, while another letter key adds a new one. Through checkTimeout, drawInput ends the
 * pending state once the key has rested long enough, so it must be called every frame for letters
 * to commit. Both methods share pending, keyGroup, charIndex and lastKeyTime.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class T9Input {
	/**
	 * These are the candidates for keys 2 to 9 in order, so a key's group is keyCode -
	 * Canvas.KEY_NUM2. Each group ends with its digit, which comes after the letters.
	 */
	private final String[] keyLabels = {"abc2", "def3", "ghi4", "jkl5",
			"mno6", "pqrs7", "tuv8", "wxyz9"};
	/**
	 * Counts frames from 0 to 6 to drive the cursor blink.
	 */
	private int blinkCounter = 0;
	/**
	 * Index of the pending letter within its key's candidates.
	 */
	private int charIndex = 0;
	/**
	 * Zero means the timeout has not been stamped since the last letter key press.
	 */
	private long lastKeyTime = 0L;
	/**
	 * True while the last character of the text may still be replaced by another press of the same
	 * key.
	 */
	public boolean pending = false;
	/**
	 * Index into keyLabels of the key that made the pending letter; it is also 0 when idle.
	 */
	private int keyGroup = 0;

	/**
	 * 绘制输入框和相关信息，包括文本、光标、字符选择提示
	 * @param g Graphics对象用于绘制
	 * @param x 绘制起始X坐标
	 * @param y 绘制起始Y坐标
	 * @param inputText 已输入的文本内容
	 * @param cursorOnly 为true时不绘制文本内容，只绘制光标
	 */
	public final void drawInput(Graphics g, int x, int y, String inputText,
			boolean cursorOnly) {
		// The clip is reset to the full screen, whatever the caller had set.
		g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
		g.setFont(GameScreen2.inputFont);
		g.setColor(0);

		if (!cursorOnly) {
			g.drawString(inputText, x, y, Graphics.HCENTER | Graphics.TOP);
		}

		// The cursor shows on 6 of every 7 frames. The text is drawn horizontally centred, so half
		// its width puts the cursor just past its right end.
		if (blinkCounter < 6) {
			g.drawString("|", x + 1 + GameScreen2.inputFont.stringWidth(inputText)
					/ 2, y, 0);
		}

		blinkCounter = (blinkCounter + 1) % 7;

		if (pending) {
			g.setColor(0);
			// The bar sits 25 px below the text and is 99 by 22 px, with one 20 px cell per
			// candidate.
			g.fillRect(x, y + 25, 99, 22);
			g.setColor(255, 0, 0);
			g.drawRect(x, y + 25, 99, 22);
			g.setColor(128, 128, 128);
			// Highlights the cell of the current candidate, e.g. charIndex 2 fills from x + 41.
			g.fillRect(x + 1 + charIndex * 20, y + 26, 20, 21);
			g.setColor(255, 255, 255);
			for (int i = 0; i < keyLabels[keyGroup].length(); i++) {
				g.drawChar(keyLabels[keyGroup].charAt(i), x + 1 + i * 20, y
						+ 26, 0);
			}
			// The timeout is checked only while a letter is pending and only during drawing, so a
			// letter commits on the first draw past the limit.
			checkTimeout();
		}
	}

	/**
	 * 检查输入是否超时，若超时则重置输入状态
	 */
	private void checkTimeout() {
		// The first check after a letter key press only stamps the time. The letter commits once
		// more than 1000 ms have passed since that stamp.
		if (lastKeyTime == 0L) {
			lastKeyTime = System.currentTimeMillis();
			return;
		}
		// Clearing pending keeps the letter already in the text; the next press of the same key
		// starts a new letter.
		if (System.currentTimeMillis() - lastKeyTime > 1000L) {
			lastKeyTime = 0L;
			pending = false;
			charIndex = 0;
			keyGroup = 0;
		}
	}

	/**
	 * 处理按键事件，实现T9输入逻辑，支持多次按键切换字符
	 * @param keyCode 按键编码
	 * @param currentText 当前输入的文本
	 * @param maxLength 输入文本的最大长度
	 * @param directMode 是否为直接数字输入模式
	 * @return 更新后的输入文本
	 */
	public final String applyKey(int keyCode, String currentText,
			int maxLength, boolean directMode) {
		StringBuffer buffer;
		// Starts as the input, so a press that is refused returns the text unchanged.
		String newText = currentText;

		switch (keyCode) {
			// These three codes delete the last character and clear pending, so nothing stays
			// provisional; on empty text they do nothing.
			case -6 :
			case -3 :
			case -8 :
				if (currentText.length() > 0) {
					newText = currentText.substring(0, currentText.length()
							- 1);
					pending = false;
				}
				break;
			// Keys 0 and 1 have no letters and always append their digit.
			case Canvas.KEY_NUM0 :
				// Appending a digit ends any pending letter, which stays in the text as entered.
				if (currentText.length() < maxLength) {
					newText = currentText + '0';
					pending = false;
				}
				break;
			case Canvas.KEY_NUM1 :
				if (currentText.length() < maxLength) {
					newText = currentText + '1';
					pending = false;
				}
				break;
			case Canvas.KEY_NUM2 :
				// At full length a letter key is refused unless it repeats the pending key, since
				// cycling replaces the last character and keeps the length; e.g. with maxLength 8
				// and 'a' pending from key 2, key 2 gives 'b' but key 3 is ignored.
				if (currentText.length() >= maxLength
						&& (!pending || keyGroup != 0)) {
					break;
				}
				// Direct mode appends the digit itself and leaves the pending state as it was.
				if (directMode)
					newText = currentText + '2';
				else {
					// Group 0 is also the idle value, so pending is what separates a repeat of
					// key 2 from a new press.
					if (!pending || keyGroup != 0) {
						keyGroup = 0; // 初始分组设定为0。（abc）
						charIndex = 0; // 字符索引 点第几次选字。0是第一位，ABC
						// Resetting the stamp makes the next draw restart the one-second wait.
						lastKeyTime = 0L;
						buffer = new StringBuffer(currentText);
						buffer.append(keyLabels[keyGroup].charAt(charIndex));
						newText = buffer.toString();
						pending = true;
					} else {
						// Here the pending letter came from this key, so the index steps on and
						// the last character is swapped, e.g. "ca" becomes "cb".
						keyGroup = 0;
						// The modulo wraps past the digit back to the first letter: a, b, c, 2,
						// then a again.
						charIndex = (charIndex + 1)
								% keyLabels[keyGroup].length();
						lastKeyTime = 0L;
						if (!pending) {
							buffer = new StringBuffer(currentText);
						} else {
							// The pending letter is always the last character, so dropping it and
							// appending the next candidate keeps the length the same.
							buffer = new StringBuffer(currentText.substring(0,
									currentText.length() - 1));
						}
						buffer.append(keyLabels[keyGroup].charAt(charIndex));
						newText = buffer.toString();
						pending = true;
					}
				}
				break;
			case Canvas.KEY_NUM3 :
				if (currentText.length() >= maxLength
						&& (!pending || keyGroup != 1)) {
					break;
				}
				if (directMode) {
					newText = currentText + '3';
					break;
				}
				// Keys 3 to 9 test pending as key 2 does, so after a digit or delete commits a
				// letter, pressing the same key again starts at the first candidate.
				if (!pending || keyGroup != 1) {
					// A different key, or no pending letter, starts a new letter at this key's
					// first candidate and appends it.
					keyGroup = 1;
					charIndex = 0;
					lastKeyTime = 0L;
					buffer = new StringBuffer(currentText);
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				} else {
					keyGroup = 1;
					charIndex = (charIndex + 1) % keyLabels[keyGroup].length();
					lastKeyTime = 0L;
					if (!pending) {
						buffer = new StringBuffer(currentText);
					} else {
						buffer = new StringBuffer(currentText.substring(0,
								currentText.length() - 1));
					}
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				}
				break;
			case Canvas.KEY_NUM4 :
				if (currentText.length() >= maxLength
						&& (!pending || keyGroup != 2)) {
					break;
				}
				if (directMode) {
					newText = currentText + '4';
					break;
				}
				if (!pending || keyGroup != 2) {
					charIndex = 0;
					lastKeyTime = 0L;
					keyGroup = 2;
					buffer = new StringBuffer(currentText);
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				} else {
					keyGroup = 2;
					charIndex = (charIndex + 1) % keyLabels[keyGroup].length();
					lastKeyTime = 0L;
					if (!pending) {
						buffer = new StringBuffer(currentText);
					} else {
						buffer = new StringBuffer(currentText.substring(0,
								currentText.length() - 1));
					}
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				}
				break;
			case Canvas.KEY_NUM5 :
				if (currentText.length() >= maxLength
						&& (!pending || keyGroup != 3)) {
					break;
				}
				if (directMode) {
					newText = currentText + '5';
					break;
				}
				if (!pending || keyGroup != 3) {
					keyGroup = 3;
					charIndex = 0;
					lastKeyTime = 0L;
					buffer = new StringBuffer(currentText);
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				} else {
					keyGroup = 3;
					charIndex = (charIndex + 1) % keyLabels[keyGroup].length();
					lastKeyTime = 0L;
					if (!pending) {
						buffer = new StringBuffer(currentText);
					} else {
						buffer = new StringBuffer(currentText.substring(0,
								currentText.length() - 1));
					}
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				}
				break;
			case Canvas.KEY_NUM6 :
				if (currentText.length() >= maxLength
						&& (!pending || keyGroup != 4)) {
					break;
				}
				if (directMode) {
					newText = currentText + '6';
					break;
				}
				if (!pending || keyGroup != 4) {
					keyGroup = 4;
					charIndex = 0;
					lastKeyTime = 0L;
					buffer = new StringBuffer(currentText);
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				} else {
					keyGroup = 4;
					charIndex = (charIndex + 1) % keyLabels[keyGroup].length();
					lastKeyTime = 0L;
					if (!pending) {
						buffer = new StringBuffer(currentText);
					} else {
						buffer = new StringBuffer(currentText.substring(0,
								currentText.length() - 1));
					}
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				}
				break;
			case Canvas.KEY_NUM7 :
				if (currentText.length() >= maxLength
						&& (!pending || keyGroup != 5)) {
					break;
				}
				if (directMode) {
					newText = currentText + '7';
					break;
				}
				if (!pending || keyGroup != 5) {
					keyGroup = 5;
					charIndex = 0;
					lastKeyTime = 0L;
					buffer = new StringBuffer(currentText);
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				} else {
					keyGroup = 5;
					// Key 7 has five candidates, so its cycle is p, q, r, s, 7 and then p again.
					charIndex = (charIndex + 1) % keyLabels[keyGroup].length();
					lastKeyTime = 0L;
					if (!pending) {
						buffer = new StringBuffer(currentText);
					} else {
						buffer = new StringBuffer(currentText.substring(0,
								currentText.length() - 1));
					}
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				}
				break;
			case Canvas.KEY_NUM8 :
				if (currentText.length() >= maxLength
						&& (!pending || keyGroup != 6)) {
					break;
				}
				if (directMode) {
					newText = currentText + '8';
					break;
				}
				if (!pending || keyGroup != 6) {
					keyGroup = 6;
					charIndex = 0;
					lastKeyTime = 0L;
					buffer = new StringBuffer(currentText);
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				} else {
					keyGroup = 6;
					charIndex = (charIndex + 1) % keyLabels[keyGroup].length();
					lastKeyTime = 0L;
					if (!pending) {
						buffer = new StringBuffer(currentText);
					} else {
						buffer = new StringBuffer(currentText.substring(0,
								currentText.length() - 1));
					}
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				}
				break;
			case Canvas.KEY_NUM9 :
				if (currentText.length() >= maxLength
						&& (!pending || keyGroup != 7)) {
					break;
				}
				if (directMode) {
					newText = currentText + '9';
					break;
				}
				if (!pending || keyGroup != 7) {
					keyGroup = 7;
					charIndex = 0;
					lastKeyTime = 0L;
					buffer = new StringBuffer(currentText);
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				} else {
					keyGroup = 7;
					charIndex = (charIndex + 1) % keyLabels[keyGroup].length();
					lastKeyTime = 0L;
					if (!pending) {
						buffer = new StringBuffer(currentText);
					} else {
						buffer = new StringBuffer(currentText.substring(0,
								currentText.length() - 1));
					}
					buffer.append(keyLabels[keyGroup].charAt(charIndex));
					newText = buffer.toString();
					pending = true;
				}
				break;
			default :
				return currentText;
		}

		// Only the handled keys reach here; any other code returned the input earlier without
		// touching the state.
		return newText;
	}
}
