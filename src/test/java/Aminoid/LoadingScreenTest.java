/*
 * Checks that the first frame the emulator paints is the loading picture centred on the menu
 * colour. A side thread hooks a repaint listener that keeps the first 176×208 frame and wakes the
 * test thread, which waits on the same monitor after starting the emulator.
 */
package Aminoid;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import static org.junit.Assert.assertEquals;

public class LoadingScreenTest {
    int[] firstFrame;

    // The view draws the loading screen only once, so the first repaint is caught as the emulator shows it.
    void catchFirstFrame() throws Exception {
        // The display's context field is private, so reflection reaches it to add the listener.
        Field contextField = J2SEDeviceDisplay.class.getDeclaredField("context");
        contextField.setAccessible(true);
        // Polls, yielding, until DeviceFactory returns a device with a J2SE display.
        while (true) {
            Device device = DeviceFactory.getDevice();
            if (device != null && device.getDeviceDisplay() instanceof J2SEDeviceDisplay) {
                EmulatorContext context = (EmulatorContext) contextField.get(device.getDeviceDisplay());
                context.getDisplayComponent().addDisplayRepaintListener(image -> {
                    synchronized (this) {
                        // Later repaints are ignored, so firstFrame is set once before the waiting
                        // thread is woken.
                        if (this.firstFrame == null) {
                            this.firstFrame = new int[176 * 208];
                            // Scan length 176 puts pixel (x, y) at y * 176 + x.
                            image.getRGB(this.firstFrame, 0, 176, 0, 0, 176, 208);
                            this.notifyAll();
                        }
                    }
                });
                return;
            }
            Thread.yield();
        }
    }

    @Test
    public void firstFrameIsTheLoadingScreen() throws Exception {
        Thread catcher = new Thread(() -> {
            try {
                this.catchFirstFrame();
            } catch (Exception exception) {
                throw new RuntimeException(exception);
            }
        });
        catcher.start();
        Emulator.start();
        synchronized (this) {
            // Waits in 100 ms slices for at most 10 s, and notifyAll ends the wait early.
            for (long end = System.currentTimeMillis() + 10000; this.firstFrame == null && System.currentTimeMillis() < end; ) {
                this.wait(100);
            }
        }
        int menu = Emulator.colourOf("Menu.png");
        int loading = Emulator.colourOf("Loading.png");
        BufferedImage picture = ImageIO.read(this.getClass().getResource("/Gfx/Loading.png"));
        // For example, a picture 100 px wide gives left (176 - 100) / 2 = 38.
        int left = (176 - picture.getWidth()) / 2;
        int top = (208 - picture.getHeight()) / 2;
        // The mask drops alpha, and the checked pixels are the corner, the one just left of the
        // picture, its first and last, and the one below.
        assertEquals(menu, this.firstFrame[0] & 0xFFFFFF);
        assertEquals(menu, this.firstFrame[top * 176 + left - 1] & 0xFFFFFF);
        assertEquals(loading, this.firstFrame[top * 176 + left] & 0xFFFFFF);
        assertEquals(loading, this.firstFrame[(top + picture.getHeight() - 1) * 176 + left + picture.getWidth() - 1] & 0xFFFFFF);
        assertEquals(menu, this.firstFrame[(top + picture.getHeight()) * 176 + left] & 0xFFFFFF);
    }
}
