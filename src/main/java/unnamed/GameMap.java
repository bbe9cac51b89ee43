/*
 * Holds two loadable map slots and everything needed to build, switch, reveal, query and draw a
 * tile map. A map comes either from a stored record (loadMap) or from a seed (createRandomMap).
 * Generation lays corridors and rooms on a coarse cell grid, splits the grid into regions chained
 * by keys and locked doors, then stamps tile patches for every grid corner, room and door into the
 * tile layers and tileFlags. Either way the result is packed into an Object[10] in mapData, and
 * setActiveMap copies one slot back into the shared statics that the collision, visibility, camera
 * and render methods read. Positions are fixed point with 4 fractional bits, tiles are 24 pixels
 * square, and grid cells are cellWidth by cellHeight tiles offset by half a cell.
 */
package unnamed;

import game.HG;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMap
{
    /**
     * One entry per map slot, each an Object[10]: 0 the tile layers, 1 tileFlags, 2 the GameObject
     * array, 3 the object count, 4 the effect array, 5 the effect count, 6 mapStats, 7 the saved
     * player posX and posY, 8 the int cell grid (generated maps and map 0 only), 9 the seven-byte
     * records of a generated map. A null entry means the slot has not been built, and setActiveMap
     * will not switch to it.
     */
    public static Object[][] mapData = new Object[2][];
    /**
     * Index into mapData of the slot whose data is currently held in the statics, or -1 when there
     * is none; saveState does nothing while it is -1.
     */
    public static byte activeSlot = -1;
    /**
     * Tile layers of the active map as [layer][row][column]; render draws index 0 as floor and
     * index 1 with the wall tileset, and -1 marks an empty tile.
     */
    public static short[][][] layers = null;
    /**
     * Per-tile flag byte of the active map: bits 0-2 are a height level used when drawing layer 1
     * tiles, 0x8 blocks movement and sight, 0x20 is set by markWalls, 0x40 makes a tile drawable,
     * 0x10 is set together with it, and updateVisibility puts 0x80 on the last tile row of each
     * reached cell.
     */
    public static byte[][] tileFlags = null;
    /**
     * Per-map integer settings: 0 is 0 for a stored map and 1 for a generated one, 1 the map or
     * dungeon index, 2 the title text id, 3 and 4 the level and level count shown in the title, 5
     * the seed (1 for stored maps), 8-9 the cell size in tiles, 10-11 cell offsets, 12-13 the grid
     * size in cells, 14-15 corridor step and turn chance, 16 the object count that gets logged,
     * 17-18 the tilesets, 19 the sound group bit set, 22 the start script or -1.
     */
    public static int[] mapStats = null;
    /**
     * Map size in tiles; setActiveMap takes it from layer 0, and the camera, revealAll and render
     * use it as their bounds.
     */
    public static short mapCols = 0;
    public static short mapRows = 0;
    /**
     * Cell size in tiles of the active map, copied from mapStats[8] and [9]; tileToColumn and
     * tileToRow divide by them, so they must be non-zero before those are called.
     */
    public static byte cellWidth = 0;
    public static byte cellHeight = 0;
    /**
     * Set to null whenever what is shown changes: on loading, on entering a level, and when
     * updateVisibility or revealAll mark new cells or tiles.
     */
    public static Image mapImage = null;
    public static Image tileSheet = null;
    public static Graphics graphics = null;
    public static int lastLoadedSlot = -1;
    public static int pendingSlot = -1;
    public static int levelCount = 0;
    public static int keyCount = 0;
    public static int portalCount = 0;
    public static int trapCount = 0;
    /**
     * Sprite sheet ids handed to Gfx for layer 0 and layer 1 tiles, copied from mapStats[17] and
     * [18] when a slot is activated.
     */
    public static byte floorTileset = 0;
    public static byte wallTileset = 0;
    /**
     * World pixel shown at the screen centre after shake is added; toScreenX and toScreenY
     * subtract it.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Camera position before shake; updateCamera eases it towards the follow target, and it
     * persists between calls so the easing carries on.
     */
    public static int smoothCameraX = 0;
    public static int smoothCameraY = 0;
    /**
     * Object the camera centres on; without one, updateCamera leaves the smooth position where it
     * is and only applies shake.
     */
    public static GameObject followTarget = null;
    /**
     * Current shake kind and remaining strength; updateCamera jitters only for type 1 and takes
     * 100 off the strength per call, clearing both once it reaches zero.
     */
    public static int shakeType = 0;
    public static int shakeAmount = 0;
    private static int ticker = 1000;
    private static int frameCounter = 0;

    /**
     * Builds slot from record mapIndex of the /dm resource. The resource starts with a short and a
     * map count, and each record is prefixed by its byte length, so earlier records are skipped by
     * length. A record holds the title id, a settings mask, the start script, the size, the layers
     * and the objects. A settings section follows all records, and readMapSettings reads it with
     * the mask. A failure is logged and leaves the slot null or partly filled.
     */
    public static void loadMap(int slot, int mapIndex) {
        // Deactivating first writes the current slot's objects back into its mapData entry, so
        // clearing GameData below does not lose them.
        setActiveMap(-1, true);
        DataInputStream stream = null;
        mapData[slot] = null;
        layers = null;
        tileFlags = null;
        mapImage = null;
        GameData.clearAll();
        GameData.objects = null;
        GameData.effects = null;
        GameData.effectCount = 0;
        // The statics and this slot's entry were dropped just above, so the collection can reclaim
        // them before the new arrays are allocated.
        System.gc();
        try {
            GameData.loadObjectTables();
            stream = new DataInputStream(AppUtil.openResource("/dm"));
            // 25 entries cover every mapStats index used in this class, the highest being 22.
            mapStats = new int[25];

            stream.readShort();
            short mapCount = stream.readShort();

            short configMask = 0;
            int index;
            // Each record begins with its own byte length, so skipping that many bytes lands on
            // the next record's length.
            for (index = 0; index < mapIndex; ++index) {
                stream.skipBytes(stream.readShort());
            }

            if (index == mapIndex) {
                // The record's length has already served for skipping and is not needed here.
                stream.readShort();
                mapStats[0] = 0;
                mapStats[1] = mapIndex;
                mapStats[5] = 1;
                mapStats[2] = stream.readInt();
                // Bit i of this mask selects settings section i when readMapSettings runs later.
                configMask = stream.readShort();
                mapStats[22] = stream.readByte();
                mapCols = stream.readShort();
                mapRows = stream.readShort();
                byte layerCount = stream.readByte();
                // The last layer in the stream is the flag layer, so only layerCount - 1 tile
                // layers are allocated; readLayers writes the final one into tileFlags.
                layers = new short[layerCount - 1][][];
                tileFlags = new byte[mapRows][mapCols];
                readLayers(stream, layers, tileFlags, mapCols, mapRows, layerCount, 0, 0);
                // Objects follow the layers in the record and are read with a zero offset, since
                // the stored map starts at tile 0,0.
                GameData.readObjects(stream, 0, 0, mapStats, null, null);
                GameData.clearObjectTable(mapStats);
            }
            // The player and a GameObject built from (1, 255, 255) are added after the map's own
            // objects, the same pair createRandomMap adds.
            GameData.addObject(GameData.player);
            GameData.addObject(new GameObject((byte) 1, 255, 255));
            // The remaining records are skipped so that the stream reaches the settings section
            // placed after all maps.
            for (int j = mapIndex + 1; j < mapCount; ++j) {
                stream.skipBytes(stream.readShort());
            }

            readMapSettings(stream, configMask, mapStats);

            // A stored map is treated as one grid cell covering the whole map: the cell size
            // equals the map size, the grid is 1 by 1 and there is no offset. This overrides what
            // readMapSettings put into indexes 8 to 11.
            mapStats[8] = mapCols;
            mapStats[9] = mapRows;
            mapStats[12] = 1;
            mapStats[13] = 1;
            mapStats[10] = 0;
            mapStats[11] = 0;

            // The slot is filled from the statics just built. GameData.objects is then cleared, so
            // the next activation takes the objects from the slot.
            Object[] mapInfo = mapData[slot] = new Object[10];
            mapInfo[0] = layers;
            mapInfo[1] = tileFlags;
            mapInfo[2] = GameData.objects;
            mapInfo[3] = new Integer(GameData.objectCount);
            mapInfo[4] = GameData.effects;
            mapInfo[5] = new Integer(GameData.effectCount);
            mapInfo[6] = mapStats;
            mapInfo[7] = new int[] { GameData.player.posX, GameData.player.posY };
            GameData.objects = null;
            // markWalls runs after the slot is filled, but it works on the same layer and flag
            // arrays, so its changes are seen through the slot.
            markWalls(mapCols, mapRows, layers, tileFlags);

            // Map 0 gets a fixed 6 by 6 cell grid: 4 by 4 interior cells of 6 tiles, offset by one
            // tile, so visibility and sound-group lookups have a grid to use. Other stored maps
            // leave index 8 null, and updateVisibility then marks every tile drawable.
            switch (mapIndex) {
                case 0: {
                    int[] stats = (int[]) mapInfo[6];
                    stats[12] = 4;
                    stats[13] = 4;
                    stats[8] = 6;
                    stats[9] = 6;
                    stats[10] = 1;
                    stats[11] = 1;
                    int[][] grid = new int[][] {
                        { 0, 4, 4, 0, 0, 0 },
                        { 2, 2097483, 331, 12, 4, 0 },
                        { 2, 346, 312, 449, 263, 8 },
                        { 2, 282, 266, 280, 259, 8 },
                        { 2, 300, 390, 268, 262, 8 },
                        { 0, 1, 1, 1, 1, 0 }
                    };
                    mapInfo[8] = grid;
                    break;
                }
                default:
                    break;
            }
        }
        catch (Throwable e) {
            // Any error, including a short or missing resource, is logged and the method returns
            // normally.
            HG.logError(e, "GameData.loadMap(" + mapIndex + ")");
        }
        finally {
            // Closing has its own guard, so a close failure, or a stream that was never opened,
            // cannot escape the finally block.
            try {
                stream.close();
            }
            catch (Throwable t) {}
        }
    }

    /**
     * Reads the settings section: a short, a section count, then sections that each begin with
     * their byte length. Only sections whose bit is set in configMask are parsed and the rest are
     * skipped by length; mask 0b101, for example, parses sections 0 and 2. Cell size, offsets and
     * tilesets are overwritten by each parsed section, so the last one wins. Indexes 19 to 21 are
     * OR-ed, so the bits of all parsed sections add up. Values go into the static mapStats, which
     * both callers also pass as stats.
     */
    private static void readMapSettings(DataInputStream in, int configMask, int[] stats) throws IOException {
        in.readShort();
        short sectionCount = in.readShort();
        for (int i = 0; i < sectionCount; ++i) {
            if ((configMask & 1 << i) != 0) {
                // The section length is not needed when the section is parsed, because every field
                // in it is read.
                in.readShort();
                mapStats[8] = in.readByte();
                mapStats[9] = in.readByte();
                mapStats[10] = in.readByte();
                mapStats[11] = in.readByte();
                in.readByte();
                mapStats[17] = in.readByte();
                mapStats[18] = in.readByte();
                mapStats[19] |= in.readInt();
                mapStats[20] |= in.readInt();
                mapStats[21] |= in.readInt();
            }
            else {
                in.skipBytes(in.readShort());
            }
        }
    }

    /**
     * The first two patch bytes hold the width that insertPatchAt reads as the first short of the
     * patch header.
     */
    private static int getWidth(byte[] data) {
        return AppUtil.packShort(data[0], data[1]);
    }

    /**
     * Bytes 2 and 3 hold the height, the second short of the patch header.
     */
    private static int getHeight(byte[] data) {
        return AppUtil.packShort(data[2], data[3]);
    }

    /**
     * Reads layerCount layers of a width by height block and writes them starting at column mapX,
     * row mapY. Every layer but the last goes into layers, and the last goes into collisionLayer.
     * Each layer starts with a format byte: 0 stores every value, 1 (tile layers only) stores
     * signed runs, 3 stores count and value pairs. Any other format reads nothing more and leaves
     * that layer as it was. Runs fill row by row and may carry over onto the next row, and reading
     * ends once the row counter reaches height.
     */
    private static void readLayers(DataInputStream stream, short[][][] layers, byte[][] collisionLayer, int width, int height, int layerCount, int mapX, int mapY) throws IOException {
        for (int layer = 0; layer < layerCount; ++layer) {
            int maxWidth = width;
            int maxHeight = height;
            byte compression = stream.readByte();
            // The final layer in the stream is the per-tile flag layer, stored as bytes.
            if (layer == layerCount - 1) {
                switch (compression) {
                    case 0: {
                        for (int y = 0; y < height; ++y) {
                            byte[] row = collisionLayer[y + mapY];
                            for (int x = 0; x < width; ++x) {
                                row[x + mapX] = stream.readByte();
                            }
                        }
                        break;
                    }
                    case 3: {
                        int r = 0;
                        int c = 0;
                        while (r < maxHeight) {
                            // Adding 256 and masking gives the unsigned count, so byte -2 means a
                            // run of 254.
                            int runLength = (stream.readByte() + 256 & 0xFF);
                            byte tile = stream.readByte();
                            while (--runLength >= 0) {
                                collisionLayer[r + mapY][c + mapX] = tile;
                                if (++c >= maxWidth) {
                                    c = 0;
                                    ++r;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            else {
                // A null entry is allocated at full size. When a caller passes existing layers, as
                // insertPatchAt mode 0 does, values go straight into the live map at the offset.
                short[][] thisLayer = layers[layer];
                switch (compression) {
                    case 0: {
                        if (thisLayer == null) {
                            thisLayer = new short[maxHeight][maxWidth];
                        }
                        for (int y = 0; y < height; ++y) {
                            short[] row = thisLayer[y + mapY];
                            for (int x = 0; x < width; ++x) {
                                row[x + mapX] = stream.readShort();
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (thisLayer == null) {
                            thisLayer = new short[maxHeight][maxWidth];
                        }
                        int r = 0;
                        int c = 0;
                        while (r < maxHeight) {
                            // A positive run n is followed by n literal shorts. For example, -3
                            // writes three -1 tiles, because the inner loop counts -2, -1, 0,
                            // while 2 reads two shorts.
                            int runLength = stream.readByte();
                            if (runLength < 0) {
                                // negative run: that many empty tiles
                                while (++runLength <= 0) {
                                    thisLayer[r + mapY][c + mapX] = -1;
                                    if (++c >= maxWidth) {
                                        c = 0;
                                        ++r;
                                    }
                                }
                            }
                            else {
                                while (--runLength >= 0) {
                                    thisLayer[r + mapY][c + mapX] = stream.readShort();
                                    if (++c >= maxWidth) {
                                        c = 0;
                                        ++r;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 3: {
                        if (thisLayer == null) {
                            thisLayer = new short[maxHeight][maxWidth];
                        }
                        int r = 0;
                        int c = 0;
                        while (r < maxHeight) {
                            // An unsigned count from 0 to 255 is followed by one tile value
                            // repeated that many times. Value 255 is stored as -1, so a count of 3
                            // with value 255 writes three empty tiles.
                            int runLength = (stream.readByte() & 0xFF);
                            short tile = stream.readShort();
                            if (tile == 255) {
                                tile = -1;
                            }
                            while (--runLength >= 0) {
                                thisLayer[r + mapY][c + mapX] = tile;
                                if (++c >= maxWidth) {
                                    c = 0;
                                    ++r;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The layer is stored back because it may have been allocated above.
                layers[layer] = thisLayer;
            }
        }
    }

    /**
     * Flags tiles below raised layer 1 tiles and clears floor under layer 1 tiles. A layer 1 tile
     * whose height is r (1 to 5) is drawn by render during the pass for the row r below it, so
     * that row's tile gets flag 0x20, which the raised-wall pass looks for. Floor under any layer
     * 1 tile other than the tile id chosen from the wall tileset is set to -1, so it is not drawn
     * beneath.
     */
    private static void markWalls(int mapWidth, int mapHeight, short[][][] layers, byte[][] collisionLayer) {
        short[][] groundLayer = layers[0];
        short[][] objectLayer = layers[1];

        int wallGid = 255;
        int wallCount = 0;
        // The tile id that keeps its floor depends on the wall tileset index in mapStats[18].
        switch (mapStats[18]) {
            case 0:
            case 1:
            case 2: {
                wallGid = 117;
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                wallGid = 102;
                break;
            }
            default:
                break;
        }

        for (int y = mapHeight; --y >= 0;) {
            for (int x = mapWidth; --x >= 0;) {
                // r runs from 5 down to 1, and the search stops at the first matching source, so
                // each tile is flagged at most once.
                for (int r = 6; --r >= 1;) {
                    if (y - r < 0) {
                        continue;
                    }
                    short objectTile = objectLayer[y - r][x];
                    if ((collisionLayer[y - r][x] & 0x7) == r && objectTile != -1) {
                        collisionLayer[y][x] |= 0x20;
                        ++wallCount;
                        break;
                    }
                }
                // Empty layer 1 tiles and the kept id leave the floor untouched.
                if (objectLayer[y][x] == -1 || objectLayer[y][x] == wallGid) {
                    continue;
                }
                groundLayer[y][x] = -1;
            }
        }
    }

    /**
     * Writes GameData's current object and effect arrays, their counts and the player position
     * back into the active slot so that a later setActiveMap restores them. Layers, flags and
     * stats need no copy, because the slot already holds the same arrays.
     */
    public static void saveState() {
        if (activeSlot != -1) {
            mapData[activeSlot][2] = GameData.objects;
            mapData[activeSlot][3] = new Integer(GameData.objectCount);
            mapData[activeSlot][4] = GameData.effects;
            mapData[activeSlot][5] = new Integer(GameData.effectCount);
            mapData[activeSlot][7] = new int[] { GameData.player.posX, GameData.player.posY };
        }
    }

    /**
     * Switches the statics to slot, or to no map with -1. A slot that has not been built is
     * ignored and the current map stays active. The outgoing slot is saved first. Every static is
     * then loaded from the new entry, the player is moved to the saved position and enterLevel
     * runs. runStartScript is passed on and decides both item removal and the start script.
     */
    public static void setActiveMap(int slot, boolean runStartScript) {
        if (slot == -1 || mapData[slot] != null) {
            if (activeSlot != -1) {
                saveState();
                GameData.objects = null;
            }
            activeSlot = (byte) slot;
            if (activeSlot != -1) {
                Object[] mapInfo = mapData[activeSlot];
                layers = (short[][][]) mapInfo[0];
                tileFlags = (byte[][]) mapInfo[1];
                mapStats = (int[]) mapInfo[6];
                GameData.objects = (GameObject[]) mapInfo[2];
                GameData.objectCount = ((Integer) mapInfo[3]).intValue();
                GameData.effects = (short[]) mapInfo[4];
                GameData.effectCount = ((Integer) mapInfo[5]).intValue();
                cellWidth = (byte) mapStats[8];
                cellHeight = (byte) mapStats[9];
                floorTileset = (byte) mapStats[17];
                wallTileset = (byte) mapStats[18];
                // The size comes from the layer arrays, because a generated map's stats hold the
                // cell size at indexes 8 and 9.
                mapCols = (short) layers[0][0].length;
                mapRows = (short) layers[0].length;
                GameData.player.setPosition(((int[]) mapInfo[7])[0], ((int[]) mapInfo[7])[1]);
                enterLevel(runStartScript);
            }
        }
    }

    /**
     * Prepares the newly active map for play. It shows the title and resets the player's last
     * position, drops some items, recomputes visibility and removes kind 12 objects. It then snaps
     * the camera to the player, runs the start script if asked and selects screen 0.
     */
    private static void enterLevel(boolean runStartScript) {
        String title = Language.getString(mapStats[2]);
        // Generated maps with several levels get the level appended: stats 3 = 0 and 4 = 3 turn
        // the title into title 1/3.
        if (mapStats[0] == 1 && mapStats[4] > 1) {
            title = new StringBuffer(title).append(' ').append(mapStats[3] + 1).append('/').append(mapStats[4]).toString();
        }
        GameData.showMessage(title);
        GameData.player.lastX = 0;
        GameData.player.lastY = 0;
        if (GameData.player.items != null) {
            // The Vector is walked from the end so that removing an element does not shift the
            // ones still to visit. Items whose values[8] is 2 are dropped only when runStartScript
            // is set.
            for (int i = GameData.player.items.size(); --i >= 0;) {
                SaveState item = (SaveState) GameData.player.items.elementAt(i);
                if (item.values[8] == 2 && runStartScript) {
                    HG.logInfo(new StringBuffer("removed key: ").append(item.label).toString());
                    GameData.player.items.removeElementAt(i);
                }
            }
        }
        updateVisibility(GameData.player.tileX, GameData.player.tileY);
        // The old picture is dropped so it cannot be reused for the new map, and the visible
        // object range is reset.
        mapImage = null;
        GameData.lastVisible = 0;
        GameData.firstVisible = 0;
        // Kind 12 objects are removed on every entry, walking from the last object down.
        for (int j = GameData.objectCount; --j >= 0;) {
            GameObject object = GameData.objects[j];
            switch (object.kind) {
                case 12: {
                    GameData.removeObject(object);
                    break;
                }
                default:
                    break;
            }
        }
        setFollowTarget(GameData.player);
        // addShake(0, 0) switches any running shake to type 0, which stops it.
        addShake(0, 0);
        // The camera snaps to the target instead of easing in from the previous map's position.
        updateCamera(true);
        // mapStats[22] is -1 when the map has no start script.
        if (mapStats[22] != -1 && runStartScript) {
            ScriptRuntime.startScriptInternal(mapStats[22], mapStats, true);
        }
        HG.setCurrentScreen(0);
    }

    /**
     * Picks the sound group from the grid cell under the player, read from index 8 of the active
     * slot. Cells whose 0xF00000 field is 0x200000, which createRandomMap gives the entrance and
     * exit cells, select group 3. Any other cell selects a random set bit of mapStats[19].
     */
    public static final void updateSoundGroup() {
        int column = tileToColumn(GameData.player.tileX);
        int row = tileToRow(GameData.player.tileY);
        switch (((int[][]) mapData[activeSlot][8])[row][column] & 0xF00000) {
            case 2097152: {
                SoundManager.switchGroup(3);
                break;
            }
            default: {
                SoundManager.switchGroup(AppUtil.randomSetBit(mapStats[19]));
                break;
            }
        }
    }

    /**
     * Generates a dungeon level into slot. Parameters come from record dungeonType of /dd, room
     * templates from /dr, corner patches from /dp0 to /dp2 and door patches from /dpd. The steps
     * run in order: read settings, lay corridors on a cell grid, prune dead ends, place rooms,
     * split the grid into keyed regions, stamp corner patches, stamp rooms with their objects,
     * stamp doors, then store the slot. Errors are logged and may leave the slot null.
     */
    public static void createRandomMap(int slot, int dungeonType, int dungeonLevel, int randomSeed) {
        setActiveMap(-1, true);
        System.gc();
        HG.logWarning(new StringBuffer("Memory before map generation: ").append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).toString());

        try {
            // -1 asks for a random seed; the value used is stored in mapStats[5] and printed in
            // the log.
            if (randomSeed == -1) {
                randomSeed = AppUtil.randomBelow(Integer.MAX_VALUE);
            }
            AppUtil.seedRandom((long) randomSeed);
            DataInputStream stream = new DataInputStream(AppUtil.openResource("/dd"));
            stream.readShort();
            short dungeonCount = stream.readShort();
            // Records are length-prefixed, so the first dungeonType records are skipped by length.
            int skipped = dungeonType;
            while (--skipped >= 0) {
                stream.skipBytes(stream.readShort());
            }

            stream.readShort();
            mapStats = new int[25];
            mapStats[2] = stream.readInt();
            mapStats[0] = 1;
            mapStats[1] = dungeonType;
            mapStats[3] = dungeonLevel;
            mapStats[5] = randomSeed;
            mapStats[22] = -1;
            byte layoutType = stream.readByte();
            // mapStats[6] gets the stored byte plus a bonus looked up in GameConstants by the
            // player's stats[7].
            int levelBonus = GameConstants.difficultyLevelBonus[GameData.player.stats[7]];
            mapStats[6] = stream.readByte() + levelBonus;
            mapStats[7] = stream.readByte();
            mapStats[4] = stream.readByte();
            // Java evaluates arguments left to right, so the first stored byte is passed first and
            // the second, capped at 99, second. The results are also kept in mapStats[12] and
            // [13], where the grid walks read them.
            int gridWidth = mapStats[12] = AppUtil.randomRange(stream.readByte(), Math.min(stream.readByte(), 99));
            int gridHeight = mapStats[13] = AppUtil.randomRange(stream.readByte(), Math.min(stream.readByte(), 99));
            // Step length and turn chance also go into mapStats[14] and [15], which carveCorridor
            // and getOpenDirections read.
            byte corridorStep = (byte) (mapStats[14] = stream.readByte());
            byte turnChance = (byte) (mapStats[15] = stream.readByte());
            byte deadEndPasses = stream.readByte();
            stream.readByte();
            stream.readByte();
            byte fixedRoomCount = stream.readByte();
            byte minRoomWidth = stream.readByte();
            byte maxRoomWidth = stream.readByte();
            byte minRoomHeight = stream.readByte();
            byte maxRoomHeight = stream.readByte();
            byte openSideCost = stream.readByte();
            byte wallSideCost = stream.readByte();
            byte corridorCost = stream.readByte();
            byte distanceCost = stream.readByte();
            byte randomCost = stream.readByte();
            byte regionCount = stream.readByte();
            byte minRegionSize = stream.readByte();
            byte regionSplitSize = stream.readByte();
            // The config masks of rooms, patches and door patches are tested against this mask, so
            // only content with a matching bit is loaded.
            short configMask = stream.readShort();
            short optionalRoomCount = stream.readShort();
            int extraRoomCount = 0;
            // per room: x << 24 | y << 16 | width << 8 | height once placed
            int[] locations = new int[fixedRoomCount + optionalRoomCount];
            // roomIds holds the /dr template index for each room slot, where -1 means the template
            // is still to be chosen at random. The first fixedRoomCount slots start that way, and
            // optional rooms fill the slots after them.
            int[] roomIds = new int[fixedRoomCount + optionalRoomCount];
            // extraValues receives, for each stamped room, the object count that insertPatchAt
            // returns.
            int[] extraValues = new int[fixedRoomCount + optionalRoomCount];
            int resetIndex = roomIds.length;
            while (--resetIndex >= 0) {
                roomIds[resetIndex] = -1;
            }

            int entranceRoom = -1;
            int entranceX = -1;
            int entranceY = -1;
            int exitX = -1;
            int exitY = -1;
            int optionalLeft = optionalRoomCount;
            // Optional rooms are kept only when dungeonLevel lies within their inclusive level
            // range. Each kept room is packed with x in the top byte, y in the next and its type
            // in the low bits, and type 1 records the slot in entranceRoom.
            while (--optionalLeft >= 0) {
                byte roomId = stream.readByte();
                // Positions are read unsigned here but recovered later with sign extension, so 255
                // becomes -1 and counts from the far edge.
                int posX = stream.readByte() & 0xFF;
                int posY = stream.readByte() & 0xFF;
                byte minLevel = stream.readByte();
                byte maxLevel = stream.readByte();
                byte roomType = stream.readByte();
                if (minLevel <= dungeonLevel && maxLevel >= dungeonLevel) {
                    int index = fixedRoomCount + extraRoomCount;
                    locations[index] = posX << 24 | posY << 16 | roomType;
                    roomIds[index] = roomId;
                    extraRoomCount++;
                    switch (roomType) {
                        case 1:
                            entranceRoom = index;
                            break;
                        default:
                            break;
                    }
                }
            }

            short recordCount = stream.readShort();
            // Seven bytes per record, copied unchanged and stored in mapInfo[9].
            byte[] recordData = new byte[recordCount * 7];
            for (int i = 0; i < recordCount * 7; ++i) {
                recordData[i] = stream.readByte();
            }

            int scriptCount = stream.readShort();
            // When several entries match the level, the last one read sets the start script.
            while (--scriptCount >= 0) {
                byte scriptLevel = stream.readByte();
                byte scriptId = stream.readByte();
                if (scriptLevel == dungeonLevel) {
                    mapStats[22] = scriptId;
                }
            }

            // Skipping the remaining dungeon records brings the stream to the settings section
            // that follows them all.
            for (int i = dungeonType + 1; i < dungeonCount; ++i) {
                stream.skipBytes(stream.readShort());
            }
            readMapSettings(stream, configMask, mapStats);

            int cellWidth = mapStats[8];
            int cellHeight = mapStats[9];
            int offsetX = mapStats[10];
            int offsetY = mapStats[11];
            // Flag words 2 to 4 are reset to -1 and keep that value when no skill is picked below.
            ScriptRuntime.setFlagWord(2, -1);
            ScriptRuntime.setFlagWord(3, -1);
            ScriptRuntime.setFlagWord(4, -1);
            // attributeGap sums 3 minus the base value over the seven skills, and a skill is then
            // picked with a weight equal to its own gap. For gaps 2, 0, 1 and zeros the total is
            // 3, and pick 2 fails at skill 0 (2 < 2, pick becomes 0), fails at skill 1 (0 < 0) and
            // stops at skill 2.
            int attributeGap = 0;
            int skill = 7;
            while (--skill >= 0) {
                attributeGap += 3 - GameData.player.getBaseSkill(skill);
            }
            if (attributeGap != 0) {
                int attribute = -1;
                Vector descriptions = new Vector();
                Vector costs = new Vector();
                int pick = AppUtil.randomBelow(attributeGap);
                for (int k = 0; k < 7; ++k) {
                    int gap = 3 - GameData.player.getBaseSkill(k);
                    if (pick < gap) {
                        attribute = k;
                        break;
                    }
                    pick -= gap;
                }
                // The two text lists are read only when a skill was picked. They are the last data
                // taken from /dd, and the stream is closed right after.
                if (attribute != -1) {
                    int count = stream.readShort();
                    while (--count >= 0) {
                        // Each entry is three bytes combined by AppUtil.packRgb into a text id,
                        // followed by a 16-bit mask of the skills it applies to.
                        int textId = AppUtil.packRgb(stream.readByte(), stream.readByte(), stream.readByte());
                        if ((stream.readShort() & 1 << attribute) != 0) {
                            descriptions.addElement(new Integer(textId));
                        }
                    }
                    count = stream.readShort();
                    while (--count >= 0) {
                        int textId = AppUtil.packRgb(stream.readByte(), stream.readByte(), stream.readByte());
                        if ((stream.readShort() & 1 << attribute) != 0) {
                            costs.addElement(new Integer(textId));
                        }
                    }
                    ScriptRuntime.setFlagWord(2, attribute);
                    // Flag word 3 is a text id computed from a fixed base plus the skill index
                    // times 3 plus its current level. Flag word 4 is a random matching entry from
                    // the second list, or 10000 when none matched.
                    ScriptRuntime.setFlagWord(3, 327733 + attribute * 3 + GameData.player.getSkillLevel(attribute));
                    ScriptRuntime.setFlagWord(4, costs.size() == 0 ? 10000 : ((Integer) costs.elementAt(AppUtil.randomBelow(costs.size()))).intValue());
                }
            }
            HG.logWarning(new StringBuffer("attribute upgrade in this dungeon: #").append(ScriptRuntime.getFlagWord(2)).append("\n - Desc: ").append(Language.getString(ScriptRuntime.getFlagWord(3))).append("\n - CoD:  ").append(Language.getString(ScriptRuntime.getFlagWord(4))).toString());

            stream.close();
            // /dr holds every room template. Each record has its length, flags, a 64-bit door
            // layout and a config mask, then, for loaded rooms, a margins short and the patch
            // data.
            DataInputStream roomStream = new DataInputStream(AppUtil.openResource("/dr"));
            roomStream.readShort();
            short roomCount = roomStream.readShort();
            HG.logWarning(new StringBuffer("rooms: ").append(roomCount).toString());
            long[] roomDoors = new long[roomCount];
            short[] roomMargins = new short[roomCount];
            short[] roomConfigs = new short[roomCount];
            short[] roomFlags = new short[roomCount];
            byte[][] roomData = new byte[roomCount][];
            for (int room = 0; room < roomCount; ++room) {
                // The 12 bytes subtracted are the flags (2), the door layout (8) and the config
                // (2) read below, leaving the margins short and the patch data.
                int size = roomStream.readShort() - 12;
                roomFlags[room] = roomStream.readShort();
                roomDoors[room] = roomStream.readLong();
                roomConfigs[room] = roomStream.readShort();
                // A template is loaded when its config matches the mask or when an optional room
                // names it by index; all others are skipped by length.
                boolean needed = (roomConfigs[room] & configMask) != 0;
                if (!needed) {
                    int k = fixedRoomCount + extraRoomCount;
                    while (--k >= fixedRoomCount) {
                        if (roomIds[k] == room) {
                            needed = true;
                            break;
                        }
                    }
                }
                if (needed) {
                    size -= 2;
                    roomMargins[room] = roomStream.readShort();
                    roomData[room] = new byte[size];
                    roomStream.readFully(roomData[room], 0, size);
                }
                else {
                    roomStream.skipBytes(size);
                }
            }
            roomStream.close();
            HG.logWarning(new StringBuffer("Dungeon #").append(dungeonType).append(", Level: ").append(dungeonLevel).append(", Seed: ").append(randomSeed).append(", size: ").append(gridWidth).append("x").append(gridHeight).toString());

            // Cells are cellWidth by cellHeight tiles, and one extra cell is added per axis. An 8
            // by 6 grid of 6 by 6 cells gives a 54 by 42 tile map.
            mapCols = (short) ((gridWidth + 1) * cellWidth);
            mapRows = (short) ((gridHeight + 1) * cellHeight);
            // The previous map data is dropped only now, after every resource has been read, so an
            // earlier read failure leaves the slot's old contents in place.
            mapData[slot] = null;
            GameData.clearAll();
            GameData.objects = null;
            GameData.effects = null;
            GameData.effectCount = 0;
            layers = null;
            tileFlags = null;
            mapImage = null;
            System.gc();
            Unit.initCache();

            // Two extra rows and columns form a border ring, so neighbour lookups from any
            // interior cell in 1..width and 1..height stay inside the array.
            int[][] grid = new int[gridHeight + 2][gridWidth + 2];
            generateLayout(grid, mapStats, layoutType, turnChance, corridorStep);
            HG.setLoadProgress(10);
            pruneDeadEnds(grid, mapStats, deadEndPasses);
            HG.setLoadProgress(15);

            // Room slots are placed from the last one down, so optional rooms, with their targets
            // and types, are placed before the fixed-count random rooms.
            int roomIndex = fixedRoomCount + extraRoomCount;
            nextRoom:
            while (--roomIndex >= 0) {
                int roomWidth = 0;
                int roomHeight = 0;
                int bestX = -1;
                int bestY = -1;
                int bestCost = Integer.MAX_VALUE;
                // Room cells get type 0x300 with the slot number plus one in bits 12 to 19; slot
                // 4, for example, gives 0x5300. assignRegions, updateVisibility and setCellType
                // compare these bits to tell rooms apart.
                int cellType = (0x300 | roomIndex + 1 << 12) & 0xfff00;
                int roomType = 0;
                int targetX = 0;
                int targetY = 0;
                byte[] data = null;
                long doors = 0L;

                if (roomIds[roomIndex] == -1) {
                    // first pass counts fitting rooms, second pass picks one of them at random
                    int candidates = 0;
                    for (int pass = 0; pass < 2; ++pass) {
                        int room = roomData.length;
                        while (--room >= 0) {
                            byte[] candidate = roomData[room];
                            // Templates are skipped when unloaded, outside the config mask, or
                            // already used by a once-only room (0x4000). The size in cells
                            // subtracts the margin nibbles at bits 12 and 4 from the width and
                            // those at bits 0 and 8 from the height, adds the offset and divides
                            // by the cell size.
                            if (candidate == null || (roomConfigs[room] & configMask) == 0 || (roomFlags[room] & 0x4000) != 0) {
                                continue;
                            }
                            // A 20-tile-wide template with margins 1 and 1, offset 0 and 6-tile
                            // cells is (20 - 2 + 0) / 6 = 3 cells wide.
                            int width = (getWidth(candidate) - (roomMargins[room] >>> 4 & 0xF) - (roomMargins[room] >>> 12 & 0xF) + offsetX) / cellWidth;
                            int height = (getHeight(candidate) - (roomMargins[room] >>> 0 & 0xF) - (roomMargins[room] >>> 8 & 0xF) + offsetY) / cellHeight;
                            if (width < minRoomWidth || width > maxRoomWidth || height < minRoomHeight || height > maxRoomHeight) {
                                continue;
                            }
                            switch (pass) {
                                case 0:
                                    ++candidates;
                                    continue;
                                case 1:
                                    // With 3 fitting templates, a draw of 1 makes candidates 2, so
                                    // the second fitting template in scan order is the one taken.
                                    if (--candidates <= 0) {
                                        data = candidate;
                                        doors = roomDoors[room];
                                        roomIds[roomIndex] = room;
                                        roomWidth = width;
                                        roomHeight = height;
                                        // Templates with flag bit 1 get 0x4000 once used, and the
                                        // filter above then rejects them, so they appear at most
                                        // once per dungeon.
                                        if ((roomFlags[room] & 0x1) != 0) {
                                            roomFlags[room] |= 0x4000;
                                        }
                                        break;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                            break;
                        }
                        // With no fitting template the passes end and data stays null, so a plain
                        // room is made below.
                        if (pass == 0) {
                            if (candidates == 0) {
                                break;
                            }
                            candidates = AppUtil.randomBelow(candidates) + 1;
                        }
                    }
                }
                else {
                    int room = roomIds[roomIndex];
                    data = roomData[room];
                    doors = roomDoors[room];
                    roomWidth = (getWidth(data) - (roomMargins[room] >>> 4 & 0xF) - (roomMargins[room] >>> 12 & 0xF) + offsetX) / cellWidth;
                    roomHeight = (getHeight(data) - (roomMargins[room] >>> 0 & 0xF) - (roomMargins[room] >>> 8 & 0xF) + offsetY) / cellHeight;
                    // Shifting left and then arithmetically right sign-extends the stored byte, so
                    // a negative target counts from the far edge. With a 10-cell grid, a 2-cell
                    // room and -1 stored, targetX = 2 + 10 - 1 - 2 = 9.
                    targetX = locations[roomIndex] << 0 >> 24;
                    targetY = locations[roomIndex] << 8 >> 24;
                    roomType = locations[roomIndex] & 0xF;
                    if (targetX < 0) {
                        targetX = 2 + gridWidth + targetX - roomWidth;
                    }
                    if (targetY < 0) {
                        targetY = 2 + gridHeight + targetY - roomHeight;
                    }
                }
                // Without a template the size is drawn from the configured limits and the door
                // layout is empty, so no side forces or forbids a door.
                if (data == null) {
                    roomWidth = AppUtil.randomRange(minRoomWidth, maxRoomWidth);
                    roomHeight = AppUtil.randomRange(minRoomHeight, maxRoomHeight);
                    roomIds[roomIndex] = -1;
                    doors = 0L;
                }

                // Candidate positions keep the room inside cells 1..width and 1..height; for width
                // 10 and a 3-cell room, x runs from 8 down to 1.
                int y = gridHeight - roomHeight + 2;
                while (--y > 0) {
                    int x = gridWidth - roomWidth + 2;
                    nextPosition:
                    while (--x > 0) {
                        boolean touchesCorridor = false;
                        // Each step visits one edge cell on one side: side >> 1 is the position
                        // along the edges and side & 1 picks the near or far edge. For a 2 by 1
                        // room, side 0 is the top of cell 0, side 1 its bottom, side 4 the left
                        // end and side 5 the right end.
                        int side = (roomWidth + roomHeight) * 2;
                        while (true) {
                            if (--side < 0) {
                                // Positions that touch no corridor are not scored.
                                if (!touchesCorridor) {
                                    break;
                                }
                                // The cost sums over covered cells. Corridor cells cost
                                // corridorCost and room cells rule the position out. Other cells
                                // cost wallSideCost per wall and openSideCost per open side, so an
                                // empty cell with 2 walls and costs 3 and 1 adds 2*3 + 2*1 = 8.
                                int cost = 0;
                                int dy = roomHeight;
                                while (--dy >= 0) {
                                    int dx = roomWidth;
                                    while (--dx >= 0) {
                                        int covered = grid[y + dy][x + dx];
                                        switch (covered & 0xF00) {
                                            case 256:
                                                cost += corridorCost;
                                                continue;
                                            case 768:
                                                continue nextPosition;
                                            default: {
                                                int walls = AppUtil.bitCount(covered & 0xF);
                                                cost = cost + walls * wallSideCost + (4 - walls) * openSideCost;
                                                continue;
                                            }
                                        }
                                    }
                                }
                                if (cost == 0) {
                                    break;
                                }
                                if (roomType != 0 && targetX == 0 && targetY == 0) {
                                    // keep entrance and exit rooms apart
                                    int otherX = roomIndex == entranceRoom ? exitX : entranceX;
                                    int otherY = roomIndex == entranceRoom ? exitY : entranceY;
                                    if (otherX != -1 && otherY != -1) {
                                        int distance = Math.max(Math.abs(x - otherX), Math.abs(y - otherY));
                                        if (distance < (gridWidth + gridHeight) / 4) {
                                            cost += distance * distanceCost;
                                        }
                                    }
                                }
                                // A random amount below randomCost separates otherwise equal
                                // positions. A set target adds distanceCost per cell of distance
                                // from it on each axis.
                                if (randomCost > 0) {
                                    cost += AppUtil.randomBelow(randomCost);
                                }
                                if (targetX != 0) {
                                    cost += Math.abs(targetX - x) * distanceCost;
                                }
                                if (targetY != 0) {
                                    cost += Math.abs(targetY - y) * distanceCost;
                                }
                                // Only a strictly lower cost replaces the best, so among equal
                                // costs the first position scanned is kept.
                                if (bestCost > cost) {
                                    bestCost = cost;
                                    bestX = x;
                                    bestY = y;
                                }
                                break;
                            }
                            int edge = side >> 1;
                            int outer = side & 1;
                            int edgeX;
                            int edgeY;
                            int direction;
                            if (edge < roomWidth) {
                                edgeX = edge;
                                edgeY = outer * (roomHeight - 1);
                                direction = outer == 0 ? 0 : 2;
                            }
                            else {
                                edgeX = outer * (roomWidth - 1);
                                edgeY = edge - roomWidth;
                                direction = outer == 0 ? 3 : 1;
                            }
                            // two door bits per edge cell, 16 bits per side
                            int door = (int) (doors >>> (direction << 4) >>> (((direction & 1) == 0 ? edgeX : edgeY) << 1)) & 3;
                            // For direction 1 and edgeY 2 the two door bits sit at shift 16 + 2*2
                            // = 20 of the layout.
                            int cell = grid[y + edgeY][x + edgeX];
                            boolean facesCorridor = (grid[y + edgeY + dirDy(direction)][x + edgeX + dirDx(direction)] & 0xF00) == 256;
                            // An edge cell carrying 0x100000 or an existing door rules the
                            // position out. So does door bit 1 when the outside cell is not a
                            // corridor. A bit-0 side fails only when the cell is already typed and
                            // has no wall that way, and it does not count as touching a corridor.
                            switch (cell & 0xF00000) {
                                case 1048576:
                                    continue nextPosition;
                                default:
                                    if ((cell & 0xF0) != 0 || AppUtil.isBitSet(door, 1) && !facesCorridor) {
                                        continue nextPosition;
                                    }
                                    if (AppUtil.isBitSet(door, 0)) {
                                        if ((cell & 0xF00) != 0 && (cell & 1 << direction) == 0) {
                                            continue nextPosition;
                                        }
                                        continue;
                                    }
                                    if (facesCorridor) {
                                        touchesCorridor = true;
                                    }
                                    continue;
                            }
                        }
                    }
                }

                if (bestCost != Integer.MAX_VALUE) {
                    // Position and size are packed one per byte, which is why later loops unpack
                    // them with >> 24, >> 16, >> 8 and & 0xFF.
                    locations[roomIndex] = bestX << 24 | bestY << 16 | roomWidth << 8 | roomHeight;

                    switch (roomType) {
                        case 1:
                            entranceX = bestX;
                            entranceY = bestY;
                            break;
                        case 2:
                            exitX = bestX;
                            exitY = bestY;
                            break;
                        default:
                            break;
                    }

                    // openings starts as the number of doors setCellType made while the room
                    // overwrote cells.
                    int openings = 0;
                    int wantedWalls = 3;
                    int dy = roomHeight;
                    while (--dy >= 0) {
                        int dx = roomWidth;
                        while (--dx >= 0) {
                            openings += setCellType(grid, bestX + dx, bestY + dy, cellType);
                        }
                    }

                    // open doors towards corridors, preferring corridor cells with many walls
                    do {
                        // The first pass always runs and opens every allowed side whose corridor
                        // neighbour has exactly 3 walls. Passes for 2, 1 and 0 walls run only
                        // while no door exists, and each stops after its first door by moving on
                        // to the next room.
                        int perimeter = (roomWidth + roomHeight) * 2;
                        int start = 0;
                        int side = perimeter;
                        while (--side >= 0) {
                            int position = (side + start) % perimeter;
                            int outer = position & 1;
                            int edge = position >> 1;
                            int edgeX;
                            int edgeY;
                            int direction;
                            if (edge < roomWidth) {
                                edgeX = edge;
                                edgeY = outer * (roomHeight - 1);
                                direction = outer == 0 ? 0 : 2;
                            }
                            else {
                                edgeX = outer * (roomWidth - 1);
                                edgeY = edge - roomWidth;
                                direction = outer == 0 ? 3 : 1;
                            }
                            if (AppUtil.isBitSet((int) (doors >>> (direction << 4) >>> (((direction & 1) == 0 ? edgeX : edgeY) << 1)) & 3, 0)) {
                                continue;
                            }
                            int cellX = edgeX + bestX;
                            int cellY = edgeY + bestY;
                            int neighbourX = cellX + dirDx(direction);
                            int neighbourY = cellY + dirDy(direction);
                            int neighbour = grid[neighbourY][neighbourX];
                            int opposite = (direction + 2) % 4;
                            // Only plain corridor cells qualify, since the whole 0xFFF00 field
                            // must be 0x100; the wall bit is then swapped for a door bit on both
                            // cells.
                            if ((grid[cellY][cellX] & 1 << direction) != 0 && (neighbour & 0xFFF00) == 256 && AppUtil.bitCount(neighbour & 0xF) == wantedWalls) {
                                grid[cellY][cellX] &= ~(1 << direction);
                                grid[neighbourY][neighbourX] &= ~(1 << opposite);
                                grid[cellY][cellX] |= 16 << direction;
                                grid[neighbourY][neighbourX] |= 16 << opposite;
                                ++openings;
                                if (wantedWalls < 3) {
                                    continue nextRoom;
                                }
                            }
                        }
                        --wantedWalls;
                    } while (openings == 0 && wantedWalls >= 0);
                }
            }
            HG.setLoadProgress(20);

            // For templates with flag bit 2, every side not marked by door bit 0 is opened fully
            // toward an adjacent corridor cell, with wall and door bits cleared on both cells.
            int placedIndex = fixedRoomCount + extraRoomCount;
            while (--placedIndex >= 0) {
                if (locations[placedIndex] != 0 && roomIds[placedIndex] != -1) {
                    int room = roomIds[placedIndex];
                    int roomX = locations[placedIndex] >> 24 & 0xFF;
                    int roomY = locations[placedIndex] >> 16 & 0xFF;
                    int width = locations[placedIndex] >> 8 & 0xFF;
                    int height = locations[placedIndex] >> 0 & 0xFF;
                    int perimeter = (width + height) * 2;
                    int start = 0;
                    if ((roomFlags[room] & 0x2) != 0) {
                        int side = perimeter;
                        while (--side >= 0) {
                            int position = (side + start) % perimeter;
                            int outer = position & 1;
                            int edge = position >> 1;
                            int edgeX;
                            int edgeY;
                            int direction;
                            if (edge < width) {
                                edgeX = edge;
                                edgeY = outer * (height - 1);
                                direction = outer == 0 ? 0 : 2;
                            }
                            else {
                                edgeX = outer * (width - 1);
                                edgeY = edge - width;
                                direction = outer == 0 ? 3 : 1;
                            }
                            if (AppUtil.isBitSet((int) (roomDoors[room] >>> (direction << 4) >>> (((direction & 1) == 0 ? edgeX : edgeY) << 1)) & 3, 0)) {
                                continue;
                            }
                            int cellX = edgeX + roomX;
                            int cellY = edgeY + roomY;
                            int neighbourX = cellX + dirDx(direction);
                            int neighbourY = cellY + dirDy(direction);
                            int opposite = (direction + 2) % 4;
                            if ((grid[neighbourY][neighbourX] & 0xF00) != 256) {
                                continue;
                            }
                            grid[cellY][cellX] &= ~(1 << direction | 16 << direction);
                            grid[neighbourY][neighbourX] &= ~(1 << opposite | 16 << opposite);
                        }
                    }
                }
            }

            // regionKeys[r] is the region whose key is dropped in region r, and regionOrder lists
            // regions in the order they become reachable. Both stay zero when regionCount is 1 or
            // less.
            int[] regionKeys = new int[16];
            int[] regionOrder = new int[16];
            if (regionCount > 1) {
                assignRegions(grid, mapStats, regionKeys, regionOrder, minRegionSize, regionSplitSize, regionCount, fixedRoomCount, extraRoomCount, entranceX, entranceY, exitX, exitY);
            }

            GameData.loadObjectTables();
            // The two tile layers start at 0 everywhere and are filled by the patches below.
            layers = new short[2][mapRows][mapCols];
            tileFlags = new byte[mapRows][mapCols];

            // Three patch resources are stamped in turn over the whole map. Level 0 uses insert
            // mode 0, which writes every patch value directly. Levels 1 and 2 use mode 2, which
            // skips tiles the patch leaves empty and keeps -3 values.
            for (int level = 0; level < 3; ++level) {
                DataInputStream patchStream = new DataInputStream(AppUtil.openResource(new StringBuffer("/dp").append(level).toString()));
                patchStream.readShort();
                short patchCount = patchStream.readShort();
                HG.logWarning(new StringBuffer("patches L").append(level).append(": ").append(patchCount).toString());
                short[] patchSides = new short[patchCount];
                byte[] patchShapes = new byte[patchCount];
                byte[][] patches = new byte[patchCount][];
                for (int p = 0; p < patchCount; ++p) {
                    // Five header bytes follow the length: shape (1), side regions (2) and config
                    // mask (2).
                    int size = patchStream.readShort() - 5;
                    patchShapes[p] = patchStream.readByte();
                    patchSides[p] = patchStream.readShort();
                    if ((patchStream.readShort() & configMask) != 0) {
                        patches[p] = new byte[size];
                        patchStream.readFully(patches[p], 0, size);
                    }
                    else {
                        patchStream.skipBytes(size);
                    }
                }
                patchStream.close();
                // Each patch covers the corner where four cells meet, (column, row) to (column +
                // 1, row + 1). It is placed at column*cellWidth, row*cellHeight, which with the
                // half-cell offset of tileToColumn straddles all four cells.
                int row = gridHeight + 1;
                while (--row >= 0) {
                    int column = gridWidth + 1;
                    while (--column >= 0) {
                        int topLeft = grid[row][column];
                        int topRight = grid[row][column + 1];
                        int bottomLeft = grid[row + 1][column];
                        int bottomRight = grid[row + 1][column + 1];
                        // Shape bits 0-3 mark a wall or door on the four edges meeting at the
                        // corner: 0 top-left to top-right, 1 top-right to bottom-right, 2
                        // bottom-left to bottom-right, 3 top-left to bottom-left. Bits 4-7 mark an
                        // empty quadrant and also set its two edges, so four empty cells give
                        // 0xFF.
                        int shape = ((topLeft & 0x22) == 0 ? 0 : 1) << 0 | ((bottomRight & 0x11) == 0 ? 0 : 1) << 1
                                | ((bottomRight & 0x88) == 0 ? 0 : 1) << 2 | ((topLeft & 0x44) == 0 ? 0 : 1) << 3;
                        if ((topLeft & 0xF00) == 0) {
                            shape |= 0x19;
                        }
                        if ((topRight & 0xF00) == 0) {
                            shape |= 0x23;
                        }
                        if ((bottomLeft & 0xF00) == 0) {
                            shape |= 0x4c;
                        }
                        if ((bottomRight & 0xF00) == 0) {
                            shape |= 0x86;
                        }
                        // The 0xF00000 fields of the four cells are packed one per nibble,
                        // top-left lowest. placePatch then picks a random loaded patch exactly one
                        // cell in size with the same shape byte.
                        placePatch(1, patches, patchShapes, patchSides, column * cellWidth, row * cellHeight, cellWidth, cellHeight, shape,
                                (topLeft & 0xF00000) >> 20 << 0 | (topRight & 0xF00000) >> 20 << 4 | (bottomLeft & 0xF00000) >> 20 << 8
                                | (bottomRight & 0xF00000) >> 20 << 12, mapStats, null, null, level == 0 ? 0 : 2);
                    }
                }
                // Border tiles get flag value 12, which includes the 0x8 bit that isWall tests, so
                // the outer ring of tiles blocks.
                int borderColumn = mapCols;
                while (--borderColumn >= 0) {
                    tileFlags[0][borderColumn] = 12;
                    tileFlags[mapRows - 1][borderColumn] = 12;
                }
                int borderRow = mapRows;
                while (--borderRow >= 0) {
                    tileFlags[borderRow][0] = 12;
                    tileFlags[borderRow][mapCols - 1] = 12;
                }
            }
            HG.setLoadProgress(30);

            int[] objectParams = new int[3];
            // Rooms are stamped in order of their grid row, top first, by scanning row numbers and
            // matching each packed room's y.
            for (int gridRow = 0; gridRow <= mapRows + 1; ++gridRow) {
                int index = roomIds.length;
                while (--index >= 0) {
                    if (locations[index] == 0) {
                        continue;
                    }
                    int roomX = locations[index] >> 24 & 0xFF;
                    int roomY = locations[index] >> 16 & 0xFF;
                    if (roomY != gridRow) {
                        continue;
                    }
                    int n = objectParams.length;
                    while (--n >= 0) {
                        objectParams[n] = 0;
                    }
                    int room = roomIds[index];
                    if (room != -1) {
                        // The region comes from the room's top-left cell. A fixed room in a region
                        // that still holds an undelivered key gets that key as parameter 1, and
                        // the key is then cleared so only one room receives it.
                        int region = (grid[roomY][roomX] & 0xF000000) >> 24;
                        if (index < fixedRoomCount && region > 0 && regionKeys[region] != 0) {
                            objectParams[1] = regionKeys[region];
                            HG.logWarning(new StringBuffer("Drop Key #").append(regionKeys[region]).append(" @ ").append(roomX).append(":").append(roomY).toString());
                            regionKeys[region] = 0;
                        }
                        objectParams[0] = room;
                        // The room's top-left tile is roomX*cellWidth - cellWidth/2, shifted by
                        // half the offset and back by the left margin. For cells of 6, roomX 2,
                        // offset 0 and margin 1 that is 12 - 3 + 0 - 1 = 8.
                        extraValues[index] = insertPatchAt(roomData[room], roomX * cellWidth - cellWidth / 2 + offsetX / 2 - (roomMargins[room] >>> 12 & 0xF),
                                roomY * cellHeight - cellHeight / 2 + offsetY / 2 - (roomMargins[room] >>> 0 & 0xF), mapStats, objectParams, null, 1);
                    }
                }
            }
            HG.setLoadProgress(33);

            // /dpd door patches: length, config mask, lock region, side, and x and y nudges, which
            // makes 6 bytes after the length.
            DataInputStream doorStream = new DataInputStream(AppUtil.openResource("/dpd"));
            doorStream.readShort();
            short doorCount = doorStream.readShort();
            HG.logWarning(new StringBuffer("door patches: ").append(doorCount).toString());
            byte[] doorRegions = new byte[doorCount];
            byte[] doorSides = new byte[doorCount];
            byte[] doorOffsetX = new byte[doorCount];
            byte[] doorOffsetY = new byte[doorCount];
            byte[][] doorPatches = new byte[doorCount][];
            for (int i = 0; i < doorCount; ++i) {
                int size = doorStream.readShort() - 6;
                short doorConfig = doorStream.readShort();
                doorRegions[i] = doorStream.readByte();
                doorSides[i] = doorStream.readByte();
                doorOffsetX[i] = doorStream.readByte();
                doorOffsetY[i] = doorStream.readByte();
                if ((doorConfig & configMask) != 0) {
                    doorPatches[i] = new byte[size];
                    doorStream.readFully(doorPatches[i], 0, size);
                }
                else {
                    doorStream.skipBytes(size);
                }
            }
            doorStream.close();

            int[] doorParams = new int[3];
            int doorRow = gridHeight + 1;
            while (--doorRow >= 0) {
                int doorColumn = gridWidth + 1;
                while (--doorColumn >= 0) {
                    int cell = grid[doorRow][doorColumn];
                    int right = grid[doorRow][doorColumn + 1];
                    int below = grid[doorRow + 1][doorColumn];
                    // Only right (1) and down (2) doors are handled. Each door is recorded on both
                    // neighbouring cells, so this stamps it once.
                    for (int direction = 1; direction <= 2; ++direction) {
                        if ((cell & 16 << direction) != 0) {
                            int candidates = 0;
                            int chosen = 0;
                            int lockRegion = 0;
                            int shiftX = 0;
                            int shiftY = 0;
                            int regionA = 0;
                            int regionB = 0;
                            byte[] patch = null;
                            switch (direction) {
                                case 1:
                                    shiftX = cellWidth / 2;
                                    regionA = (cell & 0xF000000) >> 24;
                                    regionB = (right & 0xF000000) >> 24;
                                    break;
                                case 2:
                                    shiftY = cellHeight / 2;
                                    regionA = (cell & 0xF000000) >> 24;
                                    regionB = (below & 0xF000000) >> 24;
                                    break;
                                default:
                                    break;
                            }

                            int n = doorParams.length;
                            while (--n >= 0) {
                                doorParams[n] = 0;
                            }

                            // the door between two regions is locked by the later region in the key order
                            if (regionA != regionB) {
                                // Slots are scanned from 15 down to 1, so slot 0, which holds the
                                // entrance region, never sets the lock.
                                int order = 16;
                                while (--order > 0) {
                                    if (regionA == regionOrder[order]) {
                                        lockRegion = regionA;
                                        break;
                                    }
                                    if (regionB == regionOrder[order]) {
                                        lockRegion = regionB;
                                        break;
                                    }
                                }
                            }

                            for (int pass = 0; pass < 2; ++pass) {
                                int d = doorPatches.length;
                                while (--d >= 0) {
                                    byte[] candidate = doorPatches[d];
                                    // A door patch fits when its side equals the direction and its
                                    // region is the lock region or 0; region 0 fits any door.
                                    if (candidate == null || doorRegions[d] != lockRegion && doorRegions[d] != 0 || doorSides[d] != direction) {
                                        continue;
                                    }
                                    switch (pass) {
                                        case 0:
                                            ++candidates;
                                            continue;
                                        case 1:
                                            if (--candidates <= 0) {
                                                patch = candidate;
                                                chosen = d;
                                                break;
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                    break;
                                }
                                if (pass == 0) {
                                    if (candidates == 0) {
                                        break;
                                    }
                                    candidates = AppUtil.randomBelow(candidates) + 1;
                                }
                            }
                            // The door patch index and the lock region are handed to the patch's
                            // objects, and index 1 stays 0.
                            doorParams[0] = chosen;
                            doorParams[2] = lockRegion;
                            // The patch is centred on the middle of the shared cell edge (half a
                            // cell along the door direction) and then nudged by its stored
                            // offsets.
                            insertPatchAt(patch, doorColumn * cellWidth - getWidth(patch) / 2 + shiftX + doorOffsetX[chosen],
                                    doorRow * cellHeight - getHeight(patch) / 2 + shiftY + doorOffsetY[chosen], mapStats, doorParams, null, 2);
                        }
                    }
                }
            }

            // Each kind 9 object adds a door to the grid. The cell three tiles ahead in its facing
            // gets a door bit on the side opposite the facing, and the cell beyond that side gets
            // the matching bit. Facing 1 at tileX 20 with 6-tile cells gives column (20 + 3 + 3) /
            // 6 = 4, and column 3 receives the right-side bit.
            int objectIndex = GameData.objectCount;
            while (--objectIndex >= 0) {
                GameObject entrance = GameData.objects[objectIndex];
                if (entrance.kind != 9) {
                    continue;
                }
                int width = mapStats[8];
                int height = mapStats[9];
                int column = (entrance.tileX + dirDx(entrance.facing) * 3 + width / 2) / width;
                int row = (entrance.tileY + dirDy(entrance.facing) * 3 + height / 2) / height;
                int opposite = (entrance.facing + 2) % 4;
                grid[row][column] |= 16 << opposite;
                grid[row + dirDy(opposite)][column + dirDx(opposite)] |= 16 << entrance.facing;
            }

            // The player, facing 2, and a GameObject built from (1, 255, 255) are added last, as
            // in loadMap.
            GameData.addObject(GameData.player);
            GameData.player.setFacing((byte) 2);
            GameData.addObject(new GameObject((byte) 1, 255, 255));
            GameData.clearObjectTable(mapStats);
            Unit.clearCache();
            System.gc();
            HG.logWarning(new StringBuffer("Memory after map generation: ").append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).toString());
            // The entrance and exit cells get 0x200000 in their 0xF00000 field, which
            // updateSoundGroup maps to sound group 3.
            grid[entranceY][entranceX] &= ~0xF00000;
            grid[entranceY][entranceX] |= 0x200000;
            grid[exitY][exitX] &= ~0xF00000;
            grid[exitY][exitX] |= 0x200000;

            // Wall marking runs only after every patch is in, because it reads the final layer 1
            // tiles and heights.
            markWalls(mapCols, mapRows, layers, tileFlags);
            Object[] mapInfo = mapData[slot] = new Object[10];
            mapInfo[0] = layers;
            mapInfo[1] = tileFlags;
            mapInfo[6] = mapStats;
            mapInfo[9] = recordData;
            mapInfo[2] = GameData.objects;
            mapInfo[3] = new Integer(GameData.objectCount);
            mapInfo[4] = GameData.effects;
            mapInfo[5] = new Integer(GameData.effectCount);
            mapInfo[7] = new int[] { GameData.player.posX, GameData.player.posY };
            mapInfo[8] = grid;
            GameData.objects = null;
            HG.logWarning(new StringBuffer("Number of objects in the generated dungeon: ").append(mapStats[16]).toString());
        }
        catch (Throwable e) {
            HG.logError(e, "createRandomMap(" + dungeonType + ", " + dungeonLevel + ", " + randomSeed + ")");
        }
    }

    /**
     * Lays corridor cells (type 0x100) onto grid in one of three ways. Layout 0 grows corridors
     * from a random start and links each connector cell (0x400) with carveCorridor. Layout 1
     * carves a maze over every interior cell by depth-first search. Layout 2 grows a vertical
     * spine, then side branches along alternating axes. Grid size comes from stats[12] and [13],
     * and gridStep spaces layout 0's start positions.
     */
    public static void generateLayout(int[][] grid, int[] stats, int layoutType, int turnChance, int gridStep) {
        int width = stats[12];
        int height = stats[13];
        int startX = 0;
        int startY = 0;
        switch (layoutType) {
            case 0: {
                // mode -1 means corridors already exist, so the random start and first carve are
                // skipped and the scan below carries on from them.
                int mode = 0;
                int row = height + 1;
                while (--row > 0) {
                    int column = width + 1;
                    while (--column > 0) {
                        if ((grid[row][column] & 0xF00) == 256) {
                            mode = -1;
                        }
                    }
                }
                if (mode != -1) {
                    do {
                        // Starts lie on a lattice of gridStep offset by 1, so width 12 with step 2
                        // gives x in 1, 3, 5, 7 or 9. A start must be untyped, have no walls, have
                        // no 0xF00000 mark, and have an open direction.
                        startX = AppUtil.randomBelow((width - 2) / gridStep) * gridStep + 1;
                        startY = AppUtil.randomBelow((height - 2) / gridStep) * gridStep + 1;
                    } while ((grid[startY][startX] & 0xF00) != 0 || (grid[startY][startX] & 0xF) != 0 || (grid[startY][startX] & 0xF00000) != 0
                            || getOpenDirections(grid, startX, startY, mapStats, 0) == 0);
                    setCellType(grid, startX, startY, 256);
                }
                nextCorridor:
                while (true) {
                    // Each round carves from the current start and then scans rows bottom to top
                    // and columns right to left. A corridor cell with an open direction becomes
                    // the next start, jumped to at once with chance 1 in width. A connector cell
                    // starts a mode 2 corridor right away. The method returns when a full scan
                    // finds neither.
                    if (mode != -1) {
                        carveCorridor(grid, startX, startY, mapStats, mode);
                    }
                    boolean found = false;
                    mode = 0;
                    int searchRow = height + 1;
                    nextRow:
                    while (true) {
                        if (--searchRow <= 0) {
                            if (!found) {
                                return;
                            }
                            break;
                        }
                        int[] cells = grid[searchRow];
                        int column = width + 1;
                        do {
                            if (--column <= 0) {
                                continue nextRow;
                            }
                            if ((cells[column] & 0xF00) == 256 && getOpenDirections(grid, column, searchRow, mapStats, 0) != 0) {
                                mode = 0;
                                startX = column;
                                startY = searchRow;
                                found = true;
                                if (AppUtil.randomBelow(width) == 0) {
                                    continue nextCorridor;
                                }
                            }
                        } while ((cells[column] & 0xF00) != 1024);
                        // a pending connector cell starts a connecting corridor
                        mode = 2;
                        startX = column;
                        startY = searchRow;
                        break;
                    }
                }
            }
            // Every interior cell becomes a corridor with all four walls (0x10f). Border cells get
            // only their inward wall, so they never count as unvisited below.
            case 1: {
                int row = height + 1;
                while (--row > 0) {
                    int column = width + 1;
                    while (--column > 0) {
                        grid[row][column] |= 0x10f;
                    }
                }
                int column = width + 1;
                while (--column > 0) {
                    grid[0][column] |= 4;
                    grid[height + 1][column] |= 1;
                }
                row = height + 1;
                while (--row > 0) {
                    grid[row][0] |= 2;
                    grid[row][width + 1] |= 8;
                }
                // Depth-first carving treats a neighbour with four walls as unvisited. The current
                // direction is kept unless it is blocked or a turnChance percent roll turns it,
                // and the starting 5 forces a fresh pick. Walls between the cells are removed and
                // the cell pushed. With no unvisited neighbour the last cell is popped, until
                // width*height - 1 cells have been entered.
                int remaining = width * height - 1;
                Stack stack = new Stack();
                int cellX = AppUtil.randomBelow(width) + 1;
                int cellY = AppUtil.randomBelow(height) + 1;
                int direction = 5;
                while (remaining > 0) {
                    int closed = 0;
                    int d = 4;
                    while (--d >= 0) {
                        int neighbourX = cellX + dirDx(d);
                        if (AppUtil.bitCount(grid[cellY + dirDy(d)][neighbourX] & 0xF) == 4) {
                            closed |= 1 << d;
                        }
                    }
                    if (closed == 0) {
                        int packed = ((Integer) stack.pop()).intValue();
                        cellX = packed >> 16 & 0xFFFF;
                        cellY = packed >> 0 & 0xFFFF;
                        direction = 5;
                    }
                    else {
                        if (!AppUtil.isBitSet(closed, direction) || AppUtil.randomBelow(100) < turnChance) {
                            direction = AppUtil.randomSetBit(closed);
                        }
                        int nextX = cellX + dirDx(direction);
                        int nextY = cellY + dirDy(direction);
                        grid[cellY][cellX] &= ~(1 << direction);
                        grid[nextY][nextX] &= ~(1 << (direction + 2 & 0x3));
                        // Positions are packed as x << 16 | y.
                        stack.push(new Integer(cellX << 16 | cellY));
                        cellX = nextX;
                        cellY = nextY;
                        --remaining;
                    }
                }
                stack.removeAllElements();
                break;
            }
            // A vertical corridor from a random row 1..4 down to a random row in the lower half
            // seeds the layout. The stack holds corridor cells from which branches were grown.
            case 2: {
                Stack stack = new Stack();
                int axis = 0;
                int column = AppUtil.randomRange(1, width);
                int spineStart = AppUtil.randomRange(1, 4);
                int spineEnd = AppUtil.randomRange(height / 2 + 1, height);
                for (int y = spineStart; y < spineEnd; ++y) {
                    setCellType(grid, column, y, 256);
                }
                int row = spineStart;
                stack.push(new Integer(column << 16 | row));
                while (true) {
                    // axis alternates: 0 scans the horizontal run through (column, row), bounded
                    // by walls, for cells that can extend up or down, and 1 scans the vertical run
                    // for left or right. Cells open both ways are preferred. The chosen cell is
                    // extended both ways until blocked or, after 2 cells, stopped by a turnChance
                    // percent roll.
                    axis = axis + 1 & 0x1;
                    boolean extended = false;
                    switch (axis) {
                        case 0: {
                            int left;
                            for (left = column; (grid[row][left] & 0x8) == 0; --left) {}
                            int right;
                            for (right = column; (grid[row][right] & 0x2) == 0; ++right) {}
                            int candidates = 0;
                            int preferred = 0;
                            for (int x = left; x <= right; ++x) {
                                int open = getOpenDirections(grid, x, row, mapStats, 0) & 0x5;
                                if ((grid[row][x] & 0xF00) == 256 && open != 0) {
                                    if (open == 5) {
                                        preferred |= 1 << x;
                                    }
                                    candidates |= 1 << x;
                                }
                            }
                            if (preferred != 0) {
                                candidates = preferred;
                            }
                            if (candidates != 0) {
                                column = AppUtil.randomSetBit(candidates);
                                int length = 0;
                                int y = row;
                                while (true) {
                                    --y;
                                    if ((getOpenDirections(grid, column, y, mapStats, 0) & 0x1) == 0 || ++length > 2 && AppUtil.randomBelow(100) < turnChance) {
                                        break;
                                    }
                                    setCellType(grid, column, y, 256);
                                    extended = true;
                                }
                                length = 0;
                                y = row;
                                while (true) {
                                    ++y;
                                    if ((getOpenDirections(grid, column, y, mapStats, 0) & 0x4) == 0 || ++length > 2 && AppUtil.randomBelow(100) < turnChance) {
                                        break;
                                    }
                                    setCellType(grid, column, y, 256);
                                    extended = true;
                                }
                            }
                            break;
                        }
                        case 1: {
                            int top;
                            for (top = row; (grid[top][column] & 0x1) == 0; --top) {}
                            int bottom;
                            for (bottom = row; (grid[bottom][column] & 0x4) == 0; ++bottom) {}
                            int candidates = 0;
                            int preferred = 0;
                            for (int y = top; y <= bottom; ++y) {
                                int open = getOpenDirections(grid, column, y, mapStats, 0) & 0xA;
                                if ((grid[y][column] & 0xF00) == 256 && open != 0) {
                                    if (open == 10) {
                                        preferred |= 1 << y;
                                    }
                                    candidates |= 1 << y;
                                }
                            }
                            if (preferred != 0) {
                                candidates = preferred;
                            }
                            if (candidates != 0) {
                                row = AppUtil.randomSetBit(candidates);
                                int length = 0;
                                int x = column;
                                while (true) {
                                    --x;
                                    if ((getOpenDirections(grid, x, row, mapStats, 0) & 0x8) == 0 || ++length > 2 && AppUtil.randomBelow(100) < turnChance) {
                                        break;
                                    }
                                    setCellType(grid, x, row, 256);
                                    extended = true;
                                }
                                length = 0;
                                x = column;
                                while (true) {
                                    ++x;
                                    if ((getOpenDirections(grid, x, row, mapStats, 0) & 0x2) == 0 || ++length > 2 && AppUtil.randomBelow(100) < turnChance) {
                                        break;
                                    }
                                    setCellType(grid, x, row, 256);
                                    extended = true;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    if (extended) {
                        // The axis is stored in bit 31, so popping restores which scan was done
                        // last, and the next turn flips it.
                        stack.push(new Integer(axis << 31 | column << 16 | row));
                        continue;
                    }
                    if (stack.empty()) {
                        return;
                    }
                    int packed = ((Integer) stack.pop()).intValue();
                    axis = packed >>> 31 & 0x1;
                    column = packed >>> 16 & 0x7FFF;
                    row = packed >>> 0 & 0x7FFF;
                }
            }
            default:
                break;
        }
    }

    /**
     * Carves a corridor from (x, y). Mode 0 walks in runs of stats[14] cells marked 0x100 and
     * turns when the way ahead closes or a stats[15] percent roll says so, until no direction is
     * open. Mode 2 carves pending cells (0x200) from a connector; once a step lands beside a
     * corridor, every pending cell in the grid becomes corridor. A dead end restarts from another
     * pending cell with an open direction, and a corridor that never connects is logged.
     */
    private static void carveCorridor(int[][] map, int x, int y, int[] stats, int mode) {
        boolean connected = false;
        int step = stats[14];
        int turnChance = stats[15];
        int fromX = x;
        int fromY = y;
        if (mode == 2) {
            // A connector already beside a corridor simply becomes corridor, with nothing to
            // carve.
            if ((map[y + 1][x] & 0xF00) == 256 || (map[y][x + 1] & 0xF00) == 256 || (map[y - 1][x] & 0xF00) == 256 || (map[y][x - 1] & 0xF00) == 256) {
                setCellType(map, x, y, 256);
                return;
            }
            map[y][x] &= ~0xFFF00;
            map[y][x] |= 0x200;
        }
        do {
            int direction = 5;
            int cx = fromX;
            int cy = fromY;
            int open;
            nextStep:
            while ((open = getOpenDirections(map, cx, cy, stats, mode)) != 0) {
                // Direction 5 is never open, so the first step always picks. The pick scans 3 down
                // to 0 and stops at each open direction on a coin flip, so with open directions 3,
                // 2 and 1 the chances are 1/2, 1/4 and 1/4.
                if ((open & 1 << direction) == 0 || turnChance > 0 && AppUtil.randomBelow(100) < turnChance) {
                    int d = 4;
                    while (--d >= 0) {
                        if ((open & 1 << d) != 0) {
                            direction = d;
                            if (AppUtil.randomBelow(2) == 0) {
                                break;
                            }
                        }
                    }
                }
                // In mode 0 the inner loop always runs the full step count; in mode 2 it ends
                // early once the new cell borders a corridor.
                int remaining = step;
                do {
                    if (--remaining < 0) {
                        continue nextStep;
                    }
                    cx += dirDx(direction);
                    cy += dirDy(direction);
                    setCellType(map, cx, cy, mode == 2 ? 512 : 256);
                } while (mode == 0 || (map[cy + 1][cx] & 0xF00) != 256 && (map[cy][cx + 1] & 0xF00) != 256
                        && (map[cy - 1][cx] & 0xF00) != 256 && (map[cy][cx - 1] & 0xF00) != 256);
                // reached an existing corridor: turn the pending cells into corridor
                int r = map.length;
                while (--r >= 0) {
                    int[] cells = map[r];
                    int c = cells.length;
                    while (--c >= 0) {
                        if ((cells[c] & 0xF00) == 512) {
                            cells[c] &= ~0xFFF00;
                            cells[c] |= 0x100;
                        }
                    }
                }
                setCellType(map, cx, cy, 256);
                connected = true;
                break;
            }
            // When the start itself has no open direction left, another pending cell that still
            // has one becomes the start.
            if (!connected && mode == 2 && getOpenDirections(map, fromX, fromY, stats, mode) == 0) {
                int row = stats[13] + 1;
                searchRow:
                while (--row > 0) {
                    int[] cells = map[row];
                    int column = stats[12] + 1;
                    do {
                        if (--column <= 0) {
                            continue searchRow;
                        }
                    } while ((cells[column] & 0xF00) != 512 || getOpenDirections(map, column, row, stats, mode) == 0);
                    fromX = column;
                    fromY = row;
                    break;
                }
            }
        } while (mode == 2 && !connected && getOpenDirections(map, fromX, fromY, stats, mode) != 0);
        if (mode == 2 && !connected) {
            HG.logDebug(new StringBuffer("Couldn't connect corridor, beginning at ").append(x).append(":").append(y).toString());
        }
    }

    /**
     * Sets the type field (bits 8 to 19) of one cell and rebuilds its four sides. A same-type
     * neighbour loses the wall and door between them, and a new corridor turns an adjacent
     * connector into corridor. A room laid over a typed cell, or a corridor over a connector, gets
     * a door to corridors on open sides. Sides that had a door keep one, and all other sides get a
     * wall on both cells. Returns the number of doors made.
     */
    private static int setCellType(int[][] map, int x, int y, int type) {
        int openings = 0;
        try {
            int oldType = map[y][x] & 0xF00;
            int forcedDoors = (map[y][x] & 0xF0) >> 4;
            boolean joinsCorridor = (type & 0xF00) == 768 && oldType != 0 || (type & 0xF00) == 256 && oldType == 1024;
            map[y][x] &= 0xff000ff;
            map[y][x] |= type;
            for (int i = 4; --i >= 0;) {
                int neighbourX = x + dirDx(i);
                int neighbourY = y + dirDy(i);
                int neighbourType = map[neighbourY][neighbourX] & 0xFFF00;
                int opposite = (i + 2) % 4;
                if (neighbourType == 1024 && type == 256) {
                    neighbourType = 256;
                    map[neighbourY][neighbourX] &= ~0xFFF00;
                    map[neighbourY][neighbourX] |= 256;
                }
                // The comparison uses the whole 0xFFF00 field, so two rooms with different slot
                // numbers differ and get a wall between them.
                if (type == neighbourType) {
                    map[neighbourY][neighbourX] &= ~(1 << opposite);
                    map[neighbourY][neighbourX] &= ~(16 << opposite);
                    map[y][x] &= ~(1 << i);
                    map[y][x] &= ~(16 << i);
                }
                else if (joinsCorridor && neighbourType == 256 && (map[y][x] & 1 << i) == 0 || (forcedDoors & 1 << i) != 0) {
                    map[neighbourY][neighbourX] &= ~(1 << opposite);
                    map[neighbourY][neighbourX] |= 16 << opposite;
                    map[y][x] &= ~(1 << i);
                    map[y][x] |= 16 << i;
                    ++openings;
                }
                else {
                    map[neighbourY][neighbourX] |= 1 << opposite;
                    map[y][x] |= 1 << i;
                }
            }
            return openings;
        }
        catch (Throwable t) {
            // An index outside the grid throws, and the error is logged; the doors counted so far
            // are returned.
            HG.logError(t, new StringBuffer("setCellType(short[][], ").append(x).append(", ").append(y).append(", ").append(Integer.toHexString(type)).append(")").toString());
        }
        return openings;
    }

    /**
     * Returns bit d set for each direction d in which a straight run of stats[14] cells from (x,
     * y) can be carved. Each cell must lie inside 1..grid size and be empty or a connector, or a
     * corridor when mode is not 0. Its neighbours, except the one it was entered from, must not be
     * pending or other blocking types, and in mode 0 not corridor or room either. A 0x100000 cell
     * passes only when both cells beside it carry it too. Exceptions return 0.
     */
    private static int getOpenDirections(int[][] map, int x, int y, int[] stats, int mode) {
        try {
            // mapCols divided by the cell width minus one is the grid width: 54 tiles of 6-tile
            // cells give 54 / 6 - 1 = 8.
            int maxX = mapCols / stats[8] - 1;
            int maxY = mapRows / stats[9] - 1;
            int directions = 0;
            int i = 4;
            nextDirection:
            while (--i >= 0) {
                int cx = x;
                int cy = y;
                int remaining = stats[14];
                while (true) {
                    if (--remaining < 0) {
                        directions |= 1 << i;
                        break;
                    }
                    cx += dirDx(i);
                    cy += dirDy(i);
                    if (cx < 1 || cx > maxX || cy < 1 || cy > maxY) {
                        break;
                    }
                    switch (map[cy][cx] & 0xF00000) {
                        case 1048576: {
                            int left = (i + 1) % 4;
                            int right = (i + 3) % 4;
                            if ((map[cy + dirDy(left)][cx + dirDx(left)] & 0xF00000) == 1048576
                                    && (map[cy + dirDy(right)][cx + dirDx(right)] & 0xF00000) == 1048576) {
                                break;
                            }
                            continue nextDirection;
                        }
                        default:
                            break;
                    }
                    switch (map[cy][cx] & 0xF00) {
                        case 0:
                        case 1024:
                            break;
                        case 256:
                            if (mode == 0) {
                                continue nextDirection;
                            }
                            break;
                        default:
                            continue nextDirection;
                    }
                    int k = 4;
                    while (--k >= 0) {
                        if ((k + 2) % 4 == i) {
                            continue;
                        }
                        switch (map[cy + dirDy(k)][cx + dirDx(k)] & 0xF00) {
                            case 0:
                            case 1024:
                                continue;
                            case 256:
                            case 768:
                                if (mode == 0) {
                                    continue nextDirection;
                                }
                                continue;
                            default:
                                continue nextDirection;
                        }
                    }
                }
            }
            return directions;
        }
        catch (Exception e) {
            HG.logError(e, new StringBuffer("getValidMazeDirections(").append(x).append(", ").append(y).append(")").toString());
            return 0;
        }
    }

    /**
     * Each pass first flags, with bit 28, every typed cell that has no door and at least three
     * walls, then clears the flagged cells with setCellType(…, 0), which walls them off. Flagging
     * first keeps a pass from eating along a corridor, so each pass trims one cell per dead end: a
     * dead end 3 cells long loses 2 cells in 2 passes.
     */
    private static void pruneDeadEnds(int[][] map, int[] stats, int passes) {
        int width = stats[12];
        int height = stats[13];
        for (int i = passes; --i >= 0;) {
            for (int j = height + 1; --j > 0;) {
                int[] row = map[j];
                for (int k = width + 1; --k > 0;) {
                    if ((row[k] & 0xF00) == 0 || (row[k] & 0xF0) != 0 || AppUtil.bitCount(row[k] & 0xF) < 3) {
                        continue;
                    }
                    row[k] |= 0x10000000;
                }
            }
            for (int l = height + 1; --l > 0;) {
                int[] row = map[l];
                for (int k = width + 1; --k > 0;) {
                    if ((row[k] & 0x10000000) != 0) {
                        row[k] &= 0xefffffff;
                        setCellType(map, k, l, 0);
                    }
                }
            }
        }
    }

    /**
     * Splits the typed cells into regions, with ids in bits 24 to 27. Region 2 floods from the
     * exit and region 1 from the entrance. Unassigned cells then join, one at a time, the smallest
     * region they open onto, sometimes as a new region. Small regions and regions without a fixed
     * room merge into their smallest neighbour, doors inside a region are dropped and ids are
     * shuffled. Finally the regions are chained from the entrance so each newly reached one has
     * its key in an already reached one.
     */
    private static void assignRegions(int[][] map, int[] stats, int[] regionKeys, int[] regionOrder, int minRegionSize, int splitSize, int maxRegions, int fixedRoomCount, int extraRoomCount, int entranceX, int entranceY, int exitX, int exitY) {
        int width = stats[12];
        int height = stats[13];
        int[] regionSizes = new int[16];
        int regionCount = 2;
        int lockedRegions = 0;
        // Room slot numbers (bits 12 to 19) of the entrance and exit cells, so that those rooms
        // are not counted when marking regions that contain a fixed room.
        int entranceCell = (map[entranceY][entranceX] & 0xFFF00) >> 12;
        int exitCell = (map[exitY][exitX] & 0xFFF00) >> 12;
        int row = height + 1;
        while (--row >= 0) {
            int column = width + 1;
            while (--column >= 0) {
                // regionSizes[0] starts as the count of typed cells. relabelRegion moves counts
                // between regions, so the loop below ends when region 0 is empty.
                if ((map[row][column] & 0xF00) != 0) {
                    ++regionSizes[0];
                }
            }
        }
        // The exit flood never crosses doors; the entrance flood crosses a door when the cell
        // beyond is a room cell.
        relabelRegion(map, regionSizes, exitX, exitY, 2, true, false);
        relabelRegion(map, regionSizes, entranceX, entranceY, 1, true, true);
        // grow regions from their borders, the smallest neighbouring region first
        while (regionSizes[0] > 0) {
            // Each round looks for an unassigned typed cell with no wall toward an assigned
            // neighbour, preferring the smallest such region and breaking ties with a coin flip.
            int bestX = -1;
            int bestY = -1;
            int bestRegion = 0;
            int r = height + 1;
            while (--r >= 0) {
                int c = width + 1;
                while (--c >= 0) {
                    if ((map[r][c] & 0xF00) != 0 && (map[r][c] & 0xF000000) == 0) {
                        int d = 4;
                        while (--d >= 0) {
                            int neighbourX = c + dirDx(d);
                            int region = (map[r + dirDy(d)][neighbourX] & 0xF000000) >> 24;
                            if ((map[r][c] & 1 << d) == 0 && region != 0
                                    && (bestRegion == 0 || regionSizes[region] < regionSizes[bestRegion] || regionSizes[region] == regionSizes[bestRegion] && AppUtil.randomBelow(2) == 0)) {
                                bestRegion = region;
                                bestX = c;
                                bestY = r;
                            }
                        }
                    }
                }
            }
            // A region larger than splitSize that already holds a fixed room may, on a coin flip
            // and while under maxRegions, pass the cell to a fresh region instead.
            if (regionSizes[bestRegion] > splitSize && regionCount < maxRegions && (lockedRegions & 1 << bestRegion) != 0 && AppUtil.randomBelow(2) == 0) {
                ++regionCount;
                bestRegion = regionCount;
            }
            // Taking in a cell of a fixed room slot (number up to fixedRoomCount), other than the
            // entrance and exit rooms, marks the region as holding one.
            if ((map[bestY][bestX] & 0xF00) == 768) {
                int roomId = (map[bestY][bestX] & 0xFFF00) >> 12;
                if (roomId != entranceCell && roomId != exitCell && roomId <= fixedRoomCount) {
                    lockedRegions |= 1 << bestRegion;
                }
            }
            relabelRegion(map, regionSizes, bestX, bestY, bestRegion, true, false);
        }
        // merge regions that are too small or hold no locked room into their smallest neighbour
        for (int region = 1; region <= regionCount; ++region) {
            // A merge target must be reached through a side without a wall and must not be region
            // 0. A region with no such neighbour keeps its id.
            if (regionSizes[region] < minRegionSize || (lockedRegions & 1 << region) == 0) {
                int target = 0;
                int r = height + 1;
                while (--r > 0) {
                    int c = width + 1;
                    while (--c > 0) {
                        int cell = map[r][c];
                        if ((cell & 0xF000000) >> 24 == region) {
                            int d = 4;
                            while (--d >= 0) {
                                int neighbour = map[r + dirDy(d)][c + dirDx(d)];
                                if ((cell & 1 << d) != 0 || (neighbour & 0xF00) == 0) {
                                    continue;
                                }
                                int other = (neighbour & 0xF000000) >> 24;
                                if (other == region || other == 0 || target != 0 && regionSizes[other] >= regionSizes[target]) {
                                    continue;
                                }
                                target = other;
                            }
                        }
                    }
                }
                if (target != 0) {
                    r = height + 1;
                    while (--r > 0) {
                        int c = width + 1;
                        while (--c > 0) {
                            if ((map[r][c] & 0xF000000) >> 24 == region) {
                                map[r][c] &= 0xF0FFFFFF;
                                map[r][c] |= target << 24;
                                --regionSizes[region];
                                ++regionSizes[target];
                            }
                        }
                    }
                }
            }
        }
        // drop doors between cells of the same room and region
        row = height + 1;
        while (--row > 0) {
            int column = width + 1;
            while (--column > 0) {
                int d = 4;
                while (--d >= 0) {
                    int neighbourX = column + dirDx(d);
                    int neighbourY = row + dirDy(d);
                    int neighbour = map[neighbourY][neighbourX];
                    int cell = map[row][column];
                    // The mask is 0x0F0FFF00, so type, room slot and region must all match for the
                    // door to be dropped.
                    int mask = 252706560;
                    if ((cell & 16 << d) != 0 && (cell & mask) == (neighbour & mask)) {
                        map[row][column] &= ~(16 << d);
                        map[neighbourY][neighbourX] &= ~(16 << (d + 2) % 4);
                    }
                }
            }
        }
        // 0xFFFE has bits 1 to 15 set. Drawing and clearing one random bit at a time fills
        // shuffledIds[1..15] with a random order of 1..15, while 0 maps to 0.
        int unusedIds = 65534;
        int[] shuffledIds = new int[16];
        for (int i = 1; i < 16; ++i) {
            int bit = AppUtil.randomSetBit(unusedIds);
            unusedIds &= ~(1 << bit);
            shuffledIds[i] = bit;
        }
        row = height + 1;
        while (--row > 0) {
            int[] cells = map[row];
            int column = width + 1;
            while (--column > 0) {
                int region = (cells[column] & 0xF000000) >> 24;
                cells[column] &= 0xF0FFFFFF;
                cells[column] |= shuffledIds[region] << 24;
            }
        }
        int entranceRegion = (map[entranceY][entranceX] & 0xF000000) >> 24;
        int exitRegion = (map[exitY][exitX] & 0xF000000) >> 24;
        int reached = 1 << entranceRegion;
        int present = 0;
        int opened = 0;
        int step = 0;
        regionOrder[0] = entranceRegion;
        for (int region = 1; region <= regionCount; ++region) {
            if (regionSizes[region] > 0) {
                present |= 1 << region;
            }
        }
        // chain the regions: each newly reached region gets its key in an already reached one
        while (reached != present) {
            int adjacent = 0;
            int r = height + 1;
            while (--r > 0) {
                int c = width + 1;
                while (--c > 0) {
                    int cell = map[r][c];
                    if (AppUtil.isBitSet(reached, (cell & 0xF000000) >> 24)) {
                        int d = 4;
                        while (--d >= 0) {
                            int neighbour = map[r + dirDy(d)][c + dirDx(d)];
                            if ((cell & 1 << d) != 0 || (neighbour & 0xF00) == 0) {
                                continue;
                            }
                            adjacent |= 1 << ((neighbour & 0xF000000) >> 24);
                        }
                    }
                }
            }
            // Candidates are regions reached through sides without walls that are not yet reached.
            // The exit region is held back while any other candidate exists. from is a reached
            // region not yet given a key, and to becomes reachable, its id stored as the key
            // dropped in from.
            int candidates = adjacent & ~reached;
            if (AppUtil.bitCount(candidates) > 1) {
                candidates &= ~(1 << exitRegion);
            }
            // With no candidate, the remaining regions touch no reached region and the chain stops
            // there.
            if (candidates == 0) {
                return;
            }
            int from = AppUtil.randomSetBit(reached & ~opened);
            int to = AppUtil.randomSetBit(candidates);
            reached |= 1 << to;
            opened |= 1 << from;
            ++step;
            regionOrder[step] = to;
            regionKeys[from] = to;
        }
    }

    /**
     * Moves cell (x, y) into region and adjusts both size counts. With spread set it floods to
     * neighbours of the old region that are reached without a wall, and without a door unless
     * throughRooms is set. A non-corridor cell always spreads. A corridor cell spreads only where
     * the passage is at least two cells wide on one side, and otherwise puts a door on both cells.
     * Recursion depth grows with the flooded area.
     */
    private static void relabelRegion(int[][] map, int[] regionSizes, int x, int y, int region, boolean spread, boolean throughRooms) {
        int oldRegion = (map[y][x] & 0xF000000) >> 24;
        --regionSizes[oldRegion];
        ++regionSizes[region];
        map[y][x] &= 0xF0FFFFFF;
        map[y][x] |= region << 24;
        int cell = map[y][x];
        if (spread) {
            int d = 4;
            while (--d >= 0) {
                int neighbourX = x + dirDx(d);
                int neighbourY = y + dirDy(d);
                int neighbour = map[neighbourY][neighbourX];
                if ((cell & 1 << d) != 0 || (cell & 1 << d << 4) != 0 && !throughRooms || (neighbour & 0xF000000) >> 24 != oldRegion) {
                    continue;
                }
                int left = (d + 1) % 4;
                int right = (d + 3) % 4;
                if ((cell & 1 << left) == 0 && (neighbour & 1 << left) == 0 && (map[y + dirDy(left)][x + dirDx(left)] & 1 << d) == 0
                        || (cell & 1 << right) == 0 && (neighbour & 1 << right) == 0 && (map[y + dirDy(right)][x + dirDx(right)] & 1 << d) == 0
                        || (cell & 0xF00) != 256) {
                    relabelRegion(map, regionSizes, neighbourX, neighbourY, region, spread, throughRooms && (neighbour & 0xF00) == 768);
                    continue;
                }
                // narrow corridor passage: put a door here instead of spreading
                map[y][x] |= 16 << d;
                map[neighbourY][neighbourX] |= 16 << (d + 2) % 4;
            }
        }
    }

    /**
     * Stamps a patch with its top-left tile at (x, y). The patch holds width and height shorts, a
     * layer count byte, the layers as readLayers expects, then objects. Mode 0 writes every value
     * straight into the map. Modes 1 and 2 read into temporary arrays, copy only what the patch
     * defines, and clear effects and objects on covered tiles. Returns the number of objects read,
     * or 0 after a logged error.
     */
    private static int insertPatchAt(byte[] data, int x, int y, int[] stats, int[] params, Vector spawnedObjects, int mode) {
        int readObjects = 0;
        try {
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(data));
            short width = dataInputStream.readShort();
            short height = dataInputStream.readShort();
            byte layerCount = dataInputStream.readByte();
            switch (mode) {
                case 0: {
                    readLayers(dataInputStream, layers, tileFlags, width, height, layerCount, x, y);
                    break;
                }
                case 1: {
                    short[][][] patchLayers = new short[layerCount - 1][][];
                    byte[][] patchFlags = new byte[height][width];
                    readLayers(dataInputStream, patchLayers, patchFlags, width, height, layerCount, 0, 0);
                    int row = height;
                    while (--row >= 0) {
                        int column = width;
                        while (--column >= 0) {
                            int tileX = x + column;
                            int tileY = y + row;
                            // A tile counts as covered when either layer has a tile or the flag
                            // nibble is positive. Effects inside its 24-pixel square and any
                            // object standing on it are removed.
                            if (patchLayers[0][row][column] != -1 || patchLayers[1][row][column] != -1 || (patchFlags[row][column] & 0xF) > 0) {
                                GameData.removeEffectsIn(tileX * 24, tileY * 24, tileX * 24 + 24, tileY * 24 + 24);
                                int index = GameData.objectCount;
                                while (--index >= 0) {
                                    GameObject object = GameData.objects[index];
                                    if (object.tileX == tileX && object.tileY == tileY) {
                                        GameData.removeObject(object);
                                    }
                                }
                            }
                            int layer = patchLayers.length;
                            while (--layer >= 0) {
                                // -1 and -3 keep the map's tile, -2 empties it and resets its
                                // flags, and any other value replaces it.
                                switch (patchLayers[layer][row][column]) {
                                    case -3:
                                    case -1: {
                                        break;
                                    }
                                    case -2: {
                                        layers[layer][tileY][tileX] = -1;
                                        tileFlags[tileY][tileX] = 0;
                                        break;
                                    }
                                    default: {
                                        layers[layer][tileY][tileX] = patchLayers[layer][row][column];
                                        break;
                                    }
                                }
                            }
                            // Heights merge by maximum and the other flag bits by OR: old 0x0A
                            // with new 0x13 gives 0x08 | 0x10 | 3 = 0x1B.
                            byte oldFlags = tileFlags[tileY][tileX];
                            byte newFlags = patchFlags[row][column];
                            int max = Math.max(oldFlags & 0x7, newFlags & 0x7);
                            tileFlags[tileY][tileX] = (byte) (oldFlags & ~7 | newFlags & ~7 | max);
                        }
                    }
                    break;
                }
                case 2: {
                    short[][][] patchLayers = new short[layerCount - 1][][];
                    byte[][] patchFlags = new byte[height][width];
                    readLayers(dataInputStream, patchLayers, patchFlags, width, height, layerCount, 0, 0);
                    int row = height;
                    while (--row >= 0) {
                        int column = width;
                        while (--column >= 0) {
                            // Mode 2 skips tiles the patch leaves empty. On covered tiles -1 does
                            // empty the map tile, only -3 keeps it, and the flags are replaced
                            // outright.
                            if (patchLayers[0][row][column] == -1 && patchLayers[1][row][column] == -1 && (patchFlags[row][column] & 0xF) <= 0) {
                                continue;
                            }
                            int tileX = x + column;
                            int tileY = y + row;
                            GameData.removeEffectsIn(tileX * 24, tileY * 24, tileX * 24 + 24, tileY * 24 + 24);
                            int layer = patchLayers.length;
                            while (--layer >= 0) {
                                switch (patchLayers[layer][row][column]) {
                                    case -3: {
                                        break;
                                    }
                                    case -2: {
                                        layers[layer][tileY][tileX] = -1;
                                        break;
                                    }
                                    default: {
                                        layers[layer][tileY][tileX] = patchLayers[layer][row][column];
                                        break;
                                    }
                                }
                                tileFlags[tileY][tileX] = patchFlags[row][column];
                            }
                            int index = GameData.objectCount;
                            while (--index >= 0) {
                                GameObject object = GameData.objects[index];
                                if (object.tileX == tileX && object.tileY == tileY) {
                                    GameData.removeObject(object);
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // Objects follow the layers in the patch stream and are read with the same x, y
            // offset.
            readObjects = GameData.readObjects(dataInputStream, x, y, stats, params, spawnedObjects);
        }
        catch (Throwable t) {
            HG.logError(t, new StringBuffer("insertPatchAt(").append(x).append(", ").append(y).append(", ").append(mode).append(")").toString());
        }
        return readObjects;
    }

    /**
     * Picks one loaded patch at random in two passes: count the matches, draw 1..count, then take
     * the one where the countdown reaches zero. It stamps the pick with insertPatchAt. Modes 3 and
     * 4 centre the patch on the cell. Other modes need the patch to be exactly one cell in size,
     * and mode 1 also needs its shape byte to equal shape. Returns whether a patch was stamped.
     */
    private static boolean placePatch(int mode, byte[][] patches, byte[] shapes, short[] sides, int x, int y, int cellWidth, int cellHeight, int shape, int regions, int[] stats, int[] params, Vector spawnedObjects, int insertMode) {
        int chosenX = 0;
        int chosenY = 0;
        byte[] chosen = null;
        int candidates = 0;
        for (int pass = 0; pass < 2; ++pass) {
            int index = patches.length;
            while (--index >= 0) {
                byte[] patch = patches[index];
                if (patches[index] == null) {
                    continue;
                }
                int patchX = x;
                int patchY = y;
                int width = getWidth(patches[index]);
                int height = getHeight(patches[index]);
                switch (mode) {
                    case 3:
                    case 4: {
                        patchX += cellWidth / 2 - width / 2;
                        patchY += cellHeight / 2 - height / 2;
                        break;
                    }
                    default: {
                        if (height != cellHeight || width != cellWidth) {
                            continue;
                        }
                        break;
                    }
                }
                switch (mode) {
                    case 1: {
                        if ((shapes[index] & 0xFF) != shape) {
                            continue;
                        }
                        if (sides[index] != 0) {
                            int k = 4;
                            while (--k >= 0) {
                                int wanted = regions >>> k * 4 & 0xF;
                                int offered = sides[index] >>> k * 4 & 0xF;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                switch (pass) {
                    case 0: {
                        ++candidates;
                        continue;
                    }
                    case 1: {
                        if (--candidates <= 0) {
                            chosen = patch;
                            chosenX = patchX;
                            chosenY = patchY;
                            break;
                        }
                        continue;
                    }
                    default:
                        continue;
                }
                break;
            }
            // With no candidates nothing is stamped and false is returned.
            if (pass == 0) {
                if (candidates == 0) {
                    break;
                }
                candidates = AppUtil.randomBelow(candidates) + 1;
            }
        }

        if (chosen != null) {
            insertPatchAt(chosen, chosenX, chosenY, stats, params, spawnedObjects, insertMode);
            return true;
        }
        return false;
    }

    /**
     * Updates what the player at tile (x, y) can see. With a grid it floods the open area
     * connected to the player's cell, marks cells seen along four straight lines and beside them,
     * and marks a whole room seen when standing in it. It then sets flags 0x50 on the tiles of
     * every cell the flood reached. Without a grid, every tile gets 0x50. Corridor cells spawn
     * their objects when first reached or seen.
     */
    public static void updateVisibility(int x, int y) {
        int[][] grid = (int[][]) mapData[activeSlot][8];
        int paddingX = ((int[]) mapData[activeSlot][6])[10];
        int paddingY = ((int[]) mapData[activeSlot][6])[11];
        int column = tileToColumn(x);
        int row = tileToRow(y);
        if (grid != null) {
            int cell = grid[row][column];
            int width = mapStats[12];
            int height = mapStats[13];
            revealFrom(grid, column, row);
            // Bit 30 marks a cell as seen; revealFrom has just set bit 29 on everything reachable
            // from here.
            grid[row][column] |= 0x40000000;
            // look along straight lines from the current cell
            int i = 4;
            while (--i >= 0) {
                int opposite = i + 2 & 3;
                int dx = dirDx(i);
                int dy = dirDy(i);
                int cy = row + dy;
                // A line goes on while the next cell has neither a wall nor a door facing back
                // toward the player, and while it stays within 0..width and 0..height.
                for (int cx = column + dx; cx >= 0 && cx <= width && cy >= 0 && cy <= height
                        && (grid[cy][cx] & (1 << opposite | 16 << opposite)) == 0; cx += dx, cy += dy) {
                    if ((grid[cy][cx] & 0x40000000) == 0) {
                        mapImage = null;
                    }
                    grid[cy][cx] |= 0x40000000;
                    // turn 3 and then 1 give the two perpendicular directions. A side cell is
                    // marked when the line cell has no wall or door toward it and the side cell
                    // has none on the side facing back along the line.
                    for (int turn = 3; turn > 0; turn -= 2) {
                        int side = (i + turn) % 4;
                        int sideX = cx + dirDx(side);
                        int sideY = cy + dirDy(side);
                        int sideCell = grid[sideY][sideX];
                        if ((grid[cy][cx] & (1 << side | 16 << side)) == 0 && (sideCell & (1 << opposite | 16 << opposite)) == 0) {
                            if ((sideCell & 0x40000000) == 0) {
                                if ((sideCell & 0xF00) == 256) {
                                    GameData.spawnObjects(sideX, sideY, null, false);
                                }
                                mapImage = null;
                            }
                            grid[sideY][sideX] |= 0x40000000;
                        }
                    }
                }
            }
            // Standing in a room marks every cell with the same type and slot bits as seen.
            if ((cell & 0xF00) == 768) {
                int roomCell = cell & 0xFFF00;
                int r = height + 1;
                while (--r >= 0) {
                    int[] cells = grid[r];
                    int c = width + 1;
                    while (--c >= 0) {
                        if ((cells[c] & 0xFFF00) == roomCell) {
                            cells[c] |= 0x40000000;
                        }
                    }
                }
            }
            // Tiles of each reached cell get 0x50 and lose 0x80, then the last tile row gets 0x80.
            // The span starts at column c*cellWidth - cellWidth/2 and row r*cellHeight -
            // cellHeight/2 + 1, and grows by a tile on sides with doors or by padding parity.
            // Cells of 6 with c = 2, r = 2 give tiles 9..14 by 10..15, and tileToColumn(9) is 2.
            for (int r = 1; r <= height; ++r) {
                int c = width + 1;
                while (--c >= 1) {
                    int visibleCell = grid[r][c];
                    if ((visibleCell & 0x20000000) != 0) {
                        int tileY = r * cellHeight - cellHeight / 2 + 1;
                        int tileX = c * cellWidth - cellWidth / 2;
                        int spanX = cellWidth;
                        int spanY = cellHeight;
                        byte[] flags = null;
                        if ((visibleCell & 0x10) != 0 || (paddingY & 0x1) == 1) {
                            --tileY;
                            ++spanY;
                        }
                        if ((visibleCell & 0x20) != 0 && (paddingX & 0x1) == 0) {
                            ++spanX;
                        }
                        if ((visibleCell & 0x40) != 0 && (paddingY & 0x1) == 0) {
                            ++spanY;
                        }
                        if ((visibleCell & 0x80) != 0 || (paddingX & 0x1) == 1) {
                            --tileX;
                            ++spanX;
                        }
                        int ty = tileY;
                        int rows = spanY;
                        while (--rows >= 0) {
                            flags = tileFlags[ty];
                            int tx = tileX;
                            int columns = spanX;
                            while (--columns >= 0) {
                                flags[tx] |= 0x50;
                                flags[tx] &= ~0x80;
                                ++tx;
                            }
                            ++ty;
                        }
                        int tx = tileX;
                        int columns = spanX;
                        while (--columns >= 0) {
                            flags[tx] |= 0x80;
                            ++tx;
                        }
                    }
                }
            }
        }
        else {
            int r = tileFlags.length;
            while (--r >= 0) {
                byte[] flags = tileFlags[r];
                int c = flags.length;
                while (--c >= 0) {
                    flags[c] |= 0x50;
                }
            }
        }
        Unit.clearCache();
    }

    /**
     * Recursively sets bit 29 on every cell reachable from (x, y) without crossing a wall or a
     * door, since mask 17 << i tests both, within 1..width + 1 and 1..height + 1. A corridor cell
     * reached for the first time gets bit 31 and spawns its objects, so each corridor cell spawns
     * once.
     */
    private static void revealFrom(int[][] grid, int x, int y) {
        int width = mapStats[12];
        int height = mapStats[13];
        int cell = grid[y][x] |= 0x20000000;
        if ((cell & 0xF00) == 256 && (cell & 0x80000000) == 0) {
            grid[y][x] |= 0x80000000;
            GameData.spawnObjects(x, y, null, false);
        }
        for (int i = 4; --i >= 0;) {
            if ((cell & 17 << i) != 0) {
                continue;
            }
            int nextX = x + dirDx(i);
            int nextY = y + dirDy(i);
            if (nextX >= 1 && nextX <= width + 1 && nextY >= 1 && nextY <= height + 1 && (grid[nextY][nextX] & 0x20000000) == 0) {
                revealFrom(grid, nextX, nextY);
            }
        }
    }

    /**
     * Marks every typed grid cell as seen and sets 0x10 on every tile, dropping mapImage if any
     * tile lacked it.
     */
    public static void revealAll() {
        int[][] grid = (int[][]) mapData[activeSlot][8];
        if (grid != null) {
            int width = mapStats[12];
            int row = mapStats[13] + 1;
            while (--row > 0) {
                int column = width + 1;
                while (--column > 0) {
                    if ((grid[row][column] & 0xF00) != 0) {
                        grid[row][column] |= 0x40000000;
                    }
                }
            }
        }
        int row = mapRows;
        while (--row >= 0) {
            byte[] flags = tileFlags[row];
            int column = mapCols;
            while (--column >= 0) {
                if ((flags[column] & 0x10) == 0) {
                    mapImage = null;
                }
                flags[column] |= 0x10;
            }
        }
    }

    /**
     * Dropping the 4 fractional bits gives world pixels, shifted so the camera point lands at
     * screen centre: posX 4800 is pixel 300, and with cameraX 300 on a 240-wide screen it maps to
     * x 120.
     */
    public static int toScreenX(int n) {
        return (n >> 4) - cameraX + Gfx.screenWidth / 2;
    }

    public static int toScreenY(int n) {
        return (n >> 4) - cameraY + Gfx.screenHeight / 2;
    }

    /**
     * Fixed point to tile index: 4000 >> 4 = 250 pixels, and 250 / 24 = tile 10.
     */
    public static int pixelToTileX(int n) {
        return (n >> 4) / 24;
    }

    public static int pixelToTileY(int n) {
        return (n >> 4) / 24;
    }

    /**
     * Tile index to fixed point at the tile's left edge: tile 10 is 240 pixels, which is 3840 in
     * fixed point.
     */
    public static int tileToPixelCoord(int n) {
        return n * 24 << 4;
    }

    public static int tileToPixel(int n) {
        return n * 24 << 4;
    }

    /**
     * Shifts pixels into the fixed point used for positions, with 4 fractional bits.
     */
    public static int pixelToFixed(int n) {
        return n << 4;
    }

    public static int unitToFixed(int n) {
        return n << 4;
    }

    /**
     * Grid cells are offset by half a cell, so with 6-tile cells tiles 3..8 are column 1 and 9..14
     * column 2. Tiles 0..2 also give column 1, because integer division truncates toward zero.
     */
    public static int tileToColumn(int tile) {
        return (tile - cellWidth / 2) / cellWidth + 1;
    }

    public static int tileToRow(int tile) {
        return (tile - cellHeight / 2) / cellHeight + 1;
    }

    /**
     * Tiles with flag 0x8 block. An index outside tileFlags is logged and treated as a wall.
     */
    public static boolean isWall(int x, int y) {
        try {
            if ((tileFlags[y][x] & 0x8) != 0) {
                return true;
            }
        }
        catch (Exception t) {
            HG.logError(t, new StringBuffer("isWall(").append(x).append(", ").append(y).append(")").toString());
            return true;
        }
        return false;
    }

    /**
     * Uses the same 0x8 test as isWall, and an index outside the map also counts as blocking.
     */
    public static boolean checkWallCollision(GameObject gameObject, int x, int y, int layer) {
        byte flags = 0;
        try {
            flags = tileFlags[y][x];
            return (flags & 0x8) != 0;
        }
        catch (Exception t) {
            HG.logError(t, new StringBuffer("checkWallCollision(").append(x).append(", ").append(y).append(", ").append(layer).append(")").toString());
            return true;
        }
    }

    public static boolean isTileLocked(int x, int y) {
        try {
            if ((tileFlags[y][x] & 0x8) != 0) {
                return true;
            }
        }
        catch (Exception t) {
            HG.logError(t, new StringBuffer("isTileLocked(").append(x).append(", ").append(y).append(")").toString());
            return true;
        }
        return false;
    }

    /**
     * Checks the target first, then walks from the tile next to (fromX, fromY) for max(|dx|, |dy|)
     * steps and returns false at the first wall. Each axis advances when its error sum passes the
     * step count, so from (0,0) to (4,2) the tiles checked are (1,1), (2,1), (3,2) and (4,2).
     */
    public static boolean hasLineOfSight(int fromX, int fromY, int toX, int toY) {
        if (isWall(toX, toY)) {
            return false;
        }
        int dx = toX - fromX;
        int dy = toY - fromY;
        int stepX;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        }
        else if (dx > 0) {
            stepX = 1;
        }
        else {
            stepX = 0;
        }
        int stepY;
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        }
        else if (dy > 0) {
            stepY = 1;
        }
        else {
            stepY = 0;
        }
        int steps = dx > dy ? dx : dy;
        int x = fromX + stepX;
        int y = fromY + stepY;
        int errorX = dx;
        int errorY = dy;
        for (int k = 0; k < steps; ++k) {
            if (isWall(x, y)) {
                return false;
            }
            errorX += dx;
            errorY += dy;
            if (errorX > steps) {
                errorX -= steps;
                x += stepX;
            }
            if (errorY > steps) {
                errorY -= steps;
                y += stepY;
            }
        }
        return true;
    }

    /**
     * Directions are 0 up, 1 right, 2 down and 3 left, with y growing downward; any other value
     * moves nowhere.
     */
    public static int dirDx(int n) {
        switch (n) {
            case 1: {
                return 1;
            }
            case 3: {
                return -1;
            }
            default: {
                return 0;
            }
        }
    }

    public static int dirDy(int n) {
        switch (n) {
            case 0: {
                return -1;
            }
            case 2: {
                return 1;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * The larger axis decides, and ties go vertical: (0,0) to (3,3) gives 2, (0,0) to (4,3) gives
     * 1, and equal points give 2.
     */
    public static byte directionTo(int fromX, int fromY, int toX, int toY) {
        byte b;
        if (Math.abs(toX - fromX) > Math.abs(toY - fromY)) {
            b = (byte) ((toX >= fromX) ? 1 : 3);
        }
        else {
            b = (byte) ((toY >= fromY) ? 2 : 0);
        }
        return b;
    }

    /**
     * True when the target lies ahead along direction and its sideways offset is at most half the
     * forward distance, rounded toward zero. Facing 1 from (0,0), (4,2) is inside and (4,3) is
     * not, and (5,2) is inside since 5 / 2 = 2.
     */
    public static boolean inCone(int direction, int fromX, int fromY, int toX, int toY) {
        switch (direction) {
            case 1: {
                return toX - fromX > 0 && toY - fromY >= -((toX - fromX) / 2) && toY - fromY <= (toX - fromX) / 2;
            }
            case 3: {
                return toX - fromX < 0 && toY - fromY >= (toX - fromX) / 2 && toY - fromY <= -((toX - fromX) / 2);
            }
            case 0: {
                return toY - fromY < 0 && toX - fromX >= (toY - fromY) / 2 && toX - fromX <= -((toY - fromY) / 2);
            }
            case 2: {
                return toY - fromY > 0 && toX - fromX >= -((toY - fromY) / 2) && toX - fromX <= (toY - fromY) / 2;
            }
            default: {
                return false;
            }
        }
    }

    public static void setFollowTarget(GameObject gameObject) {
        followTarget = gameObject;
    }

    /**
     * The same type keeps the stronger amount, while a different type replaces both, so
     * addShake(0, 0) cancels a running shake.
     */
    public static void addShake(int type, int amount) {
        if (type == shakeType) {
            if (shakeAmount < amount) {
                shakeAmount = amount;
            }
        }
        else {
            shakeType = type;
            shakeAmount = amount;
        }
    }

    /**
     * Computes the point to centre on, eases or snaps smoothCamera to it, then adds shake. With an
     * owner the target mixes 3/4 of its own position with 1/4 of the owner's. Without one it leads
     * by half a tile in its facing direction. The vertical target sits 24 pixels higher. The point
     * is clamped so the view stays inside the map, and a map smaller than the screen is centred.
     */
    public static void updateCamera(boolean immediate) {
        if (followTarget != null) {
            int mapWidth = mapCols * 24;
            int mapHeight = mapRows * 24;
            int targetX;
            if (mapWidth < Gfx.screenWidth) {
                targetX = Gfx.screenWidth / 2;
            }
            else {
                int minX = Gfx.screenWidth / 2;
                int maxX = mapWidth - minX;
                if (followTarget.owner != null) {
                    targetX = (followTarget.posX * 3 / 4 >> 4) + (followTarget.owner.posX / 4 >> 4);
                }
                else {
                    targetX = (followTarget.posX >> 4) + dirDx(followTarget.facing) * 24 / 2;
                }
                if (targetX > maxX) {
                    targetX = maxX;
                }
                else if (targetX < minX) {
                    targetX = minX;
                }
            }
            int targetY;
            if (mapHeight < Gfx.screenHeight) {
                targetY = Gfx.screenHeight / 2;
            }
            else {
                int minY = Gfx.screenHeight / 2;
                int maxY = mapHeight - minY;
                if (followTarget.owner != null) {
                    targetY = (followTarget.posY * 3 / 4 >> 4) + (followTarget.owner.posY / 4 >> 4) - 24;
                }
                else {
                    targetY = (followTarget.posY >> 4) + dirDy(followTarget.facing) * 24 / 2 - 24;
                }
                if (targetY > maxY) {
                    targetY = maxY;
                }
                else if (targetY < minY) {
                    targetY = minY;
                }
            }
            if (immediate) {
                smoothCameraX = targetX;
                smoothCameraY = targetY;
            }
            else {
                // Easing moves half the remaining distance, halved again on x when facing is 2 or
                // 3 and on y when facing is 1 or 3. A gap of one pixel is closed in one step, so
                // the camera always arrives. With 40 pixels to go and facing 3, x moves 40 / 2 / 2
                // = 10.
                if (smoothCameraX != targetX) {
                    int k = targetX - smoothCameraX;
                    if (k > 1 || k < -1) {
                        k /= 2;
                        if (followTarget.facing >>> 1 != 0) {
                            k /= 2;
                        }
                    }
                    smoothCameraX += k;
                }
                if (smoothCameraY != targetY) {
                    int k = targetY - smoothCameraY;
                    if (k > 1 || k < -1) {
                        k /= 2;
                        if ((followTarget.facing & 0x1) != 0) {
                            k /= 2;
                        }
                    }
                    smoothCameraY += k;
                }
            }
        }
        cameraX = smoothCameraX;
        cameraY = smoothCameraY;
        // Type 1 adds randomRange(-4, 4) on x and randomRange(-2, 2) on y. Each call takes 100 off
        // the amount, so an amount of 500 shakes for 5 calls.
        if (shakeType != 0) {
            switch (shakeType) {
                case 1: {
                    cameraX += AppUtil.randomRange(-4, 4);
                    cameraY += AppUtil.randomRange(-2, 2);
                    break;
                }
                default:
                    break;
            }
            if ((shakeAmount -= 100) <= 0) {
                shakeAmount = 0;
                shakeType = 0;
            }
        }
    }

    /**
     * Draws the visible part of the active map in passes: floor and flat layer 1 tiles, object
     * sprites with a subtype, effects, corpses, then row by row the raised layer 1 tiles and that
     * row's objects. Later rows thus cover earlier ones, and raised tiles cover objects behind
     * them. Only tiles with flag 0x40 are drawn. The object passes walk GameData.objects from
     * firstVisible and rely on its order, by posY for sprites and by cellKey for the row pass.
     */
    public static void render(Graphics g) {
        int tileW = Gfx.getSpriteWidth(floorTileset);
        int tileH = Gfx.getSpriteHeight(floorTileset);
        int objectIndex = GameData.firstVisible;
        short[][] floor = layers[0];
        short[][] walls = layers[1];
        int originX = Gfx.screenWidth / 2 - cameraX;
        int originY = Gfx.screenHeight / 2 - cameraY;
        byte[] floorInfo = GameConstants.emptyByteRows[floorTileset];
        byte[] wallInfo = GameConstants.emptyByteRows[wallTileset];
        if (0 != 0 && (ticker -= 100) <= 0) {
            ticker = 1000;
            frameCounter++;
        }
        int firstColumn;
        // Whole tiles left of the screen are skipped and the origin moves onto the first drawn
        // one. Camera 500 on a 240-wide screen with 24-pixel tiles gives origin -380, first column
        // 15 and origin -20.
        if (originX < 0) {
            firstColumn = -originX / tileW;
            originX += firstColumn * tileW;
        }
        else {
            firstColumn = 0;
        }
        int firstRow;
        // Rows start one tile above the first hidden one, so a tile straddling the top edge is
        // still drawn.
        if (originY < -tileH) {
            firstRow = -originY / tileH - 1;
            originY += firstRow * tileH;
        }
        else {
            firstRow = 0;
        }
        // Two extra columns and three extra rows cover partial tiles at the edges, capped at the
        // map size.
        int lastColumn = Math.min(mapCols, firstColumn + Gfx.screenWidth / 24 + 2);
        int lastRow = Math.min(mapRows, firstRow + Gfx.screenHeight / 24 + 3);
        // Culling margins in pixels reach a few tiles past the drawn area. They are also converted
        // to fixed point for comparison with object positions.
        int top = (firstRow - 2) * 24;
        int left = (firstColumn - 3) * 24;
        int right = (lastColumn + 3) * 24;
        int bottom = (lastRow + 4) * 24;
        int topFixed = top << 4;
        int leftFixed = left << 4;
        int rightFixed = right << 4;
        int bottomFixed = bottom << 4;
        // drawn is reset for the visible range before any object is painted.
        for (int index = GameData.firstVisible; index <= GameData.lastVisible; ++index) {
            GameData.objects[index].drawn = false;
        }
        Gfx.fillBackground(g, 0);

        // floor and flat wall tiles
        int screenY = originY;
        for (int row = firstRow; row < lastRow; ++row) {
            short[] floorRow = floor[row];
            short[] wallRow = walls[row];
            byte[] flagRow = tileFlags[row];
            int screenX = originX;
            for (int column = firstColumn; column < lastColumn; ++column) {
                if ((flagRow[column] & 0x40) != 0) {
                    short tile;
                    if ((tile = floorRow[column]) != -1) {
                        Gfx.drawSpriteCell(g, screenX, screenY, floorTileset, tile);
                    }
                    short wallTile;
                    // A layer 1 tile is drawn flat only when its height bits and 0x80 are all
                    // clear; raised tiles are drawn in the later pass.
                    if ((wallTile = wallRow[column]) != -1 && (flagRow[column] & 0x87) == 0) {
                        Gfx.drawSpriteCell(g, screenX, screenY, wallTileset, wallTile);
                    }
                }
                screenX += tileW;
            }
            screenY += tileH;
        }

        for (int index = GameData.firstVisible; index <= GameData.lastVisible; ++index) {
            GameObject object = GameData.objects[index];
            // Breaking at the bottom margin treats the list as ordered by posY. Sprites appear
            // only on tiles that are drawable (0x40) and lack 0x80.
            if (object.subtype != -1 && object.posY >= topFixed && object.posX >= leftFixed && object.posX <= rightFixed) {
                if (object.posY > bottomFixed) {
                    break;
                }
                if ((tileFlags[object.tileY][object.tileX] & 0xC0) == 64) {
                    Gfx.drawSprite(g, toScreenX(object.posX), toScreenY(object.posY), object.subtype);
                }
            }
        }

        if (GameData.effects != null) {
            int effect = GameData.effectCount;
            while (--effect >= 0) {
                // Each effect takes 8 shorts: 3 and 4 go to drawSpriteAligned, and 6 and 7 are its
                // x and y in pixels. The list is walked from the end and stops at the first effect
                // below the margin.
                int offset = effect * 8;
                short effectX = GameData.effects[offset + 6];
                short effectY = GameData.effects[offset + 7];
                if (effectY >= top && effectX >= left && effectX <= right) {
                    if (effectY > bottom) {
                        break;
                    }
                    if ((tileFlags[effectY / 24][effectX / 24] & 0x40) != 0) {
                        Gfx.drawSpriteAligned(g, effectX - cameraX + Gfx.screenWidth / 2, effectY - cameraY + Gfx.screenHeight / 2, GameData.effects[offset + 3], GameData.effects[offset + 4]);
                    }
                }
            }
        }

        int overlay = GameData.getCorpseCount();
        while (--overlay >= 0) {
            GameObject object = GameData.getCorpse(overlay);
            object.drawn = false;
            object.paint(g);
        }

        // raised walls and objects, row by row
        int wallScreenY = originY;
        // Six rows past the last one are visited, so tiles raised from the lowest visible rows are
        // still drawn; rows beyond the map have no flags and always draw.
        int endRow = lastRow + 6;
        for (int row = firstRow; row < endRow; ++row) {
            byte[] flagRow = row < mapRows ? tileFlags[row] : null;
            int screenX = originX;
            for (int column = firstColumn; column < lastColumn; ++column) {
                if (flagRow == null || (flagRow[column] & 0x20) != 0) {
                    // On a tile carrying 0x80, levels start at 2 and two fixed wall tiles are
                    // drawn at levels 0 and 1 instead.
                    boolean doorway = flagRow != null && (flagRow[column] & 0x80) != 0;
                    int lowest = doorway ? 2 : 1;
                    int level = 6;
                    while (--level >= lowest) {
                        int sourceRow;
                        if ((sourceRow = row - level) >= 0 && sourceRow < mapRows) {
                            short tile = walls[sourceRow][column];
                            // A layer 1 tile from level rows up is drawn when its height equals
                            // level, at its own screen row. Drawing it during this later pass puts
                            // it over the objects of the rows in between.
                            if ((tileFlags[sourceRow][column] & 7) == level && tile != -1 && (flagRow == null || (flagRow[column] & 0x40) != 0)) {
                                Gfx.drawSpriteCell(g, screenX, wallScreenY - level * tileH, wallTileset, tile);
                            }
                        }
                    }
                    if (doorway) {
                        Gfx.drawSpriteCell(g, screenX, wallScreenY - 0 * tileH, wallTileset, 21);
                        Gfx.drawSpriteCell(g, screenX, wallScreenY - 1 * tileH, wallTileset, 20);
                    }
                }
                screenX += tileW;
            }
            // The window compares cellKey against row << 20 | column << 4, four columns wider on
            // each side. objectIndex carries over between rows: keys before the window are skipped
            // and those inside it are painted. Row 3 with first column 10 starts at 3 << 20 | 6 <<
            // 4 = 0x300060.
            int rowStart = row << 20 | firstColumn - 4 << 4;
            int rowEnd = row << 20 | 0xF0000 | lastColumn + 4 << 4;
            for (; GameData.objects[objectIndex] != null && GameData.objects[objectIndex].cellKey < rowStart; ++objectIndex) {}
            GameObject object;
            for (; (object = GameData.objects[objectIndex]) != null && object.cellKey < rowEnd && objectIndex < GameData.objectCount; ++objectIndex) {
                // On tiles carrying 0x80 only kind 9 objects are painted.
                if (object.posX > leftFixed && object.posX < rightFixed && flagRow != null && (flagRow[object.tileX] & 0x40) != 0
                        && ((flagRow[object.tileX] & 0x80) == 0 || object.kind == 9)) {
                    object.paint(g);
                }
            }
            wallScreenY += tileH;
        }
    }
}
