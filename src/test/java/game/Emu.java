package game;

import java.io.InputStream;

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
				public boolean platformRequest(String url) { lastRequest = url; return false; }
			};
			Common common = new Common(ctx);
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
		press(sound ? -6 : -7);
		waitForMenu(38);
	}

	/** Presses and releases a key on the current screen, a frame apart, as MicroEmulator does. */
	static void press(int keyCode) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(250);
		display.keyReleased(keyCode);
		Thread.sleep(250);
	}

	/** Holds a key down for ms milliseconds, then releases it. */
	static void hold(int keyCode, long ms) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(ms);
		display.keyReleased(keyCode);
		Thread.sleep(250);
	}

	static int topMenu() {
		Menu m = HG.hasScreen() ? HG.peekScreen() : null;
		return m == null ? -1 : m.stateId;
	}

	static void waitForMenu(final int state) throws Exception {
		waitFor("menu " + state, new Condition() { public boolean holds() { return topMenu() == state; } });
	}

	interface Condition { boolean holds(); }

	static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (top menu " + topMenu() + ")");
			Thread.sleep(50);
		}
	}
}
