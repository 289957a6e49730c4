/*
 * Off-screen sprite pipeline. After setSize clears the buffer to magenta, callers draw into
 * bufferGraphics. applyTint copies the pixels into pixels[0], making magenta transparent and
 * shifting colours. rotate resamples that copy into the square pixels[2], and draw blits either
 * buffer, scaling through pixels[1] when scale is not 1024. applyTint must run after drawing and
 * before rotate or draw, since both read pixels[0]. dirty marks the scaled copy stale; draw
 * rebuilds it only then or when the scale changes. Buffers grow with 20 percent slack and never
 * shrink.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScaledImageBuffer
{

	private Image     image;
	Graphics		bufferGraphics;
	/**
	 * Index 0 holds the source ARGB, 1 the scaled copy and 2 the rotated square.
	 */
	private int[][]   pixels = new int[3][];
	private int   pivotX;
	private int   pivotY;
	private int   width;
	private int   height;
	int         angle;
	/**
	 * Scale in 1/1024 units; 1024 draws unscaled.
	 */
	int   scale = 1024;
	private int   lastScale = 1024;
	int     tint;
	private boolean   dirty;


	public final boolean setSize(int width, int height, int anchorX, int anchorY, boolean forceRefresh)
	{
		pivotX = anchorX;
		pivotY = anchorY;
		this.width = width;
		this.height = height;
		boolean resized = false;
		int oldW = 0;
		int oldH = 0;
		if (image != null)
		{
			oldW = image.getWidth();
			oldH = image.getHeight();
		}
		// Only a dimension that grew is enlarged, to 120 percent: width 100 over an 80-wide image
		// gives 120 while the height stays the same. The pixel array is reallocated to match.
		int widthGrow = width > oldW ? 1 : 0;
		int heightGrow = height > oldH ? 1 : 0;
		if (widthGrow != 0 || heightGrow != 0)
		{
			if (widthGrow != 0)
			{
				oldW = width * 120 / 100;
			}
			if (heightGrow != 0)
			{
				oldH = height * 120 / 100;
			}
			image = Image.createImage(oldW, oldH);
			bufferGraphics = image.getGraphics();
			pixels[0] = new int[oldW * oldH];
			// A new image is always cleared, whatever forceRefresh was.
			forceRefresh = resized = true;
			GameMidlet.getInstance().initFrameTimes();
		}
		if (forceRefresh)
		{
			// magenta marks pixels that become transparent
			bufferGraphics.setColor(-65281);
			bufferGraphics.fillRect(0, 0, this.width, this.height);
			dirty = true;
		}
		// True only when the image was reallocated.
		return resized;
	}

	public final boolean applyTint(int tintColor)
	{
		// The alpha byte of tintColor is applied to every tinted pixel.
		int alpha = tintColor & ~0xffffff;
		this.tint = tintColor;
		int[] pix = pixels[0];
		image.getRGB(pix, 0, this.width, 0, 0, this.width, height);
		int idx;
		int px;
		// mid grey means no tint, only transparency is applied
		if (tintColor == -8355712)
		{
			idx = width * height;
			while (--idx >= 0)
			{
				if (pix[idx] == -65281)
				{
					pix[idx] = 0;
				}
			}
		}
		else
		{
			// Each channel offset is (c - 128) * 2, so 0xC0 adds 128 and 0x40 subtracts 128.
			int dr = (tintColor >> 16 & 0xff) - 128 << 1;
			int dg = (tintColor >> 8 & 0xff) - 128 << 1;
			int db = (tintColor & 0xff) - 128 << 1;
			// The top value would give 254; raising it to 255 lets a full channel lift black to
			// white.
			if (dr == 254)
			{
				dr = 255;
			}
			if (dg == 254)
			{
				dg = 255;
			}
			if (db == 254)
			{
				db = 255;
			}
			for (idx = width * height; --idx >= 0;)
			{
				if ((px = pix[idx]) == -65281)
				{
					pix[idx] = 0;
				}
				else
				{
					int red;
					// Each channel is clamped to 0..255 after the offset.
					if ((red = (px >> 16 & 0xff) + dr) > 255)
					{
						red = 255;
					}
					else if (red < 0)
					{
						red = 0;
					}
					int green;
					if ((green = (px >> 8 & 0xff) + dg) > 255)
					{
						green = 255;
					}
					else if (green < 0)
					{
						green = 0;
					}
					int blue;
					if ((blue = (px & 0xff) + db) > 255)
					{
						blue = 255;
					}
					else if (blue < 0)
					{
						blue = 0;
					}
					pix[idx] = alpha | red << 16 | green << 8 | blue;
				}
			}
		}
		dirty = true;
		return false;
	}

	public final boolean rotate(int angle)
	{
		this.angle = angle;
		if (this.angle == 0)
		{
			// the scaled copy may be of the rotated square; it is rebuilt from the unrotated pixels
			dirty = true;
			return false;
		}
		int maxSide = image.getWidth();
		if (image.getHeight() > maxSide)
		{
			maxSide = image.getHeight();
		}
		// 362 / 256 approximates sqrt(2): the rotated square must hold the diagonal
		int diagonal = maxSide * 362 >> 8;
		// Example: a 100-pixel side gives 141, which needs 19881 ints, so a new buffer gets 23857.
		int needed = diagonal * diagonal;
		boolean grown;
		if (grown = pixels[2] == null || needed >= pixels[2].length)
		{
			pixels[2] = new int[needed * 120 / 100];
			GameMidlet.getInstance().initFrameTimes();
		}
		int[] pix = pixels[0];
		int[] rotated = pixels[2];
		int sin = ImageStore.sin(angle);
		int cos = ImageStore.cos(angle);
		int w0 = width;
		int h0 = height;
		// The square size here uses the width and height set by setSize, not the image's possibly
		// larger dimensions.
		int size = (w0 >= h0 ? w0 : h0) * 362 >> 8;
		int start = -(size >> 1);
		int end = start + size;
		int dest = 0;

		for (int yi = start; yi < end; yi++)
		{
			// Each destination pixel is mapped back into the source. w0 << 14 is half the width in
			// the 15-bit fraction used by >> 15, which centres the rotation.
			int xi = start * cos - yi * sin + (w0 << 14);
			int yOff = yi * cos + start * sin + (h0 << 14);
			int rowEnd = dest + size;
			while (dest < rowEnd)
			{
				int colour = 0;
				int srcX;
				int srcY;
				// Points outside the source become 0, which is fully transparent.
				if (xi >= 0 && yOff >= 0 && (srcX = xi >> 15) < w0 && (srcY = yOff >> 15) < h0)
				{
					colour = pix[srcX + srcY * w0];
				}
				rotated[dest++] = colour;
				xi += cos;
				yOff += sin;
			}
		}
		dirty = true;
		// True when the rotated buffer was reallocated.
		return grown;
	}

	public final void draw(Graphics g, int x, int y)
	{
		int w = width;
		int h = height;
		int pivotXi = pivotX;
		int pivotYi = pivotY;
		int[] pix = pixels[0];
		if (angle != 0)
		{
			int sin = ImageStore.sin(angle);
			int cos = ImageStore.cos(angle);
			int w0 = width;
			int h0 = height;
			int size = (w0 >= h0 ? w0 : h0) * 362 >> 8;
			int negCos = -cos;
			// Maps the pivot into the rotated square so the sprite turns about it.
			int dx = -(pivotX << 1) + w0;
			int dy = -(pivotY << 1) + h0;
			pivotXi = dx * negCos - dy * sin + (size << 15) >> 16;
			pivotYi = dy * negCos + dx * sin + (size << 15) >> 16;
			w = size;
			h = size;
			pix = pixels[2];
		}
		// drawRGB with alpha processing keeps transparent pixels invisible.
		if (scale == 1024)
		{
			g.drawRGB(pix, 0, w, x - pivotXi, y - pivotYi, w, h, true);
		}
		else
		{
			int sc = scale;
			int scaledW;
			int scaledH;
			// A scale that rounds either side to 0 draws nothing.
			if ((scaledW = w * sc >> 10) > 0 && (scaledH = h * sc >> 10) > 0)
			{
				// A scale change forces the scaled copy to be rebuilt.
				dirty |= sc != lastScale;
				lastScale = sc;
				int needed = scaledW * scaledH;
				if (pixels[1] == null || needed >= pixels[1].length)
				{
					pixels[1] = new int[needed * 120 / 100];
					GameMidlet.getInstance().initFrameTimes();
					dirty = true;
				}
				int[] scaled = pixels[1];

				if (dirty)
				{
					// Example: scale 512 on 100 pixels gives a width of 50 and a step of 2048, so
					// every second source pixel is taken.
					int stepX = (w << 10) / scaledW;
					int stepY = (h << 10) / scaledH;
					int srcY = 0;
					int dest = 0;
					int row = scaledH;
					while (--row >= 0)
					{
						// Row start in source pixels, kept in 10-bit fixed point like srcX.
						int srcX = (srcY >> 10) * w << 10;
						int col = scaledW;
						while (--col >= 0)
						{
							scaled[dest++] = pix[srcX >> 10];
							srcX += stepX;
							// unrolled: copy eight more pixels in one pass
							if (col >= 8)
							{
								scaled[dest++] = pix[srcX >> 10];
								srcX += stepX;
								scaled[dest++] = pix[srcX >> 10];
								srcX += stepX;
								scaled[dest++] = pix[srcX >> 10];
								srcX += stepX;
								scaled[dest++] = pix[srcX >> 10];
								srcX += stepX;
								scaled[dest++] = pix[srcX >> 10];
								srcX += stepX;
								scaled[dest++] = pix[srcX >> 10];
								srcX += stepX;
								scaled[dest++] = pix[srcX >> 10];
								srcX += stepX;
								scaled[dest++] = pix[srcX >> 10];
								srcX += stepX;
								col -= 8;
							}
						}
						srcY += stepY;
					}
					dirty = false;
				}
				g.drawRGB(scaled, 0, scaledW, x - (pivotXi * sc >> 10),
					y - (pivotYi * sc >> 10), scaledW, scaledH, true);
			}
		}
	}
}
