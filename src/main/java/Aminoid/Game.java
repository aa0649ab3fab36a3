/*
 * Runs the game as a MIDlet whose frame loop, started by startApp, runs about 30 times a second:
 * each frame folds the view's last key event into keys, calls update and then repaints through the
 * view. update picks its work by state, which moves from loading to the title, the menu, the story
 * and the level. Each stage has a start method that sets up its fields and an update method called
 * once per frame. In a level the player, shots, guardian and ship are moved here, and their
 * sprites sit in groups of eight FrameSequencers, each with an order list of live indices and a
 * count that advanceGroup steps and prunes at the end of the frame.
 */
package Aminoid;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.FrameSequencer;
import unnamed.GameView;
import unnamed.Icons;

/**
 * The MIDlet: holds every value the view draws from and runs the frames, 30 a second. Bits of keys and
 * previousKeys: 1 up, 2 down, 4 fire, 8 left, 16 right.
 */
public class Game
extends MIDlet
implements Runnable {
    public GameView view;
    /**
     * The running loop's thread: run continues only while this field still refers to it, so
     * setting it to null or to a newer thread ends the old loop.
     */
    public Thread thread;
    // 0 loading, 1 title, 2 menu, 3 story, 4 level.
    public int state;
    /**
     * Frames run so far, incremented after each repaint; the bobbing, blinking, shaking and menu
     * arrow all derive from its bits.
     */
    public int ticks;
    public int introFrames;
    public int hudFrames;
    public int sceneFrames;
    public int introSequenceFrames;
    public int screenWidth;
    public int screenHeight;
    public int keys;
    public int previousKeys;
    public int soundEnabled;
    /**
     * Holds levelCols * levelRows bytes, 64 * 28 = 1792, and startLevel makes it anew and refills
     * it from the level resource.
     */
    public static byte[] levelMap;
    public static int levelCols = 64;
    public static int levelRows = 28;
    public int introStep;
    public int introFrame;
    public int introBlink;
    public int introBackgroundY;
    public int introSpriteX;
    public int introSpriteY;
    public int motherShipY;
    public int menuScreen;
    public int menuIndex;
    public String[] menuEntries;
    public String menuText;
    public int menuTextX;
    public String menuNextText;
    public int menuNextTextX;
    public int menuBarWidth;
    public int arrowOffset;
    /**
     * 4 after losing the last life, 5 after the flight out, 0 when play starts from the menu.
     */
    public int messageMode;
    /**
     * 1 once the player has boarded the ship; updateLevel then runs the flight-out branch instead
     * of movePlayer.
     */
    public int scrollMode;
    public int flightY;
    public int playerX;
    public int playerY;
    /**
     * 1 facing right, -1 facing left; it is also the sign of a new shot's speed and spawn side.
     */
    public int playerFacing;
    /**
     * 0 alive, 90 dying; only a living player moves, can be hit or can board.
     */
    public int playerState;
    // Frames left of the player's death or of the flight out.
    public int levelTimer;
    public int focusOffsetX;
    public int focusOffsetY;
    public int guardianFocus;
    /**
     * startLevel does not reset the guardian's place, so every level puts it here.
     */
    public int guardianX = 440;
    public int guardianY = 56;
    public int guardianOffsetY;
    /**
     * Hits left, 8 at a level's start; barWidth follows it at 110 / 8 px per hit.
     */
    public int guardianEnergy;
    public int[][] guardianParts = new int[][]{{0, 0}, {1, 40}, {2, 80}};
    /**
     * Nonzero while the guardian stands; updateLevel updates the guardian only then, and
     * destroyGuardian sets it to 0.
     */
    public int guardianPartCount;
    public int shipActive;
    /**
     * 0 while the ship comes down, 2 once it hovers.
     */
    public int shipState;
    public int shipX;
    public int shipY;
    public int shipOffsetY;
    public int barVisible;
    public int barHeight;
    public int barWidth;
    /**
     * startLevel sets all three flags to 1; scoreDirty is set again whenever the score or lives
     * change, and itemsDirty on a pickup or a change of selection.
     */
    public int panelDirty;
    public int scoreDirty;
    public int itemsDirty;
    public int scoreVisible;
    public int score;
    // The lives left, shown under the score.
    public int panelDigit;
    /**
     * items[k][0] is 1 once item k is picked up; k comes from itemTable, so only rows 2 to 6 and 9
     * are used.
     */
    public int[][] items = new int[10][1];
    /**
     * 0 at a level's start, then cycled through 1 to 4 with up and down.
     */
    public int selectedItem;
    // The level's pieces: the player's start; items as {k, x}; backdrops as {frame, screen x, y}; hills as
    // {srcX, srcY, width, height, x, y} in Colinas.png. The ground starts at y 176.
    public int[] playerStart = new int[]{16, 144};
    public int[][] itemTable = new int[][]{{2, 64}, {3, 112}, {4, 160}, {5, 208}, {6, 256}, {9, 304}};
    public int[][] backdropTable = new int[][]{{0, 8, 72}, {1, 100, 64}};
    public int[][] hills = new int[][]{{0, 0, 128, 48, 24, 128}, {0, 16, 96, 32, 184, 144}, {0, 0, 112, 48, 320, 128}};
    public int hillCount = 3;
    /**
     * Each group is eight preallocated sprites plus an order list whose first count entries are
     * the live indices, in update order; indices not in the list are free for freeSlot to hand
     * out.
     */
    public FrameSequencer[] backdropSprites = Game.newGroup();
    public int[] backdropOrder = new int[8];
    public int backdropCount;
    /**
     * destroyGuardian puts its explosion in this group.
     */
    public FrameSequencer[] largeSprites = Game.newGroup();
    public int[] largeOrder = new int[8];
    public int largeCount;
    /**
     * The ship's two engine flames, placed each frame by updateShip.
     */
    public FrameSequencer[] shipGuardians = Game.newGroup();
    public int[] shipGuardianOrder = new int[8];
    public int shipGuardianCount;
    public FrameSequencer[] guardians = Game.newGroup();
    public int[] guardianOrder = new int[8];
    public int guardianCount;
    public FrameSequencer[] mixedSprites = Game.newGroup();
    public int[] mixedOrder = new int[8];
    public int mixedCount;
    /**
     * Player shots; each sprite's extra holds its x speed.
     */
    public FrameSequencer[] firstSmallSprites = Game.newGroup();
    public int[] firstSmallOrder = new int[8];
    public int firstSmallCount;
    /**
     * Items lying in the level; extra holds the item's k.
     */
    public FrameSequencer[] secondSmallSprites = Game.newGroup();
    public int[] secondSmallOrder = new int[8];
    public int secondSmallCount;
    public FrameSequencer[] thirdSmallSprites = Game.newGroup();
    public int[] thirdSmallOrder = new int[8];
    public int thirdSmallCount;
    public FrameSequencer[] fourthSmallSprites = Game.newGroup();
    public int[] fourthSmallOrder = new int[8];
    public int fourthSmallCount;
    public FrameSequencer[] fifthSmallSprites = Game.newGroup();
    public int[] fifthSmallOrder = new int[8];
    public int fifthSmallCount;
    public FrameSequencer[] sixthSmallSprites = Game.newGroup();
    public int[] sixthSmallOrder = new int[8];
    public int sixthSmallCount;
    public FrameSequencer[] seventhSmallSprites = Game.newGroup();
    public int[] seventhSmallOrder = new int[8];
    public int seventhSmallCount;
    public FrameSequencer[] eighthSmallSprites = Game.newGroup();
    public int[] eighthSmallOrder = new int[8];
    public int eighthSmallCount;
    public FrameSequencer[] ninthSmallSprites = Game.newGroup();
    public int[] ninthSmallOrder = new int[8];
    public int ninthSmallCount;
    public FrameSequencer[] tenthSmallSprites = Game.newGroup();
    public int[] tenthSmallOrder = new int[8];
    public int tenthSmallCount;
    public FrameSequencer[] eleventhSmallSprites = Game.newGroup();
    public int[] eleventhSmallOrder = new int[8];
    public int eleventhSmallCount;
    /**
     * Index 0 is the player's sprite.
     */
    public FrameSequencer[] sizedSprites = Game.newGroup();
    public int[] sizedOrder = new int[8];
    public int sizedCount;
    public FrameSequencer[] topSprites = Game.newGroup();
    public int[] topOrder = new int[8];
    public int topCount;

    /**
     * Called from the field initialisers, so every group holds eight sprites for the MIDlet's
     * whole life and levels reconfigure them rather than allocate new ones.
     */
    public static FrameSequencer[] newGroup() {
        FrameSequencer[] sprites = new FrameSequencer[8];
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i] = new FrameSequencer();
        }
        return sprites;
    }

    /**
     * May run again after pauseApp: the view is made only the first time, but a new frame thread
     * starts on every call, which also ends any older loop still checking the field.
     */
    public void startApp() {
        if (this.view == null) {
            this.view = new GameView(this);
            this.screenWidth = this.view.screenWidth;
            this.screenHeight = this.view.screenHeight;
        }
        Display.getDisplay(this).setCurrent(this.view);
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Clearing thread lets run's loop end after its current frame; the loop is not joined here.
     */
    public void pauseApp() {
        this.thread = null;
        this.view.stopSound();
    }

    public void destroyApp(boolean unconditional) {
        this.pauseApp();
    }

    public void run() {
        Thread self = Thread.currentThread();
        // Compares with its own thread, so a loop orphaned by pauseApp or a later startApp exits
        // on its next check.
        while (this.thread == self) {
            long start = System.currentTimeMillis();
            // Copied before the new event is applied, so pressed sees a change for exactly one
            // frame.
            this.previousKeys = this.keys;
            // The view keeps only the last key event of a frame: 1 pressed, 2 released.
            if (this.view.keyState != 0) {
                int bit = this.keyBit(this.view.getGameAction(this.view.lastKey));
                // A press sets the action's bit and a release clears it; a key without one of the
                // five game actions maps to 0 and changes nothing.
                this.keys = this.view.keyState == 1 ? this.keys | bit : this.keys & ~bit;
                this.view.keyState = 0;
            }
            this.update();
            this.view.repaint();
            this.view.serviceRepaints();
            ++this.ticks;
            try {
                // Sleeps the rest of a 33 ms frame and at least 1 ms: a frame that took 10 ms
                // sleeps 23, one that took 50 ms sleeps 1.
                Thread.sleep(Math.max(1, 33 - (System.currentTimeMillis() - start)));
            }
            catch (InterruptedException interruptedException) {
                // the next frame comes early
            }
        }
    }

    /**
     * Any game action other than the five below maps to 0.
     */
    public int keyBit(int gameAction) {
        switch (gameAction) {
            case Canvas.UP: {
                return 1;
            }
            case Canvas.DOWN: {
                return 2;
            }
            case Canvas.FIRE: {
                return 4;
            }
            case Canvas.LEFT: {
                return 8;
            }
            case Canvas.RIGHT: {
                return 16;
            }
        }
        return 0;
    }

    // A fresh press: set now, clear in the frame before.
    public boolean pressed(int bit) {
        return (this.keys & bit) != 0 && (this.previousKeys & bit) == 0;
    }

    public void update() {
        switch (this.state) {
            case 0: {
                // The view drops its loading picture once it has drawn it.
                if (this.view.loadingImage == null) {
                    this.view.loadFont();
                    this.view.loadSounds();
                    // Sound starts on after loading; the menu's sound entry flips this.
                    this.soundEnabled = 1;
                    this.startTitle();
                }
                break;
            }
            case 1: {
                this.updateTitle();
                break;
            }
            case 2: {
                this.updateMenu();
                break;
            }
            case 3: {
                // The story stage waits for the view's introState to reach 3, then frees the
                // story's buffer before building the level.
                if (this.view.introState == 3) {
                    this.view.releaseIntroBuffer();
                    this.introSequenceFrames = 0;
                    this.startLevel();
                }
                break;
            }
            case 4: {
                this.updateLevel();
                break;
            }
        }
    }

    // 0, 1, 2, 3, 3, 2, 1, 0 and round again.
    public int bounce(int phase) {
        // Bit 2 picks the falling half: phase 13 has it set, so the result is 7 - (13 & 7) = 2.
        return (phase & 4) == 0 ? phase & 3 : 7 - (phase & 7);
    }

    /**
     * readFully fills the whole array or throws; a short resource throws partway, caught below,
     * leaving the bytes already read in place.
     */
    public void loadResource(byte[] data, String name) {
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(name));
            in.readFully(data);
            in.close();
        }
        catch (Exception exception) {
            // a missing resource leaves the array as it was
        }
    }

    public void startTitle() {
        this.state = 1;
        this.view.loadIntroImages();
        this.introStep = 0;
        // Starts 208 px above its resting y of -197, which at 8 px a frame is exactly 26 frames.
        this.motherShipY = -405;
        // Slides 128 px down at 4 px a frame, 32 frames, once the mothership has landed.
        this.introBackgroundY = -128;
        // The small ship starts hidden behind the mothership.
        this.introSpriteX = 96;
        this.introSpriteY = 112;
        this.introFrame = 0;
        this.introBlink = 0;
        this.view.blankFrames = -1;
        this.introFrames = -1;
        this.view.playSound(0, 0);
    }

    public void updateTitle() {
        switch (this.introStep) {
            case 0: {
                // The mothership comes down until its foot stands on the screen's bottom edge.
                this.motherShipY += 8;
                if (this.motherShipY >= -197) {
                    this.motherShipY = -197;
                    this.introStep = 1;
                }
                break;
            }
            case 1: {
                this.introBackgroundY += 4;
                if (this.introBackgroundY >= 0) {
                    this.introBackgroundY = 0;
                    this.introStep = 2;
                }
                break;
            }
            case 2: {
                this.introSpriteX -= 2;
                --this.introSpriteY;
                // The ship moves 2 px left and 1 up a frame, and its frame is the distance from x
                // 96 in 6 px steps, so frame 8 comes at x 48 after 24 frames, at y 88.
                this.introFrame = (96 - this.introSpriteX) / 6;
                if (this.introFrame == 8) {
                    this.introStep = 3;
                }
                break;
            }
            case 3: {
                // Step 3 lasts one frame and fixes frame 8 before the blinking wait.
                this.introFrame = 8;
                this.introStep = 4;
                break;
            }
            case 4: {
                // A 20-frame blink cycle for the prompt.
                this.introBlink = (this.introBlink + 1) % 20;
                // Only a fresh press leaves the title; fire already held from before does not
                // count.
                if (this.pressed(4)) {
                    this.view.releaseIntroAssets();
                    this.introFrames = 0;
                    this.startMenu();
                }
                break;
            }
        }
    }

    /**
     * Rebuilds the entries from soundEnabled, so the sound label is right after a level too;
     * leaveLevel calls this and then overrides menuScreen.
     */
    public void startMenu() {
        this.state = 2;
        this.view.blankFrames = 0;
        this.menuEntries = new String[]{"PLAY", this.soundEnabled != 0 ? "SOUND ON" : "SOUND OFF", "EXIT"};
        this.menuIndex = 0;
        this.menuScreen = 0;
        this.menuBarWidth = 0;
        // The first entry slides in from the right.
        this.menuText = "";
        this.menuTextX = 0;
        this.menuNextText = this.menuEntries[0];
        this.menuNextTextX = 124;
        this.hudFrames = -1;
    }

    public void updateMenu() {
        // menuScreen 0 grows the bar, 2 slides an entry, 3 waits for keys, and 5 and 1 run a
        // message after a level.
        switch (this.menuScreen) {
            case 0: {
                // 16 px a frame gives 16, 32, ..., 128, then 144, which is clamped to 129 on the
                // ninth frame.
                this.menuBarWidth += 16;
                // At 129 the bar's right end meets the screen's edge.
                if (this.menuBarWidth >= 129) {
                    this.menuBarWidth = 129;
                    this.menuScreen = 2;
                }
                break;
            }
            case 1: {
                // A message runs over the menu picture.
                if (this.view.msgState == 0) {
                    this.startMenu();
                } else if (this.view.msgState == 11 && this.pressed(4)) {
                    this.view.setPortrait(null);
                    this.startLevel();
                }
                break;
            }
            case 2: {
                // From 124 both texts move 31 px a frame, 93, 62, 31 and 0, so after four frames
                // the incoming text takes the shown slot.
                if (this.menuNextTextX == 0) {
                    this.menuText = this.menuNextText;
                    this.menuTextX = 0;
                    this.menuNextText = "";
                    this.menuScreen = 3;
                    break;
                }
                // Both texts move by the same step, so they stay 124 px apart and the shown one
                // leaves on the side opposite the incoming one.
                int step = this.menuNextTextX > 0 ? 31 : -31;
                this.menuNextTextX -= step;
                this.menuTextX -= step;
                break;
            }
            case 3: {
                // ticks >> 1 gives the arrow one bounce step per two frames, a 16-frame cycle.
                this.arrowOffset = this.bounce(this.ticks >> 1);
                if (this.pressed(8) || this.pressed(16)) {
                    // When left and right are both fresh, right wins.
                    int side = this.pressed(16) ? 1 : -1;
                    this.view.playSound(7, 1);
                    // Adding the length before % keeps the index non-negative: from 0, left gives
                    // (0 - 1 + 3) % 3 = 2.
                    this.menuIndex = (this.menuIndex + side + this.menuEntries.length) % this.menuEntries.length;
                    // Right brings the next entry in from x 124, left from -124.
                    this.showEntry(124 * side);
                } else if (this.pressed(4)) {
                    this.view.playSound(8, 1);
                    this.chooseEntry();
                }
                break;
            }
            case 5: {
                this.menuScreen = 1;
                break;
            }
        }
    }

    // The current entry slides in from x while the shown one slides out.
    public void showEntry(int x) {
        this.menuNextText = this.menuEntries[this.menuIndex];
        this.menuNextTextX = x;
        // With x 0, as after the sound toggle, the new text is already in place and the next frame
        // swaps it in without sliding; otherwise the shown text starts at 0 and slides out.
        this.menuTextX = x == 0 ? 124 : 0;
        this.menuScreen = 2;
    }

    /**
     * Cases follow menuEntries: 0 PLAY, 1 SOUND, 2 EXIT.
     */
    public void chooseEntry() {
        switch (this.menuIndex) {
            case 0: {
                this.hudFrames = 0;
                this.messageMode = 0;
                this.view.initIntro();
                this.introSequenceFrames = -1;
                // State 3 hands the screen to the view's story until its introState reaches 3.
                this.state = 3;
                break;
            }
            case 1: {
                // Flips between 0 and 1.
                this.soundEnabled = 1 - this.soundEnabled;
                if (this.soundEnabled == 0) {
                    this.view.stopSound();
                }
                // The label is rewritten in place and shown with showEntry(0), so it changes
                // without a slide.
                this.menuEntries[1] = this.soundEnabled != 0 ? "SOUND ON" : "SOUND OFF";
                this.showEntry(0);
                break;
            }
            case 2: {
                // destroyApp runs first because the platform does not call it after
                // notifyDestroyed.
                this.destroyApp(true);
                this.notifyDestroyed();
                break;
            }
        }
    }

    /**
     * Resets everything a level uses, so it serves the first entry and every replay from the menu;
     * images load only the first time.
     */
    public void startLevel() {
        this.state = 4;
        this.hudFrames = 0;
        if (this.view.tilesImage == null) {
            this.view.loadImages();
        }
        // A fresh zeroed array each time, so a short or missing map file cannot leave the last
        // level's bytes behind.
        levelMap = new byte[levelCols * levelRows];
        this.loadResource(levelMap, "/Gfx/Level.map");
        // Every group is emptied before refilling, so sprites left from the last level drop out of
        // all order lists.
        this.backdropCount = this.largeCount = this.shipGuardianCount = this.guardianCount = this.mixedCount = 0;
        this.firstSmallCount = this.secondSmallCount = this.thirdSmallCount = this.fourthSmallCount = 0;
        this.fifthSmallCount = this.sixthSmallCount = this.seventhSmallCount = this.eighthSmallCount = 0;
        this.ninthSmallCount = this.tenthSmallCount = this.eleventhSmallCount = this.sizedCount = this.topCount = 0;
        for (int i = 0; i < this.backdropTable.length; ++i) {
            // The table keeps {frame, x, y}, while configure takes x and y first and the frame
            // third.
            this.backdropSprites[i].configure(this.backdropTable[i][1], this.backdropTable[i][2], this.backdropTable[i][0], 1, 0, 1);
            this.backdropOrder[this.backdropCount++] = i;
        }
        for (int i = 0; i < this.itemTable.length; ++i) {
            int k = this.itemTable[i][0];
            // Marks item k as not yet collected.
            this.items[k][0] = 0;
            // Items lie at y 160 and use frame 148 + k; extra keeps k so a pickup knows which row
            // of items to mark.
            this.secondSmallSprites[i].configure(this.itemTable[i][1], 160, 148 + k, 1, 0, 1);
            this.secondSmallSprites[i].extra = k;
            this.secondSmallOrder[this.secondSmallCount++] = i;
        }
        // The player starts on frame 0 with one frame; movePlayer reconfigures it once the player
        // walks.
        this.sizedSprites[0].configure(this.playerStart[0], this.playerStart[1], 0, 1, 3, 1);
        this.sizedOrder[this.sizedCount++] = 0;
        this.selectedItem = 0;
        // Three parts and 8 hits of energy, with the bar at its full 110 px.
        this.guardianPartCount = 3;
        this.guardianEnergy = 8;
        this.barWidth = 110;
        this.guardianFocus = this.barVisible = this.barHeight = 0;
        this.shipActive = this.shipState = this.scrollMode = 0;
        this.score = 0;
        // Three lives.
        this.panelDigit = 3;
        this.scoreVisible = 1;
        this.panelDirty = this.scoreDirty = this.itemsDirty = 1;
        this.respawn();
        this.view.showText(Icons.levelText);
        this.view.drawTiles();
        // -1 marks a level in play; leaveLevel sets it to 0.
        this.sceneFrames = -1;
    }

    /**
     * Puts the player back at the start, facing right and alive, and stops the camera shake;
     * score, lives and items stay as they are.
     */
    public void respawn() {
        this.playerX = this.playerStart[0];
        this.playerY = this.playerStart[1];
        this.playerFacing = 1;
        this.playerState = 0;
        this.focusOffsetX = this.focusOffsetY = 0;
    }

    /**
     * mode goes into messageMode: updateLevel passes 4 on losing and 5 after the flight.
     */
    public void leaveLevel(int mode, String[] lines) {
        this.sceneFrames = 0;
        this.view.resetText();
        this.view.stopSound();
        this.messageMode = mode;
        this.view.setPortrait(this.view.menuImage);
        this.view.showMessage(lines);
        // startMenu resets menuScreen to 0, so the override below has to come after it.
        this.startMenu();
        // One frame draws the menu picture, then nothing but the message until it ends.
        this.menuScreen = 5;
    }

    /**
     * Each frame does exactly one of dying, flying out or moving the player, then moves shots, the
     * guardian and the ship, and advances every group; leaving the level returns early.
     */
    public void updateLevel() {
        // The guardian bobs 0 to 3 px, one step every 4 frames; the ship one step every 8.
        this.guardianOffsetY = this.bounce(this.ticks >> 2);
        this.shipOffsetY = this.bounce(this.ticks >> 3);
        if (this.playerState == 90) {
            // The camera shakes while the player dies.
            this.focusOffsetX = (this.ticks & 2) == 0 ? -3 : 3;
            this.focusOffsetY = (this.ticks & 4) == 0 ? -2 : 2;
            // 60 frames, two seconds at 30 a second, from the hit to respawn or game over.
            if (--this.levelTimer == 0) {
                // The hit has already taken the life, so 0 here means the last one is gone.
                if (this.panelDigit == 0) {
                    this.leaveLevel(4, Icons.loseMessage);
                    return;
                }
                this.respawn();
            }
        } else if (this.scrollMode == 1) {
            // The flight out: the camera keeps the rising ship.
            this.shipY -= 2;
            // At shipY -16 this is 188, and it drops 4 a frame as the ship rises 2.
            this.flightY = 2 * (this.shipY + 110);
            if (--this.levelTimer == 0) {
                this.leaveLevel(5, Icons.winMessage);
                return;
            }
        } else {
            this.movePlayer();
        }
        // Shots move by their extra, 4 px a frame either way, in every branch, before the groups
        // advance.
        for (int i = 0; i < this.firstSmallCount; ++i) {
            this.firstSmallSprites[this.firstSmallOrder[i]].originX += this.firstSmallSprites[this.firstSmallOrder[i]].extra;
        }
        if (this.guardianPartCount != 0) {
            this.updateGuardian();
        }
        if (this.shipActive != 0) {
            this.updateShip();
        }
        // Each group advances once per frame, and the returned count drops sprites whose sequence
        // ended.
        this.backdropCount = this.advanceGroup(this.backdropSprites, this.backdropOrder, this.backdropCount);
        this.largeCount = this.advanceGroup(this.largeSprites, this.largeOrder, this.largeCount);
        this.shipGuardianCount = this.advanceGroup(this.shipGuardians, this.shipGuardianOrder, this.shipGuardianCount);
        this.guardianCount = this.advanceGroup(this.guardians, this.guardianOrder, this.guardianCount);
        this.mixedCount = this.advanceGroup(this.mixedSprites, this.mixedOrder, this.mixedCount);
        this.firstSmallCount = this.advanceGroup(this.firstSmallSprites, this.firstSmallOrder, this.firstSmallCount);
        this.secondSmallCount = this.advanceGroup(this.secondSmallSprites, this.secondSmallOrder, this.secondSmallCount);
        this.thirdSmallCount = this.advanceGroup(this.thirdSmallSprites, this.thirdSmallOrder, this.thirdSmallCount);
        this.fourthSmallCount = this.advanceGroup(this.fourthSmallSprites, this.fourthSmallOrder, this.fourthSmallCount);
        this.fifthSmallCount = this.advanceGroup(this.fifthSmallSprites, this.fifthSmallOrder, this.fifthSmallCount);
        this.sixthSmallCount = this.advanceGroup(this.sixthSmallSprites, this.sixthSmallOrder, this.sixthSmallCount);
        this.seventhSmallCount = this.advanceGroup(this.seventhSmallSprites, this.seventhSmallOrder, this.seventhSmallCount);
        this.eighthSmallCount = this.advanceGroup(this.eighthSmallSprites, this.eighthSmallOrder, this.eighthSmallCount);
        this.ninthSmallCount = this.advanceGroup(this.ninthSmallSprites, this.ninthSmallOrder, this.ninthSmallCount);
        this.tenthSmallCount = this.advanceGroup(this.tenthSmallSprites, this.tenthSmallOrder, this.tenthSmallCount);
        this.eleventhSmallCount = this.advanceGroup(this.eleventhSmallSprites, this.eleventhSmallOrder, this.eleventhSmallCount);
        this.sizedCount = this.advanceGroup(this.sizedSprites, this.sizedOrder, this.sizedCount);
        this.topCount = this.advanceGroup(this.topSprites, this.topOrder, this.topCount);
    }

    /**
     * Walking reads held keys, but firing and item selection read fresh presses, so holding fire
     * gives a single shot.
     */
    public void movePlayer() {
        // Holding left and right together cancels to 0.
        int dx = ((this.keys & 16) != 0 ? 2 : 0) - ((this.keys & 8) != 0 ? 2 : 0);
        if (dx != 0) {
            // dx is 2 or -2, so this gives 1 or -1; standing still keeps the last facing.
            this.playerFacing = dx / 2;
        }
        // The level is levelCols * 8 = 512 px wide and the player 32 px, so x stays within 0 to
        // 480.
        this.playerX = Math.max(0, Math.min(levelCols * 8 - 32, this.playerX + dx));
        // Frames 0-3 walk right, 4-7 left; standing holds the walk's first frame.
        FrameSequencer player = this.sizedSprites[0];
        int first = this.playerFacing > 0 ? 0 : 4;
        int frames = dx != 0 ? 4 : 1;
        // Only a change of direction, or between walking and standing, calls reconfigure; frames
        // where the animation already matches leave it alone.
        if (player.firstFrame != first || player.frameCount != frames) {
            player.reconfigure(first, frames, 3, 1);
        }
        player.originX = this.playerX;
        player.originY = this.playerY;
        // At most eight shots fly at once, one per sprite of the group.
        if (this.pressed(4) && this.firstSmallCount < this.firstSmallOrder.length) {
            // A shot flies while its four frames run, 40 frames, and its sequence's end ends it.
            int slot = this.freeSlot(this.firstSmallOrder, this.firstSmallCount);
            // Spawns ahead of the player: x + 24 facing right, x - 8 facing left, and 8 px down.
            this.firstSmallSprites[slot].configure(this.playerX + 8 + 16 * this.playerFacing, this.playerY + 8, 144, 4, 9, 0);
            this.firstSmallSprites[slot].extra = 4 * this.playerFacing;
            this.firstSmallOrder[this.firstSmallCount++] = slot;
        }
        if (this.pressed(1) || this.pressed(2)) {
            // Down steps 1, 2, 3, 4, 1 and up steps 1, 4, 3, 2, 1; from 0, down gives 1 and up
            // gives 3. If both are fresh, down wins.
            this.selectedItem = this.pressed(2) ? this.selectedItem % 4 + 1 : (this.selectedItem + 2) % 4 + 1;
            this.itemsDirty = 1;
        }
        // Runs backwards because removeAt shifts the later entries down.
        for (int i = this.secondSmallCount - 1; i >= 0; --i) {
            FrameSequencer item = this.secondSmallSprites[this.secondSmallOrder[i]];
            // Items are 16 px boxes tested against the player's 32 px box.
            if (this.touchesPlayer(item.originX, item.originY, 16, 16)) {
                // Each pickup is worth 10 points, and the item's sprite leaves the order list so
                // it is no longer advanced.
                this.items[item.extra][0] = 1;
                this.itemsDirty = 1;
                this.score += 10;
                this.scoreDirty = 1;
                this.view.playSound(2, 1);
                this.secondSmallCount = this.removeAt(this.secondSmallOrder, this.secondSmallCount, i);
            }
        }
    }

    public void updateGuardian() {
        // Within a screen's width the camera takes the guardian in and its energy bar slides up.
        if (Math.abs(this.guardianX - this.playerX) < this.screenWidth) {
            this.guardianFocus = 1;
            this.barVisible = 1;
            // The bar grows 1 px a frame up to 8 and drops back to 0 as soon as the player is out
            // of range.
            this.barHeight = Math.min(8, this.barHeight + 1);
        } else {
            this.guardianFocus = this.barVisible = this.barHeight = 0;
        }
        // Hits and touches use the bobbing y, so the 56 by 120 box moves with the sprite.
        int top = this.guardianY + this.guardianOffsetY;
        for (int i = this.firstSmallCount - 1; i >= 0; --i) {
            FrameSequencer shot = this.firstSmallSprites[this.firstSmallOrder[i]];
            // Shots count as 16 px boxes; a hitting shot is removed at once so it scores only one
            // hit.
            if (Game.overlaps(shot.originX, shot.originY, 16, 16, this.guardianX, top, 56, 120)) {
                this.firstSmallCount = this.removeAt(this.firstSmallOrder, this.firstSmallCount, i);
                --this.guardianEnergy;
                // With 7 hits left this is 770 / 8 = 96 px; integer division rounds down.
                this.barWidth = this.guardianEnergy * 110 / 8;
                this.view.playSound(3, 1);
                if (this.guardianEnergy == 0) {
                    this.destroyGuardian();
                    // Returning skips the remaining shots and the touch test once the guardian is
                    // gone.
                    return;
                }
            }
        }
        // Requiring playerState 0 keeps a dying player from being hit again and losing more lives
        // during the countdown.
        if (this.playerState == 0 && this.touchesPlayer(this.guardianX, top, 56, 120)) {
            this.view.playSound(1, 1);
            this.playerState = 90;
            this.levelTimer = 60;
            // Lives are drawn with the score, so they share its dirty flag.
            --this.panelDigit;
            this.scoreDirty = 1;
        }
    }

    public void destroyGuardian() {
        this.view.playSound(4, 1);
        int slot = this.freeSlot(this.largeOrder, this.largeCount);
        this.largeSprites[slot].configure(this.guardianX - 4, this.guardianY + 28, 4, 4, 3, 0);
        this.largeOrder[this.largeCount++] = slot;
        // A part count of 0 stops updateLevel from calling updateGuardian.
        this.guardianPartCount = 0;
        this.guardianFocus = this.barVisible = this.barHeight = 0;
        // 100 points for the guardian.
        this.score += 100;
        this.scoreDirty = 1;
        // The ship comes down with its middle above the player.
        this.shipActive = 1;
        this.shipState = 0;
        // The ship's middle is at shipX + 330, so this puts it over the player's centre: playerX
        // 300 gives shipX -14.
        this.shipX = this.playerX + 16 - 330;
        // Falling 2 px a frame from -160, the ship hovers at -16 after 72 frames.
        this.shipY = -160;
        for (int i = 0; i < 2; ++i) {
            this.shipGuardians[i].configure(0, 0, 3, 2, 2, 1);
            // Flame i sits 200 + 204 * i px from the ship's x, at 200 and 404.
            this.shipGuardians[i].extra = 200 + 204 * i;
            // Appends after shipGuardianCount, which startLevel set to 0.
            this.shipGuardianOrder[this.shipGuardianCount++] = i;
        }
    }

    public void updateShip() {
        if (this.shipState == 0) {
            this.shipY += 2;
            if (this.shipY >= -16) {
                this.shipY = -16;
                this.shipState = 2;
            }
        } else if (this.scrollMode == 0 && this.playerState == 0 && Math.abs(this.playerX + 16 - (this.shipX + 330)) < 16) {
            // The player boards under the ship's middle.
            this.sizedCount = 0;
            this.scrollMode = 1;
            this.flightY = 2 * (this.shipY + 110);
            // The flight lasts 60 frames before leaveLevel.
            this.levelTimer = 60;
        }
        // The engine flames hang under the ship.
        for (int i = 0; i < this.shipGuardianCount; ++i) {
            FrameSequencer flame = this.shipGuardians[this.shipGuardianOrder[i]];
            // Placed every frame after the ship moves, so the flames follow its descent, its bob
            // and the flight.
            flame.originX = this.shipX + flame.extra;
            flame.originY = this.shipY + this.shipOffsetY + 128;
        }
    }

    /**
     * The player is a 32 by 32 box at playerX, playerY.
     */
    public boolean touchesPlayer(int x, int y, int width, int height) {
        return Game.overlaps(this.playerX, this.playerY, 32, 32, x, y, width, height);
    }

    /**
     * The comparisons are strict, so boxes that only share an edge do not overlap: a at x 0 with
     * width 32 and b at x 32 give 32 < 32, false.
     */
    public static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }

    // Advances each sprite of a group once; one whose sequence has ended leaves the order list.
    public int advanceGroup(FrameSequencer[] sprites, int[] order, int count) {
        // Runs backwards so removeAt's shift cannot skip the entry after a removed one.
        for (int i = count - 1; i >= 0; --i) {
            if (sprites[order[i]].advance()) {
                count = this.removeAt(order, count, i);
            }
        }
        return count;
    }

    /**
     * Shifts the entries after i down by one; the old last entry stays in the array beyond the new
     * count, so {3, 1, 5} with i 0 becomes {1, 5, 5} and count 2.
     */
    public int removeAt(int[] order, int count, int i) {
        System.arraycopy(order, i + 1, order, i, count - i - 1);
        return count - 1;
    }

    // The first sprite index that the order list does not hold.
    public int freeSlot(int[] order, int count) {
        // The list is unsorted, so the scan restarts whenever the candidate is taken: {0, 2, 1}
        // tries 0, 1, 2 and returns 3. With all eight indices held it returns 8; movePlayer checks
        // the count before calling.
        int slot = 0;
        for (int i = 0; i < count; ++i) {
            if (order[i] == slot) {
                ++slot;
                // -1 becomes 0 after ++i, restarting from the first entry.
                i = -1;
            }
        }
        return slot;
    }
}
