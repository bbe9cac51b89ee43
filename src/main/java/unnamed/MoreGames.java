/*
 * Forwards menu, paint, tick and key calls to a MenuListener that start loads by reflection as
 * unnamed.p, and tracks whether its screen is showing. Before start, or if loading fails, impl
 * stays null and every call does nothing or returns false.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;

// Static front for the optional more-games menu
public final class MoreGames {
	private static MenuListener impl = null;
	private static boolean showing = false;
	
	public static boolean isShowing() { return impl != null ? showing : false; }
	public static void hide() { showing = false; }
	
	public static void start() {
		try {
			if ("MoreGamesHG" == null) { return; }
			impl = (MenuListener) Class.forName("unnamed.p").newInstance();
			if (impl!=null) { impl.init(); }
		} catch (Throwable t) {
			HG.logError(t, "MoreGames.<init>()");
		}			
	}
	
	public static void addMenuItems(Menu menu) {
		if (impl != null) { impl.onMenuAttached(menu); }
	}
	public static void dispatchCommand(int command, int index) {
		// The listener's answer decides whether the screen shows: true opens it and false closes
		// it.
		if (impl != null) { showing = impl.onCommand(command, index); }
	}
	public static void tick() {
		if (impl != null) { impl.tick(); }
	}
	public static void reload() {
		if (impl != null) { impl.reload(); }
	}
	/**
	 * paint draws the listener's foreground and paintOverlay its background.
	 */
	public static void paint(Graphics g) {
		if (impl != null) { impl.paintForeground(g); }		
	}
	public static void paintOverlay(Graphics g) {
		if (impl != null) { impl.paintBackground(g); }		
	}		
	public static boolean handleKey(int key, boolean repeated) {
		if (impl == null) { return false; }
		boolean r = impl.onKey(key, repeated);
		// an unhandled key 8 closes the screen while it shows
		if (!r && impl != null && key == 8 && showing) { 
			showing = false;
			r=true;
		}
		return r;
	}
	
	public static boolean handleKeyRelease(int key) {
		return impl == null ? false : impl.onKeyReleased(key);		
	}
	
}
