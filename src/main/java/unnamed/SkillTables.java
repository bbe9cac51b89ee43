package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.IOException;

/** The first table of /dt: rows of shorts, read by kind-4 items as their drop caps. */
public class SkillTables {
	private static short[][] rows = new short[0][];

	public static final void loadSkillTables(DataInputStream stream) throws IOException {
		// The leading short is read and dropped; only the count after it sizes the table.
		stream.readShort();
		int count = stream.readShort();
		rows = new short[count][];
		HG.logWarning(new StringBuffer("tables: ").append(count).toString());
		for (int row = 0; row < count; ++row) {
			// Each row's length is one unsigned byte, so a row holds 0 to 255 shorts.
			rows[row] = new short[stream.readUnsignedByte()];
			for (int field = 0; field < rows[row].length; ++field) {
				rows[row][field] = stream.readShort();
			}
		}
	}

	/** Field of row id, or 0 when absent. */
	public static int get(int id, int field) {
		// An id outside the table, or a field past the row's end, reads as 0.
		return id >= 0 && id < rows.length && field < rows[id].length ? rows[id][field] : 0;
	}

	/** How many kind-4 items of this id the player carries. */
	public static int count(int id) {
		int total = 0;
		// Counts down over the carried items and sums stack counts, so split stacks of one id add
		// up.
		for (int i = GameData.player.items.size(); --i >= 0;) {
			SaveState item = (SaveState) GameData.player.items.elementAt(i);
			if (item.values[8] == 4 && item.values[11] == id) {
				total += item.count;
			}
		}
		return total;
	}
}
