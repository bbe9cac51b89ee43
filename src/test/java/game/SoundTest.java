package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequencer;

import org.junit.Test;

import unnamed.JSR135Sound;
import unnamed.SoundManager;

/**
 * Follows SoundManager's player states (0 started, 1 stopped, 3 muted) through the sound events. Where an audio device
 * plays the sounds they end by themselves (an effect after 1/8 s, the music after 3 s), so a state is read in the frame
 * that sets it, and music early in a track.
 */
public class SoundTest {
	/**
	 * 11 bytes per sound, with the state first: sound 21 reads index 231.
	 */
	static int state(int sound) { return SoundManager.soundData[sound * 11]; }

	static Player player(int sound) throws Exception {
		Field f = JSR135Sound.class.getDeclaredField("players");
		f.setAccessible(true);
		// One player per sound index.
		return ((Player[]) f.get(null))[sound];
	}

	/** The end of the track, as MicroEmulator's MIDI player reports it: it closes itself and tells its listeners. */
	static void endOfMedia(Player player) throws Exception {
		((MetaEventListener) player).meta(new MetaMessage(0x2F, new byte[0], 0));
	}

	static boolean titleStarted() { return state(0) == 0 || state(1) == 0; }

	/**
	 * The title music is sound 0 or sound 1, whichever is started.
	 */
	static Player titlePlayer() throws Exception { return player(state(0) == 0 ? 0 : 1); }

	/** Whether MIDI plays here, opened as the game's players open it. Only then does a track end by itself. */
	static final boolean AUDIO = midiOpens();

	static boolean midiOpens() {
		try {
			Sequencer sequencer = MidiSystem.getSequencer();
			// Opening, not just getting, the sequencer shows whether a device exists. It is closed
			// again so the game can open it.
			sequencer.open();
			sequencer.close();
			return true;
		} catch (MidiUnavailableException e) {
			return false;
		}
	}

	/**
	 * Waits for the first second of a title track, which plays for 3 s. A track that ends by itself is started again on
	 * its player's thread, and that can finish after a stopAll of the game's thread: so music is checked early in a
	 * track. A player that is closing at its end reads 0.
	 */
	static void waitForTitleStart() throws Exception {
		Emu.waitFor("a title track's first second", () -> {
			if (!titleStarted() || titlePlayer().getState() != Player.STARTED) return false;
			long time = titlePlayer().getMediaTime();
			// Media time is in microseconds, so below 1000000 is the first second. 0 is excluded
			// because a closing player reads 0. Without audio the time is not checked.
			return !AUDIO || time > 0 && time < 1000000;
		});
	}

	@Test
	public void musicAndEffectsFollowTheScreens() throws Exception {
		Emu.start(true);
		Emu.waitFor("title music", () -> {
			if (state(0) != 0) return false;
			assertEquals(100, HG.getOption(4));
			assertEquals(Player.STARTED, player(0).getState());
			// The track is ended by hand, and the game must start a title track again.
			endOfMedia(player(0));
			return true;
		});
		Emu.waitFor("title music again", SoundTest::titleStarted);
		Emu.onGame(() -> {
			Emu.midlet.pauseApp();
			// Pause mutes the title music (state 3) rather than stopping it.
			assertEquals(true, state(0) == 3 || state(1) == 3);
			Emu.midlet.resumeApp();
		});
		Emu.waitFor("title music resumed", SoundTest::titleStarted);

		MainMenuTest.select(-2, 3, 53);     // options
		Emu.press(-5);
		Emu.waitForMenu(43);
		MainMenuTest.select(-2, 6, 4);      // music slider: the volume of the playing music changes
		waitForTitleStart();
		final Player music = Emu.onGame(SoundTest::titlePlayer);
		Emu.hold(-3, 2, () -> {
			assertEquals(true, HG.getOption(4) < 100);
			// Changing the volume must keep the same player and not create a new one.
			assertSame(music, titlePlayer());
			return null;
		});
		waitForTitleStart();
		Emu.hold(-2, 2, () -> {             // effect slider: music stops
			// Slot 6 value 5 is the effect slider (option 5).
			assertEquals(5, HG.peekScreen().getItem(HG.peekScreen().getSelected())[6]);
			assertEquals(false, titleStarted());
			return null;
		});
		Player preview = Emu.hold(-4, 2, () -> {
			assertEquals(true, HG.getOption(5) > 0);
			assertEquals(0, HG.getOption(4));
			assertEquals(0, state(21));
			return player(21);
		});
		Emu.onGame(() -> { endOfMedia(preview); return null; });
		Player next = Emu.hold(-4, 2, () -> {
			assertEquals(0, state(21));
			return player(21);
		});
		// After its end, a preview plays on a new player, not on the closed one.
		assertNotSame(preview, next);
		Emu.press(-7);                      // cancel
		Emu.waitForMenu(38);
		// Cancel restores music volume 100.
		Emu.onGame(() -> assertEquals(100, HG.getOption(4)));

		MainMenuTest.select(-1, 3, 50);     // story: loading stops all; map 0 starts on its entrance cell
		Emu.press(-5);
		Emu.waitFor("entrance music", () -> state(3) == 0);
		Emu.onGame(() -> assertEquals(false, titleStarted()));
	}
}
