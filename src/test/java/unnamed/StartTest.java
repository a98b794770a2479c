/*
 * Runs the start-up sequence through the Game test helpers. A splash thread runs to completion
 * while a key skips each image. Then the loading state is stepped frame by frame, with pixels
 * sampled to follow the progress bar, until the main menu is reached.
 */
package unnamed;

import static org.junit.Assert.*;

import blade.Blade;
import org.junit.Test;

/** Job 1: the splash images, the loading screen and its bar, then the main menu. */
public class StartTest {

    @Test
    public void splashShowsEachImageAndAKeySkipsIt() throws Exception {
        Game.start();
        SplashCanvas splash = new SplashCanvas();
        Thread t = new Thread(splash);
        t.start();
        int shown = 0;
        // Polls the running thread every 5 ms and presses fire once each time imageIndex moves
        // past the last image seen, so each image is skipped exactly once; the thread ending after
        // four presses proves there are four images.
        while (t.isAlive()) {
            if (splash.image != null && splash.imageIndex > shown) {
                shown = splash.imageIndex;
                splash.keyPressed(Game.fire);
            }
            Thread.sleep(5);
        }
        assertEquals(4, shown);
        splash.tick = 0;
        splash.pointerPressed(1, 1);
        assertTrue(splash.tick > 8);
    }

    @Test
    public void loadingShowsTheSplashAndAGrowingBarThenTheMainMenu() throws Exception {
        Game.start();
        Blade.initResources();
        // Clearing image 3 forces the loader to load it again, which the assertion after the loop
        // checks.
        Blade.images[3] = null;
        Blade.state = 4;
        Game.frame();
        assertEquals(Game.rgb(120, 160), 0x5a1414);
        Game.frames(8);
        int bar = Game.rgb(60, 310);
        // The sampled bar colour at x 60 must differ from the pixel at x 228, so the bar has
        // started but not yet filled.
        assertTrue(bar != Game.rgb(228, 310));
        int width = barWidth(bar);
        Game.frames(8);
        assertTrue(barWidth(bar) > width + 40);
        // The 100-frame cap makes a stalled loader fail the assertions instead of hanging the
        // test.
        for (int i = 0; i < 100 && Blade.state == 4; i++) {
            Game.frame();
        }
        assertEquals(256, Blade.loadProgress);
        assertNotNull(Blade.images[3]);
        assertEquals(ScreenManager.SCR_MENU, ScreenManager.state);
        assertSame(StringTable.textStrings, Blade.texts);

        Blade.initResources();
        // A second load with no splash image must still reach full progress.
        Blade.splashImage = null;
        Blade.state = 4;
        for (int i = 0; i < 100 && Blade.state == 4; i++) {
            Game.frame();
        }
        assertEquals(256, Blade.loadProgress);
    }

    /**
     * Returns the first x from 60 whose pixel on row 310 differs from colour, capped at 240: a bar
     * ending at x 130 gives 130, not a width of 70.
     */
    static int barWidth(int colour) {
        int x = 60;
        while (x < 240 && Game.rgb(x, 310) == colour) {
            x++;
        }
        return x;
    }
}
