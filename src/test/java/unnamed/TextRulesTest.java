/*
 * Tests the text and storage rules through static state on ScreenManager, Level and Blade. It
 * covers wrapped-line counts, scroll stepping and clamping, dialog page timing and the weapon bits
 * that messages unlock. It also covers reading a short saved record and how far one missing image
 * advances loading. Each test puts the needed fields in place itself and then calls one or two
 * methods.
 */
package unnamed;

import static org.junit.Assert.*;

import blade.Blade;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Text wrapping and scrolling, message pages, the saved record and the loading progress. */
public class TextRulesTest {

    @Test
    public void wrappingBreaksAtBackslashesAndAtTheWidth() throws Exception {
        Game.start();
        ScreenManager.front = Game.g;
        javax.microedition.lcdui.Font f = Ui.smallFont;
        // The Java literal is ab\cd, and the backslash forces a break, giving two lines; the sixth
        // argument caps the count, as the call with 2 shows.
        assertEquals(2, ScreenManager.drawWrappedText("ab\\cd", f, 0, 0, 200, 999, 0, 10, 0, false));
        // The literal is \\x, so two forced breaks give three lines, the first two empty.
        assertEquals(3, ScreenManager.drawWrappedText("\\\\x", f, 0, 0, 200, 999, 0, 10, 1, true));
        String longLine = "word word word word word word word word word word word word";
        int lines = ScreenManager.drawWrappedText(longLine, f, 0, 0, 100, 999, 0, 10, 2, false);
        assertTrue(lines > 2);
        assertEquals(2, ScreenManager.drawWrappedText(longLine, f, 0, 0, 100, 2, 0, 10, 0, false));
    }

    @Test
    public void scrollStepsThreeQuartersOfAPageWithinTheLimit() throws Exception {
        Game.mainMenu();
        ScreenManager.scrollOffset = 0;
        ScreenManager.scrollLimit = 100;
        Blade.keysHeld = 8;
        Blade.keysPressed = 0;
        // With the held bit 8, offset rises by 30, three quarters of the page height of 40. Five
        // more steps would reach 180 but clamp at the limit of 100.
        ScreenManager.checkScrollKeys(40);
        assertEquals(30, ScreenManager.scrollOffset);
        for (int i = 0; i < 5; i++) {
            ScreenManager.checkScrollKeys(40);
        }
        assertEquals(100, ScreenManager.scrollOffset);
        Blade.keysHeld = 4;
        // Held bit 4 alone leaves the offset at 100. Only with the pressed bit 4 set does it fall
        // by 30 to 70.
        ScreenManager.checkScrollKeys(40);
        assertEquals(100, ScreenManager.scrollOffset);
        Blade.keysPressed = 4;
        ScreenManager.checkScrollKeys(40);
        assertEquals(70, ScreenManager.scrollOffset);
        ScreenManager.scrollLimit = -50;
        // A negative limit clamps the offset to 0 instead of letting it go below zero.
        ScreenManager.checkScrollKeys(40);
        assertEquals(0, ScreenManager.scrollOffset);
        // Clears the key state so the keys do not stay held in later tests.
        Blade.keysHeld = Blade.keysPressed = 0;
    }

    @Test
    public void pagesTurnOnlyHalfASecondApartAndFourMessagesUnlockWeapons() throws Exception {
        int[] messages = {36, 45, 48, 54};
        int[] bits = {2, 4, 8, 16};
        for (int i = 0; i < 4; i++) {
            Game.play(0);
            Level.dialogVisible = true;
            Level.messageIndex = messages[i];
            Level.messagePage = 0;
            // A dialog timer a minute ahead must block the page turn, and a timer of zero must
            // allow it.
            Level.dialogTimer = System.currentTimeMillis() + 60000;
            Game.press(Game.fire);
            assertEquals(0, Level.messagePage);
            assertEquals(1, Level.weaponMask);
            Level.dialogTimer = 0;
            Game.press(Game.fire);
            assertEquals(1, Level.messagePage);
            // Each of the four message indexes adds its own bit to weaponMask when its first page
            // is turned, on top of the 1 the level starts with.
            assertEquals(1 | bits[i], Level.weaponMask);
        }
        Level.dialogVisible = false;
    }

    @Test
    public void aShortRecordKeepsWhatWasReadAndASaveOverwritesIt() throws Exception {
        Game.start();
        RecordStore store = RecordStore.openRecordStore("btdata", true);
        byte[] four = {0, 0, 0, 7};
        if (store.getNumRecords() > 0) {
            // Writes a four-byte record, shorter than a full save.
            store.setRecord(1, four, 0, 4);
        } else {
            store.addRecord(four, 0, 4);
        }
        store.closeRecordStore();
        Blade.savedData[0] = 1;
        Blade.savedData[1] = 9;
        Blade.loadRecords();
        assertEquals(7, Blade.savedData[0]);
        // Slot 0 takes the 7 from the short record, and slot 1 keeps the 9 set before the read.
        assertEquals(9, Blade.savedData[1]);
        Blade.saveRecords();
        store = RecordStore.openRecordStore("btdata", false);
        assertEquals(1, store.getNumRecords());
        // A save replaces the short record with a single eight-byte one rather than adding a
        // second.
        assertEquals(8, store.getRecord(1).length);
        store.closeRecordStore();
        Blade.savedData[1] = -1;
    }

    @Test
    public void aMissingImageStillCountsTowardTheProgress() throws Exception {
        Game.start();
        String path = Blade.resourcePaths[3];
        Blade.initResources();
        Blade.loadStage = 2;
        try {
            Blade.resourcePaths[3] = "/res/none.png";
            // A missing image still adds 256 / 23, which is 11 under integer division, and leaves
            // its slot null.
            assertEquals(256 / 23, Blade.loadNextImage());
            assertNull(Blade.images[3]);
        } finally {
            // Restores the path even when an assertion fails, so the other tests keep the real
            // image.
            Blade.resourcePaths[3] = path;
        }
        for (int i = 1; i < 11; i++) {
            Blade.updateLoading();
        }
        // Ten more calls keep loading in stage 2, and the eleventh moves it to stage 3.
        assertEquals(2, Blade.loadStage);
        Blade.updateLoading();
        assertEquals(3, Blade.loadStage);
        while (Blade.loadIndex < 23) {
            Blade.updateLoading();
        }
        assertEquals(5, Blade.state);
        // Reloads image 3 from the real path after the failed load in this test.
        Blade.images[3] = javax.microedition.lcdui.Image.createImage(path);
    }
}
