/*
 * Holds one player's grid and pixel position, phase and timer, plus score figures and a five-bit
 * flag set.
 */
package taken;

public class BoardState {

	public int gridX;
	public int gridY;
	public int pixelX;
	public int pixelY;
	public int phase;
	public int directionX;
	public int directionY;
	public int timer;
	public boolean ready;
	public int maxScore = 0;
	public int counter;
	public int flags = 0;
	public int uses;

	public int total = 0;
	public static byte[] byteBuffer;
	int playTime = 0;
	int score;
	int slots[] = new int[59];

	public BoardState() {
		int i;

		flags = 0;
		maxScore = 0;
		counter = 0;
		total = 0;
		playTime = 0;
		uses = 0;

		for (i = 0; i < 59; i++)
			slots[i] = 0;
	}

	/**
	 * Stands the player on a cell: the pixel position is the cell times 12. The player goes back
	 * to phase 4 and not ready.
	 */
	public void setPosition(int x, int y) {
		gridX = x;
		gridY = y;
		pixelX = gridX * 12;
		pixelY = gridY * 12;
		phase = 4;
		timer = 0;
		ready = false;
	}

	public void setPhase(int newPhase) {
		// Changing phase restarts its timer.
		phase = newPhase;
		timer = 0;
	}

	/**
	 * Keeps the highest score seen; an equal or lower score leaves maxScore unchanged.
	 */
	public void recordMax(int score) {
		if (maxScore < score)
			maxScore = score;
	}

	public int getMaxScore() {
		return maxScore;
	}

	public void setFlag(int val) {
		// Only values 1 to 5 count, mapped to bits 0 to 4: setFlag(3) sets bit 2, adding 4 to
		// flags.
		if (val < 1 || val > 5)
			return;
		val--;
		flags |= (1 << val);
	}

	public boolean isFlagSet(int val) {
		// Uses the same 1-based mapping as setFlag, so isFlagSet(3) tests bit 2.
		val--;
		if (((flags >> val) & 1) == 1)
			return true;

		return false;
	}

} // BoardState
