package game;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import unnamed.Menu;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** MicroEmulator set up headless in the test JVM, with the MIDlet constructed as the emulator does. */
public class Emu {
	static HG midlet;
	/** The last URL the MIDlet passed to platformRequest (none is opened). */
	static String lastRequest;

	/**
	 * Built once per JVM and shared by every test; the later tests check midlet for null to start
	 * alone.
	 */
	static synchronized HG midlet() throws Exception {
		if (midlet == null) {
			EmulatorContext ctx = new EmulatorContext() {
				DisplayComponent display = new NoUiDisplayComponent();
				InputMethod input = new J2SEInputMethod();
				DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				FontManager fonts = new J2SEFontManager();
				public DisplayComponent getDisplayComponent() { return display; }
				public InputMethod getDeviceInputMethod() { return input; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
				public FontManager getDeviceFontManager() { return fonts; }
				public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
				// Records the URL and reports it as not handled.
				public boolean platformRequest(String url) { lastRequest = url; return false; }
			};
			Common common = new Common(ctx);
			// Record stores live in memory, so every JVM starts with no saves.
			common.setRecordStoreManager(new MemoryRecordStoreManager());
			common.setDevice(DeviceImpl.create(ctx, Emu.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
			midlet = new HG();
			MIDletBridge.setCurrentMIDlet(midlet);
			MIDletBridge.getMIDletAccess(midlet).startApp();
		}
		return midlet;
	}

	/** Answers the sound question as a player does and waits for main menu 38. */
	static void start(boolean sound) throws Exception {
		midlet();
		// -6 answers yes to sound, -7 no.
		press(sound ? -6 : -7);
		waitForMenu(38);
	}

	/** The longest wait for the game: long enough for a busy machine (a time limit is no assertion). */
	static final long LIMIT = 300000;

	/**
	 * Runs step on the game's thread, between two frames of its loop, and again after each following frame until it
	 * returns something, and returns that; what it throws is thrown here. (The loop queues its next frame before a
	 * step runs, so a step queued again runs right after that frame.)
	 */
	static Object repeat(String what, final Callable<Object> step) throws Exception {
		final Display display = Display.getDisplay(midlet);
		final Object[] out = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		display.callSerially(new Runnable() {
			public void run() {
				// After a timeout the latch is at 0, so a step still queued does nothing more.
				if (done.getCount() == 0) return;
				try {
					if ((out[0] = step.call()) == null) {
						// A null result queues the step again, to run after the next frame.
						display.callSerially(this);
						return;
					}
				} catch (Throwable t) {
					out[1] = t;
				}
				done.countDown();
			}
		});
		if (!done.await(LIMIT, TimeUnit.MILLISECONDS)) {
			// Counts down so any step still queued stops at its next run.
			done.countDown();
			throw new AssertionError("timed out waiting for " + what);
		}
		if (out[1] instanceof Exception) throw (Exception) out[1];
		if (out[1] != null) throw (Error) out[1];
		return out[0];
	}

	/** Calls c on the game's thread, between two frames, and returns its result. */
	static <T> T onGame(final Callable<T> c) throws Exception {
		// Wrapped in an array so that a null from c still ends the repeat.
		return (T) ((Object[]) repeat("the game's thread", () -> new Object[] { c.call() }))[0];
	}

	static void onGame(final Runnable r) throws Exception {
		onGame(() -> { r.run(); return null; });
	}

	/** Waits until the game's loop has run n more frames. */
	static void frames(int n) throws Exception {
		final int[] left = { n };
		// n + 1 calls, one now and one after each of n frames; the last returns non-null.
		repeat(n + " frames", () -> left[0]-- > 0 ? null : left);
	}

	/** Taps a key: it is down for two frames. */
	static void press(int keyCode) throws Exception {
		hold(keyCode, 2);
	}

	static void hold(int keyCode, int frames) throws Exception {
		hold(keyCode, frames, () -> null);
	}

	/**
	 * Holds a key down for the given frames (2 or more) of the game's loop, then releases it and lets the game run two
	 * frames with it released. seen is called on the game's thread right after the first frame that saw the key; its
	 * result is returned.
	 */
	static <T> T hold(final int keyCode, final int frames, final Callable<T> seen) throws Exception {
		final DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		final int[] step = { 0 };
		final Object[] result = { null };
		repeat("key " + keyCode, () -> {
			int s = step[0]++;
			// For a tap (frames 2): pressed at call 0, seen runs at call 2, released at call 2,
			// done at call 5 after two released frames.
			if (s == 0) display.keyPressed(keyCode);   // its event comes after the frame that the loop has queued
			if (s == 2) result[0] = seen.call();
			if (s == frames) display.keyReleased(keyCode);
			return s < frames + 3 ? null : result;
		});
		return (T) result[0];
	}

	/** The state of the menu on top of the screen stack, or -1 (on the game's thread). */
	static int topMenu() {
		Menu m = HG.hasScreen() ? HG.peekScreen() : null;
		// The top screen's stateId, or -1 when the stack is empty or its top is null.
		return m == null ? -1 : m.stateId;
	}

	static void waitForMenu(final int state) throws Exception {
		waitFor("menu " + state, () -> topMenu() == state);
	}

	interface Condition { boolean holds() throws Exception; }

	/** Waits until c holds, tested on the game's thread now and after each frame. */
	static void waitFor(String what, final Condition c) throws Exception {
		// what is returned as the non-null result that ends the wait.
		repeat(what, () -> c.holds() ? what : null);
	}
}
