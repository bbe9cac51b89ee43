/*
 * Draws a full-screen yes/no prompt and waits for a key. The answer is stored in the static
 * introShown flag before HG.initCanvas runs and HG.instance is queued through callSerially.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/** The first screen: asks whether to switch the sound on, then starts the game loop. */
public class GameCanvas extends Canvas
{
	public static int linkKey = -6;
	public static int exitKey = -7;
	public static boolean introShown;

	public GameCanvas( HG midlet, Canvas next ) {
		setFullScreenMode( true );
		Display.getDisplay( midlet ).setCurrent( this );
	}

	public void paint( Graphics g ) {
		int w = getWidth(), h = getHeight();
		g.setColor( 0 );
		g.fillRect( 0, 0, w, h );
		g.setColor( 0xFFFFFF );
		g.drawString( "开启声音?", w / 2, h / 2, Graphics.BASELINE | Graphics.HCENTER );
		g.drawString( "是", 2, h - 2, Graphics.BOTTOM | Graphics.LEFT );
		g.drawString( "否", w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT );
	}

	/**
	 * Keys other than exitKey, linkKey or a FIRE action return early, so the prompt stays up.
	 * exitKey is checked first, so it wins if a code matches both.
	 */
	public void keyPressed( int keyCode ) {
		if ( keyCode == exitKey ) {
			introShown = false;
		} else if ( keyCode == linkKey || getGameAction( keyCode ) == FIRE ) {
			introShown = true;
		} else {
			return;
		}
		HG.initCanvas();
		// callSerially runs HG.instance after this key event has been handled, not inside
		// keyPressed.
		Display.getDisplay( HG.instance ).callSerially( HG.instance );
	}
}
