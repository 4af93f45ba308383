package MILE;

/**
 * Plain per-actor state read and written by engine code; flags and itemCount each hold 10 entries
 * and targetIndex is -1 when unset.
 */
class Actor {
	int health;
	int prevX;
	int prevY;
	int x;
	int y;
	int direction;

	byte selectedItem;
	byte alerted;
	byte state;
	byte walkFrame;

	byte size = 6;
	byte inset = 6;
	byte triggered = 0;
	byte clearance;

	byte[] flags = new byte[10];
	int[] itemCount = new int[10];
	int targetIndex = -1;
	int spawnX;
	int spawnY;
	int goalX;
	int goalY;

	int gunIndex = 0;
	int waypoint = 0;
	int distanceSq;

	byte[] currentNodes = new byte[2];
	byte previousNode;
	byte[] goalNodes = new byte[2];
	byte goalNode;

	byte following = 0;
	byte autoMove = 0;
	byte pathReady = 0;

	int pathIndex = 0;
	int[] pathX;
	int[] pathY;
	int searchDepth = 0;
	int speed = 1;
}
