package MILE;

/**
 * Plain data holder for a game object; all logic that uses these fields lives elsewhere.
 */
class Entity {
	int x;
	int y;
	int w;
	int h;
	int kind;
	int alive = 0;
	
	int timer;
	int count;
	int delay;
	
	int startX = 0;
	int startY = 0;
	int phase = 0;
	
	byte state = 0;

	int speed = 5;
	int angle = 0;
	
	int lives = 0;
	
	int[] xs;
	int[] ys;
	int size;
}
