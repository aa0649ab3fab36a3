// Stand-in for Nokia's DirectUtils, which no registry serves: does the image manipulations with MIDP 2's drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int transform;
                switch (manipulation) {
                    case FLIP_HORIZONTAL: {
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    }
                    case FLIP_VERTICAL: {
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    }
                    case ROTATE_180: {
                        transform = Sprite.TRANS_ROT180;
                        break;
                    }
                    // Combined flags or other rotations draw the image unchanged in this stub,
                    // whereas Nokia's DirectGraphics applies them.
                    default: {
                        transform = Sprite.TRANS_NONE;
                    }
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
