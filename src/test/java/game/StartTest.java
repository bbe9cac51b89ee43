package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Gfx;
import unnamed.Language;

public class StartTest {
	static int selected() throws Exception {
		return Emu.onGame(() -> HG.peekScreen().getSelected());
	}

	@Test
	public void soundAnswerLoadsAndOpensTheMainMenu() throws Exception {
		Emu.start(false);
		Emu.onGame(() -> {
			assertEquals(0, HG.getOption2(4));
			assertEquals("故事模式", Language.getString(HG.peekScreen().getItem(0)[3]));
		});
		int first = selected();
		Emu.press(-2);
		assertEquals(first + 1, selected());
		Emu.press(-1);
		assertEquals(first, selected());
	}
}
