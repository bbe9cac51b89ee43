/*
 * Runs the more-games screen from key=value settings read from the /mi resource, where an
 * application property with the same key takes precedence. init picks a mode: a single URL to
 * open, a list of games numbered from 1, or disabled when neither is configured. In list mode the
 * selected index drives reload, which loads icons and wraps that game's description. tick scrolls
 * the text and paintForeground draws the icon, description and softkey icons.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class p implements MenuListener {

	private int state = -1; // -1=disabled 0=single url 2=game list
	private int gameCount = 0;
	private Hashtable properties = null;
	private Image iconsImage = null;
	private Image gameIcon = null;
	private int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;
	private int scrollOffset = 0;
	private int scrollDelay = 0;
	private String[] descLines = null;
	/**
	 * selected is 1-based and wraps between 1 and gameCount; iconWidth is one sixth of the softkey
	 * icon strip.
	 */
	private int iconWidth = 0, iconHeight = 0, selected = 1;
	/**
	 * Holds what Language.addStringWithFlag returned for the configured name, or 25 without one;
	 * it fills the fourth slot of the inserted menu item.
	 */
	private int titleWidth;
	private String url; // if moregames == URL

	public void init() {
		log("init");
		properties = new Hashtable();
		if (!readConfig()) {
			state = -1;
			return;
		}
		String gameName = getProperty("moregames.name");
		if (gameName == null) {
			titleWidth = 25;
		} else {
			titleWidth = Language.addStringWithFlag(gameName, false);
		}

		// jad attribute mode 
		url = AppUtil.getAppProperty(getProperty("moregames.url.jad.key"));
		if (url == null) { // not jad mode
			// fallback to single game mode
			url = getProperty("moregames.url");
		}
		// single game mode
		if (url != null) {
			state = 0;
			return;
		}
		else {
			// count properties that are available
			int i=0;
			// Counting stops at the first missing name, so games must be numbered 1, 2, 3 and so
			// on without gaps.
			while (getProperty("moregames.game."+(++i)+".name") != null) {
				gameCount++;
			}
			log("we have " + gameCount + " games available");
			if (gameCount <= 0) {
				state = -1;
				return;
			}
			state = 2;
		}
	}

	// interface /////////////////////////////////////////////

	/** Notification that another menu needs us to handle events */
	public void onMenuAttached(Menu menu) {
		if (menu == null) { return; }
		else if (state == -1) { return; }
		switch (menu.stateId) {
		case 38: 

			int pos = menu.getItemCount();
			// The item goes second when the menu already has entries and first when it is empty.
			// The two modes differ only in the fifth value, 24577 for a URL and 24578 for the
			// list.
			if (pos>0) { pos= 1; }

			if (state == 0) { // goto web
				// provide goto game menuItem
				menu.insertItem(new int[] {
						202, 0, 0, titleWidth, 24577,
						0
				}, pos); // moregames menu item
			}

			else {	 // (state == 2)
				menu.insertItem(
						new int[] { 
								202,
								0, 0, titleWidth, 24578, 
								0
						}, pos); // moregames menu item
			}
			log("insert menu item");
			break;
		}		
	}
	
	// Called on commands;
	public boolean onKey(int key, boolean repeated) {
		switch (key) {
		case 7:
			openGame(selected);
			return true;
		// this is a game name selector
		case 3:
			if (selected > 1) { selected--; }
			else { selected = gameCount; }
			this.reload();
			return true;
		case 4:
			if (selected < gameCount) { selected++; }
			else { selected = 1; }
			this.reload();
			return true;
		case 8:
			MoreGames.hide();
		return true;
	}
		return false;
	}
	
	public boolean onKeyReleased(int key) {
		return false;
	}
	
	public void openGame(int num) {
		String prop = "moregames.game." + num + ".link.jad.key";
		// The first lookup yields the name of a key and the second that key's value; without it,
		// the plain link property is used.
		prop = getProperty(prop);
		String url = getProperty(prop);
		if (url == null) {
			prop = "moregames.game." + num + ".link";
			url = getProperty(prop);
		}
		if (url != null && !url.equals("")) {
			log("perform platformRequest(" + url + ")");
			Device.openPlatformLink(url);
		}
	}
	
	public void paintBackground(Graphics g) {
	}
	public void paintForeground(Graphics g) {
		Gfx.resetClip(g);
		Gfx.fillBackground(g, 0);
		g.setColor(0xFFFFFF);
		if (gameIcon != null) {
			g.drawImage(gameIcon, (Gfx.screenWidth>>1), 5, Graphics.TOP|Graphics.HCENTER);
		}
		paintDescription(g);
		paintButtons(g);
	}
	
	private void paintButtons(Graphics g) {
		String prop = "moregames.game." + selected + ".link";
		boolean hasLink = (null != getProperty(prop));
		if (iconsImage != null && gameCount > 1) {
			g.setClip(0, 0, iconWidth, Gfx.screenHeight);
			// Each clip shows one frame of the six-frame strip, since shifting the image n frame
			// widths left of the clip selects frame n. Here frame 5 goes at the left edge and
			// frame 4 at the right, both centred vertically.
			g.drawImage(iconsImage, 0 - (5 * iconWidth), (Gfx.screenHeight >> 1) - (iconHeight >> 1), Graphics.TOP | Graphics.LEFT);
			g.setClip(Gfx.screenWidth - iconWidth, 0, iconWidth, Gfx.screenHeight);
			g.drawImage(iconsImage, Gfx.screenWidth - iconWidth - 4*iconWidth, (Gfx.screenHeight >> 1) - (iconHeight >> 1), Graphics.TOP | Graphics.LEFT);
		}
		// Frame 0 goes at bottom left only when the selected game has a plain link property, while
		// frame 1 at bottom right is always drawn.
		if (hasLink && iconsImage != null) {
			g.setClip(0, Gfx.screenHeight - iconHeight, iconWidth, iconHeight);	
			g.drawImage(iconsImage, 0 * iconWidth, Gfx.screenHeight - iconHeight, Graphics.TOP | Graphics.LEFT);
		}
		if (iconsImage != null) {
			g.setClip(Gfx.screenWidth - iconWidth, Gfx.screenHeight - iconHeight, iconWidth, iconHeight);	
			g.drawImage(iconsImage, Gfx.screenWidth - iconWidth - 1 * iconWidth, Gfx.screenHeight - iconHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	public int paintDescription(Graphics g) {
		if (this.descLines == null) { return 0; }
		int h = Gfx.getFontHeight(0);
		int lenPx = (h * this.descLines.length);
		// Text taller than the clip gets two blank rows appended, so the wrap-around leaves a gap.
		int lines = (lenPx > this.clipHeight) ? this.descLines.length + 2 : this.descLines.length;
		int y = this.clipY - (this.scrollOffset % h);
		int mdl = (this.scrollOffset / h) % lines;
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
		
		g.setFont(Gfx.getFont(0));
		for (int n = 0; n < lines; n++) {
			if (mdl < this.descLines.length) {
				g.drawString(this.descLines[mdl], (Gfx.screenWidth>>1), y, Graphics.TOP | Graphics.HCENTER);
			}
			y += h;
			// wrap around to the first line
			mdl ++;
			if (mdl>=lines) { mdl = 0; }
		}
		return this.scrollOffset;
	}

	/** Advances the description scroll. */
	public void tick() {
		// scroll once the delay has run out and the text exceeds the clip
		boolean scroll = (this.descLines != null && (scrollDelay<=0));
		// After reload sets the delay to 800, eight ticks bring it to 0 and scrolling starts on
		// the ninth.
		if (scroll) {
			if (this.descLines.length * Gfx.getFontHeight(0) > this.clipHeight) {
				this.scrollOffset ++;
			}
		} else { this.scrollDelay -= 100; }
	}

	/** Loads icons and the description of the selected game. */
	public void reload() {
		// icons
		if (iconsImage == null) {
			try {
				iconsImage = Image.createImage("/mg/softkeyicons.png");
				iconWidth = iconsImage.getWidth() / 6;	
				iconHeight = iconsImage.getHeight();
			} catch (Exception e) {
				iconsImage = null;
				iconHeight = 0;
				iconWidth = 0;
			}
		}
		// Without the strip, the font height stands in for icon size, so the text area still
		// leaves margins.
		if (iconsImage==null) { iconWidth = iconHeight = Gfx.getFontHeight(0); }

		clipX = iconWidth;
		clipWidth = Gfx.screenWidth - 2 * clipX;
		
		clipY = 5;
		clipHeight = Gfx.screenHeight - (clipY + iconHeight );
		
		// image icon
		String desc = "";
		String prop = "moregames.game." + selected + ".name";
		// Nothing changes unless the selected game has a name. The description comes from the /mi
		// table only, with no application property override.
		if (null!=getProperty(prop)) {
			desc = (String)properties.get("moregames.game."+selected+".desc");
			try { 
				gameIcon = Image.createImage("/mg/game" + selected + ".png");
				// clipY becomes the icon height plus 10, moving the text below the icon.
				clipY = gameIcon.getHeight() + 10;
				clipHeight = Gfx.screenHeight - (clipY + iconHeight );
			} catch (Exception e) { gameIcon = null; }
			descLines = (desc != null) ? Language.wrapText(desc, Gfx.getFont(0), clipWidth) : null;
			this.scrollOffset = 0;
			this.scrollDelay = 800;
		}
	}

	public boolean onCommand(int action, int index) {
		switch (action) {
		// Action 1 opens the single URL and returns false, so MoreGames marks the screen hidden;
		// any other action reloads and returns true to show it.
		case 1:
			if (url != null && (url.length() != 0)) {
				log("perform platformRequest(" + url + ")");
				Device.openPlatformLink(url);
			}
			return false;
		default:
			reload();
		return true;
		}
	}

	// logic /////////////////////////////////////////////////

	private boolean readConfig() {
		log("reading mi file");
		try {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/mi"));
			if (dis == null) {
				log("mi-File not found!");
				return false;
			}
			// read entries until the end of the stream
			try {
				// Each readUTF string may hold several lines. Any exception, normally the end of
				// the stream, ends the loop and closes the stream, so a file with no entries still
				// counts as success.
				while (true) {
					setProperties(dis.readUTF());
				}
			} catch (Exception e) {
				dis.close();
			}
			return true;
		} catch (Exception e) {
			HG.logError(e, "readConfig()");
			return false;
		}
	}

	private void setProperties(String s) {
		if (s == null) { return; }
		StringBuffer keyBuf = new StringBuffer();
		StringBuffer valBuf = new StringBuffer();
		int readPos = 0;
		int endPos = 0;
		// Lines end in \r plus one more byte, and text after the last \r is ignored; keys and
		// values are not trimmed. Example: for "a=1\r\nb=2\r\n", the first pass stores a=1 and
		// moves readPos to 5.
		while ((endPos = s.indexOf('\r', readPos)) != -1) {
			int tmp = s.indexOf('=', readPos);
			if (tmp == -1) {
				log("setProperties() failed to find key-value seperator: =");
				break;
			}
			if (tmp > endPos) { readPos = endPos + 2; continue; } // a line without '=' is skipped
			keyBuf.append(s.substring(readPos, tmp++));
			valBuf.append(s.substring(tmp, endPos));
			readPos = endPos + 2; // skip \n byte
			log(keyBuf.toString() + " ## " + valBuf.toString());
			properties.put(keyBuf.toString(), valBuf.toString());
			keyBuf = new StringBuffer();
			valBuf = new StringBuffer();
		}
	}

	private String getProperty(String key) {
		if (key == null || key.equals("")) { return null; }
		// jad property can be overriden (kind of fallback system)
		String s = AppUtil.getAppProperty(key);
		if (s != null) { return s; }
		return (String)properties.get(key);
	}

	/**
	 * Has an empty body, so every log call in this class does nothing.
	 */
	private final static void log(String str) {
	}
}
