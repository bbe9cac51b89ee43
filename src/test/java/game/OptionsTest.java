/*
 * Checks that an option survives a save after its in-memory options are dropped.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void savedOptionsAreReadBackFromTheRecordStore() throws Exception {
		Emu.midlet();
		final Field options = HG.class.getDeclaredField("options");
		options.setAccessible(true);
		assertEquals(55, (int) Emu.onGame(() -> {
			HG.setOption(4, 55);
			HG.saveOptions();
			// With the cached field cleared, the 55 returned can only come from the saved record.
			options.set(null, null);
			return HG.getOption(4);
		}));
	}
}
