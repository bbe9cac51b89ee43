/*
 * Starts the MIDlet, answers its sound question, and checks the splash, main menu 38 and its
 * cursor keys.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.Gfx;
import unnamed.Language;

public class StartTest {
	static int selected() throws Exception {
		return Emu.onGame(() -> HG.peekScreen().getSelected());
	}

	@Test
	public void soundAnswerLoadsShowsTheSplashAndOpensTheMainMenu() throws Exception {
		final Field state = HG.class.getDeclaredField("state");
		state.setAccessible(true);
		// A one-element array lets the wait's lambda record whether the splash state was seen in
		// any of its polls.
		final boolean[] splash = { false };
		Emu.midlet();
		// Key -7 answers the sound question, after which option 4, the music volume, reads 0.
		Emu.press(-7);
		Emu.waitFor("menu 38", () -> {         // after the load, splash 0 is painted on its own (state 8)
			splash[0] |= state.getInt(null) == 8 && HG.getCurrentScreenId() == 0;
			return Emu.topMenu() == 38;
		});
		assertTrue(splash[0]);
		Emu.onGame(() -> {
			assertEquals(0, HG.getOption(4));
			assertEquals("故事模式", Language.getString(HG.peekScreen().getItem(0)[3]));
		});
		// Down, then up, must move the selection one item and back to where it started.
		int first = selected();
		Emu.press(-2);
		assertEquals(first + 1, selected());
		Emu.press(-1);
		assertEquals(first, selected());
	}
}
