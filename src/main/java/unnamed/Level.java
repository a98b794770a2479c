/*
 * Holds the whole state of one level in static fields and runs it: loading the map and setup data,
 * deriving zones, collision, wall faces and doors from the tiles, then updating and drawing each
 * frame. The constructor must run first, because it stores the owner used to load resources,
 * copies the screen size and creates the minimap image that later steps draw into. loadTileset
 * must fill tileImages before drawTiles runs. loadLevel builds the map, resets the entity pool and
 * spawns from the setup file. Each frame updateFrame moves entities, doors and camera, and render
 * draws tiles, wall strips and sprites sorted into screen-row buckets.
 */
package unnamed;

import blade.Blade;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the single constructor call only fills shared state. All other code
 * works on these class fields, which keep their values across levels until loadLevel and
 * initializeMap overwrite them.
 */
public final class Level
{

	//<editor-fold defaultstate="collapsed" desc="Variables">
	public static Blade blade;
	/**
	 * Every draw method below paints through this context, and most of them reset its clip to the
	 * full screen before or after drawing.
	 */
	public static Graphics graphics;

	// Constants
	public static final byte	TILE_NONE =  0;
	/**
	 * Value in tileKind for solid tiles. Only these are merged into the black roof rectangles and
	 * produce wall faces, and tileKind gives this value to index 0 alone.
	 */
	public static final byte	TILE_IMPASS = 1;
	/**
	 * Value in tileKind for tiles that block movement through levelCollMap but are neither filled
	 * by floodZone nor turned into rectangles or wall faces, so they keep zone 0.
	 */
	public static final byte	TILE_ROW = 2;
	/**
	 * The map is 40 by 40 tiles of 32 px, which makes 1280 px on each side; updateCamera clamps
	 * the view against that world size.
	 */
	public static final int	LEVEL_W = 40;
	public static final int	LEVEL_H = 40;
	static final int	TILE_SIZE = 32;
	/**
	 * Number of images cut from the tileset. initializeMap also adds it to a tile byte as a
	 * temporary mark, which only works while map tile indices stay below 66.
	 */
	static final int	NUM_TILEIMAGES = 66;

	public static Random random = new Random();
	/**
	 * Bytes drawn once in the constructor. Callers read random_rand[random_count++ & 0xff], so the
	 * sequence repeats every 256 draws and the counter may grow without limit.
	 */
	public static byte[] random_rand = new byte[256];
	public static int random_count;

	public static int	HEIGHT;
	public static int	WIDTH;
	public static int	HALF_WIDTH;
	public static int	HALF_HEIGHT;
	/**
	 * Vertical vanishing point of the raised plane, 80 px below the screen centre. screenY scales
	 * distances from it, and drawHorizontalStrip compares an edge against it to pick which side is
	 * visible.
	 */
	public static int	VIEW_Y;

	/**
	 * Selects the map, the setup file and each 16-entry block of the per-level tables through
	 * levelIndex << 4. It runs from 0 to 5, and the exit on level 5 ends the game instead of
	 * advancing.
	 */
	public static int	levelIndex = 0;

	// Map
	public static byte[][]	levelMap = new byte[LEVEL_H][LEVEL_W];
	// door index of each tile, -1 if none
	public static byte[][]	tileDoors = new byte[LEVEL_H][LEVEL_W];
	/**
	 * True for tiles that block movement: impassable and TILE_ROW tiles, plus door tiles while
	 * closed. moveEntity, applyKnockback and resolveCollisions probe it with a position shifted
	 * right by 13.
	 */
	public static boolean[][] levelCollMap = new boolean[LEVEL_H][LEVEL_W];

	/**
	 * Zone number per tile, set by floodZone; tiles it never reaches keep 0. A zone number is used
	 * as a bit position in indoorsMask and in DOOR_ZONE.
	 */
	public static byte[][]	levelZoneMap = new byte[LEVEL_H][LEVEL_W];
	/**
	 * Next zone number to hand out. It starts at 1 so that 0 stays reserved for tiles the fill
	 * never reached.
	 */
	public static byte zoneCount;

	// one bit for each unlocked zone (16 bits)
	public static short	indoorsMask;

	// draw buckets, 16px screen rows each
	public static final byte	BUCKET_COUNT = 16;
	/**
	 * Head slot of each bucket's chain, -1 when empty. Entities chain through VEC_BUCKET_NEXT,
	 * horizontal faces through edgesV[i][5] and doors through DOOR_NEXT; the byte type holds
	 * indices up to 127.
	 */
	public static byte[]	bucketFirstEntity = new byte[BUCKET_COUNT];
	public static byte[]	bucketFirstEdge = new byte[BUCKET_COUNT];
	public static byte[]	bucketFirstDoor = new byte[BUCKET_COUNT];

	/**
	 * Solid rectangles in world pixels. The end corner is the edge just past the last tile, so a
	 * single tile at (0,0) gives 0, 0, 32, 32.
	 */
	public static int[][]	rects = new int[60][4]; // x0,y0,x1,y1
	public static int	rectCount;

	// wall edges: x, y, side, length, zone, bucket next
	public static short[][] edgesH = new short[100][6];
	/**
	 * edgesH holds vertical faces, the left and right sides of solid tiles, which render draws
	 * with drawVerticalStrip before any sprite. Slot 5 is not used for them.
	 */
	public static short	edgesHCount;

	/**
	 * edgesV holds horizontal faces, the lower side of solid tiles above open ones. rebuildBuckets
	 * links them by screen row and drawSprites draws them between entities.
	 */
	public static short[][] edgesV = new short[100][6];
	public static short	edgesVCount;

	static final int	DOOR_X = 0;
	static final int	DOOR_Y = 1;
	static final int	DOOR_STATE = 2;
	/**
	 * Runs from 256 while shut down to 0 when fully open, stepping by 32 per update in
	 * updateDoors, so opening or closing takes 8 frames.
	 */
	static final int	DOOR_MOVE = 3;
	static final int	DOOR_TYPE = 4;
	static final int	DOOR_CELL_X = 5;
	static final int	DOOR_CELL_Y = 6;
	/**
	 * Frames spent fully open; updateDoors starts closing the door when this reaches 40.
	 */
	static final int	DOOR_TIMER = 7;
	/**
	 * Bit mask of the zones on both sides of the door. bumpTile unlocks each set zone, and
	 * drawSprites draws the door once any of them is unlocked.
	 */
	static final int	DOOR_ZONE = 8;
	/**
	 * Link to the next door in the same draw bucket, rebuilt every frame by rebuildBuckets.
	 */
	static final int	DOOR_NEXT = 9;
	/**
	 * Indexed by the DOOR_ fields. At most 16 doors fit, matching the 16 entries per level in
	 * requiredKeys and the door index bytes in tileDoors.
	 */
	public static int[][]	doors = new int[16][10];
	/**
	 * Doors made by initializeMap; door numbers also index tileDoors and the level's block of
	 * requiredKeys.
	 */
	public static int	doorCount;
	/**
	 * Doors cycle CLOSED, OPENING, OPEN, CLOSING and back. bumpTile and updateEntityTile start
	 * OPENING, and updateDoors performs every other step.
	 */
	static final int	DOOR_CLOSED = 0;
	static final int	DOOR_OPENING = 1;
	static final int	DOOR_OPEN = 2;
	static final int	DOOR_CLOSING = 3;

	/**
	 * Three bands of 22 values filled by the constructor.
	 */
	public static int[] EASING_TABLE;

	/**
	 * World pixel at the screen's top-left corner, in whole pixels rather than the fixed point
	 * used for entity positions.
	 */
	public static int CAM_X;
	public static int CAM_Y;

	// entity slots
	static final int	VEC_TYPE = 0;
	static final int	VEC_PARAM = 1;
	static final int	VEC_STATE = 2;
	static final int	VEC_SUBSTATE = 3;
	/**
	 * Link to the next slot in whichever of the active, dormant or free lists holds the entity, -1
	 * at the end of the list.
	 */
	static final int	VEC_NEXT = 4;
	/**
	 * Positions carry 8 fraction bits: >> 8 gives pixels and >> 13 gives the 32-px tile. For
	 * example 0x14A00 is pixel 330, which lies in tile 10.
	 */
	static final int	VEC_POSITION_X = 5;
	static final int	VEC_POSITION_Y = 6;
	/**
	 * One of eight directions, 0 up and counting clockwise, so 2 is right, 4 down and 6 left, as
	 * produced by directionOf.
	 */
	static final int	VEC_FACING = 7;
	/**
	 * Signed speed in fixed point along VEC_FACING, changed through approachSpeed; particles reuse
	 * it as a vertical velocity.
	 */
	static final int	VEC_SPEED = 8;
	/**
	 * Animation phase. Walkers keep it in 0..2047, so >> 8 selects one of eight steps.
	 */
	static final int	VEC_FRAME = 9;
	static final int	VEC_FLAGS = 10;
	static final int	VEC_TIMER = 11;
	static final int	VEC_HP = 12;
	static final int	VEC_TARGET = 13;
	/**
	 * Shares slot 13 with VEC_TARGET: the ball keeps its target index there and particles keep
	 * their height offset.
	 */
	static final int	VEC_HEIGHT = 13;
	/**
	 * Refreshed from levelZoneMap on each update. Entities whose zone is missing from indoorsMask
	 * are neither drawn nor woken.
	 */
	static final int	VEC_ZONE = 14;
	/**
	 * Keys required before the entity may be active; sortEntityLists keeps it out of the active
	 * list while keyCount is lower.
	 */
	static final int	VEC_SPAWN = 15;
	static final int	VEC_BUCKET_NEXT = 16;
	/**
	 * Knockback velocity per frame in fixed point, applied and damped by applyKnockback.
	 */
	static final int	VEC_KNOCK_X = 17;
	static final int	VEC_KNOCK_Y = 18;
	static final int	VEC_COUNT = 19;

	/**
	 * Set to delete the entity; updateEntities returns it to the free list at the start of the
	 * next update.
	 */
	static final int	SPRITE_RELEASE = 0x1;
	/**
	 * Ghosts are skipped entirely by resolveCollisions; damageEntity sets this on enemies that
	 * start dying.
	 */
	static final int	SPRITE_GHOST = 0x2;
	/**
	 * Two overlapping entities are pushed apart only if both carry this flag.
	 */
	static final int	SPRITE_COLLIDE = 0x4;
	/**
	 * spawnEntity snaps entities with this flag to the top-left corner of their tile.
	 */
	static final int	SPRITE_SIZED = 0x20000;
	/**
	 * Marks an entity thrown by a blow; applyKnockback clears it once the velocity decays to zero.
	 */
	static final int	SPRITE_REBOUND = 0x40000;

	/**
	 * 75 slots of VEC_COUNT ints, linked through VEC_NEXT into the active, dormant and free lists
	 * whose heads follow. Slot numbers stay fixed while entities move between lists.
	 */
	public static int[][]	entities = new int[75][VEC_COUNT];
	public static int	playerIndex;
	/**
	 * Entities that are updated, collided and drawn each frame.
	 */
	public static int	activeHead;
	/**
	 * Entities kept but not updated, waiting for the camera to come near, for enough keys or for
	 * their zone to be unlocked.
	 */
	public static int	dormantHead;
	/**
	 * Unused slots for spawnEntity to take.
	 */
	public static int	freeHead;

	/**
	 * One bit per weapon: bits 0 to 3 are the weapons nextWeapon cycles through, and bit 4 enables
	 * the special attack state 7.
	 */
	public static int	weaponMask;
	public static int	weaponType;
	/**
	 * Consecutive staff swings that hit; a miss resets it, and an attack started at 2 becomes the
	 * finisher.
	 */
	public static int	comboCount;
	/**
	 * Incremented once per updateFrame; its low bits time blinking, enemy lunges and the ball's
	 * retargeting.
	 */
	public static int	frameCnt;
	/**
	 * Last player tile key from updatePlayer; -1 forces a list sort on the first frame.
	 */
	public static int	lastSectorKey;
	/**
	 * Keys collected in this level. It gates doors through requiredKeys, dormant entities through
	 * VEC_SPAWN, which key can be picked up next and which objective the minimap shows.
	 */
	public static int	keyCount;
	public static boolean	dialogVisible;
	/**
	 * Text shown in the dialog, split into pages at '$'. messagePage counts pages already passed
	 * and dialogTimer debounces the advance key.
	 */
	public static int	messageIndex;
	public static int	messagePage;
	public static long	dialogTimer;
	/**
	 * Set to 0 by loadLevel, to 1 when the player's death finishes and to 2 when the last level's
	 * exit is reached.
	 */
	public static int	gameState;
	// bit 0: ball in play, bit 1: enemies lock the doors, bit 2: show door alert
	public static int	statusFlags;

	static final int	MSG_TIME = 40;

	/**
	 * Indices into Blade.texts.
	 */
	private static final int	TEXT_DOOR_REQ = 7;
	private static final int	TEXT_WARNING = 66;
	private static final int	TEXT_TIP = 20;
	private static final int	TEXT_BEGIN = 21;

	//</editor-fold>

	public static Image tileset = null;
	/**
	 * 32-px images cut by loadTileset and indexed by tile value; drawTiles draws nothing for index
	 * 0 and uses 47 for shadowed tiles.
	 */
	public static Image[] tileImages = new Image[NUM_TILEIMAGES];	// individual tile images
	/**
	 * Minimap with one pixel per tile, painted by initializeMap, unlockZone and refreshZoneColors
	 * and shown by drawMinimap.
	 */
	public static Image scratchImage;
	public static Graphics scratchGraphics;

	public static int	viewCols;
	public static int	viewRows;

	// positions of the objectives shown on the minimap
	public static int[] objectivePositions = new int[14];

	// types that may be replaced when the entity pool is full
	public static int[] replaceableTypes = {10, 20, 19};

	/**
	 * Leg frames for the four steps of a walk cycle, chosen by (VEC_FRAME >> 8) & 3 in drawLegs.
	 */
	private static final int[]	WALK_LEG_FRAMES = {0, 1, 2, 1};

	/**
	 * Half size in pixels per entity type. moveEntity and applyKnockback probe walls this far from
	 * the centre, and resolveCollisions sums two radii for its overlap test.
	 */
	public static byte[] entityRadius = {0, 14, 8, 12, 12, 12, 12, 12, 12, 12, 12, 12, 0, 0, 20, 16, 32, 18, 18, 8, 8, 12};
	/**
	 * Starting VEC_FLAGS for each type, copied by spawnEntity.
	 */
	public static int[] entityFlags = {0, 20, 1040, 4100, 4100, 122884, 114692, 114692, 98308, 98308, 256, 256, 546, 34,
		16, 132, 272, 132, 132, 1028, 4, 131586};
	/**
	 * Starting VEC_HP for each type. Entry 1 is also the player's maximum, which health pickups
	 * cannot exceed.
	 */
	public static int[] entityHealth = {0, 32512, 2048, 4608, 4608, 4608, 5120, 5632, 62464, 65280, 16384, 0, 0, 0, 0,
		5120, 0, 0, 0, 0, 0, 0};
	/**
	 * Per type, the right shift for each push step in resolveCollisions and the multiplier of 128
	 * for friction in applyKnockback. With 3, a push moves an eighth of the offset and friction is
	 * 384 per frame; with 0, the whole offset moves and friction is zero.
	 */
	public static byte[] entityMoveShift = {0, 1, 0, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 3, 3, 1, 2, 0};

	/**
	 * Indexed by levelIndex.
	 */
	public static String[] mapPaths = {"/res/map0.MAP", "/res/map1.MAP", "/res/map2.MAP", "/res/map3.MAP",
		"/res/map4.MAP", "/res/map5.MAP"};

	// wall style of each zone, 16 per level
	public static byte[] wallStyles = {
		0, 3, 2, 3, 2, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 3,
		0, 4, 6, 5, 6, 4, 4, 6, 4, 4, 6, 6, 4, 4, 4, 4,
		0, 5, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
		0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
		0, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
		0, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7};

	// wall colors, 22 shades per style; bits 24 and 25 add dark stripes
	public static int[] heightGradient = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		12632064, 12632064, 10526720, 14737408, 12632064, 12632064, 12632064, 12632064, 12632064, 12632064, 12632064,
		12632064, 12632064, 12632064, 12632064, 12632064, 12632064, 10526720, 14737408, 12632064, 12632064, 12632064,
		14737648, 15790335, 65069296, 65069296, 65069296, 0, 12632272, 12632272, 12632272, 0, 48292080,
		48292080, 48292080, 48292080, 47239392, 46186704, 45134016, 44081328, 43028640, 41975952, 40923264, 39870576,
		14199417, 15252105, 64531065, 64531065, 64531065, 0, 12632272, 12632272, 12632272, 0, 47753849,
		47753849, 47228016, 46701161, 46172768, 45648473, 44595785, 43543097, 42490425, 41437737, 40385065, 39332377,
		15263976, 0, 66648312, 67108863, 67108863, 58753152, 56647776, 67108863, 67108863, 67108863, 67108863,
		50331903, 50331903, 50331903, 67108863, 67108863, 66121968, 65595624, 65069280, 64542936, 64016592, 63490248,
		15263976, 0, 66648312, 67108863, 67108863, 58753152, 56647776, 67108863, 67108863, 67108863, 67108863,
		50396928, 50396928, 50396928, 67108863, 67108863, 66121968, 65595624, 65069280, 64542936, 64016592, 63490248,
		15263976, 0, 66648312, 67108863, 67108863, 58753152, 56647776, 67108863, 67108863, 67108863, 67108863,
		67043328, 67043328, 67043328, 67108863, 67108863, 66121968, 65595624, 65069280, 64542936, 64016592, 63490248,
		14725232, 13142116, 11567192, 9991240, 6832184, 6306864, 8413248, 11307088, 9991240, 8413248, 6832184,
		6306864, 5254184, 4464674, 3937824, 3411995, 2624532, 2097160, 1048580, 524290, 131073, 65536};

	// step per direction, 8 directions plus wrap for the cosine lookup
	public static int[] dirDelta = {0, 181, 256, 181, 0, -181, -256, -181, 0, 181};
	/**
	 * Maps the low four bits of Blade.keysHeld to an even facing, or -1 for combinations it
	 * ignores.
	 */
	public static int[] keyDirectionMap = {-1, 6, 2, -1, 0, -1, -1, -1, 4, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Kind of each tile index: TILE_NONE, TILE_IMPASS or TILE_ROW. Indices 66 to 69 are TILE_NONE,
	 * which lets the rectangle pass in initializeMap hide tiles it has already marked.
	 */
	public static byte[] tileKind = {
		1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 2, 2, 2, 2,
		2, 2, 2, 2, 2, 2, 2, 2, 0, 0,
		0, 0, 0, 2, 2, 2, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 2, 2, 0,
		0, 0, 0, 0, 0, 2, 2, 2, 2, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	// keys needed to open each door, 16 per level
	public static byte[] requiredKeys = {
		0, 0, 0, 3, 0, 2, 0, 0, 0, 0, 3, 3, 0, 0, 1, 0,
		0, 0, 0, 4, 0, 0, 3, 5, 4, 4, 0, 0, 3, 0, 0, 0,
		0, 5, 3, 2, 4, 2, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0,
		1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Per level, bit 15 - zone set means enemies in that zone lock doors while the player shares
	 * the zone; 65535 covers every zone.
	 */
	public static int[] levelLockingZones = {36884, 44096, 35840, 36864, 65535, 65535};
	/**
	 * Starting weaponMask per level, before any bits are unlocked by dialogs.
	 */
	public static int[] levelWeaponMasks = {1, 1, 3, 7, 15, 31};
	public static byte[] tileFloorIndex = {6, 7, 7, 6, 38, 38};	// floor tile index for each level

	/**
	 * Offsets per facing, placed around the sprite centre at three distances: A and B for flashes
	 * and muzzle fire, C added to B for the sword.
	 */
	public static byte[] dxOffsetsA = {0, 16, 24, 16, 0, -16, -24, -16};
	public static byte[] dyOffsetsA = {-24, -16, 0, 16, 24, 16, 0, -16};
	public static byte[] dxOffsetsB = {0, 24, 36, 24, 0, -24, -36, -24};
	public static byte[] dyOffsetsB = {-36, -24, 0, 24, 36, 24, 0, -24};
	public static byte[] dxOffsetsC = {0, 9, 9, 9, 0, -9, -9, -9};
	public static byte[] dyOffsetsC = {-9, -9, 0, 9, 9, 9, 0, -9};
	/**
	 * Pairs of x,y offsets per quarter facing, indexed by dir << 1, added to the upper body while
	 * attacking; the hand offsets place the legs sprite the same way.
	 */
	public static byte[] bodyOffsets = {0, 0, 8, 12, 0, 12, -14, 0};
	public static byte[] handOffsetsA = {0, -7, 8, 0, 0, 0, -10, 0};
	public static byte[] handOffsetsB = {0, -7, 9, 0, 0, 8, -11, 0};

	/**
	 * Body frame for each eighth of the walk phase.
	 */
	public static byte[] walkBodyFrames = {0, 1, 2, 1, 0, 1, 2, 1};
	/**
	 * The attack tables hold leg and body frame pairs indexed by VEC_TIMER << 1, one pair per
	 * update of the attack.
	 */
	public static byte[] staffFrames = {1, 3, 1, 3, 1, 3, 1, 3, 1, 1};
	public static byte[] comboFrames = {1, 4, 1, 4, 1, 3, 1, 3, 1, 5, 1, 5, 1, 1, 1, 1, 1, 1};
	public static byte[] heldWeaponFrames = {0, 0, 0, 4, 0, 4, 0, 3, 0, 5, 0, 5, 0, 3};
	public static byte[] shortWeaponFrames = {1, 1, 0, 1, 0, 4, 1, 3, 1, 5, 1, 2};
	public static byte[] throwFrames = {1, 1, 0, 1, 0, 4, 1, 3, 1, 5, 1, 2};
	public static byte[] specialFrames = {0, 3, 1, 3, 1, 3, 0, 2};
	/**
	 * Per timer step, how many eighths to rotate the facing for the flash, or 127 for no flash on
	 * that step.
	 */
	public static byte[] weaponFlashFrames = {127, 1, 1, 0, -1, -1, 0};
	public static byte[] swordFrames = {127, 127, 1, 0, -1, 127};

	/**
	 * Must run before any level code: it stores the owner whose class loads resources, copies the
	 * screen size, creates the minimap image and fills the random and easing tables.
	 */
	public Level(Blade owner)
	{
		blade = owner;
		// copy screen dimensions
		Level.HEIGHT = Blade.screenHeight;
		Level.WIDTH = Blade.screenWidth;
		Level.HALF_WIDTH = Blade.halfWidth;
		Level.HALF_HEIGHT = Blade.halfHeight;
		Level.VIEW_Y = HALF_HEIGHT + 80;

		scratchImage = Image.createImage(LEVEL_W, LEVEL_H);
		scratchGraphics = scratchImage.getGraphics();

		// fill random table
		for (int i = 0; i < 256; i++)
		{
			random_rand[i] = (byte) random.nextInt();
		}
		random_count = 0;

		// precompute easing table
		EASING_TABLE = new int[66];
		// Bands hold 24 - i, two thirds of it and one third of it: i = 0 gives 24, 16 and 8, and i
		// = 21 gives 3, 2 and 1.
		for (int i = 0; i < 22; i++)
		{
			EASING_TABLE[i] = 24 - i;
			EASING_TABLE[i + 22] = EASING_TABLE[i] * 2 / 3;
			EASING_TABLE[i + 44] = EASING_TABLE[i] / 3;
		}

		// savedData[0] ends at 0 and savedData[1] at -1; the exit handler in resolveCollisions
		// later stores the reached level index in savedData[1] before saving.
		for (int i=0; i<2; i++)
			Blade.savedData[i] = 0;

		Blade.savedData[1] = -1;

		// Tiles needed to cover the screen including partial tiles at both ends. For a 240-px
		// width this is 240 / 32 + 2 = 9, and drawTiles drops one when the camera is tile aligned.
		viewCols = WIDTH / TILE_SIZE + 2;
		viewRows = HEIGHT / TILE_SIZE + 2;
	}

	public static final void loadLevel()
	{
		// The map must be built before loadEntities, which reads levelZoneMap for each entity's
		// zone. The list reset must come before spawning so slots are taken from a full free list
		// starting at 0.
		initializeMap();
		initEntityList();

		// A levelIndex outside 0..5 loads no entities.
		switch (levelIndex)
		{
			case 0:
				loadEntities("/res/l0setup.dat"); break;

			case 1:
				loadEntities("/res/l1setup.dat"); break;

			case 2:
				loadEntities("/res/l2setup.dat"); break;

			case 3:
				loadEntities("/res/l3setup.dat"); break;

			case 4:
				loadEntities("/res/l4setup.dat"); break;

			case 5:
				loadEntities("/res/l5setup.dat"); break;
		}


		// The first entity spawned after initEntityList takes slot 0, since the free list starts
		// there, so this relies on the setup file listing the player first.
		playerIndex = 0;

		// Reveals the player's starting zone, which also wakes nearby dormant entities and paints
		// the zone on the minimap.
		unlockZone(entities[playerIndex][VEC_ZONE]);
		// Centring here makes the eased step in updateCamera zero, so that call only clamps the
		// camera to the map.
		CAM_X = (entities[playerIndex][VEC_POSITION_X] >> 8) - HALF_WIDTH;
		CAM_Y = (entities[playerIndex][VEC_POSITION_Y] >> 8) - HALF_HEIGHT;
		updateCamera();

		// define baseline weapons for player
		if ((Blade.unlockedFlags & 2) != 0) weaponMask = 31;
		else weaponMask = levelWeaponMasks[levelIndex];

		// Bit 1 of Blade.unlockedFlags grants all five weapons; otherwise the level's starting set
		// applies. A weapon kept from the previous level stays selected only if the new mask still
		// has it.
		if ((weaponMask & (1 << weaponType)) == 0) weaponType = 0;
		comboCount = 0;

		// Queued as the level's opening text; render only shows messageIndex while dialogVisible
		// is set.
		messageIndex = TEXT_BEGIN + levelIndex;
		gameState = 0;
		statusFlags = 0;
		frameCnt = 0;
		lastSectorKey = -1;
		keyCount = 0;
		dialogVisible = false;

		Ui.setMessage(Blade.texts[TEXT_WARNING], Blade.texts[TEXT_TIP], MSG_TIME);

		// Discards input still held from the previous screen.
		Blade.gameCanvas.resetKeys();
	}

	public static final void initializeMap()
	{
		// Reads the raw tile bytes. The steps below depend on their order: zones feed the wall
		// faces and door masks, the rectangle mark is read back by the collision pass, and doors
		// read tile values before they are replaced by floor.
		loadMap(mapPaths[levelIndex]);

		// clear door index map
		for (short y=0; y<LEVEL_H; y++)
			for (short x=0; x<LEVEL_W; x++)
				tileDoors[y][x] = -1;

		// All zones start locked, so drawTiles shadows the whole map until unlockZone reveals
		// zones.
		zoneCount = 1;
		indoorsMask = 0;

		for (short y=0; y<LEVEL_H; y++)
			for (short x=0; x<LEVEL_W; x++)
				levelZoneMap[y][x] = 0;

		// Each open tile not yet in a zone seeds a new zone, numbered in row-major order of
		// discovery. Door tiles 1 to 5 count as TILE_NONE, but floodZone does not spread past
		// them, so rooms split at doors.
		for (short y=0; y<LEVEL_H; y++)
			for (short x=0; x<LEVEL_W; x++)
				if (tileKind[levelMap[y][x]] == TILE_NONE && levelZoneMap[y][x] == 0)
				{
					floodZone(x, y, zoneCount, true);
					zoneCount++;
				}

		// find full rectangles of empty tiles
		rectCount = 0;
		// Greedy merge of solid tiles into rectangles: each unmarked impassable tile found in
		// row-major order starts one, grown right along its row and then down while whole rows
		// stay solid. Solid tiles in columns 3..5 and rows 2..3 give 96,64 to 192,128.
		for (short y=0; y<LEVEL_H; y++)
			for (short x=0; x<LEVEL_W; x++)
				if (tileKind[levelMap[y][x]] == TILE_IMPASS)
				{
					// find row length
					short length = x;
					while (length < LEVEL_W && tileKind[levelMap[y][length]] == TILE_IMPASS)
						length++;
					// length now holds the last solid column, inclusive.
					length--;

					// extend downwards while whole rows match
					short height = y;
					boolean completed = true;
					// The first row always passes, since it is the row just measured. height ends
					// one past the last complete row and is stepped back afterwards.
					while (height < LEVEL_H)
					{
						for (short x2 = x; x2 <= length; x2++)
							if (tileKind[levelMap[height][x2]] != TILE_IMPASS)
							{
								completed = false;
								break;
							}

						if (completed) height++;
						else break;
					}
					height--;

					rects[rectCount][0] = x * TILE_SIZE;
					rects[rectCount][1] = y * TILE_SIZE;
					rects[rectCount][2] = (length + 1) * TILE_SIZE;
					rects[rectCount][3] = (height + 1) * TILE_SIZE;
					rectCount++;

					// mask out found rect (add 66 to mark)
					for (short y2 = y; y2 <= height; y2++)
						for (short x2 = x; x2 <= length; x2++)
							levelMap[y2][x2] += NUM_TILEIMAGES;
				}

		// Marking added 66 to each covered tile. Only tile 0 is impassable, so marked tiles held
		// 66, which tileKind calls TILE_NONE, and later scans could not merge them again. Every
		// impassable tile got covered, so this pass makes all of them solid and restores their
		// index.
		for (short y=0; y<LEVEL_H; y++)
			for (short x=0; x<LEVEL_W; x++)
			{
				if (levelMap[y][x] >= NUM_TILEIMAGES)
				{
					levelCollMap[y][x] = true;
					levelMap[y][x] -= NUM_TILEIMAGES;
				}
				else
					levelCollMap[y][x] = false;

				if (tileKind[levelMap[y][x]] == TILE_ROW)
					levelCollMap[y][x] = true;	// it's a wall
			}

		// find wall edges, split by zone
		edgesVCount = 0;
		edgesHCount = 0;

		// Three checks per tile record wall faces: the lower face of a solid tile over an open
		// one, and its left and right faces. A run starts only where the previous tile along it is
		// not a face, so each run is stored once, and it is cut into pieces wherever the zone of
		// the open side changes.
		for (short y=0; y<LEVEL_H; y++)
			for (short x=0; x<LEVEL_W; x++)
			{
				if (isWallFace(x, y, x, y + 1) && !isWallFace(x - 1, y, x - 1, y + 1))
				{
					short a = x;
					short b = x;
					// Zone of the open tile below the face, which decides the piece's wall style
					// and whether it is drawn lit.
					byte zone = levelZoneMap[y + 1][a];
					short length = 0;

					while (isWallFace(a, y, a, y + 1))
					{
						while (isWallFace(a, y, a, y + 1) && zone == levelZoneMap[y + 1][a])
						{
							a++;
							length += TILE_SIZE;
						}

						// Solid tiles in row 5, columns 2..4, above open zone-3 tiles give one
						// piece with x 64, y 192 and length 96.
						edgesV[edgesVCount][4] = zone;				// edge zone
						edgesV[edgesVCount][0] = (short) (b * TILE_SIZE);
						edgesV[edgesVCount][1] = (short) ((y + 1) * TILE_SIZE);
						edgesV[edgesVCount][2] = 1;					// side
						edgesV[edgesVCount][3] = length;
						edgesVCount++;

						// isWallFace fails off the map, so reaching the last column ends the run
						// after its final piece is stored.
						if (a >= LEVEL_W) break;

						length = 0;
						zone = levelZoneMap[y + 1][a];
						b = a;
					}
				}

				// isWallFace rejects column -1 before the zone lookup below reads column x - 1, so
				// x = 0 never reaches it.
				if (isWallFace(x, y, x - 1, y) && !isWallFace(x, y - 1, x - 1, y - 1))
				{
					short a = y;
					short b = y;
					byte zone = levelZoneMap[a][x - 1];
					short length = 0;
					while (isWallFace(x, a, x - 1, a))
					{
						while (isWallFace(x, a, x - 1, a) && zone == levelZoneMap[a][x - 1])
						{
							a++;
							length += TILE_SIZE;
						}

						edgesH[edgesHCount][4] = zone;
						edgesH[edgesHCount][0] = (short) (x * TILE_SIZE);
						edgesH[edgesHCount][1] = (short) (b * TILE_SIZE);
						edgesH[edgesHCount][2] = 0;
						edgesH[edgesHCount][3] = length;
						edgesHCount++;

						if (a >= LEVEL_H) break;

						length = 0;
						zone = levelZoneMap[a][x - 1];
						b = a;
					}
				}

				// Right faces store the x of the open tile's left edge with side 1, while left
				// faces store the solid tile's own left edge with side 0.
				if (isWallFace(x, y, x + 1, y) && !isWallFace(x, y - 1, x + 1, y - 1))
				{
					short a = y;
					short b = y;

					byte zone = levelZoneMap[a][x + 1];
					short length = 0;

					while (isWallFace(x, a, x + 1, a))
					{

						while (isWallFace(x, a, x + 1, a) && zone == levelZoneMap[a][x + 1])
						{
							a++;
							length += TILE_SIZE;
						}

						edgesH[edgesHCount][4] = zone;
						edgesH[edgesHCount][0] = (short) ((x + 1) * TILE_SIZE);
						edgesH[edgesHCount][1] = (short) (b * TILE_SIZE);
						edgesH[edgesHCount][2] = 1;
						edgesH[edgesHCount][3] = length;
						edgesHCount++;

						if (a >= LEVEL_H) break;

						length = 0;
						zone = levelZoneMap[a][x + 1];
						b = a;
					}
				}

			}

		// create doors from door tiles
		doorCount = 0;
		// Door tiles 1 to 4 become doors, numbered in row-major order. That number indexes
		// requiredKeys for this level, so the map layout fixes which keys each door needs.
		for (short y=0; y<LEVEL_H; y++)
			for (short x=0; x<LEVEL_W; x++)
			{
				switch (levelMap[y][x])
				{
					case 1:	// one tile, vertical
						tileDoors[y][x] = (byte) doorCount;

						// Vertical doors sit on the right edge of their tile and horizontal ones
						// on the bottom edge.
						doors[doorCount][DOOR_X] = (x + 1) * TILE_SIZE;
						doors[doorCount][DOOR_Y] = y * TILE_SIZE;
						doors[doorCount][DOOR_STATE] = DOOR_CLOSED;
						doors[doorCount][DOOR_MOVE] = 256;
						doors[doorCount][DOOR_TYPE] = 1;
						doors[doorCount][DOOR_CELL_X] = x;
						doors[doorCount][DOOR_CELL_Y] = y;
						doors[doorCount][DOOR_TIMER] = 0;
						// zone bitmask for door, 1 bit for each zone
						doors[doorCount][DOOR_ZONE] = (1 << levelZoneMap[y][x - 1]) | (1 << levelZoneMap[y][x + 1]);
						// For the zone mask just set, zones 2 and 5 give (1 << 2) | (1 << 5) = 36.
						// Closed doors then start solid in levelCollMap, since the collision pass
						// left door tiles passable.
						setDoorClosed(doorCount, true);
						doorCount++;
						break;

					case 2:	// two tiles, vertical
						tileDoors[y][x] = (byte) doorCount;
						// Two-tile doors own the tile they start on and the next one down, or
						// right in the wide case, with both tiles pointing at the same door index.
						tileDoors[y + 1][x] = (byte) doorCount;

						doors[doorCount][DOOR_X] = (x + 1) * TILE_SIZE;
						doors[doorCount][DOOR_Y] = y * TILE_SIZE;
						doors[doorCount][DOOR_STATE] = DOOR_CLOSED;
						doors[doorCount][DOOR_MOVE] = 256;
						doors[doorCount][DOOR_TYPE] = 0;
						doors[doorCount][DOOR_CELL_X] = x;
						doors[doorCount][DOOR_CELL_Y] = y;
						doors[doorCount][DOOR_TIMER] = 0;
						doors[doorCount][DOOR_ZONE] = (1 << levelZoneMap[y][x - 1]) | (1 << levelZoneMap[y][x + 1]);
						setDoorClosed(doorCount, true);
						doorCount++;
						break;

					case 3:	// one tile, horizontal
						tileDoors[y][x] = (byte) doorCount;

						doors[doorCount][DOOR_X] = x * TILE_SIZE;
						doors[doorCount][DOOR_Y] = (y + 1) * TILE_SIZE;
						doors[doorCount][DOOR_STATE] = DOOR_CLOSED;
						doors[doorCount][DOOR_MOVE] = 256;
						doors[doorCount][DOOR_TYPE] = 3;
						doors[doorCount][DOOR_CELL_X] = x;
						doors[doorCount][DOOR_CELL_Y] = y;
						doors[doorCount][DOOR_TIMER] = 0;
						doors[doorCount][DOOR_ZONE] = (1 << levelZoneMap[y - 1][x]) | (1 << levelZoneMap[y + 1][x]);
						setDoorClosed(doorCount, true);
						doorCount++;
						break;

					case 4:	// two tiles, horizontal
						tileDoors[y][x] = (byte) doorCount;
						tileDoors[y][x + 1] = (byte) doorCount;

						doors[doorCount][DOOR_X] = x * TILE_SIZE;
						doors[doorCount][DOOR_Y] = (y + 1) * TILE_SIZE;
						doors[doorCount][DOOR_STATE] = DOOR_CLOSED;
						doors[doorCount][DOOR_MOVE] = 256;
						doors[doorCount][DOOR_TYPE] = 2;
						doors[doorCount][DOOR_CELL_X] = x;
						doors[doorCount][DOOR_CELL_Y] = y;
						doors[doorCount][DOOR_TIMER] = 0;
						doors[doorCount][DOOR_ZONE] = (1 << levelZoneMap[y - 1][x]) | (1 << levelZoneMap[y + 1][x]);
						setDoorClosed(doorCount, true);
						doorCount++;
						break;
				}

			}

		// Runs after door creation, which needs the raw tile values, and replaces tiles 1 to 5
		// with the level's floor so drawTiles shows floor beneath the door beams.
		for (short y=0; y<LEVEL_H; y++)
			for (short x=0; x<LEVEL_W; x++)
				if (levelMap[y][x] >= 1 && levelMap[y][x] <= 5)
					levelMap[y][x] = tileFloorIndex[levelIndex];

		//	create zone minimap for unlocking
		scratchGraphics.setColor(0);
		// Minimap base: black everywhere, then dim green for every zoned tile; unlockZone later
		// repaints unlocked zones brighter.
		scratchGraphics.fillRect(0, 0, LEVEL_W, LEVEL_H);

		// draw zones
		scratchGraphics.setColor(0x3000);
		for (short y=0; y<LEVEL_H; y++)
			for (short x=0; x<LEVEL_W; x++)
				if (levelZoneMap[y][x] != 0)
					scratchGraphics.fillRect(x, y, 1, 1);
	}

	// true where an impassable tile borders an open one
	public static final boolean isWallFace(int x1, int y1, int x2, int y2)
	{
		// Any coordinate off the map gives false, so callers may probe neighbours at the border
		// without their own range checks.
		if (x1 < 0 || x1 >= LEVEL_W) return false;
		if (y1 < 0 || y1 >= LEVEL_H) return false;
		if (x2 < 0 || x2 >= LEVEL_W) return false;
		if (y2 < 0 || y2 >= LEVEL_H) return false;

		if (tileKind[levelMap[y1][x1]] != TILE_IMPASS) return false;

		if (tileKind[levelMap[y2][x2]] == TILE_IMPASS) return false;

		return true;
	}

	// flood fills from (x,y) a zone, using tile type
	public static final void floodZone(int x, int y, byte zone, boolean traverse)
	{
		// Recursive fill over TILE_NONE tiles still in zone 0. Non-door tiles get the zone before
		// their neighbours are tried, so none of them is entered twice.
		byte tile = levelMap[y][x];

		// Door tiles end the fill here and are never spread from, so a fill cannot cross a door.
		if (tile >= 1 && tile <= 5)
		{
			// door tiles join the zone only when reached going down or right
			if (traverse) levelZoneMap[y][x] = zone;
			return;
		}

		levelZoneMap[y][x] = zone;

		// flows in four directions
		if (y > 0 && tileKind[levelMap[y - 1][x]] == TILE_NONE && levelZoneMap[y - 1][x] == 0)
			floodZone(x, y - 1, zone, false);
		if (x > 0 && tileKind[levelMap[y][x - 1]] == TILE_NONE && levelZoneMap[y][x - 1] == 0)
			floodZone(x - 1, y, zone, false);
		if (y < LEVEL_H - 1 && tileKind[levelMap[y + 1][x]] == TILE_NONE && levelZoneMap[y + 1][x] == 0)
			floodZone(x, y + 1, zone, true);
		if (x < LEVEL_W - 1 && tileKind[levelMap[y][x + 1]] == TILE_NONE && levelZoneMap[y][x + 1] == 0)
			floodZone(x + 1, y, zone, true);
	}

	public static final void updateFrame()
	{
		frameCnt++;

		// While a dialog is open nothing else updates. The only work is advancing pages, and
		// render closes the dialog once the page number passes the last '$' section.
		if (dialogVisible)
		{ // dialog boxes
			// Pages advance on the keys in this mask, at most once per 500 ms of wall time.
			if ((Blade.keysPressed & 0x20e00) != 0 && System.currentTimeMillis() - dialogTimer >= 500L)
			{
				// unlock new weapons
				if (messageIndex == 36) weaponMask |= 2;
				// Key messages are numbered 30 + levelIndex * 6 + key number, so 36 is level 1's
				// first key, 45 level 2's fourth, 48 level 3's first and 54 level 4's first. They
				// grant weapon bits 1, 2, 3 and 4 in turn.
				if (messageIndex == 45) weaponMask |= 4;
				if (messageIndex == 48) weaponMask |= 8;
				if (messageIndex == 54) weaponMask |= 0x10;

				// Each new page starts scrolled to the top.
				ScreenManager.resetScroll();
				messagePage++;

				dialogTimer = System.currentTimeMillis();
				return;
			}
		}
		else
		{
			// Entities move first, then doors, then overlaps are pushed apart, and the camera
			// follows last so it tracks the settled player position.
			updateEntities();
			updateDoors();
			resolveCollisions();
			updateCamera();

			// KEY_CLEAR switches Blade to the in-game menu screen.
			if ((Blade.keysPressed & ScreenManager.KEY_CLEAR) != 0)
			{
				ScreenManager.changeState(ScreenManager.SCR_IN_GAME_MENU, 0);
				Blade.state = ScreenManager.GAME_STATE_SCREENS;
			}
		}
	}

	public static final void render()
	{
		// Buckets are rebuilt against the current camera on every frame, because the entity, edge
		// and door chains are keyed by screen row.
		rebuildBuckets();
		// Tiles go first and vertical faces next, so sprites can cover them; then the bucketed
		// edges, doors and entities; then the black roofs of solid blocks over all of them; the
		// HUD comes last.
		drawTiles();

		// vertical wall edges
		for (int i = 0; i < edgesHCount; i++)
		{
			// Faces of locked zones use style 0, whose 22 shades in heightGradient are all 0, so
			// they draw black.
			if ((1 << edgesH[i][4] & indoorsMask) != 0)
				drawVerticalStrip(edgesH[i][0] - CAM_X, edgesH[i][1] - CAM_Y, edgesH[i][2], edgesH[i][3],
					wallStyles[edgesH[i][4] + (levelIndex << 4)]);
			else
				drawVerticalStrip(edgesH[i][0] - CAM_X, edgesH[i][1] - CAM_Y, edgesH[i][2], edgesH[i][3], 0);
		}

		drawSprites();
		drawFloorRects();
		drawHud();

		if (dialogVisible)
		{ // dialog box text, pages separated by '$'
			// Finds the position of the messagePage-th '$'. For A$B$C, pages 0, 1 and 2 give A, B
			// and C; page 3 finds no third separator and closes the dialog.
			int subLen = 0;

			for (int i = 0; i < messagePage; i++)
				subLen = Blade.texts[messageIndex].indexOf('$', subLen + 1);

			if (subLen == -1)
			{
				dialogVisible = false;
				Ui.setMessage(Blade.texts[TEXT_WARNING], Blade.texts[TEXT_TIP], MSG_TIME);
			}
			else
			{
				int subLen2 = Blade.texts[messageIndex].indexOf('$', subLen + 1);
				// subLen is 0 only on page 0; stepping it to -1 makes the substring start at the
				// first character.
				if (subLen == 0) subLen--;
				String subStr;
				if (subLen2 == -1) subStr = Blade.texts[messageIndex].substring(subLen + 1);
				else subStr = Blade.texts[messageIndex].substring(subLen + 1, subLen2);

				graphics.setClip(0, 0, WIDTH, HEIGHT);
				graphics.setColor(0x2b0034);
				graphics.fillRect(2 * 5, 2 * 5, WIDTH - (4 * 5), 88);

				graphics.setColor(0xffffff);
				graphics.drawRect(2 * 5, 2 * 5, WIDTH - (4 * 5), 88);

				graphics.setClip(3 * 5, 3 * 5, WIDTH - (6 * 5), 64 + 4);

				// scrollLimit is the height of the text beyond the 68-px window. A positive value
				// means there is more text below.
				ScreenManager.scrollLimit =
					(ScreenManager.drawWrappedText(subStr, Ui.captionFont, 3 * 5, (3 * 5) - ScreenManager.scrollOffset, Blade.screenWidth - (7 * 5), 999, 0, Ui.subheadingFont.getHeight(), 0, true) + 2)
					* Ui.subheadingFont.getHeight() - (64 + 4);

				ScreenManager.checkScrollKeys(64 + 4);
				graphics.setClip(0, 0, WIDTH, HEIGHT);

				// more text below
				if (ScreenManager.scrollLimit > 0)
				{
					graphics.setClip(0, 0, WIDTH, HEIGHT);
					graphics.drawImage(Blade.images[7], Blade.halfWidth, Blade.screenHeight - 15, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}

		// debug info
		if ((Blade.unlockedFlags & 0x10) != 0)
		{
			// Prints the player's pixel position, zone, key count and frame rate over a black box.
			graphics.setColor(0);
			graphics.fillRect(55, 0, 65, 18);
			graphics.setColor(0xffffff);

			graphics.setFont(Ui.largeFont);
			graphics.drawString("" + (entities[playerIndex][VEC_POSITION_X] >> 8), 60, 4, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("" + (entities[playerIndex][VEC_POSITION_Y] >> 8), 80, 4, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("" + entities[playerIndex][VEC_ZONE], 100, 4, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("" + keyCount, 80, 10, Graphics.TOP | Graphics.LEFT);
			graphics.drawString("" + Blade.gameCanvas.fps, 100, 10, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static final void resetClip()
	{
		graphics.setClip(0, 0, WIDTH, HEIGHT);
	}

	// helps draw entities in order
	public static final void rebuildBuckets()
	{
		int i;

		// Chains are rebuilt from empty each frame. Heads are pushed at the front, so within a
		// bucket the entry linked last is drawn first.
		for (i = 0; i < BUCKET_COUNT; i++)
		{
			bucketFirstEntity[i] = -1;
			bucketFirstEdge[i] = -1;
			bucketFirstDoor[i] = -1;
		}

		for (i = activeHead; i != -1; i = entities[i][VEC_NEXT])
		{
			// 16px buckets
			int y = ((entities[i][VEC_POSITION_Y] >> 8) - CAM_Y) >> 4;
			// The bucket is the screen row divided by 16, clamped to 0..15, so anything below 256
			// px lands in the last bucket. An entity at world y 500 with CAM_Y 400 goes into
			// bucket 6.
			if (y < 0) y = 0;
			if (y >= BUCKET_COUNT) y = BUCKET_COUNT - 1;

			// some entities are drawn first or last
			if ((entities[i][VEC_FLAGS] & 0x100) != 0) y = 0;
			else if ((entities[i][VEC_FLAGS] & 0x200) != 0) y = BUCKET_COUNT - 1;

			entities[i][VEC_BUCKET_NEXT] = bucketFirstEntity[y];
			bucketFirstEntity[y] = (byte) i;
		}

		for (i = 0; i < edgesVCount; i++)
		{
			// Edges outside the screen rows are not linked at all, and drawSprites only draws
			// linked edges, so they are skipped this frame.
			int y = edgesV[i][1] - CAM_Y;
			// must be on screen
			if (y > 0 && y < HEIGHT)
			{
				y = y >> 4;
				if (y < 0) y = 0;
				if (y >= BUCKET_COUNT) y = BUCKET_COUNT - 1;

				edgesV[i][5] = bucketFirstEdge[y];
				bucketFirstEdge[y] = (byte) i;
			}
		}

		for (i = 0; i < doorCount; i++)
		{
			// The -64 margin keeps a door whose top is up to 64 px above the screen, the height of
			// a two-tile vertical door.
			int y = doors[i][DOOR_Y] - CAM_Y;
			// must be on screen, more permissive than walls
			if (y > -64 && y < HEIGHT)
			{
				y = y >> 4;
				if (y < 0) y = 0;
				if (y >= BUCKET_COUNT) y = BUCKET_COUNT - 1;

				doors[i][DOOR_NEXT] = bucketFirstDoor[y];
				bucketFirstDoor[y] = (byte) i;
			}
		}
	}

	// this displays using a tile table
	public static final void drawTiles()
	{
		// CAM_X 70 gives first column 2 and x = -6, so that column starts 6 px off screen.
		int startX = CAM_X >> 5;
		int startY = CAM_Y >> 5;
		int x = -(CAM_X & 0x1f);
		int y = -(CAM_Y & 0x1f);

		int tilesX = viewCols;
		int tilesY = viewRows;
		// one column/row less when aligned to the grid
		if (x == 0) tilesX--;
		if (y == 0) tilesY--;

		byte t;
		for (int ty = startY; ty < startY + tilesY; ty++)
		{
			for (int tx = startX; tx < startX + tilesX; tx++, x += TILE_SIZE)
			{
				// Tiles past the map or in locked zones draw the shadow tile 47, and index 0 draws
				// nothing.
				if (ty < LEVEL_H && tx < LEVEL_W)
				{
					// if zone is still locked, draw shadow
					if ((indoorsMask & (1 << levelZoneMap[ty][tx])) == 0) t = 47;
					else t = levelMap[ty][tx];
				}
				else
					t = 47;

				if (t > 0) graphics.drawImage(tileImages[t], x, y, Graphics.TOP | Graphics.LEFT);
			}

			// Rewinds x to the start of the row for the next tile row.
			x -= tilesX << 5;
			y += TILE_SIZE;
		}
	}

	public static final void unlockZone(int zone)
	{
		// Already unlocked zones return at once, so doors and loaders may call this freely.
		int zoneBit = 1 << zone;

		if ((indoorsMask & zoneBit) != 0) return;
		indoorsMask |= zoneBit;

		// Sorting right away wakes dormant entities of the new zone that are near the camera,
		// because the wake test requires an unlocked zone.
		sortEntityLists();

		// draw zone in the minimap
		scratchGraphics.setColor(0x8000);
		for (int y = 0; y < LEVEL_H; y++)
			for (int x = 0; x < LEVEL_W; x++)
				if (levelZoneMap[y][x] == zone) scratchGraphics.fillRect(x, y, 1, 1);

		// Door pixels are repainted after the zone so they stay visible on top of the new green.
		refreshZoneColors();
	}

	// colors door tiles on the minimap by whether they can be opened
	public static final void refreshZoneColors()
	{
		// Recolours every door pixel from keyCount, olive when the player has enough keys and
		// orange-red when not; the key pickup calls it after keyCount grows.
		for (int y = 0; y < LEVEL_H; y++)
			for (int x = 0; x < LEVEL_W; x++)
			{
				byte i = tileDoors[y][x];
				if (i != -1)
				{
					if (keyCount >= requiredKeys[(levelIndex << 4) + i]) scratchGraphics.setColor(0x808000);
					else scratchGraphics.setColor(0xc04000);

					scratchGraphics.fillRect(x, y, 1, 1);
				}
			}
	}

	public static final void drawHud()
	{
		int hudX = HALF_WIDTH - 32;
		int hudY = HEIGHT - 18;

		// health bar length
		int healthLen = entities[playerIndex][VEC_HP] >> 9;

		// healthLen is HP >> 9, the bar length in pixels; the player's maximum of 32512 gives 63,
		// which exactly fills the 63-px inner bar.
		resetClip();
		graphics.setColor(0);
		graphics.drawRect(hudX, hudY - 1, 64, 12);
		graphics.setColor(0x600000);
		graphics.fillRect(hudX + 1, hudY + 8, 63, 4);

		// blinking effect at low HP
		if (healthLen > 8 || (frameCnt & 0x2) != 0)
		{
			// At 8 px or less the bar only shows on frames where bit 1 of frameCnt is set, two
			// frames on and two off.
			graphics.setColor(0xff0000);
			graphics.fillRect(hudX + 1, hudY, healthLen, 8);
		}

		// door alert
		if ((statusFlags & 0x4) != 0)
		{
			// The alert is drawn once and its bit cleared, so it stays on screen only while
			// bumpTile keeps setting bit 2 each frame.
			resetClip();
			graphics.drawImage(Blade.images[23], HALF_WIDTH - 11, 4, 0);
			statusFlags &= ~4;
		}

		drawMinimap(5, 5);

		// draw weapon menu (right side)
		resetClip();
		// Four weapon slots, 8 px apart: slots missing from weaponMask are covered in black and
		// the selected one is filled red.
		hudX = WIDTH - 40;
		graphics.drawImage(Blade.images[12], hudX - 3, 2, 0);
		// cover unused weapons
		graphics.setColor(0);
		for (int i = 0; i < 4; i++)
			if ((weaponMask & (1 << i)) == 0) graphics.fillRect(hudX + 1 + (i << 3), 8, 6, 4);
		graphics.setColor(0xff0000);

		graphics.fillRect(hudX + 1 + (weaponType << 3), 8, 6, 4);

		// weapon icon
		drawSpriteFrameScaled(22, 32, 23, hudX + 16, 23, 0, weaponType);
	}

	// draws the minimap around the player
	public static final void drawMinimap(int x, int y)
	{
		// objectivePositions holds x,y pairs per key number, so the objective for the next key
		// sits at keyCount * 2. Its 14 entries allow keys 0..6.
		final int target = keyCount << 1;

		resetClip();
		graphics.drawImage(Blade.images[12], x - 3, y - 3, 0);

		graphics.setColor(0);
		graphics.fillRect(x, y, 32, 32);

		// scroll the zone map with the player
		graphics.setClip(x, y, 32, 32);
		// The image has one pixel per tile, so position >> 13 is the player's pixel in it, and
		// drawing at 15 minus that puts the player's tile at pixel 15 of the 32-px box. A player
		// on tile 20,10 draws the image at x - 5, y + 5.
		graphics.drawImage(scratchImage, x + 15 - (entities[playerIndex][VEC_POSITION_X] >> 13),
			y + 15 - (entities[playerIndex][VEC_POSITION_Y] >> 13), 0);

		// player is always in the center
		graphics.setColor(0xffffff);
		graphics.drawRect(x + 15, y + 15, 1, 1);

		// current objective, clamped to the map edge
		int dx = (entities[playerIndex][VEC_POSITION_X] - objectivePositions[target]) >> 13;
		int dy = (entities[playerIndex][VEC_POSITION_Y] - objectivePositions[target + 1]) >> 13;

		// Clamping to 14 tiles each way keeps the marker inside the box, between pixels 1 and 29.
		// The offset is player minus objective, hence the subtraction when drawing.
		if (dx < -14) dx = -14;
		else if (dx > 14) dx = 14;

		if (dy < -14) dy = -14;
		else if (dy > 14) dy = 14;

		// The marker blinks, two frames shown and two hidden.
		if ((frameCnt & 2) != 0)
		{
			graphics.setColor(0xff00);

			graphics.drawRect(x + 15 - dx, y + 15 - dy, 1, 1);
		}
	}

	public static final void updateCamera()
	{
		// Each call moves the camera a quarter of the way toward centring the player: 200 px off
		// gives a step of 50, then 37. The shift rounds down, so a camera 1 to 3 px right of or
		// below its target stays there, while from the other side it keeps stepping by at least 1
		// until it arrives.
		final int X = entities[playerIndex][VEC_POSITION_X] >> 8;
		final int Y = entities[playerIndex][VEC_POSITION_Y] >> 8;

		// quarter of the difference between center and player
		CAM_X -= ((CAM_X - X + HALF_WIDTH) >> 2);
		CAM_Y -= ((CAM_Y - Y + HALF_HEIGHT) >> 2);

		// limit to world space
		if (CAM_X < 0) CAM_X = 0;
		if (CAM_Y < 0) CAM_Y = 0;

		if (CAM_X > 1248 - WIDTH) CAM_X = 1248 - WIDTH;
		if (CAM_Y > 1280 - HEIGHT) CAM_Y = 1280 - HEIGHT;
	}

	// sets the door tiles solid (closed) or passable; a closing door pushes the player out
	public static final void setDoorClosed(int index, boolean closed)
	{
		final int door_col = doors[index][DOOR_CELL_X];
		final int door_row = doors[index][DOOR_CELL_Y];
		// Only the player is checked, and only by tile; other entities in the doorway are not
		// moved.
		final int player_col = entities[playerIndex][VEC_POSITION_X] >> 13;
		final int player_row = entities[playerIndex][VEC_POSITION_Y] >> 13;

		int crushed = 0;

		levelCollMap[door_row][door_col] = closed;
		if (player_col == door_col && player_row == door_row) crushed = 1;

		if (doors[index][DOOR_TYPE] == 0)
		{ // two tiles tall
			levelCollMap[door_row + 1][door_col] = closed;
			if (player_col == door_col && player_row == door_row + 1) crushed = 1;
		}
		else if (doors[index][DOOR_TYPE] == 2)
		{ // two tiles wide
			levelCollMap[door_row][door_col + 1] = closed;
			if (player_row == door_row && player_col == door_col + 1) crushed = 1;
		}

		// Clearing the 13 low bits moves the player to the top edge of its tile for horizontal
		// doors, or the left edge for vertical ones.
		if (closed && crushed != 0)
		{
			if (doors[index][DOOR_TYPE] == 0x3 || doors[index][DOOR_TYPE] == 0x2) entities[playerIndex][VEC_POSITION_Y] &= 0xffe000;
			else entities[playerIndex][VEC_POSITION_X] &= 0xffe000;
		}
	}

	public static final void updateDoors()
	{
		// Opening takes 8 frames from 256 in steps of 32, the door then stays open for 40 frames,
		// and closing takes another 8. Door tiles are passable from the end of opening until the
		// end of closing.
		for (int i = 0; i < doorCount; i++)
		{
			switch (doors[i][DOOR_STATE])
			{
				case DOOR_OPENING:
					doors[i][DOOR_MOVE] -= 32;
					if (doors[i][DOOR_MOVE] <= 0)
					{
						doors[i][DOOR_STATE] = DOOR_OPEN;
						doors[i][DOOR_TIMER] = 0;
						setDoorClosed(i, false);
					}
					break;

				case DOOR_OPEN:
					doors[i][DOOR_TIMER]++;

					if (doors[i][DOOR_TIMER] == 40) doors[i][DOOR_STATE] = DOOR_CLOSING;
					break;

				case DOOR_CLOSING:
					doors[i][DOOR_MOVE] += 32;
					if (doors[i][DOOR_MOVE] >= 256)
					{
						doors[i][DOOR_STATE] = DOOR_CLOSED;
						setDoorClosed(i, true);
					}
					break;
			}
		}
	}

	public static final void initEntityList()
	{
		// Empties the active and dormant lists and chains all 75 slots into the free list in order
		// 0, 1, ..., 74, so the next spawns take slots from 0 upward.
		activeHead = -1;
		dormantHead = -1;
		freeHead = 0;

		for (int i = 0; i < 75; i++)
			entities[i][VEC_NEXT] = i + 1;

		entities[75 - 1][VEC_NEXT] = -1;
	}

	public static final void loadEntities(String name)
	{
		// Each record is seven 16-bit little-endian values, 14 bytes. The bytes 0x10 and 0x01 give
		// 0x0110, which is 272; values of 0x8000 and above wrap negative in the short.
		short[] entry = new short[7];
		InputStream is;
		DataInputStream dis;

		try
		{
			is = blade.getClass().getResourceAsStream(name);
			dis = new DataInputStream(is);

			// Reads records until a read throws at the end of the data, which ends the loop.
			while (true)
				try
				{
					for (int i = 0; i < 7; i++)
					{
						entry[i] = (short) dis.readUnsignedByte();
						entry[i] += dis.readUnsignedByte() << 8;
					}

					// spawn condition, type, x, y, parameter, facing, state
					if (entry[1] == 20 || entry[1] == 19) continue;

					// Records of types 19 and 20 are skipped. Map pixels become fixed point by <<
					// 8, and the spawn key count, facing and state are stored as read.
					int addr = spawnEntity(entry[1], entry[2] << 8, entry[3] << 8, entry[4]);
					entities[addr][VEC_SPAWN] = entry[0];
					entities[addr][VEC_FACING] = entry[5];
					entities[addr][VEC_STATE] = entry[6];
					// update entity zone
					entities[addr][VEC_ZONE] =
						levelZoneMap[entities[addr][VEC_POSITION_Y] >> 13][entities[addr][VEC_POSITION_X] >> 13];

					// remember objective positions for the minimap
					if (entry[1] == 14 || entry[1] == 15 || entry[1] == 16)
					{
						// The param of an objective is its key number, so it picks the x,y pair in
						// objectivePositions.
						final int offset = entry[4] << 1;
						objectivePositions[offset] = entities[addr][VEC_POSITION_X];
						objectivePositions[offset + 1] = entities[addr][VEC_POSITION_Y];
					}

				}
				catch (Exception e)
				{
					break;
				}

			dis.close();
			is.close();
		}
		catch (Exception e)
		{}
	}

	/**
	 * Takes a slot, clears it and fills type, position, param and the per-type HP and flags; the
	 * result is never -1, so callers index entities with it directly.
	 */
	public static final int spawnEntity(int type, int x, int y, int param)
	{
		int index = -1;

		// A full pool reuses an active slot instead of failing: first any entity with flag 0x20,
		// then the first one of type 10, 20 and 19 in that order, and slot 1 as the last resort. A
		// reused slot keeps its place in its list.
		if (freeHead == -1)
		{
			// entity pool is full, look for a recyclable entity
			for (int i = activeHead; i != -1; i = entities[i][VEC_NEXT])
			{
				if ((entities[i][VEC_FLAGS] & 0x20) != 0)
				{
					index = i;
					break;
				}
			}

			if (index == -1)
			{
				// replace by type priority
				for (int j = 0; j < replaceableTypes.length; j++)
				{
					for (int i = activeHead; i != -1; i = entities[i][VEC_NEXT])
						if (entities[i][VEC_TYPE] == replaceableTypes[j])
						{
							index = i;
							j = replaceableTypes.length;
							break;
						}
				}

				if (index == -1) index = 1;
			}
		}
		else
		{
			// use free entities pool
			index = freeHead;
			freeHead = entities[index][VEC_NEXT];

			// create as active
			entities[index][VEC_NEXT] = activeHead;
			// Pushing onto the front means an entity spawned during updateEntities is not visited
			// until the next frame, since that loop has already passed the old head.
			activeHead = index;
		}

		// Clearing all fields would also clear the list link, so it is saved and restored around
		// the wipe.
		final int previous_entry = entities[index][VEC_NEXT];

		// clean array, copy next field back
		for (int j = 0; j < VEC_COUNT; j++)
			entities[index][j] = 0;

		entities[index][VEC_NEXT] = previous_entry;

		entities[index][VEC_TYPE] = type;
		entities[index][VEC_POSITION_X] = x;
		entities[index][VEC_POSITION_Y] = y;
		entities[index][VEC_PARAM] = param;

		entities[index][VEC_HP] = entityHealth[type];
		entities[index][VEC_FLAGS] = entityFlags[type];

		// snap to the tile grid
		if ((entityFlags[type] & SPRITE_SIZED) != 0)
		{
			// 0xffe000 clears the low 13 bits, moving the position to its tile's top-left corner.
			entities[index][VEC_POSITION_X] &= 0xffe000;
			entities[index][VEC_POSITION_Y] &= 0xffe000;
		}
		return index;
	}

	public static final void releaseEntity(int index)
	{
		// Walks the active list for the slot before this one to unlink it, so the cost grows with
		// the list. The slot then goes on the free list, which overwrites VEC_NEXT; callers
		// iterating the active list must read it before calling.
		if (index != activeHead)
		{
			for (int i = activeHead; i != -1; i = entities[i][VEC_NEXT])
				if (entities[i][VEC_NEXT] == index)
				{
					entities[i][VEC_NEXT] = entities[index][VEC_NEXT];
					break;
				}
		}
		else
			activeHead = entities[index][VEC_NEXT];

		// put at top of free list
		entities[index][VEC_NEXT] = freeHead;
		freeHead = index;
	}

	public static final void sortEntityLists()
	{
		int next, nextNext;

		// wake dormant entities that are near the camera, spawnable and in an unlocked zone
		next = dormantHead;
		// dormantTail is the last node kept in the list, so a removed node is bypassed by linking
		// past it. When the head itself is removed, both restart from the new head.
		int dormantTail = dormantHead;
		for (; next != -1; next = nextNext)
		{
			nextNext = entities[next][VEC_NEXT];

			int dx = entities[next][VEC_POSITION_X] - ((CAM_X + HALF_WIDTH) << 8);
			int dy = entities[next][VEC_POSITION_Y] - ((CAM_Y + HALF_HEIGHT) << 8);

			// Wakes an entity within 76800 fixed-point units, 300 px, of the screen centre on both
			// axes, once keyCount reaches its VEC_SPAWN and its zone is unlocked.
			if (dx > -76800 && dx < 76800 && dy > -76800 && dy < 76800
				&& entities[next][VEC_SPAWN] <= keyCount
				&& (indoorsMask & (1 << entities[next][VEC_ZONE])) != 0)
			{
				if (next == dormantHead)
				{
					dormantHead = entities[next][VEC_NEXT];
					dormantTail = dormantHead;
				}
				else
					entities[dormantTail][VEC_NEXT] = entities[next][VEC_NEXT];

				entities[next][VEC_NEXT] = activeHead;
				activeHead = next;
			}
			else
				dormantTail = next;
		}

		// look for active entities that should be put dormant
		int activeTail = activeHead;
		next = activeHead;

		for (; next != -1; next = nextNext)
		{
			nextNext = entities[next][VEC_NEXT];

			int dx = entities[next][VEC_POSITION_X] - ((CAM_X + HALF_WIDTH) << 8);
			int dy = entities[next][VEC_POSITION_Y] - ((CAM_Y + HALF_HEIGHT) << 8);

			// Active entities go back once 300 px or more from the screen centre, unless flag 0x10
			// keeps them, or whenever keyCount is below their VEC_SPAWN. Entities with flag 0x20
			// are freed instead of kept dormant.
			if (((entities[next][VEC_FLAGS] & 0x10) == 0
					&& (dx <= -76800 || dx >= 76800 || dy <= -76800 || dy >= 76800))
				|| entities[next][VEC_SPAWN] > keyCount)
			{
				if (next == activeHead)
				{
					activeHead = entities[next][VEC_NEXT];
					activeTail = activeHead;
				}
				else
					entities[activeTail][VEC_NEXT] = entities[next][VEC_NEXT];

				if ((entities[next][VEC_FLAGS] & 0x20) != 0)
				{ // put back into free list
					entities[next][VEC_NEXT] = freeHead;
					freeHead = next;
				}
				else
				{ // put in dormant list
					entities[next][VEC_NEXT] = dormantHead;
					dormantHead = next;
				}
			}
			else
				activeTail = next;
		}
	}

	public static final void updateEntities()
	{
		int next;

		// remove released entities
		for (int i = activeHead; i != -1; i = next)
		{
			// next is read before releaseEntity rewrites VEC_NEXT to link into the free list.
			next = entities[i][VEC_NEXT];
			if ((entities[i][VEC_FLAGS] & SPRITE_RELEASE) != 0) releaseEntity(i);
		}

		// The player updates before every other entity, so enemies react to its new position this
		// frame.
		updatePlayer();

		// Bit 1 is rebuilt by the enemy cases below. updatePlayer has already run, so the player's
		// door checks in bumpTile see the value from the previous frame.
		statusFlags &= ~2;

		for (int i = activeHead; i != -1; i = entities[i][VEC_NEXT])
		{
			switch (entities[i][VEC_TYPE])
			{
				case 2:	// ball
				{
					// Every 8 frames the ball picks the nearest entity with flag 0x4000. A result
					// of 0 or -1 counts as no target, and the ball heads back to the player.
					if ((frameCnt & 7) == 0) entities[i][VEC_TARGET] = findNearestEntity(i, 16384);

					int moveDirection;
					if (entities[i][VEC_TARGET] > 0)
					{ // homing to a target
						moveDirection = directionOf(entities[i][VEC_POSITION_X] - entities[entities[i][VEC_TARGET]][VEC_POSITION_X],
							entities[i][VEC_POSITION_Y] - entities[entities[i][VEC_TARGET]][VEC_POSITION_Y]);
					}
					else
					{ // returns to player
						moveDirection = directionOf(entities[i][VEC_POSITION_X] - entities[playerIndex][VEC_POSITION_X],
							entities[i][VEC_POSITION_Y] - entities[playerIndex][VEC_POSITION_Y]);
					}
					// The direction points from the target to the ball, so negating its x step and
					// adding its y step, with y growing downward, pushes the ball toward the
					// target by 512 per frame on a straight axis.
					entities[i][VEC_KNOCK_X] += -dirDelta[moveDirection] << 1;
					entities[i][VEC_KNOCK_Y] += dirDelta[moveDirection + 2] << 1;

					// The post-increment releases the ball on its 51st update, and clearing bit 0
					// lets the player throw again.
					if ((entities[i][VEC_TIMER]++) == 50)
					{
						entities[i][VEC_FLAGS] |= SPRITE_RELEASE;
						statusFlags &= ~1;
					}

					break;
				}

				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:	// enemies
					// An enemy in the player's zone locks doors when the level's mask has bit 15 -
					// zone set, for example bit 12 for zone 3.
					if (entities[i][VEC_ZONE] == entities[playerIndex][VEC_ZONE]
						&& (levelLockingZones[levelIndex] & (1 << (15 - entities[i][VEC_ZONE]))) != 0)
					{
						statusFlags |= 2;
					}

					updateEntity(i);
					break;

				case 10:
				case 11:
					// In state 15 these types drift 16 per frame and are released after 10 frames,
					// once the offset passes 150.
					if (entities[i][VEC_STATE] == 15)
					{
						entities[i][VEC_FRAME] += 16;
						if (entities[i][VEC_FRAME] > 150)
							entities[i][VEC_FLAGS] |= SPRITE_RELEASE;
					}
					break;

				case 12:	// particle
				{
					int val;

					// A facing of -1 means no sideways drift; otherwise the particle moves 2 ×
					// dirDelta per frame.
					if ((val = entities[i][VEC_FACING]) != -1)
					{
						entities[i][VEC_POSITION_X] += dirDelta[val] << 1;
						entities[i][VEC_POSITION_Y] -= dirDelta[val + 2] << 1;
					}

					// falling
					entities[i][VEC_HEIGHT] += entities[i][VEC_SPEED];
					entities[i][VEC_SPEED]++;

					// With the speed -3 and height -26 that damageEntity gives, the height runs
					// -29, -31, -32, -32, -31, -29, a small arc, and the particle is released on
					// its sixth update.
					entities[i][VEC_TIMER]++;
					if (entities[i][VEC_TIMER] >= 6) entities[i][VEC_FLAGS] |= SPRITE_RELEASE;
					break;
				}

				case 13:	// explosion
					entities[i][VEC_TIMER]++;

					if (entities[i][VEC_TIMER] >= 6)
						entities[i][VEC_FLAGS] |= SPRITE_RELEASE;
					break;
			}

			// Entities with flag 0x400 or SPRITE_REBOUND move by their knockback, and a wall hit
			// sets 0x800, which chargeRight reads.
			if ((entities[i][VEC_FLAGS] & 0x40400) != 0 && applyKnockback(i))
				entities[i][VEC_FLAGS] |= 0x800;

			// The zone is refreshed after all movement, so drawing and waking use the final tile.
			entities[i][VEC_ZONE] = levelZoneMap[entities[i][VEC_POSITION_Y] >> 13][entities[i][VEC_POSITION_X] >> 13];
		}
	}

	/**
	 * Player state machine: 0 walks, 3 to 8 are attacks and 9 is dying.
	 */
	public static final void updatePlayer()
	{
		final int index = playerIndex;
		int requestedSpeed = 0;
		// the entity an attack hits, or the thrown ball
		int other;
		final int oldFacing = entities[index][VEC_FACING];
		final int previousState = entities[index][VEC_STATE];

		// The timer increments before the state runs and is zeroed at the end whenever the state
		// changed, so a new state sees 1 on its first update; a staff swing hits on its third
		// update and ends on its fifth.
		entities[index][VEC_TIMER]++;

		switch (entities[index][VEC_STATE])
		{
			case 0:	// walking
			{
				// Only the four low key bits steer. Combinations that keyDirectionMap ignores
				// leave the facing unchanged but still ask for speed.
				if ((Blade.keysHeld & 0xf) != 0)
				{
					int dirAsKey = keyDirectionMap[Blade.keysHeld & 0xf];

					if (dirAsKey != -1) entities[index][VEC_FACING] = dirAsKey;

					// 2560 is 10 px per frame; approachSpeed adds 1024 a frame, so full speed
					// takes three updates: 1024, 2048, 2560.
					requestedSpeed = 2560;
				}

				// An even Blade.selectedAction sets the facing directly and walks.
				if (Blade.selectedAction != -1 && (Blade.selectedAction & 1) == 0)
				{
					entities[index][VEC_FACING] = Blade.selectedAction;
					requestedSpeed = 2560;
				}

				// stop when turning more than 45 degrees
				int turn = (oldFacing - entities[index][VEC_FACING]) & 7;
				// Turning by two or more eighths zeroes the requested speed, so approachSpeed
				// brakes by 2048 a frame: 2560, 512, 0.
				if (turn > 1 && turn < 7) requestedSpeed = 0;

				approachSpeed(index, requestedSpeed, 1024);
				moveEntity(index, entities[index][VEC_SPEED], entities[index][VEC_FACING]);

				// walk animation phase
				entities[index][VEC_FRAME] += (entities[index][VEC_SPEED] >> 4) + (entities[index][VEC_SPEED] >> 5);
				// The phase grows by 3/32 of the speed: at 2560 that is 160 + 80 = 240 per frame.
				// It wraps at 2048, so >> 8 gives 0..7 for walkBodyFrames.
				if (entities[index][VEC_FRAME] >= 2048) entities[index][VEC_FRAME] -= 2048;
				if (entities[index][VEC_FRAME] < 0) entities[index][VEC_FRAME] += 2048;

				// Flag 8 marks walking; drawLegs and the body frame choice use it to animate.
				if (requestedSpeed == 0) entities[index][VEC_FLAGS] &= ~8;
				else
				{
					entities[index][VEC_FLAGS] |= 8;

					// open doors in front of the player
					bumpTile(entities[index][VEC_POSITION_X], entities[index][VEC_POSITION_Y], entities[index][VEC_FACING]);
				}

				// Weapons can only be switched while walking, since no other state reads this key.
				if ((Blade.keysPressed & 0x200) != 0) nextWeapon();

				if ((Blade.keysPressed & 0x20800) != 0)
				{
					// The attack state is 3 + weaponType, so 3 to 6. With the staff, an attack
					// started after two hitting swings in a row becomes the finisher, state 8.
					entities[index][VEC_STATE] = 3 + weaponType;
					if (weaponType == 0 && comboCount == 2)
					{ // combo finisher
						comboCount = 0;
						entities[index][VEC_STATE] = 8;
					}

					// only one ball at a time
					if ((statusFlags & 1) != 0 && entities[index][VEC_STATE] == 6) entities[index][VEC_STATE] = 0;
				}

				// State 7 needs this key together with one from the second mask, and weapon bit 4.
				if ((Blade.keysPressed & 0x1000000) != 0 && (Blade.keysPressed & 0x3de00f) != 0 && (weaponMask & 0x10) != 0)
					entities[index][VEC_STATE] = 7;
				break;
			}

			case 3:	// staff attack
				if (entities[index][VEC_TIMER] == 3)
				{
					// Hits the first active entity with flag 4096 within 60 px (3600 squared)
					// inside the facing cone. Knockback of 8 × dirDelta is 2048, 8 px per frame on
					// a straight axis, before friction.
					other = findEntityWithFlag(index, 3600, 4096);

					if (other != -1)
					{
						damageEntity(other, 1536, entities[index][VEC_FACING]);
						entities[other][VEC_KNOCK_X] += dirDelta[oldFacing] << 3;
						entities[other][VEC_KNOCK_Y] -= dirDelta[oldFacing + 2] << 3;
						entities[other][VEC_FLAGS] |= 0x400;

						// count hits in combo
						comboCount++;
					}
					else
					{ // reset combo if no target hit
						comboCount = 0;
					}
				}

				if (entities[index][VEC_TIMER] == 5) entities[index][VEC_STATE] = 0;
				break;

			case 4:
				// Hits at timer 7 and, while an attack key is held, rewinds the timer to 1, so
				// hits repeat every 6 updates within 12000, about 109 px.
				if (entities[index][VEC_TIMER] == 7)
				{
					other = findEntityWithFlag(index, 12000, 8192);

					if (other != -1) damageEntity(other, 2560, entities[index][VEC_FACING]);

					// repeat while held
					if ((Blade.keysHeld & 0x20800) == 0)
					{
						entities[index][VEC_STATE] = 0;
						break;
					}
					entities[index][VEC_TIMER] = 1;
				}
				break;

			case 5:
				// One hit on the third update within 5000, about 70 px; the state ends on the
				// sixth.
				if (entities[index][VEC_TIMER] == 3 && (other = findEntityWithFlag(index, 5000, 32768)) != -1)
					damageEntity(other, 2560, entities[index][VEC_FACING]);

				if (entities[index][VEC_TIMER] == 6) entities[index][VEC_STATE] = 0;
				break;

			case 6:	// throw ball
				if (entities[index][VEC_TIMER] == 3)
				{
					// The ball spawns at the player and starts at 16 × dirDelta, 4096 or 16 px per
					// frame on an axis. Status bit 0 blocks another throw until it is caught or
					// expires.
					other = spawnEntity(2, entities[index][VEC_POSITION_X],
						entities[index][VEC_POSITION_Y], 0);

					entities[other][VEC_KNOCK_X] = dirDelta[entities[index][VEC_FACING]] << 4;
					entities[other][VEC_KNOCK_Y] = -dirDelta[entities[index][VEC_FACING] + 2] << 4;

					statusFlags |= 1;
				}

				if (entities[index][VEC_TIMER] == 6) entities[index][VEC_STATE] = 0;
				break;

			case 7:
				if (entities[index][VEC_TIMER] == 4)
				{
					// A single 6400 hit within 50 px on the fourth update, then back to walking.
					other = findEntityWithFlag(index, 2500, 65536);

					if (other != -1) damageEntity(other, 6400, entities[index][VEC_FACING]);

					entities[index][VEC_STATE] = 0;
				}
				break;

			case 8:	// combo finisher
				// The finisher deals 2048 instead of the staff's 1536, with the same reach and
				// knockback, and ends on the ninth update.
				if (entities[index][VEC_TIMER] == 4 && (other = findEntityWithFlag(index, 3600, 4096)) != -1)
				{
					damageEntity(other, 2048, entities[index][VEC_FACING]);
					entities[other][VEC_KNOCK_X] += dirDelta[oldFacing] << 3;
					entities[other][VEC_KNOCK_Y] -= dirDelta[oldFacing + 2] << 3;
					entities[other][VEC_FLAGS] |= 0x400;
				}

				if (entities[index][VEC_TIMER] == 9) entities[index][VEC_STATE] = 0;
				break;

			case 9:	// dying
				// After 20 frames of dying, Blade returns to its intro screen and gameState
				// records the death.
				if (entities[index][VEC_TIMER] == 20)
				{
					Blade.initialized = false;
					ScreenManager.changeState(ScreenManager.SCR_INTRO, 0);
					Blade.state = ScreenManager.GAME_STATE_SCREENS;
					gameState = 1;
				}
				break;
		}

		// entered a new map square, refresh entity lists
		int sectorKey = (entities[index][VEC_POSITION_Y] & 0xe000) + (entities[index][VEC_POSITION_X] >> 13);

		// The key keeps the tile column in the low bits and the row modulo 8 above them, so
		// stepping to any neighbouring tile changes it. Tile 5,10 gives 2 × 8192 + 5 = 16389.
		if (sectorKey != lastSectorKey)
		{
			sortEntityLists();
			lastSectorKey = sectorKey;
		}

		// update entity zone
		entities[index][VEC_ZONE] = levelZoneMap[entities[index][VEC_POSITION_Y] >> 13]
			[entities[index][VEC_POSITION_X] >> 13];

		if (previousState != entities[index][VEC_STATE]) entities[index][VEC_TIMER] = 0;
	}

	/**
	 * Runs one enemy for one frame: patrol states 10 to 13, idle state 14, attack state 16 and
	 * dying state 17.
	 */
	public static final void updateEntity(int i)
	{
		// Type 8 keeps its own timer in chargeRight.
		if (entities[i][VEC_TYPE] != 8) entities[i][VEC_TIMER]++;

		// start attacking when the player is seen or when hit
		if (entities[i][VEC_STATE] < 16 && (canTarget(i, playerIndex, 12000)
			|| (entities[i][VEC_FLAGS] & 0x40) != 0))
		{
			// Once it sees the player within about 109 px in its facing cone, or once hurt (flag
			// 0x40), an enemy switches to state 16; nothing here lowers the state again, and only
			// dying raises it further.
			entities[i][VEC_STATE] = 16;
		}

		switch (entities[i][VEC_STATE])
		{
			case 10:
			case 11:
			case 12:
			case 13:	// patrolling
				switch (entities[i][VEC_SUBSTATE])
				{
					case 0:	// walk until blocked
						// accelerateEntity returns true on a wall. The enemy then steps back 5
						// units by moving with a negative magnitude, stops its walk animation and
						// picks a turn by state.
						if (accelerateEntity(i, 1280))
						{
							moveEntity(i, -5, entities[i][VEC_FACING]);
							entities[i][VEC_FLAGS] &= ~8;

							entities[i][VEC_TIMER] = 0;

							switch (entities[i][VEC_STATE])
							{
								case 10:
									entities[i][VEC_SUBSTATE] = 1;
									break;
								case 11:
									entities[i][VEC_SUBSTATE] = 2;
									break;
								case 12:
									entities[i][VEC_SUBSTATE] = 3;
									break;
								case 13:
									// random & 3 gives 0 to 3, so the substate is 1 to 4 with 4
									// folded to 1: turning around is chosen half the time, and a
									// right or a left turn a quarter each.
									entities[i][VEC_SUBSTATE] = 1 + (random_rand[random_count++ & 0xff] & 0x3);

									if (entities[i][VEC_SUBSTATE] == 4) entities[i][VEC_SUBSTATE] = 1;
									break;
							}
						}
						break;

					case 1:	// turn around
						// The timer was zeroed when blocked; four eighth-turns on timers 1, 3, 5
						// and 7 face the enemy backwards, and walking resumes at 20.
						switch (entities[i][VEC_TIMER])
						{
							case 1:
							case 3:
							case 5:
							case 7:
								entities[i][VEC_FACING] = (entities[i][VEC_FACING] + 1) & 7;
								break;

							case 20:
								entities[i][VEC_SUBSTATE] = 0;
								break;
						}
						break;

					case 2:	// turn right
						// Two eighth-turns make a right angle, and walking resumes at 10; the left
						// turn below mirrors it.
						switch (entities[i][VEC_TIMER])
						{
							case 1:
							case 3:
								entities[i][VEC_FACING] = (entities[i][VEC_FACING] + 1) & 7;
								break;

							case 10:
								entities[i][VEC_SUBSTATE] = 0;
								break;
						}
						break;

					case 3:	// turn left
						switch (entities[i][VEC_TIMER])
						{
							case 1:
							case 3:
								entities[i][VEC_FACING] = (entities[i][VEC_FACING] - 1) & 7;
								break;

							case 10:
								entities[i][VEC_SUBSTATE] = 0;
								break;
						}
						break;
				}
				return;

			// State 14 neither moves nor attacks unless the check above raised it to 16.
			case 14:
				return;

			case 16:	// attacking
				switch (entities[i][VEC_TYPE])
				{
					case 3:
					case 4:
						steerTowardPlayer(i);
						break;

					case 5:
					case 6:
					case 7:
						chargePlayer(i);
						break;

					case 8:
						chargeRight(i);
						break;

					case 9:
						chargeDown(i);
						break;
				}

				// Attacking enemies may open doors they walk into or stand in.
				updateEntityTile(i);
				return;

			case 17:	// dying
				// Dying runs for six frames before release.
				entities[i][VEC_FRAME]++;
				if (entities[i][VEC_FRAME] == 6)
					entities[i][VEC_FLAGS] |= SPRITE_RELEASE;
				break;
		}
	}

	// keeps distance and shoots when lined up with the player
	public static final void steerTowardPlayer(int index)
	{
		int canShootPlayer = 1;
		int relX = (entities[playerIndex][VEC_POSITION_X] - entities[index][VEC_POSITION_X]) >> 8;
		int relY = (entities[playerIndex][VEC_POSITION_Y] - entities[index][VEC_POSITION_Y]) >> 8;

		entities[index][VEC_FACING] = directionOf(relX, relY);
		final int distSq = relX * relX + relY * relY;

		// updateEntity already advanced the timer for these types, so here it moves twice per
		// frame, and the shooting limit of 24 lasts 12 frames.
		entities[index][VEC_TIMER]++;

		// must be lined up with the player
		if ((entities[index][VEC_FACING] & 2) == 0)
		{
			// For facings 0, 1, 4 and 5 the player must be within 20 px horizontally; for the
			// others, within 20 px vertically.
			if (relX < -20 || relX > 20) canShootPlayer = 0;
		}
		else if (relY < -20 || relY > 20) canShootPlayer = 0;

		switch (entities[index][VEC_SUBSTATE])
		{
			case 0:

				// Distances are squared pixels: beyond 4400, about 66 px, it closes in; below
				// 3400, about 58 px, it backs off; in between it strafes to line up.
				if (distSq > 4400)
				{
					accelerateEntity(index, 1280);
					return;
				}

				if (distSq < 3400)
				{
					// A wall behind it stops backing off and starts shooting instead.
					if (accelerateEntity(index, -640))
					{ // cannot back off further
						entities[index][VEC_TIMER] = 0;
						entities[index][VEC_SUBSTATE] = 1;
						return;
					}
					break;
				}

				// strafe to line up
				if ((entities[index][VEC_FACING] & 2) != 0)
				{
					// Strafes at 320, 1.25 px per frame, across the facing toward the player's
					// line.
					if (relY < 0) moveEntity(index, 320, 0);
					else if (relY > 0) moveEntity(index, 320, 4);
				}
				else if (relX < 0) moveEntity(index, 320, 6);
				else if (relX > 0) moveEntity(index, 320, 2);

				if (canShootPlayer != 0)
				{
					entities[index][VEC_TIMER] = 0;
					entities[index][VEC_SUBSTATE] = 1;
					return;
				}
				break;

			case 1:	// shooting

				// Fires every 4th frame while lined up, dealing 64 for type 3 and 256 for type 4.
				if (entities[index][VEC_TIMER] < 24 && canShootPlayer != 0)
				{
					if ((frameCnt & 0x3) == 0)
					{
						if (entities[index][VEC_TYPE] == 3)
						{
							damageEntity(playerIndex, 64, entities[index][VEC_FACING]);
							return;
						}
						damageEntity(playerIndex, 256, entities[index][VEC_FACING]);
						return;
					}
					break;
				}

				// Losing the line or running out of time returns to positioning.
				entities[index][VEC_TIMER] = 0;
				entities[index][VEC_SUBSTATE] = 0;
				return;

			default:
				entities[index][VEC_TIMER] = 0;
				entities[index][VEC_SUBSTATE] = 0;
				break;
		}
	}

	public static final void chargePlayer(int index)
	{
		entities[index][VEC_FACING] =
			directionOf(entities[playerIndex][VEC_POSITION_X] - entities[index][VEC_POSITION_X],
				entities[playerIndex][VEC_POSITION_Y] - entities[index][VEC_POSITION_Y]);

		// Beyond 2800 squared pixels, about 53 px, it runs in; closer, it lunges on frames where
		// frameCnt & 7 is 1 and brakes toward -2560 on the others.
		if (distSqToPlayer(index) > 2800)
		{
			accelerateEntity(index, 1280);
			entities[index][VEC_SUBSTATE] = 0;
		}
		else if ((frameCnt & 7) == 1)
		{
			// lunge every 8 frames
			if (entities[index][VEC_SUBSTATE] == 0) moveEntity(index, 5120, entities[index][VEC_FACING]);
			else moveEntity(index, -2560, entities[index][VEC_FACING]);

			// Each lunge damages the player without a further range check: 512, 1024 or 2048 for
			// types 5, 6 and 7.
			switch (entities[index][VEC_TYPE])
			{
				case 5:
					damageEntity(playerIndex, 512, entities[index][VEC_FACING]);
					break;
				case 6:
					damageEntity(playerIndex, 1024, entities[index][VEC_FACING]);
					break;
				case 7:
					damageEntity(playerIndex, 2048, entities[index][VEC_FACING]);
					break;
			}
		}
		else
		{
			accelerateEntity(index, -2560);
		}

		// Within 1650, about 40 px, later lunges turn into 10-px steps back.
		if (distSqToPlayer(index) <= 1650) entities[index][VEC_SUBSTATE] = 1;
	}

	// lines up vertically with the player, then charges to the right
	public static final void chargeRight(int index)
	{
		// Squared pixel limits: farther than about 82 px starts a charge, nearer than about 22 px
		// stops one.
		final boolean farAway = distSqToPlayer(index) > 6800;
		final boolean tooClose = distSqToPlayer(index) < 500;

		// Flag 0x10 keeps this entity in the active list even far from the camera.
		entities[index][VEC_FLAGS] |= 0x10;
		entities[index][VEC_FACING] = 2;

		if (entities[index][VEC_SUBSTATE] == 0)
		{
			if (entities[index][VEC_POSITION_Y] > (entities[playerIndex][VEC_POSITION_Y] + 5))
				moveEntity(index, 640, 0);
			if (entities[index][VEC_POSITION_Y] < (entities[playerIndex][VEC_POSITION_Y] - 5))
				moveEntity(index, 640, 4);
		}

		if (entities[index][VEC_SUBSTATE] == 1 && entities[index][VEC_POSITION_X] > entities[playerIndex][VEC_POSITION_X] + 2560)
			entities[index][VEC_SUBSTATE] = 0;

		if (tooClose && entities[index][VEC_SUBSTATE] == 1) entities[index][VEC_SUBSTATE] = 0;

		if (farAway && entities[index][VEC_SUBSTATE] == 0)
			entities[index][VEC_SUBSTATE] = 1;

		if (farAway && entities[index][VEC_SUBSTATE] == 1 && entities[index][VEC_POSITION_X] > entities[playerIndex][VEC_POSITION_X] + 2560)
			entities[index][VEC_SUBSTATE] = 0;

		// after a wall hit
		if ((entities[index][VEC_FLAGS] & 0x800) != 0)
		{
			// A wall hit reported by applyKnockback flips between charging and lining up.
			if (entities[index][VEC_SUBSTATE] == 1) entities[index][VEC_SUBSTATE] = 0;
			else if (entities[index][VEC_SUBSTATE] == 0) entities[index][VEC_SUBSTATE] = 1;
		}

		if (entities[index][VEC_SUBSTATE] == 1)
		{ // charging
			// The charge accelerates to 2560 after the sixth update and ends after the eighteenth.
			if (entities[index][VEC_TIMER] > 6)
				accelerateEntity(index, 2560);
			else
				moveEntity(index, 320, entities[index][VEC_TIMER]);

			if (entities[index][VEC_TIMER] > 18) entities[index][VEC_SUBSTATE] = 0;
			entities[index][VEC_TIMER]++;
			return;
		}

		// retreats
		accelerateEntity(index, -1280);
		// Out of the charge it backs off toward -1280, and the timer is held at 0 for the next
		// charge.
		entities[index][VEC_TIMER] = 0;
	}

	// lines up horizontally with the player, then charges downwards
	public static final void chargeDown(int index)
	{
		// 20480 is 80 px above the player and 4608 is 18 px. arriving tests whether the tile
		// directly above is impassable.
		final boolean farAbove = entities[index][VEC_POSITION_Y] < entities[playerIndex][VEC_POSITION_Y] - 20480;
		final boolean inCloseRange = entities[index][VEC_POSITION_Y] > entities[playerIndex][VEC_POSITION_Y] - 4608;

		final boolean arriving =
			tileKind[levelMap[(entities[index][VEC_POSITION_Y] >> 13) - 1][entities[index][VEC_POSITION_X] >> 13]] == TILE_IMPASS;

		// startY lets the checks at the end tell whether this update moved it vertically at all.
		final int startY = entities[index][VEC_POSITION_Y];
		entities[index][VEC_FLAGS] |= 0x10;
		entities[index][VEC_FACING] = 4;

		if (entities[index][VEC_SUBSTATE] == 0)
		{
			if (entities[index][VEC_POSITION_X] > (entities[playerIndex][VEC_POSITION_X] + 5))
				moveEntity(index, 640, 6);

			if (entities[index][VEC_POSITION_X] < (entities[playerIndex][VEC_POSITION_X] - 5))
				moveEntity(index, 640, 2);
		}

		if (inCloseRange && entities[index][VEC_SUBSTATE] == 1) entities[index][VEC_SUBSTATE] = 0;

		if (farAbove) entities[index][VEC_SUBSTATE] = 1;

		if (entities[index][VEC_SUBSTATE] == 1)
		{
			if (entities[index][VEC_TIMER] > 6)
				accelerateEntity(index, 2560);
			else
				moveEntity(index, 320, 4);

			entities[index][VEC_TIMER]++;
		}
		else
		{
			accelerateEntity(index, -1280);
			entities[index][VEC_TIMER] = 0;
		}

		final int endY = entities[index][VEC_POSITION_Y];

		// did not move vertically
		if ((endY - startY) == 0 && arriving)
		{
			// Stuck below a solid tile: near the player's row it may start a charge and steps
			// toward the player at 1280; farther away it starts charging.
			if (inCloseRange)
			{
				if (distSqToPlayer(index) < 2000 && entities[index][VEC_SUBSTATE] == 0)
				{
					entities[index][VEC_SUBSTATE] = 1;
					moveEntity(index, 640, 4);
				}
				moveEntity(index, 1280, directionOf(
					entities[playerIndex][VEC_POSITION_X] - entities[index][VEC_POSITION_X],
					entities[playerIndex][VEC_POSITION_Y] - entities[index][VEC_POSITION_Y]));
			}
			else
			{
				entities[index][VEC_SUBSTATE] = 1;
			}
		}

		// A charge stuck with an open tile above drops back to lining up.
		if ((endY - startY) == 0 && entities[index][VEC_SUBSTATE] == 1
			&& tileKind[levelMap[(entities[index][VEC_POSITION_Y] >> 13) - 1]
				[entities[index][VEC_POSITION_X] >> 13]] != TILE_IMPASS)
		{
			entities[index][VEC_SUBSTATE] = 0;
		}
	}

	// opens doors the entity walks into or stands in
	public static final void updateEntityTile(int index)
	{
		bumpTile(entities[index][VEC_POSITION_X], entities[index][VEC_POSITION_Y], entities[index][VEC_FACING]);

		final byte doorIndex = tileDoors[entities[index][VEC_POSITION_Y] >> 13][entities[index][VEC_POSITION_X] >> 13];

		// Standing in a doorway reopens a closed or closing door with no key or lock check;
		// bumpTile, called first, does check those.
		if (doorIndex != -1 && (doors[doorIndex][DOOR_STATE] == DOOR_CLOSED || doors[doorIndex][DOOR_STATE] == DOOR_CLOSING))
			doors[doorIndex][DOOR_STATE] = DOOR_OPENING;
	}

	public static final int findNearestEntity(int index, int flags)
	{
		int nearest = -1;
		int bestDistSq = 0xffffff;

		// Scans the whole active list, including the caller if its own flags match, and returns -1
		// when no entity has any of the flags. Distances are in squared pixels.
		for (int cur = activeHead; cur != -1; cur = entities[cur][VEC_NEXT])
		{
			if ((entities[cur][VEC_FLAGS] & flags) != 0)
			{
				int dx = (entities[index][VEC_POSITION_X] - entities[cur][VEC_POSITION_X]) >> 8;
				int dy = (entities[index][VEC_POSITION_Y] - entities[cur][VEC_POSITION_Y]) >> 8;

				final int newDistSq = dx * dx + dy * dy;
				if (newDistSq < bestDistSq)
				{
					bestDistSq = newDistSq;
					nearest = cur;
				}
			}
		}

		return nearest;
	}

	public static final int findEntityWithFlag(int index, int maxDistSq, int flag)
	{
		// Returns the first match in active-list order, not the nearest one.
		for (int cur = activeHead; cur != -1; cur = entities[cur][VEC_NEXT])
		{
			if ((entities[cur][VEC_FLAGS] & flag) != 0 && canTarget(index, cur, maxDistSq)) return cur;
		}

		return -1;
	}

	public static final boolean canTarget(int index, int target, int radius)
	{
		final int dx = (entities[target][VEC_POSITION_X] - entities[index][VEC_POSITION_X]) >> 8;
		final int dy = (entities[target][VEC_POSITION_Y] - entities[index][VEC_POSITION_Y]) >> 8;
		final int distSq = dx * dx + dy * dy;

		// radius is a squared pixel distance; callers pass 3600 for 60 px. The wall test below
		// doubles each coordinate and shifts by 14, which selects the caller's own tile.
		if (distSq > radius) return false;	// too far

		// inside a wall
		if (levelCollMap[(entities[index][VEC_POSITION_Y] + entities[index][VEC_POSITION_Y]) >> 14]
			[(entities[index][VEC_POSITION_X] + entities[index][VEC_POSITION_X]) >> 14])
			return false;

		// target must be within 45 degrees of facing
		int deltaDir = (entities[index][VEC_FACING] - directionOf(dx, dy)) & 7;
		// deltaDir 0, 1 or 7 passes, so the target must lie in the facing or one eighth to either
		// side; the direction is taken from the caller to the target.
		if (deltaDir >= 2 && deltaDir != 7) return false;

		return true;
	}

	public static final int distSqToPlayer(int index)
	{
		// Squared pixel distance; 2800, for example, is about 53 px.
		int dx = (entities[playerIndex][VEC_POSITION_X] - entities[index][VEC_POSITION_X]) >> 8;
		int dy = (entities[playerIndex][VEC_POSITION_Y] - entities[index][VEC_POSITION_Y]) >> 8;

		return dx * dx + dy * dy;
	}

	public static final int directionOf(int dx, int dy)
	{
		// A component smaller than a quarter of the other gives a straight direction, within about
		// 14 degrees of the axis; otherwise a diagonal. (10, -100) gives 0, (100, 100) gives 3 and
		// (-100, 0) gives 6, and the final & 7 turns 8 back into 0.
		int direction = 1;
		int absX = (dx > 0) ? dx : -dx;
		int absY = (dy > 0) ? dy : -dy;

		// octants to directions
		if (absX < (absY >> 2))
		{
			direction = 0;
		}
		else if (absY < (absX >> 2))
		{
			direction = 2;
		}

		if (dy > 0) direction = 4 - direction;
		if (dx < 0) direction = 8 - direction;

		return direction & 0x7;
	}

	// tries to open the door in front of a position
	public static final void bumpTile(int X, int Y, int direction)
	{
		// Probes one tile ahead: dirDelta << 5 is 8192 in fixed point, 32 px, on a straight axis.
		// The 16-unit nudges are a sixteenth of a pixel.
		final int col = (X + (dirDelta[direction] << 5) - 16) >> 13;
		final int row = (Y - (dirDelta[direction + 2] << 5) + 16) >> 13;

		// keep excluding the edges
		if (col < 1 || col >= (Level.LEVEL_W - 1)) return;
		if (row < 1 || row >= (Level.LEVEL_H - 1)) return;

		byte doorId = tileDoors[row][col];

		// no door present, look at the neighbours across the direction
		if (doorId == -1)
		{
			// Directions 0, 1, 4 and 5 check the tiles left and right of the probe, the others the
			// tiles above and below, so a door beside the probe is also found.
			if ((direction & 2) == 0)
			{ // left or right neighbour
				doorId = tileDoors[row][col - 1];
				if (doorId == -1) doorId = tileDoors[row][col + 1];
			}
			else
			{ // top or bottom neighbour
				doorId = tileDoors[row - 1][col];
				if (doorId == -1) doorId = tileDoors[row + 1][col];
			}
		}

		if (doorId != -1)
		{
			// check if enough keys were collected
			if (keyCount >= requiredKeys[(levelIndex << 4) + doorId])
			{
				// With enough keys, only a closed door reacts; a door already opening, open or
				// closing is left alone.
				if (doors[doorId][DOOR_STATE] == DOOR_CLOSED)
				{
					// enemies lock the doors
					if ((statusFlags & 2) != 0)
					{
						statusFlags |= 4;
						return;
					}

					// Opening also unlocks every zone in the door's mask, revealing the room
					// behind it.
					doors[doorId][DOOR_STATE] = DOOR_OPENING;

					// unlock connected zones
					for (int z = 0; z < 16; z++)
						if ((doors[doorId][DOOR_ZONE] & (1 << z)) != 0) unlockZone(z);
				}
				return;
			}

			// show door alert
			statusFlags |= 4;
		}
	}

	/**
	 * Brings the speed toward targetSpeed, advances the walk animation, then moves along the
	 * facing.
	 */
	public static final boolean accelerateEntity(int index, int targetSpeed)
	{
		approachSpeed(index, targetSpeed, 1024);

		// walk animation phase
		entities[index][VEC_FRAME] += entities[index][VEC_SPEED] >> 3;
		// The phase advances by speed / 8: at 1280 that is 160 per frame, a full 2048 cycle in
		// under 13 frames.
		if (entities[index][VEC_FRAME] >= 2048) entities[index][VEC_FRAME] -= 2048;
		if (entities[index][VEC_FRAME] <= 0) entities[index][VEC_FRAME] += 2048;

		entities[index][VEC_FLAGS] |= 8;

		// Returns true when moveEntity met a wall, which patrols use as their cue to turn.
		return moveEntity(index, entities[index][VEC_SPEED], entities[index][VEC_FACING]);
	}

	/**
	 * Loops until it finds a set bit among 0..3. weaponMask must have one, which bit 0 from
	 * levelWeaponMasks ensures.
	 */
	public static final void nextWeapon()
	{
		do
		{
			// The & 3 wrap means bit 4 of weaponMask is never selected as a weapon type.
			weaponType = (weaponType + 1) & 3;
		}
		while ((weaponMask & (1 << weaponType)) == 0);
	}

	public static final void approachSpeed(int index, int targetSpeed, int accelAmount)
	{
		// Speeding up in the target's direction adds accelAmount and stops at the target; slowing
		// brakes at twice that but clamps at 0, not at the target. From 2560 toward 1280 with 1024
		// the speed goes to 512, then 1536 clamped to 1280.
		if (entities[index][VEC_SPEED] == targetSpeed) return;

		if (targetSpeed >= 0)
		{
			if (entities[index][VEC_SPEED] > targetSpeed)
			{ // brake twice as fast
				entities[index][VEC_SPEED] -= (accelAmount << 1);

				if (entities[index][VEC_SPEED] < 0)
				{
					entities[index][VEC_SPEED] = 0;
					return;
				}
			}
			else
			{
				entities[index][VEC_SPEED] += accelAmount;

				if (entities[index][VEC_SPEED] > targetSpeed)
				{
					entities[index][VEC_SPEED] = targetSpeed;
					return;
				}
			}
		}
		else
		{
			// For a negative target, a speed below it rises at double rate and stops at 0; a speed
			// above it falls by accelAmount down to the target, so 2560 toward -640 with 1024 runs
			// 1536, 512, -512, -640.
			if (entities[index][VEC_SPEED] < targetSpeed)
			{
				entities[index][VEC_SPEED] += (accelAmount << 1);

				if (entities[index][VEC_SPEED] > 0)
				{
					entities[index][VEC_SPEED] = 0;
					return;
				}
			}
			else
			{
				entities[index][VEC_SPEED] -= accelAmount;

				if (entities[index][VEC_SPEED] < targetSpeed)
					entities[index][VEC_SPEED] = targetSpeed;
			}
		}
	}

	public static final boolean moveEntity(int index, int magnitude, int direction)
	{
		boolean collided = false;
		int newX;

		// magnitude is a fixed-point distance along the direction; a negative one moves backwards
		// by flipping the direction.
		final int startX = entities[index][VEC_POSITION_X];
		final int startY = entities[index][VEC_POSITION_Y];
		newX = entities[index][VEC_POSITION_X];
		int newY = entities[index][VEC_POSITION_Y];

		final int shifted_width = entityRadius[entities[index][VEC_TYPE]] << 8;

		// A zero magnitude returns false without moving.
		if (magnitude == 0) return false;

		if (magnitude < 0)
		{
			// sign changes invert move
			magnitude = -magnitude;
			direction = (direction + 4) & 7;
		}

		// Directions 0, 1, 4 and 5 take this branch and 2, 3, 6 and 7 the other, so a diagonal
		// move changes one axis only, at 181/256 of the magnitude.
		if ((direction & 2) == 0)
		{
			// vertical move, slide sideways around corners
			newY = startY - ((dirDelta[direction + 2] * (magnitude + shifted_width)) >> 8);
			// The probe sits radius plus magnitude ahead and is tested at both side corners. A
			// blocked corner nudges the entity 4 px away from it and cancels the step, which
			// slides it round corners. Moving up by 2560 with radius 12 probes 5632 ahead and, if
			// clear, ends 2560 up.
			if (levelCollMap[newY >> 13][(startX - shifted_width) >> 13])
			{
				newX += 1 << 10;
				collided = true;
			}

			if (levelCollMap[newY >> 13][(startX + shifted_width) >> 13])
			{
				newX -= 1 << 10;
				collided = true;
			}

			if (collided)
				newY = startY;
			else
				newY += (dirDelta[direction + 2] * (shifted_width)) >> 8;

		}
		else
		{
			newX = startX + ((dirDelta[direction] * (magnitude + shifted_width)) >> 8);
			if (levelCollMap[(startY - shifted_width) >> 13][newX >> 13])
			{
				newY += 1 << 10;
				collided = true;
			}

			if (levelCollMap[(startY + shifted_width) >> 13][newX >> 13])
			{
				newY -= 1 << 10;
				collided = true;
			}

			if (collided)
				newX = startX;
			else
				newX -= (dirDelta[direction] * (shifted_width)) >> 8;

		}

		// write final
		entities[index][VEC_POSITION_X] = newX;
		entities[index][VEC_POSITION_Y] = newY;

		// Reports whether either corner was blocked, even when the two nudges cancelled out.
		return collided;
	}

	// moves an entity according to its knockback speed
	public static final boolean applyKnockback(int index)
	{
		int newX, newY;

		int velX = entities[index][VEC_KNOCK_X];
		int velY = entities[index][VEC_KNOCK_Y];

		// Zero velocity leaves the entity and its flags untouched, so SPRITE_REBOUND is only
		// cleared on an update that decelerates to zero.
		if (velX == 0 && velY == 0) return false;

		final int startX = entities[index][VEC_POSITION_X];
		final int startY = entities[index][VEC_POSITION_Y];

		boolean collided = false;

		final int tmpWidth = entityRadius[entities[index][VEC_TYPE]] << 8;
		// Friction per frame is 128 times the type's move shift: 384 for shift 3, so 2048 decays
		// through 1664, 1280, 896, 512 and 128 to 0.
		final int friction = 0x80 * entityMoveShift[entities[index][VEC_TYPE]];

		// check next horizontal move
		newX = startX + velX;
		boolean hitX;
		// X is tested first at the leading edge on the entity's current row, then Y is tested at
		// the new X, so a corner blocks only the axis that runs into it.
		if (velX > 0) hitX = levelCollMap[startY >> 13][(newX + tmpWidth) >> 13];
		else hitX = levelCollMap[startY >> 13][(newX - tmpWidth) >> 13];

		if (hitX)
		{ // bounce back
			// A wall reverses the velocity at a quarter of its strength and keeps the old position
			// on that axis.
			velX = -(velX >> 2);
			newX = entities[index][VEC_POSITION_X];
			collided = true;
		}

		// check next vertical move
		newY = startY + velY;
		boolean hitY;
		if (velY > 0) hitY = levelCollMap[(newY + tmpWidth) >> 13][newX >> 13];
		else hitY = levelCollMap[(newY - tmpWidth) >> 13][newX >> 13];

		if (hitY)
		{
			velY = -(velY >> 2);
			newY = entities[index][VEC_POSITION_Y];
			collided = true;
		}

		// decelerate both
		if (velX < 0)
		{
			velX += friction;
			if (velX > 0) velX = 0;
		}
		else if (velX > 0)
		{
			velX -= friction;
			if (velX < 0) velX = 0;
		}

		if (velY < 0)
		{
			velY += friction;
			if (velY > 0) velY = 0;
		}
		else if (velY > 0)
		{
			velY -= friction;
			if (velY < 0) velY = 0;
		}

		if (velX == 0 && velY == 0) entities[index][VEC_FLAGS] &= ~SPRITE_REBOUND;

		// write final
		entities[index][VEC_POSITION_X] = newX;
		entities[index][VEC_POSITION_Y] = newY;
		entities[index][VEC_KNOCK_X] = velX;
		entities[index][VEC_KNOCK_Y] = velY;

		return collided;
	}

	// handles pickups and pushes overlapping entities apart
	public static final void resolveCollisions()
	{
		// Visits each unordered pair of active entities once, with b running after a in the list,
		// so the cost grows with the square of the active count.
		int a = activeHead;

		while (a != -1)
		{ // ghosts
			if ((entities[a][VEC_FLAGS] & SPRITE_GHOST) != 0)
			{
				a = entities[a][VEC_NEXT];
				continue;
			}

			int b = entities[a][VEC_NEXT];
			while (b != -1)
			{
				if ((entities[b][VEC_FLAGS] & SPRITE_GHOST) != 0)
				{
					b = entities[b][VEC_NEXT];
					continue;
				}

				final int minDistance =
					(entityRadius[entities[a][VEC_TYPE]] + entityRadius[entities[b][VEC_TYPE]]) << 8;

				int distX, distY;

				// Overlap is a square test on both axes against the summed radii, in fixed point.
				if ((distX = (entities[a][VEC_POSITION_X] - entities[b][VEC_POSITION_X])) > -minDistance && distX < minDistance &&
					(distY = (entities[a][VEC_POSITION_Y] - entities[b][VEC_POSITION_Y])) > -minDistance && distY < minDistance)
				{
					// lower type goes first
					final int p0, p1;

					// Ordering by type makes the player, type 1, p0 against anything of a higher
					// type.
					if (entities[a][VEC_TYPE] < entities[b][VEC_TYPE])
					{
						p0 = a;
						p1 = b;
					}
					else
					{
						p0 = b;
						p1 = a;
					}

					if (entities[p0][VEC_TYPE] == 1)
					{ // player touches something
						switch (entities[p1][VEC_TYPE])
						{
							case 2:	// catch the ball

								// A ball can only be caught after 10 updates, so a ball still
								// overlapping the player right after the throw is not caught.
								if (entities[p1][VEC_TIMER] > 10)
								{
									entities[p1][VEC_FLAGS] |= SPRITE_RELEASE;
									statusFlags &= ~1;
								}
								break;

							case 10:	// health pickup

								// Heals only while below the maximum and caps at entityHealth[1];
								// the pickup's own VEC_HP is the amount.
								if (entities[playerIndex][VEC_HP] < entityHealth[1])
								{
									entities[playerIndex][VEC_HP] += entities[p1][VEC_HP];
									if (entities[playerIndex][VEC_HP] > entityHealth[1])
										entities[playerIndex][VEC_HP] = entityHealth[1];

									entities[p1][VEC_FLAGS] |= SPRITE_RELEASE;
								}
								break;

							case 14:
							case 15:	// key
								// Keys must be taken in order: only the key whose param equals
								// keyCount counts, and the message shown is 30 + levelIndex * 6 +
								// the key number.
								if (keyCount == entities[p1][VEC_PARAM])
								{
									dialogVisible = true;
									dialogTimer = System.currentTimeMillis();
									Ui.setMessage(Blade.texts[TEXT_DOOR_REQ], "", MSG_TIME);

									ScreenManager.resetScroll();
									messageIndex = 30 + levelIndex * 6 + keyCount;
									messagePage = 0;
									keyCount++;

									refreshZoneColors();

									if (entities[p1][VEC_TYPE] == 15)
									{
										// Type 15 stays in the world with replaced flags instead
										// of being released.
										entities[p1][VEC_FLAGS] = 160;
										break;
									}
									entities[p1][VEC_FLAGS] |= SPRITE_RELEASE;
								}
								break;

							case 16:	// level exit
								if (keyCount == entities[p1][VEC_PARAM])
								{
									// Level 5 is the last: reaching its exit sets gameState 2
									// instead of advancing, and either way the reached level is
									// saved before the screen changes.
									if (levelIndex == 5)
									{
										gameState = 2;
										Blade.initialized = false;
									}
									else levelIndex++;

									Blade.savedData[1] = levelIndex;
									Blade.saveRecords();

									if (gameState == 2) ScreenManager.changeState(ScreenManager.SCR_INTRO_TXT, 0);
									else ScreenManager.changeState(ScreenManager.SCR_LEVEL_INFO, 0);

									Blade.state = ScreenManager.GAME_STATE_SCREENS;
								}
								break;

						}
					}

					// ball hits a target
					if (entities[p0][VEC_TYPE] == 2 && (entities[p1][VEC_FLAGS] & 0x4000) != 0)
					{
						// A ball touching an entity with flag 0x4000 deals 1024 and provokes it,
						// then skips the push for this pair.
						damageEntity(p1, 1024, -1);
						entities[p1][VEC_FLAGS] |= 0x40;

						b = entities[b][VEC_NEXT];
						continue;
					}

					if ((entities[p0][VEC_FLAGS] & entities[p1][VEC_FLAGS] & SPRITE_COLLIDE) != 0)
					{
						int center_x, center_y;
						int separation;
						boolean moved;

						// Repeats until the approximate distance reaches minDistance, or a pass
						// moves neither entity. Each pass moves both entities away from the
						// midpoint by (pos - mid) >> shift, so shift 0 moves the whole half-gap.
						// Entities flagged 0x80 stay put, and a step into a wall is undone per axis.
						do
						{
							final int p0X = entities[p0][VEC_POSITION_X];
							final int p0Y = entities[p0][VEC_POSITION_Y];

							final int p1X = entities[p1][VEC_POSITION_X];
							final int p1Y = entities[p1][VEC_POSITION_Y];

							center_x = (p0X + p1X) >> 1;
							center_y = (p0Y + p1Y) >> 1;

							// push away from the center unless fixed
							if ((entities[p0][VEC_FLAGS] & 0x80) == 0)
							{
								entities[p0][VEC_POSITION_X] += (entities[p0][VEC_POSITION_X] - center_x)
									>> entityMoveShift[entities[p0][VEC_TYPE]];
								// dont walk through walls, correct move
								if (levelCollMap[entities[p0][VEC_POSITION_Y] >> 13][entities[p0][VEC_POSITION_X] >> 13])
									entities[p0][VEC_POSITION_X] = p0X;
								entities[p0][VEC_POSITION_Y] += (entities[p0][VEC_POSITION_Y] - center_y)
									>> entityMoveShift[entities[p0][VEC_TYPE]];
								if (levelCollMap[entities[p0][VEC_POSITION_Y] >> 13][entities[p0][VEC_POSITION_X] >> 13])
									entities[p0][VEC_POSITION_Y] = p0Y;
							}

							if ((entities[p1][VEC_FLAGS] & 0x80) == 0)
							{
								entities[p1][VEC_POSITION_X] += (entities[p1][VEC_POSITION_X] - center_x)
									>> entityMoveShift[entities[p1][VEC_TYPE]];
								if (levelCollMap[entities[p1][VEC_POSITION_Y] >> 13][entities[p1][VEC_POSITION_X] >> 13])
									entities[p1][VEC_POSITION_X] = p1X;
								entities[p1][VEC_POSITION_Y] += (entities[p1][VEC_POSITION_Y] - center_y)
									>> entityMoveShift[entities[p1][VEC_TYPE]];
								if (levelCollMap[entities[p1][VEC_POSITION_Y] >> 13][entities[p1][VEC_POSITION_X] >> 13])
									entities[p1][VEC_POSITION_Y] = p1Y;
							}

							int fp0dist;
							if ((fp0dist = (entities[p0][VEC_POSITION_X] - entities[p1][VEC_POSITION_X])) < 0) fp0dist = -fp0dist;
							int fp1dist;
							if ((fp1dist = (entities[p0][VEC_POSITION_Y] - entities[p1][VEC_POSITION_Y])) < 0) fp1dist = -fp1dist;

							// approximate distance
							if (fp0dist > fp1dist) separation = fp0dist + (fp1dist >> 2);
							else separation = fp1dist + (fp0dist >> 2);

							moved = entities[p0][VEC_POSITION_X] != p0X || entities[p0][VEC_POSITION_Y] != p0Y
								|| entities[p1][VEC_POSITION_X] != p1X || entities[p1][VEC_POSITION_Y] != p1Y;
						}
						while (separation < minDistance && moved);

						// Entities with flag 0x400 keep a quarter of their final offset from the
						// pair's midpoint as knockback velocity.
						if ((entities[p0][VEC_FLAGS] & 0x400) != 0)
						{
							entities[p0][VEC_KNOCK_X] = (entities[p0][VEC_POSITION_X] - center_x) >> 2;
							entities[p0][VEC_KNOCK_Y] = (entities[p0][VEC_POSITION_Y] - center_y) >> 2;
						}

						if ((entities[p1][VEC_FLAGS] & 0x400) != 0)
						{
							entities[p1][VEC_KNOCK_X] = (entities[p1][VEC_POSITION_X] - center_x) >> 2;
							entities[p1][VEC_KNOCK_Y] = (entities[p1][VEC_POSITION_Y] - center_y) >> 2;
						}

						// player bumps into an enemy
						if (entities[p0][VEC_TYPE] == 1 && entities[p1][VEC_TYPE] >= 3 && entities[p1][VEC_TYPE] <= 9)
						{
							// Touching an enemy provokes it, and bit 3 of Blade.unlockedFlags
							// removes it outright.
							entities[p1][VEC_FLAGS] |= 0x40;

							if ((Blade.unlockedFlags & 8) != 0) entities[p1][VEC_FLAGS] |= SPRITE_RELEASE;

							if (entities[p1][VEC_TYPE] == 8 || entities[p1][VEC_TYPE] == 9)
							{
								// Types 8 and 9 deal 300 on contact and, when touched mid-charge,
								// 2048 or 2560 more, which also ends the charge and throws the
								// player.
								damageEntity(p0, 300, -1);

								// hit while charging
								if (entities[p1][VEC_SUBSTATE] == 1)
								{
									if (entities[p1][VEC_TYPE] == 8)
									{
										damageEntity(p0, 2048, -1);
										entities[p1][VEC_SUBSTATE] = 0;
									}
									else
									{
										damageEntity(p0, 2560, -1);
										entities[p1][VEC_SUBSTATE] = 0;
									}
									entities[p0][VEC_FLAGS] |= SPRITE_REBOUND;
								}
							}

						}
					}
				}
				b = entities[b][VEC_NEXT];
			}
			a = entities[a][VEC_NEXT];
		}
	}

	// damages an entity, direction is the knockback direction or -1
	public static final void damageEntity(int index, int damage, int direction)
	{
		// Entities already being released take no damage and spawn no particles.
		if ((entities[index][VEC_FLAGS] & SPRITE_RELEASE) != 0) return;

		// A staff hit of 1536 against type 3's 4608 HP kills on the third hit.
		entities[index][VEC_HP] -= damage;

		// blood particles
		for (int i = 0; i < 2; i++)
		{
			// Every call that gets past the release check spawns two particles, even when the
			// damage is refunded below.
			final int particle = spawnEntity(12, entities[index][VEC_POSITION_X],
				entities[index][VEC_POSITION_Y], 0);

			entities[particle][VEC_FACING] = random_rand[random_count++ & 0xff] & 0x7;
			entities[particle][VEC_SPEED] = -3;
			entities[particle][VEC_HEIGHT] = -26;

		}

		if (index == playerIndex)
		{
			// already dying
			if (entities[index][VEC_STATE] == 9)
			{
				// A dying player gets the damage refunded.
				entities[index][VEC_HP] += damage;
				return;
			}

			// invulnerability cheat
			if ((Blade.unlockedFlags & 4) != 0) entities[index][VEC_HP] += damage;

			// At zero or below the player enters state 9, which updatePlayer ends after 20 frames.
			if (entities[index][VEC_HP] <= 0)
			{
				entities[index][VEC_STATE] = 9;
				entities[index][VEC_TIMER] = 0;

				return;
			}
		}
		else
		{
			if (entities[index][VEC_HP] <= 0)
			{ // throw body
				// A killing blow with a direction throws the body at 2 × dirDelta, 512 per frame
				// on an axis.
				if (direction != -1)
				{
					entities[index][VEC_FLAGS] |= SPRITE_REBOUND;
					entities[index][VEC_KNOCK_X] = dirDelta[direction] << 1;
					entities[index][VEC_KNOCK_Y] = -dirDelta[direction + 2] << 1;
				}

				// Enemy types 3 to 9 start dying as ghosts, so they stop colliding; other types
				// stay at zero or below HP with no state change.
				switch (entities[index][VEC_TYPE])
				{
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
						if (entities[index][VEC_STATE] != 17)
						{ // start dying
							entities[index][VEC_FRAME] = 0;
							entities[index][VEC_STATE] = 17;
							entities[index][VEC_FLAGS] |= SPRITE_GHOST;
						}
						break;
				}

				return;
			}

			// entity injured
			entities[index][VEC_FLAGS] |= 0x40;
		}
	}

	public static final void drawFloorRects()
	{
		resetClip();
		graphics.setColor(0);

		for (int i = 0; i < rectCount; i++)
		{
			int x1 = rects[i][0] - CAM_X;
			int y1 = rects[i][1] - CAM_Y;
			int x2 = rects[i][2] - CAM_X;
			int y2 = rects[i][3] - CAM_Y;

			// Culling uses the unprojected corners, while the fill uses the corners on the raised
			// plane, so roofs line up with the tops of the wall strips.
			if (x2 >= 0 && x1 <= WIDTH && y2 >= 0 && y1 <= HEIGHT)
			{
				int tx1 = screenX(x1);
				int ty1 = screenY(y1);

				int tx2 = screenX(x2);
				int ty2 = screenY(y2);

				graphics.fillRect(tx1, ty1, tx2 - tx1 + 1, ty2 - ty1 + 1);
			}
		}
	}

	// projects to the raised plane
	public static final int screenX(int x)
	{
		// Scales the offset from the screen centre by 340/256, about 1.33, lifting the point onto
		// the raised plane. With HALF_WIDTH 120, x = 0 maps to -40.
		return (((x - HALF_WIDTH) * 340) >> 8) + HALF_WIDTH;
	}

	public static final int screenY(int y)
	{
		// The same scale about VIEW_Y instead of the screen centre.
		return (((y - VIEW_Y) * 340) >> 8) + VIEW_Y;
	}

	public static final void drawHorizontalStrip(int x, int y, int side, int length, int id)
	{
		// only the side facing the view is drawn
		if (y < VIEW_Y)
		{
			// Above VIEW_Y only side 1 is drawn, and below it only side 0.
			if (side == 0) return;
		}
		else if (side == 1) return;

		resetClip();

		// Long edges are split into 96-px slices of 3 tiles, each culled on its own; a 224-px edge
		// gives two full slices and a 32-px rest of one tile.
		for (; length >= 96; length -= 96)
		{
			if (x > -96 && x < WIDTH) drawHorizontalSlice(x, y, 22, 3, id);
			x += 96;
		}

		if (length > 0 && x > -length && x < WIDTH) drawHorizontalSlice(x, y, 22, length >> 5, id);
	}

	// draws a wall of length tiles between the floor and the raised plane
	public static final void drawHorizontalSlice(int x, int y, int size, int length, int sid)
	{
		// Each style owns 22 consecutive colours in heightGradient.
		final int colorBase = sid * 22;

		final int floorX1 = x;
		final int floorY = y;
		final int floorX2 = x + length * TILE_SIZE;

		final int topX1 = screenX(floorX1);
		final int topY = screenY(floorY);
		final int topX2 = screenX(floorX2);

		int startX1, startX2, startY, endX1, endX2, endY;
		// Orders the two lines so the loop always runs downward from the upper one.
		if (topY < floorY)
		{
			startX1 = topX1;
			startX2 = topX2;
			startY = topY;
			endX1 = floorX1;
			endX2 = floorX2;
			endY = floorY;
		}
		else
		{
			startX1 = floorX1;
			startX2 = floorX2;
			startY = floorY;
			endX1 = topX1;
			endX2 = topX2;
			endY = topY;
		}

		final int h = endY - startY;

		// An edge on VIEW_Y has no height on screen and would divide by zero below, so it is
		// skipped.
		if (VIEW_Y == y) return;
		// The wall's height on screen is 84/256 of the distance to VIEW_Y, so this factor makes
		// the shade run from 0 at the floor line to about 21 at the top, the last of the 22
		// shades.
		final int fraction = 33000 / Math.abs(VIEW_Y - y);

		for (int pixelY = startY; pixelY < endY; pixelY += 2)
		{
			int shade = Math.max(0, Math.min(21, topY < floorY ? (endY - pixelY) / 2 * fraction >> 8 : (pixelY - startY) / 2 * fraction >> 8));
			int col = heightGradient[colorBase + shade];

			// Left and right ends are interpolated between the floor and top lines, painting a
			// trapezoid in 2-px rows.
			int column0 = startX1 + (endX1 - startX1) * (pixelY - startY) / h;
			int column1 = startX2 + (endX2 - startX2) * (pixelY - startY) / h;

			graphics.setColor(col & 0xffffff);
			graphics.fillRect(column0, pixelY, column1 - column0 + 1, 2);

			graphics.setColor(0);
			// Bit 24 of the colour adds a dark stripe along the left end, and bit 25 one in the
			// middle, the latter only on slices longer than one tile.
			if ((col & 0x1000000) != 0)
				graphics.fillRect(column0, pixelY, (column1 - column0) / 40, 2);

			if ((col & 0x2000000) != 0 && length > 1)
				graphics.fillRect(column0 + (column1 - column0) / 2, pixelY, (column1 - column0) / 20, 2);
		}

	}

	// same as above but rotated 90deg
	public static final void drawVerticalStrip(int x, int y, int side, int length, int id)
	{
		if (x < HALF_WIDTH)
		{
			// Left of the screen centre only side 1 is drawn, right of it only side 0.
			if (side == 0) return;
		}
		else if (side == 1) return;

		resetClip();

		for (; length >= 96; length -= 96)
		{
			if (y > -96 && y < HEIGHT) drawVerticalSlice(x, y, 22, 3, id);
			y += 96;
		}

		if (length > 0 && y > -length && y < HEIGHT) drawVerticalSlice(x, y, 22, length >> 5, id);
	}

	public static final void drawVerticalSlice(int x, int y, int size, int length, int sid)
	{
		final int colorBase = sid * 22;

		final int floorY1 = y;
		final int floorX = x;
		final int floorY2 = y + length * TILE_SIZE;

		// Only faces whose floor line lies on screen horizontally are drawn.
		if (floorX >= 0 && floorX < WIDTH)
		{
			// Slices wholly above or below the screen are skipped before any projection.
			if (floorY1 < 0 && floorY2 < 0) return;
			if (floorY1 >= HEIGHT && floorY2 >= HEIGHT) return;

			final int topY1 = screenY(floorY1);
			final int topX = screenX(floorX);
			final int topY2 = screenY(floorY2);

			int startY1, startY2, startX, endY1, endY2, endX;
			if (topX < floorX)
			{
				startY1 = topY1;
				startY2 = topY2;
				startX = topX;
				endY1 = floorY1;
				endY2 = floorY2;
				endX = floorX;
			}
			else
			{
				startY1 = floorY1;
				startY2 = floorY2;
				startX = floorX;
				endY1 = topY1;
				endY2 = topY2;
				endX = topX;
			}

			final int w = endX - startX;

			if (HALF_WIDTH == x) return;
			final int fraction = 33000 / Math.abs(HALF_WIDTH - x);

			for (int pixelX = startX; pixelX < endX; pixelX += 2)
			{
				int shade = Math.max(0, Math.min(21, topX < floorX ? (endX - pixelX) / 2 * fraction >> 8 : (pixelX - startX) / 2 * fraction >> 8));
				int col = heightGradient[colorBase + shade];

				int row0 = startY1 + (endY1 - startY1) * (pixelX - startX) / w;
				int row1 = startY2 + (endY2 - startY2) * (pixelX - startX) / w;

				graphics.setColor(col & 0xffffff);
				graphics.fillRect(pixelX, row0, 2, row1 - row0 + 1);

				graphics.setColor(0);
				if ((col & 0x1000000) != 0)
					graphics.fillRect(pixelX, row0, 2, (row1 - row0) / 40);

				if ((col & 0x2000000) != 0 && length > 1)
					graphics.fillRect(pixelX, row0 + (row1 - row0) / 2, 2, (row1 - row0) / 20);
			}
		}
	}

	// horizontal door, two leaves slide apart when longer than one tile
	public static final void drawHorizontalBeam(int x, int y, int size, int openAmount, int length)
	{
		// openAmount is DOOR_MOVE, 256 when shut and 0 when fully open, where nothing is drawn.
		if (openAmount == 0) return;

		// ease in and out
		int fraction;
		// Quadratic ease-in-out: 64 gives 32, 128 gives 128 and 192 gives 224.
		if (openAmount > 127)
		{
			int rest = 256 - openAmount;
			fraction = 256 - ((rest * rest) >> 7);
		}
		else
			fraction = (openAmount * openAmount) >> 7;

		resetClip();

		int X;
		// Doors wider than a tile split into two half-length leaves that slide apart: for 64 px,
		// closed leaves sit at x and x + 32, and at fraction 128 at x - 16 and x + 48.
		if (length > 32)
		{
			int shift = (length * fraction) >> 9;
			int X2 = x + length - shift;
			length >>= 1;

			if (X2 >= -length && X2 <= WIDTH && y >= 0 && y <= HEIGHT)
			{
				// Each leaf is a wall slice in style 1 topped by a 5-px pale strip on the raised
				// plane.
				drawHorizontalSlice(X2, y, size, length >> 5, 1);

				int X1 = screenX(X2);
				int Y1 = screenY(y);
				int SIZE = (length * 340) >> 8;

				graphics.setColor(0xe0e080);
				graphics.fillRect(X1, Y1 - 2, SIZE, 5);
			}

			X = x - length + shift;
		}
		else
		{
			// A one-tile door starts at x when closed and slides toward x + length as it opens.
			X = x + length - ((length * fraction) >> 8);
		}

		if (X >= -length && X <= WIDTH && y >= 0 && y <= HEIGHT)
		{
			drawHorizontalSlice(X, y, size, length >> 5, 1);

			int X1 = screenX(X);
			int Y1 = screenY(y);
			int SIZE = (length * 340) >> 8;

			graphics.setColor(0xe0e080);
			graphics.fillRect(X1, Y1 - 2, SIZE, 5);
		}
	}

	// vertical door, two leaves slide apart when longer than one tile
	public static final void drawVerticalBeam(int x, int y, int size, int openAmount, int length)
	{
		// Vertical counterpart of drawHorizontalBeam, with the leaves sliding along y.
		if (openAmount == 0) return;

		// ease in and out
		int fraction;
		if (openAmount > 127)
		{
			int rest = 256 - openAmount;
			fraction = 256 - ((rest * rest) >> 7);
		}
		else
			fraction = (openAmount * openAmount) >> 7;

		resetClip();

		int Y;
		if (length > 32)
		{
			int shift = (length * fraction) >> 9;
			int Y2 = y + length - shift;
			length >>= 1;

			if (x >= 0 && x <= WIDTH && Y2 >= -length && Y2 <= HEIGHT)
			{
				drawVerticalSlice(x, Y2, size, length >> 5, 1);

				int X1 = screenX(x);
				int Y1 = screenY(Y2);
				int SIZE = (length * 340) >> 8;

				graphics.setColor(0xe0e080);
				graphics.fillRect(X1 - 2, Y1, 5, SIZE);
			}

			Y = y - length + shift;
		}
		else
		{
			Y = y + length - ((length * fraction) >> 8);
		}

		if (x >= 0 && x <= WIDTH && Y >= -length && Y <= HEIGHT)
		{
			drawVerticalSlice(x, Y, size, length >> 5, 1);

			int X1 = screenX(x);
			int Y1 = screenY(Y);
			int SIZE = (length * 340) >> 8;

			graphics.setColor(0xe0e080);
			graphics.fillRect(X1 - 2, Y1, 5, SIZE);
		}
	}

	// draws walls, doors and entities bucket by bucket
	public static final void drawSprites()
	{
		// Bucket 0 is drawn first; within each 16-px band horizontal faces come before doors and
		// doors before entities, and lower bands overdraw higher ones.
		for (int i = 0; i < 16; i++)
		{
			// horizontal wall edges
			for (short edge = bucketFirstEdge[i]; edge != -1; edge = edgesV[edge][5])
			{
				if ((1 << edgesV[edge][4] & indoorsMask) != 0)
					drawHorizontalStrip(edgesV[edge][0] - CAM_X, edgesV[edge][1] - CAM_Y, edgesV[edge][2],
						edgesV[edge][3], wallStyles[edgesV[edge][4] + (levelIndex << 4)]);
				else
					drawHorizontalStrip(edgesV[edge][0] - CAM_X, edgesV[edge][1] - CAM_Y, edgesV[edge][2],
						edgesV[edge][3], 0);
			}

			// doors
			for (int door = bucketFirstDoor[i]; door != -1; door = doors[door][DOOR_NEXT])
			{
				// A door is drawn once either zone it joins is unlocked.
				if ((doors[door][DOOR_ZONE] & indoorsMask) != 0)
				{
					switch (doors[door][DOOR_TYPE])
					{
						case 0: // two tiles, vertical
							drawVerticalBeam(doors[door][DOOR_X] - CAM_X, doors[door][DOOR_Y] - CAM_Y, 22,
								doors[door][DOOR_MOVE], 64);
							break;

						case 1: // one tile, vertical
							drawVerticalBeam(doors[door][DOOR_X] - CAM_X, doors[door][DOOR_Y] - CAM_Y, 22,
								doors[door][DOOR_MOVE], 32);
							break;

						case 2: // two tiles, horizontal
							drawHorizontalBeam(doors[door][DOOR_X] - CAM_X, doors[door][DOOR_Y] - CAM_Y,
								22, doors[door][DOOR_MOVE], 64);
							break;

						case 3: // one tile, horizontal
							drawHorizontalBeam(doors[door][DOOR_X] - CAM_X, doors[door][DOOR_Y] - CAM_Y,
								22, doors[door][DOOR_MOVE], 32);
							break;
					}

					// debug door numbers
					if ((Blade.unlockedFlags & 0x10) != 0)
					{
						resetClip();

						graphics.setColor(0);

						graphics.drawString("" + door, doors[door][DOOR_X] - CAM_X + 1,
							doors[door][DOOR_Y] - CAM_Y + 1, 0);

						// Debug labels are green for doors the current keys can open and red
						// otherwise, over a black copy 1 px down and right.
						if (keyCount >= requiredKeys[(levelIndex << 4) + door]) graphics.setColor(0x00ff00);
						else graphics.setColor(0xff0000);

						graphics.drawString("" + door, doors[door][DOOR_X] - CAM_X,
							doors[door][DOOR_Y] - CAM_Y, 0);
					}
				}
			}

			// entities
			int cur = bucketFirstEntity[i];
			while (cur != -1)
			{
				int X, Y;

				if (entities[cur][VEC_STATE] == 15)
				{
					if (entities[cur][VEC_TYPE] == 10)
						X = entities[cur][VEC_POSITION_X] - entities[cur][VEC_FRAME];
					else
						X = entities[cur][VEC_POSITION_X] + entities[cur][VEC_FRAME];

					Y = entities[cur][VEC_POSITION_Y] - entities[cur][VEC_FRAME];
				}
				else
				{
					X = (entities[cur][VEC_POSITION_X] >> 8) - CAM_X;
					Y = (entities[cur][VEC_POSITION_Y] >> 8) - CAM_Y;
				}

				// skip entities in locked zones
				if ((indoorsMask & (1 << entities[cur][VEC_ZONE])) == 0)
				{
					cur = entities[cur][VEC_BUCKET_NEXT];
					continue;
				}

				resetClip();

				switch (entities[cur][VEC_TYPE])
				{
					case 1:	// player
					{
						// Sprite rows hold four facings, so the eight-way facing is halved, and
						// anim doubles the timer to index the leg and body frame pairs.
						final int dir = entities[cur][VEC_FACING] >> 1;
						final int anim = entities[cur][VEC_TIMER] << 1;
						int bodyX, bodyY;

						// upper body leans while attacking
						if (entities[cur][VEC_STATE] >= 3)
						{
							// While attacking, the upper body is shifted by bodyOffsets for the
							// facing.
							bodyX = X + bodyOffsets[dir << 1];
							bodyY = Y + bodyOffsets[(dir << 1) + 1];
						}
						else
						{
							bodyX = X;
							bodyY = Y;
						}

						switch (entities[cur][VEC_STATE])
						{
							case 0:
								drawLegs(cur, X, Y - 4);

								// Standing uses body frame 2; walking picks from walkBodyFrames by
								// the phase's top three bits.
								if ((entities[cur][VEC_FLAGS] & 8) == 0)
								{
									drawSpriteFrameScaled(3, 52, 54, X, Y - 26, 2, dir);
									break;
								}
								drawSpriteFrameScaled(3, 52, 54, X, Y - 26, walkBodyFrames[entities[cur][VEC_FRAME] >> 8], dir);
								break;

							case 3:
							{
								byte legFrame = staffFrames[anim];
								if (legFrame == 0)
									drawSpriteFrameScaled(2, 34, 34, X + handOffsetsA[dir << 1],
										Y - 4 + handOffsetsA[(dir << 1) + 1], legFrame, dir);
								else
									drawSpriteFrameScaled(2, 34, 34, X + handOffsetsB[dir << 1],
										Y - 4 + handOffsetsB[(dir << 1) + 1], legFrame, dir);

								drawSpriteFrameScaled(3, 52, 54, bodyX, bodyY - 26, staffFrames[anim + 1], dir);
								break;
							}

							case 4:
							{
								byte legFrame = heldWeaponFrames[anim];
								if (legFrame == 0)
									drawSpriteFrameScaled(2, 34, 34, X + handOffsetsA[dir << 1],
										Y - 4 + handOffsetsA[(dir << 1) + 1], legFrame, dir);
								else
									drawSpriteFrameScaled(2, 34, 34, X + handOffsetsB[dir << 1],
										Y - 4 + handOffsetsB[(dir << 1) + 1], legFrame, dir);

								drawSpriteFrameScaled(3, 52, 54, bodyX, bodyY - 26, heldWeaponFrames[anim + 1], dir);

								// weaponFlashFrames maps the timer to an eighth-turn offset from
								// the facing, so the flash sweeps around the player; 127 means no
								// flash on that step.
								byte weaponFrame = weaponFlashFrames[entities[cur][VEC_TIMER]];
								if (weaponFrame != 127)
								{
									int offset = (entities[cur][VEC_FACING] + weaponFrame) & 0x7;

									drawSpriteFrame(27, 5, 5, X + dxOffsetsB[offset],
										Y - 20 + dyOffsetsB[offset], frameCnt & 1);
								}
								break;
							}

							case 5:
							{
								byte legFrame = shortWeaponFrames[anim];
								if (legFrame == 0)
									drawSpriteFrameScaled(2, 34, 34, X + handOffsetsA[dir << 1],
										Y - 4 + handOffsetsA[(dir << 1) + 1], legFrame, dir);
								else
									drawSpriteFrameScaled(2, 34, 34, X + handOffsetsB[dir << 1],
										Y - 4 + handOffsetsB[(dir << 1) + 1], legFrame, dir);

								drawSpriteFrameScaled(3, 52, 54, bodyX, bodyY - 26, shortWeaponFrames[anim + 1], dir);

								// The sword sits at ring B plus ring C around the player and uses
								// the rotated facing mod 4 as its frame.
								byte swordFrame = swordFrames[entities[cur][VEC_TIMER]];

								if (swordFrame != 127)
								{
									int offset = (entities[cur][VEC_FACING] + swordFrame) & 0x7;
									drawSpriteFrame(19, 23, 23, X + dxOffsetsB[offset] + dxOffsetsC[offset],
										Y - 20 + dyOffsetsB[offset] + dyOffsetsC[offset],
										offset & 3);
								}
								break;
							}

							case 6:
							{
								byte legFrame = throwFrames[anim];
								if (legFrame == 0)
									drawSpriteFrameScaled(2, 34, 34, X + handOffsetsA[dir << 1],
										Y - 4 + handOffsetsA[(dir << 1) + 1], legFrame, dir);
								else
									drawSpriteFrameScaled(2, 34, 34, X + handOffsetsB[dir << 1],
										Y - 4 + handOffsetsB[(dir << 1) + 1], legFrame, dir);

								drawSpriteFrameScaled(3, 52, 54, bodyX, bodyY - 26, throwFrames[anim + 1], dir);
								break;
							}

							case 7:
							{
								byte legFrame = specialFrames[anim];
								if (legFrame == 0)
									drawSpriteFrameScaled(2, 34, 34, X + handOffsetsA[dir << 1],
										Y - 4 + handOffsetsA[(dir << 1) + 1], legFrame, dir);
								else
									drawSpriteFrameScaled(2, 34, 34, X + handOffsetsB[dir << 1],
										Y - 4 + handOffsetsB[(dir << 1) + 1], legFrame, dir);

								drawSpriteFrameScaled(3, 52, 54, bodyX, bodyY - 26, specialFrames[anim + 1], dir);

								// The special effect shows on the first two updates of state 7.
								if (entities[cur][VEC_TIMER] > 0 && entities[cur][VEC_TIMER] < 3)
								{
									drawSpriteFrame(25, 21, 21, bodyX + dxOffsetsA[dir << 1],
										bodyY - 26 + dyOffsetsA[dir << 1], dir);
								}
								break;
							}

							case 8:
							{
								byte legFrame = comboFrames[anim];
								// The finisher switches to hand offsets B from leg frame 2 up.
								if (legFrame < 2)
									drawSpriteFrameScaled(2, 34, 34, X + handOffsetsA[dir << 1],
										Y - 4 + handOffsetsA[(dir << 1) + 1], legFrame, dir);
								else
									drawSpriteFrameScaled(2, 34, 34, X + handOffsetsB[dir << 1],
										Y - 4 + handOffsetsB[(dir << 1) + 1], legFrame, dir);

								drawSpriteFrameScaled(3, 52, 54, bodyX, bodyY - 26, comboFrames[anim + 1], dir);
								break;
							}

							case 9:	// dying
								drawSpriteFrame(26, 34, 30, X, Y - 6, 0);
								break;
						}
						break;
					}

					case 2:	// ball
						drawSpriteFrame(18, 12, 12, X, Y - 12, frameCnt & 1);
						break;

					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					{
						// Dying types 5 to 7 play a separate death sprite; dying types 3 and 4
						// blink on odd frames instead.
						if (entities[cur][VEC_STATE] == 17 && entities[cur][VEC_TYPE] != 3 && entities[cur][VEC_TYPE] != 4)
						{
							drawSpriteFrame(24, 35, 42, X, Y, entities[cur][VEC_FRAME]);
							break;
						}

						// blink while dying
						if (entities[cur][VEC_STATE] == 17 && (frameCnt & 1) != 0)
						{
							cur = entities[cur][VEC_BUCKET_NEXT];
							continue;
						}

						drawLegs(cur, X, Y - 4);
						Y -= 12;

						// While attacking, the substate picks between the two sprite frames.
						int hitState = 0;
						if (entities[cur][VEC_STATE] == 16) hitState = entities[cur][VEC_SUBSTATE];

						switch (entities[cur][VEC_TYPE])
						{
							case 3:
								drawSpriteFrameScaled(14, 35, 35, X + 1, Y + 1, 1 - hitState,
									entities[cur][VEC_FACING] >> 1);

								// muzzle flash
								if (hitState != 0 && (frameCnt & 0x3) == 0)
									drawSpriteFrame(27, 5, 5, X + dxOffsetsA[entities[cur][VEC_FACING] & 0xe],
										Y + dyOffsetsA[entities[cur][VEC_FACING] & 0xe],
										(frameCnt >> 2) & 1);
								break;

							case 4:
								drawSpriteFrameScaled(14, 35, 35, X + 1, Y + 1, 1 - hitState,
									entities[cur][VEC_FACING] >> 1);

								if (hitState != 0 && (frameCnt & 0x3) == 0)
									drawSpriteFrame(27, 5, 5, X + dxOffsetsA[entities[cur][VEC_FACING] & 0xe],
										Y + dyOffsetsA[entities[cur][VEC_FACING] & 0xe],
										(frameCnt >> 2) & 1);
								break;

							case 5:
								drawSpriteFrameScaled(15, 51, 48, X + 1, Y + 1, 1 - hitState,
									entities[cur][VEC_FACING] >> 1);
								break;

							case 6:
								drawSpriteFrameScaled(16, 51, 53, X, Y + 1, 1 - hitState, entities[cur][VEC_FACING] >> 1);
								break;

							case 7:
								drawSpriteFrameScaled(16, 51, 53, X, Y + 1, 1 - hitState, entities[cur][VEC_FACING] >> 1);
								drawSpriteFrameScaled(17, 51, 45, X + 1, Y + 1, 1 - hitState, entities[cur][VEC_FACING] >> 1);
								break;
						}
						break;
					}

					case 8:
					case 9:
					{
						if (entities[cur][VEC_STATE] == 17)
						{
							// On level 5 a dying type 8 or 9 calls spawnBurst from here, during
							// drawing, once per rendered frame.
							if (levelIndex == 5)
							{
								drawSpriteFrame(24, 35, 42, X, Y, entities[cur][VEC_FRAME]);

								spawnBurst(cur);
								cur = entities[cur][VEC_BUCKET_NEXT];
								continue;
							}
							if ((frameCnt & 0x1) != 0)
							{
								cur = entities[cur][VEC_BUCKET_NEXT];
								continue;
							}
						}
						Y -= 12;

						int hitState = 0;
						if (entities[cur][VEC_STATE] == 16) hitState = entities[cur][VEC_SUBSTATE];

						switch (entities[cur][VEC_TYPE])
						{
							case 8:
								drawSpriteFrame(21, 41, 43, X, Y, 1 - hitState);
								break;

							case 9:
								drawSpriteFrame(20, 30, 40, X, Y, hitState);
								break;
						}
						// Only types 8 and 9 get a health bar.
						drawHealthBar(cur);
						break;
					}

					case 10:	// health pickup
						resetClip();
						graphics.drawImage(Blade.images[0], X - 8, Y - 8, 0);
						break;

					case 12:	// particle
					{
						resetClip();
						// four grey shades
						int shade = (cur & 0x3) << 6;
						// The slot number picks one of four greys: 0, 64, 128 or 192.
						graphics.setColor(shade, shade, shade);
						graphics.fillRect(X - 1, Y + entities[cur][VEC_HEIGHT], 3, 2);
						break;
					}

					case 13:	// explosion
						// An explosion grows to a 10-px disc over its first updates, then shrinks
						// while a ring expands; at timer 4 the disc is 10 px wide and the ring 20.
						// Green rises by 40 per update.
						if (entities[cur][VEC_TIMER] < 3)
						{
							graphics.setColor(0xff, entities[cur][VEC_TIMER] * 40, 0);
							drawCircle(X, Y, 5 * entities[cur][VEC_TIMER], true);
							break;
						}

						graphics.setColor(0xff, entities[cur][VEC_TIMER] * 40, 0);
						drawCircle(X, Y, 5 * (6 - entities[cur][VEC_TIMER]), true);
						drawCircle(X, Y, 5 * entities[cur][VEC_TIMER], false);
						break;

					case 15:
						resetClip();
						drawSpriteFrame(6, 26, 40, X, Y - 3, entities[cur][VEC_FACING]);
						break;

					case 16:	// exit, pulses when all keys are collected
						// The exit glows only when its param equals keyCount: four squares 8
						// frames apart shrink from 62 px over 32 frames and then restart.
						if (keyCount == entities[cur][VEC_PARAM])
						{
							resetClip();

							int mag = 31 - ((frameCnt + 8) & 0x1f);
							graphics.setColor(0x400000);
							graphics.drawRect(X - mag, Y - mag, mag << 1, mag << 1);

							mag = 31 - ((frameCnt + 16) & 0x1f);
							graphics.setColor(0x800000);
							graphics.drawRect(X - mag, Y - mag, mag << 1, mag << 1);

							mag = 31 - ((frameCnt + 24) & 0x1f);
							graphics.setColor(0xc00000);
							graphics.drawRect(X - mag, Y - mag, mag << 1, mag << 1);

							mag = 31 - ((frameCnt + 32) & 0x1f);
							graphics.setColor(0xff0000);
							graphics.drawRect(X - mag, Y - mag, mag << 1, mag << 1);
						}
						break;

					case 17:
						drawSpriteFrame(10, 61, 43, X, Y, entities[cur][VEC_PARAM]);
						break;

					case 18:
						drawSpriteFrame(11, 31, 63, X, Y, entities[cur][VEC_PARAM]);
						break;

					case 21:	// pillar
					{
						resetClip();

						// Pillars use VEC_PARAM as a half length; (param × 340) >> 7 is the full
						// length scaled onto the raised plane, 170 px for 64.
						if (entities[cur][VEC_FACING] == 0)
						{ // vertical
							int centre = screenX(X);
							int length = (entities[cur][VEC_PARAM] * 340) >> 7;

							graphics.setColor(0x101010);
							graphics.fillRect(centre - 4, screenY(Y - entities[cur][VEC_PARAM]), 8, length);

							graphics.setColor(0x404040);
							graphics.fillRect(centre - 2, screenY(Y - entities[cur][VEC_PARAM]), 4, length);
							break;
						}

						// horizontal
						int centre = screenY(Y);
						int length = (entities[cur][VEC_PARAM] * 340) >> 7;

						graphics.setColor(0x101010);
						graphics.fillRect(screenX(X - entities[cur][VEC_PARAM]), centre - 4, length, 8);

						graphics.setColor(0x404040);
						graphics.fillRect(screenX(X - entities[cur][VEC_PARAM]), centre - 2, length, 4);
						break;
					}
				}

				cur = entities[cur][VEC_BUCKET_NEXT];
			}
		}

		resetClip();
	}

	public static final void drawHealthBar(int index)
	{
		int max_hp = entityHealth[entities[index][VEC_TYPE]];
		// The bar is 25 px wide; type 8's 62464 HP gives 2498 HP per pixel, so 30000 HP shows 12
		// px. Only types 8 and 9 call it, and both maximums are far above 25.
		int hpPerPixel = (max_hp / 25);

		int remaining_hp = entities[index][VEC_HP] / hpPerPixel;

		int x1 = (entities[index][VEC_POSITION_X] >> 8) - CAM_X - 20;
		int y1 = (entities[index][VEC_POSITION_Y] >> 8) - CAM_Y - 30;

		resetClip();

		graphics.setColor(0x6e, 0x6e, 0x6e);
		graphics.drawRect(x1 - 2, y1 - 2, 28, 3);

		graphics.setColor(0);
		graphics.drawRect(x1 - 1, y1 - 1, 28, 3);

		graphics.setColor(0xff, 0x0, 0x0);
		graphics.fillRect(x1, y1, remaining_hp, 1);
	}

	public static final void drawCircle(int x, int y, int size, boolean fill)
	{
		if (fill)
		{
			// size is the diameter, and the circle is centred on x,y.
			graphics.fillArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
			return;
		}
		graphics.drawArc(x - (size >> 1), y - (size >> 1), size, size, 0, 360);
	}

	// shakes the camera and spawns particles and explosions
	public static final void spawnBurst(int index)
	{
		// The shake alternates sign every frame with amplitude 7 - 2 × VEC_FRAME, fading as the
		// dying animation advances.
		if ((frameCnt & 1) == 0) CAM_X += (7 - (entities[index][VEC_FRAME] << 1));
		else CAM_X -= (7 - (entities[index][VEC_FRAME] << 1));

		for (int i = 0; i < 2; i++)
		{
			final int particle = spawnEntity(12, entities[index][VEC_POSITION_X],
				entities[index][VEC_POSITION_Y], 0);

			entities[particle][VEC_FACING] = random_rand[random_count++ & 0xff] & 0x7;
			entities[particle][VEC_SPEED] = -3;
			entities[particle][VEC_HEIGHT] = -26;
		}

		// The explosion lands up to 63 px left or up and 64 px right or down of the entity.
		spawnEntity(13, entities[index][VEC_POSITION_X] +
			(((random_rand[random_count++ & 0xff] & 0x7f) - 63) << 8),
			entities[index][VEC_POSITION_Y] + (((random_rand[random_count++ & 0xff] & 0x7f) - 63) << 8), 0);
	}

	// draws the legs, animated while walking
	public static final void drawLegs(int index, int X, int Y)
	{
		// A standing entity uses leg frame 1.
		if ((entities[index][VEC_FLAGS] & 8) == 0)
		{
			drawSpriteFrameScaled(2, 34, 34, X, Y, 1, entities[index][VEC_FACING] >> 1);
			return;
		}
		drawSpriteFrameScaled(2, 34, 34, X, Y, WALK_LEG_FRAMES[(entities[index][VEC_FRAME] >> 8) & 3],
			entities[index][VEC_FACING] >> 1);
	}

	public static final void drawSpriteFrame(int spriteId, int width, int height, int x,
		int y, int frame)
	{
		int TOP_X = (x - (width >> 1));
		int TOP_Y = (y - (height >> 1));

		// Sheets hold frames side by side, each width px wide; the clip limits drawing to one cell
		// and the sheet is shifted left by width × frame. Sprites entirely off screen are skipped.
		if (TOP_X >= -width && TOP_X <= WIDTH && TOP_Y >= -height && TOP_Y <= HEIGHT)
		{
			final int X = width * frame;

			// When the top is above the screen, the clip starts at row 0 but keeps the full
			// height.
			if (TOP_Y < 0) graphics.setClip(TOP_X, 0, width, height);
			else graphics.setClip(TOP_X, TOP_Y, width, height);

			graphics.drawImage(Blade.images[spriteId], TOP_X - X, TOP_Y, 0);

			resetClip();
		}
	}

	public static final void drawSpriteFrameScaled(int spriteId, int width, int height, int x,
		int y, int frame, int direction)
	{
		int TOP_X = (x - (width >> 1));
		int TOP_Y = (y - (height >> 1));

		if (TOP_X >= -width && TOP_X <= WIDTH
			&& TOP_Y >= -height && TOP_Y <= HEIGHT)
		{
			final int X = width * frame;
			// Rows of the sheet hold the directions, so the sheet is also shifted up by height ×
			// direction.
			final int Y = height * direction;

			// A top above the screen shortens the clip by the hidden part.
			if (TOP_Y < 0) graphics.setClip(TOP_X, 0, width, height + TOP_Y);
			else graphics.setClip(TOP_X, TOP_Y, width, height);

			graphics.drawImage(Blade.images[spriteId], TOP_X - X, TOP_Y - Y, Graphics.TOP | Graphics.LEFT);
			resetClip();
		}
	}

	public static final void loadTileset()
	{
		try
		{
			tileset = Image.createImage("/res/tileset.png");
		}
		catch (Exception e)
		{ }

		// The sheet is cut row by row: with 10 tiles per row, a 320-px sheet, tile 23 comes from
		// 96,64.
		int stripN = tileset.getWidth() / TILE_SIZE;

		for (int i = 0; i < NUM_TILEIMAGES; i++)
		{
			tileImages[i] = Image.createImage(TILE_SIZE, TILE_SIZE);

			final Graphics tile_graphics = tileImages[i].getGraphics();

			final int xOffset = i % stripN * TILE_SIZE;
			final int yOffset = i / stripN * TILE_SIZE;

			tile_graphics.drawImage(tileset, -xOffset, -yOffset, Graphics.TOP | Graphics.LEFT);
		}
		// Drops the sheet reference once all tiles are copied.
		tileset = null;

		System.gc();
	}

	// map format: 40x40 tile bytes, row by row
	public static final void loadMap(String mapName)
	{
		InputStream is;
		DataInputStream dis;
		int row = 0;
		int col = 0;

		try
		{
			is = blade.getClass().getResourceAsStream(mapName);
			dis = new DataInputStream(is);

			// Fills levelMap row by row and stops early at the end of the data; tiles not read
			// keep their values from the previous map.
			while (row < LEVEL_H)
			{
				try
				{
					levelMap[row][col] = dis.readByte();

					if (++col >= LEVEL_W)
					{
						col = 0;
						row++;
					}
				}
				catch (Exception e)
				{
					break;
				}
			}

			dis.close();
		}
		catch (Exception e)
		{ }
	}

}
