/*
 * Shows up to four splash images, /l/0.png to /l/3.png, in turn, each for about 0.9 s, on
 * whichever thread calls run. A key press, a pointer press or the canvas being hidden sets tick to
 * 100, which ends the current image's wait early.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class SplashCanvas extends BaseCanvas implements Runnable {

    public int imageIndex = 0;
    public Image image;
    public volatile int tick;

    public SplashCanvas() {
        tick = 0;
    }

    public static final void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    public final synchronized void hideNotify() {
        tick = 100;
    }

    public final void keyPressed(int keyCode) {
        hideNotify();
    }

    public final void paint(Graphics graphics) {
        if (image != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 1000, 1000);

            graphics.drawImage(image, getWidth() / 2, (getHeight() - image.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void pointerPressed(int x, int y) {
        hideNotify();
    }

    public final void run() {
        do {
            try {
                image = Image.createImage("/l/" + imageIndex++ + ".png");
            } catch (Exception e) {
            }

            if (image != null) {
                repaint();
                serviceRepaints();

                // tick is reset only after a successful load. A missing image after the first
                // therefore waits just one 100 ms step, because tick is still above 8 from the
                // previous image.
                tick = 0;
            }
            // show each image for about 0.9 s unless skipped by a key or pointer press
            do {
                sleepMillis(100);

                synchronized (this) {
                    tick += 1;
                }
            } while (tick <= 8);

            image = null;
        } while (imageIndex < 4);
    }
}
