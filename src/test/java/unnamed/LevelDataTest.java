package unnamed;

import static org.junit.Assert.*;

import blade.Blade;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The shipped levels: each one walked with the arrow keys from its start, key by key, to its exit. */
public class LevelDataTest {

    static int coord(boolean horizontal) {
        return Level.entities[0][horizontal ? Level.VEC_POSITION_X : Level.VEC_POSITION_Y] >> 8;
    }

    static void walk(boolean horizontal, int target) {
        for (int n = 0; n < 400 && Blade.state == 6; n++) {
            if (Level.dialogVisible) {
                Level.dialogTimer = 0;
                Game.press(Game.fire);
                continue;
            }
            int d = target - coord(horizontal);
            if (Math.abs(d) <= 6) {
                break;
            }
            int key = horizontal ? (d > 0 ? Game.right : Game.left) : (d > 0 ? Game.down : Game.up);
            Blade.gameCanvas.keyPressed(key);
            Game.frame();
            if (Math.abs(d) <= 40) {
                Blade.gameCanvas.keyReleased(key);
            }
        }
        Blade.gameCanvas.resetKeys();
        Game.frames(3);
    }

    /** The next key's or else the exit's position, from the active and dormant lists. */
    static int[] target() {
        List<Integer> live = new ArrayList<Integer>();
        for (int i = Level.activeHead; i != -1; i = Level.entities[i][Level.VEC_NEXT]) {
            live.add(i);
        }
        for (int i = Level.dormantHead; i != -1; i = Level.entities[i][Level.VEC_NEXT]) {
            live.add(i);
        }
        int[] exit = null;
        for (int i : live) {
            int[] e = Level.entities[i];
            boolean key = (e[Level.VEC_TYPE] == 14 || e[Level.VEC_TYPE] == 15) && e[Level.VEC_PARAM] == Level.keyCount;
            if (key) {
                return new int[]{e[Level.VEC_POSITION_X] >> 8, e[Level.VEC_POSITION_Y] >> 8};
            }
            if (e[Level.VEC_TYPE] == 16) {
                exit = new int[]{e[Level.VEC_POSITION_X] >> 8, e[Level.VEC_POSITION_Y] >> 8};
            }
        }
        return exit;
    }

    @Test
    public void everyLevelCanBeWalkedFromItsStartThroughItsKeysToItsExit() throws Exception {
        for (int level = 0; level < 6; level++) {
            Game.play(level);
            // no damage and enemies removed on contact, so the walk meets no fight
            Blade.unlockedFlags = 4 | 8;
            // even levels split the map into north and south rooms, odd ones into west and east
            boolean eastWest = (level & 1) == 1;
            for (int step = 0; step < 8 && Blade.state == 6; step++) {
                int[] t = target();
                if ((eastWest ? t[0] : t[1]) > 640 && coord(eastWest) < 640) {
                    walk(!eastWest, 640);
                    walk(eastWest, 740);
                }
                walk(!eastWest, eastWest ? t[1] : t[0]);
                walk(eastWest, eastWest ? t[0] : t[1]);
            }
            assertEquals("level " + level, 5, Blade.state);
            assertEquals(level == 5 ? ScreenManager.SCR_INTRO_TXT : ScreenManager.SCR_LEVEL_INFO, ScreenManager.state);
        }
    }
}
