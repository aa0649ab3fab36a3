package unnamed;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import Aminoid.Emulator;

import static org.junit.Assert.assertEquals;

public class GameViewTest {
    static GameView view;
    static Image screen;

    // A view of its own beside the running game's, drawing into an image.
    @BeforeClass
    public static void makeView() {
        view = new GameView(Emulator.start());
        view.loadFont();
        screen = Image.createImage(176, 208);
        view.graphics = screen.getGraphics();
    }

    static boolean inked(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return (rgb[0] & 0xFFFFFF) != 0;
    }

    @Test
    public void scrollToClampsAndEases() {
        view.setViewSize(176, 168);
        view.setTileMap(new byte[80 * 60], 80, 60, Image.createImage(128, 8), 16);
        // A jump of more than a view snaps to the clamped target.
        view.scrollTo(10000, 10000);
        // With 8 px tiles the map is 640 by 480 px; x stops one pixel short, at 640 - 176 - 1 =
        // 463, and y at 480 - 168 = 312.
        assertEquals(80 * 8 - 176 - 1, view.scrollX);
        assertEquals(60 * 8 - 168, view.scrollY);
        view.scrollTo(-10000, -10000);
        assertEquals(0, view.scrollX);
        assertEquals(0, view.scrollY);
        // 40 px away the camera moves a quarter and one pixel.
        view.scrollTo(88 + 40, 84);
        // Target 128 centres at scroll 40, and 40 / 4 + 1 = 11; y 84 centres at 0 already.
        assertEquals(11, view.scrollX);
        assertEquals(0, view.scrollY);
    }

    @Test
    public void redrawTilesFillsTheRingBuffer() {
        byte[] tiles = new byte[40 * 30];
        for (int i = 0; i < tiles.length; ++i) {
            // Values 0 to 126 fit a byte and differ between neighbours, so a cell read from the
            // wrong place shows.
            tiles[i] = (byte) (i * 7 % 127);
        }
        view.setViewSize(176, 168);
        view.setTileMap(tiles, 40, 30, Image.createImage(128, 128), 16);
        // The camera eases in from the corner, and the buffer follows it step by step.
        view.scrollTo(10000, 10000);
        view.scrollTo(200, 100);
        assertEquals(7, view.offsetCol);
        assertEquals(2, view.offsetRow);
        // Buffer column x holds the map column in view that equals x modulo the buffer's width; rows alike.
        for (int i = 0; i < view.viewRows; ++i) {
            for (int x = 0; x < view.viewCols; ++x) {
                // Adding the buffer's size before % keeps the operand non-negative, since Java's %
                // keeps the dividend's sign.
                int col = (view.tileCol + (x - view.offsetCol + view.viewCols) % view.viewCols) % 40;
                int row = (view.tileRow + (i - view.offsetRow + view.viewRows) % view.viewRows) % 30;
                assertEquals("buffer cell " + x + "," + i, tiles[row * 40 + col], view.mapCache[i * view.viewCols + x]);
            }
        }
    }

    @Test
    public void drawTextPrefixesCentringAndLineHeights() {
        view.fillScreen(0);
        // c: the large glyphs centred; A and B are 7 px wide with a pixel between.
        assertEquals(10, view.drawText("cAB", 0, 0, 1, 1));
        assertEquals(false, inked(79, 0));
        assertEquals(true, inked(80, 0));
        assertEquals(true, inked(94, 0));
        assertEquals(false, inked(95, 0));
        // b: the small glyphs, 8 px wide, where they stand; a space moves on 4 px.
        assertEquals(20, view.drawText("b A", 0, 20, 0, 1));
        assertEquals(false, inked(3, 20));
        assertEquals(true, inked(4, 20));
        assertEquals(true, inked(11, 20));
        assertEquals(false, inked(12, 20));
        // d: the small glyphs centred; a: only the clip bits stay, so the large glyphs where they stand.
        assertEquals(20, view.drawText("dA", 0, 40, 0, 1));
        assertEquals(true, inked(83, 40));
        assertEquals(false, inked(82, 40));
        assertEquals(10, view.drawText("aA", 0, 60, 0x1F, 1));
        assertEquals(true, inked(6, 60));
        assertEquals(false, inked(7, 60));
        // Far above the view nothing is drawn, and the height still comes back.
        assertEquals(20, view.drawText("QQQQ", 0, -16, 1, 1));
        // An unfinished message line ends in the cursor, whose place is kept.
        view.drawText("AB", 2, 30, 256, 0);
        assertEquals(2 + 16, view.cursorX);
        assertEquals(30, view.cursorY);
    }
}
