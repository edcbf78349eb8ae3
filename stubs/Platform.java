/**
 * Stand-in for the SMS billing service that the game was built against; billing is not rebuilt
 * here. It answers unpaid: both queries give 101 and every purchase fails with -1. Only a test
 * sets paid, which turns the queries to 102 (paid) and purchases to 0 (bought).
 */
public class Platform {
	public static boolean paid = false;
	public static int lastResult;

	public static int queryStatus() {
		return paid ? 102 : 101;
	}

	public static int queryCode() {
		return paid ? 102 : 101;
	}

	public byte selectMain(byte item) {
		return buy();
	}

	public byte selectAlt(byte item) {
		return buy();
	}

	public byte select(byte item) {
		return buy();
	}

	private static byte buy() {
		lastResult = paid ? 0 : -1;
		return (byte) lastResult;
	}
}
