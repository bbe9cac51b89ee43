package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.AppUtil;
import unnamed.LogoCanvas;
import unnamed.Menu;
import unnamed.MoreGames;

/** Each main-menu entry opened with the keys; the quit test ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
	/** Moves the cursor with key to the item whose slot holds value. */
	static void select(int key, final int slot, int value) throws Exception {
		while (Emu.onGame(() -> HG.peekScreen().getItem(HG.peekScreen().getSelected())[slot]) != value) Emu.press(key);
	}

	/**
	 * Uses key -2 (down). It loops until some item's slot holds value, so it never returns if no
	 * item does.
	 */
	static void select(int slot, int value) throws Exception {
		select(-2, slot, value);
	}

	/** Opens the main-menu entry that sends command cmd. */
	static void open(int cmd) throws Exception {
		// All tests share one emulator run, and only the first test to get here starts the MIDlet.
		if (Emu.midlet == null) Emu.start(false);
		Emu.waitForMenu(38);
		select(4, cmd);
		Emu.press(-5);
	}

	@Test
	public void anEmptyMenuStillTakesItsKeys() throws Exception {
		if (Emu.midlet == null) Emu.start(false);
		Emu.waitForMenu(38);
		Emu.onGame(() -> {                   // a list built in code, as the level list is, with no entries
			Menu empty = new Menu();
			empty.rightKeyAction = 4101;
			empty.rightKeyMode = 2;
			HG.pushScreen(empty);
		});
		// Down on a list with no entries must not fail. Back then pops that list and leaves main
		// menu 38 on top.
		Emu.press(-2);
		Emu.press(-7);                       // back
		assertEquals(38, (int) Emu.onGame(Emu::topMenu));
	}

	@Test
	public void helpShowsTheKeysScrollsAndGoesBack() throws Exception {
		open(14);
		Emu.waitForMenu(0);
		Emu.onGame(() -> assertTrue(String.join("\n", HG.peekScreen().getItemStrings(2)).startsWith("上, 2键:\n向上移动")));
		Emu.press(-2);
		Emu.onGame(() -> assertTrue(HG.peekScreen().canScrollUp));
		Emu.press(-7);
		Emu.waitForMenu(38);
	}

	@Test
	public void moreGamesSwitchesGamesAndGoesBack() throws Exception {
		open(24578);
		assertTrue(Emu.onGame(MoreGames::isShowing));
		final Field impl = MoreGames.class.getDeclaredField("impl");
		impl.setAccessible(true);
		final Field game = Emu.onGame(() -> impl.get(null).getClass().getDeclaredField("selected"));
		game.setAccessible(true);
		// Right moves the selection to 2 and left moves it back to 1, one step per press.
		Emu.press(-4);
		assertEquals(2, Emu.onGame(() -> game.get(impl.get(null))));
		Emu.press(-3);
		assertEquals(1, Emu.onGame(() -> game.get(impl.get(null))));
		Emu.press(-7);
		assertTrue(!Emu.onGame(MoreGames::isShowing));
	}

	@Test
	public void optionsOkSavesThemAndCancelRestoresThem() throws Exception {
		open(0x402B);
		Emu.waitForMenu(43);
		Emu.press(-5);                       // check box: vibration (option 9)
		select(6, 4);                        // music volume slider
		Emu.press(-4);
		int music = Emu.onGame(() -> HG.getOption(4));
		assertTrue(music > 0);
		Emu.press(-6);                       // OK
		Emu.waitForMenu(38);
		byte[] saved = Emu.onGame(() -> {
			DataInputStream ds = AppUtil.openRecordStream(0);
			// Record 0 is a length byte and then one byte per option, so option n is saved[n].
			byte[] b = new byte[ds.readByte()];
			ds.readFully(b);
			return b;
		});
		assertEquals(1, saved[9]);
		assertEquals(music, saved[4]);
		open(0x402B);
		Emu.waitForMenu(43);
		select(6, 4);
		Emu.press(-4);
		// A second raise, so that cancel has a changed value to undo. It must restore the saved
		// value, not keep this one.
		assertTrue(Emu.onGame(() -> HG.getOption(4)) > music);
		Emu.press(-7);                       // cancel
		Emu.waitForMenu(38);
		assertEquals(music, (int) Emu.onGame(() -> HG.getOption(4)));
	}

	@Test
	public void quitAsksThenTheLogoScreenRequestsItsLink() throws Exception {
		// The question is asked twice: no must return to menu 38 before yes is tried.
		open(0x4028);
		Emu.waitForMenu(40);
		Emu.press(-7);                       // no: back to the main menu
		Emu.waitForMenu(38);
		open(0x4028);
		Emu.waitForMenu(40);
		Emu.press(-6);                       // yes: the exit screen
		Emu.onGame(() -> {
			Displayable logo = Display.getDisplay(HG.instance).getCurrent();
			assertTrue(logo instanceof LogoCanvas);
			((LogoCanvas) logo).keyPressed(-6);  // its link key, as the emulator hands it on; then the MIDlet ends
		});
		// This is the emulator's record of the MIDlet's last platform request, read after the
		// MIDlet has ended.
		assertEquals("\n\nhttp://wap.portal.example/?from=game", Emu.lastRequest);
	}
}
