package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FrameSequencerTest {
    // The position after each advance, or E where advance() says the sequence has ended.
    static String run(int frames, int delay, int flags, int calls) {
        FrameSequencer sprite = new FrameSequencer();
        sprite.configure(0, 0, 10, frames, delay, flags);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < calls; ++i) {
            out.append(sprite.advance() ? "E" : String.valueOf(sprite.position)).append(i + 1 < calls ? " " : "");
        }
        return out.toString();
    }

    @Test
    public void endOfSequenceModes() {
        // Low flag bits pick the end mode: 0 ends, 1 wraps, 2 holds the last frame, 3 wraps once
        // to 0 and stays there.
        assertEquals("1 2 E", run(3, 0, 0, 3));
        assertEquals("1 2 0 1", run(3, 0, 1, 4));
        assertEquals("1 2 2 2", run(3, 0, 2, 4));
        assertEquals("1 2 0 0", run(3, 0, 3, 4));
        // Mode 5 turns at each end without showing the end frame twice.
        assertEquals("1 2 3 2 1 0 1", run(4, 0, 5, 7));
        // With no frames the first advance already reports the end.
        assertEquals("E", run(0, 0, 1, 1));
    }

    @Test
    public void loopSettingCountsLoops() {
        // Loop setting 2 (bits 8-11): mode 4 ends at its second wrap, mode 7 then holds on its last frame.
        assertEquals("1 0 1 E", run(2, 0, 0x204, 4));
        assertEquals("1 0 1 1 1", run(2, 0, 0x207, 5));
    }

    @Test
    public void directionDelayAndHalt() {
        assertEquals("1 0 2 1", run(3, 0, 0x11, 4));
        assertEquals("0 0 1 1 1 2", run(3, 2, 1, 6));
        // Flag 0x20 halts, so the position stays at 0.
        assertEquals("0 0", run(3, 0, 0x21, 2));
        FrameSequencer sprite = new FrameSequencer();
        sprite.configure(0, 0, 10, 3, 0, 0x21);
        // Any halt value but -1 lets one more step run.
        sprite.halted = 1;
        sprite.advance();
        sprite.advance();
        assertEquals(1, sprite.position);
    }
}
