package MILE;

/**
 * Plain per-actor state read and written by engine code; costList and costIx each hold 10 entries
 * and costRes is -1 when unset.
 */
class Actor {
	int mode;
	int count;
	int index;
	int x;
	int y;
	int phase;

	byte dirA;
	byte dirB;
	byte state;
	byte stance;

	byte startA = 6;
	byte startB = 6;
	byte refresh = 0;
	byte palType;

	byte[] costList = new byte[10];
	int[] costIx = new int[10];
	int costRes = -1;
	int costume;
	int costCount;
	int oldCost;
	int palette;

	int timer = 0;
	int delay = 0;
	int zorder;

	byte[] cycle = new byte[2];
	byte talkColor;
	byte[] lookList = new byte[2];
	byte lookRes;

	byte mask = 0;
	byte directionTemp = 0;
	byte auto_ = 0;

	int xMove = 0;
	int[] xFrac;
	int[] yFrac;
	int curCycle = 0;
	int frequency = 1;
}
