package Aminoid;

import org.junit.Test;

import static Aminoid.Emulator.game;
import static org.junit.Assert.assertEquals;

public class LevelTest {
    @Test
    public void storyLeadsIntoLevelWherePlayerWalksAndPicksUpItems() throws Exception {
        Emulator.enterLevel();
        assertEquals(0, game.introSequenceFrames);
        assertEquals(3, game.panelDigit);
        assertEquals(0, game.score);
        // Item 2 lies at x 64, 3 at 112, 4 at 160, 5 at 208 and 6 at 256.
        Emulator.walkTo(200, () -> false);
        // The camera sits where scrollX equals playerX + 16 - 88, which for a player at x 200 is
        // 128.
        Emulator.waitFor("the camera on the player", () -> game.view.scrollX == game.playerX + 16 - 88);
        assertEquals(1, game.items[2][0]);
        assertEquals(1, game.items[5][0]);
        // Walking to 200 passes items 2 to 5 but stops short of item 6 at 256.
        assertEquals(0, game.items[6][0]);
        // Four items at 10 points each.
        assertEquals(40, game.score);
        // The panel shows item 2 in its slot at x 156 and still the empty slot of item 6 at x 88.
        assertEquals(Emulator.colourOf("Spr16.png"), Emulator.pixel(164, 168 + 23));
        assertEquals(Emulator.colourOf("Panel.png"), Emulator.pixel(96, 168 + 23));
    }
}
