package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.Gfx;
import unnamed.Language;

public class StartTest {
	@Test
	public void soundAnswerLoadsAndOpensTheMainMenu() throws Exception {
		Emu.start(false);
		assertEquals(0, HG.getOption2(4));
		assertEquals("故事模式", Language.getString(HG.peekScreen().getItem(0)[3]));
		int first = HG.peekScreen().getSelected();
		Emu.press(-2);
		assertEquals(first + 1, HG.peekScreen().getSelected());
		Emu.press(-1);
		assertEquals(first, HG.peekScreen().getSelected());
	}
}
