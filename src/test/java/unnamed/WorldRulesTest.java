/*
 * Checks world rules on Level's static arrays after Game helpers load a level and place the
 * player. It covers zones, solid blocks, wall edges and doors built from the map, and moves that
 * block, slide or bounce. It also covers doors closing onto entities, the camera's quarter steps,
 * and how the entity pool picks a slot. Entity lists are singly linked through VEC_NEXT with -1
 * ending them; onList walks them to check which list holds an entity.
 */
package unnamed;

import static org.junit.Assert.*;

import blade.Blade;
import org.junit.Test;

/** Zones, walls and doors from a map, movement against them, the camera and the entity pool. */
public class WorldRulesTest {

    static boolean onList(int head, int index) {
        // Follows VEC_NEXT from head until -1 and reports whether index appears on the way.
        for (int i = head; i != -1; i = Level.entities[i][Level.VEC_NEXT]) {
            if (i == index) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mapSplitsIntoZonesSolidBlocksWallEdgesAndDoors() throws Exception {
        Game.play(0);
        assertEquals(3, Level.zoneCount);
        assertEquals(1, Level.levelZoneMap[5][5]);
        assertEquals(2, Level.levelZoneMap[30][5]);
        assertEquals(0, Level.levelZoneMap[0][5]);
        assertEquals(6, Level.rectCount);
        assertEquals(3, Level.edgesVCount);
        assertEquals(6, Level.edgesHCount);
        assertEquals(1, Level.doorCount);
        // DOOR_ZONE holds a bit for each zone the door joins: zones 1 and 2 give 6.
        assertEquals((1 << 1) | (1 << 2), Level.doors[0][Level.DOOR_ZONE]);
        assertEquals(2, Level.doors[0][Level.DOOR_TYPE]);
        assertEquals(Level.tileFloorIndex[0], Level.levelMap[19][20]);
        // The door cell shows a floor tile yet is solid, and tileDoors maps it to door 0 while its
        // neighbour gets -1.
        assertTrue(Level.levelCollMap[19][19] && Level.levelCollMap[19][20]);
        assertEquals(0, Level.tileDoors[19][20]);
        assertEquals(-1, Level.tileDoors[18][20]);
        assertEquals(1 << 1, Level.indoorsMask);
    }

    @Test
    public void movesStopAtWallsSlideRoundCornersAndKnockbackBounces() throws Exception {
        Game.play(0);
        Game.put(300, 48);
        // Positions carry 8 fraction bits, so 2560 is 10 pixels. Direction 0 is blocked here,
        // which returns true with the position unchanged.
        assertTrue(Level.moveEntity(0, 2560, 0));
        assertEquals(48 << 8, Game.player()[Level.VEC_POSITION_Y]);
        assertEquals(300 << 8, Game.player()[Level.VEC_POSITION_X]);
        assertFalse(Level.moveEntity(0, 2560, 4));
        // Direction 4 is free and returns false after moving y from 48 to 58.
        assertEquals(58 << 8, Game.player()[Level.VEC_POSITION_Y]);

        Level.setDoorClosed(0, false);
        Game.put(612, 600);
        assertTrue(Level.moveEntity(0, 2560, 4));
        // With the door open, a blocked move in direction 4 instead slides x from 612 to 616 to
        // get round the corner, and still returns true.
        assertEquals(616 << 8, Game.player()[Level.VEC_POSITION_X]);
        assertEquals(600 << 8, Game.player()[Level.VEC_POSITION_Y]);

        int e = Game.spawn(3, 300, 60, 0, 14);
        Level.entities[e][Level.VEC_KNOCK_Y] = -8192;
        assertTrue(Level.applyKnockback(e));
        assertEquals(60 << 8, Level.entities[e][Level.VEC_POSITION_Y]);
        // A blocked knockback of -8192 leaves y in place and reverses the push to a quarter, 2048,
        // less 384, which is 1664.
        assertEquals(2048 - 384, Level.entities[e][Level.VEC_KNOCK_Y]);
        assertFalse(Level.applyKnockback(e));
        // Unblocked, the next call moves y down by that 1664 and returns false.
        assertEquals((60 << 8) + 1664, Level.entities[e][Level.VEC_POSITION_Y]);
    }

    @Test
    public void doorsCloseOnThePlayerAndEnemiesReopenThemWithoutKeys() throws Exception {
        Game.play(3);
        Level.doors[0][Level.DOOR_STATE] = Level.DOOR_OPEN;
        Level.setDoorClosed(0, false);
        Game.put(620, 650);
        Level.setDoorClosed(0, true);
        // Closing the door onto the player at x 620 pushes the player back to x 608.
        assertEquals(608 << 8, Game.player()[Level.VEC_POSITION_X]);

        Level.doors[0][Level.DOOR_STATE] = Level.DOOR_CLOSING;
        int e = Game.spawn(7, 624, 650, 2, 16);
        Level.updateEntityTile(e);
        // An enemy on the tile of a closing door turns it to opening without any key.
        assertEquals(Level.DOOR_OPENING, Level.doors[0][Level.DOOR_STATE]);
        Level.keyCount = 1;
        Level.doors[0][Level.DOOR_MOVE] = 100;
        Level.bumpTile(592 << 8, 650 << 8, 2);
        // A bump from the player while the door is opening leaves DOOR_MOVE and the state as they
        // were, even with a key held.
        assertEquals(100, Level.doors[0][Level.DOOR_MOVE]);
        assertEquals(Level.DOOR_OPENING, Level.doors[0][Level.DOOR_STATE]);
    }

    /**
     * The timeout fails the test if two entities that overlap exactly keep the collision pass
     * looping; both are expected to stay at 300.
     */
    @Test(timeout = 5000)
    public void collidingEntitiesThatCannotPartLeaveTheFrameRunning() throws Exception {
        Game.play(0);
        Game.clearEnemies();
        Game.put(300, 300);
        int e = Game.spawn(3, 300, 300, 0, 14);
        Level.resolveCollisions();
        assertEquals(300 << 8, Level.entities[e][Level.VEC_POSITION_X]);
        assertEquals(300 << 8, Game.player()[Level.VEC_POSITION_Y]);
    }

    @Test
    public void cameraFollowsByQuartersAndStopsAtTheWorldEdge() throws Exception {
        Game.play(0);
        Level.CAM_X = 0;
        Level.CAM_Y = 0;
        Level.entities[0][Level.VEC_POSITION_X] = 520 << 8;
        Level.entities[0][Level.VEC_POSITION_Y] = 560 << 8;
        Level.updateCamera();
        // The camera's target is the player less half the 240 by 320 screen, (400, 400), and it
        // moves a quarter of the way there, to (100, 100).
        assertEquals(100, Level.CAM_X);
        assertEquals(100, Level.CAM_Y);
        Game.put(1240, 1240);
        // Near the corner the camera stops at the world size of 1248 by 1280, less the screen.
        assertEquals(1248 - 240, Level.CAM_X);
        assertEquals(1280 - 320, Level.CAM_Y);
    }

    @Test
    public void poolReusesDisposableThenPickupsThenSlotOneWhenFull() throws Exception {
        Game.play(0);
        Game.put(112, 112);
        int health = -1;
        // Finds a health pickup (type 10) on the active list to check its reuse later.
        for (int i = Level.activeHead; i != -1; i = Level.entities[i][Level.VEC_NEXT]) {
            if (Level.entities[i][Level.VEC_TYPE] == 10) {
                health = i;
            }
        }
        int last = -1;
        while (Level.freeHead != -1) {
            last = Level.spawnEntity(18, 200 << 8, 200 << 8, 0);
        }
        Level.entities[last][Level.VEC_FLAGS] |= 0x20;
        // Once the pool is full, an entity flagged 0x20 is reused first.
        assertEquals(last, Level.spawnEntity(19, 0, 0, 0));
        assertEquals(health, Level.spawnEntity(17, 0, 0, 0));
        assertEquals(last, Level.spawnEntity(17, 0, 0, 0));
        // After the flagged entity, the health pickup, then that flagged slot again are used. Slot
        // 1 is taken when nothing else is left.
        assertEquals(1, Level.spawnEntity(17, 0, 0, 0));
        assertEquals(17, Level.entities[1][Level.VEC_TYPE]);

        Level.releaseEntity(last);
        // A released entity goes to the head of the free list and off the active list, and is
        // handed out next.
        assertEquals(last, Level.freeHead);
        assertFalse(onList(Level.activeHead, last));
        assertEquals(last, Level.spawnEntity(18, 0, 0, 0));
    }

    @Test
    public void entitiesSleepFarAwayAndWakeNearInUnlockedZones() throws Exception {
        Game.play(0);
        Game.put(300, 500);
        int table = Game.spawn(18, 1000, 500, 0, 0);
        int particle = Game.spawn(12, 1000, 500, 0, 0);
        int key = Game.spawn(14, 1000, 500, 0, 0);
        int waiting = Game.spawn(18, 400, 500, 0, 0);
        Level.entities[waiting][Level.VEC_SPAWN] = 1;
        int locked = Game.spawn(18, 400, 680, 0, 0);
        Level.sortEntityLists();
        // Far from the player, a type 18 sleeps, a particle (type 12) is freed, and a key (type
        // 14) stays active.
        assertTrue(onList(Level.dormantHead, table));
        assertTrue(onList(Level.freeHead, particle));
        assertTrue(onList(Level.activeHead, key));
        // A nearby entity with VEC_SPAWN set sleeps, and the one at y 680 starts active.
        assertTrue(onList(Level.dormantHead, waiting));
        assertTrue(onList(Level.activeHead, locked));

        Game.put(900, 400);
        assertTrue(onList(Level.activeHead, table));
        // Moving away sends the one at y 680 to sleep. On return with a key the waiting one wakes,
        // but that one stays asleep until its zone 2 is unlocked.
        assertTrue(onList(Level.dormantHead, locked));
        Level.keyCount = 1;
        Game.put(300, 500);
        assertTrue(onList(Level.activeHead, waiting));
        assertTrue(onList(Level.dormantHead, locked));
        Level.unlockZone(2);
        assertTrue(onList(Level.activeHead, locked));
    }
}
