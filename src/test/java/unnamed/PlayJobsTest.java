/*
 * Plays the game's jobs end to end on the shared headless MIDlet: starting a level from the menu,
 * moving, fighting with each weapon, doors, keys and their messages, pickups, exits, death and the
 * in-game menu. Most tests begin with Game.play, which resets the menu, clears the cheats and
 * loads a level in Blade.state 6, the playing state. State 5 is the state in which ScreenManager's
 * screens run. The checks read Level's static fields and arrays. A few read pixels from the
 * painted 240 by 320 screen through Game.rgb, or from Level.scratchImage.
 */
package unnamed;

import static org.junit.Assert.*;

import blade.Blade;
import org.junit.Test;

/** Jobs 3 to 11 and 17: from a new game through play, fights, doors, keys, exits and death. */
public class PlayJobsTest {

    @Test
    public void newGameShowsLevelOneInfoThenPlays() throws Exception {
        Game.mainMenu();
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_LEVEL_INFO, ScreenManager.state);
        assertTrue(ScreenManager.scrollLimit > 0);
        Game.hold(Game.down, 1);
        assertTrue(ScreenManager.scrollOffset > 0);
        Game.press(Game.up);
        assertEquals(0, ScreenManager.scrollOffset);
        // X is zeroed first, so the 112 pixels found afterwards (112<<8 = 28672) must have been
        // set when play started.
        Game.player()[Level.VEC_POSITION_X] = 0;
        Game.press(Game.fire);
        assertEquals(6, Blade.state);
        assertTrue(Blade.initialized);
        assertEquals(0, Level.levelIndex);
        assertEquals(1, Game.player()[Level.VEC_TYPE]);
        assertEquals(112 << 8, Game.player()[Level.VEC_POSITION_X]);
    }

    @Test
    public void playerWalksTurnsAndTheCameraAndWallsFollow() throws Exception {
        Game.play(0);
        Game.put(300, 300);
        Game.frames(10);
        int x = Game.player()[Level.VEC_POSITION_X], camX = Level.CAM_X;
        // Eight frames of right must move the player more than 40 pixels, over 5 a frame, and turn
        // it to facing 2. The camera follows, and down gives facing 4.
        Game.hold(Game.right, 8);
        assertEquals(2, Game.player()[Level.VEC_FACING]);
        assertTrue(Game.player()[Level.VEC_POSITION_X] > x + (40 << 8));
        assertTrue(Level.CAM_X > camX);
        int y = Game.player()[Level.VEC_POSITION_Y];
        Game.hold(Game.down, 8);
        assertEquals(4, Game.player()[Level.VEC_FACING]);
        assertTrue(Game.player()[Level.VEC_POSITION_Y] > y);

        // Beside the map's left edge the screen column at x 1 is black. scratchImage holds exact
        // colours at the two points read, and indoorsMask bit 4 is clear at this spot.
        Game.put(60, 200);
        Game.frames(12);
        assertEquals(0, Game.rgb(1, 200));
        assertTrue(Game.rgb(120, 200) != 0);
        int[] p = new int[1];
        Level.scratchImage.getRGB(p, 0, 1, 5, 30, 1, 1);
        assertEquals(0x3000, p[0] & 0xffffff);
        assertEquals(0, Level.indoorsMask & 4);
        Level.scratchImage.getRGB(p, 0, 1, 5, 5, 1, 1);
        assertEquals(0x8000, p[0] & 0xffffff);
    }

    @Test
    public void staffComboKillsAnEnemyAndItIsReleased() throws Exception {
        Game.play(0);
        Game.clearEnemies();
        Game.put(300, 300);
        Game.player()[Level.VEC_FACING] = 4;
        // The foe stands 30 pixels below the down-facing player.
        int e = Game.spawn(3, 300, 330, 0, 14);
        for (int hit = 1; hit <= 3; hit++) {
            // Before each press the player and foe are put back and the knock is zeroed, so every
            // blow meets the foe in reach.
            Game.put(300, 300);
            Level.entities[e][Level.VEC_POSITION_X] = 300 << 8;
            Level.entities[e][Level.VEC_POSITION_Y] = 330 << 8;
            Level.entities[e][Level.VEC_KNOCK_X] = Level.entities[e][Level.VEC_KNOCK_Y] = 0;
            Blade.gameCanvas.keyPressed(Game.fire);
            Game.frame();
            Blade.gameCanvas.keyReleased(Game.fire);
            // The first two blows leave the player in state 3 and the third in state 8. The foe is
            // then in state 17, and eight frames later its slot heads the free list.
            assertEquals(hit == 3 ? 8 : 3, Game.player()[Level.VEC_STATE]);
            Game.frames(9);
        }
        assertEquals(17, Level.entities[e][Level.VEC_STATE]);
        Game.frames(8);
        assertEquals(Level.freeHead, e);
    }

    @Test
    public void otherWeaponsCycleAndHitWhatTheyAreMeantFor() throws Exception {
        Game.play(0);
        // -6 steps only through unlocked weapons: with the starting mask it stays on 0, and with
        // mask 31 it steps to 1, 2 and then 3.
        Game.press(-6);
        assertEquals(0, Level.weaponType);
        Level.weaponMask = 31;
        Game.clearEnemies();
        Game.put(300, 300);
        Game.player()[Level.VEC_FACING] = 4;
        int e = Game.spawn(5, 300, 340, 0, 14);
        Game.press(-6);
        assertEquals(1, Level.weaponType);
        // Weapon 1 held for 14 frames puts the player in state 4 and kills the type 5 foe.
        Game.hold(Game.fire, 14);
        assertEquals(4, Game.player()[Level.VEC_STATE]);
        assertEquals(17, Level.entities[e][Level.VEC_STATE]);
        Game.frames(8);

        e = Game.spawn(6, 300, 340, 0, 14);
        Game.put(300, 300);
        Game.press(-6);
        assertEquals(2, Level.weaponType);
        Game.press(Game.fire);
        Game.frames(5);
        // Type 6 starts with 5120 health, and one blow of weapon 2 removes 2560, half of it.
        assertEquals(5120 - 2560, Level.entities[e][Level.VEC_HP]);
        Level.entities[e][Level.VEC_FLAGS] |= Level.SPRITE_RELEASE;

        Game.put(300, 300);
        Game.press(-6);
        assertEquals(3, Level.weaponType);
        Game.press(Game.fire);
        Game.frames(2);
        assertEquals(1, Level.statusFlags & 1);
        // The projectile is a type 2 entity placed at the head of the active list. Status bit 1
        // stays set while it flies and clears within 60 frames.
        int ball = Level.activeHead;
        assertEquals(2, Level.entities[ball][Level.VEC_TYPE]);
        for (int i = 0; i < 60 && (Level.statusFlags & 1) != 0; i++) {
            Game.frame();
        }
        assertEquals(0, Level.statusFlags & 1);
        assertTrue(Level.entities[ball][Level.VEC_TIMER] < 50);

        Game.press(-6);
        e = Game.spawn(7, 300, 330, 4, 14);
        Game.put(300, 300);
        // Two quick presses of down are the double press checked in InputRulesTest. After one more
        // weapon step they put the player in state 7, which kills the type 7 foe in three frames.
        Game.press(Game.down);
        Game.press(Game.down);
        assertEquals(7, Game.player()[Level.VEC_STATE]);
        Game.frames(3);
        assertEquals(17, Level.entities[e][Level.VEC_STATE]);
    }

    @Test
    public void doorOpensWithEnoughKeysOnlyAndClosesAgain() throws Exception {
        Game.play(3);
        // Level 3's door needs one key; its entry in requiredKeys is at 3 << 4 = 48.
        assertEquals(1, Level.requiredKeys[(3 << 4)]);
        Game.put(585, 656);
        // With no keys, walking right into the door paints the exact colour tested at row 14 and
        // leaves the door closed.
        Game.hold(Game.right, 3);
        assertEquals(0xff5000, Game.rgb(Level.HALF_WIDTH - 11 + 10, 14));
        assertEquals(Level.DOOR_CLOSED, Level.doors[0][Level.DOOR_STATE]);

        Level.keyCount = 1;
        // With one key it opens, sets indoorsMask bit 4 and lets the player pass x 640.
        Game.hold(Game.right, 14);
        assertEquals(Level.DOOR_OPEN, Level.doors[0][Level.DOOR_STATE]);
        assertTrue((Level.indoorsMask & 4) != 0);
        Game.hold(Game.right, 6);
        assertTrue(Game.player()[Level.VEC_POSITION_X] > 640 << 8);
        // Sixty frames later it has closed again. Tile row 20, column 19 covers pixels 640 to 671
        // down and 608 to 639 across, and it is solid again.
        Game.frames(60);
        assertEquals(Level.DOOR_CLOSED, Level.doors[0][Level.DOOR_STATE]);
        assertTrue(Level.levelCollMap[20][19]);
    }

    @Test
    public void enemyInTheRoomLocksTheDoorUntilItIsGone() throws Exception {
        Game.play(4);
        // In level 4, while the room's enemies live, status bit 2 is set and the door stays
        // closed. Once they are cleared it no longer reads closed.
        Game.put(656, 530);
        Game.frames(12);
        Game.hold(Game.down, 8);
        assertEquals(2, Level.statusFlags & 2);
        assertEquals(Level.DOOR_CLOSED, Level.doors[0][Level.DOOR_STATE]);
        Game.clearEnemies();
        Game.frames(8);
        Game.hold(Game.down, 4);
        assertTrue(Level.doors[0][Level.DOOR_STATE] != Level.DOOR_CLOSED);
    }

    @Test
    public void keysOpenTheirMessagePagesInOrderAndUnlockWeapons() throws Exception {
        Game.play(2);
        // 336,480 holds no key, while the key at 976,256 opens message 42 and raises keyCount to
        // 1.
        Game.put(336, 480);
        Game.frame();
        assertFalse(Level.dialogVisible);
        Game.put(976, 256);
        Game.frame();
        assertTrue(Level.dialogVisible);
        assertEquals(42, Level.messageIndex);
        assertEquals(1, Level.keyCount);
        Level.dialogTimer = 0;
        // Fire turns the dialog to page 1, and '5' closes it.
        Game.press(Game.fire);
        assertTrue(Level.dialogVisible);
        assertEquals(1, Level.messagePage);
        Level.dialogTimer = 0;
        Game.press('5');
        assertFalse(Level.dialogVisible);

        Game.play(1);
        // Level 1's key at 320,976 shows message 36. Closing it with -7 adds weapon bit 2, making
        // mask 3, and shows a scrollable page with white text near the bottom.
        Game.put(320, 976);
        Game.frame();
        assertEquals(36, Level.messageIndex);
        Level.dialogTimer = 0;
        Game.press(-7);
        assertEquals(3, Level.weaponMask);
        assertTrue(ScreenManager.scrollLimit > 0);
        assertEquals(0xffffff, Game.rgb(Level.HALF_WIDTH, Level.HEIGHT - 10));
        Game.hold(Game.down, 1);
        assertTrue(ScreenManager.scrollOffset > 0);
    }

    @Test
    public void healthPickupHealsUpToTheMaximumAndGoes() throws Exception {
        Game.play(0);
        // 30000 health is raised to the player maximum, entityHealth[1], and no higher. One frame
        // later no type 10 entity is left in the active list.
        Game.player()[Level.VEC_HP] = 30000;
        Game.put(200, 112);
        Game.frame();
        assertEquals(Level.entityHealth[1], Game.player()[Level.VEC_HP]);
        Game.frame();
        for (int i = Level.activeHead; i != -1; i = Level.entities[i][Level.VEC_NEXT]) {
            assertTrue(Level.entities[i][Level.VEC_TYPE] != 10);
        }
    }

    @Test
    public void exitWithAllKeysSavesAndShowsTheNextLevelAndTheEnd() throws Exception {
        Game.play(0);
        // The exit at 976,1040 ignores a player with no keys.
        Game.put(976, 1040);
        Game.frame();
        assertEquals(6, Blade.state);
        Level.keyCount = 1;
        // With one key, the next frame leaves play for level 1's info screen. Clearing
        // savedData[1] and reloading it from the record store shows level 1 was saved.
        Game.frame();
        assertEquals(5, Blade.state);
        assertEquals(ScreenManager.SCR_LEVEL_INFO, ScreenManager.state);
        assertEquals(1, Level.levelIndex);
        Blade.savedData[1] = -1;
        Blade.loadRecords();
        assertEquals(1, Blade.savedData[1]);
        Game.choose(Game.fire);
        Game.press(Game.fire);
        assertEquals(6, Blade.state);
        assertEquals(1, Level.levelIndex);

        // Level 5's exit goes to the intro text instead and clears initialized. Fire and four
        // frames bring back the main menu.
        Game.play(5);
        Level.keyCount = 1;
        Game.put(1136, 1040);
        Game.frame();
        assertEquals(ScreenManager.SCR_INTRO_TXT, ScreenManager.state);
        assertFalse(Blade.initialized);
        Game.choose(Game.fire);
        Game.frames(4);
        assertEquals(ScreenManager.SCR_MENU, ScreenManager.state);
    }

    @Test
    public void deathShowsGameOverThenTheMainMenu() throws Exception {
        Game.play(0);
        // Damage equal to the remaining health puts the player in state 9. Twenty-one frames later
        // comes SCR_INTRO with the game uninitialized, and 34 more reach the main menu.
        Level.damageEntity(0, Game.player()[Level.VEC_HP], -1);
        assertEquals(9, Game.player()[Level.VEC_STATE]);
        Game.frames(21);
        assertEquals(ScreenManager.SCR_INTRO, ScreenManager.state);
        assertFalse(Blade.initialized);
        Game.frames(34);
        assertEquals(ScreenManager.SCR_MENU, ScreenManager.state);
    }

    @Test
    public void inGameMenuContinuesHelpsAndQuits() throws Exception {
        Game.play(0);
        // -7 in play opens the three-item in-game menu, and its first item resumes play with
        // soft-key text 66.
        Game.choose(-7);
        assertEquals(5, Blade.state);
        assertEquals(ScreenManager.SCR_IN_GAME_MENU, ScreenManager.state);
        assertEquals(3, ScreenManager.itemNum);
        Game.press(Game.fire);
        assertEquals(6, Blade.state);
        assertEquals(Blade.texts[66], Blade.gameCanvas.line1);
        // hideNotify drops to state 5, like opening the menu, and -7 resumes play.
        Blade.gameCanvas.hideNotify();
        assertEquals(5, Blade.state);
        Game.frames(4);
        Game.press(-7);
        assertEquals(6, Blade.state);
        ScreenManager.blade.pauseApp();
        Game.choose(Game.down);
        // Help opened from here goes back to the in-game menu. Quit asks first, its first item
        // cancels, and confirming returns to the main menu with initialized cleared.
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_HELP_MENU, ScreenManager.state);
        Game.choose(-7);
        Game.press(Game.down);
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_CONFIRM_QUIT, ScreenManager.state);
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_IN_GAME_MENU, ScreenManager.state);
        Game.press(Game.down);
        Game.press(Game.down);
        Game.choose(Game.fire);
        Game.press(Game.down);
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_MENU, ScreenManager.state);
        assertFalse(Blade.initialized);
    }

    @Test
    public void levelSelectLoadsTheTypedLevel() throws Exception {
        Game.mainMenu();
        // Code 233284 sets bit 1, which makes the level select screen reachable through the menu's
        // last item.
        Game.type("233284");
        Game.choose(Game.down);
        Game.choose(Game.fire);
        Game.press(Game.fire);
        Game.choose(-7);
        assertEquals(4, ScreenManager.itemNum);
        Game.press(Game.up);
        Game.choose(Game.fire);
        assertEquals(ScreenManager.SCR_SELECT_LEVEL, ScreenManager.state);
        // Fire on the level select screen starts level 0, while the digit '4' typed there loads
        // level 4 with a fresh type 1 player.
        Game.press(Game.fire);
        assertEquals(6, Blade.state);
        assertEquals(0, Level.levelIndex);
        Game.choose(-7);
        Game.press(Game.up);
        Game.choose(Game.fire);
        Game.press('4');
        assertEquals(6, Blade.state);
        assertEquals(4, Level.levelIndex);
        assertEquals(1, Game.player()[Level.VEC_TYPE]);
    }
}
