package unnamed;

import javax.microedition.lcdui.Graphics;

public interface MenuListener {

    public void onShow();
    public void onMenuAttached(Menu menu);
    public boolean onKey(int key, boolean pressed);
    public boolean onSoftKey(int key);
    public void paintBackground(Graphics g);
    public void paintForeground(Graphics g);
    public void onHide();
    public void onUpdate();
    public boolean onPointer(int x, int y);

}
