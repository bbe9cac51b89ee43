package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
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

	@BeforeClass
	public static void start() throws Exception {
		Emu.start(false);
	}

	/** A new story game, as the confirmation of the main menu (or of the pause menu's way to it) starts it; the start message is closed. */
	static void newStory() throws Exception {
		final Unit old = GameData.player;
		if (!HG.hasScreen()) {
			Emu.press(-7);
			Emu.waitForMenu(41);
		}
		HG.handleCommand(4, 1);
		Emu.waitFor("map 0", new Emu.Condition() { public boolean holds() { return GameData.player != old && HG.getCurrentScreenId() == 0 && !HG.hasScreen() && GameData.objectCount > 0; } });
		Thread.sleep(1000);
		Emu.press(-5);
		enemy = (Unit) StoryTest.at(11, 16);
	}

	/** Picks an item up, as walking over its pile does. */
	static void pickUp(int item) {
		GameData.player.applyEffect(ItemTable.createItem(item));
	}

	static void standAt(int x, int y) {
		GameData.player.setTile(x, y);
		GameMap.updateVisibility(x, y);
	}

	@Test
	public void fistKillsTheEnemyWhichLeavesExperienceLootAndACorpse() throws Exception {
		newStory();
		pickUp(17);
		pickUp(2);
		assertEquals(1, Unit.quickSlotB);
		Emu.press(42);
		assertEquals(6, HG.getCurrentScreenId());
		Emu.press(-3);
		Emu.press(-5);
		assertEquals(0, HG.getCurrentScreenId());
		assertEquals(0, Unit.quickSlotB);
		GameData.player.health = GameData.player.maxHealth;
		int experience = GameData.player.stats[2];
		for (int i = 0; i < 60 && enemy.health > 0; i++) {
			if (GameData.player.tileX != enemy.tileX - 1 || GameData.player.tileY != enemy.tileY) standAt(enemy.tileX - 1, enemy.tileY);
			Emu.press(-4);
			Emu.press(-5);
		}
		assertEquals(0, enemy.health);
		assertEquals(12, enemy.kind);
		assertTrue(GameData.containsSprite(enemy));
		assertEquals(experience + 10, GameData.player.stats[2]);
		Container pile = null;
		for (int i = 0; i < GameData.objectCount; i++)
			if (GameData.objects[i].kind == 7 && GameData.objects[i].tileX == enemy.tileX && GameData.objects[i].tileY == enemy.tileY) pile = (Container) GameData.objects[i];
		assertEquals(0, ((SaveState) pile.getLoot().elementAt(0)).version);
		Emu.press(-4);
		Emu.press(-4);
		assertEquals(0, ((SaveState) GameData.player.effects2.elementAt(0)).version);
	}

	@Test
	public void leftSoftKeyUsesTheSelectedPotionWhichHealsAndIsUsedUp() throws Exception {
		newStory();
		pickUp(0);
		pickUp(0);
		final SaveState potion = (SaveState) GameData.player.effects2.elementAt(0);
		assertEquals(2, potion.flags);
		Emu.press(35);
		Emu.press(-5);
		assertTrue(MenuGrid.selectedItem == potion);
		final int health = GameData.player.health;
		Emu.press(-6);
		Emu.waitFor("healing", new Emu.Condition() { public boolean holds() { return GameData.player.health >= health + 20; } });
		assertEquals(1, potion.flags);
	}

	@Test
	public void pistolShotsFlyNorthAndHitAndKey1ReloadsASpareClip() throws Exception {
		newStory();
		pickUp(2);
		pickUp(2);
		assertEquals(6, Unit.charges[1]);
		assertEquals(1, Unit.extraCharges[1]);
		GameData.player.health = GameData.player.maxHealth;
		standAt(11, 20);
		Emu.press(-1);
		for (int i = 0; i < 6; i++) Emu.press(-5);
		assertEquals(0, Unit.charges[1]);
		assertTrue(enemy.health < enemy.maxHealth);
		Emu.press(49);
		Emu.waitFor("reload", new Emu.Condition() { public boolean holds() { return Unit.charges[1] == 6; } });
		assertEquals(0, Unit.extraCharges[1]);
	}

	@Test
	public void deathOpensMenu4ASecondLaterWhoseLeftKeyLoadsTheNewestSave() throws Exception {
		newStory();
		standAt(10, 16);
		Emu.waitFor("death", new Emu.Condition() { public boolean holds() { return GameData.player.health <= 0; } });
		long died = System.currentTimeMillis();
		assertEquals(3, HG.getCurrentScreenId());
		Emu.waitFor("death menu", new Emu.Condition() { public boolean holds() { return HG.getCurrentScreenId() == 4 && HG.hasScreen(); } });
		assertTrue(System.currentTimeMillis() - died >= 800);
		assertEquals(9, HG.peekScreen().leftKeyAction);
		assertEquals(5, HG.peekScreen().leftKeyArg);
		assertEquals(12, HG.peekScreen().rightKeyAction);
		Emu.press(-6);
		Emu.waitFor("loaded save", new Emu.Condition() { public boolean holds() { return HG.getCurrentScreenId() == 0 && !HG.hasScreen() && GameData.player.health > 0; } });
	}
}
