package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Display;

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
	/** A new story game, from wherever the game is. */
	static void story() throws Exception {
		if (Emu.midlet != null && Emu.topMenu() != 38) { HG.handleCommand(12, 0); Emu.waitForMenu(38); }
		StoryTest.newStory();
	}

	/** Menu 41 (right soft key), its save item, then back to the game. */
	static void saveFromMenu41() throws Exception {
		Emu.press(-7);
		Emu.waitForMenu(41);
		Emu.press(-2);   // resume -> save
		Emu.press(-5);
		Emu.waitFor("the game screen", () -> !HG.hasScreen());
		assertEquals("已保存", GameData.getMessageLines()[0]);
	}

	/** Load menu 42 from main menu 38 as its "continue" item does; returns the slots in menu order. */
	static int[] loadMenuSlots() throws Exception {
		HG.handleCommand(12, 0);
		Emu.waitForMenu(38);
		HG.handleCommand(0x402A, 0);
		Emu.waitForMenu(42);
		return new int[] { HG.peekScreen().getItem(0)[5], HG.peekScreen().getItem(1)[5] };
	}

	/** The object of definition def (/do) in the world, or null. */
	static GameObject of(int def) {
		for (int i = 0; i < GameData.objectCount; i++)
			if (GameData.objects[i].data == GameData.objectData[def]) return GameData.objects[i];
		return null;
	}

	static String label(int item) {
		return String.join("", HG.peekScreen().getItemStrings(item));
	}

	@Test
	public void aSaveFromMenu41LoadsBackThePlayerAndTheMap() throws Exception {
		story();
		final Unit p = GameData.player;
		final GameObject enemy = StoryTest.at(11, 16);
		final int enemyDef = java.util.Arrays.asList(GameData.objectData).indexOf(enemy.data);
		p.setTile(7, 4);
		Emu.hold(-2, 600);   // onto the pistol scroll at (7,5)
		p.setTile(3, 12);
		Emu.press(-2);       // the chest at (3,13)
		Emu.press(-5);
		p.setTile(5, 17);
		Emu.hold(-2, 600);   // onto the key at (5,18)
		final GameObject chest = StoryTest.at(3, 13), door = StoryTest.at(14, 12);
		p.setTile(13, 12);
		Emu.press(-4);
		Emu.press(-5);       // opens the door
		Emu.waitFor("the door open", () -> door.mode != 24);
		Display.getDisplay(HG.instance).callSerially(() -> ((Unit) enemy).die());
		Emu.waitFor("the enemy dead", () -> of(enemyDef) == null);
		p.health = p.maxHealth;   // full, so it does not grow before the save (a new game starts at 6)
		p.setSkillLevel(2, 1);
		p.setStateForTarget((byte) 3, 1);   // pistol
		Unit.charges[1] = 4;
		MenuGrid.selectedItem = (SaveState) p.effects2.elementAt(0);
		ScriptRuntime.setFlag(20, true);
		p.setTile(10, 12);
		final byte chestMode = chest.mode, doorMode = door.mode;
		final int health = p.health, items = p.effects2.size(), learned = p.learnedMask, x = p.posX, y = p.posY, quickItem = MenuGrid.selectedItem.version;
		saveFromMenu41();

		Thread.sleep(20);
		story();             // the world as new, and a newer autosave
		assertEquals(24, StoryTest.at(14, 12).mode);
		int[] slots = loadMenuSlots();
		assertEquals(5, slots[0]);   // newest first
		assertEquals(4, slots[1]);
		assertTrue(label(1), label(1).matches("\\d{1,2}:\\d\\d - 训练诊所"));
		Emu.press(-2);
		Emu.press(-5);
		Emu.waitFor("the saved game", () -> !HG.hasScreen() && GameData.player != null && GameData.player.posX == x && GameData.player.posY == y);

		Unit q = GameData.player;
		assertEquals(health, q.health);
		assertEquals(1, q.getSkillLevel(2));
		assertEquals(learned, q.learnedMask);
		assertEquals(3, Unit.lastCommand);
		assertEquals(1, Unit.quickSlotB);
		assertEquals(4, Unit.charges[1]);
		assertEquals(items, q.effects2.size());
		assertEquals(1, StoryTest.count(1));
		assertEquals(quickItem, MenuGrid.selectedItem.version);
		assertTrue(ScriptRuntime.isFlagSet(20));
		assertEquals(chestMode, StoryTest.at(3, 13).mode);
		assertEquals(doorMode, StoryTest.at(14, 12).mode);
		assertNull(of(enemyDef));
		assertNull(StoryTest.at(7, 5));
	}

	@Test
	public void menu41ShowsTheStatsPageAndSaveAndQuitSavesToSlot4() throws Exception {
		story();
		GameData.player.setSkillLevel(0, 2);
		Emu.press(-7);
		Emu.waitForMenu(41);
		HG.handleCommand(0x402F, 0);   // statistics
		Emu.waitForMenu(47);
		String[] lines = HG.peekScreen().getItemStrings(0);
		assertEquals(7, lines.length);
		assertEquals("力量: 良好", lines[0]);
		assertEquals("体质: 差", lines[1]);
		Emu.press(-7);
		Emu.waitForMenu(41);
		HG.handleCommand(11, 0);       // main menu: asks first
		Emu.waitFor("the quit question", () -> HG.peekScreen().style == 3 && HG.peekScreen().getItem(0)[3] == 37);
		AppUtil.deleteRecordStore(4);
		Emu.press(-6);                 // save and quit (command 10)
		Emu.waitForMenu(38);
		assertTrue(AppUtil.recordStoreExists(4));
	}

	/** The emulator's file record store (--rms file) on dir, as a new run of the emulator opens it. */
	static void fileStore(final File dir) {
		FileRecordStoreManager store = new FileRecordStoreManager() { protected File getSuiteFolder() { return dir; } };
		store.init(MIDletBridge.getMicroEmulator());
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(store);
	}

	@Test
	public void aSaveInTheFileStoreLoadsInTheNextRun() throws Exception {
		File dir = new File("target/rms-saveload");
		dir.mkdirs();
		for (File f : dir.listFiles()) f.delete();
		Emu.midlet();
		fileStore(dir);
		story();
		GameData.player.setTile(6, 8);
		final int x = GameData.player.posX, y = GameData.player.posY;
		saveFromMenu41();
		HG.handleCommand(12, 0);
		Emu.waitForMenu(38);
		assertTrue(new File(dir, "crazyhospital4.rs").exists());

		fileStore(dir);                                        // the next run: the store read from disk,
		Language.setGroupLoaded(6, false);                     // and only the texts loaded at start-up
		Language.loadAllGroups();
		HG.handleCommand(0x402A, 0);
		Emu.waitForMenu(42);
		assertEquals(4, HG.peekScreen().getItem(0)[5]);
		assertTrue(label(0), label(0).endsWith(" - 训练诊所"));
		Emu.press(-5);
		Emu.waitFor("the saved game", () -> !HG.hasScreen() && GameData.player.posX == x && GameData.player.posY == y);
	}
}
