// Stand-in for Nokia's DirectGraphics, which no registry serves: only the drawImage the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    // manipulation 8192 mirrors left-right, 16384 upside down, 180 turns the image half round.
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
