package game;

import org.junit.Test;
import unnamed.GameData;
import unnamed.GameMap;

public class Scratch63Test {
	@Test
	public void fog() throws Exception {
		StoryTest.newStory();
		GameData.player.setTile(7, 24);
		org.microemu.MIDletBridge.getMIDletAccess(Emu.midlet).getDisplayAccess().keyPressed(-4);
		int[][] g = (int[][]) GameMap.mapData[GameMap.activeSlot][8];
		for (int i = 0; i < 30; i++) { Thread.sleep(40); System.out.println("t " + GameData.player.tileX + " pos " + GameData.player.posX + " last " + GameData.player.lastX + " mode " + GameData.player.mode + " cell " + Integer.toHexString(g[4][2]) + " tw " + GameMap.tileWidth + " col " + GameMap.pixelToColumn(GameData.player.tileX)); }
		org.microemu.MIDletBridge.getMIDletAccess(Emu.midlet).getDisplayAccess().keyReleased(-4);
		System.out.println("player " + GameData.player.tileX + "," + GameData.player.tileY + " mode " + GameData.player.mode);
		int[][] grid = (int[][]) GameMap.mapData[GameMap.activeSlot][8];
		for (int[] r : grid) { StringBuilder b = new StringBuilder(); for (int c : r) b.append(Integer.toHexString(c)).append(' '); System.out.println(b); }
		byte[][] fl = (byte[][]) GameMap.mapData[GameMap.activeSlot][1];
		for (byte[] r : fl) { StringBuilder b = new StringBuilder(); for (byte c : r) b.append((c & 0x10) != 0 ? 'o' : '.'); System.out.println(b); }
	}
}
