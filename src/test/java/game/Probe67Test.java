package game;

import org.junit.Test;
import unnamed.*;

public class Probe67Test {
	@Test
	public void probe() throws Exception {
		ScriptTest.story(); ScriptTest.story();
		System.out.println("P67 first ok");
		final Unit old = GameData.player;
		ScriptTest.onGame(() -> HG.handleCommand(4, 1));
		for (int i = 0; i < 40; i++) {
			Thread.sleep(250);
			System.out.println("P67 " + (GameData.player != old) + " " + GameData.player.tileX + "," + GameData.player.tileY + " screen=" + HG.hasScreen() + " top=" + Emu.topMenu() + " state=" + ScriptTest.state() + " scr=" + HG.getCurrentScreenId());
		}
	}
}
