/*
 * Full-screen canvas that shows two logo images on black and makes itself the current display as
 * soon as it is built. The link key opens a platform link, and the exit key ends the application.
 * Key codes are compared by absolute value, so a sign difference between devices still matches.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoCanvas extends Canvas {
	public static int screenWidth;
	public static int screenHeight;
	
	public static Image lastLogoImage;
	public static Image logoImage;
	public LogoCanvas() {
		this.setFullScreenMode(true);
		screenWidth = Gfx.screenWidth;
		screenHeight = Gfx.screenHeight;
		loadImages();
		Display.getDisplay(HG.instance).setCurrent(this);
	}
	
	public void keyPressed(int keyCode) {
		if (Math.abs(keyCode) == Math.abs(GameCanvas.linkKey)) {
			Device.openPlatformLink("\n\nhttp://wap.portal.example/?from=game");
		}
		else if (Math.abs(keyCode) == Math.abs(GameCanvas.exitKey)) {
			HG.instance.destroyApp(false);
		}
	}
	public void keyReleased(int keyCode) {
	}
	
	public void paint(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The first image is centred on screen, and the second is centred along the bottom edge.
		g.drawImage(lastLogoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER|Graphics.VCENTER);
		g.drawImage(logoImage, screenWidth / 2, screenHeight, Graphics.HCENTER|Graphics.BOTTOM);
	}
	
	public void loadImages() {
		try {
			lastLogoImage = Image.createImage("/logo/last.png");
			logoImage = Image.createImage("/logo/1.png");
		} catch (Exception e) {
			System.out.println("there is a error when init");
		}
	}

}
