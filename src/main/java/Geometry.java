/**
 * Fixed-point geometry helpers built on Utils: an angle snapped to a given number of steps,
 * squared distances, and tests for whether one point lies within a radius of another.
 */
public final class Geometry
{
	public static int calcAngle(int scale, int x, int y)
	{
		// A |y| below 512 is treated as 0, so near-horizontal vectors snap onto the axis.
		if (Utils.absValue(y) < 512)
		{
			y = 0;
		}
		int angle = Utils.atan2Fixed(x, -y);

		// Adding 4096 before >> 13 rounds to the nearest step, and modPositive then wraps the
		// result by scale.
		return Utils.modPositive((Utils.divFixed(angle * scale, 51470) + 4096 >> 13), scale);
	}

	public static int distanceSquared(int x1, int y1, int x2, int y2)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		return Utils.mulFixed(dx, dx) + Utils.mulFixed(dy, dy);
	}

	public static boolean isWithin(int x1, int y1, int x2, int y2, int radiusSquared)
	{
		int dx = x1 - x2;
		int dxSquared;
		// radiusSquared is compared with a squared distance, so pass it already squared.
		if ((dxSquared = Utils.mulFixed(dx, dx)) >= radiusSquared)
		{
			// Early exit: the x term alone already reaches the limit, so dy is never computed.
			return false;
		}
		int dy = y1 - y2;
		dx = dxSquared + Utils.mulFixed(dy, dy);

		return dx < radiusSquared;
	}

	public static boolean isWithinStrict(int x1, int y1, int x2, int y2, int radius)
	{
		int dx = x1 - x2;
		int dy = y1 - y2;
		// Unlike isWithin, this method takes radius unsquared, and the box test rejects far points
		// before any product is formed.
		if (dx < radius && dy < radius && dx > -radius
					&& dy > -radius)
		{
			return Utils.mulFixed(dx, dx) + Utils.mulFixed(dy, dy) < Utils.mulFixed(radius, radius);

		}
		return false;
	}

	public static int[] deltaVec(int x1, int y1, int x2, int y2)
	{
		return new int[] { x2 - x1, y2 - y1 };
	}

}
