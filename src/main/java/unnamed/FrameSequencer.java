/*
 * Moves a frame index through frameCount frames, one step per call to advance once the delay runs
 * out. configure unpacks a flags word into all the state, and reconfigure keeps the origin and
 * reloads the rest. advance returns true when the sequence has ended, and false while it is
 * running, waiting or halted.
 */
package unnamed;

public class FrameSequencer {
    public int originX, originY, firstFrame, frameCount;
    public int position, frameDelay, delayCounter;
    public int mode, step, halted;
    public int loopSetting, extra, remainingLoops;

    // flags: bits 0-2 end-of-sequence mode, bit 4 play backwards, bit 5 start halted, bits 8-11 loop setting
    public void configure(int x, int y, int first, int count, int delay, int flags) {
        originX = x;
        originY = y;
        firstFrame = first;
        frameCount = count;
        position = 0;
        frameDelay = delay;
        delayCounter = delay;
        mode = flags;
        // configure only sets 0 or -1, but any other nonzero value makes advance run once more and
        // then halt.
        halted = (flags & 0x20) == 0 ? 0 : -1;
        loopSetting = (flags >> 8) & 0xF;
        remainingLoops = loopSetting;
        if ((flags & 0x10) == 0) {
            step = 1;
        } else {
            step = -1;
            // Backward play starts on the last frame, so with 5 frames the first position is 4.
            position = count - 1;
        }
    }

    public void reconfigure(int first, int count, int delay, int flags) {
        configure(originX, originY, first, count, delay, flags);
    }

    public boolean advance() {
        if (halted != 0) {
            if(halted == -1) {
                return false;
            }
            halted = -1;
        }
        if (frameCount == 0) {
            return true;
        }
        // A step happens once every frameDelay + 1 calls: with delay 2, two calls count 2 to 1 to
        // 0, and the third call steps.
        if (delayCounter > 0) {
            delayCounter--;
            return false;
        }
        delayCounter = frameDelay;
        position += step;
        if (position < 0 || position >= frameCount) {
            switch(mode & 7) {
                case 0:
                    return true;
                case 1:
                    if(position < 0) {
                        position = frameCount - 1;
                    } else {
                        position = 0;
                    }
                    break;
                case 2:
                    position -= step;
                    halted = -1;
                    break;
                case 3:
                    position = 0;
                    halted = -1;
                    break;
                case 4:
                    // With loopSetting 2, the first overrun wraps and the second ends the
                    // sequence; with loopSetting 0, the first overrun ends it.
                    remainingLoops--;
                    if (remainingLoops < 1) {
                        return true;
                    }
                    if(position < 0) {
                        position = frameCount - 1;
                    } else {
                        position = 0;
                    }
                    break;
                case 5:
                    // This undoes the overshoot plus one more step, so with 4 frames position 4
                    // becomes 2 and play reverses.
                    position -= step * 2;
                    step *= -1;
                    break;
                case 7:
                    remainingLoops--;
                    if(remainingLoops < 1) {
                        // Once the loops run out, this steps back onto the end frame and stays
                        // there.
                        position -= step;
                        halted = -1;
                    }else {
                        if(position < 0) {
                            position = frameCount - 1;
                        } else {
                            position = 0;
                        }
                    }
                    break;
            }
        }
        return false;
    }
}
