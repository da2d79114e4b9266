package actor;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite that records whether its last advance wrapped back to the first frame.
 */
public final class AnimatedSprite extends Sprite
{

    private int frameSequence[];
    private boolean wrapped;

    public AnimatedSprite(Image image, int frameWidth, int frameHeight)
    {
        super(image, frameWidth, frameHeight);
        wrapped = false;
        initFrameSequence();
    }

    private void initFrameSequence()
    {
        // Identity sequence 0..n-1, matching Sprite's default sequence.
        frameSequence = new int[super.getFrameSequenceLength()];
        for(int i = 0; i < frameSequence.length; i++)
            frameSequence[i] = i;
    }

    public final void nextFrame()
    {
        // Wraps explicitly rather than through Sprite, so that wrapped can be set.
        if(frameSequence != null)
            if(super.getFrame() < frameSequence.length - 1)
            {
                super.nextFrame();
                wrapped = false;
            } 
            else
            {
                super.setFrame(0);
                wrapped = true;
            }
    }

    public final void setFrameSequence(int sequence[])
    {
        // Kept here so sequence positions can be mapped to raw frame numbers.
        frameSequence = sequence;
        super.setFrameSequence(sequence);
    }

    private int currentSequenceFrame()
    {
        return frameSequence[super.getFrame()];
    }

    public final boolean isWrapped()
    {
        return wrapped;
    }

    // Advances past the current frame in 40-tick steps; restores the frame if ticks is shorter.
    public final int remainingTicks(int ticks)
    {
        int startFrame = super.getFrame();
        int startIndex = currentSequenceFrame();
        int elapsed = 0;
        // Each step counts 40 ticks, and the loop stops when the raw frame changes or wraps. With
        // sequence {0,0,1} at position 0, elapsed is 80. Then ticks = 100 returns 20, and ticks = 50
        // restores the frame and returns 50.
        do
        {
            elapsed += 40;
            nextFrame();
        } while(currentSequenceFrame() == startIndex && !wrapped);
        if(elapsed <= 0)
            return ticks;
        if(ticks < elapsed)
        {
            super.setFrame(startFrame);
            wrapped = false;
            return ticks;
        } else
        {
            return ticks % elapsed;
        }
    }
}
