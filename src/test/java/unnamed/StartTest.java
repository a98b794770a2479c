package unnamed;

import static org.junit.Assert.*;

import blade.Blade;
import org.junit.Test;

public class StartTest {

    @Test
    public void startsThroughSplashAndLoadingToTheMainMenu() throws Exception {
        Game.start();
        assertEquals(5, Blade.state);
        assertEquals(ScreenManager.SCR_MENU, ScreenManager.state);
        assertSame(StringTable.textStrings, Blade.texts);
    }
}
