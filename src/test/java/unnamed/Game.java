package unnamed;

import blade.Blade;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once on MicroEmulator's headless large device, stops its game thread and then
 * runs its frames from the test thread, as GameCanvas.run would.
 */
final class Game {

    static Image screen;
    static Graphics g;
    static int fire, up, down, left, right;

    static synchronized void start() throws Exception {
        if (g != null) {
            return;
        }
        Headless.main(new String[]{"--device", "org/microemu/device/large/device.xml",
            "--appclassloader", "system", "blade.Blade"});
        long end = System.currentTimeMillis() + 120000;
        while ((Blade.gameCanvas == null || Blade.gameCanvas.thread == null || Blade.state < 4)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Blade.exiting = true;
        Blade.gameCanvas.thread.join();
        Blade.exiting = false;
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
        fire = Blade.gameCanvas.getKeyCode(Canvas.FIRE);
        up = Blade.gameCanvas.getKeyCode(Canvas.UP);
        down = Blade.gameCanvas.getKeyCode(Canvas.DOWN);
        left = Blade.gameCanvas.getKeyCode(Canvas.LEFT);
        right = Blade.gameCanvas.getKeyCode(Canvas.RIGHT);
        for (int i = 0; i < 100 && Blade.state == 4; i++) {
            frame();
        }
    }

    /** One pass of the game loop: tick, the lone soft-key clear, paint. */
    static void frame() {
        GameCanvas c = Blade.gameCanvas;
        Blade.tick();
        if ((c.keyMask == 512) || (c.keyMask == 1024)) {
            c.keyMask = 0;
        }
        g.setClip(0, 0, 240, 320);
        c.paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** A key goes down for one frame and comes up again. */
    static void press(int keyCode) {
        Blade.gameCanvas.keyPressed(keyCode);
        frame();
        Blade.gameCanvas.keyReleased(keyCode);
        frame();
    }

    /** A key press, then frames until the screens have slid out and in. */
    static void choose(int keyCode) {
        settle();
        press(keyCode);
        settle();
    }

    static void settle() {
        for (int i = 0; i < 12 && ScreenManager.scrollTrans != 0; i++) {
            frame();
        }
    }

    static void hold(int keyCode, int n) {
        Blade.gameCanvas.keyPressed(keyCode);
        frames(n);
        Blade.gameCanvas.keyReleased(keyCode);
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    /** The main menu after its run-in, with no cheats and no save. */
    static void mainMenu() throws Exception {
        start();
        Blade.gameCanvas.resetKeys();
        Blade.unlockedFlags = 0;
        Blade.inputCode = 0;
        Blade.initialized = false;
        Blade.savedData[1] = -1;
        ScreenManager.changeState(ScreenManager.SCR_MENU, 0);
        Blade.state = 5;
        frames(5);
    }

    /** Level index starts with its player at the given pixel position. */
    static void play(int index) throws Exception {
        mainMenu();
        Level.levelIndex = index;
        Level.loadLevel();
        Blade.initialized = true;
        Blade.state = 6;
    }

    /** The player's row of Level.entities. */
    static int[] player() {
        return Level.entities[Level.playerIndex];
    }

    /** Puts the player at a pixel position with the camera on it, as if it had walked there. */
    static void put(int x, int y) {
        Level.entities[0][Level.VEC_POSITION_X] = x << 8;
        Level.entities[0][Level.VEC_POSITION_Y] = y << 8;
        Level.CAM_X = x - Level.HALF_WIDTH;
        Level.CAM_Y = y - Level.HALF_HEIGHT;
        Level.updateCamera();
        Level.sortEntityLists();
    }

    /** Spawns an entity at a pixel position, awake and in its zone. */
    static int spawn(int type, int x, int y, int facing, int state) {
        int e = Level.spawnEntity(type, x << 8, y << 8, 0);
        Level.entities[e][Level.VEC_FACING] = facing;
        Level.entities[e][Level.VEC_STATE] = state;
        Level.entities[e][Level.VEC_ZONE] = Level.levelZoneMap[y >> 5][x >> 5];
        return e;
    }

    /** Releases the level's own enemies, so that a test meets only those it spawns. */
    static void clearEnemies() {
        for (int i = Level.activeHead; i != -1; i = Level.entities[i][Level.VEC_NEXT]) {
            if (Level.entities[i][Level.VEC_TYPE] >= 3 && Level.entities[i][Level.VEC_TYPE] <= 9) {
                Level.entities[i][Level.VEC_FLAGS] |= Level.SPRITE_RELEASE;
            }
        }
        frame();
    }

    static int rgb(int x, int y) {
        int[] p = new int[1];
        screen.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }
}
