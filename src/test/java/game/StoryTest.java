package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Container;
import unnamed.GameData;
import unnamed.GameMap;
import unnamed.GameObject;
import unnamed.ItemTable;
import unnamed.SaveState;
import unnamed.ScriptRuntime;

public class StoryTest {
	/** Story mode from main menu 38 (fire on its first item); confirms the dialog when a save exists. Waits for the player at the start (5,5). */
	static void newStory() throws Exception {
		if (Emu.midlet == null) Emu.start(false);
		else if (Emu.onGame(Emu::topMenu) != 38) { Emu.onGame(() -> HG.handleCommand(12, 0)); Emu.waitForMenu(38); }
		Emu.press(-5);
		Emu.waitFor("map 0", () -> isStartMessage() || isDialog27());
		// Dialog 27 appears only when a save exists. -6 confirms it.
		if (Emu.onGame(StoryTest::isDialog27)) {
			Emu.press(-6);
			Emu.waitFor("map 0", () -> isStartMessage());
		}
		Emu.onGame(() -> {
			assertEquals(5, GameData.player.tileX);
			assertEquals(5, GameData.player.tileY);
		});
		Emu.press(-5);   // closes the map start message
		Emu.waitFor("the game screen", () -> !HG.hasScreen());
	}

	static boolean isStartMessage() {
		// The item count check guards the read of item 1. The start message's text is 6<<16|0
		// (393216).
		return HG.hasScreen() && HG.peekScreen().getItemCount() > 1 && HG.peekScreen().getItem(1)[3] == (6 << 16 | 0);
	}

	static boolean isDialog27() {
		return HG.hasScreen() && HG.peekScreen().getItem(0)[3] == 27;
	}

	/** The object at tile (x,y) other than the player, or null (on the game's thread). */
	static GameObject at(int x, int y) {
		for (int i = 0; i < GameData.objectCount; i++) {
			GameObject o = GameData.objects[i];
			// The player is skipped, because it may stand on the same tile.
			if (o != GameData.player && o.tileX == x && o.tileY == y) return o;
		}
		return null;
	}

	/** How many of the item the player holds (on the game's thread). */
	static int count(int item) {
		int n = 0;
		for (int i = 0; i < GameData.player.items.size(); i++)
			if (((SaveState) GameData.player.items.elementAt(i)).itemId == item) n += ((SaveState) GameData.player.items.elementAt(i)).count;
		return n;
	}

	@Test
	public void newGameAsksFirstWhenASaveExistsAndStartsOnMap0() throws Exception {
		newStory();
		Emu.onGame(() -> assertTrue(ScriptRuntime.isFlagSet(0)));
		Emu.onGame(() -> HG.handleCommand(12, 0));
		Emu.waitForMenu(38);
		Emu.press(-5);
		Emu.waitFor("dialog 27", () -> isDialog27());
		Emu.press(-7);   // no: back to the main menu
		Emu.waitForMenu(38);
		Emu.press(-5);
		Emu.waitFor("dialog 27", () -> isDialog27());
		Emu.press(-6);
		Emu.waitFor("map 0", () -> isStartMessage());
		Emu.onGame(() -> {
			assertEquals(5, GameData.player.tileX);
			assertTrue(ScriptRuntime.isFlagSet(0));
		});
	}

	@Test
	public void walkingMovesThePlayerAndAWallStopsIt() throws Exception {
		newStory();
		// 30 frames of right from (5,5) stop at x 7, because (8,5) blocks.
		Emu.hold(-4, 30);
		Emu.onGame(() -> {
			assertEquals(7, GameData.player.tileX);
			assertEquals(5, GameData.player.tileY);
		});
	}

	@Test
	public void theFogOpensWhenTheWalkReachesTheCellBehindADoor() throws Exception {
		newStory();
		Emu.onGame(() -> {
			GameData.player.setTile(7, 24);
			// Visibility is set for the new tile, so that only the walk can open the fog behind
			// the door.
			GameMap.updateVisibility(7, 24);
		});
		Emu.press(-4);
		Emu.press(-5);   // opens the door at (8,24)
		Emu.hold(-4, 10);
		Emu.onGame(() -> {
			assertTrue(GameData.player.tileX > 9);
			// Bit 0x40 of a tile's flags is set once the fog has opened there.
			assertTrue((GameMap.tileFlags[24][GameData.player.tileX] & 0x40) != 0);
		});
	}

	@Test
	public void autoTargetingTakesTheEnemyThatIsTheLastObjectInView() throws Exception {
		newStory();
		final GameObject enemy = Emu.onGame(() -> {
			GameObject e = at(11, 16);
			GameData.player.addItem(ItemTable.createItem(17));   // the fist: a weapon that targets
			e.setTile(13, 20);
			GameData.player.setTile(13, 15);   // facing it, with the camera so far right that no other object below is in view
			GameData.player.setFacing((byte) 2);
			GameMap.updateVisibility(13, 15);
			return e;
		});
		Emu.waitFor("the enemy come up to the player", () -> enemy.tileX == 13 && enemy.tileY == 16);
		Emu.onGame(() -> {
			// The enemy must be the last object in view, and it must be the player's owner.
			assertTrue(GameData.objects[GameData.lastVisible] == enemy);
			assertTrue(GameData.player.owner == enemy);
		});
	}

	@Test
	public void theAnswerOfTheNpcQuestionReachesItsScript() throws Exception {
		newStory();
		final GameObject npc = Emu.onGame(() -> at(4, 7));
		Emu.onGame(() -> GameData.player.setTile(5, 7));
		Emu.press(-3);   // face the NPC at (4,7)
		Emu.press(-5);
		Emu.waitFor("greeting", () -> HG.hasScreen());
		Emu.press(-5);
		// 6<<16|10 is the question's text.
		Emu.waitFor("question", () -> HG.hasScreen() && HG.peekScreen().getItem(1)[3] == (6 << 16 | 10));
		Emu.press(-7);   // no: the NPC walks to (4,5)
		Emu.waitFor("NPC at (4,5)", () -> npc.tileX == 4 && npc.tileY == 5);
	}

	@Test
	public void theChestLootGoesIntoTheInventory() throws Exception {
		newStory();
		final int potions = Emu.onGame(() -> {
			GameData.player.setTile(3, 12);
			return count(0);
		});
		Emu.press(-2);   // face the chest at (3,13)
		Emu.press(-5);
		Emu.waitFor("potion", () -> count(0) == potions + 1);
	}

	@Test
	public void aChestKeepsTheLootThatAFullInventoryCannotTake() throws Exception {
		newStory();
		final GameObject chest = Emu.onGame(() -> {
			while (GameData.player.items.size() < 100) GameData.player.addItem(ItemTable.createItem(1));   // keys fill it
			GameData.player.setTile(3, 12);
			assertEquals(0, count(0));
			return at(3, 13);
		});
		Emu.press(-2);   // face the chest at (3,13)
		Emu.press(-5);
		Emu.onGame(() -> {
			// With 100 items the potion stays behind, and the chest keeps one loot entry.
			assertEquals(0, count(0));
			assertEquals(1, ((Container) chest).getLoot().size());
			GameData.player.items.removeElementAt(0);   // a slot free
		});
		// Fire on the chest again now takes the potion.
		Emu.press(-5);
		Emu.waitFor("potion", () -> count(0) == 1);
	}

	@Test
	public void theDoorOpensOnlyWithItsKey() throws Exception {
		newStory();
		final GameObject door = Emu.onGame(() -> {
			GameData.player.setTile(13, 12);
			return at(14, 12);
		});
		Emu.press(-4);
		Emu.press(-5);
		Emu.onGame(() -> {
			assertEquals(0, count(1));
			// Mode 24 is the shut door, unchanged without the key.
			assertEquals(24, door.mode);
			GameData.player.setTile(5, 17);
		});
		Emu.hold(-2, 6);   // onto the key at (5,18)
		Emu.onGame(() -> {
			assertEquals(1, count(1));
			GameData.player.setTile(13, 12);
		});
		Emu.press(-4);
		Emu.press(-5);
		// Eight frames of right that get past x 14 prove the door opened.
		Emu.hold(-4, 8);
		Emu.onGame(() -> assertTrue(GameData.player.tileX > 14));
	}
}
