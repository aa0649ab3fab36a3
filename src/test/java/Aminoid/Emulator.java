/*
 * Boots the game once in a windowless MicroEmulator and drives it the way a player would, by
 * feeding key codes to the view and waiting on the game's own fields and frame count. Every helper
 * works on the one shared game, and the waits fail the test after 30 seconds. enterLevel chains
 * the title, menu and story so a test can begin at a level from any stage.
 */
package Aminoid;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import static org.junit.Assert.assertTrue;

/** Starts the game in MicroEmulator without a window, once a JVM, and plays it through the view's key events. */
public class Emulator {
    /**
     * The one game shared by all tests in the JVM; a later test finds it in whatever state an
     * earlier one left.
     */
    public static Game game;

    /**
     * synchronized with the null check so only the first call boots the emulator.
     */
    public static synchronized Game start() {
        if (game == null) {
            // Asks for a resizable 176 by 208 device and loads Game through the system class
            // loader; the MIDlet is read from the bridge once this returns.
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "176", "208", "Aminoid.Game"});
            game = (Game) MIDletBridge.getCurrentMIDlet();
        }
        return game;
    }

    // A pixel of what the emulator shows, as 0xRRGGBB.
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masks off the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    // The colour of a placeholder picture.
    public static int colourOf(String picture) throws IOException {
        // The colour comes from the picture's top-left pixel.
        return ImageIO.read(Emulator.class.getResource("/Gfx/" + picture)).getRGB(0, 0) & 0xFFFFFF;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 5 ms for up to 30 s; the condition is checked first, so one that already
        // holds returns without sleeping.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    public static void waitFrames(int frames) throws InterruptedException {
        // Counts the game's frames, not wall time.
        int end = game.ticks + frames;
        waitFor(frames + " frames", () -> game.ticks >= end);
    }

    public static void hold(int gameAction) throws InterruptedException {
        game.view.keyPressed(game.view.getKeyCode(gameAction));
        // Two frames let the loop, which keeps only the last key event of a frame, take this one
        // before the next event can replace it.
        waitFrames(2);
    }

    public static void release(int gameAction) throws InterruptedException {
        game.view.keyReleased(game.view.getKeyCode(gameAction));
        waitFrames(2);
    }

    public static void press(int gameAction) throws InterruptedException {
        hold(gameAction);
        // A full press gives pressed one frame of true.
        release(gameAction);
    }

    // Walks until the player's x passes x, or until stop holds.
    public static void walkTo(int x, BooleanSupplier stop) throws InterruptedException {
        int action = x > game.playerX ? Canvas.RIGHT : Canvas.LEFT;
        // The direction is fixed at the start; side turns the test into playerX >= x going right
        // and playerX <= x going left.
        int side = x > game.playerX ? 1 : -1;
        hold(action);
        waitFor("the player at " + x, () -> (game.playerX - x) * side >= 0 || stop.getAsBoolean());
        release(action);
    }

    // From wherever the game is, plays on to a level's first frame.
    public static void enterLevel() throws InterruptedException {
        start();
        // Each wait also passes if the game is already further on, so this works from the title,
        // the menu or the menu after a level's message.
        waitFor("the title's last step", () -> game.state > 1 || game.introStep == 4);
        if (game.state == 1) {
            press(Canvas.FIRE);
        }
        waitFor("the menu's arrows", () -> game.state > 2 || game.menuScreen == 3);
        // Steps right until PLAY is selected, waiting for each slide to end before the next key.
        while (game.state == 2 && game.menuIndex != 0) {
            press(Canvas.RIGHT);
            waitFor("the menu's arrows", () -> game.menuScreen == 3);
        }
        if (game.state == 2) {
            press(Canvas.FIRE);
        }
        waitFor("the story's message", () -> game.state > 3 || game.view.msgState == 10);
        // Fire presses run the story until the level starts.
        while (game.state == 3) {
            press(Canvas.FIRE);
        }
        // startLevel sets sceneFrames to -1.
        waitFor("the level", () -> game.sceneFrames == -1);
    }
}
