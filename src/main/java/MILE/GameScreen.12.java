package MILE;

/**
 * Positions are fixed point in 1/256 pixel: ">> 8" gives pixels, ">> 3" gives an 8-pixel tile, "<<
 * 5" a 32-tile row. Direction d reads delta[2*d] and delta[2*d + 1]: 0 right, 2 down, 4 left, 6
 * up, and the odd directions are diagonals.
 */
class GameScreen
{
	Slot[] slots = new Slot[4];
	static int lastIndex = -1;
	static int frameCount = 0;

	// Step sizes and hitbox half-extents
	static final int SPEED = 768;
	/**
	 * SPEED 768 is a 3-pixel step per axis; a diagonal uses OFFSET 443 on both axes instead.
	 */
	static final int OFFSET = 443;
	/**
	 * The body box reaches HALF pixels above and below the centre and RADIUS pixels left and
	 * right, so it is 7 by 11 pixels. Its two top corners are always 1 or 2 tile columns apart.
	 */
	static final int HALF = 3;
	static final int RADIUS = 5;

	// Step table: (dx, dy) pairs for eight directions

	static int[] delta = {
		SPEED, 0,
		OFFSET, OFFSET,   // right + down
		0, SPEED,
		-OFFSET, OFFSET,  // left + down
		-SPEED, 0,
		-OFFSET, -OFFSET, // left + up
		0, -SPEED,
		OFFSET, -OFFSET,  // right + up
	};

	/**
	 * resolveMove bounds tile indices two rows below a corner by this array's length.
	 */
	static byte[] screenBuffer;

	// Pushes a and b apart when a corner of a's box lies inside b's box; returns 1 if they collided
	private static final int resolveCollision(int ax, int ay, int bx, int by, Sprite b, Sprite a)
	{
		// The overlap test uses the passed ax/ay, but the pushes change a.x/a.y. Bounds are
		// inclusive, so boxes that only touch at an edge count as colliding. Only the first
		// matching corner is resolved.
		int ahx = ax + a.inset;
		int ahy = ay + a.inset;
		int bhx = bx + b.inset;
		int bhy = by + b.inset;

		// top-left corner inside b
		if (ahx >= bhx && ahx <= bhx + b.size && ahy >= bhy && ahy <= bhy + b.size)
		{
			// Branch order matters. With a at its target on both axes, the third branch runs. If
			// a.x > targetX and a.y > targetY, no branch runs and 1 is still returned.
			if (a.x < a.targetX && a.y == a.targetY)
			{
				// a moves one full step on one axis and b steps the opposite way. If that spot is
				// blocked, b takes the diagonal step instead.
				a.y += delta[5];
				a.x = a.targetX;
				// The free check uses the fixed HALF/RADIUS body box, not b.size.
				if (isBlockedAt(b.x, b.y + delta[13]) == 0)
				{
					b.y += delta[13];
					b.x = b.targetX;
				}
				else {
					b.y += delta[11];
					b.x += delta[10];
				}
			}
			else if (a.x == a.targetX && a.y < a.targetY) {
				a.x += delta[0];
				a.y = a.targetY;
				if (isBlockedAt(b.x + delta[8], b.y) == 0)
				{
					b.x += delta[8];
					b.y = b.targetY;
				}
				else {
					b.x += delta[2];
					b.y += delta[3];
				}
			}
			else if (a.x >= a.targetX && a.y <= a.targetY) {
				a.x += delta[0];
				a.y = a.targetY;
				if (isBlockedAt(b.x + delta[8], b.y) == 0)
				{
					b.x += delta[8];
					b.y = b.targetY;
				}
				else {
					b.x += delta[2];
					b.y += delta[3];
				}
			}
			else if (a.x <= a.targetX && a.y >= a.targetY) {
				a.y += delta[5];
				a.x = a.targetX;
				if (isBlockedAt(b.x, b.y + delta[13]) == 0)
				{
					b.y += delta[13];
					b.x = b.targetX;
				}
				else {
					b.y += delta[11];
					b.x += delta[10];
				}
			}
			else if (a.x <= a.targetX && a.y <= a.targetY) {
				a.y += delta[13];
				a.x = a.targetX;
				if (isBlockedAt(b.x, b.y + delta[5]) == 0)
				{
					b.y += delta[5];
					b.x = b.targetX;
				}
				else {
					b.y += delta[7];
					b.x += delta[6];
				}
			}
			return 1;
		}
		// top-right corner inside b
		if (ahx + a.size >= bhx && ahx + a.size <= bhx + b.size && ahy >= bhy && ahy <= bhy + b.size)
		{
			if (a.x > a.targetX && a.y == a.targetY)
			{
				a.y += delta[5];
				a.x = a.targetX;
				if (isBlockedAt(b.x, b.y + delta[13]) == 0)
				{
					b.y += delta[13];
					b.x = b.targetX;
				}
				else {
					b.y += delta[15];
					b.x += delta[14];
				}
			}
			else if (a.x == a.targetX && a.y < a.targetY) {
				a.x += delta[8];
				a.y = a.targetY;
				if (isBlockedAt(b.x + delta[0], b.y) == 0)
				{
					b.x += delta[0];
					b.y = b.targetY;
				}
				else {
					b.y += delta[7];
					b.x += delta[6];
				}
			}
			else if (a.x <= a.targetX && a.y <= a.targetY) {
				a.x += delta[8];
				a.y = a.targetY;
				if (isBlockedAt(b.x + delta[0], b.y) == 0)
				{
					b.x += delta[0];
					b.y = b.targetY;
				}
				else {
					b.y += delta[7];
					b.x += delta[6];
				}
			}
			else if (a.x >= a.targetX && a.y >= a.targetY) {
				a.y += delta[5];
				a.x = a.targetX;
				if (isBlockedAt(b.x, b.y + delta[13]) == 0)
				{
					b.y += delta[13];
					b.x = b.targetX;
				}
				else {
					b.y += delta[15];
					b.x += delta[14];
				}
			}
			else if (a.x >= a.targetX && a.y <= a.targetY) {
				a.y += delta[13];
				a.x = a.targetX;
				if (isBlockedAt(b.x, b.y + delta[5]) == 0)
				{
					b.y += delta[5];
					b.x = b.targetX;
				}
				else {
					b.y += delta[3];
					b.x += delta[2];
				}
			}
			return 1;
		}
		// bottom-left corner inside b
		if (ahx >= bhx && ahx <= bhx + b.size && ahy + a.size >= bhy && ahy + a.size <= bhy + b.size)
		{
			if (a.x < a.targetX && a.y == a.targetY)
			{
				a.y += delta[13];
				a.x = a.targetX;
				if (isBlockedAt(b.x, b.y + delta[5]) == 0)
				{
					b.y += delta[5];
					b.x = b.targetX;
				}
				else
				{
					b.y += delta[7];
					b.x += delta[6];
					// Only this fallback also sets b.direction, to 3, the left+down step it just
					// applied.
					b.direction = 3;
				}
			}
			else if (a.x == a.targetX && a.y > a.targetY) {
				a.x += delta[0];
				a.y = a.targetY;
				if (isBlockedAt(b.x + delta[8], b.y) == 0)
				{
					b.x += delta[8];
					b.y = b.targetY;
				}
				else
				{
					b.y += delta[15];
					b.x += delta[14];
				}
			}
			else if (a.x <= a.targetX && a.y <= a.targetY) {
				a.y += delta[13];
				a.x = a.targetX;
				if (isBlockedAt(b.x, b.y + delta[5]) == 0)
				{
					b.y += delta[5];
					b.x = b.targetX;
				}
				else
				{
					b.y += delta[15];
					b.x += delta[14];
				}
			}
			else if (a.x >= a.targetX && a.y >= a.targetY) {
				a.x += delta[0];
				a.y = a.targetY;
				if (isBlockedAt(b.x + delta[8], b.y) == 0)
				{
					b.x += delta[8];
					b.y = b.targetY;
				}
				else
				{
					b.y += delta[7];
					b.x += delta[6];
				}
			}
			else if (a.x <= a.targetX && a.y >= a.targetY) {
				a.y += delta[5];
				a.x = a.targetX;
				if (isBlockedAt(b.x, b.y + delta[13]) == 0)
				{
					b.y += delta[13];
					b.x = b.targetX;
				}
				else
				{
					b.y += delta[11];
					b.x += delta[10];
				}
			}
			return 1;
		}
		// bottom-right corner inside b
		if (ahx + a.size >= bhx && ahx + a.size <= bhx + b.size && ahy + a.size >= bhy && ahy + a.size <= bhy + b.size)
		{
			if (a.x > a.targetX && a.y == a.targetY)
			{
				a.y += delta[13];
				a.x = a.targetX;
				if (isBlockedAt(b.x, b.y + delta[5]) == 0)
				{
					b.y += delta[5];
					b.x = b.targetX;
				}
				else
				{
					b.y += delta[3];
					b.x += delta[2];
				}
			}
			else if (a.x == a.targetX && a.y > a.targetY) {
				a.x += delta[8];
				a.y = a.targetY;
				if (isBlockedAt(b.x + delta[0], b.y) == 0)
				{
					b.x += delta[0];
					b.y = b.targetY;
				}
				else
				{
					b.y += delta[11];
					b.x += delta[10];
				}
			}
			else if (a.x <= a.targetX && a.y >= a.targetY) {
				a.x += delta[8];
				a.y = a.targetY;
				if (isBlockedAt(b.x + delta[0], b.y) == 0)
				{
					b.x += delta[0];
					b.y = b.targetY;
				}
				else
				{
					b.y += delta[11];
					b.x += delta[10];
				}
			}
			else if (a.x >= a.targetX && a.y <= a.targetY) {
				a.y += delta[13];
				a.x = a.targetX;
				if (isBlockedAt(b.x, b.y + delta[5]) == 0)
				{
					b.y += delta[5];
					b.x = b.targetX;
				}
				else
				{
					b.y += delta[3];
					b.x += delta[2];
				}
			}
			else if (a.x >= a.targetX && a.y >= a.targetY) {
				a.y += delta[5];
				a.x = a.targetX;
				if (isBlockedAt(b.x, b.y + delta[13]) == 0)
				{
					b.y += delta[13];
					b.x = b.targetX;
				}
				else
				{
					b.y += delta[15];
					b.x += delta[14];
				}
			}
			return 1;
		}
		return 0;
	}

	// Returns 1 if any corner of the body at (px, py) is inside a blocker tile
	private static final int isBlockedAt(int px, int py)
	{
		// Example: at pixel (100, 50) the row is (50-3)>>3 = 5 and the column is (100-5)>>3 = 11,
		// giving index 5*32+11 = 171. topRight is (105>>3) = 13, giving 173.
		int topLeft = (((py >> 8) - HALF) >> 3 << 5) + (((px >> 8) - RADIUS) >> 3);
		int topRight = (((py >> 8) - HALF) >> 3 << 5) + (((px >> 8) + RADIUS) >> 3);
		int bottomLeft = (((py >> 8) + HALF) >> 3 << 5) + (((px >> 8) - RADIUS) >> 3);
		int bottomRight = (((py >> 8) + HALF) >> 3 << 5) + (((px >> 8) + RADIUS) >> 3);
		if (getTileCode(topLeft) != 0)
			return 1;
		if (getTileCode(topRight) != 0)
			return 1;
		if (getTileCode(bottomLeft) != 0)
			return 1;
		if (getTileCode(bottomRight) != 0)
			return 1;
		return 0;
	}

	// Redirects sprite out of any blocker tile; axis: 0=horizontal, else vertical; returns 1 if a blocked corner left the direction unchanged
	private static final int resolveMove(int axis, Sprite sprite)
	{
		// prevDir tells a blocked corner that redirected the sprite apart from one that only reset
		// an axis.
		int prevDir = sprite.direction;
		int topLeft = (((sprite.y >> 8) - HALF) >> 3 << 5) + (((sprite.x >> 8) - RADIUS) >> 3);
		int topRight = (((sprite.y >> 8) - HALF) >> 3 << 5) + (((sprite.x >> 8) + RADIUS) >> 3);
		int bottomLeft = (((sprite.y >> 8) + HALF) >> 3 << 5) + (((sprite.x >> 8) - RADIUS) >> 3);
		int bottomRight = (((sprite.y >> 8) + HALF) >> 3 << 5) + (((sprite.x >> 8) + RADIUS) >> 3);
		
		if (getTileCode(topLeft) != 0)
		{
			// Only the axis directions 0, 2, 4 and 6 try to slide round a corner. A diagonal only
			// has the moving coordinate put back.
			if (sprite.direction != 1 && sprite.direction != 3 && sprite.direction != 5 && sprite.direction != 7)
			{
				if (axis == 0)
				{
					// "topLeft + 1 == topRight" means the box spans two tile columns, and "+ 2"
					// means three. With three columns, two rows are checked for a free tile.
					// Subtracting 32 is the tile one row up.
					if (topLeft + 1 == topRight && getTileCode(topLeft - 32) == 0)
					{
						sprite.y += delta[13];
						sprite.direction = 5;
					}
					else if (topLeft + 2 == topRight && (getTileCode(topLeft - 32) == 0 || getTileCode(topLeft - 64) == 0))
					{
						sprite.y += delta[13];
						sprite.direction = 5;
					}
					else if (topLeft + 1 == topRight && getTileCode(bottomLeft + 32) == 0)
					{
						sprite.y += delta[5];
						sprite.direction = 3;
					}
					else if (topLeft + 2 == topRight && (getTileCode(bottomLeft + 32) == 0 || getTileCode(bottomLeft + 64) == 0))
					{
						sprite.y += delta[5];
						sprite.direction = 3;
					}
					// x goes back to targetX whether or not a slide was found.
					sprite.x = sprite.targetX;
				}
				else {
					if (topLeft + 1 == topRight && getTileCode(topRight + 1) == 0)
					{
						sprite.x += delta[0];
						sprite.direction = 7;
					}
					else if (topLeft + 2 == topRight && (getTileCode(topRight) == 0 || getTileCode(topRight + 1) == 0))
					{
						sprite.x += delta[0];
						sprite.direction = 7;
					}
					else if (topLeft + 1 == topRight && (getTileCode(topLeft - 1) == 0 || getTileCode(topLeft - 2) == 0))
					{
						sprite.x += delta[8];
						sprite.direction = 5;
					}
					else if (topLeft + 2 == topRight && (getTileCode(topLeft) == 0 || getTileCode(topLeft - 1) == 0))
					{
						sprite.x += delta[8];
						sprite.direction = 5;
					}
					// y goes back to targetY whether or not a slide was found.
					sprite.y = sprite.targetY;
				}
			}
			else 
			{
				if (axis == 0)
					sprite.x = sprite.targetX;
				else
					sprite.y = sprite.targetY;
			}
			// 1 is returned only for a blocked corner that left the direction as it was. Once a
			// corner turns the sprite diagonal, later blocked corners only reset the axis and the
			// method returns 0.
			if (prevDir == sprite.direction)
				return 1;
		}
		if (getTileCode(topRight) != 0)
		{
			if (sprite.direction != 1 && sprite.direction != 3 && sprite.direction != 5 && sprite.direction != 7)
			{
				if (axis == 0)
				{
					if (topLeft + 1 == topRight && getTileCode(bottomRight - 32) == 0)
					{
						sprite.y += delta[13];
						sprite.direction = 7;
					}
					else if (topLeft + 2 == topRight && (getTileCode(bottomRight - 32) == 0 || getTileCode(bottomRight - 64) == 0))
					{
						sprite.y += delta[13];
						sprite.direction = 7;
					}
					else if (bottomRight + 64 < screenBuffer.length)
					{
						if ( (topLeft + 1 == topRight && getTileCode(bottomRight + 32) == 0) )
						{
							sprite.y += delta[5];
							sprite.direction = 1;
						}
						else if (topLeft + 2 == topRight && (getTileCode(bottomRight + 32) == 0 || getTileCode(bottomRight + 64) == 0))
						{
							sprite.y += delta[5];
							sprite.direction = 1;
						}
					}
					sprite.x = sprite.targetX;
				}
				else {
					if (topLeft + 1 == topRight && (getTileCode(topLeft - 1) == 0 || getTileCode(topLeft - 2) == 0))
					{
						sprite.x += delta[8];
						sprite.direction = 5;
					}
					else if (topLeft + 2 == topRight && (getTileCode(topLeft) == 0 || getTileCode(topLeft - 1) == 0))
					{
						sprite.x += delta[8];
						sprite.direction = 5;
					}
					sprite.y = sprite.targetY;
				}
			}
			else 
			{
				if (axis == 0)
					sprite.x = sprite.targetX;
				else
					sprite.y = sprite.targetY;
			}
			if (prevDir == sprite.direction)
				return 1;
		}
		if (getTileCode(bottomLeft) != 0)
		{
			if (sprite.direction != 1 && sprite.direction != 3 && sprite.direction != 5 && sprite.direction != 7)
			{
				if (axis == 0)
				{
					if (topLeft + 1 == topRight && getTileCode(topLeft - 32) == 0)
					{
						sprite.y += delta[13];
						sprite.direction = 5;
					}
					else if (topLeft + 2 == topRight && (getTileCode(topLeft - 32) == 0 || getTileCode(topLeft - 64) == 0))
					{
						sprite.y += delta[13];
						sprite.direction = 5;
					}
					sprite.x = sprite.targetX;
				}
				else {
					// Adding 1 or 2 to a bottom corner index looks one or two tiles to the right
					// on the same row.
					if (topLeft + 1 == topRight && getTileCode(bottomRight + 1) == 0)
					{
						sprite.x += delta[0];
						sprite.direction = 1;
					}
					else if (topLeft + 2 == topRight && (getTileCode(bottomRight) == 0 || getTileCode(bottomRight + 1) == 0))
					{
						sprite.x += delta[0];
						sprite.direction = 1;
					}
					else if (topLeft + 1 == topRight && (getTileCode(bottomRight - 1) == 0 || getTileCode(bottomRight - 2) == 0))
					{
						sprite.x += delta[8];
						sprite.direction = 3;
					}
					else if (topLeft + 2 == topRight && (getTileCode(bottomRight) == 0 || getTileCode(bottomRight - 1) == 0))
					{
						sprite.x += delta[8];
						sprite.direction = 3;
					}
					sprite.y = sprite.targetY;
				}
			}
			else 
			{
				if (axis == 0)
					sprite.x = sprite.targetX;
				else
					sprite.y = sprite.targetY;
			}
			if (prevDir == sprite.direction)
				return 1;
		}
		if (getTileCode(bottomRight) != 0)
		{
			if (sprite.direction != 1 && sprite.direction != 3 && sprite.direction != 5 && sprite.direction != 7)
			{
				if (axis == 0)
				{
					if (topLeft + 1 == topRight && getTileCode(bottomRight - 32) == 0)
					{
						sprite.y += delta[13];
						sprite.direction = 7;
					}
					else if (topLeft + 2 == topRight && (getTileCode(bottomRight - 32) == 0 || getTileCode(bottomRight - 64) == 0))
					{
						sprite.y += delta[13];
						sprite.direction = 7;
					}
					sprite.x = sprite.targetX;
				}
				else {
					if (topLeft + 1 == topRight && (getTileCode(bottomLeft - 1) == 0 || getTileCode(bottomLeft - 2) == 0))
					{
						sprite.x += delta[8];
						sprite.direction = 3;
					}
					else if (topLeft + 2 == topRight && (getTileCode(bottomLeft) == 0 || getTileCode(bottomLeft - 1) == 0))
					{
						sprite.x += delta[8];
						sprite.direction = 3;
					}
					sprite.y = sprite.targetY;
				}
			}
			else 
			{
				if (axis == 0)
					sprite.x = sprite.targetX;
				else
					sprite.y = sprite.targetY;
			}
			if (prevDir == sprite.direction)
				return 1;
		}
		return 0;
	}
}
