package unnamed;

import game.HG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class AppUtil {

	/** Random object used by various routines contained herein. */
	private static final Random rng = new Random(System.currentTimeMillis());

	private static final byte[] sqrtTable = new byte[] {
			0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61,
			64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83, (byte)84, (byte)86, (byte)87, (byte)89,
			(byte)90, (byte)91, (byte)93, (byte)94, (byte)96, (byte)97, (byte)98, (byte)99, (byte)101, (byte)102, (byte)103, (byte)104, (byte)106, (byte)107, (byte)108, (byte)109,
			(byte)110, (byte)112, (byte)113, (byte)114, (byte)115, (byte)116, (byte)117, (byte)118, (byte)119, (byte)120, (byte)121, (byte)122, (byte)123, (byte)124, (byte)125, (byte)126,
			(byte)128, (byte)128, (byte)129, (byte)130, (byte)131, (byte)132, (byte)133, (byte)134, (byte)135, (byte)136, (byte)137, (byte)138, (byte)139, (byte)140, (byte)141, (byte)142,
			(byte)143, (byte)144, (byte)144, (byte)145, (byte)146, (byte)147, (byte)148, (byte)149, (byte)150, (byte)150, (byte)151, (byte)152, (byte)153, (byte)154, (byte)155, (byte)155,
			(byte)156, (byte)157, (byte)158, (byte)159, (byte)160, (byte)160, (byte)161, (byte)162, (byte)163, (byte)163, (byte)164, (byte)165, (byte)166, (byte)167, (byte)167, (byte)168,
			(byte)169, (byte)170, (byte)170, (byte)171, (byte)172, (byte)173, (byte)173, (byte)174, (byte)175, (byte)176, (byte)176, (byte)177, (byte)178, (byte)178, (byte)179, (byte)180,
			(byte)181, (byte)181, (byte)182, (byte)183, (byte)183, (byte)184, (byte)185, (byte)185, (byte)186, (byte)187, (byte)187, (byte)188, (byte)189, (byte)189, (byte)190, (byte)191,
			(byte)192, (byte)192, (byte)193, (byte)193, (byte)194, (byte)195, (byte)195, (byte)196, (byte)197, (byte)197, (byte)198, (byte)199, (byte)199, (byte)200, (byte)201, (byte)201,
			(byte)202, (byte)203, (byte)203, (byte)204, (byte)204, (byte)205, (byte)206, (byte)206, (byte)207, (byte)208, (byte)208, (byte)209, (byte)209, (byte)210, (byte)211, (byte)211,
			(byte)212, (byte)212, (byte)213, (byte)214, (byte)214, (byte)215, (byte)215, (byte)216, (byte)217, (byte)217, (byte)218, (byte)218, (byte)219, (byte)219, (byte)220, (byte)221,
			(byte)221, (byte)222, (byte)222, (byte)223, (byte)224, (byte)224, (byte)225, (byte)225, (byte)226, (byte)226, (byte)227, (byte)227, (byte)228, (byte)229, (byte)229, (byte)230,
			(byte)230, (byte)231, (byte)231, (byte)232, (byte)232, (byte)233, (byte)234, (byte)234, (byte)235, (byte)235, (byte)236, (byte)236, (byte)237, (byte)237, (byte)238, (byte)238,
			(byte)239, (byte)240, (byte)240, (byte)241, (byte)241, (byte)242, (byte)242, (byte)243, (byte)243, (byte)244, (byte)244, (byte)245, (byte)245, (byte)246, (byte)246, (byte)247,
			(byte)247, (byte)248, (byte)248, (byte)249, (byte)249, (byte)250, (byte)250, (byte)251, (byte)251, (byte)252, (byte)252, (byte)253, (byte)253, (byte)254, (byte)254, (byte)255 };

	/** When a new RecordStore is being worked on, it's content lives in this buffer. */
	private static ByteArrayOutputStream recordBuffer = null;

	/**
	 * Opens an {@link InputStream} for a resource bundled within the application MIDlet.
	 * @param resourceName The name of (and, presumably, path to) the resource to be opened for reading.
	 * @return An <c>InputStream</c> for the named resource bundled within the application MIDlet.
	 */
	public static InputStream openResource(final String resourceName) {
		return AppUtil.class.getResourceAsStream(resourceName);
	}

	/**
	 * Looks up the named Application Property field within the JAD (Java Application Descriptor) file that belongs to this MIDlet.
	 * @param key Key that specifies which field in the JAD to retrieve.
	 * @return The value of the field in the JAD qualified by the <strong>key</strong>, or <strong>null</strong> if there's no field by that name.
	 */
	public static String getAppProperty(final String key) {
		// Empty keys and the literal "null" are rejected up front
		if (key == null || key.equals("") || key.equals("null")) {
			return null;
		}
		try {
			// Any exception from the lookup is logged and turned into null, the same as a missing
			// key.
			return HG.instance.getAppProperty(key);
		}
		catch (Exception e) {
			HG.logInfo(new StringBuffer("Util.getAppProprty couldn't find a value for key: ").append(key).toString());
			return null;
		}
	}

	/**
	 * Seeds the shared random generator to the specified value, which makes repeatable sequences possible.
	 * @param seed The value to use as the seed.
	 */
	public static final void seedRandom(final long seed) {
		AppUtil.rng.setSeed(seed);
	}

	/**
	 * Returns a random int between 0 and the one supplied (exclusive).<br>
	 * For example, if <code>below</code> is 7, this method will return a value from 0-6.
	 * @param below A limit value specifying that the random number returned should always be less than this value.
	 */
	public static final int randomBelow(final int below) {
		// Masking clears the sign bit so the remainder is never negative. A below of 1, 0 or less
		// always gives 0.
		return ( below > 1 ? ((AppUtil.rng.nextInt()&0x7FFFFFFF) % below) : 0 );
	}

	/**
	 * Returns a random int value in the bounds specified - from <em>min</em> (inclusive) to <em>max</em> (inclusive).<br>
	 * Calling <code>System.out.println( randomRange(5, 10) )</code> may print any one of the values 5 through 10 inclusive.<br>
	 * If <em>max</em> is less than <em>min</em>, <em>max</em> is returned.
	 * @param min The smallest value that might be returned.
	 * @param max The largest value that might be returned.
	 * @return A random value from <em>min</em> to <em>max</em>.
	 */
	public static final int randomRange(final int min, final int max) {
		if (max < min) {
			return max;
		}
		return ( randomBelow((max-min)+1) + min );
	}

	/**
	 * Pick a random bit that is set within <strong>num</strong>.<br>
	 * Returns -1 if no bits are set.
	 */
	public static final int randomSetBit(int num) {

		final int cBits = bitCount(num);
		if (cBits == 0) {
			return -1;
		}
		int iTarget = randomBelow(cBits);
		
		// Count our way to the Nth SET bit - - -
		int bPos = 0;
		// Scanning all 32 bits with an unsigned shift lets negative values work. For 0b1010,
		// iTarget 1 returns bit 3.
		for (int i = 0;  i < 32;  ++i) {
			if ((num&1) == 1) {
				if (iTarget == 0) {
					// We got it - return BIT
					return (bPos);
				}
				else {
					// We haven't got it - just decrement that count
					--iTarget;
				}
			}
			// Ready to check next bit...
			num >>>= 1;
			++bPos;
		}

		// Dead code
		return -1;
	}

	/** Returns the integer square root of value, or -1 for negative values. */
	public static int isqrt(final int value) {

		// Table search for small values, table estimate plus Newton's method for larger ones
		
		int t;

		if (value < 256) {
			if (value < 0) {
				return -1;
			}
			else {
				// Table entries above 127 are stored as negative bytes, so the mask restores their
				// unsigned value before the shift.
				return (sqrtTable[value] & 0xFF) >> 4;
			}
		}
		else if (value < 65536) {

			// table search, this value is in the range 256 to 65535
			if (value < 4096) {
				// value must be between 256 and 4095
				if (value < 1024) {
					// value must be between 256 and 1023
					t = sqrtTable[value >>  2] & 0xFF;
					t >>= 3;
					t++;
					// The scaled table estimate may be one below the true root, so it is bumped up
					// and then stepped back if its square passes value. This yields the floor of
					// the root.
					if (t*t > value) --t;
					return t;
				}
				else {
					// value must be between 1024 and 4095					
					t = sqrtTable[value >>  4] & 0xFF;
					t >>= 2;
					t++;
					if (t*t > value) --t;
					return t;
				}
			}
			else {
				// value must be between 4096 and 65535
				if (value < 16384) {

					// value must be between 4096 and 16383
					t = sqrtTable[value >>  6] & 0xFF;
					t >>= 1;
					t++;
					if (t*t > value) --t;
					return t;
				}
				else {
					// value must be between 16384 and 65535
					t = sqrtTable[value >>  8] & 0xFF;
					t++;
					if (t*t > value) --t;
					return t;
				}
			}
		}
		else {

			// table lookup with Newton's method correction
			if (value < 16777216) {

				// value must be between 65536 and 16777215
				if (value < 1048576) {

					// value must be between 65536 and 1048575
					if (value < 262144) {
						// value must be between 65536 and 262143
						t = sqrtTable[value >> 10] & 0xFF;
						t <<= 1;
					}
					else {
						// value must be between 262144 and 1048575
						t = sqrtTable[value >> 12] & 0xFF;
						t <<= 2;
					}
				}
				else {

					// value must be between 1048576 and 16777215
					if (value < 4194304) {
						// value must be between 1048576 and 4194303
						t = sqrtTable[value >> 14] & 0xFF;
						t <<= 3;
					}
					else {
						// value must be between 4194304 and 16777215
						t = sqrtTable[value >> 16] & 0xFF;
						t <<= 4;
					}
				}

				// one Newton's step, then correct an overshoot
				t += 1 + value/t;
				t >>= 1;
				if (t*t > value) --t;
				return t;
			}
			else {
				// value must be between 16777216 and 2147483647
				if (value < 268435456) {
					// value must be between 16777216 and 268435455
					if (value < 67108864) {
						// value must be between 16777216 and 67108863
						t = sqrtTable[value >> 18] & 0xFF;
						t <<= 5;
					}
					else {
						// value must be between 67108864 and 268435455
						t = sqrtTable[value >> 20] & 0xFF;
						t <<= 6;
					}
				}
				else {
					// value must be between 268435456 and 2147483647
					if (value < 1073741824) {
						// value must be between 268435456 and 1073741823
						t = sqrtTable[value >> 22] & 0xFF;
						t <<= 7;
					}
					else {
						// value must be between 1073741824 and 2147483647
						t = sqrtTable[value >> 24] & 0xFF;
						t <<= 8;
					}
				}
				
				// for 32-bit values, two Newton's steps are needed
				t += 1 + value/t;
				t >>= 1;
				t += 1 + value/t;
				t >>= 1;
				
				// Correct an overshoot so the result squared does not exceed value
				if (t > value / t) --t;
				return t;
			}
		}
	}

	/** Squares <strong>value</strong>, x<sup>2</sup>. */
	public static final int square(int value) {
		return (value*value);
	}

	public static int pow(int base, int exp) {

		int num = 1;

		// Negative exponents use integer division, so pow(2, -1) is 0. A base of 0 with a negative
		// exponent throws ArithmeticException, while an exponent of 0 always returns 1. Overflow
		// wraps silently.
		if (exp > 0) {
			do {
				num *= base;
			} while (--exp > 0);
		}
		else if (exp < 0) {
			do {
				num /= base;
			} while (++exp < 0);
		}
		return num;
	}

	/** Returns a boolean value based on whether the specified bit is on or off within the argument <strong>lData</strong>.
	 *  @param lData Bitmask data to be tested.
	 *  @param iBit Position of bit to be tested for a nonzero value.
	 *  @return <b>true</b> if the bit is non-zero, false if zero.
	 */
	public static boolean isBitSet(int lData, int iBit) {
		// Java uses only the low 5 bits of the shift count, so iBit 32 tests bit 0.
		return ( (lData & (1 << iBit)) != 0 );
	}

	/** Returns the number of bits that are set to 1 in the supplied integer. */
	public static int bitCount(int i) {
		int numBits = 0;
		// The unsigned shift lets negative input end the loop, so -1 gives 32.
		while (i != 0) {
			if ((i&1) != 0) {
				numBits++;
			}
			i >>>= 1;
		}
		return numBits;
	}

	/** Combines the two byte values into a single Short value. */
	public static short packShort(int hi, int lo) {
		// The short is negative whenever hi is 0x80 or more, so packShort(0x12, 0x34) is 0x1234
		// but packShort(0x80, 0) is -32768.
		return (short)( ((hi & 0xFF) << 8) | (lo & 0xFF) );
	}

	/** Combines the two byte values into a single integer value, with the second argument as the high byte. */
	public static int packShortSwapped(int lo, int hi) {
		// Unlike packShort, the result is always 0 to 65535.
		return ( ((hi & 0xFF) << 8) | (lo & 0xFF) );
	}

	/** Packs the supplied red, green and blue values into a single integer value.
	 *  Assumes that the R, G, B are specified in that order (instead of <b>BGR</b>).
	 */
	public static int packRgb(int r, int g, int b) {

		int color = (((r&0xFF) << 16) | ((g&0xFF) << 8) | ((b&0xFF) << 0));

		// Every other colour has a zero top byte, and only pure white gets all 32 bits set, so
		// callers must not compare against 0x00FFFFFF.
		if (color == 0x00FFFFFF) {
			// White is returned as 0xFFFFFFFF
			color = 0xFFFFFFFF;
		}
		return color;
	}

	/** Returns true if a RecordStore with the specified index number exists, otherwise false is returned. */
	public static boolean recordStoreExists(int index) {
		RecordStore rs = null;
		boolean result = false;
		try {
			// Store names are Language.getString(10000) followed by the index in decimal, and
			// every method here must build the same name.
			rs = RecordStore.openRecordStore(new StringBuffer(String.valueOf(Language.getString(10000))).append(index).toString(), false);
			result = true;
		}
		catch (Exception e) {
			HG.logInfo(new StringBuffer("RS #").append(index).append(" test: ").append(e.toString()).toString());
		}
		finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
					rs = null;
				}
			}
			catch (Exception e) {
			}
		}
		return result;
	}

	/** Delete record store rs_index (if it exists). */
	public static final void deleteRecordStore(int index) {
		RecordStore rs = null;

		if (recordStoreExists(index) != true) {
			return;
		}
		try {
			rs = RecordStore.openRecordStore(Language.getString(10000) + String.valueOf(index), false);
			// Record 1 is deleted only when it is the sole record, and the store itself is deleted
			// either way.
			if (rs.getNumRecords() == 1) {
				rs.deleteRecord(1);
			}

			rs.closeRecordStore();
			RecordStore.deleteRecordStore(Language.getString(10000) + String.valueOf(index));
		}
		catch (Throwable e) {
			HG.logError(e, new StringBuffer("Util.deleteRecordStore(").append(index).append(")").toString());
		}
	}

	/** Returns a DataInputStream which is used to read from a RecordStore specified by (index). */
	public static DataInputStream openRecordStream(int index) {
		RecordStore rs = null;
		DataInputStream dis = null;
		byte[] rsData = null;

		try {
			rs = RecordStore.openRecordStore(Language.getString(10000) + String.valueOf(index), false);
			rsData = rs.getRecord(1);

			// The first Two bytes are index
			// and the next Two bytes are data length
			if (rsData == null || rsData.length < 4 || ((rsData[0]&0xFF) << 8 | (rsData[1]&0xFF)) != index) {
				rsData = null;
			}
			else {
				int dwLength = ((rsData[2]&0xFF) << 8) | (rsData[3]&0xFF);
				// The stream skips the 4 header bytes. For example, a record for index 3 with 10
				// bytes of payload is 00 03 00 0E followed by the payload. Any length mismatch
				// leaves the result null.
				if (rsData.length == dwLength) {
					dis = new DataInputStream( new ByteArrayInputStream(rsData, 4, (dwLength-4)) ); // skip the Header - two bytes for Index and two bytes for data length
				}
				else {
					HG.logInfo(new StringBuffer("RecordStore #").append(index).append(" has a illegal length value").toString());
				}
			}
		}
		catch (Exception e) {
			dis = null;
			rsData = null;
		}
		finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
					rs = null;
				}
			}
			catch (Exception e) {
			}
		}
		// Null means a missing store, a bad header or a read error, so callers must check for it.
		return dis;
	}

	/**
	 * Returns a DataOutputStream for appending data to the RecordStore identified by index.
	 * The stream accumulates data until flushRecordBuffer is called.
	 */
	public static DataOutputStream startRecordStream(int index) {
		// Any buffer not yet flushed is dropped, because only one record stream can be pending at
		// a time. The two zero length bytes are filled in by flushRecordBuffer.
		AppUtil.recordBuffer = new ByteArrayOutputStream();
		AppUtil.recordBuffer.write( ((index >> 8) & 0xFF) );
		AppUtil.recordBuffer.write( ((index >> 0) & 0xFF) );
		AppUtil.recordBuffer.write( (0) ); // data size (highbyte)
		AppUtil.recordBuffer.write( (0) ); // data size (lowbyte)
		return new DataOutputStream( AppUtil.recordBuffer );
	}

	/** Flush output stream which was opened by startRecordStream (i.e. creates a new RecordStore). */
	public static boolean flushRecordBuffer() {
		int index = -1;
		boolean ret = false;
		try {
			if (AppUtil.recordBuffer != null) {
				if (AppUtil.recordBuffer.size() < 4) {
					HG.logInfo("Empty / Invalid RecordStore");
					return false;
				}

				byte[] recordData = AppUtil.recordBuffer.toByteArray();
				final int dwLength = recordData.length;
				index = ((recordData[0]&0xFF) << 8) | (recordData[1]&0xFF);
				// The length covers the whole record, header included, and only its low 16 bits
				// are kept. openRecordStream accepts the record only if these bytes equal the full
				// length read back.
				recordData[2] = (byte)((dwLength>>8)&0xFF);
				recordData[3] = (byte)((dwLength>>0)&0xFF);

				// The buffer is cleared before the write is tried, so a failed write still
				// discards the data, and a second flush returns false until startRecordStream is
				// called again.
				AppUtil.recordBuffer = null;
				HG.logWarning(new StringBuffer("flushRecordStore #").append(index).append(", ").append(dwLength).append("B").toString());
				ret = writeRecord(index, recordData);
			}
		}
		catch (Throwable e) {
			HG.logError(e, new StringBuffer("Util.flushRecordStore(").append(index).append(")").toString());
			ret = false;
		}
		return ret;
	}

	/** Store data into a RecordStore specified by index. */
	private static boolean writeRecord(int index, byte[] newData) {
		RecordStore rs = null;
		boolean ret = true;
		boolean newRecordStore = false;

		try {
			rs = RecordStore.openRecordStore(new StringBuffer(String.valueOf(Language.getString(10000))).append(index).toString(), true);
			if (rs.getNumRecords() < 1) {
				// Create a new RecordStore with a one-byte placeholder record
				rs.addRecord(newData, 0, 1);
				newRecordStore = true;
			}

			// Twice the data size must be free. A 100-byte record needs 200 bytes available.
			if (rs.getSizeAvailable() < newData.length*2) {
				// Not enough free space to write the data safely
				ret = false;
			}
			else {
				rs.setRecord(1, newData, 0, newData.length);
				newRecordStore = false;
			}
		}
		catch (Exception e) {
			ret = false;
		}

		if (rs != null) {
			try {
				rs.closeRecordStore();
				rs = null;

				// This removes a store that was just created but still holds only the placeholder,
				// whether the space check failed or an exception was thrown after addRecord.
				if (newRecordStore) {
					// If error while adding data, delete it
					deleteRecordStore((short)index);
				}
			}
			catch (Exception e) {
				HG.logError(e, new StringBuffer("Util.writeContentToRecordStore_Standard(").append(index).append(")").toString());
			}
		}
		return ret;
	}
}
