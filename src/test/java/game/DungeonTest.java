package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AppUtil;
import unnamed.Container;
import unnamed.EqualizerGame;
import unnamed.GameData;
import unnamed.GameFlow;
import unnamed.GameMap;
import unnamed.GameObject;
import unnamed.SaveState;
import unnamed.Unit;

/** Random mode: generated floors, next floor and dungeon, autosave, the station and its hacking game, the watcher. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)   // the first test starts the emulator at its sound question
public class DungeonTest {
	/** Waits until the loading thread has ended (it clears HG's private loader last) on the given floor. */
	static void waitForFloor(final int type, final int level) throws Exception {
		// The private field is read by reflection; its null is the only shown sign that loading
		// ended.
		final java.lang.reflect.Field loader = HG.class.getDeclaredField("loader");
		loader.setAccessible(true);
		// mapStats[1] holds the dungeon type and mapStats[3] the floor level.
		Emu.waitFor("floor " + type + "/" + level, () -> loader.get(null) == null && GameMap.activeSlot == 1 && GameMap.mapStats[1] == type && GameMap.mapStats[3] == level);
	}

	/** The first object of the kind, or null (on the game's thread, as count and keyPlaced). */
	static GameObject find(int kind) {
		for (int i = 0; i < GameData.objectCount; i++) if (GameData.objects[i].kind == kind) return GameData.objects[i];
		return null;
	}

	/** The player fells every enemy (model 3) on the floor (on the game's thread). */
	static void fellEnemies() {
		for (int i = GameData.objectCount; --i >= 0; ) if (GameData.objects[i].kind == 3 && GameData.objects[i].typeIndex == 3) ((Unit) GameData.objects[i]).die();
	}

	static int count(int kind) {
		int n = 0;
		for (int i = 0; i < GameData.objectCount; i++) if (GameData.objects[i].kind == kind) n++;
		return n;
	}

	static boolean keyPlaced(int key) {
		for (int i = 0; i < GameData.objectCount; i++) {
			GameObject o = GameData.objects[i];
			// A station holds a key in timer when flag 0x4000000 is set; a chest holds it as loot
			// field 11.
			if (o.kind == 19 && o.timer == key && (o.flags & 0x4000000) != 0) return true;
			if (o instanceof Container) for (int j = 0; j < ((Container) o).getLoot().size(); j++)
				if (((SaveState) ((Container) o).getLoot().elementAt(j)).values[11] == key) return true;
		}
		return false;
	}

	static byte[] walls() {
		byte[] b = new byte[GameMap.mapRows * GameMap.mapCols];
		// One byte per tile, row by row, keeping only flag bit 8, so two builds of a floor compare
		// as arrays.
		for (int y = 0; y < GameMap.mapRows; y++) for (int x = 0; x < GameMap.mapCols; x++) b[y * GameMap.mapCols + x] = (byte) (GameMap.tileFlags[y][x] & 8);
		return b;
	}

	/** Opens the station's menu 46 and its "unlock" item, the hacking game. */
	static void startHackingGame(final GameObject station) throws Exception {
		Emu.onGame(() -> GameFlow.openObjectMenu(station));
		Emu.waitForMenu(46);
		// Command 23 picks the menu's "unlock" item.
		Emu.onGame(() -> HG.handleCommand(23, 0));
		Emu.waitFor("hacking game", () -> HG.getCurrentScreenId() == 5);
	}

	/** Loads the autosave (slot 5) as the load menu does and waits until its map is built. */
	static void reload() throws Exception {
		final Object old = Emu.onGame(() -> {
			HG.handleCommand(9, 5);
			// The old map array is taken before loading, so the wait ends only when a new one
			// replaces it.
			return GameMap.mapData[1];
		});
		Emu.waitFor("reload", () -> GameMap.mapData[1] != old);
	}

	@Test
	public void floorsExitStationAndHacking() throws Exception {
		Emu.start(false);
		Emu.press(-2);
		Emu.press(-2);
		Emu.press(-5);                                    // main menu: random dungeon
		waitForFloor(0, 0);
		// the entrance room holds the player and the station, the exit room its trigger (script 3, "go deeper?")
		final int seed = Emu.onGame(() -> {
			int[][] grid = (int[][]) GameMap.mapData[1][8];
			int cell = grid[GameMap.tileToRow(GameData.player.tileY)][GameMap.tileToColumn(GameData.player.tileX)];
			assertEquals(0x300, cell & 0xF00);
			assertEquals(0x200000, cell & 0xF00000);
			assertEquals(3, find(5).timer);
			assertEquals(1, count(3));                    // the exit room's watcher only: no monster before a corridor is seen
			return GameMap.mapStats[5];
		});
		// the autosave regenerates the same floor from its seed
		byte[] walls = Emu.onGame(DungeonTest::walls);
		reload();
		waitForFloor(0, 0);
		// The seed in mapStats[5] survives the reload, and with it the wall layout.
		assertEquals(seed, (int) Emu.onGame(() -> GameMap.mapStats[5]));
		assertArrayEquals(walls, Emu.onGame(DungeonTest::walls));

		// station: locked, so the hacking game is offered; a lost game starts an alarm wave of the wave-only entry
		final GameObject station = Emu.onGame(() -> find(19));
		startHackingGame(station);
		final int units = Emu.onGame(() -> {
			// Counted before the lost game, so the wave's units show as an increase.
			int n = count(3);
			EqualizerGame.endGame(2);
			return n;
		});
		Emu.waitFor("back in the game", () -> HG.getCurrentScreenId() == 0);
		Emu.onGame(() -> {
			// mapStats[24] stays above 0 while an alarm wave runs.
			assertTrue(GameMap.mapStats[24] > 0);
			assertTrue(count(3) > units);
			// A lost game leaves the station locked: flag 0x40000000 stays clear.
			assertEquals(0, station.flags & 0x40000000);
			GameData.player.health = GameData.player.maxHealth;
		});
		final boolean[] hit = { false };
		Emu.waitFor("a hit from the wave, then its end", () -> {
			hit[0] |= GameData.player.health < GameData.player.maxHealth;   // its enemies fight
			GameData.player.health = GameData.player.maxHealth;             // no frame's hits fell the player
			if (hit[0]) fellEnemies();                                       // who then fells them as they come
			return hit[0] && GameMap.mapStats[24] == 0;
		});
		// a won game unlocks the station and reopens its menu, where "end round" now works
		startHackingGame(station);
		// -1 ends the hacking game as won.
		Emu.onGame(() -> EqualizerGame.endGame(-1));
		Emu.waitForMenu(46);
		Emu.onGame(() -> {
			assertTrue((station.flags & 0x40000000) != 0);
			// Command 27 is "end round".
			HG.handleCommand(27, 0);
		});
		Emu.waitFor("menu closed", () -> !HG.hasScreen());

		// the exit: next floor, then past the last floor the next dungeon type; each floor autosaves
		Emu.onGame(() -> HG.handleCommand(20, 0));
		waitForFloor(0, 1);
		Emu.onGame(() -> {
			// Record store 5, the autosave slot, exists once a new floor is reached.
			assertTrue(AppUtil.recordStoreExists(5));
			HG.handleCommand(20, 0);
		});
		waitForFloor(1, 0);
		Emu.onGame(() -> {
			assertNotNull(find(5));
			// dungeon 1 has locked regions: every locked door's key lies in a chest or is held by a door station
			for (int i = 0; i < GameData.objectCount; i++) {
				GameObject door = GameData.objects[i];
				// A nonzero timer marks a locked door and names its key.
				if (door.kind == 9 && door.timer != 0) assertTrue("key " + door.timer, keyPlaced(door.timer));
			}
		});
		reload();
		waitForFloor(1, 0);
	}

	/**
	 * Dungeon 2 (from the level list) has cells 6 wide and 3 high: its 6 x 6 entrance room covers two rows of cells, the
	 * player's start in the lower one, and the 6 x 6 room is no candidate for its random rooms of 1 x 1 cells.
	 */
	@Test
	public void roomsOfNonSquareCellsTakeTheirHeightInCells() throws Exception {
		// Runs alone by starting the emulator and a random game, or continues after the first
		// test.
		if (Emu.midlet == null) {
			Emu.start(false);
			Emu.onGame(() -> HG.handleCommand(4, 0));
		}
		Emu.onGame(() -> HG.handleCommand(8195, 2));   // the level list's item for dungeon 2
		waitForFloor(2, 0);
		Emu.onGame(() -> {
			int[][] grid = (int[][]) GameMap.mapData[1][8];
			int row = GameMap.tileToRow(GameData.player.tileY), col = GameMap.tileToColumn(GameData.player.tileX);
			assertEquals(0x300, grid[row][col] & 0xF00);
			// The cell above the start has the same room bits, so the 6 x 6 room spans two rows of
			// cells.
			assertEquals(grid[row][col] & 0xFFF00, grid[row - 1][col] & 0xFFF00);
			assertNull(find(6));
		});
	}

	/** The exit room's watcher (model 19): on sight one alarm wave while it waits in state 14; state 2 after it, off after "end round". */
	@Test
	public void watcherRaisesAWaveThatEnds() throws Exception {
		// Alone, start the emulator; after another test, open the pause menu 41 first.
		if (Emu.midlet == null) Emu.start(false);
		else {                                                   // from the game, its pause menu
			Emu.waitFor("the game", () -> ScriptTest.state() == 0);
			Emu.press(-7);
			Emu.waitForMenu(41);
		}
		final Object old = Emu.onGame(() -> {
			HG.handleCommand(4, 0);                              // a new random game, as the menu's confirmation starts it
			return GameMap.mapData[1];
		});
		Emu.waitFor("new floor", () -> GameMap.mapData[1] != old);
		waitForFloor(0, 0);
		final Unit watcher = Emu.onGame(() -> {
			Unit w = null;
			// Counting down, the last match found is the watcher with the lowest index.
			for (int i = GameData.objectCount; --i >= 0; ) if (GameData.objects[i].typeIndex == 19) w = (Unit) GameData.objects[i];
			// Two tiles west of the watcher, within its sight.
			CombatTest.standAt(w.tileX - 2, w.tileY);
			return w;
		});
		final boolean[] alarm = { false };
		Emu.waitFor("the alarm, then its end", () -> {
			// The alarm counts only while the watcher waits in state 14 during a wave.
			alarm[0] |= watcher.state == 14 && GameMap.mapStats[24] > 0;
			fellEnemies();                                       // the player survives the wave
			return alarm[0] && GameMap.mapStats[24] == 0;
		});
		GameObject station = Emu.onGame(() -> {
			assertEquals(2, watcher.state);
			GameObject entrance = null;                          // the entrance station, with "end round"
			// Flag 0x8000000 marks the entrance station.
			for (int i = GameData.objectCount; --i >= 0; ) if (GameData.objects[i].kind == 19 && (GameData.objects[i].flags & 0x8000000) != 0) entrance = GameData.objects[i];
			return entrance;
		});
		startHackingGame(station);
		Emu.onGame(() -> EqualizerGame.endGame(-1));            // won: the station's "end round" works
		Emu.waitForMenu(46);
		Emu.onGame(() -> {
			HG.handleCommand(27, 0);
			// After "end round" the watcher's mode is 10.
			assertEquals(10, watcher.mode);
		});
	}
}
