package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.GameData;
import unnamed.GameMap;
import unnamed.GameObject;
import unnamed.Language;
import unnamed.Unit;

/** Script opcodes run by the scripts of story map 0, the pause screen and its cheat codes. */
public class ScriptTest {
	/** A new story game on map 0 (command 4, as the main menu's story button does after its save prompt); closes the start message. */
	static void story() throws Exception {
		if (Emu.midlet == null) Emu.start(false);
		if (Emu.onGame(Emu::topMenu) != 38) Emu.onGame(() -> HG.handleCommand(12, 0));   // back to main menu 38, as the pause menu does
		Emu.waitForMenu(38);
		final Unit old = Emu.onGame(() -> GameData.player);
		Emu.onGame(() -> HG.handleCommand(4, 1));
		// Each game builds a new player, so comparing with old waits for this game's load and not
		// the last one's.
		Emu.waitFor("player on map 0", () -> GameData.player != old && GameData.player.tileX == 5 && GameData.player.tileY == 5 && HG.hasScreen() && state() == 1);
		// Fire closes the start message (state 1).
		Emu.press(-5);
		Emu.waitFor("the game screen", () -> !HG.hasScreen() && state() == 0);
	}

	static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int state() {
		try {
			// Read by reflection on every call. As the tests use it: 0 in play, 1 a message, 2
			// paused, 3 ending text.
			return field(HG.class, "state").getInt(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Puts the player on the tile below and walks up onto (x,y), once the camera has followed: a trigger is touched
	 * only while it is in view.
	 */
	static void walkOnto(int x, int y) throws Exception {
		final GameObject trigger = Emu.onGame(() -> {
			GameData.player.setTile(x, y + 1);
			return StoryTest.at(x, y);
		});
		Emu.frames(1);                                  // the view of the frame after the move
		Emu.waitFor("the trigger in view", () -> {
			for (int i = GameData.firstVisible; i <= GameData.lastVisible; i++) if (GameData.objects[i] == trigger) return true;
			return false;
		});
		// Up for 3 frames moves the player from (x,y+1) onto (x,y).
		Emu.hold(-1, 3);
	}

	@Test
	public void npcWalksThenCutscenePansAndTravelsToDungeon0() throws Exception {
		story();
		final GameObject npc = Emu.onGame(() -> StoryTest.at(4, 7));
		Emu.onGame(() -> npc.onEvent(1));                 // talk: greeting (0x51)
		Emu.press(-5);
		Emu.waitFor("yes/no box", () -> HG.hasScreen());
		Emu.press(-7);                                  // no: AI off (0x79), walk to (4,5) (0x78)
		Emu.waitFor("the NPC at (4,5)", () -> npc.tileX == 4 && npc.tileY == 5);
		final int y0 = Emu.onGame(() -> {
			npc.onEvent(1);                            // greeting only once: yes/no at once
			return GameMap.smoothCameraY;
		});
		Emu.press(-6);                                  // yes: 0x81, 0x55 pan 4 tiles down, 0x82, 0x62 dungeon 0
		// A pan of 4 tiles is 96 pixels, so a tile is 24 pixels high.
		Emu.waitFor("cutscene pan", () -> HG.getCurrentScreenId() == 1 && GameMap.smoothCameraY == y0 + 96);
		Emu.waitFor("dungeon 0", () -> GameMap.mapStats[0] == 1 && GameMap.mapStats[1] == 0 && state() == 0 && HG.getCurrentScreenId() == 0);
	}

	@Test
	public void triggerRaisesAttributeAndHealthAndStartsTimedEffect() throws Exception {
		story();
		final int a0 = Emu.onGame(() -> {
			field(Unit.class, "regenTimer").setInt(null, 60000);    // no regeneration meanwhile
			// A known start below the 15 that the script should leave.
			GameData.player.health = 5;
			return GameData.player.getSkillLevel(0);
		});
		walkOnto(5, 10);                                // trigger -> script 1
		Emu.waitFor("message", () -> HG.hasScreen() && HG.getCurrentScreenId() == 1);
		Emu.press(-5);
		Emu.waitFor("second message", () -> HG.hasScreen() && HG.getCurrentScreenId() == 0);
		Emu.onGame(() -> {
			assertEquals(5, GameData.player.tileX);
			assertEquals(12, GameData.player.tileY);       // 0x78 walk
			assertEquals(a0 + 1, GameData.player.getSkillLevel(0));   // 0x71/0x72
			assertEquals(15, GameData.player.health);       // 0x73/0x74
			assertEquals(1, GameData.player.getActiveEffect());      // 0x7B: +speed
		});
		Emu.press(-5);
		Emu.waitFor("the game screen", () -> !HG.hasScreen());
	}

	@Test
	public void triggerBehindTheDoorClosesItAgain() throws Exception {
		story();
		final GameObject door = Emu.onGame(() -> StoryTest.at(14, 12));
		Emu.onGame(() -> {
			GameData.unlockDoors(1);                // unlock (key 1) and open
			door.interact();
			// Flag 0x10 clear means open. Script 5 must set it again and leave the door in mode 8.
			assertTrue((door.flags & 0x10) == 0);
		});
		walkOnto(16, 12);                               // trigger -> script 5: 0x91
		Emu.waitFor("message", () -> HG.hasScreen());
		Emu.onGame(() -> {
			assertEquals(8, door.mode);
			assertTrue((door.flags & 0x10) != 0);
		});
		Emu.press(-5);
	}

	@Test
	public void endingShowsTextThenStatsThenUnlocksTheNextStep() throws Exception {
		story();
		walkOnto(23, 24);                               // trigger -> script 4: 0x81, 0x54, 0x82, 0x83
		Emu.waitFor("ending text", () -> state() == 3);
		Emu.onGame(() -> assertTrue(Language.getString(65549).startsWith(GameData.getMessageLines()[0])));
		Emu.waitFor("stats page 47", () -> Emu.topMenu() == 47 && state() == 1);
		// stats[8] goes from 0 to 1 only once the stats page is left: the next step is unlocked.
		Emu.onGame(() -> assertEquals(0, GameData.player.stats[8]));
		Emu.press(-2);                                  // below the text, its "back" item
		Emu.press(-5);
		Emu.waitForMenu(38);                            // 0x5F
		Emu.onGame(() -> assertEquals(1, GameData.player.stats[8]));
	}

	@Test
	public void commands4103And4104PauseAndResumeScripts() throws Exception {
		story();
		// 4103 pauses scripts, so the trigger's script stops at its pan. After 30 frames there is
		// still no ending text until 4104.
		Emu.onGame(() -> HG.handleCommand(4103, 0));
		walkOnto(23, 24);                               // ending trigger: runs up to its camera pan (0x54), then yields
		Emu.frames(30);
		Emu.onGame(() -> assertTrue(state() != 3));
		Emu.onGame(() -> HG.handleCommand(4104, 0));
		Emu.waitFor("ending text", () -> state() == 3);
	}

	@Test
	public void key0PausesAndDigitsAreCheatCodes() throws Exception {
		story();
		// A digit's key code is its character code: 48 is key 0, and each char below is pressed as
		// its own code.
		Emu.press(48);
		Emu.waitFor("pause", () -> state() == 2);
		for (char c : "39756737".toCharArray()) Emu.press(c);          // reveal the map
		Emu.press(48);
		Emu.waitFor("resume", () -> state() == 0);
		// Bit 0x10 of a tile's flags is set once the tile is revealed.
		Emu.onGame(() -> assertTrue((GameMap.tileFlags[0][0] & 0x10) != 0));
		Emu.press(48);
		for (char c : "63983".toCharArray()) Emu.press(c);             // next dungeon: from map 0 to dungeon 0
		Emu.waitFor("dungeon 0", () -> GameMap.mapStats[0] == 1 && GameMap.mapStats[1] == 0 && state() == 0);
		Emu.press(48);
		for (char c : "63985".toCharArray()) Emu.press(c);             // next floor
		Emu.waitFor("floor 2", () -> GameMap.mapStats[3] == 1 && state() == 0);
	}
}
