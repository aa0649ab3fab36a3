// Stand-in for Nokia's Sound, which no registry serves: reads a ringing tone (Smart Messaging, type 1)
// and plays its notes through MIDP's Manager.playTone on a thread of its own. Where the machine has no
// audio line it stays silent.
package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;

public class Sound implements Runnable {
    // Beats a minute for each 5-bit tempo code.
    private static final int[] TEMPOS = {25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140, 160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900};
    private static boolean silent = !AudioSystem.isLineSupported(new Line.Info(SourceDataLine.class));
    private byte[] data;
    private int bitPos;
    // One entry a note: MIDI note (-1 for a pause), length in ms, volume 0-100.
    private int[] notes;
    private int[] lengths;
    private int[] volumes;
    private int noteCount;
    private int loops;
    private Thread thread;

    public Sound(byte[] data, int type) {
        this.init(data, type);
    }

    /**
     * Here type is ignored and data is always read as a ringing tone, while Nokia's Sound also
     * plays WAV data, type 5.
     */
    public void init(byte[] data, int type) {
        this.data = data;
        this.bitPos = 0;
        this.noteCount = 0;
        // A note takes at least 12 bits.
        this.notes = new int[data.length * 8 / 12];
        this.lengths = new int[this.notes.length];
        this.volumes = new int[this.notes.length];
        // Command-part count, ringing-tone command with its filler bit, sound command, song type.
        this.read(8 + 8 + 7 + 3);
        for (int i = this.read(4); i > 0; --i) {
            this.read(8);
        }
        int scale = 1;
        int tempo = 63;
        int volume = 100;
        for (int pattern = this.read(8); pattern > 0; --pattern) {
            // Pattern header, pattern id, loop value: each pattern is played once.
            this.read(3 + 2 + 4);
            for (int instruction = this.read(8); instruction > 0; --instruction) {
                switch (this.read(3)) {
                    case 1: {
                        int note = this.read(4);
                        // A whole note is four beats; each duration code halves it.
                        int length = 240000 / tempo >> this.read(3);
                        // Plain, dotted, double dotted, two thirds.
                        int[] twelfths = {12, 18, 21, 8};
                        length = length * twelfths[this.read(2)] / 12;
                        this.notes[this.noteCount] = note == 0 ? -1 : 59 + note + 12 * scale;
                        this.lengths[this.noteCount] = length;
                        this.volumes[this.noteCount++] = volume;
                        break;
                    }
                    case 2: {
                        scale = this.read(2);
                        break;
                    }
                    case 3: {
                        this.read(2);
                        break;
                    }
                    case 4: {
                        tempo = TEMPOS[this.read(5)];
                        break;
                    }
                    case 5: {
                        volume = this.read(4) * 100 / 15;
                        break;
                    }
                }
            }
        }
    }

    // The next n bits, most significant first.
    private int read(int n) {
        int value = 0;
        for (int i = 0; i < n; ++i, ++this.bitPos) {
            value = value << 1 | this.data[this.bitPos >> 3] >> 7 - (this.bitPos & 7) & 1;
        }
        return value;
    }

    // loops 0 plays until stop() is called.
    public void play(int loops) {
        this.stop();
        this.loops = loops;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public void stop() {
        this.thread = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        for (int done = 0; this.thread == self && (this.loops == 0 || done < this.loops); ++done) {
            for (int i = 0; i < this.noteCount && this.thread == self; ++i) {
                try {
                    if (this.notes[i] >= 0 && !silent) {
                        Manager.playTone(this.notes[i], this.lengths[i], this.volumes[i]);
                    }
                    Thread.sleep(this.lengths[i]);
                } catch (Exception exception) {
                    silent = true;
                }
            }
        }
    }
}
