/*
 * Plays the guardian fight through key presses in the emulator. One test shoots the guardian down,
 * collects the items on the way and flies out with the ship; the other runs into the guardian,
 * loses a life, then loses the last one and plays again. Both share the Emulator's single game.
 */
package Aminoid;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static Aminoid.Emulator.game;
import static org.junit.Assert.assertEquals;

// Each test starts from wherever the other left the game.
public class GuardianTest {
    @Test
    public void shotsDestroyTheGuardianAndTheShipFliesOut() throws Exception {
        Emulator.enterLevel();
        // From x 300 the guardian at 440 is within the screen's width, so focus and bar turn on.
        Emulator.walkTo(300, () -> false);
        assertEquals(1, game.guardianFocus);
        assertEquals(1, game.barVisible);
        Emulator.press(Canvas.FIRE);
        Emulator.waitFor("a hit", () -> game.guardianEnergy == 7);
        // 770 / 8 = 96.
        assertEquals(7 * 110 / 8, game.barWidth);
        // Fires until one hit is left, at most 12 times.
        for (int i = 0; i < 12 && game.guardianEnergy > 1; ++i) {
            Emulator.press(Canvas.FIRE);
        }
        Emulator.waitFor("the guardian destroyed", () -> game.guardianPartCount == 0);
        assertEquals(1, game.shipActive);
        assertEquals(1, game.largeCount);
        assertEquals(0, game.barVisible);
        // 100 for the guardian plus 10 for each of the six items at x 64 to 304, all touched on
        // the walk to 300.
        assertEquals(100 + 60, game.score);

        // Away from under the ship's middle the player does not board.
        Emulator.walkTo(game.playerX - 40, () -> false);
        Emulator.waitFor("the ship hovering", () -> game.shipState == 2);
        assertEquals(0, game.scrollMode);
        // The target puts the player's centre under the ship's middle, and boarding within 16 px
        // stops the walk early.
        Emulator.walkTo(game.shipX + 330 - 16, () -> game.scrollMode == 1);
        assertEquals(1, game.scrollMode);
        assertEquals(0, game.sizedCount);
        // The flight runs 60 frames before leaveLevel brings back the menu.
        Emulator.waitFor("the menu's message", () -> game.state == 2);
        assertEquals(0, game.sceneFrames);
        // 5 marks the win message.
        assertEquals(5, game.messageMode);
        Emulator.waitFor("the message over the menu", () -> game.menuScreen == 1 && game.view.msgState != 0);
        Emulator.waitFor("the menu after the message", () -> game.menuScreen == 3);
    }

    @Test
    public void touchingTheGuardianCostsLivesUntilTheCountdown() throws Exception {
        Emulator.enterLevel();
        // Stops at the first touch of the guardian's box, which costs one of the three lives.
        Emulator.walkTo(440, () -> game.playerState == 90);
        assertEquals(90, game.playerState);
        assertEquals(2, game.panelDigit);
        Emulator.waitFor("the camera shaking", () -> game.focusOffsetX != 0);
        Emulator.waitFor("the player back at the start", () -> game.playerState == 0);
        assertEquals(game.playerStart[0], game.playerX);

        // On to the last life.
        game.panelDigit = 1;
        Emulator.walkTo(440, () -> game.playerState == 90);
        Emulator.waitFor("the countdown", () -> game.view.msgState == 11);
        // Game over comes when the countdown ends: state 2 with message mode 4.
        assertEquals(2, game.state);
        assertEquals(4, game.messageMode);
        Emulator.press(Canvas.FIRE);
        // Fire at msgState 11 starts a level directly, which resets the lives to 3.
        Emulator.waitFor("the level again", () -> game.sceneFrames == -1);
        assertEquals(3, game.panelDigit);
    }
}
