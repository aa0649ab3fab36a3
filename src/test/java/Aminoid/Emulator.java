package Aminoid;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Starts the game in MicroEmulator without a window, once a JVM, and plays it through the view's key events. */
public class Emulator {
    public static Game game;

    public static synchronized Game start() {
        if (game == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "176", "208", "Aminoid.Game"});
            game = (Game) MIDletBridge.getCurrentMIDlet();
        }
        return game;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    public static void waitFrames(int frames) throws InterruptedException {
        int end = game.ticks + frames;
        waitFor(frames + " frames", () -> game.ticks >= end);
    }

    public static void hold(int gameAction) throws InterruptedException {
        game.view.keyPressed(game.view.getKeyCode(gameAction));
        waitFrames(2);
    }

    public static void release(int gameAction) throws InterruptedException {
        game.view.keyReleased(game.view.getKeyCode(gameAction));
        waitFrames(2);
    }

    public static void press(int gameAction) throws InterruptedException {
        hold(gameAction);
        release(gameAction);
    }

    // Walks until the player's x passes x, or until stop holds.
    public static void walkTo(int x, BooleanSupplier stop) throws InterruptedException {
        int action = x > game.playerX ? Canvas.RIGHT : Canvas.LEFT;
        int side = x > game.playerX ? 1 : -1;
        hold(action);
        waitFor("the player at " + x, () -> (game.playerX - x) * side >= 0 || stop.getAsBoolean());
        release(action);
    }

    // From wherever the game is, plays on to a level's first frame.
    public static void enterLevel() throws InterruptedException {
        start();
        waitFor("the title's last step", () -> game.state > 1 || game.introStep == 4);
        if (game.state == 1) {
            press(Canvas.FIRE);
        }
        waitFor("the menu's arrows", () -> game.state > 2 || game.menuScreen == 3);
        while (game.state == 2 && game.menuIndex != 0) {
            press(Canvas.RIGHT);
            waitFor("the menu's arrows", () -> game.menuScreen == 3);
        }
        if (game.state == 2) {
            press(Canvas.FIRE);
        }
        waitFor("the story's message", () -> game.state > 3 || game.view.msgState == 10);
        while (game.state == 3) {
            press(Canvas.FIRE);
        }
        waitFor("the level", () -> game.sceneFrames == -1);
    }
}
