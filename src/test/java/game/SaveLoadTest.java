package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.FileRecordStoreManager;

import unnamed.AppUtil;
import unnamed.GameData;
import unnamed.GameObject;
import unnamed.Language;
import unnamed.MenuGrid;
import unnamed.SaveState;
import unnamed.ScriptRuntime;
import unnamed.Unit;

public class SaveLoadTest {
	/** Menu 41 (right soft key), its save item, then back to the game. */
	static void saveFromMenu41() throws Exception {
		Emu.press(-7);
		Emu.waitForMenu(41);
		Emu.press(-2);   // resume -> save
		Emu.press(-5);
		Emu.waitFor("the game screen", () -> !HG.hasScreen());
		Emu.onGame(() -> assertEquals("已保存", GameData.getMessageLines()[0]));
	}

	/** Load menu 42 from main menu 38 as its "continue" item does; returns the slots in menu order. */
	static int[] loadMenuSlots() throws Exception {
		Emu.onGame(() -> HG.handleCommand(12, 0));
		Emu.waitForMenu(38);
		Emu.onGame(() -> HG.handleCommand(0x402A, 0));
		Emu.waitForMenu(42);
		// Column 5 of an item is its slot. Only items 0 and 1 are read, so the menu must list at
		// least two saves.
		return Emu.onGame(() -> new int[] { HG.peekScreen().getItem(0)[5], HG.peekScreen().getItem(1)[5] });
	}

	/** The object of definition def (/do) in the world, or null (on the game's thread). */
	static GameObject of(int def) {
		// Objects are matched by their definition data, because a dead object leaves the list and
		// the load builds new objects.
		for (int i = 0; i < GameData.objectCount; i++)
			if (GameData.objects[i].data == GameData.objectData[def]) return GameData.objects[i];
		return null;
	}

	/** The mode of the door at (14,12), or -1 where an open door has left the map (on the game's thread). */
	static int doorMode() {
		GameObject door = StoryTest.at(14, 12);
		return door == null ? -1 : door.mode;
	}

	static String label(int item) throws Exception {
		return Emu.onGame(() -> String.join("", HG.peekScreen().getItemStrings(item)));
	}

	@Test
	public void aSaveFromMenu41LoadsBackThePlayerAndTheMap() throws Exception {
		StoryTest.newStory();
		final Unit p = Emu.onGame(() -> GameData.player);
		final GameObject enemy = Emu.onGame(() -> StoryTest.at(11, 16));
		// The index of the definition survives a load, where the object reference does not.
		final int enemyDef = Emu.onGame(() -> java.util.Arrays.asList(GameData.objectData).indexOf(enemy.data));
		Emu.onGame(() -> p.setTile(7, 4));
		Emu.hold(-2, 6);     // onto the pistol scroll at (7,5)
		final int potions = Emu.onGame(() -> {
			p.setTile(3, 12);
			return StoryTest.count(0);
		});
		Emu.press(-2);       // the chest at (3,13)
		Emu.press(-5);
		Emu.waitFor("the potion", () -> StoryTest.count(0) == potions + 1);
		Emu.onGame(() -> p.setTile(5, 17));
		Emu.hold(-2, 6);     // onto the key at (5,18)
		final GameObject chest = Emu.onGame(() -> StoryTest.at(3, 13)), door = Emu.onGame(() -> StoryTest.at(14, 12));
		Emu.onGame(() -> p.setTile(13, 12));
		Emu.press(-4);
		Emu.press(-5);       // opens the door
		Emu.waitFor("the door open", () -> door.mode != 24);
		Emu.onGame(() -> ((Unit) enemy).die());
		Emu.waitFor("the enemy dead", () -> of(enemyDef) == null);
		final int[] kept = Emu.onGame(() -> {
			p.health = p.maxHealth;   // full, so it does not grow before the save (a new game starts at 6)
			p.setSkillLevel(2, 1);
			p.setStateForTarget((byte) 3, 1);   // pistol
			Unit.charges[1] = 4;
			MenuGrid.selectedItem = (SaveState) p.items.elementAt(0);
			ScriptRuntime.setFlag(20, true);
			p.setTile(10, 12);
			// Order: 0 chest mode, 1 health, 2 item count, 3 learned mask, 4 and 5 position, 6
			// selected item id, 7 door mode.
			return new int[] { chest.mode, p.health, p.items.size(), p.learnedMask, p.posX, p.posY, MenuGrid.selectedItem.itemId, doorMode() };
		});
		saveFromMenu41();

		Thread.sleep(20);    // a later save time
		StoryTest.newStory();   // the world as new, and a newer autosave
		Emu.onGame(() -> assertEquals(24, StoryTest.at(14, 12).mode));
		// The new story's autosave is slot 5 and the menu save is slot 4. The sleep keeps their
		// save times apart, so their order is fixed.
		int[] slots = loadMenuSlots();
		assertEquals(5, slots[0]);   // newest first
		assertEquals(4, slots[1]);
		// An hours and minutes time, then the map's name.
		assertTrue(label(1), label(1).matches("\\d{1,2}:\\d\\d - 训练诊所"));
		// Down, then fire, loads the older save in slot 4.
		Emu.press(-2);
		Emu.press(-5);
		Emu.waitFor("the saved game", () -> !HG.hasScreen() && GameData.player != null && GameData.player.posX == kept[4] && GameData.player.posY == kept[5]);

		Emu.onGame(() -> {
			Unit q = GameData.player;
			assertEquals(kept[1], q.health);
			assertEquals(1, q.getSkillLevel(2));
			assertEquals(kept[3], q.learnedMask);
			assertEquals(3, Unit.lastCommand);
			assertEquals(1, Unit.quickSlotB);
			assertEquals(4, Unit.charges[1]);
			assertEquals(kept[2], q.items.size());
			// Item 1 is the key picked up at (5,18).
			assertEquals(1, StoryTest.count(1));
			assertEquals(kept[6], MenuGrid.selectedItem.itemId);
			assertTrue(ScriptRuntime.isFlagSet(20));
			assertEquals(kept[0], StoryTest.at(3, 13).mode);
			assertEquals(kept[7], doorMode());
			assertNull(of(enemyDef));
			// The scroll at (7,5) was picked up, so the load must not bring it back.
			assertNull(StoryTest.at(7, 5));
		});
	}

	@Test
	public void menu41ShowsTheStatsPageAndSaveAndQuitSavesToSlot4() throws Exception {
		StoryTest.newStory();
		Emu.onGame(() -> GameData.player.setSkillLevel(0, 2));
		Emu.press(-7);
		Emu.waitForMenu(41);
		Emu.onGame(() -> HG.handleCommand(0x402F, 0));   // statistics
		Emu.waitForMenu(47);
		String[] lines = Emu.onGame(() -> HG.peekScreen().getItemStrings(0));
		assertEquals(7, lines.length);
		assertEquals("力量: 良好", lines[0]);
		assertEquals("体质: 差", lines[1]);
		Emu.press(-7);
		Emu.waitForMenu(41);
		Emu.onGame(() -> HG.handleCommand(11, 0));       // main menu: asks first
		Emu.waitFor("the quit question", () -> HG.peekScreen().style == 3 && HG.peekScreen().getItem(0)[3] == 37);
		// Deleted first, so the check below proves that this command wrote slot 4.
		Emu.onGame(() -> AppUtil.deleteRecordStore(4));
		Emu.press(-6);                 // save and quit (command 10)
		Emu.waitForMenu(38);
		Emu.onGame(() -> assertTrue(AppUtil.recordStoreExists(4)));
	}

	/** The emulator's file record store (--rms file) on dir, as a new run of the emulator opens it. */
	static void fileStore(final File dir) {
		// The suite folder is overridden to dir, so a second manager on the same dir reads what
		// the first one wrote.
		FileRecordStoreManager store = new FileRecordStoreManager() { protected File getSuiteFolder() { return dir; } };
		store.init(MIDletBridge.getMicroEmulator());
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
	}

	@Test
	public void aSaveInTheFileStoreLoadsInTheNextRun() throws Exception {
		File dir = new File("target/rms-saveload");
		dir.mkdirs();
		// Emptied so that the slot 4 file found later can only come from this run.
		for (File f : dir.listFiles()) f.delete();
		Emu.midlet();
		Emu.onGame(() -> fileStore(dir));
		StoryTest.newStory();
		final int[] at = Emu.onGame(() -> {
			GameData.player.setTile(6, 8);
			return new int[] { GameData.player.posX, GameData.player.posY };
		});
		saveFromMenu41();
		Emu.onGame(() -> HG.handleCommand(12, 0));
		Emu.waitForMenu(38);
		// The file store keeps one file per record store. Slot 4 is the menu save.
		assertTrue(new File(dir, "crazyhospital4.rs").exists());

		Emu.onGame(() -> {
			fileStore(dir);                                    // the next run: the store read from disk,
			Language.setGroupLoaded(6, false);                 // and only the texts loaded at start-up
			Language.loadAllGroups();
			HG.handleCommand(0x402A, 0);
		});
		Emu.waitForMenu(42);
		assertEquals(4, (int) Emu.onGame(() -> HG.peekScreen().getItem(0)[5]));
		assertTrue(label(0), label(0).endsWith(" - 训练诊所"));
		Emu.press(-5);
		Emu.waitFor("the saved game", () -> !HG.hasScreen() && GameData.player.posX == at[0] && GameData.player.posY == at[1]);
	}
}
