/*
 * Callbacks for an object tied to a Menu: setup, attachment, key presses and releases, commands,
 * painting behind and over it, ticking and reloading.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface MenuListener {

    public void init();
    public void onMenuAttached(Menu menu);
    public boolean onKey(int key, boolean repeated);
    public boolean onKeyReleased(int key);
    public void paintBackground(Graphics g);
    public void paintForeground(Graphics g);
    public void tick();
    public void reload();
    public boolean onCommand(int command, int index);

}
