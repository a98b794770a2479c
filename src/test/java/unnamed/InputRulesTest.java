/*
 * Checks the key state GameCanvas builds. keyPressed and keyReleased edit the raw keyMask. Each
 * updateInput call turns that mask into Blade.keysPressed, set only on the update where a key goes
 * down, and Blade.keysHeld, kept while the key stays down. The tests call updateInput directly, so
 * each call is exactly one step.
 */
package unnamed;

import static org.junit.Assert.*;

import blade.Blade;
import org.junit.Test;

/** Key state as GameCanvas hands it to Blade, and the cheat code matching that rests on it. */
public class InputRulesTest {

    static GameCanvas canvas() {
        return Blade.gameCanvas;
    }

    @Test
    public void pressedHoldsOneFrameHeldStaysAndOppositesClear() throws Exception {
        Game.mainMenu();
        canvas().keyPressed(Game.right);
        canvas().updateInput();
        // Right gives bit 2; the 0xf mask keeps only the low four bits.
        assertEquals(2, Blade.keysPressed & 0xf);
        canvas().updateInput();
        assertEquals(0, Blade.keysPressed);
        assertEquals(2, Blade.keysHeld);
        // Pressing left while right is down leaves only left's bit 1, because opposite directions
        // clear each other.
        canvas().keyPressed(Game.left);
        assertEquals(1, canvas().keyMask);
        canvas().keyReleased(Game.left);

        // Digit 6 sets selectedDigit to 6 for one update only, and selectedAction to 2, the value
        // right gives, until the key is released.
        canvas().keyPressed('6');
        canvas().updateInput();
        assertEquals(6, Blade.selectedDigit);
        assertEquals(2, Blade.selectedAction);
        canvas().updateInput();
        assertEquals(-1, Blade.selectedDigit);
        canvas().keyReleased('6');
        canvas().updateInput();
        assertEquals(-1, Blade.selectedAction);
        assertEquals(0, Blade.keysHeld);
    }

    @Test
    public void theSameKeysPressedAgainQuicklyMakeADoublePress() throws Exception {
        Game.mainMenu();
        canvas().keyPressed(Game.down);
        canvas().updateInput();
        canvas().keyReleased(Game.down);
        canvas().updateInput();
        // The same key again just after release adds bit 0x1000000 to down's bit 8. The bit stays
        // in keysHeld and is dropped once another key joins.
        canvas().keyPressed(Game.down);
        canvas().updateInput();
        assertEquals(0x1000008, Blade.keysPressed);
        canvas().updateInput();
        assertEquals(0x1000008, Blade.keysHeld);
        canvas().keyPressed(Game.right);
        canvas().updateInput();
        assertEquals(0, Blade.keysHeld & 0x1000000);
        canvas().resetKeys();
        canvas().updateInput();

        // Up followed by left is not a double press; only a repeat of the same keys counts.
        canvas().keyPressed(Game.up);
        canvas().updateInput();
        canvas().keyReleased(Game.up);
        canvas().updateInput();
        canvas().keyPressed(Game.left);
        canvas().updateInput();
        assertEquals(0, Blade.keysPressed & 0x1000000);
        canvas().resetKeys();
    }

    @Test
    public void cheatCodesMatchTheLastSixDigitsOnScreensOnly() throws Exception {
        // Only the last six digits typed are matched: 23328 alone sets nothing, the 4 completes
        // 233284, earlier digits are ignored, and a wrong last digit fails. During play (state 6)
        // even a valid code does nothing.
        Game.mainMenu();
        Game.type("23328");
        assertEquals(0, Blade.unlockedFlags);
        Game.type("4");
        assertEquals(1, Blade.unlockedFlags);
        Game.mainMenu();
        Game.type("1234233284");
        assertEquals(1, Blade.unlockedFlags);
        Game.mainMenu();
        Game.type("233285");
        assertEquals(0, Blade.unlockedFlags);

        Game.play(0);
        Game.type("224273");
        assertEquals(0, Blade.unlockedFlags);
    }
}
