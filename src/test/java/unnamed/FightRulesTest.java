/*
 * Drives Level's damage and sight rules on the shared headless game. Each test restarts level 0
 * with Game.play, which also zeroes Blade.unlockedFlags. It then releases the level's own enemies
 * with clearEnemies and places the player and its foes with put and spawn. After that it either
 * calls Level methods directly or steps frames, and reads back rows of Level.entities. Positions
 * are kept in 1/256 pixel units, so the tests shift by 8 to move between pixels and stored values.
 */
package unnamed;

import static org.junit.Assert.*;

import blade.Blade;
import org.junit.Test;

/** Damage, death and the cheats on them, and what each enemy type does once it has seen the player. */
public class FightRulesTest {

    @Test
    public void damageKillsInvulnerabilityAndDyingBlockIt() throws Exception {
        Game.play(0);
        Game.clearEnemies();
        // Bit 4 is the no-damage cheat, so a 1000 blow leaves the player at the full health held
        // in entityHealth[1], the entry for the player's type 1.
        Blade.unlockedFlags = 4;
        Level.damageEntity(0, 1000, -1);
        assertEquals(Level.entityHealth[1], Game.player()[Level.VEC_HP]);
        Blade.unlockedFlags = 0;
        // With the cheat off, the whole 1000 is subtracted, with no scaling.
        Level.damageEntity(0, 1000, -1);
        assertEquals(Level.entityHealth[1] - 1000, Game.player()[Level.VEC_HP]);
        // 40000 is more than the health left, so the player enters state 9, and from then on
        // further blows change nothing.
        Level.damageEntity(0, 40000, -1);
        assertEquals(9, Game.player()[Level.VEC_STATE]);
        int hp = Game.player()[Level.VEC_HP];
        Level.damageEntity(0, 1000, -1);
        assertEquals(hp, Game.player()[Level.VEC_HP]);

        // Restart, because the player above is dying.
        Game.play(0);
        Game.clearEnemies();
        int thrown = Game.spawn(4, 300, 300, 0, 14);
        // The third argument matches a facing value, 2 being the one the player takes when walking
        // right. A blow that leaves the foe alive sets bit 0x40 of its flags.
        Level.damageEntity(thrown, 1000, 2);
        assertEquals(0x40, Level.entities[thrown][Level.VEC_FLAGS] & 0x40);
        // The finishing blow gives state 17, the ghost and rebound bits, and a knock of 512 along
        // X, which is 2 pixels in stored units.
        Level.damageEntity(thrown, 5000, 2);
        assertEquals(17, Level.entities[thrown][Level.VEC_STATE]);
        assertEquals(Level.SPRITE_GHOST | Level.SPRITE_REBOUND,
            Level.entities[thrown][Level.VEC_FLAGS] & (Level.SPRITE_GHOST | Level.SPRITE_REBOUND));
        assertEquals(512, Level.entities[thrown][Level.VEC_KNOCK_X]);
        int still = Game.spawn(4, 400, 300, 0, 14);
        // With -1 as the third argument the killed foe gets no knock.
        Level.damageEntity(still, 5000, -1);
        assertEquals(0, Level.entities[still][Level.VEC_KNOCK_X]);
        // An entity already marked for release takes no damage at all.
        Level.entities[still][Level.VEC_FLAGS] |= Level.SPRITE_RELEASE;
        hp = Level.entities[still][Level.VEC_HP];
        Level.damageEntity(still, 5000, -1);
        assertEquals(hp, Level.entities[still][Level.VEC_HP]);
    }

    /**
     * Both foes stand 80 pixels below the player. Only the one with facing 0 moves to state 16
     * within a frame. The one with facing 4, also 100 pixels to the side, stays in state 10.
     */
    @Test
    public void enemiesSeeOnlyWhatIsInFrontAndNear() throws Exception {
        Game.play(0);
        Game.clearEnemies();
        Game.put(300, 300);
        int facing = Game.spawn(3, 300, 380, 0, 10);
        int away = Game.spawn(3, 400, 380, 4, 10);
        Game.frame();
        assertEquals(16, Level.entities[facing][Level.VEC_STATE]);
        assertEquals(10, Level.entities[away][Level.VEC_STATE]);
    }

    /**
     * Each case puts the player at 600,300, spawns one foe at the given offset in state 16, then
     * counts frames.
     */
    @Test
    public void eachEnemyTypeHurtsThePlayerInItsOwnWay() throws Exception {
        // type, x and y of the enemy relative to the player, frames, the damage of one blow
        int[][] cases = {{3, 0, 62, 8, 64}, {4, 0, 62, 8, 256}, {5, 0, 40, 48, 512}, {6, 0, 40, 48, 1024},
            {7, 0, 40, 48, 2048}, {8, -150, 0, 40, 0}, {9, 0, -120, 40, 0}};
        for (int[] c : cases) {
            Game.play(0);
            Game.clearEnemies();
            Game.put(600, 300);
            Game.frame();
            int e = Game.spawn(c[0], 600 + c[1], 300 + c[2], 0, 16);
            int hp = Game.player()[Level.VEC_HP];
            int biggest = 0;
            for (int i = 0; i < c[3]; i++) {
                Game.frame();
                // hp is reread every frame, so biggest is the largest one-frame loss, which is one
                // blow's damage and not the total.
                biggest = Math.max(biggest, hp - Game.player()[Level.VEC_HP]);
                hp = Game.player()[Level.VEC_HP];
            }
            if (c[0] < 8) {
                assertEquals("type " + c[0], c[4], biggest);
            } else {
                // type 8 charges to the right, type 9 down, and their touch hurts
                assertTrue(biggest >= 300);
                // The starts are 600-150 = 450 for x and 300-120 = 180 for y. The charger must end
                // more than 60 pixels past its start.
                int moved = Level.entities[e][c[0] == 8 ? Level.VEC_POSITION_X : Level.VEC_POSITION_Y] >> 8;
                assertTrue(moved > (c[0] == 8 ? 450 : 180) + 60);
            }
            assertEquals(16, Level.entities[e][Level.VEC_STATE]);
        }
    }

    /**
     * Substate 1 means charging here. After one chargeRight with bit 0x800 set, substate falls
     * back to 0.
     */
    @Test
    public void chargersTurnAtWallsAndTheDownwardOneReadsTheTileAboveIt() throws Exception {
        Game.play(0);
        Game.clearEnemies();
        Game.put(300, 300);
        int rightCharger = Game.spawn(8, 240, 300, 0, 16);
        Level.entities[rightCharger][Level.VEC_SUBSTATE] = 1;
        Level.entities[rightCharger][Level.VEC_FLAGS] |= 0x800;
        Level.chargeRight(rightCharger);
        assertEquals(0, Level.entities[rightCharger][Level.VEC_SUBSTATE]);

        // charging down into the wall with floor above it, it gives up the charge
        Game.put(48, 700);
        int downCharger = Game.spawn(9, 48, 600, 0, 16);
        // The down charger at 48,600 keeps its Y of 600<<8 = 153600 and ends its charge.
        Level.chargeDown(downCharger);
        assertEquals(600 << 8, Level.entities[downCharger][Level.VEC_POSITION_Y]);
        assertEquals(0, Level.entities[downCharger][Level.VEC_SUBSTATE]);
    }

    /**
     * With bit 8 set, a foe touching the player is marked for release after one frame. On the next
     * frame its slot is at the head of the free list.
     */
    @Test
    public void contactCheatRemovesEnemiesThatTouchThePlayer() throws Exception {
        Game.play(0);
        Game.clearEnemies();
        Blade.unlockedFlags = 8;
        Game.put(300, 300);
        int e = Game.spawn(3, 300, 320, 4, 14);
        Game.frame();
        assertTrue((Level.entities[e][Level.VEC_FLAGS] & Level.SPRITE_RELEASE) != 0);
        Game.frame();
        assertEquals(e, Level.freeHead);
    }
}
