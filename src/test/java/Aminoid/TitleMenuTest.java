/*
 * Drives the game from start through the title into the menu and then switches sound off, checking
 * game fields at each stage. After each key press it waits for menuScreen to be 3 again before
 * reading menuText.
 */
package Aminoid;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static Aminoid.Emulator.game;
import static org.junit.Assert.assertEquals;

public class TitleMenuTest {
    @Test
    public void titleLeadsToMenuWhereSoundTurnsOff() throws Exception {
        Emulator.start();
        Emulator.waitFor("the title's last step", () -> game.introStep == 4);
        assertEquals(8, game.introFrame);
        assertEquals(1, game.state);
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor("the menu's arrows", () -> game.menuScreen == 3);
        assertEquals(0, game.introFrames);
        assertEquals(-1, game.hudFrames);
        assertEquals(129, game.menuBarWidth);
        assertEquals("PLAY", game.menuText);

        Emulator.press(Canvas.RIGHT);
        Emulator.waitFor("the next entry", () -> game.menuScreen == 3);
        assertEquals("SOUND ON", game.menuText);
        // FIRE on the sound entry clears soundEnabled and leaves the view's currentSound at -1.
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor("the new text", () -> game.menuScreen == 3);
        assertEquals(0, game.soundEnabled);
        assertEquals("SOUND OFF", game.menuText);
        assertEquals(-1, game.view.currentSound);
    }
}
