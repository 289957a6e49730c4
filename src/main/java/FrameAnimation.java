/*
 * Plays animations stored as short arrays. Each sequence holds an anchor, an extent and a frame
 * count, then one (offset, duration, alpha) triple per frame, and each offset leads to a list of
 * draw commands. setFrames takes image references for every sequence through ImageStore,
 * setSequence picks a sequence and rewinds it, advance moves the playhead by ticks, and paint
 * draws the current frame. A frame whose blended alpha is not 255 is first drawn into one static
 * ScaledImageBuffer shared by all instances, and is tinted there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FrameAnimation {
	/**
	 * Shared by every instance. cachedSequence and cachedIndex record which frame it currently
	 * holds, so an unchanged frame is not drawn into it again.
	 */
	private static ScaledImageBuffer scaleBuffer;
	private short[][] frames;
	private short[] currentSequence;
	private int sequenceIndex;
	private int frameTicks;
	private boolean dropLeftoverTicks;
	private int sequenceRepeat;
	private int remainingLoops;
	/**
	 * Written only by paintFrame. A null value never matches a playing sequence, so the buffer is
	 * treated as empty.
	 */
	private static short[] cachedSequence;
	private static int cachedIndex;

	public FrameAnimation(short[][] frames, boolean loopForever) {
		// With loopForever set the repeat is -1, which is never counted down, so the sequence loops
		// forever; otherwise it plays once.
		setFrames(frames, loopForever);
	}

	public FrameAnimation() {
	}

	private void setFrames(short[][] frames, boolean loopForever) {
		// release the images held by the previous frame set
		if (this.frames != null) {
			if (this.frames != null) {
				// The old set's images are given back with a count of -1 before the new set is
				// retained.
				for (int i = this.frames.length; --i >= 0;) {
					ImageStore.retain(this.frames[i], -1);
				}
				ImageStore.releaseAll();
				this.frames = null;
			}
		}
		this.frames = frames;
		for (int i = frames.length; --i >= 0;) {
			if (frames[i] != null) {
				// Null entries are skipped, so setSequence must never select one.
				ImageStore.retain(frames[i], 1);
			}
		}
		setSequence(0, loopForever ? -1 : 1, false);
	}

	/**
	 * Leftover ticks carry into the next frame unless dropLeftoverTicks is set. When the last repeat runs
	 * out, the index stays on the final frame.
	 */
	public void advance(int delta) {
		// Frame i's duration sits at 6 + 3i, so frame 2 reads index 12. The frame count is at
		// index 4.
		int frameDuration = currentSequence[6 + sequenceIndex * 3];
		frameTicks += delta;
		// Several frames can pass in one call. With durations 3, 3 and 3 and no elapsed ticks, a
		// delta of 7 leaves frame 2 with 1 tick.
		for (/**/; frameTicks >= frameDuration; frameDuration = currentSequence[6 + sequenceIndex * 3]) {
			frameTicks -= frameDuration;
			if (dropLeftoverTicks) {
				frameTicks = 0;
			}
			int frameCount = currentSequence[4];
			// A repeat of -1 is never counted down, so the index wraps to 0. A positive count
			// drops by one per pass, and at 0 the index is pinned to the last frame. After that,
			// further ticks are used up without moving it.
			if (++sequenceIndex >= frameCount) {
				if (remainingLoops > 0) {
					remainingLoops--;
				}
				sequenceIndex = 0;
				if (remainingLoops == 0) {
					sequenceIndex = frameCount - 1;
				}
			}
		}
	}

	public void paint(Graphics graphics, int x, int y) {
		paintFrame(graphics, x, y, false);
	}

	private void paintFrame(Graphics graphics, int x, int y, boolean direct) {
		short[] sequence = currentSequence;
		if (!direct) {
			int nextIndex;
			// The alpha fades toward the next frame. On the last frame the next one is frame 0, or
			// the current frame once no loops remain, so a finished animation keeps its alpha.
			if ((nextIndex = this.sequenceIndex + 1) == sequence[4]) {
				nextIndex = 0;
				if (this.remainingLoops == 0) {
					nextIndex = this.sequenceIndex;
				}
			}
			short alphaFrom = sequence[7 + this.sequenceIndex * 3];
			short alphaTo = sequence[7 + nextIndex * 3];
			short duration = sequence[6 + this.sequenceIndex * 3];
			int alpha;
			// a frame that is not fully opaque is rendered through the shared buffer
			if ((alpha = (alphaTo * this.frameTicks + alphaFrom * (duration - this.frameTicks)) / duration) != 255) {
				int tint = alpha << 24 | 0x808080;
				int alphaBits = tint & ~0xffffff;
				// At alpha 0 the top byte is empty, so nothing is drawn, and the method still
				// returns before the plain path.
				if (alphaBits != 0) {
					short extentX = sequence[2];
					short extentY = sequence[3];
					short anchorX = sequence[0];
					short anchorY = sequence[1];
					boolean cached = (sequence == cachedSequence && cachedIndex == this.sequenceIndex);
					// When setSize returns true, the cache record is dropped and the frame is
					// drawn again.
					if (scaleBuffer.setSize(extentX, extentY, anchorX, anchorY, !cached)) {
						cachedSequence = null;
						cachedIndex = -1;
						cached = false;
					}
					if (cached) {
						cached = scaleBuffer.tint == tint;
					} else {
						// Passing direct as true makes the nested call skip this branch and draw
						// the commands straight into the buffer at the anchor.
						this.paintFrame(scaleBuffer.bufferGraphics, anchorX, anchorY, true);
						cachedSequence = sequence;
						cachedIndex = this.sequenceIndex;
						cached = false;
					}
					// The tint is applied again whenever the frame was redrawn or the tint
					// differs. The rotation is reset unless the cached frame already has the same
					// tint and angle 0.
					if (cached) {
						cached = scaleBuffer.angle == 0;
					} else {
						scaleBuffer.applyTint(tint);
					}
					if (!cached) {
						scaleBuffer.rotate(0);
					}
					scaleBuffer.scale = 1024;
					scaleBuffer.draw(graphics, x, y);
				}
				return;
			}
		}
		int originX = x - sequence[0];
		int originY = y - sequence[1];
		// The low 15 bits give where this frame's commands start.
		int offset = sequence[5 + sequenceIndex * 3] & 0x7fff;
		// The block opens with a count of five-short entries, which are skipped to reach the
		// command count.
		int headerSize = sequence[offset++] * 5;
		int pos = offset + headerSize;
		int commandCount = sequence[pos++];
		while (--commandCount >= 0) {
			short command = sequence[pos++];
			// Command 1 reads x, y, an index into ImageStore.images and flags. Bit 0 mirrors the
			// image, and bit 1 adds the mirrored 180-degree rotation.
			if (command == 1) {
				int drawX = sequence[pos++] + originX;
				int drawY = sequence[pos++] + originY;
				int imageIndex = sequence[pos++];
				Image image = (Image) ImageStore.images.elementAt(imageIndex);
				int flags = sequence[pos++];
				if (flags != 0) {
					int transform = 0;
					if ((flags & 0x1) != 0) {
						transform = Sprite.TRANS_MIRROR;
					}
					if ((flags & 0x2) != 0) {
						transform |= Sprite.TRANS_MIRROR_ROT180;
					}
					graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				// Every other command starts with a color split into a high and a low short. The
				// low short is masked so its sign does not reach the high bits.
				graphics.setColor(sequence[pos++] << 16 | sequence[pos++] & 0xffff);
				if (command == 4) {
					graphics.drawLine(originX + sequence[pos++], originY + sequence[pos++], originX + sequence[pos++], originY + sequence[pos++]);
				} else if (command == 3) {
					graphics.drawRect(originX + sequence[pos++], originY + sequence[pos++], sequence[pos++], sequence[pos++]);
				} else if (command == 2) {
					graphics.fillRect(originX + sequence[pos++], originY + sequence[pos++], sequence[pos++], sequence[pos++]);
				} else if (command == 5) {
					ImageStore.drawRectBox(graphics, originX + sequence[pos++], originY + sequence[pos++], sequence[pos++], sequence[pos++]);
				} else {
					// Any unknown command is read as a path of x,y pairs, so pos skips two shorts
					// per point.
					int pointCount = sequence[pos++];
					ImageStore.drawPath(graphics, originX, originY, sequence, pos, pointCount);
					pos += pointCount << 1;
				}
			}
		}
	}

	public void setSequence(int index, int repeat, boolean dropLeftover) {
		// Rewinds to frame 0 with no elapsed ticks and reloads remainingLoops from repeat. A
		// repeat of -1 loops forever, and n plays n passes.
		currentSequence = frames[index];
		sequenceRepeat = repeat;
		dropLeftoverTicks = dropLeftover;
		this.sequenceIndex = 0;
		this.remainingLoops = this.sequenceRepeat;
		this.frameTicks = 0;
	}

	public int currentIndex() {
		int i;
		// Matches by reference, so the result is the position of the array that is playing.
		for (i = 0; currentSequence != frames[i]; i++) {
		}
		return i;
	}

	public int getFrameCount() {
		return frames.length;
	}

	public boolean isFinished() {
		// A sequence set to repeat -1 never reports finished.
		if (remainingLoops == 0) {
			return true;
		}
		return false;
	}

	public int getWidth() {
		return currentSequence[2];
	}

	public int getHeight() {
		return currentSequence[3];
	}

	static {
		scaleBuffer = new ScaledImageBuffer();
	}
}
