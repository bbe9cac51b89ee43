/*
 * Holds the static game tables and the live world lists, and runs the per-tick work on them.
 * loadTables and loadObjectTables read model and object definitions from two resources;
 * createObject, the spawn routines, markUsedResources and the stat getters then read those tables.
 * updateView is the per-tick entry: it culls effects and objects to the camera, counts down
 * corpses, then calls updateViewFrustum, which re-sorts objects by cellKey and sets the
 * firstVisible..lastVisible range that the collision, query and targeting scans walk. saveGame
 * writes numbered sections from map slot 1 that loadGame reads back in stored order, and message
 * state set by showMessageAt is advanced by updateMessages and tickMessage and drawn by drawHud
 * and drawMessage.
 */
package unnamed;

import game.HG;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Game data tables and the live object lists. Handles spawning, view culling, collisions,
 * on-screen messages, the HUD, and save/load serialization.
 */
public class GameData {
	/** Per-model short lists read from /dt. */
	public static short[][] modelIndices = null;
	/** Per-model records: six shorts, a count, then that many sprite ids. */
	public static short[][] modelPolygons = null;
	/** Model header values, 16 per model; see getModelValue(). */
	public static short[] modelHeaders = null;
	/** Per-model records of 22 shorts; the first value is a bit mask of the states a record applies to. */
	public static short[][] modelStats = null;
	/** Remap table. Stride 3: {fromId, floor tile set, toId}. */
	public static short[] objectTable = null;

	/** Object definitions; byte [0] selects the object class, byte [5] its model. */
	public static byte[][] objectData = null;

	public static int currentLevel = -1;
	/**
	 * Read by nearly every routine here (spawn levels, targeting, HUD, save sections 1 and 7), so
	 * it must be set before any of them runs.
	 */
	public static Unit player = null;
	public static Unit target = null;

	/** All live objects, sorted by cellKey in updateViewFrustum(). */
	public static int objectCount = 0;
	/**
	 * Holds objectCount live entries; addObject grows it by 8 whenever it becomes full. resetGame
	 * sets it to null, and addObject then starts again with 16 slots.
	 */
	public static GameObject[] objects = new GameObject[8];

	/** Units tracked with a countdown timer; removed in updateView() when it runs out. */
	public static int corpseCount = 0;
	/**
	 * Kept parallel to corpseTimers: entry i of both arrays describes the same corpse, so they are
	 * grown and compacted together.
	 */
	public static Unit[] corpses = new Unit[8];
	/** Parallel array of corpse timers. */
	public static short[] corpseTimers = new short[8];

	/** Effects, sorted by y descending. Stride 8: [0]=animation state (-1 none), [3]=sprite, [4]=frame parameter, [6]=x, [7]=y. */
	public static short[] effects = null;
	/**
	 * Number of 8-short records in use; the effects array is usually longer than effectCount * 8.
	 */
	public static int effectCount = 0;

	/** Visible area in tiles, set by updateView(). */
	public static int viewTop = 0;
	/**
	 * viewLeft and viewRight are the camera column minus and plus half the screen width in tiles
	 * plus two.
	 */
	public static int viewLeft = 0;
	public static int viewRight = 0;
	/**
	 * Extends six rows further below the camera than viewTop does above it.
	 */
	public static int viewBottom = 0;

	/** Render range indexing into the sorted `objects` array. Updated by updateViewFrustum(). */
	public static int firstVisible = 0;
	/**
	 * Inclusive index; the range is empty when lastVisible is below firstVisible, as after
	 * updateViewFrustum on an empty list.
	 */
	public static int lastVisible = 0;

	/**
	 * Negative values slide the message in from the bottom and time it out; zero and positive
	 * values place it at rest, and tickMessage uses nonzero values as a timer step.
	 */
	private static int messageMode = 0;
	/**
	 * Null means no message; drawHud, updateMessages and tickMessage all test it first, while
	 * drawMessage assumes it is set.
	 */
	private static String[] messageLines = null;
	/**
	 * Screen y of the first message line; updateMessages moves it one pixel per update while
	 * sliding.
	 */
	private static int messageY = 0;
	/**
	 * Starts at 2000 in showMessageAt and changes by 100 per updateMessages call or by 100 *
	 * messageMode per tickMessage call.
	 */
	private static int messageTimer = 0;

	/** Floating text boxes. Stride 5: [0]=x, [1]=y, [2]=remaining steps (-1 free), [3]=start color, [4]=end color. */
	private static int[][] messageBoxes = new int[8][5];
	/** Wrapped text lines for each floating text box. */
	private static String[][] messageBoxText = new String[8][];

	public static SaveState usedItem = null;

	/**
	 * Countdown in the same units as the 100-per-call step of tickAmbientSound, so the first
	 * ambient sound comes on the 50th call.
	 */
	private static int ambientSoundDelay = 5000;

	/**
	 * One Vector shared by findNearby and queryObjectsIn; each call empties it before filling it,
	 * so a caller must finish with one result before starting another query.
	 */
	private static Vector queryResults = new Vector();

	/**
	 * Loads the game tables and model data from /dt.
	 */
	public static void loadTables() {
		// Kept outside the try so the finally block can close it; if opening fails, the close on
		// null throws and the empty catch absorbs it.
		DataInputStream stream = null;

		try {
			// The stream is read strictly in sequence, so these loaders must be called in the
			// order their sections appear in the resource.
			stream = new DataInputStream(AppUtil.openResource("/dt"));
			SkillTables.loadSkillTables(stream);
			SkillHandler.loadSkills(stream);
			ItemTable.load(stream);
			SkillData.loadWeapons(stream);

			// A short that precedes the model count is read and discarded.
			stream.readShort();
			int modelCount = stream.readShort();
			HG.logWarning(new StringBuffer("models: ").append(modelCount).toString());
			modelIndices = new short[modelCount][];
			modelPolygons = new short[modelCount][];
			// Sixteen slots per model: seven shorts then nine bytes, each byte sign-extended into
			// its short slot.
			modelHeaders = new short[modelCount * 16];
			// Only the four built-in records below are filled here; every other entry stays null,
			// which makes getObjectStat and getStat return their defaults for that model.
			modelStats = new short[modelCount][];

			// Built-in stat records for models 1, 6, 7 and 3, 22 shorts each.
			modelStats[1] = new short[]{
				4, 200, 0, -22, 41, 144, 283, 46, 0, 41, 144, 283, 1, 23, 41, 144, 283, -46, 0, 41, 144, 283,
				8, 300, 0, -50, 39, 147, 286, 79, 0, 39, 147, 286, 1, 50, 39, 147, 286, -79, 0, 39, 147, 286,
				64, 200, -9, -2, 23, 144, 283, 38, 0, 23, 144, 283, 5, 11, 23, 144, 283, -38, 0, 23, 144, 283,
				16, 600, -1, -19, 37, 147, 286, 28, 0, 37, 147, 286, 1, 19, 37, 147, 286, -28, 2, 39, 147, 286,
				2, 200, 9, -15, 35, -1, -1, 40, 0, 35, -1, -1, -6, 25, 35, -1, -1, -40, 0, 35, -1, -1,
				32, 200, 9, -15, 35, -1, -1, 40, 0, 35, -1, -1, -6, 25, 35, -1, -1, -40, 0, 35, -1, -1,
			};

			// A mask of -1 has every bit set, so this single record matches any state.
			modelStats[6] = new short[]{
				-1, 100, 0, -9, 41, 144, 283, 18, 0, 41, 144, 283, 0, 14, 41, 144, 283, -18, 0, 41, 144, 283,
			};

			modelStats[7] = new short[]{
				-1, 500, 2, -10, 25, -1, -1, 40, 0, 25, -1, -1, 0, 14, 25, -1, -1, -40, 0, 25, -1, -1,
			};

			modelStats[3] = new short[]{
				-1, 500, 9, -4, 27, -1, -1, 32, 0, 27, -1, -1, -4, 9, 27, -1, -1, -32, 0, 27, -1, -1,
			};

			// Models are stored back to back, each as header, index list, then polygon records, so
			// the reads inside must stay in this exact order.
			for (int model = 0; model < modelCount; model++) {
				/* Header: 7 shorts followed by 9 bytes. */
				modelHeaders[model * 16 + 0] = stream.readShort();
				modelHeaders[model * 16 + 1] = stream.readShort();
				modelHeaders[model * 16 + 2] = stream.readShort();
				modelHeaders[model * 16 + 3] = stream.readShort();
				modelHeaders[model * 16 + 4] = stream.readShort();
				modelHeaders[model * 16 + 5] = stream.readShort();
				modelHeaders[model * 16 + 6] = stream.readShort();
				modelHeaders[model * 16 + 7] = stream.readByte();
				modelHeaders[model * 16 + 8] = stream.readByte();
				modelHeaders[model * 16 + 9] = stream.readByte();
				modelHeaders[model * 16 + 10] = stream.readByte();
				modelHeaders[model * 16 + 11] = stream.readByte();
				modelHeaders[model * 16 + 12] = stream.readByte();
				modelHeaders[model * 16 + 13] = stream.readByte();
				modelHeaders[model * 16 + 14] = stream.readByte();
				modelHeaders[model * 16 + 15] = stream.readByte();
				// The index count is a signed byte, so the list holds at most 127 entries.
				int indexCount = stream.readByte();
				modelIndices[model] = new short[indexCount];
				for (int index = 0; index < indexCount; index++) {
					modelIndices[model][index] = stream.readShort();
				}
				// Starts at -1 because every write below pre-increments pos.
				int pos = -1;
				// The stored total length sizes the array for all records of this model: each
				// record takes 7 shorts plus its sprite count, so two records with counts 2 and 0
				// need 9 + 7 = 16 shorts.
				short polygonLength = stream.readShort();
				int recordCount = stream.readByte();
				modelPolygons[model] = new short[polygonLength];
				for (int record = 0; record < recordCount; record++) {
					modelPolygons[model][++pos] = stream.readShort();
					modelPolygons[model][++pos] = stream.readShort();
					modelPolygons[model][++pos] = stream.readShort();
					modelPolygons[model][++pos] = stream.readShort();
					modelPolygons[model][++pos] = stream.readShort();
					modelPolygons[model][++pos] = stream.readShort();
					modelPolygons[model][++pos] = stream.readByte();
					/**
					 * The count just stored at pos tells how many sprite ids follow in this
					 * record; the loop reads exactly that many shorts after it.
					 */
					for (int extra = modelPolygons[model][pos - 0]; --extra >= 0; ) {
						modelPolygons[model][++pos] = stream.readShort();
					}
				}
			}
			// Another discarded short separates the model block from the script data.
			stream.readShort();
			ScriptRuntime.loadScripts(stream);
		} catch (Throwable error) {
			// Any failure is only logged; tables filled before the failure keep their data and the
			// rest stay as allocated or null.
			HG.logError(error, "GameData.loadTables()");
		} finally {
			try {
				stream.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Loads the object remap table and the object definitions from /do.
	 */
	public static void loadObjectTables() {
		// Same open and close pattern as loadTables: the finally block closes even when opening
		// failed.
		DataInputStream stream = null;

		try {
			stream = new DataInputStream(AppUtil.openResource("/do"));
			// The leading short counts triples, so a count of 10 reads 30 shorts.
			objectTable = new short[stream.readShort() * 3];
			for (int index = 0; index < objectTable.length; index++) {
				objectTable[index] = stream.readShort();
			}
			// A separator short between the remap table and the definitions is read and discarded.
			stream.readShort();
			short definitionCount = stream.readShort();
			objectData = new byte[definitionCount][];
			for (int definition = 0; definition < definitionCount; definition++) {
				// Each definition is length-prefixed and read whole with readFully, so a short
				// resource ends the load with an exception that the catch logs.
				short length = stream.readShort();
				objectData[definition] = new byte[length];
				stream.readFully(objectData[definition]);
			}
		} catch (Throwable error) {
			HG.logError(error, "GameData.loadObjectTables()");
		} finally {
			try {
				stream.close();
			} catch (Throwable ignored) {
			}
		}
	}

	/**
	 * Discards the object remap table.
	 */
	public static void clearObjectTable(int[] mapStats) {
		// The argument is not used; mapObjectId reads objectTable directly, so it must not run
		// again until loadObjectTables has refilled the table.
		objectTable = null;
	}

	/**
	 * Looks up {typeId, mapStats[17]} in the remap table and returns the mapped id,
	 * or the given id if there is no entry.
	 */
	public static int mapObjectId(int inputTypeId, int[] mapStats) {
		// The remap key is the pair of type id and this map's stats word 17.
		int floorTileset = mapStats[17];

		// The first matching triple wins. With a triple {5, 2, 9} and stats word 17 equal to 2, id
		// 5 maps to 9; with word 17 equal to 3 the id 5 comes back unchanged.
		for (int index = 0; index < objectTable.length; index += 3) {
			if (objectTable[index + 0] == inputTypeId && objectTable[index + 1] == floorTileset) {
				inputTypeId = objectTable[index + 2];
				break;
			}
		}
		return inputTypeId;
	}

	/**
	 * Marks the sprites and sounds needed by the loaded maps, their objects and models so they stay loaded.
	 */
	public static void markUsedResources() {
		// Indexed by model id, so model ids from these tables must stay below 128; model 0 is
		// marked before any map is examined.
		boolean[] usedModels = new boolean[128];
		usedModels[0] = true;
		// The active sounds and the two sprite flag calls reset the marks before the loops below
		// mark what the current maps need.
		SoundManager.clearActive();
		Gfx.setSpritesWithFlag(268435455, false);
		Gfx.setSpritesWithFlag(408, true);
		// The player's model header field 3 names a sprite kept in addition to the map content.
		Gfx.setSpriteKeep(getModelValue(player.typeIndex, 3), true);
		// Visits map slots 1 and 0 and skips a slot that holds no map.
		for (int slot = 2; --slot >= 0; ) {
			if (GameMap.mapData[slot] == null) {
				continue;
			}
			// Map slot layout used here: [2] object array, [3] object count as Integer, [4] effect
			// records, [5] effect count, [6] stats words, [9] spawn table.
			Object[] mapData = GameMap.mapData[slot];
			int[] mapStats = (int[]) mapData[6];
			GameObject[] mapObjects = (GameObject[]) mapData[2];
			short[] mapEffects = (short[]) mapData[4];
			Gfx.setSpriteKeep(mapStats[17], true);
			Gfx.setSpriteKeep(mapStats[18], true);
			// Only the lowest set bit of stats word 19 selects a sound group; the break ignores
			// higher bits.
			for (int bit = 0; bit < 32; bit++) {
				if ((mapStats[19] & 1 << bit) != 0) {
					SoundManager.activateGroup(bit);
					break;
				}
			}
			// Bits of stats words 21 and 20 activate sounds 0-31 and 32-63, the same numbering
			// tickAmbientSound plays from.
			for (int bit = 0; bit < 32; bit++) {
				if (AppUtil.isBitSet(GameMap.mapStats[21], bit)) {
					SoundManager.activate(bit);
				}
				if (AppUtil.isBitSet(GameMap.mapStats[20], bit)) {
					SoundManager.activate(bit + 32);
				}
			}
			int index = (Integer) mapData[3];
			while (--index >= 0) {
				GameObject obj = mapObjects[index];
				// Objects without a model (typeIndex -1) keep the sprites of their 6-short effect
				// records, or their param as a sprite when flag 0x10000 is set; objects with a
				// model only mark that model here.
				if (obj.typeIndex == -1) {
					if (obj.effects != null) {
						for (int effect = 0; effect < obj.effects.length; effect += 6) {
							Gfx.setSpriteKeep(obj.effects[effect + 3], true);
						}
					} else if ((obj.flags & 0x10000) != 0 && obj.param != -1) {
						Gfx.setSpriteKeep(obj.param, true);
					}
				} else {
					usedModels[obj.typeIndex] = true;
				}
				// A subtype other than -1 is kept as a sprite id for every object.
				if (obj.subtype != -1) {
					Gfx.setSpriteKeep(obj.subtype, true);
				}
			}
			// Only spawn entries whose level range [1]..[2] covers the map's stats word 3 and
			// whose definition names a model (byte 5 not -1) mark that model.
			byte[] spawnTable = (byte[]) mapData[9];
			int level = mapStats[3];
			if (spawnTable != null) {
				index = spawnTable.length;
				// Walks the table from the last 7-byte entry back to the first.
				while ((index -= 7) >= 0) {
					byte definition = spawnTable[index + 0];
					if (level >= spawnTable[index + 1] && level <= spawnTable[index + 2] && objectData[definition][5] != -1) {
						usedModels[objectData[definition][5]] = true;
					}
				}
			}
			// Each set bit n of stats word 23 marks the model of object definition n, so only
			// definitions 0-31 can be selected this way.
			index = 32;
			while (--index >= 0) {
				if ((mapStats[23] & 1 << index) != 0 && objectData[index][5] != -1) {
					usedModels[objectData[index][5]] = true;
				}
			}
			// Map effect records use the same 8-short stride as the live effects array, with the
			// sprite at [3].
			index = (Integer) mapData[5];
			while (--index >= 0) {
				Gfx.setSpriteKeep(mapEffects[index * 8 + 3], true);
			}
		}
		// For each marked model, header fields 11 to 15 are activated as sounds and fields 0 and 4
		// kept as sprites, then every sprite id in its polygon records.
		for (int model = modelIndices.length; --model >= 0; ) {
			if (!usedModels[model]) {
				continue;
			}
			SoundManager.activate(getModelValue(model, 11));
			SoundManager.activate(getModelValue(model, 12));
			SoundManager.activate(getModelValue(model, 14));
			SoundManager.activate(getModelValue(model, 13));
			SoundManager.activate(getModelValue(model, 15));
			Gfx.setSpriteKeep(getModelValue(model, 0), true);
			Gfx.setSpriteKeep(getModelValue(model, 4), true);
			short[] polygons = modelPolygons[model];
			// pos += 6 jumps to a record's count, the inner loop consumes the ids, and the for
			// step moves to the next record: a record at 0 with count 2 leaves pos at 8, then 9
			// starts the next record.
			for (int pos = 0; pos < polygons.length; pos++) {
				pos += 6;
				for (int count = polygons[pos]; --count >= 0; ) {
					short sprite;
					// Sprite id -1 fills an unused slot and is skipped.
					if ((sprite = polygons[++pos]) == -1) {
						continue;
					}
					Gfx.setSpriteKeep(sprite, true);
				}
			}
		}
		// Three sound groups are activated on every call, whatever the maps contain.
		SoundManager.activateGroup(8);
		SoundManager.activateGroup(7);
		SoundManager.activateGroup(3);
	}

	/**
	 * Serializes the full game state into a new record store slot. The old save is deleted only once
	 * the new one is complete.
	 *
	 * @return whether the save was written
	 */
	public static boolean saveGame(int saveSlot) {
		// Called before reading slot 1 so the map data written below reflects the live game.
		GameMap.saveState();
		Object[] mapData = GameMap.mapData[1];
		int[] mapStats = (int[]) mapData[6];
		try {
			DataOutputStream recordStream = AppUtil.startRecordStream(saveSlot);
			// The header is an 8-byte time and a 4-byte stats word, 12 bytes in all, which
			// loadGame skips.
			recordStream.writeLong(System.currentTimeMillis());
			recordStream.writeInt(mapStats[2]);
			// Each section is built in its own buffer so its byte length can be written before its
			// data; section 0 writes nothing and is therefore never stored.
			for (int section = 0; section < 10; section++) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				switch (section) {
					case 1:
						player.writeState(dataOutputStream);
						break;
					case 2:
						// Section 2 stores stats words 0, 1 and 3 as bytes and word 5 as an int;
						// loadGame treats a first byte of 1 as a generated map and passes the rest
						// to createRandomMap.
						dataOutputStream.writeByte(mapStats[0]);
						dataOutputStream.writeByte(mapStats[1]);
						dataOutputStream.writeByte(mapStats[3]);
						dataOutputStream.writeInt(mapStats[5]);
						break;
					case 3: {
						int[][] cells = (int[][]) mapData[8];
						// Stores only the top 4 bits of each cell, one byte per cell, walking rows
						// and columns from last to first; loadGame walks them in the same order.
						for (int row = cells.length; --row >= 0; ) {
							int[] rowCells = cells[row];
							for (int col = rowCells.length; --col >= 0; ) {
								dataOutputStream.writeByte(rowCells[col] >>> 28 & 0xff);
							}
						}
						break;
					}
					case 4: {
						// Save ids are handed out by pre-incrementing stats word 16, so ids run
						// 1..word 16 and slotCount covers 0..word 16. For slotCount 10 the bit set
						// takes (10 + 7) / 8 = 2 bytes.
						int slotCount = mapStats[16] + 1;
						byte[] savedBits = new byte[(slotCount + 7) / 8];
						GameObject[] containers = new GameObject[slotCount];
						GameObject[] mapObjects = (GameObject[]) mapData[2];
						ByteArrayOutputStream objectBytes = new ByteArrayOutputStream();
						DataOutputStream objectStream = new DataOutputStream(objectBytes);
						int index = (Integer) mapData[3];
						while (--index >= 0) {
							GameObject obj = mapObjects[index];
							// Objects of kind 2 are never saved in this section, even with a save
							// id.
							if (obj.saveIndex != -1 && obj.kind != 2) {
								containers[obj.saveIndex] = obj;
							}
						}
						for (index = 0; index < slotCount; index++) {
							// The bit for a slot is set only when its object's save reports true;
							// the position follows only for objects with flag 0x80.
							if (containers[index] != null && containers[index].save(objectStream)) {
								if ((containers[index].flags & 0x80) != 0) {
									containers[index].savePosition(objectStream);
								}
								savedBits[index / 8] |= 1 << index % 8;
							}
							// Every slot, filled or empty, ends with a -1 byte that loadGame reads
							// past.
							objectStream.writeByte(-1);
						}
						dataOutputStream.writeShort(slotCount);
						dataOutputStream.write(savedBits);
						dataOutputStream.write(objectBytes.toByteArray());
						break;
					}
					case 5: {
						GameObject[] mapObjects = (GameObject[]) mapData[2];
						int index = (Integer) mapData[3];
						while (--index >= 0) {
							GameObject obj = mapObjects[index];
							// Section 5 covers objects without a save id that have definition data
							// and are either Units or carry one of the flag bits in 0x1f020080.
							if (obj.saveIndex != -1 || obj.data == null || !(obj instanceof Unit) && (obj.flags & 0x1f020080) == 0) {
								continue;
							}
							int definition = -1;
							// The definition index is found by comparing the object's data array
							// with each objectData entry by reference, so the object must share
							// the array it was created from.
							for (int candidate = objectData.length; --candidate >= 0; ) {
								if (objectData[candidate] == obj.data) {
									definition = candidate;
									break;
								}
							}
							dataOutputStream.writeByte(definition);
							obj.save(dataOutputStream);
							obj.savePosition(dataOutputStream);
						}
						// A -1 byte ends the list of dynamic objects.
						dataOutputStream.writeByte(-1);
						break;
					}
					case 6:
						ScriptRuntime.saveFlags(dataOutputStream);
						break;
					case 7:
						// Player position goes in its own section so loadGame can apply it after
						// the map and objects exist.
						dataOutputStream.writeInt(player.posX);
						dataOutputStream.writeInt(player.posY);
						dataOutputStream.writeByte(player.facing);
						break;
					case 8:
						// Stats word 24 holds the wave timer that loadGame uses to restart a
						// running wave.
						dataOutputStream.writeInt(mapStats[24]);
						break;
					case 9: {
						GameObject[] mapObjects = (GameObject[]) mapData[2];
						int index = (Integer) mapData[3];
						while (--index >= 0) {
							GameObject obj = mapObjects[index];
							// Section 9 stores unsaved Containers of kind 7, each prefixed by a 1
							// byte, ended by -1.
							if (obj.saveIndex != -1 || !(obj instanceof Container) || obj.kind != 7) {
								continue;
							}
							dataOutputStream.writeByte(1);
							obj.save(dataOutputStream);
							obj.savePosition(dataOutputStream);
						}
						dataOutputStream.writeByte(-1);
						break;
					}
					default:
						break;
				}
				// Empty sections are left out; each stored section is its id, its byte length as
				// shorts, then its bytes.
				if (byteArrayOutputStream.size() > 0) {
					recordStream.writeShort(section);
					recordStream.writeShort(byteArrayOutputStream.size());
					recordStream.write(byteArrayOutputStream.toByteArray());
				}
			}
			// A section id of -1 marks the end for loadGame.
			recordStream.writeShort(-1);
			AppUtil.deleteRecordStore(saveSlot);
			// The result of the buffered write is the result of the save.
			return AppUtil.flushRecordBuffer();
		} catch (Throwable error) {
			HG.logError(error, new StringBuffer("GameData.saveGame(").append(saveSlot).append(")").toString());
			// Any exception while building the record is logged and reported as a failed save.
			return false;
		}
	}

	/**
	 * Restores game state from a record store slot. Reverses saveGame() serialization.
	 */
	public static boolean loadGame(int saveSlot) {
		try {
			DataInputStream stream = AppUtil.openRecordStream(saveSlot);
			// Skips the 8-byte time and 4-byte stats word written at the start of saveGame.
			stream.skip(12L);
			while (true) {
				// Sections are applied in stored order, which matters: section 2 builds the map
				// and objects that sections 3, 4, 5 and 7 change, and section 1 creates the player
				// used by section 7.
				short section = stream.readShort();
				if (section == -1) {
					System.gc();
					return true;
				}
				// The length is only used to skip sections this switch does not handle.
				short length = stream.readShort();
				switch (section) {
					case 1:
						player = Unit.readState(stream);
						break;
					case 2:
						// A first byte of 1 regenerates a map from the stored two bytes and
						// seed-like int; otherwise a fixed map is loaded and the two remaining
						// fields are read only to keep the stream aligned.
						GameMap.activeSlot = -1;
						if (stream.readByte() == 1) {
							Language.setGroupLoaded(6, false);
							Language.setGroupLoaded(5, true);
							Language.setGroupLoaded(4, true);
							GameMap.createRandomMap(1, stream.readByte(), stream.readByte(), stream.readInt());
						} else {
							Language.setGroupLoaded(6, true);
							Language.setGroupLoaded(5, false);
							Language.setGroupLoaded(4, false);
							GameMap.loadMap(1, stream.readByte());
							stream.readByte();
							stream.readInt();
						}
						// Makes slot 1 the active map, so the live object list used by section 4
						// is this map's.
						GameMap.setActiveMap(1, false);
						break;
					case 3: {
						int[][] cells = (int[][]) GameMap.mapData[1][8];
						for (int row = cells.length; --row >= 0; ) {
							int[] rowCells = cells[row];
							for (int col = rowCells.length; --col >= 0; ) {
								// Keeps the low 28 bits built by the map load and replaces the top
								// 4 with the saved value, reversing the >>> 28 in saveGame.
								rowCells[col] &= 0xfffffff;
								rowCells[col] |= stream.readByte() << 28;
							}
						}
						break;
					}
					case 4: {
						// The count comes from the freshly built map, so the rebuilt map must hand
						// out the same save ids as when saved; the stored count short is read and
						// discarded.
						int slotCount = GameMap.mapStats[16] + 1;
						stream.readShort();
						GameObject[] containers = new GameObject[slotCount];
						byte[] savedBits = new byte[(slotCount + 7) / 8];
						// Uses the live objects list rather than the map slot array to match save
						// ids to objects.
						int index = objectCount;
						while (--index >= 0) {
							GameObject obj = objects[index];
							if (obj.saveIndex != -1 && obj.kind != 2) {
								containers[obj.saveIndex] = obj;
							}
						}
						stream.read(savedBits);
						for (index = 0; index < slotCount; index++) {
							if (containers[index] != null) {
								// Each object receives whether its saved bit was set; when load
								// returns false the object is taken out of the world.
								if (containers[index].load(stream, (savedBits[index / 8] & 1 << index % 8) != 0)) {
									if ((containers[index].flags & 0x80) != 0) {
										containers[index].loadPosition(stream);
									}
								} else {
									removeObject(containers[index]);
								}
							}
							// Consumes the -1 separator that saveGame writes after every slot.
							stream.readByte();
						}
						break;
					}
					case 5: {
						int[] mapStats = (int[]) GameMap.mapData[1][6];
						byte definition;
						while ((definition = stream.readByte()) != -1) {
							// Each object is rebuilt from its definition at the map level in stats
							// word 6, then its saved state overwrites what createObject set.
							GameObject obj = createObject(-1, definition, mapStats[6]);
							obj.load(stream, true);
							obj.loadPosition(stream);
							addObject(obj);
						}
						break;
					}
					case 6:
						ScriptRuntime.loadFlags(stream);
						break;
					case 7:
						player.setPosition(stream.readInt(), stream.readInt());
						player.setFacing(stream.readByte());
						GameMap.updateVisibility(player.tileX, player.tileY);
						GameMap.updateCamera(true);
						break;
					case 8: {
						// spawnWave sets its own timer, so the saved value is written back
						// afterwards; a stored value of 0 or less leaves the wave off.
						int waveTimer = stream.readInt();
						if (waveTimer > 0) {
							spawnWave();
							GameMap.mapStats[24] = waveTimer;
						}
						break;
					}
					case 9:
						while (stream.readByte() != -1) {
							// An empty Container is created only to receive the saved state, then
							// set to type 7 as saveGame's section 9 requires.
							Container container = new Container(0, 0, new Vector());
							container.load(stream, true);
							container.loadPosition(stream);
							container.applyType(7);
							addObject(container);
						}
						break;
					default:
						stream.skip(length);
						break;
				}
			}
		} catch (Throwable error) {
			HG.logError(error, new StringBuffer("GameData.loadGame(").append(saveSlot).append(")").toString());
			return false;
		}
	}

	/**
	 * Releases the active map, its layers and image, the object list and both map slots.
	 */
	public static void resetGame() {
		// Deactivates the map before its data is dropped. objectCount is not changed here;
		// clearAll resets the counts.
		GameMap.setActiveMap(-1, false);
		GameMap.layers = null;
		GameMap.mapImage = null;
		objects = null;
		for (int slot = 2; --slot >= 0; ) {
			GameMap.mapData[slot] = null;
		}
	}

	/**
	 * Adds an object to the world. Objects of data type 1 only place their effects; others are
	 * appended to the object list unless one of their sprites is not loaded.
	 */
	public static void addObject(GameObject obj) {
		if (obj == null) {
			return;
		}
		// Objects of data type 1 never enter the object list; only their effects are placed.
		switch (obj.getDataType()) {
			case 1:
				spawnLinkedEffects(obj);
				break;
			default:
				if (obj.effects != null) {
					// An effect whose sprite is not loaded cancels the whole add without notice;
					// effects with sprite -1 are ignored.
					for (int index = obj.effects.length; (index -= 6) >= 0; ) {
						int sprite = obj.effects[index + 3];
						if (sprite == -1) {
							continue;
						}
						if (Gfx.hasSprite(sprite)) {
							continue;
						}
						return;
					}
				} else if ((obj.flags & 0x10000) != 0) {
					// Only the low 16 bits of the sprite value name the sprite tested.
					if (obj.getSprite() != -1) {
						if (!Gfx.hasSprite(obj.getSprite() & 0xffff)) {
							return;
						}
					}
				}
				if (objects == null) {
					objects = new GameObject[16];
				}
				// Growing as soon as the array becomes full keeps the next index valid: with 16
				// slots the 16th add grows the array to 24.
				objects[objectCount] = obj;
				if (++objectCount == objects.length) {
					GameObject[] grown = new GameObject[objectCount + 8];
					System.arraycopy(objects, 0, grown, 0, objectCount);
					objects = grown;
				}
				// Widens the visible range to the list end so the new object is scanned before the
				// next updateViewFrustum re-sorts it.
				lastVisible = objectCount - 1;
				break;
		}
	}

	/**
	 * Adds a dead Unit to the corpse list, growing the arrays as needed.
	 * Each entry starts with a timer of 30000 that updateView() counts down.
	 */
	public static void addCorpse(Unit unit) {
		if (corpses == null) {
			corpses = new Unit[8];
		}
		corpses[corpseCount] = unit;
		// With updateView subtracting 100 per call, a timer of 30000 lasts 300 calls.
		corpseTimers[corpseCount] = 30000;
		// Both arrays grow together by 8 to stay parallel.
		if (++corpseCount == corpses.length) {
			Unit[] grownCorpses = new Unit[corpseCount + 8];
			System.arraycopy(corpses, 0, grownCorpses, 0, corpseCount);
			corpses = grownCorpses;
			short[] grownTimers = new short[corpseCount + 8];
			System.arraycopy(corpseTimers, 0, grownTimers, 0, corpseCount);
			corpseTimers = grownTimers;
		}
	}

	/**
	 * @return the number of entries in the corpse list
	 */
	public static int getCorpseCount() {
		// Entries beyond this count may hold stale or null references.
		return corpseCount;
	}

	/**
	 * Retrieves a corpse at the given index from the corpse array.
	 */
	public static Unit getCorpse(int index) {
		// No bounds check against corpseCount; callers must pass an index below it.
		return corpses[index];
	}

	/**
	 * Linear scan of the corpse array to test membership by reference equality.
	 */
	public static boolean containsCorpse(GameObject obj) {
		// Compares references, so only the very object added by addCorpse matches.
		for (int index = corpseCount; --index >= 0; ) {
			if (corpses[index] != obj) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Dereferences all objects in the objects/corpses arrays and resets the counts and visible range.
	 * Arrays are not deallocated (length retained) — only references are cleared to allow GC.
	 */
	public static void clearAll() {
		// Arrays keep their length; only references are dropped so the objects can be collected.
		if (objects != null) {
			for (int index = objects.length; --index >= 0; ) {
				objects[index] = null;
			}
		}
		if (corpses != null) {
			for (int index = corpses.length; --index >= 0; ) {
				corpses[index] = null;
			}
		}
		objectCount = 0;
		corpseCount = 0;
		firstVisible = 0;
		lastVisible = 0;
	}

	/**
	 * Linear scan to locate the object by identity, then shift-compacts the tail by 1.
	 */
	public static void removeObject(GameObject obj) {
		int index = objectCount;
		// Scans from the end by reference; index ends at the match or at -1.
		while (--index >= 0 && objects[index] != obj) {
		}
		--objectCount;
		if (index < 0) {
			return;
		}
		// Shifts later entries down one place, keeping the order updateViewFrustum sorted.
		// Removing index 2 of 5 sets the count to 4 and moves entries 3 and 4 to 2 and 3.
		while (index < objectCount) {
			objects[index] = objects[++index];
		}
	}

	/**
	 * Finds an object by identity in the corpse array and removes it via removeCorpseAt().
	 */
	public static void removeCorpse(GameObject obj) {
		// Only the first match from the end is removed.
		for (int index = corpseCount; --index >= 0; ) {
			if (corpses[index] != obj) {
				continue;
			}
			removeCorpseAt(index);
			break;
		}
	}

	/**
	 * Removes a corpse entry by moving the last entry into its place; ordering is not preserved.
	 */
	public static void removeCorpseAt(int index) {
		// The last entry moves into the freed slot. updateView removes corpses while counting down
		// its index, and the entry moved in comes from an index it has already visited.
		corpses[index] = corpses[--corpseCount];
		corpseTimers[index] = corpseTimers[corpseCount];
		corpses[corpseCount] = null;
		corpseTimers[corpseCount] = 0;
	}

	/**
	 * Picks one spawn table entry for the current level by weight and places its objects around the
	 * given cell, trying up to 9 random positions per object.
	 *
	 * Spawn table entries are 7 bytes: [0] object definition, [1]..[2] level range, [3] weight,
	 * [4] object count, [5] level offset, [6] flags.
	 */
	public static void spawnObjects(int refCol, int refRow, byte[] customTable, boolean assignIds) {
		// The base level comes from a difficulty table indexed by the player's stats word 7 and is
		// added to each spawned object's level.
		int spawnBase = GameConstants.difficultyLevelBonus[player.stats[7]];
		int levelVariance = GameMap.mapStats[7];
		int cellWidth = GameMap.mapStats[8];
		int cellHeight = GameMap.mapStats[9];
		Unit.initCache();
		byte[] spawnTable = customTable;
		// Without a custom table the active map's spawn table is used; no table means nothing
		// spawns.
		if (spawnTable == null) {
			spawnTable = (byte[]) GameMap.mapData[GameMap.activeSlot][9];
		}
		if (spawnTable == null) {
			return;
		}
		int entryCount = spawnTable.length / 7;
		// One roll from 0 to 99 chooses a single entry: each eligible entry either takes the roll
		// when its weight exceeds it or subtracts its weight. With weights 30 and 50 and a roll of
		// 45, the first fails and leaves 15, and the second is chosen.
		int roll = AppUtil.randomBelow(100);
		for (int entryIdx = 0; entryIdx < entryCount; entryIdx++) {
			int recordBase = entryIdx * 7;
			byte spawnWeight = spawnTable[recordBase + 3];
			// Entries outside the level range, or marked with flag bit 2 for waves, are skipped
			// without using up any of the roll.
			if (GameMap.mapStats[3] < spawnTable[recordBase + 1] || GameMap.mapStats[3] > spawnTable[recordBase + 2] || (spawnTable[recordBase + 6] & 2) != 0) {
				continue;
			}
			if (spawnWeight > roll) {
				int spawnCount = spawnTable[recordBase + 4];
				while (--spawnCount >= 0) {
					int maxRetries = 9;
					while (--maxRetries >= 0) {
						// Picks a tile in a cell-sized window centered on the reference cell: with
						// cellWidth 8 and refCol 3, tileX falls in 20..27.
						int tileX = refCol * cellWidth - cellWidth / 2 + AppUtil.randomBelow(cellWidth);
						int tileY = refRow * cellHeight - cellHeight / 2 + AppUtil.randomBelow(cellHeight);
						// The entry's level offset is spread by up to the map's variance either
						// way; with variance 2 it moves by -2..2.
						int levelOffset = spawnTable[recordBase + 5] + AppUtil.randomBelow(2 * levelVariance + 1) - levelVariance;
						if (GameMap.isTileLocked(tileX, tileY)) {
							continue;
						}
						// Rejects the spot if any visible object with a 0x60 flag bit lies within
						// 576 units on each axis, one and a half times the 384 units per tile used
						// by readObjects.
						Vector nearbyObjs = queryObjects(96, GameMap.tileToPixel(tileX) - 576, GameMap.tileToPixelCoord(tileY) - 576, GameMap.tileToPixel(tileX) + 576, GameMap.tileToPixelCoord(tileY) + 576);
						if (nearbyObjs.size() != 0) {
							continue;
						}
						int flagIndex;
						if (assignIds) {
							// A save id is taken before the placement checks finish, so a rejected
							// candidate still uses one up.
							flagIndex = (GameMap.mapStats[16] += 1);
						} else {
							flagIndex = -1;
						}
						GameObject candidateObj = createObject(flagIndex, spawnTable[recordBase + 0], levelOffset + spawnBase);
						candidateObj.setTile(tileX, tileY);
						// The second check covers all objects, not just visible ones, against the
						// new object's own bounds.
						if (queryObjectsIn(96, candidateObj.left, candidateObj.top, candidateObj.right, candidateObj.bottom, false).size() > 0) {
							continue;
						}
						addObject(candidateObj);
						switch (candidateObj.kind) {
							case 3:
								((Unit) candidateObj).updateState();
								break;
							default:
								break;
						}
						// Leaves the retry loop after the first successful placement; after nine
						// failed tries this object is skipped.
						break;
					}
				}
				// Only the chosen entry spawns; later entries are not considered.
				return;
			}
			roll -= spawnWeight;
		}
	}

	/**
	 * Creates an object from its definition in objectData; byte [0] of the definition selects
	 * a Unit (2-3), a Container (4-7) or a plain GameObject. Levels below 1 are raised to 1.
	 */
	public static GameObject createObject(int flagIndex, int typeIndex, int actualLevel) {
		// Levels of 0 or below are raised to 1 before the definition is used.
		if (actualLevel < 1) {
			actualLevel = 1;
		}
		byte[] definition = objectData[typeIndex];
		switch (definition[0]) {
			case 2:
			case 3:
				return Unit.createEnemy(flagIndex, typeIndex, actualLevel);
			case 4:
			case 5:
			case 6:
			case 7:
				return Container.createContainer(flagIndex, typeIndex, actualLevel);
			default: {
				// Plain objects take all their fields from the definition records.
				GameObject obj = new GameObject((byte) 1);
				obj.parseRecords(definition);
				obj.saveIndex = (short) flagIndex;
				return obj;
			}
		}
	}

	/**
	 * Reads a block of spawn entries relative to the given cell and adds the resulting objects.
	 * Each entry starts with a type byte (1-9). Entries of type 4 are only candidates that may
	 * receive one of the given items; if dynamicStats[1] is set, either a group of type 9 objects
	 * or an item for that id is picked at random.
	 *
	 * @return the number of type 3 spawns whose object is of kind 6
	 */
	public static int readObjects(DataInputStream is, int baseCol, int baseRow, int[] stats, int[] dynamicStats, Vector spawnedObjects) throws IOException {
		// Counts type 3 spawns whose object kind is 6, which is the return value.
		int barrelSpawnCount = 0;
		int groupId = 0;
		Vector normalBoxes = null;
		Vector groupBoxes = null;
		// A positive dynamicStats[1] names a group id: either one group of type 9 objects is
		// enabled or the key item for that id is handed out.
		if (dynamicStats != null && dynamicStats[1] > 0) {
			groupId = dynamicStats[1];
		}
		// Candidates are collected only when there are items to place, either passed in or added
		// for the group.
		if (spawnedObjects != null || groupId != 0) {
			normalBoxes = new Vector();
		}
		if (groupId != 0) {
			groupBoxes = new Vector();
		}
		// A leading short is discarded; the next short is the number of entries.
		is.readShort();
		int spawnCount = is.readShort();
		while (--spawnCount >= 0) {
			byte spawnType = is.readByte();
			switch (spawnType) {
				case 1: {
					// Type 1 is the player start: tile, layer, then an offset in 1/128 of a tile,
					// so an offset of 64 becomes 64 * 24 / 128 = 12 pixels, shifted left 4 to 192
					// units. The player is moved onto it.
					GameObject baseObject = new GameObject((byte) 4, baseCol + is.readByte(), baseRow + is.readByte());
					baseObject.layer = is.readByte();
					baseObject.setPosition(baseObject.posX + (is.readByte() * 24 / 128 << 4), baseObject.posY + (is.readByte() * 24 / 128 << 4));
					player.setPosition(baseObject.posX, baseObject.posY);
					addObject(baseObject);
					break;
				}
				case 2: {
					// Tile centers are column * 384 + 192; the offsets here are in 1/128 of 384,
					// so 64 adds 192.
					int spawnX = (baseCol + is.readByte()) * 384 + 192;
					int spawnY = (baseRow + is.readByte()) * 384 + 192;
					byte zOrder = is.readByte();
					spawnX += is.readByte() * 384 / 128;
					spawnY += is.readByte() * 384 / 128;
					int spriteId = mapObjectId(is.readByte() & 0xff, stats);
					byte spawnFlags = is.readByte();
					// Flag bit 0 turns the entry into a static effect at the position shifted down
					// to pixels instead of an object.
					if ((spawnFlags & 1) != 0) {
						addEffect(spawnX >> 4, spawnY >> 4, spriteId, 0, -1);
						break;
					}
					GameObject baseObject = new GameObject((byte) 1);
					baseObject.layer = (short) zOrder;
					baseObject.setPosition(spawnX, spawnY);
					baseObject.setSprite(spriteId, -1);
					addObject(baseObject);
					break;
				}
				case 3:
				case 4: {
					byte spawnMapX = is.readByte();
					byte spawnMapY = is.readByte();
					byte spawnLayer = is.readByte();
					byte offsetX = is.readByte();
					byte offsetY = is.readByte();
					byte objectIdx = is.readByte();
					// Type 4 entries carry no chance byte and always spawn.
					byte chance = spawnType == 3 ? is.readByte() : (byte) 100;
					if (chance != 100 && AppUtil.randomBelow(100) >= chance) {
						break;
					}
					int baseLevel = stats[6];
					int levelVariance = stats[7];
					// Level is the map's base stats[6] spread by up to stats[7] either way.
					GameObject baseObject = createObject(-1, objectIdx, baseLevel + AppUtil.randomBelow(2 * levelVariance + 1) - levelVariance);
					if (baseObject == null) {
						break;
					}
					baseObject.setTileLayer(baseCol + spawnMapX, baseRow + spawnMapY, spawnLayer);
					baseObject.setPosition(baseObject.posX + (offsetX * 24 / 128 << 4), baseObject.posY + (offsetY * 24 / 128 << 4));
					// Only Containers, Units and objects with one of the 0x1f020088 flag bits get
					// a save id, taken from stats[16] as in spawnObjects.
					if (baseObject instanceof Container || baseObject instanceof Unit || (baseObject.flags & 0x1f020088) != 0) {
						int flagIndex;
						if (stats == null) {
							flagIndex = -1;
						} else {
							flagIndex = stats[16] += 1;
						}
						baseObject.saveIndex = (short) flagIndex;
					}
					switch (spawnType) {
						case 3:
							switch (baseObject.kind) {
								case 3:
									((Unit) baseObject).updateState();
									break;
								case 6:
									// Kind 6 objects from type 3 entries are counted for the
									// return value.
									barrelSpawnCount++;
									break;
								default:
									break;
							}
							addObject(baseObject);
							break;
						case 4:
							// Type 4 objects are not added here; they only become candidates, and
							// reach the world only if the item distribution below picks them.
							if (normalBoxes != null) {
								switch (baseObject.kind) {
									case 3:
										((Unit) baseObject).updateState();
										break;
									default:
										break;
								}
								normalBoxes.addElement(baseObject);
							}
							break;
						default:
							break;
					}
					break;
				}
				case 5: {
					// Type 5 builds an area object whose bounds run from its position by two
					// signed shorts in 1/128 of a tile, each scaled as in type 1.
					GameObject baseObject = new GameObject((byte) -1, baseCol + is.readByte(), baseRow + is.readByte());
					is.readByte();
					baseObject.setPosition(baseObject.posX + (is.readByte() * 24 / 128 << 4), baseObject.posY + (is.readByte() * 24 / 128 << 4));
					byte mode = is.readByte();
					// Mode 0 gives kind 5, mode 1 gives kind 22; any other mode leaves the kind
					// the constructor set.
					switch (mode) {
						case 0:
							baseObject.setKind((byte) 5);
							break;
						case 1:
							baseObject.setKind((byte) 22);
							break;
						default:
							break;
					}
					baseObject.top = baseObject.posY;
					baseObject.left = baseObject.posX;
					baseObject.right = baseObject.posX + (is.readShort() * 24 / 128 << 4);
					baseObject.bottom = baseObject.posY + (is.readShort() * 24 / 128 << 4);
					int flagIndex;
					if (stats == null) {
						flagIndex = -1;
					} else {
						flagIndex = stats[16] += 1;
					}
					baseObject.saveIndex = (short) flagIndex;
					// Packs the base cell into param, column in the high 16 bits: column 2 and row
					// 3 give 0x20003.
					baseObject.param = baseCol << 16 | baseRow;
					baseObject.timer = is.readShort();
					addObject(baseObject);
					break;
				}
				case 6:
				case 7: {
					GameObject baseObject = new GameObject((byte) 9, baseCol + is.readByte(), baseRow + is.readByte());
					is.readByte();
					baseObject.setPosition(baseObject.posX + (is.readByte() * 24 / 128 << 4), baseObject.posY + (is.readByte() * 24 / 128 << 4));
					// Types 6 and 7 differ only in the facing set below: 2 for type 6 and 1 for
					// type 7.
					baseObject.setModel(is.readByte());
					baseObject.setFacing((byte) 2);
					baseObject.setMode((byte) 24);
					int flagIndex;
					if (stats == null) {
						flagIndex = -1;
					} else {
						flagIndex = stats[16] += 1;
					}
					baseObject.saveIndex = (short) flagIndex;
					baseObject.timer = is.readByte();
					baseObject.param = is.readByte();
					switch (spawnType) {
						case 6:
							baseObject.setFacing((byte) 2);
							break;
						case 7:
							baseObject.setFacing((byte) 1);
							break;
						default:
							break;
					}
					// A positive dynamicStats[2] replaces the timer read from the entry.
					if (dynamicStats != null && dynamicStats[2] > 0) {
						baseObject.timer = dynamicStats[2];
					}
					addObject(baseObject);
					break;
				}
				case 8: {
					GameObject baseObject = new GameObject((byte) 16, baseCol + is.readByte(), baseRow + is.readByte());
					is.skipBytes(3);
					baseObject.param = is.readShort();
					baseObject.timer = is.readShort();
					// A stored timer of -1 is kept as 0.
					if (baseObject.timer == -1) {
						baseObject.timer = 0;
					}
					addObject(baseObject);
					break;
				}
				case 9: {
					byte spawnMapX = is.readByte();
					byte spawnMapY = is.readByte();
					byte spawnLayer = is.readByte();
					byte offsetX = is.readByte();
					byte offsetY = is.readByte();
					byte objectIdx = is.readByte();
					byte flagBits = is.readByte();
					byte timerValue = is.readByte();
					int flagIndex;
					if (stats == null) {
						flagIndex = -1;
					} else {
						flagIndex = stats[16] += 1;
					}
					int baseLevel = stats[6];
					int levelVariance = stats[7];
					GameObject baseObject = createObject(flagIndex, objectIdx, baseLevel + AppUtil.randomBelow(2 * levelVariance + 1) - levelVariance);
					if (baseObject == null) {
						break;
					}
					// Type 9 objects get kind 19 and take the entry's flag byte into flag bits
					// 24-31.
					baseObject.setKind((byte) 19);
					baseObject.setTileLayer(baseCol + spawnMapX, baseRow + spawnMapY, spawnLayer);
					baseObject.setPosition(baseObject.posX + (offsetX * 24 / 128 << 4), baseObject.posY + (offsetY * 24 / 128 << 4));
					baseObject.flags |= flagBits << 24;
					// A nonzero timer byte sets bit 0x4000000 with that timer; otherwise an object
					// whose definition already set that bit has it cleared and becomes a group
					// candidate with the group id as its timer.
					if (timerValue != 0) {
						baseObject.flags |= 0x4000000;
						baseObject.timer = timerValue;
					} else if ((baseObject.flags & 0x4000000) != 0) {
						baseObject.flags &= 0xfbffffff;
						if (groupBoxes != null) {
							baseObject.timer = groupId;
							groupBoxes.addElement(new GameObject[]{baseObject});
						}
					}
					// Added now only if any of flag bits 24-31 remain, so a pure group candidate
					// waits for the group pick below.
					if ((baseObject.flags & 0xff000000L) != 0L) {
						addObject(baseObject);
					}
					break;
				}
				default:
					break;
			}
		}
		if (groupId != 0) {
			int normalCount = normalBoxes == null ? 0 : normalBoxes.size();
			int groupCount = groupBoxes == null ? 0 : groupBoxes.size();
			// Groups and candidates compete in one roll: with 3 candidates and 1 group, a pick of
			// 0 enables the group and 1..3 hand out the key item.
			int pick = AppUtil.randomBelow(normalCount + groupCount);
			if (groupCount > 0 && pick < groupCount) {
				GameObject[] chosenGroup = (GameObject[]) groupBoxes.elementAt(AppUtil.randomBelow(groupBoxes.size()));
				for (int i = chosenGroup.length; --i >= 0; ) {
					GameObject groupObject = chosenGroup[i];
					switch (groupObject.kind) {
						case 19:
							groupObject.flags |= 0x4000000;
							// Bit 0x4000000 is set again, and only objects whose top byte is
							// exactly that bit are added here; objects with other top bits were
							// already added by the type 9 case.
							if ((groupObject.flags & ~0xffffff) != 0x4000000) {
								continue;
							}
							break;
						default:
							break;
					}
					addObject(groupObject);
				}
			} else {
				if (spawnedObjects == null) {
					spawnedObjects = new Vector();
				}
				// Otherwise the key item for the group id joins the items to distribute.
				spawnedObjects.addElement(ItemTable.findKeyItem(groupId));
			}
		}
		if (spawnedObjects != null) {
			Vector filledBoxes = new Vector();
			// Each item goes to a random candidate; the first item placed in a candidate replaces
			// its loot, and later items picked for the same one are appended.
			for (int i = spawnedObjects.size(); --i >= 0; ) {
				Object item = spawnedObjects.elementAt(i);
				if (normalBoxes != null && normalBoxes.size() > 0) {
					GameObject box = (GameObject) normalBoxes.elementAt(AppUtil.randomBelow(normalBoxes.size()));
					boolean filled = filledBoxes.contains(box);   // a box picked again keeps the items put in it before
					if (box instanceof Container) {
						Vector containerLoot = ((Container) box).getLoot();
						if (!filled) {
							containerLoot.removeAllElements();
						}
						containerLoot.addElement(item);
					} else if (box instanceof Unit) {
						Vector unitLoot = ((Unit) box).getLoot();
						if (unitLoot == null) {
							unitLoot = new Vector();
							((Unit) box).setLoot(unitLoot);
						}
						if (!filled) {
							unitLoot.removeAllElements();
						}
						unitLoot.addElement(item);
					}
					// A candidate enters the world once, the first time it receives an item;
					// candidates that receive nothing are never added.
					if (!filled) {
						filledBoxes.addElement(box);
						addObject(box);
					}
				}
			}
		}
		return barrelSpawnCount;
	}

	/**
	 * Passes every visible object overlapping the given rectangle to obj.handleEvent(mode, other).
	 * Modes 3 and 4 visit all of them; other modes stop after the first.
	 */
	public static boolean checkCollisions(GameObject obj, int mode, int minX, int minY, int maxX, int maxY) {
		// The flag tested on the other object depends on the mode; mode 0 uses obj's own 0x60
		// bits, and unknown modes test 0, which matches nothing.
		int testFlag;
		int flags = obj.flags;
		boolean handled = false;
		switch (mode) {
			case 0:
				testFlag = 0x60 & flags;
				break;
			case 1:
				testFlag = 2;
				break;
			case 2:
				testFlag = 4;
				break;
			case 3:
				testFlag = 4;
				break;
			case 4:
				testFlag = 132;
				break;
			default:
				testFlag = 0;
				break;
		}
		for (int i = firstVisible; i <= lastVisible; i++) {
			GameObject other = objects[i];
			if ((other.flags & testFlag) == 0) {
				continue;
			}
			// At least one of the two objects must carry flag 0x10.
			if (((other.flags | flags) & 0x10) == 0) {
				continue;
			}
			// Bounds are compared strictly, so an object whose bottom equals minY only touches the
			// rectangle and is skipped.
			if (other.bottom <= minY) {
				continue;
			}
			if (other.right <= minX) {
				continue;
			}
			if (other.left >= maxX) {
				continue;
			}
			if (other.top >= maxY) {
				continue;
			}
			if (other == obj) {
				continue;
			}
			handled |= obj.handleEvent(mode, other);
			// Modes 3 and 4 keep scanning; every other mode returns after the first object passed
			// to handleEvent, whatever it returned.
			switch (mode) {
				case 3:
				case 4:
					break;
				default:
					return handled;
			}
		}
		return handled;
	}

	/**
	 * Moves obj by (dx, dy), stopping at walls and solid objects. Objects of kind 2 slide around
	 * corners and may push one pushable object out of the way.
	 *
	 * @return whether the move was blocked
	 */
	public static boolean moveWithCollision(GameObject obj, int dx, int dy) {
		// The mask combines obj's own 0x60 bits with 0x10, and selects which objects block in the
		// object pass.
		int solidMask = 0x60 & obj.flags | 0x10;
		// The switches below use 0 for up, 1 for right, 2 for down and 3 for left; any other value
		// throws.
		byte direction = GameMap.directionTo(0, 0, dx, dy);
		boolean blocked = false;
		// The labeled loop is re-entered only when a slide changes dx, dy and direction; otherwise
		// it runs once and ends at the break after the object pass.
		moveLoop:
		while (dx != 0 || dy != 0) {
			// Only objects with a 0x60 flag bit are tested against walls.
			if ((obj.flags & 0x60) != 0) {
				int frontX = obj.posX;
				int frontY = obj.posY;
				int secondY;
				int firstY;
				int firstX;
				int secondX;
				// Picks three points on the leading edge at the target position: its middle
				// (frontX, frontY) and its two corners.
				switch (direction) {
					case 0:
						secondY = obj.top;
						firstY = obj.top;
						frontY = obj.top;
						firstX = obj.left;
						secondX = obj.right;
						break;
					case 1:
						secondX = obj.right;
						firstX = obj.right;
						frontX = obj.right;
						firstY = obj.top;
						secondY = obj.bottom;
						break;
					case 2:
						secondY = obj.bottom;
						firstY = obj.bottom;
						frontY = obj.bottom;
						firstX = obj.left;
						secondX = obj.right;
						break;
					case 3:
						secondX = obj.left;
						firstX = obj.left;
						frontX = obj.left;
						firstY = obj.top;
						secondY = obj.bottom;
						break;
					default:
						throw new RuntimeException();
				}
				int frontCol = GameMap.pixelToTileX(frontX + dx);
				int frontRow = GameMap.pixelToTileY(frontY + dy);
				int firstCol = GameMap.pixelToTileX(firstX + dx);
				int firstRow = GameMap.pixelToTileX(firstY + dy);
				int secondCol = GameMap.pixelToTileX(secondX + dx);
				int secondRow = GameMap.pixelToTileX(secondY + dy);
				boolean frontHit = GameMap.checkWallCollision(obj, frontCol, frontRow, obj.layer);
				boolean firstHit = GameMap.checkWallCollision(obj, firstCol, firstRow, obj.layer);
				boolean secondHit = GameMap.checkWallCollision(obj, secondCol, secondRow, obj.layer);
				// On a wall hit the step is cut so the leading edge stops one unit short of the
				// hit tile; moving up, for example, dy becomes the tile bottom (tile start + 384)
				// minus obj.top plus 1.
				if (frontHit || firstHit || secondHit) {
					int oldDx = dx;
					int oldDy = dy;
					switch (direction) {
						case 0:
							dy = GameMap.tileToPixelCoord(frontRow) + 384 - obj.top + 1;
							break;
						case 1:
							dx = GameMap.tileToPixel(frontCol) - obj.right - 1;
							break;
						case 2:
							dy = GameMap.tileToPixelCoord(frontRow) - obj.bottom - 1;
							break;
						case 3:
							dx = GameMap.tileToPixelCoord(frontCol) + 384 - obj.left + 1;
							break;
						default:
							break;
					}
					// Objects of kind 2 that end up with no movement try to slide past a corner
					// instead of stopping.
					if (dx == 0 && dy == 0 && obj.kind == 2) {
						// Blocked head-on: slide along the wall if only one corner hits.
						int slide = (Math.abs(oldDx) + Math.abs(oldDy)) / 2;
						// Sliding happens only when exactly one corner hits; the move goes
						// sideways toward the open side, limited by the room needed to clear the
						// blocked tile. With both or neither corners hit, the loop restarts with
						// no movement and ends.
						if (firstHit != secondHit) {
							switch (direction & 1) {
								case 0:
									if (firstHit) {
										int room = GameMap.tileToPixel(firstCol + 1) - obj.left + 1;
										direction = 1;
										dx = Math.min(slide, room);
										dy = 0;
										continue;
									}
									if (secondHit) {
										int room = obj.right - GameMap.tileToPixel(secondCol) + 1;
										direction = 3;
										dx = -Math.min(slide, room);
										dy = 0;
									}
									continue;
								case 1:
									if (firstHit) {
										int room = GameMap.tileToPixelCoord(firstRow + 1) - obj.top + 1;
										direction = 2;
										dx = 0;
										dy = Math.min(slide, room);
										continue;
									}
									if (secondHit) {
										int room = obj.bottom - GameMap.tileToPixelCoord(secondRow) + 1;
										direction = 0;
										dx = 0;
										dy = -Math.min(slide, room);
									}
									continue;
								default:
									continue;
							}
						}
						continue;
					}
					// Any other wall hit marks the move as blocked, even if part of the step
					// remains.
					blocked = true;
				}
			}
			// Nothing left to move after a wall hit, so the object pass is skipped.
			if (blocked && dx == 0 && dy == 0) {
				break;
			}
			int newTop = obj.top + dy;
			int newLeft = obj.left + dx;
			int newRight = obj.right + dx;
			int newBottom = obj.bottom + dy;
			// Only kind 2 may push or slide, and each at most once per object pass.
			boolean canPush = obj.kind == 2;
			boolean canSlide = obj.kind == 2;
			GameObject pushed = null;
			int startDx = dx;
			int startDy = dy;
			// An object blocks when it has a mask bit, overlaps the target box, is not obj or the
			// pushed object, and handleEvent(0) accepts the contact.
			for (int index = firstVisible; index <= lastVisible; index++) {
				GameObject other = objects[index];
				if ((other.flags & solidMask) != 0 && other.bottom > newTop && other.right > newLeft && other.left < newRight && other.top < newBottom
						&& other != obj && other != pushed && obj.handleEvent(0, other)) {
					// Kinds 13 and 14 skip the clamping and go straight to the push or slide
					// rules; other kinds first shorten the step to touch the blocker's edge and
					// keep scanning while some movement remains.
					switch (obj.kind) {
						case 13:
						case 14:
							break;
						default:
							if (dx < 0) {
								dx = other.right - obj.left;
								if (dx > 0) {
									dx = 0;
								}
							} else if (dx > 0) {
								dx = other.left - obj.right;
								if (dx < 0) {
									dx = 0;
								}
							}
							if (dy < 0) {
								dy = other.bottom - obj.top;
								if (dy > 0) {
									dy = 0;
								}
							} else if (dy > 0) {
								dy = other.top - obj.bottom;
								if (dy < 0) {
									dy = 0;
								}
							}
							if (dx == 0 && dy == 0) {
								break;
							}
							continue;
					}
					// A blocker can be pushed only by kind 2 and only if it has flag 0x80;
					// otherwise kind 2 slides toward the blocker's nearer side and everything else
					// stops as blocked.
					if (!canPush || (other.flags & 0x80) == 0) {
						if (canSlide) {
							int slide = (Math.abs(startDx) + Math.abs(startDy)) / 2;
							// Even directions slide horizontally: with obj.right - other.left of 3
							// and other.right - obj.left of 10, it slides left by at most 3.
							switch (direction & 1) {
								case 0: {
									int toLeft = obj.right - other.left;
									int toRight = other.right - obj.left;
									if (toLeft < toRight) {
										direction = 3;
										dx = -Math.min(slide, toLeft);
										dy = 0;
										break;
									}
									direction = 1;
									dx = Math.min(slide, toRight);
									dy = 0;
									break;
								}
								case 1: {
									int toTop = obj.bottom - other.top;
									int toBottom = other.bottom - obj.top;
									if (toTop < toBottom) {
										direction = 0;
										dy = -Math.min(slide, toTop);
										dx = 0;
										break;
									}
									direction = 2;
									dy = Math.min(slide, toBottom);
									dx = 0;
									break;
								}
								default:
									break;
							}
							continue moveLoop;
						}
						blocked = true;
						break;
					}
					// The first pushable blocker is remembered and the step halved: a step of 8
					// becomes 4 for both objects.
					pushed = other;
					dx = startDx / 2;
					dy = startDy / 2;
					canPush = false;
					canSlide = false;
				}
			}
			// The pushed object moves first, and obj then moves only as far as it actually went,
			// so a pushed object that moves 3 of 4 limits obj to 3.
			if (pushed != null) {
				int oldX = pushed.posX;
				int oldY = pushed.posY;
				blocked |= !pushed.move(dx, dy);
				dx = pushed.posX - oldX;
				dy = pushed.posY - oldY;
				if (false) {
					pushed.flags |= 1;
					pushed.pushX = (short) dx;
					pushed.pushY = (short) dy;
				}
			}
			// Leaves after one object pass; the only way back into the loop is a slide's continue.
			break;
		}
		// Never moves against the chosen direction: a clamp that left dx at -2 while moving right
		// becomes 0.
		switch (direction) {
			case 0:
				if (dy > 0) {
					dy = 0;
				}
				break;
			case 1:
				if (dx < 0) {
					dx = 0;
				}
				break;
			case 2:
				if (dy < 0) {
					dy = 0;
				}
				break;
			case 3:
				if (dx > 0) {
					dx = 0;
				}
				break;
			default:
				break;
		}
		obj.setPosition(obj.posX + dx, obj.posY + dy);
		return blocked;
	}

	/**
	 * Collects visible solid objects crossed by the line from obj to (targetX, targetY) that obj can
	 * see, sorted by distance from obj.
	 */
	public static Vector findNearby(GameObject obj, int targetX, int targetY) {
		// Only objects with a 0x60 flag bit are collected.
		int mask = 96;
		queryResults.removeAllElements();
		int startX = obj.posX;
		int startY = obj.posY;
		int deltaX = targetX - obj.posX;
		int deltaY = targetY - obj.posY;
		// Only objects nearer to obj than the target point are kept.
		int maxDistanceSq = deltaX * deltaX + deltaY * deltaY;
		for (int index = firstVisible; index <= lastVisible; index++) {
			GameObject other = objects[index];
			if ((other.flags & mask) == 0) {
				continue;
			}
			if (other.distanceSq(obj) >= maxDistanceSq) {
				continue;
			}
			if (!other.crossesRect(startX, startY, deltaX, deltaY)) {
				continue;
			}
			if (other == obj) {
				continue;
			}
			if (!GameMap.hasLineOfSight(obj.tileX, obj.tileY, other.tileX, other.tileY)) {
				continue;
			}
			queryResults.addElement(other);
		}
		// Bubble sort by ascending distance; each pass fixes one more leading element, and a pass
		// without swaps ends it.
		if (queryResults.size() > 1) {
			int size = queryResults.size();
			int sortedCount = 0;
			boolean sorted;
			do {
				sorted = true;
				for (int index = size; --index > sortedCount; ) {
					GameObject first = (GameObject) queryResults.elementAt(index - 1);
					GameObject second = (GameObject) queryResults.elementAt(index);
					if (first.distanceSq(obj) > second.distanceSq(obj)) {
						queryResults.setElementAt(second, index - 1);
						queryResults.setElementAt(first, index);
						sorted = false;
					}
				}
				sortedCount++;
			} while (!sorted);
		}
		// The shared queryResults vector; the next query empties it.
		return queryResults;
	}

	public static Vector queryObjects(int mask, int minX, int minY, int maxX, int maxY) {
		return queryObjectsIn(mask, minX, minY, maxX, maxY, true);
	}

	/**
	 * Collects objects matching the flag mask that overlap the rectangle, either among the visible
	 * objects or among all objects.
	 */
	public static Vector queryObjectsIn(int mask, int minX, int minY, int maxX, int maxY, boolean visibleOnly) {
		queryResults.removeAllElements();
		// visibleOnly limits the scan to firstVisible..lastVisible; otherwise all objectCount
		// entries are checked.
		int first = visibleOnly ? firstVisible : 0;
		int last = visibleOnly ? lastVisible : objectCount - 1;
		for (int index = first; index <= last; index++) {
			GameObject obj = objects[index];
			if ((obj.flags & mask) == 0) {
				continue;
			}
			// Strict comparisons: an object whose edge only touches the rectangle is not returned.
			if (obj.bottom <= minY) {
				continue;
			}
			if (obj.right <= minX) {
				continue;
			}
			if (obj.left >= maxX) {
				continue;
			}
			if (obj.top >= maxY) {
				continue;
			}
			queryResults.addElement(obj);
		}
		return queryResults;
	}

	/**
	 * Inserts an effect, keeping the list sorted by y descending. Does nothing if the sprite is not loaded.
	 */
	public static void addEffect(int x, int y, int sprite, int frameParam, int animation) {
		// Effects with unloaded sprites are dropped without notice.
		if (!Gfx.hasSprite(sprite)) {
			return;
		}
		if (effects == null) {
			effects = new short[32];
		}
		// Grows by room for 4 more records: with 4 records in a 32-short array the next add grows
		// it to 64.
		if (effects.length <= effectCount * 8) {
			short[] grown = new short[(effectCount + 4) * 8];
			System.arraycopy(effects, 0, grown, 0, effects.length);
			effects = grown;
		}
		int slot = 0;
		int base = 0;
		// Moves past every record whose y is at least the new y, so the list stays in descending y
		// and a new effect goes after existing ones with the same y.
		while (slot <= effectCount && effects[(base = slot * 8) + 7] >= y) {
			slot++;
		}
		if (slot < effectCount) {
			// Shifts the tail down one record to open the slot.
			System.arraycopy(effects, base, effects, base + 8, (effectCount - slot) * 8);
		}
		effects[base + 3] = (short) sprite;
		effects[base + 4] = (short) frameParam;
		// State -1 means no animation; updateView advances only records with another state.
		effects[base + 0] = -1;
		effects[base + 6] = (short) x;
		effects[base + 7] = (short) y;
		if (animation != -1) {
			Gfx.playAnimation(effects, base, animation);
			// The sprite is written again after playAnimation so the record keeps the requested
			// sprite.
			effects[base + 3] = (short) sprite;
		}
		effectCount++;
	}

	/**
	 * Places each effect of obj whose sprite is not -1 at obj's position shifted down to pixels,
	 * with the record's [4] value as frame parameter and no animation.
	 */
	public static void spawnLinkedEffects(GameObject obj) {
		if (obj.effects != null) {
			for (int index = 0; index < obj.effects.length; index += 6) {
				if (obj.effects[index + 3] == -1) {
					continue;
				}
				addEffect(obj.posX >> 4, obj.posY >> 4, obj.effects[index + 3], obj.effects[index + 4], -1);
			}
			return;
		}
	}

	/**
	 * Removes effects whose x and y lie inside the bounds, edges included; counting down means the
	 * records shifted into a removed slot have already been checked.
	 */
	public static void removeEffectsIn(int minX, int minY, int maxX, int maxY) {
		for (int index = effectCount; --index >= 0; ) {
			int base = index * 8;
			int x = effects[base + 6];
			int y = effects[base + 7];
			if (y < minY) {
				continue;
			}
			if (x < minX) {
				continue;
			}
			if (x > maxX) {
				continue;
			}
			if (y > maxY) {
				continue;
			}
			--effectCount;
			System.arraycopy(effects, base + 8, effects, base, (effectCount - index) * 8);
		}
	}

	/**
	 * Field must be 0..15; header fields 0 and 4 name sprites and 11 to 15 sounds, as
	 * markUsedResources uses them.
	 */
	public static final int getModelValue(int typeIndex, int field) {
		return modelHeaders[typeIndex * 16 + field];
	}

	/**
	 * Returns a value of the first stat record of the model that matches the state; defaults
	 * to 300 for field 1 and 0 otherwise.
	 */
	public static final int getObjectStat(int model, int state, int field) {
		// Model -1 and models without stat records take the defaults.
		if (model != -1 && modelStats[model] != null) {
			short[] records = modelStats[model];
			// Records are tried in order and the first whose mask has the state's bit wins. Model
			// 1 in state 3 matches the mask-8 record and returns 300 for field 1; model 6 matches
			// for any state and returns 100.
			int stateBit = 1 << state;
			int base = 0;
			do {
				if ((records[base + 0] & stateBit) != 0) {
					int value = records[base + field];
					switch (field) {
						case 0:
						case 1:
						case 2:
							// Multiplying by 24 and dividing by 24 returns any short value
							// unchanged.
							value = value * 24 / 24;
							break;
						default:
							break;
					}
					return value;
				}
				base += 22;
			} while (base < records.length);
		}
		// Field 1 defaults to 300 and every other field to 0.
		switch (field) {
			case 1:
				return 300;
			default:
				return 0;
		}
	}

	/**
	 * Returns a per-direction value of the first stat record of the model that matches the state,
	 * or a default derived from the direction.
	 */
	public static final int getStat(int model, int state, int direction, int field) {
		if (model != -1 && modelStats[model] != null) {
			short[] records = modelStats[model];
			int stateBit = 1 << state;
			int base = 0;
			do {
				if ((records[base + 0] & stateBit) != 0) {
					// Each direction has a 5-value group starting at record offset 2; model 7,
					// direction 1, field 0 reads offset 7 and returns 40.
					int value = records[2 + direction * 5 + base + field];
					switch (field) {
						case 0:
						case 1:
						case 2:
							value = value * 24 / 24;
							break;
						default:
							break;
					}
					return value;
				}
				base += 22;
			} while (base < records.length);
		}
		// Without a record, fields 0 and 1 default to the direction's unit step times 24, field 2
		// to 5 and any other field to -1.
		switch (field) {
			case 0:
				return GameMap.dirDx(direction) * 24;
			case 1:
				return GameMap.dirDy(direction) * 24;
			case 2:
				return 5;
			default:
				return -1;
		}
	}

	/**
	 * Updates the visible area from the camera, advances visible effects, updates visible objects
	 * and counts down the corpse timers.
	 */
	public static void updateView() {
		// Camera coordinates divided by 24 give the tile the camera is on.
		int cameraCol = GameMap.cameraX / 24;
		int cameraRow = GameMap.cameraY / 24;
		// Half the screen in tiles plus a two-tile margin: a 240-pixel-wide screen gives 240 / 24
		// / 2 + 2 = 7.
		int halfScreenTilesX = Gfx.screenWidth / 24 / 2 + 2;
		int halfScreenTilesY = Gfx.screenHeight / 24 / 2 + 2;
		viewTop = cameraRow - halfScreenTilesY;
		viewLeft = cameraCol - halfScreenTilesX;
		viewRight = cameraCol + halfScreenTilesX;
		viewBottom = cameraRow + halfScreenTilesY + 6;
		int topPixel = viewTop * 24;
		int leftPixel = viewLeft * 24;
		int rightPixel = viewRight * 24;
		int bottomPixel = viewBottom * 24;
		if (effects != null) {
			// Counting down walks from the smallest y toward the largest, so the first record
			// below the view ends the loop.
			for (int index = effectCount; --index >= 0; ) {
				int base = index * 8;
				short x = effects[base + 6];
				short y = effects[base + 7];
				if (y >= topPixel && x >= leftPixel && x <= rightPixel) {
					if (y > bottomPixel) {
						break;
					}
					if (effects[base + 0] != -1) {
						Gfx.advanceAnimation(effects, base);
					}
				}
			}
		}
		// Every object has its effects cleared, but only flagged objects inside the view and on a
		// tile with flag 0x40 are updated.
		for (int index = objectCount; --index >= 0; ) {
			GameObject obj = objects[index];
			obj.clearEffects();
			if ((obj.flags & 1) == 0 || obj.tileY > viewBottom || obj.tileX > viewRight || obj.tileX < viewLeft) {
				continue;
			}
			// The list is sorted by cellKey in updateViewFrustum, and the scan treats that as row
			// order: the first object above the view ends it.
			if (obj.tileY < viewTop) {
				break;
			}
			if ((GameMap.tileFlags[obj.tileY][obj.tileX] & 0x40) == 0) {
				continue;
			}
			obj.update();
		}
		for (int index = corpseCount; --index >= 0; ) {
			corpseTimers[index] -= 100;
			// A corpse at 30000 adds its marker object on the 297th update, when the timer reads
			// 300, and is removed on the 300th, when it reaches 0.
			switch (corpseTimers[index] / 100) {
				case 0:
					removeCorpseAt(index);
					break;
				case 3: {
					GameObject marker = new GameObject((byte) 11);
					marker.setSprite(148, 287);
					marker.setPositionFrom(corpses[index]);
					addObject(marker);
					break;
				}
				default:
					break;
			}
		}
		// Sorting happens after the object updates, so positions changed this tick decide the next
		// visible range.
		updateViewFrustum();
		updateMessages();
	}

	/**
	 * Sorts the objects by cellKey and finds the range of visible objects.
	 */
	public static void updateViewFrustum() {
		int count = objectCount;
		int sortedCount = 0;
		boolean sorted;
		// Bubble sort by cellKey; it is stable, and a pass with no swaps ends it.
		do {
			sorted = true;
			for (int index = count; --index > sortedCount; ) {
				GameObject first = objects[index - 1];
				GameObject second = objects[index];
				if (first.cellKey > second.cellKey) {
					objects[index - 1] = second;
					objects[index] = first;
					sorted = false;
				}
			}
			sortedCount++;
		} while (!sorted);
		// Searches down from the end for the last object strictly inside the view's bottom and
		// sides; index 0 is never tested, so lastVisible falls back to 0, or -1 when the list is
		// empty.
		lastVisible = objectCount;
		while (--lastVisible > 0) {
			GameObject obj = objects[lastVisible];
			if (obj.tileY < viewBottom && obj.tileX < viewRight && obj.tileX > viewLeft) {
				break;
			}
		}
		// Walks further down while objects are not above viewTop; the range starts at the first
		// object above the view, or at 0.
		firstVisible = lastVisible;
		while (--firstVisible > 0 && objects[firstVisible].tileY >= viewTop) {
		}
		// With an empty list firstVisible reaches -2 and is raised to 0, leaving the empty range
		// 0..-1.
		if (firstVisible < 0) {
			firstVisible = 0;
		}
	}

	/**
	 * Keeps or picks the player's target for the selected quick skill: the nearest visible unit of
	 * kind 3 within the skill's range, in front of the player and in line of sight.
	 */
	public static void updateTarget() {
		// No targeting while screen 10 is shown.
		if (HG.getCurrentScreenId() == 10) {
			return;
		}
		if (Unit.quickSlotB == -1) {
			return;
		}
		// Only weapon property 2 values 0 to 4 use targeting; any other value clears the target.
		switch (SkillData.getWeaponProperty(Unit.quickSlotB, 2)) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				break;
			default:
				player.owner = null;
				return;
		}
		// Range is the larger of 3 and 1 plus weapon property 9, in tiles of 384 units: a property
		// of 4 gives 5 * 384 = 1920.
		int range = Math.max(3, 1 + SkillData.getWeaponProperty(Unit.quickSlotB, 9)) * 384;
		int rangeSq = range * range;
		if (player.owner == null) {
			// Scans the visible range from the end, so among qualifying units the one at the
			// highest index is chosen.
			int index = lastVisible + 1;
			while (true) {
				--index;
				if (index < firstVisible) {
					break;
				}
				GameObject candidate = objects[index];
				if (candidate.kind != 3) {
					continue;
				}
				if ((candidate.flags & 4) == 0) {
					continue;
				}
				if (!GameMap.inCone(player.facing, player.posX, player.posY, candidate.posX, candidate.posY)) {
					continue;
				}
				if (player.distanceSq(candidate) > rangeSq) {
					continue;
				}
				if (!GameMap.hasLineOfSight(player.tileX, player.tileY, candidate.tileX, candidate.tileY)) {
					continue;
				}
				if ((GameMap.tileFlags[candidate.tileY][candidate.tileX] & 0x40) == 0) {
					continue;
				}
				player.owner = candidate;
				break;
			}
		} else if (player.owner.mode != 10 && player.owner.kind == 3 && GameMap.inCone(player.facing, player.posX, player.posY, player.owner.posX, player.owner.posY) && player.distanceSq(player.owner) <= rangeSq) {
			return;
		} else {
			// A lost target is only cleared here; a new one is picked on the next call.
			player.owner = null;
		}
	}

	/**
	 * Sets behavior 1 and mode 1 on all units of kind 3.
	 */
	public static void resetStates() {
		// Objects of kind 3 are cast to Unit, so kind 3 must only be used by Units.
		for (int index = objectCount; --index >= 0; ) {
			GameObject obj = objects[index];
			if (obj.kind != 3) {
				continue;
			}
			Unit unit = (Unit) obj;
			unit.setBehavior(1);
			unit.setMode((byte) 1);
		}
	}

	/**
	 * Same as resetStates().
	 */
	public static void reset() {
		resetStates();
	}

	/**
	 * Starts a wave: sets the wave timer, switches the wave-related objects to their wave modes and
	 * spawns the map's wave entries around the player's cell.
	 */
	public static void spawnWave() {
		// The wave timer is skill 0's property 14 times 1000, stored in stats word 24 where
		// saveGame stores it.
		GameMap.mapStats[24] = SkillHandler.getSkillProperty(0, 14) * 1000;
		SoundManager.play(30);
		for (int index = objectCount; --index >= 0; ) {
			GameObject obj = objects[index];
			switch (obj.typeIndex) {
				case 19:
				case 20:
				case 21:
					obj.setMode((byte) 1);
					// Units of types 19 to 21 that ended in mode 10 keep their behavior.
					if (obj.mode != 10) {
						((Unit) obj).setBehavior(14);
					}
					break;
				case 26:
				case 27:
				case 28:
					obj.setMode((byte) 11);
					break;
				default:
					break;
			}
		}
		int col = GameMap.tileToColumn(player.tileX);
		int row = GameMap.tileToRow(player.tileY);
		int[][] cells = (int[][]) GameMap.mapData[GameMap.activeSlot][8];
		int freeDirections = 0;
		// Only cells whose bits 8-11 equal 1 offer directions; the free ones are the bits set in
		// neither low nibble. Low nibbles 0x1 and 0x2 combine to 0x3, leaving 0xC free.
		if ((cells[row][col] & 0xf00) == 256) {
			freeDirections = ((cells[row][col] & 0xf) >> 0 | (cells[row][col] & 0xf0) >> 4) ^ 0xf;
		}
		int spawnBase = GameConstants.difficultyLevelBonus[player.stats[7]];
		int levelVariance = GameMap.mapStats[7];
		int cellWidth = GameMap.mapStats[8];
		int cellHeight = GameMap.mapStats[9];
		byte[] spawnTable = (byte[]) GameMap.mapData[GameMap.activeSlot][9];
		Unit.initCache();
		if (spawnTable == null) {
			return;
		}
		int entryCount = spawnTable.length / 7;
		for (int entryIdx = 0; entryIdx < entryCount; entryIdx++) {
			int recordBase = entryIdx * 7;
			// Unlike spawnObjects, each wave entry rolls on its own and must carry flag bit 2, so
			// several entries can spawn in one wave.
			if (GameMap.mapStats[3] < spawnTable[recordBase + 1] || GameMap.mapStats[3] > spawnTable[recordBase + 2] || AppUtil.randomBelow(100) > spawnTable[recordBase + 3] || (spawnTable[recordBase + 6] & 2) == 0) {
				continue;
			}
			int spawnCol = col;
			int spawnRow = row;
			// With a free direction, spawns move one cell that way from the player's cell.
			if (freeDirections != 0) {
				int direction = AppUtil.randomSetBit(freeDirections);
				spawnCol += GameMap.dirDx(direction);
				spawnRow += GameMap.dirDy(direction);
			}
			int spawnCount = spawnTable[recordBase + 4];
			spawnLoop:
			while (--spawnCount >= 0) {
				int maxRetries = 9;
				while (--maxRetries >= 0) {
					int tileX = spawnCol * cellWidth - cellWidth / 2 + AppUtil.randomBelow(cellWidth);
					int tileY = spawnRow * cellHeight - cellHeight / 2 + AppUtil.randomBelow(cellHeight);
					int level = spawnTable[recordBase + 5] + AppUtil.randomBelow(2 * levelVariance + 1) - levelVariance + spawnBase;
					if (GameMap.isTileLocked(tileX, tileY)) {
						continue;
					}
					// The spot must be clear of visible objects with a 0x60 bit within one tile
					// each way.
					if (queryObjects(96, GameMap.tileToPixel(tileX - 1), GameMap.tileToPixelCoord(tileY - 1), GameMap.tileToPixel(tileX + 1), GameMap.tileToPixelCoord(tileY + 1)).size() != 0) {
						continue;
					}
					// Wave spawns get no save id.
					GameObject obj = createObject(-1, spawnTable[recordBase + 0], level);
					obj.setTile(tileX, tileY);
					addObject(obj);
					switch (obj.kind) {
						case 3: {
							Unit unit = (Unit) obj;
							unit.updateState();
							unit.setBehavior(6);
							int sound = getModelValue(unit.typeIndex, 11);
							if (sound != -1) {
								SoundManager.play(sound);
							}
							// Leaves the retry loop after the first successful placement; a unit
							// is also set to behavior 6 and plays its model's sound field 11 when
							// it has one.
							continue spawnLoop;
						}
						default:
							continue spawnLoop;
					}
				}
			}
		}
	}

	/**
	 * Ends a wave: clears the wave timer and returns the wave-related objects to their normal modes.
	 */
	public static void endWave() {
		// Clearing stats word 24 also means a save made now restarts no wave.
		GameMap.mapStats[24] = 0;
		for (int index = objectCount; --index >= 0; ) {
			GameObject obj = objects[index];
			switch (obj.typeIndex) {
				case 19:
				case 20:
				case 21:
					// Units in mode 10 keep their behavior, as in spawnWave.
					if (obj.mode != 10) {
						((Unit) obj).setBehavior(2);
					}
					break;
				case 26:
				case 27:
				case 28:
					obj.setMode((byte) 1);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Switches objects of types 19-21 to mode 10, clears their flag bit 0 and shows a message.
	 */
	public static void endRound() {
		for (int index = objectCount; --index >= 0; ) {
			GameObject obj = objects[index];
			switch (obj.typeIndex) {
				case 19:
				case 20:
				case 21:
					obj.setMode((byte) 10);
					// Clearing flag bit 0 stops updateView from updating these objects.
					obj.flags &= ~1;
					break;
				default:
					break;
			}
		}
		showMessage(Language.getString(65550));
	}

	/**
	 * Unlocks the doors (kind 9) locked with the given key by clearing their key, and shows the message
	 * with the key's region name.
	 */
	public static void unlockDoors(int key) {
		for (int index = objectCount; --index >= 0; ) {
			GameObject obj = objects[index];
			if (obj.kind != 9) {
				continue;
			}
			// Doors store their key in timer; a timer of 0 no longer matches any key above 0.
			if (obj.timer != key) {
				continue;
			}
			obj.timer = 0;
		}
		Hashtable values = new Hashtable();
		// The message template gets its name placeholder from string 65552 plus the key.
		values.put("name", Language.getString(65552 + key));
		showMessage(Language.expandPlaceholders(Language.getString(65569), values));
		// The map image is cleared, as resetGame also does.
		GameMap.mapImage = null;
	}

	/**
	 * Adds floating text at a world position in a free text box; it rises and fades from startColor to endColor.
	 */
	public static void addFloatingText(String text, int x, int y, int startColor, int endColor) {
		if (messageBoxes == null) {
			messageBoxes = null;
			messageBoxText = null;
		}
		// Uses the free box with the highest index; when all 8 are busy the text is dropped.
		for (int box = messageBoxes.length; --box >= 0; ) {
			int[] boxData = messageBoxes[box];
			if (boxData[2] != -1) {
				continue;
			}
			// Lasts 15 steps of updateMessages and starts 768 units above the given y, two
			// 384-unit tiles.
			boxData[2] = 15;
			boxData[0] = x;
			boxData[1] = y - 768;
			boxData[3] = startColor;
			boxData[4] = endColor;
			// Text is wrapped to two thirds of the screen width in font 0.
			messageBoxText[box] = Language.wrapText(text, Gfx.getFont(0), Gfx.screenWidth * 2 / 3);
			break;
		}
	}

	/**
	 * Shows a message in font 0 with the given mode.
	 */
	public static void showMessage(String text, int mode) {
		// Uses font 0.
		showMessageAt(text, mode, 0);
	}

	/**
	 * Shows a message with mode -1 (slides in from the bottom).
	 */
	public static void showMessage(String text) {
		showMessage(text, -1);
	}

	public static void showMessageAt(String text, int mode, int font) {
		// Wraps to the screen width less 20; text that wraps to no lines shows no message.
		messageLines = Language.wrapText(text, Gfx.getFont(font), Gfx.screenWidth - 20);
		if (messageLines.length == 0) {
			messageLines = null;
			return;
		}
		// Negative modes start just below the screen and slide up; others appear at rest, lines +
		// 1 font heights above the bottom, so 3 lines of height 12 on a 320 screen sit at 272.
		if (mode < 0) {
			messageY = Gfx.screenHeight;
		} else {
			messageY = Gfx.screenHeight - (messageLines.length + 1) * Gfx.getFontHeight(0);
		}
		messageTimer = 2000;
		messageMode = mode;
	}

	/**
	 * Changing the mode mid-display switches between the slide and static paths of updateMessages
	 * and the step used by tickMessage.
	 */
	public static void setMessageMode(int mode) {
		messageMode = mode;
	}

	/**
	 * @return The array of wrapped message lines currently displayed.
	 */
	public static String[] getMessageLines() {
		return messageLines;
	}

	/**
	 * Clears the current message.
	 */
	public static void clearMessage() {
		messageLines = null;
	}

	/**
	 * Updates message display timers and scrolling for all active messages.
	 */
	public static void updateMessages() {
		if (messageBoxes != null) {
			// Each busy box rises 16 units per update; a box set to 15 is freed on its 16th
			// update, 256 units higher.
			for (int box = messageBoxes.length; --box >= 0; ) {
				int[] boxData = messageBoxes[box];
				if (boxData[2] < 0) {
					continue;
				}
				boxData[1] -= 16;
				if (--boxData[2] >= 0) {
					continue;
				}
				messageBoxText[box] = null;
			}
		}
		if (messageLines == null) {
			return;
		}
		// Sliding messages rise one pixel per update until they reach rest, then vanish 21 updates
		// later as the timer passes from 2000 below 0.
		if (messageMode < 0) {
			int targetY = Gfx.screenHeight - (messageLines.length + 1) * Gfx.getFontHeight(0);
			if (messageY > targetY) {
				--messageY;
				return;
			}
			messageY = targetY;
			if ((messageTimer -= 100) < 0) {
				messageLines = null;
				return;
			}
			return;
		}
		// Other messages stay for 21 updates, then slide down one pixel per update until past the
		// bottom edge.
		if ((messageTimer -= 100) >= 0) {
			return;
		}
		if (messageY < Gfx.screenHeight + 1) {
			++messageY;
			return;
		}
		messageLines = null;
	}

	/**
	 * Advances the message display timer (returns true if message dismissed).
	 */
	public static final boolean tickMessage() {
		// Mode 0 leaves the timer alone. A negative mode runs the timer down to 0 and then sets
		// mode 0; a positive mode runs it up, and mode 2 from 1000 dismisses after 6 calls when it
		// reaches 2200.
		if (messageLines != null && messageMode != 0) {
			messageTimer += 100 * messageMode;
			if (messageTimer < 0) {
				messageTimer = 0;
				messageMode = 0;
			} else if (messageTimer > 2000) {
				messageLines = null;
				return true;
			}
		}
		return false;
	}

	/**
	 * Draws the HUD: floating text boxes, stamina, quick skill, health, timed effects and messages.
	 */
	public static final void drawHud(Graphics g) {
		// Busy boxes are drawn with color blended between the two colors by remaining steps out of
		// 15, lines stacked upward from the box position.
		for (int box = messageBoxes.length; --box >= 0; ) {
			int[] boxData = messageBoxes[box];
			int remaining = boxData[2];
			if (remaining == -1) {
				continue;
			}
			int color = boxData[3];
			int endColor = boxData[4];
			if (color != endColor) {
				color = Gfx.blendColorScaled(endColor, color, remaining, 15);
			}
			g.setColor(color);
			int x = GameMap.toScreenX(boxData[0]);
			int y = GameMap.toScreenY(boxData[1]);
			String[] lines = messageBoxText[box];
			int line = lines.length;
			while (--line >= 0) {
				Gfx.drawText(g, x, y, lines[line], 0, 17, 1, color, endColor);
				y -= Gfx.getFontHeight(0);
			}
		}
		Gfx.drawSpriteAligned(g, 0, 0, 176, 16912);
		Gfx.drawSpriteAligned(g, 0, 0, 177, 16925);
		// Stamina in tenths, at least 2; 50 of 100 gives 5 and moves the base frame back twice
		// from 16923.
		int staminaLevel = Math.max(2, 10 * Unit.stamina / Unit.maxStamina);
		int staminaFrame = 16923;
		if (staminaLevel >= 3) {
			staminaFrame -= 2;
		}
		if (staminaLevel >= 6) {
			staminaFrame -= 2;
		}
		// The added term alternates 0 and 1 with a period set by the level: at level 5, frameCount
		// / 100 mod 10 gives 0 for 0-4 and 1 for 5-9.
		Gfx.drawSpriteAligned(g, 0, 0, 176, staminaFrame + HG.frameCount / 100 % (staminaLevel * 2) / staminaLevel);
		Gfx.drawSpriteAligned(g, Gfx.screenWidth, 0, 176, 16913);
		// Skill icons appear only when the last command was 3.
		int skill = Unit.lastCommand == 3 ? Unit.quickSlotB : -1;
		int iconFrame = -1;
		int chargeFrame = -1;
		int extraFrame = -1;
		if (skill != -1) {
			int chargeType = SkillData.getWeaponProperty(skill, 11);
			switch (skill) {
				case 0:
					iconFrame = 16926;
					break;
				case 1:
					iconFrame = 16931;
					break;
				case 2:
					iconFrame = 16927;
					chargeFrame = 16934;
					extraFrame = 16938;
					break;
				case 3:
					iconFrame = 16929;
					chargeFrame = 16936;
					extraFrame = 16940;
					break;
				case 4:
					iconFrame = 16930;
					chargeFrame = 16936;
					extraFrame = 16940;
					break;
				case 5:
					iconFrame = 16932;
					break;
				case 6:
					iconFrame = 16928;
					chargeFrame = 16935;
					extraFrame = 16939;
					break;
				case 7:
					iconFrame = 16933;
					chargeFrame = 16937;
					extraFrame = 16941;
					break;
				default:
					break;
			}
			if (iconFrame != -1) {
				Gfx.drawSpriteAligned(g, Gfx.screenWidth, 0, 178, iconFrame);
			}
			// Charge type 0 shows no counter; any other type shows the charge count, and types
			// other than 1 also show the extra counter when the skill has an extra frame.
			if (chargeType != 0) {
				Gfx.drawSpriteAligned(g, Gfx.screenWidth, 0, 176, 16914);
				if (chargeFrame != -1) {
					Gfx.drawSpriteAligned(g, Gfx.screenWidth, 0, 178, chargeFrame);
				}
				if (chargeType == 1) {
					Gfx.drawNumber(g, Gfx.screenWidth - 13, 66, Unit.charges[skill], 10, 180);
				} else {
					Gfx.drawNumber(g, Gfx.screenWidth - 13, 66, Unit.charges[skill], 10, 180);
					if (extraFrame != -1) {
						Gfx.drawSpriteAligned(g, Gfx.screenWidth, 0, 176, 16915);
						Gfx.drawSpriteAligned(g, Gfx.screenWidth, 0, 178, extraFrame);
						Gfx.drawNumber(g, Gfx.screenWidth - 20, 82, Unit.extraCharges[skill], 10, 180);
					}
				}
			}
		}
		// The bar appears for weapons with property 11 above 1 once charges run out or a combo is
		// active.
		if (Unit.quickSlotB != -1 && Unit.lastCommand == 3 && SkillData.getWeaponProperty(Unit.quickSlotB, 11) > 1 && (Unit.charges[Unit.quickSlotB] == 0 || Unit.comboActive)) {
			Gfx.drawSpriteAligned(g, Gfx.screenWidth / 2, Gfx.screenHeight + 0, 179, 16954);
			if (Unit.comboActive) {
				int barHeight = Gfx.getTransformValue(16955, 1);
				// The clip height shrinks as castTimer grows toward weapon property 12, so less of
				// the bar shows.
				int used = barHeight * player.castTimer / SkillData.getWeaponProperty(Unit.quickSlotB, 12);
				g.setClip(Gfx.getTransformValue(16955, 4) + Gfx.screenWidth / 2, Gfx.getTransformValue(16955, 5) + Gfx.screenHeight + 0, Gfx.getTransformValue(16955, 0), barHeight - used);
				Gfx.drawSpriteAligned(g, Gfx.screenWidth / 2, Gfx.screenHeight + 0, 179, 16955);
				Gfx.resetClip(g);
			}
		}
		if (player.health > 0) {
			// Bar width is 25 pixels scaled by health, minus 1: 30 of 60 gives 11.
			int barWidth = 25 * player.health / player.maxHealth - 1;
			int segmentWidth = Gfx.getTransformWidth(176, 16916);
			Gfx.drawSpriteAligned(g, 33, 43, 176, 16916);
			g.setClip(33, 43, barWidth, Gfx.getTransformHeight(176, 16916));
			int segmentX = 34;
			// Segment sprites are tiled across the bar under a clip, then the end cap is drawn at
			// the bar's right edge.
			for (int drawn = 0; drawn < barWidth; drawn += segmentWidth) {
				Gfx.drawSpriteAligned(g, segmentX, 43, 176, 16917);
				segmentX += segmentWidth;
			}
			Gfx.resetClip(g);
			Gfx.drawSpriteAligned(g, 33 + barWidth, 43, 176, 16918);
		}
		// A timed effect in state 0 takes the slot where the selected item's icon would go.
		if (player.timedEffects != null && player.timedEffects[0] == 0) {
			short[] effect = player.timedEffects;
			short remaining = effect[2];
			int spriteSet = 178;
			int frame = 0;
			int clipFrame = 0;
			// Blinks when the remaining time is low.
			if (remaining > 10000 || (HG.frameCount >> 10 & 1) == 0) {
				switch (effect[1]) {
					case 0:
						frame = 16948;
						clipFrame = 16949;
						break;
					case 1:
						frame = 16944;
						clipFrame = 16945;
						break;
					case 2:
						frame = 16946;
						clipFrame = 16947;
						break;
					case 3:
						frame = 16952;
						clipFrame = 16953;
						break;
					case 4:
						frame = 16950;
						clipFrame = 16951;
						break;
					default:
						break;
				}
				Gfx.drawSpriteAligned(g, Gfx.screenWidth, 0, spriteSet, frame);
				int barHeight = Gfx.getTransformValue(clipFrame, 1);
				// The clip height shrinks as remaining falls relative to effect[3].
				int used = barHeight * remaining / effect[3];
				g.setClip(Gfx.getTransformValue(clipFrame, 4) + Gfx.screenWidth, Gfx.getTransformValue(clipFrame, 5), Gfx.getTransformValue(clipFrame, 0), barHeight - used);
				Gfx.drawSpriteAligned(g, Gfx.screenWidth, 0, spriteSet, clipFrame);
				Gfx.resetClip(g);
			}
		} else if (MenuGrid.selectedItem != null && MenuGrid.selectedItem.count > 0 && MenuGrid.selectedItem.values[4] != -1) {
			// Item icons pack the sprite set in the low 16 bits and the frame in the high 16.
			int spriteSet = MenuGrid.selectedItem.values[4] & 0xffff;
			int frame = MenuGrid.selectedItem.values[4] >> 16 & 0xffff;
			Gfx.drawSpriteAligned(g, Gfx.screenWidth, 0, spriteSet, frame);
		}
		if (messageLines != null) {
			int line = 0;
			int lineHeight = Gfx.getFontHeight(0);
			int y = messageY;
			// Lines are drawn until they run out or the next line would start below the screen.
			do {
				Gfx.drawText(g, Gfx.screenWidth / 2, y, messageLines[line], 0, 17, 1, 16777215, 0);
				line++;
			} while (line < messageLines.length && (y += lineHeight) < Gfx.screenHeight);
		}
		// The button and item sprite appear only when no other screen is on the stack.
		if (HG.peekScreen() == null) {
			Gfx.drawSpriteAligned(g, Gfx.screenWidth - 0 - Gfx.getSpriteWidth(160), Gfx.screenHeight + 0, 160, 2);
			if (MenuGrid.selectedItem != null && MenuGrid.selectedItem.count > 0 && MenuGrid.selectedItem.values[5] != -1) {
				int spriteSet = MenuGrid.selectedItem.values[5] & 0xffff;
				int frame = MenuGrid.selectedItem.values[5] >> 16 & 0xffff;
				Gfx.drawSpriteFrame(g, 0, Gfx.screenHeight + 0, spriteSet, frame, 36);
			}
		}
	}

	/**
	 * Draws the current message centered on a cleared screen, fading in as its timer runs.
	 */
	public static void drawMessage(Graphics g) {
		int lineHeight = Gfx.getFontHeight(0);
		// Centers the block: lines after the first add one font height each.
		int textHeight = (messageLines.length - 1) * lineHeight;
		int y = (Gfx.screenHeight - textHeight) / 2;
		Gfx.fillBackground(g, 0);
		// Blend weight is how far the timer has fallen from 2000, out of 2000.
		int elapsed = 2000 - messageTimer;
		int textColor = Gfx.blendColorScaled(0, 16777215, elapsed, 2000);
		int outlineColor = Gfx.blendColorScaled(0, 8421504, elapsed, 2000);
		for (int line = 0; line < messageLines.length; line++) {
			Gfx.drawText(g, Gfx.screenWidth / 2, y, messageLines[line], 0, 3, 1, textColor, outlineColor);
			y += lineHeight;
		}
	}

	/**
	 * Counts down the delay and, when it runs out, picks a new delay of 10000 to 30000 and plays a
	 * random sound enabled in the map's sound bits.
	 */
	public static void tickAmbientSound() {
		// Each call subtracts 100; the new delay is 10 to 30 thousand, as randomRange(10, 30)
		// returns times 1000.
		if ((ambientSoundDelay -= 100) <= 0) {
			ambientSoundDelay = AppUtil.randomRange(10, 30);
			ambientSoundDelay *= 1000;
			Vector sounds = new Vector();
			// Candidates are the same map sound bits markUsedResources activates: word 21 gives
			// 0-31, word 20 gives 32-63; with none set nothing plays.
			for (int bit = 0; bit < 32; bit++) {
				if (AppUtil.isBitSet(GameMap.mapStats[21], bit)) {
					sounds.addElement(new Integer(bit));
				}
				if (AppUtil.isBitSet(GameMap.mapStats[20], bit)) {
					sounds.addElement(new Integer(bit + 32));
				}
			}
			if (sounds.size() > 0) {
				SoundManager.play(((Integer) sounds.elementAt(AppUtil.randomRange(0, sounds.size() - 1))).intValue());
			}
			return;
		}
	}
}
