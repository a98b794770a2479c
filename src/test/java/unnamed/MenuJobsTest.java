/*
 * Walks the menu screens with Game.press, choose and hold, then reads ScreenManager's state,
 * selection and scroll fields. A screen change slides: scrollTrans is positive while the old
 * screen leaves, the state switches, and then scrollTrans turns negative while the new screen
 * enters. That is why choose settles on both sides of its key. In the menus the raw key -6 selects
 * and -7 goes back.
 */
package unnamed;

import static org.junit.Assert.*;

import blade.Blade;
import org.junit.Test;

/** Jobs 2, 12, 13, 14, 15 and 16: the main menu and the screens it opens. */
public class MenuJobsTest {

    @Test
    public void mainMenuMovesWrapsAndSlidesToTheChosenScreen() throws Exception {
        Game.mainMenu();
        assertEquals(4, ScreenManager.itemNum);
        assertEquals(Blade.texts[70], ScreenManager.menuStrings[0]);
        assertEquals(Blade.texts[0], Blade.gameCanvas.line1);
        // Up from item 0 wraps to item 3, and key '8' moves down, wrapping 3 back to 0.
        Game.press(Game.up);
        assertEquals(3, ScreenManager.selectedItem);
        Game.press('8');
        assertEquals(0, ScreenManager.selectedItem);
        Game.press('8');
        // Three frames after -6 on item 1 the state is already the help menu, with the slide-in
        // under way.
        Game.press(-6);
        assertTrue(ScreenManager.scrollTrans > 0);
        Game.frames(3);
        assertEquals(ScreenManager.SCR_HELP_MENU, ScreenManager.state);
        assertTrue(ScreenManager.scrollTrans < 0);
    }

    @Test
    public void helpTextsScrollAndBackReturnsToTheOpeningMenu() throws Exception {
        Game.mainMenu();
        Game.press(Game.down);
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_HELP_MENU, ScreenManager.state);
        assertEquals(Blade.texts[67], ScreenManager.menuStrings[0]);
        Game.press(Game.down);
        Game.choose(Game.fire);
        // Help texts are numbered from SCR_HELP_TXT by item, so item 1 opens SCR_HELP_TXT + 1.
        // Fire on a text goes back to the help menu.
        assertEquals(ScreenManager.SCR_HELP_TXT + 1, ScreenManager.state);
        Game.choose(Game.fire);
        Game.press(Game.up);
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_HELP_TXT, ScreenManager.state);
        assertTrue(ScreenManager.scrollLimit > 0);
        // One held frame of down scrolls the text forward, and one press of up brings it back to
        // 0.
        Game.hold(Game.down, 1);
        assertTrue(ScreenManager.scrollOffset > 0);
        Game.press(Game.up);
        assertEquals(0, ScreenManager.scrollOffset);
        Game.choose(Game.fire);
        // -7 returns to the main menu with item 1, the one help was opened from, still selected.
        Game.choose(-7);
        assertEquals(ScreenManager.SCR_MENU, ScreenManager.state);
        assertEquals(1, ScreenManager.selectedItem);

        // Help reached from the in-game menu returns to that menu, not to the main one.
        Game.play(0);
        Game.press(-7);
        Game.press(Game.down);
        Game.choose(Game.fire);
        Game.choose(-7);
        assertEquals(ScreenManager.SCR_IN_GAME_MENU, ScreenManager.state);
    }

    @Test
    public void creditsScrollToTheEndOrStopOnFire() throws Exception {
        Game.mainMenu();
        Game.press(Game.down);
        Game.press(Game.down);
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_CREDITS, ScreenManager.state);
        int offset = ScreenManager.scrollOffset;
        // Credits advance scrollOffset by 6 over three frames. Fire ends them on item 2. Left
        // alone they run for more than 100 frames and then return by themselves.
        Game.frames(3);
        assertEquals(offset + 6, ScreenManager.scrollOffset);
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_MENU, ScreenManager.state);
        assertEquals(2, ScreenManager.selectedItem);

        Game.choose(Game.fire);
        int n = 0;
        while (ScreenManager.state == ScreenManager.SCR_CREDITS && n++ < 1000) {
            Game.frame();
        }
        assertEquals(ScreenManager.SCR_MENU, ScreenManager.state);
        assertTrue(n > 100);
    }

    @Test
    public void exitAsksFirstAndYesEndsTheMidlet() throws Exception {
        Game.mainMenu();
        Game.press(Game.up);
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_CONFIRM_EXIT, ScreenManager.state);
        // The confirm screen opens on its first item, which cancels; down then fire quits.
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_MENU, ScreenManager.state);

        Game.press(Game.up);
        Game.choose(Game.fire);
        Game.press(Game.down);
        GameCanvas canvas = Blade.gameCanvas;
        try {
            Game.press(Game.fire);
            for (int i = 0; i < 8 && !Blade.exiting; i++) {
                Game.frame();
            }
            // Within eight frames exiting is set and gameCanvas is nulled. The finally block
            // restores both, because Game.start launches the MIDlet once for every test in the
            // JVM.
            assertTrue(Blade.exiting);
            assertNull(Blade.gameCanvas);
        } finally {
            Blade.gameCanvas = canvas;
            Blade.exiting = false;
        }
    }

    @Test
    public void savedLevelIsOfferedAsContinue() throws Exception {
        Game.mainMenu();
        // saveRecords then loadRecords round-trips level 3 through the record store.
        Blade.savedData[1] = 3;
        Blade.saveRecords();
        Blade.savedData[1] = -1;
        Blade.loadRecords();
        assertEquals(3, Blade.savedData[1]);
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_SAVE_MENU, ScreenManager.state);
        // With a save present, the main menu's first item opens the save menu, whose second entry,
        // text 71, continues at level 3.
        assertEquals(Blade.texts[71], ScreenManager.menuStrings[1]);
        Game.press(Game.down);
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_LEVEL_INFO, ScreenManager.state);
        Game.press(Game.fire);
        assertEquals(6, Blade.state);
        assertEquals(3, Level.levelIndex);

        Game.mainMenu();
        Blade.savedData[1] = 3;
        Game.choose(Game.fire);
        // The save menu's first entry still starts at level 0.
        Game.press(Game.fire);
        assertEquals(0, Level.levelIndex);
    }

    @Test
    public void cheatCodesSetTheirBitsAndShowTheHint() throws Exception {
        Game.mainMenu();
        // Each code, typed on a fresh main menu, sets only its own bit, 1 << i.
        String[] codes = {"233284", "866533", "224273", "264827", "477477"};
        for (int i = 0; i < codes.length; i++) {
            Game.mainMenu();
            Game.type(codes[i]);
            assertEquals(codes[i], 1 << i, Blade.unlockedFlags);
        }
        Blade.unlockedFlags = 2 | 16;
        Level.levelIndex = 0;
        Level.loadLevel();
        Blade.state = 6;
        // Loading level 0 with bits 2 and 16 set gives weaponMask 31. After one frame, a white
        // pixel in row 8 between x 60 and 117 marks the overlay.
        assertEquals(31, Level.weaponMask);
        Game.frame();
        boolean overlay = false;
        for (int x = 60; x < 118; x++) {
            overlay |= Game.rgb(x, 8) == 0xffffff;
        }
        assertTrue(overlay);
        Game.mainMenu();
        Game.press(Game.down);
        Game.choose(Game.fire);
        Game.choose(Game.fire);
        // Typed on a help text screen, the leading 1 is dropped and bit 1 is set. A white hint is
        // then drawn on the row half a small-font height above a 2 pixel bottom margin.
        Game.type("1233284");
        assertEquals(1, Blade.unlockedFlags);
        boolean hint = false;
        for (int x = 60; x < 180; x++) {
            hint |= Game.rgb(x, 320 - 2 - Ui.smallFont.getHeight() / 2) == 0xffffff;
        }
        assertTrue(hint);
    }
}
