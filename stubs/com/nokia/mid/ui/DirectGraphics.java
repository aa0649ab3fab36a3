// Stand-in for Nokia's DirectGraphics, which no registry serves: only what the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_180 = 180;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
