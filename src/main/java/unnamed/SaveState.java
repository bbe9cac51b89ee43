/*
 * Holds an item's id, label, values and a count that starts at 1; save writes only the id and the
 * count's low eight bits.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class SaveState {
    public int itemId;
    public String label;
    public int[] values;
    public short count;

    public SaveState() {
        count = 1;
    }

    public void save(DataOutputStream dos) throws IOException {
        dos.writeInt(itemId);
        dos.writeByte(count);
    }
}
