/*
 * Hands out one shared DataInputStream over a byte array, reusing the same buffer stream for each
 * new array; clear() closes that buffer stream so the next call rebuilds both.
 */
package unnamed;

import game.HG;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public class DataReader extends ByteArrayInputStream {

    private static DataReader instance = null;
    private static DataInputStream reader = null;

    public static DataInputStream getReader(byte[] data) {
            
            if (instance == null) {
                    instance = new DataReader(data);
                    reader = new DataInputStream(instance);
            } else {
                    // Swapping the inherited buf, count and pos fields points the existing reader
                    // at the new array, reading from its first byte.
                    instance.buf = data;
                    instance.count = data.length;
                    instance.pos = 0;
            }

            return reader;
    }

    public static void clear() {
            try {
                    if (instance != null) {
                            instance.close();
                            instance = null;
                    }
            } catch (Exception ex) {
                    HG.logError(ex, "DataReader.clear()");
            }
    }

    private DataReader(byte[] data) {
            super(data);
    }
}
