package game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void savedOptionsAreReadBackFromTheRecordStore() throws Exception {
		Emu.midlet();
		HG.setOption(4, 55);
		HG.saveOptions();
		Field options = HG.class.getDeclaredField("options");
		options.setAccessible(true);
		options.set(null, null);
		assertEquals(55, HG.getOption2(4));
	}
}
