/*
 * Holds fields only, with no methods; waypointX and waypointY stay null until some code assigns
 * arrays to them.
 */
package MILE;

class Entity {
	int x;
	int y;
	int w;
	int h;
	int kind;
	int active = 0;
	
	int timer;
	int preparedStep;
	int cooldown;
	
	int targetX = 0;
	int targetY = 0;
	int phase = 0;
	
	byte state = 0;

	int speed = 5;
	int direction = 0;
	
	int actorIndex = 0;
	
	int[] waypointX;
	int[] waypointY;
	int waypointCount;

	int velocityX, velocityY, flicker;
}
