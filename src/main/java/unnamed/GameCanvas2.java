/*
 * Full-screen canvas that forwards painting, key and pointer input, visibility and size changes to
 * HG and FlagTable. Keys set or clear a flag under the raw key code, because mapKeyCode returns
 * its input unchanged. Pointer events pass a code per kind: 2 for press, 1 for release and 3 for
 * drag. Hiding the canvas pauses the app and then reports true to onFocusChanged.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas2 extends Canvas
{
	private int mapKeyCode( int keyCode ) { return keyCode; }

    public GameCanvas2() {
		setFullScreenMode( true );
	}

    public void paint( Graphics g ) {
    	HG.paint( g );
    }	

	public void keyPressed( int keyCode ) {
		FlagTable.setFlag( mapKeyCode( keyCode ), true );
	}

	public void keyReleased( int keyCode ) {
        FlagTable.setFlag( mapKeyCode( keyCode ), false );
	}

    public void pointerPressed( int x, int y ) {
		FlagTable.pointerEvent( x, y, 2 );
    }

    public void pointerReleased( int x, int y ) {
		FlagTable.pointerEvent( x, y, 1 );
    }

    public void pointerDragged( int x, int y ) {
		FlagTable.pointerEvent( x, y, 3 );
    }

	public void hideNotify() {
		HG.instance.pauseApp();
		HG.onFocusChanged(true);
	}

	public void showNotify() {
		HG.onFocusChanged(false);
	}

	public void sizeChanged( int w, int h ) {
		HG.setScreenSize( w, h );
	}
}
