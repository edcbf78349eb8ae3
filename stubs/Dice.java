/**
 * Stand-in for the usage reports that the game sends the SMS billing side; billing is not rebuilt
 * here. It accepts each report and does nothing with it.
 */
public class Dice {
	public Dice(Object screen) {
	}

	public void reset() {
	}

	public void setLimit(byte limit) {
	}

	public void setCount(byte count) {
	}

	public void show() {
	}

	public void timeout() {
	}

	public void start() {
	}
}
