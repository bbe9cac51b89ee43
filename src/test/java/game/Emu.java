package game;

import java.io.InputStream;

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
				public boolean platformRequest(String url) { return false; }
			};
			Common common = new Common(ctx);
			common.setRecordStoreManager(new MemoryRecordStoreManager());
			common.setDevice(DeviceImpl.create(ctx, Emu.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
			midlet = new HG();
			MIDletBridge.setCurrentMIDlet(midlet);
		}
		return midlet;
	}
}
