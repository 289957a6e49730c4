/*
 * Holds index tables that map entries to packed resource ids, and loads or drops entries by kind:
 * 0 and 5 are raw bytes, 1 strings, 2 images and 4 fonts. init reads the range table, the font
 * table and the per-kind id tables once. Selecting entries or ranges marks the set dirty. The next
 * hasPending recounts pending batches through Utils. While any remain, GameEngine.update calls
 * advance once per frame and render shows report. getString and getBytes fall back to loading
 * entries that are not cached.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class ResourceTable
{

	/**
	 * intTables[i] holds entryCounts[i] ids read from tableResourceIds[i]; init skips index 4,
	 * whose count is 0.
	 */
	private static final int[] entryCounts =    { 20, 123, 1444,  19, 0,   3};
	private static final int[] tableResourceIds =    {  3407893, 3407892,   3473408,  3473409, 0,   3473410};

	private static int[] entryRanges;
	private static int  position;
	private static int  total;
	private static boolean dirty;
	private static int[][]		 intTables = new int[6][];
	private static int[] fontRecords;
	private static String[]  strings;
	/**
	 * Slots 0 to 19 hold kind 0 entries, and slots 20 to 22 hold the three kind 5 entries.
	 */
	private static byte[][]  binaryCache;


	public static void advance()
	{
		// Example: with total 3, three calls load batches and the fourth sets total to 0, which
		// ends loading.
		if (position >= total)
		{
			total = 0;
			GameScreen.clearResourceCache();

		}
		else
		{
			Utils.loadPendingBatch();
			position++;

		}
	}

	public static void report()
	{
		Progress.drawLoading(position, total);
	}

	public static boolean hasPending()
	{
		// A dirty set is recounted here, and the progress position restarts at 0.
		if (dirty)
		{
			dirty = false;
			total = Utils.countPendingBatches();
			position = 0;
			Utils.clearUnusedBits();
			GameScreen.clearResourceCache();
		}
		return total > 0;
	}

	public static int getTotal()
	{
		if (dirty)
		{
			hasPending();
		}
		return total;
	}

	public static final void markDirty()
	{
		// Unlike select and setRange, this clears the pending bits before flagging.
		Utils.clearPendingBits();
		dirty = true;
	}

	public static final void select(int index)
	{
		Utils.markSourceEntries(index);

		dirty = true;
	}

	public static final void setRange(int start, int end)
	{
		Utils.markBit(start, end);

		dirty = true;
	}

	public static void init()
	{
		// A non-null entryRanges means init already ran.
		if (entryRanges != null)
		{
			return;
		}
		// The 72 ints hold six starts and six limits for each of six kinds.
		readInts(entryRanges = new int[72], 65537);
		readInts(fontRecords = new int[47], 458754);
		strings = new String[123];
		binaryCache = new byte[23][];
		loadTable(0);
		loadTable(1);
		loadTable(2);
		loadTable(3);
		loadTable(5);

	}

	/**
	 * Per kind, entryRanges holds six start values followed by six limits. For kind 1 and count 2,
	 * first is entryRanges[8] and limit is entryRanges[14]. Passing 0 starts the walk. A start of 0 is
	 * skipped because 0 is the "begin" and "done" value.
	 */
	public static int getEntry(int kind, int count, int current)
	{
		int base = kind * 6;
		int first = entryRanges[base + count];
		int limit = entryRanges[base + count + 6];
		if (current == 0)
		{
			current = first;
			if (first == 0)
			{
				current++;
			}
		}
		else
		{
			current++;
		}
		if (current >= limit)
		{
			return 0;
		}
		return current;
	}

	public static boolean isValidKind(int kind)
	{
		// Kind 3 and any other value are rejected; table 3 is read only through getParam.
		if (kind != 2 && kind != 1 && kind != 4 && kind != 0 && kind != 5)
		{
			return false;
		}
		return true;
	}

	public static void loadEntry(int kind, int id)
	{
		switch (kind)
		{
			case 2:
				Renderer.setImage(id, GameScreen.loadImage(intTables[2][id]));
				break;
			case 0:
				binaryCache[id] = GameScreen.loadResource(intTables[0][id]);
				break;
			case 1:
				strings[id] = GameScreen.readStringResource(intTables[1][id]);
				break;
			case 5:
				// Kind 5 ids are offset by 20 into binaryCache.
				binaryCache[id + 20] = GameScreen.loadResource(intTables[5][id]);
				break;
			case 4:
				int base = fontRecords[id];
				// fontRecords[id] is the offset of the record within the same array. Only records
				// tagged 2 are built, from their stream, image, flags, colour and outline fields.
				if (fontRecords[base] == 2)
				{
					int streamIdx = fontRecords[base + 1];
					int imageIdx = fontRecords[base + 2];
					int fontFlags = fontRecords[base + 3];
					int color = fontRecords[base + 4];
					int outline = fontRecords[base + 5];
					GameScreen.loadImage(intTables[2][imageIdx]);
					GameScreen.openDataStream(intTables[0][streamIdx]);
					try
					{
						// fontFlags packs the face, style and size bits
						Font font = Font.getFont(
							fontFlags & 0x60, fontFlags & 0x7, fontFlags & 0x18);
						// An outline of -1 gives a style without an outline.
						Renderer.setFont(id, new TextStyle(font, color, outline));
						break;

					}
					catch (IOException e)
					{
						break;
					}
				}
		}
	}

	public static void unloadEntry(int kind, int index)
	{
		// Fonts (kind 4) are not released here.
		switch (kind)
		{
			case 2:
				Renderer.clearImage(index);
				break;
			case 0:
				binaryCache[index] = null;
				break;
			case 1:
				strings[index] = null;
				break;
			case 5:
				binaryCache[index + 20] = null;
				break;
		}
	}

	public static int getParam(int index)
	{
		return intTables[3][index];
	}

	private static void readInts(int[] target, int resourcePackedId)
	{
		try
		{
			DataInputStream dis = GameScreen.openDataStream(resourcePackedId);
			int i = 0;
			// Reads exactly target.length big-endian ints. On IOException the array stays partly
			// filled and the level restarts.
			for (int length = target.length; i < length; i++)
			{
				target[i] = dis.readInt();
			}
			dis.close();
			return;

		}
		catch (IOException e)
		{
			GameEngine.restartLevel();

		}
	}

	public static String getString(int index)
	{
		String text;
		int resourceId;
		// A missing string is read on demand without being cached, and an id of -1 yields null.
		if ((text = strings[index]) == null && (resourceId = intTables[1][index]) != -1)
		{
			text = GameScreen.readStringResource(resourceId);
		}
		return text;
	}

	public static byte[] getBytes(int index)
	{
		byte[] data;
		// Data that is not cached is loaded on each call and not stored.
		if ((data = binaryCache[index]) == null)
		{
			data = GameScreen.loadResource(intTables[0][index]);
		}
		return data;
	}

	public static int[] getInts(int index)
	{
		byte[] raw;
		// Always decodes slot 20, the first kind 5 entry, loading it without caching when it is
		// absent.
		if ((raw = binaryCache[20]) == null)
		{
			raw = GameScreen.loadResource(intTables[5][0]);
		}
		// Trailing bytes past a multiple of four are dropped; for example, bytes 00 00 01 02
		// decode to 258.
		int[] result = new int[raw.length >> 2];
		int pos = 0;

		// big-endian 32-bit values
		for (int k = 0; k < result.length; k++)
		{
			result[k] = (raw[pos++] & 255) << 24 | (raw[pos++] & 255) << 16 |
						 (raw[pos++] & 255) << 8 | raw[pos++] & 255;
		}
		return result;
	}

	private static void loadTable(int i)
	{
		// Each table is read once; later calls find it non-null.
		if (intTables[i] == null)
		{
			intTables[i] = new int[entryCounts[i]];
			ResourceTable.readInts(intTables[i], tableResourceIds[i]);
		}
	}
}
