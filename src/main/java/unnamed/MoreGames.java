package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;

// Static front for the optional more-games menu
public final class MoreGames {
	private static MenuListener impl = null;
	private static boolean keyHandled = false;
	
	public static boolean wasKeyHandled() { return impl != null ? keyHandled : false; }
	public static void clearKeyHandled() { keyHandled = false; }
	
	public static void start() {
		try {
			if ("MoreGamesHG" == null) { return; }
			impl = (MenuListener) Class.forName("unnamed.p").newInstance();
			if (impl!=null) { impl.onShow(); }
		} catch (Throwable t) {
			HG.logError(t, "MoreGames.<init>()");
		}			
	}
	
	public static void addMenuItems(Menu menu) {
		if (impl != null) { impl.onMenuAttached(menu); }
	}
	public static void dispatchCommand(int command, int index) {
		if (impl != null) { keyHandled = impl.onPointer(command, index); }
	}
	public static void tick() {
		if (impl != null) { impl.onHide(); }
	}
	public static void reloadGame() {
		if (impl != null) { impl.onUpdate(); }
	}
	public static void paint(Graphics g) {
		if (impl != null) { impl.paintForeground(g); }		
	}
	public static void paintOverlay(Graphics g) {
		if (impl != null) { impl.paintBackground(g); }		
	}		
	public static boolean handleKey(int key, boolean pressed) {
		if (impl == null) { return false; }
		boolean r = impl.onKey(key, pressed);
		// an unhandled key 8 still counts once if a command was handled before
		if (!r && impl != null && key == 8 && keyHandled) { 
			keyHandled = false;
			r=true;
		}
		return r;
	}
	
	public static boolean consumesKey(int key) {
		return impl == null ? false : impl.onSoftKey(key);		
	}
	
}
