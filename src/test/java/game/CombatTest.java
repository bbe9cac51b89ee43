package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Container;
import unnamed.GameData;
import unnamed.GameMap;
import unnamed.ItemTable;
import unnamed.MenuGrid;
import unnamed.SaveState;
import unnamed.Unit;

/** Weapons, items and combat on story map 0 (items 0 potion, 2 pistol scroll, 17 boxing manual; enemy at (11,16)). */
public class CombatTest {
	static Unit enemy;

	/** A new story game, with the start message closed; the enemy is the one at (11,16). */
	static void newStory() throws Exception {
		StoryTest.newStory();
		// The enemy is looked up on the game's thread, on the freshly built story map.
		enemy = Emu.onGame(() -> (Unit) StoryTest.at(11, 16));
	}

	/** Picks an item up, as walking over its pile does. */
	static void pickUp(int item) {
		GameData.player.addItem(ItemTable.createItem(item));
	}

	static void standAt(int x, int y) {
		GameData.player.setTile(x, y);
		// Visibility is recomputed from the new tile, as a real move would do.
		GameMap.updateVisibility(x, y);
	}

	@Test
	public void fistKillsTheEnemyWhichLeavesExperienceLootAndACorpse() throws Exception {
		newStory();
		Emu.onGame(() -> {
			pickUp(17);
			pickUp(2);
			assertEquals(1, Unit.quickSlotB);
			GameData.player.stats[2] = GameData.player.stats[6];   // experience at the threshold of level 2
			standAt(3, 12);
		});
		Emu.press(-2);
		Emu.press(-5);                                     // the chest at (3,13): its loot gives 0 experience
		Emu.waitFor("level 2", () -> GameData.player.level == 2);
		Emu.press(42);
		Emu.onGame(() -> assertEquals(6, HG.getCurrentScreenId()));
		Emu.press(-3);
		Emu.press(-5);
		// Read after the level-up and the chest's loot, so the check below sees only the kill's
		// experience.
		final int experience = Emu.onGame(() -> {
			assertEquals(0, HG.getCurrentScreenId());
			assertEquals(0, Unit.quickSlotB);
			return GameData.player.stats[2];
		});
		// At most 60 rounds, ending early once the enemy is dead.
		for (int i = 0; i < 60 && Emu.onGame(() -> enemy.health > 0); i++) {
			Emu.onGame(() -> {
				GameData.player.health = GameData.player.maxHealth;   // the enemy's random hits would win the race at times
				// The enemy can move, so the player is put back on the tile west of it before each
				// blow.
				if (GameData.player.tileX != enemy.tileX - 1 || GameData.player.tileY != enemy.tileY) standAt(enemy.tileX - 1, enemy.tileY);
			});
			Emu.press(-4);
			Emu.press(-5);
		}
		Emu.onGame(() -> {
			assertEquals(0, enemy.health);
			assertEquals(12, enemy.kind);
			assertTrue(GameData.containsCorpse(enemy));
			// The kill itself is worth exactly 10 experience.
			assertEquals(experience + 10, GameData.player.stats[2]);
			assertEquals(2, GameData.player.level);           // the threshold has moved on
			Container pile = null;
			// The loot pile is the kind-7 object on the corpse's tile.
			for (int i = 0; i < GameData.objectCount; i++)
				if (GameData.objects[i].kind == 7 && GameData.objects[i].tileX == enemy.tileX && GameData.objects[i].tileY == enemy.tileY) pile = (Container) GameData.objects[i];
			assertEquals(0, ((SaveState) pile.getLoot().elementAt(0)).itemId);
		});
		Emu.press(-4);
		// After these two presses the first carried item has id 0, taken from the pile.
		Emu.press(-4);
		Emu.onGame(() -> assertEquals(0, ((SaveState) GameData.player.items.elementAt(0)).itemId));
	}

	@Test
	public void anEnemyHitBelow15PercentFleesUntilAWallStopsIt() throws Exception {
		newStory();
		Emu.onGame(() -> pickUp(17));                      // the fist
		boolean fled = false;
		for (int i = 0; i < 20 && !fled; i++) {
			Emu.onGame(() -> {
				GameData.player.health = GameData.player.maxHealth;
				enemy.health = 4;                              // a hit of 2 or 3 (of 20) leaves it below 15%
				standAt(enemy.tileX - 1, enemy.tileY);
			});
			Emu.press(-4);
			Emu.press(-5);
			// Ends on the flight, or once the player's cast timer has run out and the punch is
			// over.
			Emu.waitFor("the punch", () -> enemy.state == 7 || GameData.player.castTimer == 0);
			fled = Emu.onGame(() -> enemy.state == 7);   // else it fights on or turns at bay (state 8)
		}
		assertTrue(fled);
		Emu.waitFor("the end of the flight", () -> enemy.state != 7);
		Emu.onGame(() -> assertEquals(13, enemy.tileX));  // away from the player up to the wall at x 14
	}

	@Test
	public void leftSoftKeyUsesTheSelectedPotionWhichHealsAndIsUsedUp() throws Exception {
		newStory();
		final SaveState potion = Emu.onGame(() -> {
			pickUp(0);
			pickUp(0);
			return (SaveState) GameData.player.items.elementAt(0);
		});
		Emu.onGame(() -> assertEquals(2, potion.count));
		Emu.press(35);
		Emu.press(-5);
		final int health = Emu.onGame(() -> {
			assertTrue(MenuGrid.selectedItem == potion);
			return GameData.player.health;
		});
		Emu.press(-6);
		// Waits, since healing may take frames; a dose heals at least 20.
		Emu.waitFor("healing", () -> GameData.player.health >= health + 20);
		Emu.onGame(() -> assertEquals(1, potion.count));
	}

	@Test
	public void pistolShotsFlyNorthAndHitAndKey1ReloadsASpareClip() throws Exception {
		newStory();
		Emu.onGame(() -> {
			pickUp(2);
			pickUp(2);
			// The first pistol scroll fills the clip with 6 charges and the second becomes one
			// spare clip.
			assertEquals(6, Unit.charges[1]);
			assertEquals(1, Unit.extraCharges[1]);
			GameData.player.health = GameData.player.maxHealth;
			standAt(11, 20);
		});
		Emu.press(-1);
		// Six shots empty the clip of 6.
		for (int i = 0; i < 6; i++) Emu.press(-5);
		Emu.onGame(() -> {
			assertEquals(0, Unit.charges[1]);
			assertTrue(enemy.health < enemy.maxHealth);
		});
		Emu.press(49);
		Emu.waitFor("reload", () -> Unit.charges[1] == 6);
		Emu.onGame(() -> assertEquals(0, Unit.extraCharges[1]));
	}

	@Test
	public void deathOpensMenu4ASecondLaterWhoseLeftKeyLoadsTheNewestSave() throws Exception {
		newStory();
		// The player does nothing on this tile next to the enemy, which kills it.
		Emu.onGame(() -> standAt(10, 16));
		final int[] frame = new int[2];    // the game's clock (ms) at the death and at the menu
		Emu.waitFor("death", () -> { frame[0] = HG.frameCount; return GameData.player.health <= 0; });
		Emu.onGame(() -> assertEquals(3, HG.getCurrentScreenId()));
		Emu.waitFor("death menu", () -> { frame[1] = HG.frameCount; return HG.getCurrentScreenId() == 4 && HG.hasScreen(); });
		// frameCount is in ms, so at least 800 ms lie between death and menu.
		assertTrue(frame[1] - frame[0] >= 800);
		Emu.onGame(() -> {
			// Left key runs command 9 with argument 5, the same call reload() in DungeonTest uses
			// to load slot 5.
			assertEquals(9, HG.peekScreen().leftKeyAction);
			assertEquals(5, HG.peekScreen().leftKeyArg);
			assertEquals(12, HG.peekScreen().rightKeyAction);
		});
		Emu.press(-6);
		Emu.waitFor("loaded save", () -> HG.getCurrentScreenId() == 0 && !HG.hasScreen() && GameData.player.health > 0);
	}
}
