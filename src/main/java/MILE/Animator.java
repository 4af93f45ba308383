package MILE;

class Animator {
	int x;
	int y;

	int state = 0;
	int savedFrame = 0;
	int frame = 0;

	// Time controls
	int tick = 0;
	int maxTicks = 6;

	int minFrame;
	int maxFrame;
	int active = 0;

	final void reset() {
		tick = 0;
		savedFrame = frame;
	}

	/**
	 * Returns 1 until tick reaches maxTicks; reset clears it and records frame into savedFrame.
	 */
	final int advance() {
		tick++;
		if (tick < maxTicks) return 1;
		else return 0;
	}

	/**
	 * frame moves on a 36-step ring and stops at minFrame; the result scales it to 0..7, e.g.
	 * frame 20 gives 160 / 36 = 4.
	 */
	final int stepDown() {
		// Step towards the lower limit over 36 frames
		if (frame != minFrame) {
			// Decrement frame
			frame--;
			// Wrap around on underflow
			if (frame < 0) frame = 35;
		}
		return (frame << 3) / 36;
	}

	final int stepUp() {
		// Step towards the upper limit over 36 frames
		if (frame != maxFrame) {
			// Increment frame
			frame++;
			// Wrap around on overflow
			if (frame > 35) frame = 0;
		}
		return (frame << 3) / 36;
	}
}
