package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public class SaveState {
    public int version;
    public String label;
    public int[] values;
    public short flags;

    public SaveState() {
        flags = 1;
    }

    public void save(DataOutputStream dos) throws IOException {
        dos.writeInt(version);
        dos.writeByte(flags);
    }
}
