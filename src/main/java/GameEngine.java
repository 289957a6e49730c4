/*
 * Runs the per-frame loop. update first lets resource loading take over while batches are pending,
 * then drains queued key and pointer commands into Progress, fires key auto-repeat and advances
 * the game in fixed 20 ms ticks. render then paints either the loading report or the game. Input
 * arrives through onKey, which maps keys to actions and pushes commands under the commandQueue
 * monitor that update also holds while draining. pendingUpdates is set by restart, restartLevel
 * and ensurePending, and each update hands it back and clears it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameEngine
{
	private static int repeatKey;
	private static int repeatAction;
	private static long repeatTimer;
	/**
	 * Input ring shared by onKey and update; every access holds its monitor.
	 */
	private static int[] commandQueue = Utils.createRing(4, 16);
	/**
	 * Scratch command of type, kind, id and param, filled by sendCommand and by the ring poll, so
	 * it is only touched under the commandQueue monitor.
	 */
	private static int[] command = new int[4];
	private static Random   random = new Random();
	protected static int screenIndex;
	private static int   elapsed;
	private static int   delay;
	private static int pendingUpdates;
	private static boolean ready;
	/**
	 * Soft keys registered through queue: three slots, counted by queueSize.
	 */
	private static int[]     queued = new int[3];
	private static int queueSize;
	/**
	 * Non-zero while a looping sound plays; playCue stays silent during that time.
	 */
	protected static int loopingSound;
	private static long lastTick;
	private static boolean  skipNext;

	public static void restart()
	{
		Progress.reset();
		pendingUpdates = 2;
	}

	public static void ensurePending()
	{
		if (pendingUpdates < 1)
		{
			pendingUpdates = 1;
		}
	}

	public static void copyArray(Object src, int srcOffset, Object dest, int destOffset, int length)
	{
		System.arraycopy(src, srcOffset, dest, destOffset, length);
	}

	public static int randomInt(int bound)
	{
		// Masking the sign bit keeps the value non-negative, so the result lies in 0 to bound-1.
		// For example, -5 masks to 2147483643, which gives 3 for bound 10. A bound of 0 throws
		// ArithmeticException.
		return (random.nextInt() & Integer.MAX_VALUE) % bound;
	}

	public static void pause()
	{
		GameScreen.ignoreEvent(300);
	}

	public static void playCue(int cue, boolean asEffect)
	{
		// A music cue replaces the current music and plays once, and an effect plays once; both
		// are skipped while a looping sound is active.
		if (!asEffect && loopingSound == 0)
		{
			int r = ResourceTable.getParam(cue);
			GameScreen.stopMusic();
			GameScreen.playMusic(r,1);
			return;
		}
		if (asEffect && loopingSound == 0)
		{
			GameScreen.playSound(ResourceTable.getParam(cue),1);
		}
	}

	public static void setLoopingSound(int sound)
	{
		// skipNext swallows one non-zero request and leaves the current loop as it is.
		if (skipNext && sound != 0)
		{
			skipNext = false;
		}
		else if (sound != loopingSound)
		{
			// Zero releases the player; any other value starts that sound with count -1, whereas
			// one-shot cues pass 1.
			if ((loopingSound = sound) == 0)
			{
				GameScreen.releaseCurrentPlayer();
			}
			else
			{
				GameScreen.playSound(ResourceTable.getParam(loopingSound),-1);
				GameScreen.clearResourceCache();
			}
		}
	}

	public static byte[] loadSaveData(int index)
	{
		// The record name is always gamedata0.
		return GameScreen.readRecord(new StringBuffer().append("gamedata").append(0).
									 toString());
	}

	public static void saveData(int index, byte[] bytes)
	{
		GameScreen.saveRecord(new StringBuffer().append("gamedata").append(0).
							  toString(), bytes, 0);
	}

	public static void resetProgress()
	{
		// Null bytes overwrite the record before the game returns to screen 1.
		saveData(0, null);
		Progress.setScreen(1);
	}

	public static void clearQueued()
	{
		GameScreen.resetHud();
		queueSize = 0;
	}

	public static void queue(int key)
	{
		// A fourth call without clearQueued overflows the three slots and throws
		// ArrayIndexOutOfBoundsException.
		queued[queueSize++] = key;
		GameScreen.setSoftKey(key, 0);
	}

	public static int getSoftKeyBarHeight()
	{
		return GameScreen.getLineHeight() - 2;
	}

	public static boolean isReady()
	{
		return ready;
	}

	public static int update(int delta)
	{
		if (ResourceTable.hasPending())
		{
			// While batches are pending, each call loads one more batch, skips game logic and
			// returns 0.
			GameMidlet.requestSkip();
			ResourceTable.advance();
			return 0;
		}
		synchronized (commandQueue)
		{
			if (0 > 0)
			{
				if (System.currentTimeMillis() <0)
				{
					Utils.clearRing(commandQueue);
				}
				lastTick = 0;
			}
			// Input is drained while holding commandQueue's monitor. Draining stops once a command flags resources, and the
			// remaining commands wait until loading ends.
			while (!ResourceTable.hasPending() && Utils.pollRing(commandQueue, command))
			{
				if (command[0] == 0)
				{
					Progress.processKey(command[1], command[2], command[3]);
				}
				else
				{
					Progress.processPointer(command[1], command[2], command[3]);
				}
				ResourceTable.hasPending();
			}
		}
		// a held key repeats every 150 ms after a 300 ms delay
		if (repeatTimer > 0)
		{
			// Example: repeatTimer 300 and delta 320 give -20 and one repeat, then 130, and the
			// loop stops. These kind 2 commands reach Progress directly, because onKey only drops
			// kind 2 coming from the platform.
			for (repeatTimer -= delta; repeatTimer <= 0; repeatTimer += 150)
			{
				sendCommand(0, 2, repeatKey, repeatAction);
			}

		}
		// fixed 20 ms steps, at most ten per call
		delay -= delta;
		int ticks = 0;
		// Example: delay 0 and delta 50 give -50, and ticks run at -50, -30 and -10, leaving 10.
		// On an eleventh pass the backlog is dropped by setting delay to 0.
		while (!ResourceTable.hasPending() && delay < 0)
		{
			if (ticks++ == 10)
			{
				delay = 0;
				break;
			}
			Progress.tick();
			ResourceTable.hasPending();
			elapsed += 20;
			delay += 20;
		}
		// The caller gets 2 after a restart, 1 after ensurePending, and 0 until the next request.
		int result = pendingUpdates;
		pendingUpdates = 0;
		return result;
	}

	public static void render(Graphics g)
	{
		// The renderer gets the Graphics and the screen size on every frame, before anything is
		// drawn.
		Renderer
			.setGraphics(g, GameScreen.screenWidth(),
						  GameScreen.screenHeight());
		if (ResourceTable.hasPending())
		{
			ResourceTable.report();
		}
		else
		{
			Progress.paint();
		}
	}

	public static void onKey(int key, int kind)
	{
		int action;
		// kind 3 treats key as an already-mapped action. kind 0 starts auto-repeat, kind 2 is
		// ignored, and any other value stops the repeat.
		if (kind == 3)
		{
			action = key;
		}
		else
		{
			action = GameScreen.keyToGameAction(key);
		}

		if (kind == 2)
		{
			return;
		}
		else if (kind == 0)
		{
			// Stores the key and its mapped action so the repeats in update replay the same pair.
			repeatTimer = 300;
			repeatKey = key;
			repeatAction = action;
		}
		else
		{
			repeatTimer = 0;
		}
		sendCommand(0, kind, key, action);
	}

	private static void sendCommand(int type, int kind, int id, int param)
	{
		// Fills the shared command under the same monitor as the drain loop, so a poll cannot
		// overwrite it during a push.
		synchronized (commandQueue)
		{
			command[0] = 0;
			command[1] = kind;
			command[2] = id;
			command[3] = param;
			Utils.pushRing(commandQueue, command);
		}
	}

	public static void restartLevel()
	{
		Progress.reset();
		pendingUpdates = 2;
	}

	public static void initGame()
	{
		ResourceTable.init();
		Renderer.init(GameScreen.screenWidth(),
						   GameScreen.screenHeight());
		System.currentTimeMillis();
		Utils.allocateBitRows();
	}

	public static void setReady(boolean value)
	{
		ready = value;
	}

	public static void setScreen(int screen)
	{
		Progress.setScreen(screen);
		screenIndex = screen;
	}

	public static void reset()
	{
		GameScreen.resetHud();

		// After the HUD reset, each queued soft key is set again.
		for (int i = 0; i < queueSize; i++)
		{
			GameScreen.setSoftKey(queued[i], 0);
		}

		// Clearing delay and elapsed restarts the tick clock from zero.
		delay = 0;
		elapsed = 0;
		pendingUpdates = 0;
		GameMidlet.getInstance().initFrameTimes();
	}

	public static boolean containsExit()
	{

		for (int idx = 0; idx < queueSize; idx++)
		{
			// Key 9 is matched against each queued slot up to queueSize.
			if (queued[idx] == 9)
			{
				return true;
			}
		}
		return false;
	}
}
