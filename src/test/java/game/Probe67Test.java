package game;

import org.junit.Test;
import unnamed.*;

public class Probe67Test {
	static void g(String s) { int[][] grid = (int[][]) GameMap.mapData[GameMap.activeSlot][8]; StringBuilder b = new StringBuilder("P67 " + s + " slot=" + GameMap.activeSlot + " w=" + GameMap.mapStats[12] + " h=" + GameMap.mapStats[13] + "\n"); for (int[] r : grid) { for (int v : r) b.append(Integer.toHexString(v)).append(' '); b.append('\n'); } System.out.println(b); }
	@Test
	public void probe() throws Exception {
		ScriptTest.story();
		g("start");
		ScriptTest.onGame(() -> GameFlow.onCheatCode(963995447L));
		g("revealed");
	}
}
