package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;

import org.junit.Test;

import unnamed.JSR135Sound;
import unnamed.SoundManager;

/** Follows SoundManager's player states (0 started, 1 stopped, 3 muted) through the sound events. */
public class SoundTest {
	static int state(int sound) { return SoundManager.soundData[sound * 11]; }

	static Player player(int sound) throws Exception {
		Field f = JSR135Sound.class.getDeclaredField("players");
		f.setAccessible(true);
		return ((Player[]) f.get(null))[sound];
	}

	/** The end of the track, as MicroEmulator's MIDI player reports it: it closes itself and tells its listeners. */
	static void endOfMedia(int sound) throws Exception {
		((MetaEventListener) player(sound)).meta(new MetaMessage(0x2F, new byte[0], 0));
	}

	static boolean titleStarted() { return state(0) == 0 || state(1) == 0; }

	static void select(int key, int slot, int value) throws Exception {
		while (HG.peekScreen().getItem(HG.peekScreen().getSelected())[slot] != value) Emu.press(key);
	}

	@Test
	public void musicAndEffectsFollowTheScreens() throws Exception {
		Emu.start(true);
		Emu.waitFor("title music", () -> state(0) == 0);
		assertEquals(100, HG.getOption2(4));
		assertEquals(Player.STARTED, player(0).getState());
		endOfMedia(0);
		Emu.waitFor("title music again", SoundTest::titleStarted);
		Emu.midlet.pauseApp();
		assertEquals(true, state(0) == 3 || state(1) == 3);
		Emu.midlet.resumeApp();
		Emu.waitFor("title music resumed", SoundTest::titleStarted);

		select(-2, 3, 53);                  // options
		Emu.press(-5);
		Emu.waitForMenu(43);
		select(-2, 6, 4);                   // music slider
		Player music = player(state(0) == 0 ? 0 : 1);
		Emu.press(-3);
		assertEquals(true, HG.getOption2(4) < 100);
		assertSame(music, player(state(0) == 0 ? 0 : 1));
		select(-2, 6, 5);                   // effect slider: music stops
		assertEquals(false, titleStarted());
		Emu.press(-4);
		assertEquals(true, HG.getOption2(5) > 0);
		assertEquals(0, HG.getOption2(4));
		assertEquals(0, state(21));
		Player preview = player(21);
		endOfMedia(21);
		Emu.press(-4);
		assertEquals(0, state(21));
		assertNotSame(preview, player(21));
		Emu.press(-7);                      // cancel
		Emu.waitForMenu(38);
		assertEquals(100, HG.getOption2(4));

		select(-1, 3, 50);                  // story: loading stops all; map 0 starts on its entrance cell
		Emu.press(-5);
		Emu.waitFor("entrance music", () -> state(3) == 0);
		assertEquals(false, titleStarted());
	}
}
