package game;

import org.junit.Test;

import unnamed.GameData;
import unnamed.GameObject;
import unnamed.Unit;

public class CombatTest {
	static Unit enemy() {
		for (int i = 0; i < GameData.objectCount; i++) { GameObject o = GameData.objects[i]; if (o instanceof Unit && o != GameData.player && o.tileX > 8) return (Unit) o; }
		return null;
	}
	static void dump(String s) {
		Unit e = enemy();
		System.out.println(s + ": screen " + HG.getCurrentScreenId() + " player " + GameData.player.tileX + "," + GameData.player.tileY + " hp " + GameData.player.health + " mode " + GameData.player.mode + " cmd " + Unit.lastCommand + " qB " + Unit.quickSlotB
			+ " | enemy " + (e == null ? "-" : e.tileX + "," + e.tileY + " kind " + e.kind + " hp " + e.health + "/" + e.maxHealth + " mode " + e.mode + " state " + e.state) + " objs " + GameData.objectCount + " sprites " + GameData.spriteCount);
	}
	@Test
	public void explore() throws Exception {
		Emu.start(false);
		HG.handleCommand(3, 1);
		Emu.waitFor("map", new Emu.Condition() { public boolean holds() { return HG.getCurrentScreenId() == 0 && GameData.player != null && !HG.hasScreen(); } });
		Thread.sleep(1000);
		dump("start");
		for (int i = 0; i < GameData.objectCount; i++) System.out.println(" obj " + GameData.objects[i].getClass().getSimpleName() + " kind " + GameData.objects[i].kind + " at " + GameData.objects[i].tileX + "," + GameData.objects[i].tileY);
		Emu.press(-5);
		GameData.player.learnedMask |= 1;
		GameData.player.setTile(10, 16); unnamed.GameMap.updateVisibility(10, 16);
		Thread.sleep(500);
		dump("moved");
		Emu.press(42); dump("grid"); Emu.press(-5);
		dump("armed");
		Emu.press(-4);
		dump("faced");
		for (int i = 0; i < 8; i++) { Emu.press(-5); dump("fire " + i); }
		for (int i = 0; i < 16; i++) { Thread.sleep(500); dump("wait " + i); }
	}
}
