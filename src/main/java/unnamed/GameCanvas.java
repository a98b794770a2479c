/*
 * Turns raw key events into a bitmask and runs the frame loop that drives the whole game.
 * keyPressed and keyReleased edit keyMask on the event thread. Each frame, run calls Blade.tick,
 * whose updateInput copies the mask into Blade's held and pressed fields and flags double presses.
 * The loop then repaints: paint delegates to Blade.render and overlays a two-line message set
 * through Ui.setMessage. Frames take at least 80 ms until Blade.exiting is set.
 */
package unnamed;

import blade.Blade;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends BaseCanvas implements Runnable {

    public volatile Thread thread = null;
    /**
     * Key bits: 1 left, 2 right, 4 up, 8 down, 512 and 1024 the soft keys, 2048 fire, and 4096
     * shifted by n for digit n (bits 12-21). updateInput adds 0x1000000 for a double press.
     */
    public int keyMask = 0;
    public int digitAction = -1;
    public int digit = -1;
    public long lastFpsTime = 0L;
    public int fps;
    public int frameCount;
    public int totalFrames;
    public long lastKeyTime;
    public int lastKeys;
    public boolean doublePress = false;
    /**
     * Action index for each digit key 0-9; digits 0 and 5 have none (-1).
     */
    public int digitActions[] = new int[]{-1, 7, 0, 1, 6, -1, 2, 5, 4, 3};
    public String line1 = "";
    public String line2 = "";
    /**
     * Message state: -1 keeps the lines fixed in place, and a positive count drops by one per
     * paint.
     */
    public int messageTimer = 0;

    public GameCanvas(Blade midlet) {
    }

    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        Blade.render(graphics);

        graphics.setColor(0xFFFFFF);
        graphics.setFont(Ui.smallFont);

        // Counts 1-3 slide the lines towards the bottom edge. With a 16-pixel font, count 3 draws
        // at y 306, count 1 at 314, and the fixed position is 302; count 0 draws nothing.
        if ((messageTimer != -1) && (messageTimer <= 3)) {
            if (messageTimer != 0) {
                graphics.drawString(line1, 0, Blade.screenHeight - 2 - (Ui.smallFont.getHeight() * messageTimer >> 2), Graphics.TOP | Graphics.LEFT);

                graphics.drawString(line2, Blade.screenWidth, Blade.screenHeight - 2 - (Ui.smallFont.getHeight() * messageTimer >> 2), Graphics.TOP | Graphics.RIGHT);
            }

        } else {
            graphics.drawString(line1, 0, Blade.screenHeight - 2 - Ui.smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);

            graphics.drawString(line2, Blade.screenWidth, Blade.screenHeight - 2 - Ui.smallFont.getHeight(), Graphics.TOP | Graphics.RIGHT);
        }

        if (messageTimer
                > 0) {
            messageTimer -= 1;
        }
    }

    public final void updateInput() {
        Blade.keysHeld = keyMask;
        // Only bits that were clear last tick count as pressed, so a held key is reported once.
        Blade.keysPressed = (keyMask & ~Blade.keysPrevious);
        Blade.keysPrevious = keyMask;

        Blade.selectedAction = digitAction;
        if ((Blade.keysPressed & 0x3FF000) != 0) {
            // selectedDigit is set only on the tick a digit key goes down, which the cheat-code
            // check in Blade.tick relies on.
            Blade.selectedDigit = digit;
        } else {
            Blade.selectedDigit = -1;
        }

        // the same keys pressed again within 300 ms count as a double press
        if (Blade.keysPressed != 0) {
            // lastKeys changes only when a press does not repeat, while the time is refreshed on
            // every press: pressing 5 at 0 ms and again at 200 ms sets the flag.
            if ((Blade.keysPressed == lastKeys)
                    && (System.currentTimeMillis() - lastKeyTime < 300L)) {
                Blade.keysPressed |= 0x1000000;
                doublePress = true;
            } else {
                lastKeys = Blade.keysPressed;
            }

            lastKeyTime = System.currentTimeMillis();
        }

        // The flag stays on keysHeld while exactly the double-pressed keys remain held, and clears
        // as soon as the held set changes.
        if ((doublePress)
                && (Blade.keysHeld == lastKeys)) {
            Blade.keysHeld |= 0x1000000;
        } else {
            doublePress = false;
        }
    }

    public final void resetKeys() {
        keyMask = 0;
        digitAction = -1;
    }

    public final int getGameAction(int keyCode) {
        // Key codes KEY_NUM5 and 8 map to FIRE; a code the platform rejects with an exception
        // yields 0.
        if ((keyCode == KEY_NUM5) || (keyCode == 8)) {
            return FIRE;
        }
        try {
            return super.getGameAction(keyCode);
        } catch (Exception e) {
        }
        return 0;
    }

    public final void keyPressed(int keyCode) {
        if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
            // A digit sets only its own bit, leaving other held keys in place.
            keyMask |= 4096 << keyCode - KEY_NUM0;
            digitAction = digitActions[(keyCode - KEY_NUM0)];
            digit = keyCode - KEY_NUM0;

            return;
        }
        digit = -1;

        switch (keyCode) {
            case 7:
            case -7:
                keyMask |= 1024;
                return;
            case 6:
            case -6:
                keyMask |= 512;
                return;
        }
        keyCode = getGameAction(keyCode);

        switch (keyCode) {
            // Pressing a direction clears its opposite, so left and right, or up and down, are
            // never set together.
            case RIGHT:
                keyMask &= ~1;
                keyMask |= 2;
                break;
            case DOWN:
                keyMask &= ~4;
                keyMask |= 8;
                break;
            case UP:
                keyMask &= ~8;
                keyMask |= 4;
                break;
            case LEFT:
                keyMask &= ~2;
                keyMask |= 1;
                break;
            case FIRE:
                keyMask |= 2048;
        }
    }

    public final void keyReleased(int keyCode) {
        if ((keyCode >= KEY_NUM0) && (keyCode <= KEY_NUM9)) {
            keyMask &= ~(4096 << keyCode - KEY_NUM0);
            digitAction = -1;
            digit = -1;

            return;
        }

        switch (keyCode) {
            case 7:
            case -7:
                keyMask &= ~1024;
                return;
            case 6:
            case -6:
                keyMask &= ~512;
                return;
        }
        keyCode = getGameAction(keyCode);

        switch (keyCode) {
            case RIGHT:
                keyMask &= ~2;
                break;
            case DOWN:
                keyMask &= ~8;
                break;
            case UP:
                keyMask &= ~4;
                break;
            case LEFT:
                keyMask &= ~1;
                break;
            case FIRE:
                keyMask &= ~2048;
        }
    }

    public final void hideNotify() {
        Blade.pauseGame();
    }

    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        try {
            while (!Blade.exiting) {
                long frameStart = System.currentTimeMillis();

                Blade.tick();

                // a lone soft-key press is cleared after one frame
                if ((keyMask == 512) || (keyMask == 1024)) {
                    keyMask = 0;
                }

                repaint();
                serviceRepaints();

                long now;
                // fps receives the number of frames counted over roughly the last second.
                if ((now = System.currentTimeMillis()) - lastFpsTime >= 1000L) {
                    lastFpsTime = now;
                    fps = frameCount;
                    frameCount = 0;
                } else {
                    frameCount += 1;
                }
                totalFrames += 1;

                // frames take at least 80 ms
                long elapsed;
                // Sleeps out the rest of 80 ms, which caps the loop at about 12.5 frames a second;
                // slower frames only yield.
                if ((elapsed = now - frameStart) < 80L) {
                    synchronized (this) {
                        Thread.sleep(80L - elapsed);
                    }
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        }
    }
}
