/*
 * Renders the game on a full-screen canvas and plays its sounds. Each paint calls drawFrame, which
 * runs whichever of the intro, menu HUD, game scene and intro-sequence painters still have frame
 * counters left in the shared Game object. Key events record the last key code and a press or
 * release state for the game logic to read. The play field is an 8-pixel tile map held in an
 * off-screen ring buffer: setViewSize must run before setTileMap, and scrollTo eases the camera,
 * repaints changed buffer cells and sets the offsets that drawMapView and drawMapImage use.
 * Sprites come from packed six-byte frame tables, and text is typed out by drawText under two
 * state machines that share blinkPhase and the cursor position.
 */
package unnamed;

import Aminoid.Game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameView
extends FullCanvas {
    public Game game;
    public Graphics graphics;
    public DirectGraphics directGraphics;
    /**
     * keyPressed sets 1 and keyReleased sets 2, each together with lastKey; nothing here sets it
     * back to 0.
     */
    public int keyState = 0;
    public int lastKey;
    public int screenWidth;
    public int screenHeight;
    public int bgColor;
    /**
     * Frames for which drawFrame first clears the screen to bgColor: a positive count runs down by
     * one per frame, zero skips the clear, and a negative value clears on every frame.
     */
    public int blankFrames;
    /**
     * Set only by the constructor; the first drawFrame paints it once over the menu background and
     * then drops it.
     */
    public Image loadingImage;
    public Image nostromoImage;
    public Image tilesImage;
    public Image spr16Image;
    public Image spr32Image;
    public Image spr64Image;
    public Image guardianImage;
    public Image panelImage;
    public Image hillsImage;
    /**
     * Frame tables of six bytes per frame, as read by drawPackedSprite: 1152 bytes hold 192
     * frames, the 32 table 368, the 64 table 12 and the guardian table 42. loadImages fills them
     * from the matching .cor resources.
     */
    public byte[] spr16Cor = new byte[1152];
    public byte[] spr32Cor = new byte[2208];
    public byte[] spr64Cor = new byte[72];
    public byte[] guardianCor = new byte[252];
    public Image introImage;
    public Image nodrizaImage;
    /**
     * Step of updateIntro: 0 paints the picture, 1 runs the message, 2 shows the still frame until
     * a key press, and 3 paints nothing.
     */
    public int introState;
    /**
     * Frames that updateIntro waits, after the message has finished, before leaving step 1 by
     * itself; initIntro sets it to 100.
     */
    public int introTimer;
    public Image introBuffer;
    public Image menuImage;
    public Image fontImage;
    /**
     * Bit 1 selects the full menu background, bits 2 and 4 the bar frame, bit 4 the bar text, and
     * bit 8 the arrow selector; drawHud sets it from menuScreen and clears it after use.
     */
    public int hudFlags = 0;
    /**
     * 0 means idle, 1 typing and 2 holding the finished text; see updateText.
     */
    public int textState;
    public int textCharPos;
    public int lineIndex;
    public int textBaseY;
    public String[] textLines;
    /**
     * 0 idle, 1 clear window, 2 typing, 3 scrolling, 10 blinking cursor, 11 numeric countdown, 12
     * silent wait; see updateMessage.
     */
    public int msgState;
    public int msgCharPos;
    public int msgLineIndex;
    /**
     * Y of the first message line inside the portrait window; it starts at 30 and moves up 5
     * pixels per scroll frame.
     */
    public int msgScrollY;
    /**
     * Shared by updateText and updateMessage: it toggles 0/1 while typing and is reused as a frame
     * counter in the holding, blinking and countdown states.
     */
    public int blinkPhase;
    public String[] msgLines;
    public Image portraitImage;
    /**
     * Window-relative position where drawText last drew the '=' cursor glyph with window clipping;
     * updateMessage uses it to erase and blink the cursor.
     */
    public int cursorX;
    public int cursorY;
    public int cursorHeight;
    /**
     * Source row in the font image: 16 when drawText uses largeGlyphWidths, 0 otherwise.
     */
    public int fontSet;
    public int[] charWidths;
    /**
     * Pixel widths indexed by character code minus '0'. The 45 entries cover '0' through the
     * backslash, so 'A' is entry 17. drawText adds one pixel after each glyph, and glyph cells in
     * the font are 8 pixels apart.
     */
    public int[] smallGlyphWidths = new int[]{8, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 2, 5, 8, 6, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 5};
    public int[] largeGlyphWidths = new int[]{7, 3, 7, 7, 7, 7, 7, 6, 7, 7, 7, 3, 3, 7, 3, 7, 8, 7, 7, 7, 7, 7, 7, 7, 7, 1, 6, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 4};
    /**
     * 0 or 1. In mode 1 the tile row and fine offset use scrollY shifted right one more bit, so
     * the map scrolls vertically at half the camera rate.
     */
    public int mapMode;
    public byte[] mapTiles;
    public int mapCols;
    public int mapRows;
    public int tileCol;
    public int tileRow;
    public Image mapImage;
    public Graphics mapGraphics;
    /**
     * Tile byte last painted into each cell of mapImage, so that redrawTiles repaints only the
     * cells whose map byte changed.
     */
    public byte[] mapCache;
    /**
     * Buffer size in 8-pixel cells, one or two more than the view needs, so a view that is partly
     * scrolled is still covered.
     */
    public int viewCols;
    public int viewRows;
    /**
     * Buffer column and row that hold the top-left visible tile, that is tileCol modulo viewCols
     * and tileRow modulo viewRows.
     */
    public int offsetCol;
    public int offsetRow;
    public Image tileSheet;
    public int tilesPerRow;
    /**
     * Camera position in world pixels; drawMapImage subtracts these from every world-space draw.
     */
    public int scrollX;
    public int scrollY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Hex text, two uppercase digits per byte, converted by hexToBytes in loadSounds and released
     * there.
     */
    public String[] soundHexData = new String[]{"024A3A6985B5A5B9BD858DA591BC0401F728A22C22C2CC4966288B0B312598A22C2CC4966288B0B30D308B1645892CC591628E30D30C309B0C312618A26C30C4986289B0C312618A26C30C20C22C22C2CC4966288B0B312598A22C2CC4966288B0B30D308B164504D8458A38C30C26C30C4986289B0C312618A26C30C4986289B0C20D30C30D312698A2AC34C49A628AB0D312698A2AC34C38C2AC591610628B30AB09B124D8698A26C49361A6289B124D8698A26C49361A6289A12598A30C591624AB14618B22C491628C316458922C51862C8B12458A30C591424C31461871892AC51861C6249B14618718926C51861C6249B1461871092CC51862C8B12558A30C5936248B14618B2AC491628C316558922C51862CAA12618A30C38C49A628C30E312718A30C38C49C628C30E312718A30C38800", "024A3A5535BDC9A5C804000EB2B423451AA16A13A000", "024A3A6941A5B1B185C925D195B4040006B274274000", "024A3A7115B995B5A59DBD35D595C99404000E8394493A13A20E5000", "024A3A7D15B995B5A59DBD19A5B985B135D594040010A274274498A15A18A1580000", "024A3A7531A58995C99585C94995A195B8040012A2B42142B42142B42142B4214000", "024A3A655195B195D1C985B9CC040028A2742D4354591A15A10A15A10A15A10A15A10A15A11A28D50B509D0000", "024A3A751195CDC1B185E9853595B9D5CC040006A2B4234000", "024A3A7D4D95B1958D8DA5BDB985C93DC18DA4040006B2B4274000"};
    public Sound[] sounds;
    /**
     * Index of the sound last started by playSound; stopSound sets it to -1, and at -1 stopSound
     * does nothing.
     */
    public int currentSound;

    /**
     * Reads the canvas size, requests one frame cleared to colour 0, and loads the menu background
     * and the loading picture that the first drawFrame shows.
     */
    public GameView(Game game) {
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        this.game = game;
        this.bgColor = 0;
        this.blankFrames = 1;
        try {
            System.gc();
            this.menuImage = Image.createImage("/Gfx/Menu.png");
            System.gc();
            this.loadingImage = Image.createImage("/Gfx/Loading.png");
            System.gc();
        }
        catch (IOException iOException) {
            // missing images are ignored
        }
    }

    /**
     * Every drawing helper below reads these two fields, so they are used from inside this call.
     */
    public void paint(Graphics graphics) {
        this.graphics = graphics;
        this.directGraphics = DirectUtils.getDirectGraphics(graphics);
        this.drawFrame();
    }

    public void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        this.keyState = 1;
    }

    /**
     * Repeats are ignored, so a held key keeps keyState at 1 until it is released.
     */
    public void keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        this.lastKey = keyCode;
        this.keyState = 2;
    }

    /**
     * Draws the width×height block at (srcX, srcY) at screen (x, y), mirrored as flip says. The
     * clip limits output to the destination, and the whole image is drawn at a position chosen so
     * that the transformed block lands under it.
     */
    public void drawImageFlip(Image image, int srcX, int srcY, int width, int height, int x, int y, int flip) {
        this.graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        this.graphics.clipRect(x, y, width, height);
        // 0 draws unchanged, 1 mirrors horizontally, 2 mirrors vertically, 3 rotates by 180
        // degrees, which mirrors both ways; any other value draws nothing.
        switch (flip) {
            case 0: {
                this.graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 1: {
                // The mirrored image is shifted so that source column srcX+width-1 lands at x.
                // With an image 100 wide, srcX 10, width 20 and x 50, the anchor is -20, and
                // screen columns 50..69 show source columns 29 down to 10.
                this.directGraphics.drawImage(image, x + srcX - image.getWidth() + width, y - srcY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                break;
            }
            case 2: {
                this.directGraphics.drawImage(image, x - srcX, y + srcY - image.getHeight() + height, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                break;
            }
            case 3: {
                this.directGraphics.drawImage(image, x + srcX - image.getWidth() + width, y + srcY - image.getHeight() + height, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
                break;
            }
        }
    }

    /**
     * Copies the width×height block at (srcX, srcY) to (x, y): it clips to the game screen,
     * narrows the clip to the destination rectangle, and offsets the whole image so the block
     * lands under the clip.
     */
    public void drawImageClipped(Image image, int srcX, int srcY, int width, int height, int x, int y) {
        this.graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        this.graphics.clipRect(x, y, width, height);
        this.graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Like drawImageClipped, but inside an arbitrary clip window, and x and y are relative to its
     * origin. With window (4,17) and source (4,17) drawn at (0,0), the portrait maps 1:1, so
     * window pixels are the portrait's own pixels.
     */
    public void drawImageInClip(Image image, int srcX, int srcY, int width, int height, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        this.graphics.clipRect(x + clipX, y + clipY, width, height);
        this.graphics.drawImage(image, x + clipX - srcX, y + clipY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    // Each frame entry is six bytes: offset x, offset y, width, height, source x - 128, source y - 128.
    public void drawPackedSprite(Image image, int x, int y, int frame, byte[] frames) {
        // Frames are consecutive six-byte records; frame 157 starts at byte 942.
        int pos = frame * 6;
        byte offsetX = frames[pos++];
        byte offsetY = frames[pos++];
        byte width = frames[pos++];
        // A zero width marks an empty frame: nothing is drawn and the rest of the record is not
        // read.
        if (width == 0) {
            return;
        }
        byte height = frames[pos++];
        byte srcX = frames[pos++];
        byte srcY = frames[pos++];
        // Source coordinates are stored minus 128 so that a signed byte can cover 0..255; a stored
        // -128 means column 0.
        this.drawImageClipped(image, srcX + 128, srcY + 128, width, height, x + offsetX, y + offsetY);
    }

    /**
     * World-space variant: the record is read the same way, but drawing goes through drawMapImage,
     * so the sprite is culled against the camera, shifted by it and clipped to the view above the
     * panel.
     */
    public void drawPackedSpriteCam(Image image, int x, int y, int frame, byte[] frames) {
        int pos = frame * 6;
        byte offsetX = frames[pos++];
        byte offsetY = frames[pos++];
        byte width = frames[pos++];
        if (width == 0) {
            return;
        }
        byte height = frames[pos++];
        byte srcX = frames[pos++];
        byte srcY = frames[pos++];
        this.drawMapImage(image, srcX + 128, srcY + 128, width, height, this.graphics, x + offsetX, y + offsetY);
    }

    /**
     * Uses the canvas size and replaces any earlier clip, so the whole canvas is cleared.
     */
    public void fillScreen(int color) {
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.setColor(color);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Runs the painters in a fixed order, so later ones overlay earlier ones. Each Game counter
     * follows the blankFrames rule: nonzero runs the painter, a positive value counts down after
     * it, and a negative value keeps the painter running every frame.
     */
    public void drawFrame() {
        if (this.blankFrames != 0) {
            this.fillScreen(this.bgColor);
            if (this.blankFrames > 0) {
                --this.blankFrames;
            }
        }
        // This is true only on the first frame after construction. The picture is centred over the
        // menu background, then released.
        if (this.loadingImage != null) {
            this.drawImageInClip(this.menuImage, 0, 0, 176, 208, 0, 0, 0, 0, this.screenWidth, this.screenHeight);
            this.drawImageInClip(this.loadingImage, 0, 0, this.loadingImage.getWidth(), this.loadingImage.getHeight(), (this.screenWidth - this.loadingImage.getWidth()) / 2, (this.screenHeight - this.loadingImage.getHeight()) / 2, 0, 0, this.screenWidth, this.screenHeight);
            this.loadingImage = null;
            System.gc();
        }
        if (this.game.introFrames != 0) {
            this.drawIntro();
            if (this.game.introFrames > 0) {
                --this.game.introFrames;
            }
        }
        if (this.game.hudFrames != 0) {
            this.drawHud();
            if (this.game.hudFrames > 0) {
                --this.game.hudFrames;
            }
        }
        if (this.game.sceneFrames != 0) {
            this.drawGameScene();
            if (this.game.sceneFrames > 0) {
                --this.game.sceneFrames;
            }
        }
        if (this.game.introSequenceFrames != 0) {
            this.updateIntro();
            if (this.game.introSequenceFrames > 0) {
                --this.game.introSequenceFrames;
            }
        }
    }

    /**
     * Loads every in-game sheet, sizes the map view, and fills the frame tables. It must run
     * before drawTiles, because setTileMap walks mapCache, which is created by setViewSize.
     */
    public void loadImages() {
        try {
            System.gc();
            this.nostromoImage = Image.createImage("/Gfx/Nostromo.png");
            System.gc();
            this.spr16Image = Image.createImage("/Gfx/Spr16.png");
            System.gc();
            this.spr32Image = Image.createImage("/Gfx/Spr32.png");
            System.gc();
            this.spr64Image = Image.createImage("/Gfx/Spr64.png");
            System.gc();
            this.guardianImage = Image.createImage("/Gfx/SprGuardian.png");
            System.gc();
            this.panelImage = Image.createImage("/Gfx/Panel.png");
            System.gc();
            this.hillsImage = Image.createImage("/Gfx/Colinas.png");
            System.gc();
            this.tilesImage = Image.createImage("/Gfx/Tiles.png");
            System.gc();
        }
        catch (IOException iOException) {
            // missing images are ignored
        }
        // The bottom 40 pixels are kept for the panel that drawGameScene paints.
        this.setViewSize(this.game.screenWidth, this.game.screenHeight - 40);
        System.gc();
        this.game.loadResource(this.spr16Cor, "/Gfx/Spr16.cor");
        this.game.loadResource(this.spr32Cor, "/Gfx/Spr32.cor");
        this.game.loadResource(this.spr64Cor, "/Gfx/Spr64.cor");
        this.game.loadResource(this.guardianCor, "/Gfx/SprGuardian.cor");
        System.gc();
    }

    /**
     * Points the map view at the level data in Game, with the tile sheet laid out 16 tiles per
     * row, and repaints the whole buffer.
     */
    public void drawTiles() {
        System.gc();
        this.setTileMap(Game.levelMap, Game.levelCols, Game.levelRows, this.tilesImage, 16);
        System.gc();
    }

    /**
     * Draws count entries in the order given by order, each at its world origin with frame
     * firstFrame + position from the 16 sheet.
     */
    public void drawSprites16(FrameSequencer[] sprites, int[] order, int count) {
        for (int i = 0; i < count; ++i) {
            int index = order[i];
            this.drawPackedSpriteCam(this.spr16Image, sprites[index].originX, sprites[index].originY, sprites[index].firstFrame + sprites[index].position, this.spr16Cor);
        }
    }

    /**
     * Only entries whose loopSetting is 0 are drawn; all other entries are skipped.
     */
    public void drawGuardians(FrameSequencer[] sprites, int[] order, int count) {
        for (int i = 0; i < count; ++i) {
            int index = order[i];
            switch (sprites[index].loopSetting) {
                case 0: {
                    this.drawPackedSpriteCam(this.guardianImage, sprites[index].originX, sprites[index].originY, sprites[index].firstFrame + sprites[index].position, this.guardianCor);
                    break;
                }
            }
        }
    }

    public void drawSprites64(FrameSequencer[] sprites, int[] order, int count) {
        for (int i = 0; i < count; ++i) {
            int index = order[i];
            this.drawPackedSpriteCam(this.spr64Image, sprites[index].originX, sprites[index].originY, sprites[index].firstFrame + sprites[index].position, this.spr64Cor);
        }
    }

    /**
     * Moves the camera, then paints back to front: map, backdrop, hills, large sprites, guardian
     * parts, ship, guardians, mixed sprites, eleven 16-sheet lists, sized sprites and the top
     * list. After these come the panel pieces flagged as dirty and any text being typed.
     */
    public void drawGameScene() {
        // Flight mode: the camera follows half of flightY, and mapMode 1 halves the vertical map
        // scroll again.
        if (this.game.scrollMode == 1) {
            this.mapMode = 1;
            this.scrollTo(this.game.playerX + 16, this.game.flightY >> 1);
        } else {
            this.mapMode = 0;
            if (this.game.playerState == 90) {
                this.scrollTo(this.game.playerX + 16 + this.game.focusOffsetX, this.game.playerY + 16 + this.game.focusOffsetY);
            } else if (this.game.guardianFocus == 1) {
                // Aims horizontally halfway between the player point and guardianX + 28; for
                // example, points 100 and 300 give 200.
                this.scrollTo(this.game.playerX + 16 + (this.game.guardianX + 28 - (this.game.playerX + 16)) / 2, this.game.playerY + 16);
            } else if (this.game.shipActive == 1) {
                // While shipState is not 2, the bottom edge of the view sits at playerY + 64,
                // because scrollTo subtracts another half view height. In state 2 the camera aims
                // halfway between the player point and shipY + 110.
                if (this.game.shipState != 2) {
                    this.scrollTo(this.game.playerX + 16, this.game.playerY + 64 - this.viewHeight / 2);
                } else {
                    this.scrollTo(this.game.playerX + 16, this.game.playerY + 16 + (this.game.shipY + 110 - (this.game.playerY + 16)) / 2);
                }
            } else {
                this.scrollTo(this.game.playerX + 16, this.game.playerY + 16);
            }
        }
        this.drawMapView(this.graphics);
        // In flight mode both scroll values are added to each backdrop origin, which cancels the
        // camera offset in drawMapImage, so backdrops stay fixed on screen. Otherwise only scrollX
        // is added, so they hold their place horizontally but move vertically with the camera.
        if (this.game.scrollMode == 1) {
            for (int i = 0; i < this.game.backdropCount; ++i) {
                int index = this.game.backdropOrder[i];
                this.drawPackedSpriteCam(this.spr64Image, this.game.backdropSprites[index].originX + this.scrollX, this.game.backdropSprites[index].originY + this.scrollY, this.game.backdropSprites[index].firstFrame + this.game.backdropSprites[index].position, this.spr64Cor);
            }
        } else {
            for (int i = 0; i < this.game.backdropCount; ++i) {
                int index = this.game.backdropOrder[i];
                this.drawPackedSpriteCam(this.spr64Image, this.game.backdropSprites[index].originX + this.scrollX, this.game.backdropSprites[index].originY, this.game.backdropSprites[index].firstFrame + this.game.backdropSprites[index].position, this.spr64Cor);
            }
        }
        for (int i = 0; i < this.game.hillCount; ++i) {
            // Each hills row holds source x, y, width and height, then world x and y.
            this.drawMapImage(this.hillsImage, this.game.hills[i][0], this.game.hills[i][1], this.game.hills[i][2], this.game.hills[i][3], this.graphics, this.game.hills[i][4], this.game.hills[i][5]);
        }
        this.drawSprites64(this.game.largeSprites, this.game.largeOrder, this.game.largeCount);
        // Each guardian part row holds a frame index and a y offset; all parts share guardianX.
        for (int i = 0; i < this.game.guardianPartCount; ++i) {
            this.drawPackedSpriteCam(this.guardianImage, this.game.guardianX, this.game.guardianY + this.game.guardianOffsetY + this.game.guardianParts[i][1], this.game.guardianParts[i][0], this.guardianCor);
        }
        if (this.game.shipActive != 0) {
            this.drawGuardians(this.game.shipGuardians, this.game.shipGuardianOrder, this.game.shipGuardianCount);
            // The ship is two 330-pixel slices of the ship image; the second starts at source
            // column 130 and is placed 330 pixels further right.
            this.drawMapImage(this.nostromoImage, 0, 0, 330, this.nostromoImage.getHeight(), this.graphics, this.game.shipX, this.game.shipY + this.game.shipOffsetY);
            this.drawMapImage(this.nostromoImage, 130, 0, 330, this.nostromoImage.getHeight(), this.graphics, this.game.shipX + 330, this.game.shipY + this.game.shipOffsetY);
        }
        this.drawGuardians(this.game.guardians, this.game.guardianOrder, this.game.guardianCount);
        for (int i = 0; i < this.game.mixedCount; ++i) {
            int index = this.game.mixedOrder[i];
            // loopSetting picks the sheet: 0 the 32 sheet, 1 the 16 sheet, 2 the 64 sheet; any
            // other value draws nothing.
            switch (this.game.mixedSprites[index].loopSetting) {
                case 0: {
                    this.drawPackedSpriteCam(this.spr32Image, this.game.mixedSprites[index].originX, this.game.mixedSprites[index].originY, this.game.mixedSprites[index].firstFrame + this.game.mixedSprites[index].position, this.spr32Cor);
                    break;
                }
                case 1: {
                    this.drawPackedSpriteCam(this.spr16Image, this.game.mixedSprites[index].originX, this.game.mixedSprites[index].originY, this.game.mixedSprites[index].firstFrame + this.game.mixedSprites[index].position, this.spr16Cor);
                    break;
                }
                case 2: {
                    this.drawPackedSpriteCam(this.spr64Image, this.game.mixedSprites[index].originX, this.game.mixedSprites[index].originY, this.game.mixedSprites[index].firstFrame + this.game.mixedSprites[index].position, this.spr64Cor);
                    break;
                }
            }
        }
        this.drawSprites16(this.game.firstSmallSprites, this.game.firstSmallOrder, this.game.firstSmallCount);
        this.drawSprites16(this.game.secondSmallSprites, this.game.secondSmallOrder, this.game.secondSmallCount);
        this.drawSprites16(this.game.thirdSmallSprites, this.game.thirdSmallOrder, this.game.thirdSmallCount);
        this.drawSprites16(this.game.fourthSmallSprites, this.game.fourthSmallOrder, this.game.fourthSmallCount);
        this.drawSprites16(this.game.fifthSmallSprites, this.game.fifthSmallOrder, this.game.fifthSmallCount);
        this.drawSprites16(this.game.sixthSmallSprites, this.game.sixthSmallOrder, this.game.sixthSmallCount);
        this.drawSprites16(this.game.seventhSmallSprites, this.game.seventhSmallOrder, this.game.seventhSmallCount);
        this.drawSprites16(this.game.eighthSmallSprites, this.game.eighthSmallOrder, this.game.eighthSmallCount);
        this.drawSprites16(this.game.ninthSmallSprites, this.game.ninthSmallOrder, this.game.ninthSmallCount);
        this.drawSprites16(this.game.tenthSmallSprites, this.game.tenthSmallOrder, this.game.tenthSmallCount);
        this.drawSprites16(this.game.eleventhSmallSprites, this.game.eleventhSmallOrder, this.game.eleventhSmallCount);
        for (int i = 0; i < this.game.sizedCount; ++i) {
            int index = this.game.sizedOrder[i];
            // Sized entries use the 32 sheet for loopSetting 0 and the 16 sheet for any other
            // value.
            if (this.game.sizedSprites[index].loopSetting == 0) {
                this.drawPackedSpriteCam(this.spr32Image, this.game.sizedSprites[index].originX, this.game.sizedSprites[index].originY, this.game.sizedSprites[index].firstFrame + this.game.sizedSprites[index].position, this.spr32Cor);
                continue;
            }
            this.drawPackedSpriteCam(this.spr16Image, this.game.sizedSprites[index].originX, this.game.sizedSprites[index].originY, this.game.sizedSprites[index].firstFrame + this.game.sizedSprites[index].position, this.spr16Cor);
        }
        this.drawSprites16(this.game.topSprites, this.game.topOrder, this.game.topCount);
        // The bar rises barHeight pixels above the panel and is cut to at most 8 rows. Its
        // background comes from panel row 50, and its fill is barWidth columns from row 58, drawn
        // at x 33 one row lower.
        if (this.game.barVisible != 0) {
            this.drawImageClipped(this.panelImage, 0, 50, 176, this.game.barHeight < 8 ? this.game.barHeight : 8, 0, this.game.screenHeight - 40 - this.game.barHeight);
            this.drawImageClipped(this.panelImage, 0, 58, this.game.barWidth, this.game.barHeight < 8 ? this.game.barHeight : 8, 33, this.game.screenHeight - 39 - this.game.barHeight);
        }
        // The map and world sprites are clipped to the view above the panel, so the panel is
        // repainted only when flagged. The flag is cleared before drawing.
        if (this.game.panelDirty != 0) {
            this.game.panelDirty = 0;
            this.drawImageClipped(this.panelImage, 0, 0, 176, 40, 0, this.game.screenHeight - 40);
        }
        if (this.game.scoreDirty != 0 && this.game.scoreVisible != 0) {
            this.game.scoreDirty = 0;
            // Digits come from a strip at panel row 42, 5 pixels apart and 4 wide. A score of 247
            // reads source x 11, 21 and 36; values of 1000 and above keep only their last three
            // digits.
            int hundreds = this.game.score / 100 % 10;
            int tens = this.game.score / 10 % 10;
            int ones = this.game.score % 10;
            this.drawImageClipped(this.panelImage, 1 + hundreds * 5, 42, 4, 7, 36, this.game.screenHeight - 40 + 11);
            this.drawImageClipped(this.panelImage, 1 + tens * 5, 42, 4, 7, 41, this.game.screenHeight - 40 + 11);
            this.drawImageClipped(this.panelImage, 1 + ones * 5, 42, 4, 7, 46, this.game.screenHeight - 40 + 11);
            // panelDigit uses the same digit strip, one line lower at the middle digit position.
            this.drawImageClipped(this.panelImage, 1 + this.game.panelDigit * 5, 42, 4, 7, 41, this.game.screenHeight - 40 + 19);
        }
        if (this.game.itemsDirty != 0) {
            this.game.itemsDirty = 0;
            // Six slots, 17 pixels apart from x 71 to 156, show items 9, 6, 5, 4, 3 and 2 with
            // 16-sheet frames 157 and 154 down to 150. An empty slot is restored from the panel's
            // own pixels at the same spot.
            if (this.game.items[9][0] != 0) {
                this.drawPackedSprite(this.spr16Image, 71, this.game.screenHeight - 40 + 15, 157, this.spr16Cor);
            } else {
                this.drawImageClipped(this.panelImage, 71, 15, 16, 16, 71, this.game.screenHeight - 40 + 15);
            }
            if (this.game.items[6][0] != 0) {
                this.drawPackedSprite(this.spr16Image, 88, this.game.screenHeight - 40 + 15, 154, this.spr16Cor);
            } else {
                this.drawImageClipped(this.panelImage, 88, 15, 16, 16, 88, this.game.screenHeight - 40 + 15);
            }
            if (this.game.items[5][0] != 0) {
                this.drawPackedSprite(this.spr16Image, 105, this.game.screenHeight - 40 + 15, 153, this.spr16Cor);
            } else {
                this.drawImageClipped(this.panelImage, 105, 15, 16, 16, 105, this.game.screenHeight - 40 + 15);
            }
            if (this.game.items[4][0] != 0) {
                this.drawPackedSprite(this.spr16Image, 122, this.game.screenHeight - 40 + 15, 152, this.spr16Cor);
            } else {
                this.drawImageClipped(this.panelImage, 122, 15, 16, 16, 122, this.game.screenHeight - 40 + 15);
            }
            if (this.game.items[3][0] != 0) {
                this.drawPackedSprite(this.spr16Image, 139, this.game.screenHeight - 40 + 15, 151, this.spr16Cor);
            } else {
                this.drawImageClipped(this.panelImage, 139, 15, 16, 16, 139, this.game.screenHeight - 40 + 15);
            }
            if (this.game.items[2][0] != 0) {
                this.drawPackedSprite(this.spr16Image, 156, this.game.screenHeight - 40 + 15, 150, this.spr16Cor);
            } else {
                this.drawImageClipped(this.panelImage, 156, 15, 16, 16, 156, this.game.screenHeight - 40 + 15);
            }
            // Restores the 64-pixel marker strip above the slots, then draws the 5×3 marker at 77
            // + 17 × selectedItem; item 1 puts it at x 94.
            if (this.game.selectedItem != 0) {
                this.drawImageClipped(this.panelImage, 90, 12, 64, 3, 90, this.game.screenHeight - 40 + 12);
                this.drawImageClipped(this.panelImage, 51, 42, 5, 3, 77 + this.game.selectedItem * 17, this.game.screenHeight - 40 + 12);
            }
        }
        if (this.textState != 0) {
            this.updateText();
        }
    }

    public void loadIntroImages() {
        try {
            System.gc();
            this.introImage = Image.createImage("/Gfx/Intro.png");
            System.gc();
            this.nodrizaImage = Image.createImage("/Gfx/Nodriza.png");
            System.gc();
        }
        catch (IOException iOException) {
            // missing images are ignored
        }
    }

    /**
     * Drops the intro picture and the mother-ship image so they can be collected; drawIntro needs
     * both, so it must not run after this.
     */
    public void releaseIntroAssets() {
        System.gc();
        this.introImage = null;
        this.nodrizaImage = null;
        System.gc();
    }

    /**
     * Paints one frame of the intro scene: the background at introBackgroundY, an animated 14×14
     * frame from row 189 of the intro image, the mirrored mother ship, and on step 4 the text.
     */
    public void drawIntro() {
        this.drawImageClipped(this.introImage, 0, 0, 128, 128, 0, this.game.introBackgroundY);
        this.drawImageClipped(this.introImage, this.game.introFrame * 14, 189, 14, 14, this.game.introSpriteX, this.game.introSpriteY);
        // The mother ship is 144 pixels wide, built from a 72-pixel half at x 80 and its mirror at
        // x 152: rows 0..205 are drawn as they are, and rows 206..236 are placed 374 pixels lower.
        this.drawImageFlip(this.nodrizaImage, 0, 0, 72, 206, 80, this.game.motherShipY, 0);
        this.drawImageFlip(this.nodrizaImage, 0, 0, 72, 206, 152, this.game.motherShipY, 1);
        // Rows 38..205 are mirrored vertically into the 168 rows starting 206 below the top.
        this.drawImageFlip(this.nodrizaImage, 0, 38, 72, 168, 80, this.game.motherShipY + 206, 2);
        this.drawImageFlip(this.nodrizaImage, 0, 38, 72, 168, 152, this.game.motherShipY + 206, 3);
        this.drawImageFlip(this.nodrizaImage, 0, 206, 72, 31, 80, this.game.motherShipY + 374, 0);
        this.drawImageFlip(this.nodrizaImage, 0, 206, 72, 31, 152, this.game.motherShipY + 374, 1);
        // On intro frame 8, a 122×61 overlay from row 128 of the intro image is drawn at (27, 32).
        if (this.game.introFrame == 8) {
            this.drawImageClipped(this.introImage, 0, 128, 122, 61, 27, 32);
        }
        // On step 4 introText is drawn, and introBlinkText is added while introBlink is below 10.
        // Flags 16 and 17 centre both across the screen; 17 also selects the smallGlyphWidths set.
        switch (this.game.introStep) {
            case 4: {
                if (this.game.introBlink < 10) {
                    this.drawText(Icons.introBlinkText, 0, 130, 17, 1);
                }
                this.drawText(Icons.introText, 0, 180, 16, 1);
                break;
            }
        }
    }

    /**
     * Prepares the story screen: it composes a full-screen buffer with the intro picture in its
     * top-left 128×128 on black, uses it as the portrait behind the message window, starts typing
     * introMessage, requests a cleared frame and arms the 100-frame timer for updateIntro.
     */
    public void initIntro() {
        try {
            System.gc();
            this.introImage = Image.createImage("/Gfx/Intro.png");
            System.gc();
        }
        catch (IOException iOException) {
            // missing images are ignored
        }
        this.introBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        Graphics graphics = this.introBuffer.getGraphics();
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(this.introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // setPortrait resets msgState, so showMessage has to follow it, or the message would be
        // stopped again.
        this.setPortrait(this.introBuffer);
        this.showMessage(Icons.introMessage);
        this.bgColor = 0;
        this.blankFrames = 1;
        this.introTimer = 100;
        this.introState = 0;
    }

    public void releaseIntroBuffer() {
        System.gc();
        this.introImage = null;
        this.introBuffer = null;
        System.gc();
    }

    /**
     * Advances the intro sequence by one frame according to introState.
     */
    public void updateIntro() {
        switch (this.introState) {
            case 0: {
                this.drawImageClipped(this.introImage, 0, 0, 128, 128, 0, 0);
                ++this.introState;
                break;
            }
            case 1: {
                if (this.msgState != 0) {
                    this.updateMessage();
                }
                // The timer counts only once the message has reached state 10. Clearing the
                // portrait also sets msgState to 0, so the key test below cannot advance a second
                // time in the same frame.
                if (this.msgState == 10 && this.introTimer > 0 && --this.introTimer == 0) {
                    this.setPortrait(null);
                    ++this.introState;
                }
                // Bit 4 set in keys but not in previousKeys means a fresh press, which skips
                // ahead.
                if (this.msgState == 10 && (this.game.keys & 4) == 4 && (this.game.previousKeys & 4) != 4) {
                    ++this.introState;
                    break;
                }
                break;
            }
            case 2: {
                // Step 2 repaints on black every frame until a fresh press of the same key moves
                // to step 3, which paints nothing.
                this.fillScreen(0);
                if ((this.game.keys & 4) == 4 && (this.game.previousKeys & 4) != 4) {
                    ++this.introState;
                    break;
                }
                this.drawImageClipped(this.introImage, 0, 0, 128, 128, 0, 0);
                this.drawImageClipped(this.introImage, 128, 0, 78, 170, 50, 16);
            }
        }
    }

    public void loadFont() {
        try {
            System.gc();
            this.fontImage = Image.createImage("/Gfx/Font.png");
            System.gc();
        }
        catch (IOException iOException) {
            // missing images are ignored
        }
    }

    /**
     * Picks hudFlags from menuScreen: screens 0 and 5 get the full background and bar frame,
     * screen 2 the bar frame and text, screen 3 the arrow selector. Any other screen draws
     * nothing.
     */
    public void drawHud() {
        switch (this.game.menuScreen) {
            case 0: 
            case 5: {
                this.hudFlags = 3;
                break;
            }
            case 2: {
                this.hudFlags = 4;
                break;
            }
            case 3: {
                this.hudFlags = 8;
            }
        }
        if ((this.hudFlags & 1) != 0) {
            this.drawImageClipped(this.menuImage, 0, 0, 176, 208, 0, 0);
        }
        if ((this.hudFlags & 6) != 0) {
            this.drawImageClipped(this.menuImage, 0, 209, 23, 41, 6, 156);
            // The middle strip is menuBarWidth wide and the right cap is placed right after it, so
            // the frame stretches with menuBarWidth.
            this.drawImageClipped(this.menuImage, 23, 212, this.game.menuBarWidth, 35, 29, 159);
            this.drawImageClipped(this.menuImage, 151, 209, 24, 41, 22 + this.game.menuBarWidth, 156);
        }
        if ((this.hudFlags & 4) != 0) {
            // Flags 529 select the smallGlyphWidths set, centre the text across 124 pixels, and
            // clip it to the bar window (25, 167, menuBarWidth, 20). The current and the next
            // string are each drawn at their own x offset, so both can show at once.
            this.drawText(this.game.menuText, this.game.menuTextX + 2, 2, 529, 1);
            this.drawText(this.game.menuNextText, this.game.menuNextTextX + 2, 2, 529, 1);
        }
        // The arrows appear only when there is more than one entry, and arrowOffset pushes each
        // arrow outward.
        if ((this.hudFlags & 8) != 0 && this.game.menuEntries.length > 1) {
            this.drawImageClipped(this.menuImage, 0, 209, 23, 41, 6, 156);
            this.drawImageClipped(this.menuImage, 23, 212, 10, 27, 29, 159);
            this.drawImageClipped(this.menuImage, 135, 212, 16, 27, 135, 159);
            this.drawText("<", 6 - this.game.arrowOffset, 2, 513, 1);
            this.drawText(">", 112 + this.game.arrowOffset, 2, 513, 1);
        }
        // Cleared here so the next call starts from the value chosen by menuScreen alone.
        this.hudFlags = 0;
        // The message window is advanced here on every screen except screen 0.
        if (this.msgState != 0 && this.game.menuScreen != 0) {
            this.updateMessage();
        }
    }

    public void resetText() {
        this.textState = 0;
    }

    public void showText(String[] lines) {
        this.textLines = lines;
        this.textCharPos = 1;
        this.lineIndex = 0;
        this.textBaseY = this.game.barVisible == 0 ? this.game.screenHeight - 60 : this.game.screenHeight - 70;
        this.textState = 1;
    }

    public void updateText() {
        switch (this.textState) {
            case 1: {
                int lineY = this.textBaseY;
                for (int i = 0; i < this.lineIndex; ++i) {
                    lineY += this.drawText(this.textLines[i], 3, lineY, 0, 1);
                }
                // blinkPhase is passed as complete, so on frames where it is 0 the '=' cursor
                // follows the partial line.
                this.drawText(this.textLines[this.lineIndex].substring(0, this.textCharPos), 3, lineY, 0, this.blinkPhase);
                // Characters advance only on cursor frames, one per two frames, so a 5-character
                // line takes 10 frames. The post-increment test fires on the frame where the whole
                // line was already showing.
                if (this.blinkPhase == 0 && this.textCharPos++ == this.textLines[this.lineIndex].length()) {
                    this.textCharPos = 1;
                    if (++this.lineIndex == this.textLines.length) {
                        ++this.textState;
                        break;
                    }
                }
                ++this.blinkPhase;
                this.blinkPhase &= 1;
                break;
            }
            case 2: {
                int lineY = this.textBaseY;
                for (int i = 0; i < this.textLines.length; ++i) {
                    lineY += this.drawText(this.textLines[i], 3, lineY, 0, 1);
                }
                // The switch to holding happens on a cursor frame, so blinkPhase counts up from 0
                // and the text stays for 61 frames before drawing stops.
                if (++this.blinkPhase <= 60) break;
                this.textState = 0;
            }
        }
    }

    /**
     * Sets the picture behind the message window and stops any running message; showMessage starts
     * a new one.
     */
    public void setPortrait(Image image) {
        this.portraitImage = image;
        this.msgState = 0;
    }

    /**
     * Starts typing lines inside the portrait window at y 30. Unlike showText, it resets the
     * shared blinkPhase.
     */
    public void showMessage(String[] lines) {
        this.msgLines = lines;
        this.msgCharPos = 1;
        this.msgLineIndex = 0;
        this.msgScrollY = 30;
        this.blinkPhase = 0;
        this.msgState = 1;
    }

    public void updateMessage() {
        switch (this.msgState) {
            case 1: {
                // State 1 copies the whole portrait window over the screen once, which wipes any
                // earlier text.
                this.drawImageInClip(this.portraitImage, 4, 17, 168, 136, 0, 0, 4, 17, 168, 136);
                ++this.msgState;
                break;
            }
            case 2: {
                int lineY = this.msgScrollY;
                for (int i = 0; i < this.msgLineIndex; ++i) {
                    // Earlier lines are already on screen, so a y of -64 makes drawText return
                    // their line height without painting. This only builds lineY for the current
                    // line.
                    lineY += this.drawText(this.msgLines[i], 2, -64, 256, 1);
                }
                // Restores the portrait pixels under the last cursor position before the line is
                // drawn again.
                this.drawImageInClip(this.portraitImage, this.cursorX + 4, this.cursorY + 17, 8, 16, this.cursorX, this.cursorY, 4, 17, 168, 136);
                this.drawText(this.msgLines[this.msgLineIndex].substring(0, this.msgCharPos), 2, lineY, 256, this.blinkPhase);
                // Characters advance on the frames drawn without the cursor (blinkPhase 1), still
                // one per two frames.
                if (this.blinkPhase == 1 && this.msgCharPos++ == this.msgLines[this.msgLineIndex].length()) {
                    this.msgCharPos = 1;
                    if (++this.msgLineIndex == this.msgLines.length) {
                        // When all lines are done, messageMode 4 starts a 297-frame countdown,
                        // mode 5 an 80-frame silent wait, and any other mode a blinking cursor.
                        if (this.game.messageMode == 4) {
                            this.blinkPhase = 297;
                            this.msgState = 11;
                            break;
                        }
                        if (this.game.messageMode == 5) {
                            this.blinkPhase = 80;
                            this.msgState = 12;
                            break;
                        }
                        this.msgState = 10;
                        break;
                    }
                    // If the finished line's y passed 100, the window scrolls. msgCharPos is
                    // reused as a 4-frame counter for state 3, which moves the text up 5 pixels
                    // per frame, 20 in all. Starting at 30 with 10-pixel lines, the line at y 110
                    // is the first to trigger this.
                    if (lineY > 100) {
                        this.msgCharPos = 4;
                        ++this.msgState;
                    }
                }
                ++this.blinkPhase;
                this.blinkPhase &= 1;
                break;
            }
            case 3: {
                this.drawImageInClip(this.portraitImage, 4, 17, 168, 136, 0, 0, 4, 17, 168, 136);
                this.msgScrollY -= 5;
                int lineY = this.msgScrollY;
                for (int i = 0; i < this.msgLineIndex; ++i) {
                    lineY += this.drawText(this.msgLines[i], 2, lineY, 256, 1);
                }
                if (--this.msgCharPos >= 1) break;
                this.msgState = 2;
                break;
            }
            case 10: {
                // The cursor blinks with a 21-frame period. Frames 0..9 restore the portrait, and
                // frames 10..20 draw font column 104, which is glyph 13, the '=' cursor, at the
                // height drawText recorded.
                if (this.blinkPhase < 10) {
                    this.drawImageInClip(this.portraitImage, this.cursorX + 4, this.cursorY + 17, 8, 16, this.cursorX, this.cursorY, 4, 17, 168, 136);
                } else {
                    this.drawImageInClip(this.fontImage, 104, 0, 8, this.cursorHeight, this.cursorX, this.cursorY, 4, 17, 168, 136);
                }
                if (++this.blinkPhase <= 20) break;
                this.blinkPhase = 0;
                break;
            }
            case 11: {
                this.drawImageInClip(this.portraitImage, this.cursorX + 4, this.cursorY + 17, 8, 16, this.cursorX, this.cursorY, 4, 17, 168, 136);
                // Shows blinkPhase / 30 at the cursor: starting from 297 it counts 9 down to 0,
                // and the message ends when the counter reaches 0.
                this.drawText(Integer.toString(this.blinkPhase / 30), this.cursorX, this.cursorY, 257, 1);
                if (--this.blinkPhase >= 1) break;
                this.msgState = 0;
                break;
            }
            case 12: {
                // State 12 only waits out its 80 frames and then ends the message.
                if (--this.blinkPhase >= 1) break;
                this.msgState = 0;
            }
        }
    }

    // flags: low nibble selects the glyph set, 0x10 centres the line, 0xF00 selects the clip area.
    // A leading 'a'..'d' overrides the flags; complete == 0 appends the cursor glyph.
    public int drawText(String text, int x, int y, int flags, int complete) {
        // The cursor is glyph 13, since '=' minus '0' is 13. The method returns the line advance:
        // 10 pixels for the largeGlyphWidths set, 20 otherwise.
        if (complete == 0) {
            text = text.concat("=");
        }
        byte[] chars = text.getBytes();
        if (chars.length > 0) {
            int prefix = 0;
            // Each prefix keeps the clip-area bits: 'a' selects the large set with no centring,
            // 'b' the small set keeping the centring bit, 'c' the large set centred, and 'd' the
            // small set centred.
            switch (chars[0]) {
                case 'a': {
                    flags &= 0xF00;
                    ++prefix;
                    break;
                }
                case 'b': {
                    flags = flags & 0xF0F | 0xF;
                    ++prefix;
                    break;
                }
                case 'c': {
                    flags = flags & 0xF00 | 0x10;
                    ++prefix;
                    break;
                }
                case 'd': {
                    flags |= 0x1F;
                    ++prefix;
                    break;
                }
            }
            // The prefix letter is dropped, but the '=' appended above is kept.
            if (prefix != 0) {
                chars = text.substring(1).getBytes();
            }
        }
        // Lines well above the window are only measured; updateMessage relies on this to add up
        // heights without painting.
        if (y < -15) {
            return (flags & 0xF) == 0 ? 10 : 20;
        }
        if ((flags & 0xF) == 0) {
            this.fontSet = 16;
            this.charWidths = this.largeGlyphWidths;
        } else {
            this.fontSet = 0;
            this.charWidths = this.smallGlyphWidths;
        }
        int lineWidth = 0;
        // Centring adds glyph width + 1 per glyph and 4 for any other character. In a clip area it
        // centres across 124 pixels, so a single glyph 8 wide gives 9 and shifts x by 57.
        if ((flags & 0xF0) == 16) {
            for (int i = 0; i < chars.length; ++i) {
                int glyph = chars[i] - '0';
                if (glyph >= 0 && glyph < this.charWidths.length) {
                    lineWidth += this.charWidths[glyph] + 1;
                    continue;
                }
                lineWidth += 4;
            }
            x += (flags & 0xF00) == 0 ? (this.game.screenWidth - lineWidth) / 2 : (124 - lineWidth) / 2;
        }
        for (int i = 0; i < chars.length; ++i) {
            int glyph = chars[i] - '0';
            // Characters below '0', such as a space, leave a 4-pixel gap; characters past the
            // table are skipped without moving x.
            if (glyph < 0) {
                x += 4;
                continue;
            }
            if (glyph >= this.charWidths.length) continue;
            // Drawing the cursor glyph inside the message window records its position and height
            // so that updateMessage can erase or blink it.
            if (glyph == 13 && (flags & 0xF00) == 256) {
                this.cursorX = x;
                this.cursorY = y;
                this.cursorHeight = (flags & 0xF) == 0 ? 8 : 16;
            }
            // Clip area 0x000 is the game screen, 0x100 the portrait window at (4, 17, 168, 136),
            // and any other value the menu bar window.
            if ((flags & 0xF00) == 0) {
                this.drawImageClipped(this.fontImage, glyph * 8, this.fontSet, this.charWidths[glyph], 16, x, y);
            } else if ((flags & 0xF00) == 256) {
                this.drawImageInClip(this.fontImage, glyph * 8, this.fontSet, this.charWidths[glyph], 16, x, y, 4, 17, 168, 136);
            } else {
                this.drawImageInClip(this.fontImage, glyph * 8, this.fontSet, this.charWidths[glyph], 16, x, y, 25, 167, this.game.menuBarWidth, 20);
            }
            x += this.charWidths[glyph] + 1;
        }
        return (flags & 0xF) == 0 ? 10 : 20;
    }

    /**
     * Sizes the ring buffer in 8-pixel cells with one spare cell, or two when the size is not a
     * multiple of 8. A width of 176 gives 23 columns, and a height of 168 gives 22 rows, so the
     * buffer image is 184×176.
     */
    public void setViewSize(int width, int height) {
        this.scrollX = 0;
        this.scrollY = 0;
        this.viewWidth = width;
        this.viewHeight = height;
        this.viewCols = width / 8 + (width % 8 == 0 ? 1 : 2);
        this.viewRows = height / 8 + (height % 8 == 0 ? 1 : 2);
        this.mapCache = new byte[this.viewCols * this.viewRows];
        this.mapImage = Image.createImage(this.viewCols * 8, this.viewRows * 8);
        this.mapGraphics = this.mapImage.getGraphics();
    }

    /**
     * Binds a new map and resets the camera. Filling the cache with -1 makes redrawTiles repaint
     * every cell whose map byte differs from -1.
     */
    public void setTileMap(byte[] tiles, int cols, int rows, Image sheet, int perRow) {
        this.scrollX = 0;
        this.scrollY = 0;
        this.mapTiles = tiles;
        this.mapCols = cols;
        this.mapRows = rows;
        this.tileSheet = sheet;
        this.tilesPerRow = perRow;
        this.tileCol = 0;
        this.tileRow = 0;
        this.offsetCol = 0;
        this.offsetRow = 0;
        for (int i = 0; i < this.mapCache.length; ++i) {
            this.mapCache[i] = -1;
        }
        this.redrawTiles();
    }

    /**
     * Centres the camera on (x, y), clamps it to the map, and eases scrollX and scrollY toward
     * that target. It then derives the tile position and ring offsets and repaints the changed
     * buffer cells.
     */
    public void scrollTo(int x, int y) {
        int targetX = x - this.viewWidth / 2;
        int targetY = y - this.viewHeight / 2;
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX >= this.mapCols * 8 - this.viewWidth) {
            targetX = this.mapCols * 8 - this.viewWidth - 1;
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY >= this.mapRows * 8 - this.viewHeight) {
            targetY = this.mapRows * 8 - this.viewHeight;
        }
        // When the map is smaller than the view, the clamp can leave a negative target; these
        // loops wrap it back into 0..map size.
        while (targetX < 0) {
            targetX += this.mapCols * 8;
        }
        while (targetY < 0) {
            targetY += this.mapRows * 8;
        }
        while (targetX >= this.mapCols * 8) {
            targetX -= this.mapCols * 8;
        }
        while (targetY >= this.mapRows * 8) {
            targetY -= this.mapRows * 8;
        }
        // A target more than one view away is jumped to directly instead of eased.
        if (this.scrollX - targetX < -this.viewWidth || this.scrollX - targetX > this.viewWidth) {
            this.scrollX = targetX;
        }
        if (this.scrollY - targetY < -this.viewHeight || this.scrollY - targetY > this.viewHeight) {
            this.scrollY = targetY;
        }
        // Each frame moves a quarter of the distance plus one pixel: from 0 toward 100, the steps
        // give 26, then 45.
        if (targetX > this.scrollX) {
            this.scrollX += (targetX - this.scrollX >> 2) + 1;
        }
        if (targetX < this.scrollX) {
            this.scrollX -= (this.scrollX - targetX >> 2) + 1;
        }
        if (targetY > this.scrollY) {
            this.scrollY += (targetY - this.scrollY >> 2) + 1;
        }
        if (targetY < this.scrollY) {
            this.scrollY -= (this.scrollY - targetY >> 2) + 1;
        }
        this.tileCol = this.scrollX >> 3;
        // The shift is by 3 + mapMode, so in mode 1 each tile row spans 16 units of scrollY.
        this.tileRow = this.scrollY >> 3 + this.mapMode;
        this.offsetCol = this.tileCol % this.viewCols;
        this.offsetRow = this.tileRow % this.viewRows;
        this.redrawTiles();
    }

    // The map buffer is a ring: only cells whose cached tile changed are redrawn.
    public void redrawTiles() {
        int index = 0;
        // Buffer column 0 holds the map column that follows the visible ones around the ring: with
        // tileCol 10, viewCols 23 and offsetCol 10, it is column 23. Rows start the same way.
        int col = this.tileCol + (this.viewCols - this.offsetCol);
        int row = this.tileRow + (this.viewRows - this.offsetRow);
        if (row < 0) {
            row += this.mapRows;
        }
        if (row >= this.mapRows) {
            row -= this.mapRows;
        }
        if (col < 0) {
            col += this.mapCols;
        }
        if (col >= this.mapCols) {
            col -= this.mapCols;
        }
        for (int i = 0; i < this.viewRows; ++i) {
            // At the ring row that holds tileRow, stepping back viewRows reaches tileRow itself,
            // wrapping over the top of the map when needed.
            if (i == this.offsetRow && (row -= this.viewRows) < 0) {
                row += this.mapRows;
            }
            int x = 0;
            int end = this.offsetCol;
            // Each buffer row takes two passes: columns 0..offsetCol-1 with the map columns ahead,
            // then offsetCol..viewCols-1 after col steps back by viewCols.
            for (int j = 0; j < 2; ++j) {
                for (; x < end; ++x) {
                    int tilePos = row * this.mapCols + col;
                    if (++col >= this.mapCols) {
                        col -= this.mapCols;
                    }
                    // The cache index advances for every cell, painted or not, so it stays in step
                    // with the buffer position.
                    if (this.mapCache[index++] != this.mapTiles[tilePos]) {
                        int tile = this.mapTiles[tilePos];
                        this.mapCache[index - 1] = (byte)tile;
                        // Tile numbers are unsigned 0..255, while the map stores signed bytes.
                        if (tile < 0) {
                            tile += 256;
                        }
                        this.mapGraphics.setClip(x * 8, i * 8, 8, 8);
                        // The cell is first filled with a colour that depends on the map row, and
                        // it shows through transparent tile pixels. Green falls from 248 at row 0
                        // to 80 at row 21, then stays at 72.
                        int green = (row < 22 ? 31 - row : 9) * 8;
                        this.mapGraphics.setColor(255, green, 0);
                        this.mapGraphics.fillRect(x * 8, i * 8, 8, 8);
                        // Tile t is taken from column t % tilesPerRow and row t / tilesPerRow of
                        // the sheet; with 16 per row, tile 35 comes from source (24, 16).
                        this.mapGraphics.drawImage(this.tileSheet, x * 8 - tile % this.tilesPerRow * 8, i * 8 - tile / this.tilesPerRow * 8, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (j == 0) {
                    if ((col -= this.viewCols) < 0) {
                        col += this.mapCols;
                    }
                    end = this.viewCols;
                    continue;
                }
                if (++row < this.mapRows) continue;
                row -= this.mapRows;
            }
        }
    }

    /**
     * Draws the ring buffer so the tile at (offsetCol, offsetRow) plus the fine offset lands at
     * the view's top-left corner. Up to four clipped copies cover the parts that wrap around the
     * buffer edges.
     */
    public void drawMapView(Graphics graphics) {
        int fineX = this.scrollX % 8;
        int fineY = (this.scrollY >> this.mapMode) % 8;
        // With viewCols 23, offsetCol 5 and fineX 3, the first part is 141 pixels wide and drawn
        // from x -43. Buffer column 0 then starts at x 141 and fills the remaining 35 pixels of a
        // 176-pixel view.
        int firstWidth = (this.viewCols - this.offsetCol) * 8 - fineX;
        int firstHeight = (this.viewRows - this.offsetRow) * 8 - fineY;
        int restWidth = this.viewWidth - firstWidth;
        int restHeight = this.viewHeight - firstHeight;
        int drawX = -(this.offsetCol * 8) - fineX;
        int drawY = -(this.offsetRow * 8) - fineY;
        // Offsets of zero need no split on that axis, so one, two or four copies are drawn.
        if (this.offsetRow == 0) {
            if (this.offsetCol == 0) {
                graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                graphics.drawImage(this.mapImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(0, 0, firstWidth, this.viewHeight);
                graphics.drawImage(this.mapImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(firstWidth, 0, restWidth, this.viewHeight);
                graphics.drawImage(this.mapImage, firstWidth, drawY, Graphics.TOP | Graphics.LEFT);
            }
        } else if (this.offsetCol == 0) {
            graphics.setClip(0, 0, this.viewWidth, firstHeight);
            graphics.drawImage(this.mapImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, firstHeight, this.viewWidth, restHeight);
            graphics.drawImage(this.mapImage, drawX, firstHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setClip(0, 0, firstWidth, firstHeight);
            graphics.drawImage(this.mapImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(firstWidth, 0, restWidth, firstHeight);
            graphics.drawImage(this.mapImage, firstWidth, drawY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, firstHeight, firstWidth, restHeight);
            graphics.drawImage(this.mapImage, drawX, firstHeight, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(firstWidth, firstHeight, restWidth, restHeight);
            graphics.drawImage(this.mapImage, firstWidth, firstHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws an image block at world (x, y): it is skipped when the block lies outside the camera
     * rectangle, otherwise it is clipped to the view and shifted by scrollX and scrollY.
     */
    public void drawMapImage(Image image, int srcX, int srcY, int width, int height, Graphics graphics, int x, int y) {
        if (x <= this.scrollX + this.viewWidth && x + width >= this.scrollX && y <= this.scrollY + this.viewHeight && y + height >= this.scrollY) {
            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
            graphics.clipRect(x - this.scrollX, y - this.scrollY, width, height);
            graphics.drawImage(image, x - srcX - this.scrollX, y - srcY - this.scrollY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Builds one Sound per hex string. An exception stops the loop and leaves the remaining
     * entries null; playSound and stopSound catch any error that follows from them.
     */
    public void loadSounds() {
        try {
            this.sounds = new Sound[this.soundHexData.length];
            for (int i = 0; i < this.soundHexData.length; ++i) {
                // Each string is converted twice, once for the constructor and once for init.
                this.sounds[i] = new Sound(GameView.hexToBytes(this.soundHexData[i]), 1);
                this.sounds[i].init(GameView.hexToBytes(this.soundHexData[i]), 1);
            }
        }
        catch (Exception exception) {
            // sound is optional
        }
        // The hex text is not needed once converted.
        this.soundHexData = null;
    }

    /**
     * Does nothing while sound is disabled. Otherwise it stops the current sound, starts the given
     * one with the loop count, and records its index even if starting it failed.
     */
    public void playSound(int index, int loops) {
        if (this.game.soundEnabled != 0) {
            this.stopSound();
            try {
                this.sounds[index].play(loops);
            }
            catch (Exception exception) {
                // sound is optional
            }
            this.currentSound = index;
        }
    }

    public void stopSound() {
        if (this.currentSound != -1) {
            try {
                this.sounds[this.currentSound].stop();
            }
            catch (Exception exception) {
                // sound is optional
            }
            this.currentSound = -1;
        }
    }

    /**
     * Turns pairs of hex digits into bytes, high digit first; for example "1F" becomes 31. Only
     * 0-9 and uppercase A-F are mapped, and the string is expected to have an even length.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            char c = hex.charAt(i + 1);
            int low = c >= '0' && c <= '9' ? c - '0' : c - 'A' + 10;
            c = hex.charAt(i);
            int value = c >= '0' && c <= '9' ? low + 16 * (c - '0') : low + 16 * (c - 'A' + 10);
            bytes[i / 2] = (byte)value;
        }
        return bytes;
    }
}
