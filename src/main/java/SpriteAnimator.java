/*
 * Plays frame-timed animations from a SpriteSheet at a position. update advances tick and frame
 * counters using per-frame durations read from the sheet, and draw renders the current frame of
 * the current animation. state 1 means playing, and a finished animation sets state 0, after which
 * neither method acts. delayTicks postpones both methods, and bits in flags choose looping,
 * holding the last frame, freezing or hiding.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteAnimator
{
	public static boolean enabled = false;
	private SpriteSheet sheet;
	private short animIndex;
	private short frameIndex;
	private short frameTicks;
	private int posX;
	private int posY;
	private byte state;
	private byte delayTicks;
	private int offsetX;
	private int offsetY;
	int flags;
	
	/**
	 * Leaves state at 0 and sheet null, so update and draw do nothing for such an instance.
	 */
	SpriteAnimator()
	{
		this.posX = 0;
		this.posY = 0;
		this.animIndex = 0;
		this.frameIndex = 0;
		this.frameTicks = 0;
		this.delayTicks = 0;
		this.flags = 0;
		this.offsetX = 0;
		this.offsetY = 0;
	}
	
	SpriteAnimator(SpriteSheet s, int x, int y)
	{
		this.posX = x;
		this.posY = y;
		this.animIndex = 0;
		this.frameIndex = 0;
		this.frameTicks = 0;
		this.delayTicks = 0;
		this.state = 1;
		this.flags = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.sheet = s;
	}
	
	public final void setPosition(int x, int y)
	{
		this.posX = x;
		this.posY = y;
	}
	
	final void update()
	{
		if (this.delayTicks > 0)
		{
			this.delayTicks--;
			return;
		}
		// Bit 262144 freezes and hides the sprite, while 524288 only freezes it and draw still
		// shows it.
		if ((this.flags & 262144) != 0) return;
		if ((this.flags & 524288) != 0) return;
		
		switch (this.state)
		{
		case 1:
			if (this.sheet == null) break;
			// The value getGlyphIndex returns serves as the frame count and getGlyphSubId as the
			// frame's duration in ticks. The last frame counts as finished once frameTicks reaches
			// duration - 1, or at once when the duration is 0; e.g. a three-tick last frame ends
			// on the update that finds frameTicks at 2.
			boolean isLastFrame = (this.frameIndex == this.sheet.getGlyphIndex(this.animIndex) - 1);
			if (isLastFrame)
			{
				int glyphId = this.sheet.getGlyphSubId(this.animIndex, this.frameIndex);
				if (glyphId == 0 || this.frameTicks == glyphId - 1)
					isLastFrame = true;
				else isLastFrame = false;
			}
			
			// Without bit 65536 or bit 1048576 a finished animation sets state 0, which stops both
			// update and draw.
			if (isLastFrame && (this.flags & 65536) == 0 && (this.flags & 1048576) == 0)
			{
				this.state = 0;
				return;
			}
			
			if (this.frameTicks >= 0)
			{
				int glyphId = this.sheet.getGlyphSubId(this.animIndex, this.frameIndex);
				// A zero duration never advances, so that frame stays shown.
				if (glyphId != 0)
				{
					this.frameTicks++;
					if (glyphId <= this.frameTicks)
					{
						this.frameTicks = 0;
						this.frameIndex++;
						if (this.frameIndex >= this.sheet.getGlyphIndex(this.animIndex))
						{
							// Bit 1048576 without 65536 holds the last frame; otherwise the
							// animation wraps to frame 0 and the offsets are cleared.
							if ((this.flags & 65536) == 0 && (this.flags & 1048576) != 0)
							{
								this.frameIndex = (short)(this.sheet.getGlyphIndex(this.animIndex) - 1);
								return;
							}
							this.frameIndex = 0;
							this.offsetX = 0;
							this.offsetY = 0;
						}
					}
				}
			}
			break;
		}
	}
	
	final void draw(Graphics g)
	{
		if (this.delayTicks > 0) return;
		if ((this.flags & 262144) != 0) return;
		
		switch (this.state)
		{
		case 1:
			if (this.sheet != null)
			{
				this.sheet.setActiveFrame(0);
				int px = this.posX;
				int py = this.posY;
				
				if (this.frameTicks >= 0)
				{
					// Bit 65536, which update uses for looping, is cleared from the flags passed
					// to the sheet.
					this.sheet.drawGlyphAt(g, this.animIndex, this.frameIndex, 
						px, py, this.flags & ~65536, 0, 0);
					break;
				}
				if (this.animIndex >= 0)
				{
					this.sheet.drawFrameAt(g, this.animIndex, px, py, 
						this.flags & ~65536);
					break;
				}
				if (this.frameIndex >= 0)
				{
					this.sheet.drawGlyph(g, this.frameIndex, 
						px, py, this.flags & ~65536, 0, 0);
					break;
				}
			}
			break;
		}
	}
	
	final void setAnimIndex(int idx)
	{
		// Requesting the animation already set does not restart it; a different one starts at
		// frame 0, tick 0.
		if (idx != this.animIndex)
		{
			this.animIndex = (short)idx;
			this.frameIndex = 0;
			this.frameTicks = 0;
			this.offsetX = 0;
			this.offsetY = 0;
		}
	}
	
	final int getAnimIndex()
	{
		return this.animIndex;
	}
}
