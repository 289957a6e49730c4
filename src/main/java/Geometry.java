public final class Geometry
{
	public static int calcAngle(int scale, int x, int y)
	{
		// |y| below 512 snaps to 0, so near-horizontal input points along the axis.
		if (levelCounts.absValue(y) < 512)
		{
			y = 0;
		}
		int angle = levelCounts.atan2Fixed(x, -y);

		// Adding 4096 before >> 13 rounds to the nearest step. The result lies in 0..scale-1.
		return levelCounts.modPositive((levelCounts.divFixed(angle * scale, 51470) + 4096 >> 13), scale);
	}

	public static int distanceSquared(int x1, int y1, int x2, int y2)
	{
		int dx = x2 - x1;
		int dy = y2 - y1;
		return levelCounts.mulFixed(dx, dx) + levelCounts.mulFixed(dy, dy);
	}

	public static boolean isWithin(int x1, int y1, int x2, int y2, int radius)
	{
		int dx = x1 - x2;
		int dxSquared;
		// radius is compared with a squared distance, so pass it already squared.
		if ((dxSquared = levelCounts.mulFixed(dx, dx)) >= radius)
		{
			return false;
		}
		int dy = y1 - y2;
		dx = dxSquared + levelCounts.mulFixed(dy, dy);

		return dx < radius;
	}

	public static boolean isWithinStrict(int x1, int y1, int x2, int y2, int radius)
	{
		int dx = x1 - x2;
		int dy = y1 - y2;
		// Here radius is a plain distance. The box test rejects points before any squaring.
		if (dx < radius && dy < radius && dx > -radius
					&& dy > -radius)
		{
			return levelCounts.mulFixed(dx, dx) + levelCounts.mulFixed(dy, dy) < levelCounts.mulFixed(radius, radius);

		}
		return false;
	}

}
