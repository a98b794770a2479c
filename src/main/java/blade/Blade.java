/*
 * Drives the MIDlet lifecycle and a single static game state shared with ScreenManager and Level.
 * startApp shows a blocking splash sequence, builds the game canvas and the managers, reads saved
 * data and enters loading state 4. From then on the canvas thread calls tick and then render each
 * frame. While loading, render moves loadStage from 1 to 2 after drawing the splash, and tick
 * loads one image per frame until progress reaches 256, then opens the menu and switches to the
 * screens state. Saved data lives as two ints in record 1 of the "btdata" record store.
 */
package blade;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.GameCanvas;
import unnamed.Level;
import unnamed.SplashCanvas;
import unnamed.ScreenManager;
import unnamed.StringTable;
import unnamed.Ui;

public class Blade extends MIDlet {

    public static boolean exiting = false;

    public Blade() {
        // Creating an instance makes Ui's static fonts initialise here; the instance itself is not
        // kept.
        new Ui();
    }
    
    public static GameCanvas gameCanvas;
    /**
     * Game state shared across classes: 0 before the first start, 4 while images load, and
     * ScreenManager's screen or play state afterwards.
     */
    public static int state = 0;
    public static boolean initialized = false;

    public final void startApp()
            throws MIDletStateChangeException {
        // Only the first start builds everything; a resume after pauseApp skips straight to
        // showing the existing game canvas.
        if (state == 0) {
            display = Display.getDisplay(this);
            splashCanvas = new SplashCanvas();
            Ui.setFullScreen(splashCanvas);
            display.setCurrent(splashCanvas);

            // run is called directly rather than on a new thread, so startApp blocks here until
            // the splash sequence finishes.
            splashCanvas.run();

            gameCanvas = new GameCanvas(this);

            // Screen size is fixed at 240x320 rather than read from the canvas; GameCanvas.paint's
            // clip and the loading bar's y of 306 use the same numbers.
            screenWidth = 240;
            screenHeight = 320;

            halfWidth = screenWidth / 2;
            halfHeight = screenHeight / 2;

            new ScreenManager(this);
            new Level(this);

            splashCanvas = null;

            loadRecords();

            initResources();

            // State 4 must be set before the canvas thread starts, so that its first tick and
            // paint run the loading steps.
            state = 4;

            gameCanvas.start();

            Ui.setFullScreen(gameCanvas);
        }

        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Setting exiting ends GameCanvas.run's loop at its next check; any exception during teardown
     * is ignored.
     */
    public final void quit() {
        try {
            Blade.exiting = true;
            display = null;
            Blade.gameCanvas = null;
            notifyDestroyed();
        } catch (Exception e) {
        }
    }
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Input masks filled by GameCanvas.updateInput each tick: keys held, keys newly down this
     * tick, and last tick's mask used to derive the new ones.
     */
    public static int keysHeld;
    public static int keysPressed;
    public static int keysPrevious;
    public final void pauseApp() {
        Blade.pauseGame();
    }
    /**
     * Per-tick copies of the canvas's digit action and of a digit pressed down this tick, or -1
     * for none.
     */
    public static int selectedAction;
    public static int selectedDigit;
    public static int halfWidth;
    public static int halfHeight;

    /**
     * Runs once per frame on the canvas thread, before the repaint: refreshes input first, then
     * advances whichever part the state selects.
     */
    public static final void tick() {
        Blade.gameCanvas.updateInput();
        switch (state) {
            case 4:
                updateLoading();
                break;
            case ScreenManager.GAME_STATE_SCREENS:
                // shift each pressed digit into the code and compare with the cheat codes
                if ((ScreenManager.state != 0)
                        && (selectedDigit != -1)) {
                    // Addition binds tighter than &, so the sum is masked to 24 bits and only the
                    // last six digits remain: 0x000123 followed by digit 4 gives 0x001234.
                    Blade.inputCode = (Blade.inputCode << 4) + selectedDigit & 0xFFFFFF;

                    // Each matching code sets its own bit in unlockedFlags; bits already set stay
                    // set.
                    for (int i = 0; i < Blade.cheatCodes.length; i++) {
                        if (Blade.inputCode == Blade.cheatCodes[i]) {
                            Blade.unlockedFlags |= 1 << i;
                        }
                    }
                }

                ScreenManager.update();

                break;
            case ScreenManager.GAME_STATE_PLAY:
                Level.updateFrame();
        }
    }

    /**
     * Hands this frame's Graphics to Level and ScreenManager before anything draws, so their
     * painting uses the current context.
     */
    public static final void render(Graphics graphics) {
        Level.graphics = graphics;
        ScreenManager.front = graphics;

        switch (state) {
            case 4:
                drawLoading(graphics);
                break;
            case ScreenManager.GAME_STATE_SCREENS:
                ScreenManager.paint();

                break;
            case ScreenManager.GAME_STATE_PLAY:
                Level.render();

                break;
        }
    }

    /**
     * Acts only during play (state 6), handing control to ScreenManager in its in-game menu;
     * runs on pause and when the game canvas is hidden.
     */
    public static final void pauseGame() {
        if (state == ScreenManager.GAME_STATE_PLAY) {
            ScreenManager.changeState(ScreenManager.SCR_IN_GAME_MENU, 0);
            state = ScreenManager.GAME_STATE_SCREENS;
        }
    }

    public static Display display;
    public static SplashCanvas splashCanvas;

    /**
     * Prepares the staged loader. The images array has a slot for every resource path, but only
     * the loadOrder entries are loaded. loadStage 1 makes the next paint draw the splash.
     */
    public static final void initResources() {
        Level.loadTileset();

        images = new Image[Blade.resourcePaths.length];

        try {
            Blade.splashImage = Image.createImage("/res/splash.png");
        } catch (Exception e) {
        }

        // Using the loadOrder length as the divisor makes progress reach exactly 256 after the
        // last entry.
        Blade.imageCount = Blade.loadOrder.length;

        Blade.loadStage = 1;
        Blade.loadProgress = 0;
        Blade.loadIndex = 0;
    }

    /**
     * Loads one image per tick. Stage 1 is left only by drawLoading, so no image loads until the
     * splash has been painted. Stages 2 and 3 differ only in that 3 checks for completion; with 23
     * entries, stage 3 begins after 12 images, since 12*256/23 = 133.
     */
    public static final void updateLoading() {
        System.gc();

        switch (Blade.loadStage) {
            case 2:
                Blade.loadProgress = loadNextImage();
                if (Blade.loadProgress > 128) {
                    Blade.loadStage = 3;
                }
                break;
            case 3:
                Blade.loadProgress = loadNextImage();
                if (Blade.loadProgress == 256) {

                    // Texts are taken from StringTable only once loading is complete, replacing
                    // the 73-slot array.
                    Blade.texts = StringTable.textStrings;

                    ScreenManager.changeState(ScreenManager.SCR_MENU, 0);

                    Blade.state = ScreenManager.GAME_STATE_SCREENS;
                }
                break;
        }
    }

    /**
     * At stage 1 this clears the screen and draws the splash once. From stage 2 on it draws a
     * 220-pixel bar at y 306 filled by loadProgress/256; progress 128 fills 110 pixels.
     */
    public static final void drawLoading(Graphics graphics) {
        int barWidth = Blade.screenWidth - 20;

        if (Blade.loadStage == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 1000, 1000);

            graphics.setClip(0, 0, Blade.screenWidth, Blade.screenHeight);

            // Subtracting half the image size centres the splash on 120,160. A splash that failed
            // to load is skipped, and loading goes on.
            if (Blade.splashImage != null) {
                graphics.drawImage(Blade.splashImage, Blade.halfWidth - (Blade.splashImage.getWidth() >> 1), Blade.halfHeight - (Blade.splashImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
            }

            graphics.setFont(Ui.largeFont);
            graphics.setColor(255, 255, 255);

            // Dropping the reference here means the splash is drawn on one frame only; later
            // frames draw just the bar.
            Blade.splashImage = null;

            Blade.loadStage = 2;
        }

        if (Blade.loadStage > 1) {
            graphics.setColor(0, 0, 64);
            graphics.fillRect(10, 306, barWidth, 12);

            graphics.setColor(32, 32, 192);
            graphics.fillRect(10, 306, Blade.loadProgress * barWidth >> 8, 12);

            graphics.setColor(64, 64, 224);
            graphics.fillRect(10, 306 + 2, Blade.loadProgress * barWidth >> 8, 8);

            graphics.setColor(0);
            graphics.drawRect(10, 306, barWidth, 12);
        }
    }

    // loads the next image in load order and returns the progress out of 256
    public static final int loadNextImage() {
        // loadIndex must stay below loadOrder.length; updateLoading stops calling this once
        // progress reaches 256.
        int i = Blade.loadOrder[Blade.loadIndex];

        try {
            Blade.images[i] = Image.createImage(Blade.resourcePaths[i]);
        } catch (Exception e) {
            // A missing image leaves its slot null, and loading continues.
            System.out.println("Missing file " + Blade.resourcePaths[i]);
        }

        Blade.loadIndex += 1;

        // Progress is scaled to 0-256: after 1 of 23 images it is 256/23 = 11.
        return (Blade.loadIndex << 8) / Blade.imageCount;
    }
    public static int loadStage = 0;
    public static int imageCount;
    public static int loadIndex;
    public static int loadProgress = 0;
    public static Image splashImage = null;
    public static int inputCode = 0;
    public static int unlockedFlags = 0;
    public static Image[] images;
    /**
     * Two ints written by saveRecords and read by loadRecords; they stay zero until a record is
     * read.
     */
    public static int[] savedData = new int[2];

    /**
     * 24-bit values compared with inputCode; bit i of unlockedFlags marks cheatCodes[i] as
     * entered.
     */
    public static int[] cheatCodes = {2306692, 8807731, 2245235, 2508839, 4682871};

    /**
     * Reads savedData from record 1. If the store can't open, holds no records or fails to read,
     * savedData keeps its current values.
     */
    public static final void loadRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("btdata", true);
        } catch (Exception e) {
            return;
        }

        // The finally block closes the store on every path after opening, including the early
        // return for an empty store.
        try {
            if (store.getNumRecords() == 0) {
                return;
            }

            byte[] record = store.getRecord(1);

            ByteArrayInputStream byteInput
                    = new ByteArrayInputStream(record);
            DataInputStream dataInput
                    = new DataInputStream(byteInput);

            for (int i = 0; i < 2; i++) {
                Blade.savedData[i] = dataInput.readInt();
            }
            return;
        } catch (Exception e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static final void saveRecords() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("btdata", true);
        } catch (Exception e) {
            return;
        }

        // Both ints are written big-endian into a single 8-byte record.
        ByteArrayOutputStream byteOutput
                = new ByteArrayOutputStream();
        DataOutputStream dataOutput
                = new DataOutputStream(byteOutput);
        try {
            for (int i = 0; i < 2; i++) {
                dataOutput.writeInt(Blade.savedData[i]);
            }
        } catch (IOException e) {
            return;
        }

        byte[] record = byteOutput.toByteArray();
        try {
            // Record 1 is overwritten when any record exists; otherwise the record is added as the
            // first one, which gets id 1 in a new store.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
        } catch (RecordStoreException e) {
        } finally {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }

    public static String[] texts = new String[73];
    public static final String[] resourcePaths = {"/res/health.png", "/res/numbers.png", "/res/legs.png", "/res/pbody.png", "/res/pdeath.png", "/res/bladelogo.png", "/res/contact.png", "/res/updown.png", "/res/chairs.png", "/res/miscitems.png", "/res/tables_h.png", "/res/tables_v.png", "/res/hud.png", "/res/pol1_body.png", "/res/pol2_body.png", "/res/v1_body.png", "/res/v2_body.png", "/res/v3_body.png", "/res/sblade.png", "/res/sword.png", "/res/drake_body.png", "/res/danica_body.png", "/res/weapon.png", "/res/doorlock.png", "/res/bdeath.png", "/res/stake.png", "/res/defeated.png", "/res/muzzle.png", "/res/curly1.png", "/res/curly2.png"};
    /**
     * Indices into resourcePaths, giving the order in which images load; paths not listed here are
     * not loaded by loadNextImage.
     */
    public static int[] loadOrder = new int[23];

    static {
        loadOrder[0] = 3;
        loadOrder[1] = 2;
        loadOrder[2] = 14;
        loadOrder[3] = 15;
        loadOrder[4] = 16;
        loadOrder[5] = 17;
        loadOrder[6] = 24;
        loadOrder[7] = 10;
        loadOrder[8] = 11;
        loadOrder[9] = 6;
        loadOrder[10] = 21;
        loadOrder[11] = 20;
        loadOrder[12] = 22;
        loadOrder[13] = 19;
        loadOrder[14] = 25;
        loadOrder[15] = 18;
        loadOrder[16] = 26;
        loadOrder[17] = 12;
        loadOrder[18] = 23;
        loadOrder[19] = 1;
        loadOrder[21] = 7;
        loadOrder[22] = 27;
    }
}
