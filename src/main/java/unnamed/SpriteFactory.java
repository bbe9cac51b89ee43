/*
 * Builds and shows a modal text dialog on the HG screen stack, and holds static sprite arrays and
 * spawn timers that clearSprites partly resets.
 */
package unnamed;

import game.HG;

public class SpriteFactory {
   public static int[] spawnedSprites = null;
   public static int[] cachedSprites = null;
   public static int[] spawnTimers = new int[4];

   /**
    * An action of -1 leaves that key unassigned. Top and bottom padding is a sixth of the screen
    * height, e.g. 320 gives 53. The menu is returned already laid out and pushed.
    */
   public static Menu createDialog(int text, int title, int leftAction, int fireAction, int rightAction) {
      Menu menu = new Menu();
      menu.style = 6;
      menu.animated = false;
      menu.addItemWithParams(103, title, 1);
      menu.addItemWithParams(101, text, 1);
      if(leftAction != -1) {
         menu.leftKeyAction = leftAction;
         menu.leftKeyMode = 1;
      }

      if(rightAction != -1) {
         menu.rightKeyAction = rightAction;
         menu.rightKeyMode = 0;
      }

      if(fireAction != -1) {
         menu.fireAction = fireAction;
      }

      menu.rightPad = 5;
      menu.leftPad = 5;
      menu.topPad = menu.bottomPad = Gfx.screenHeight / 6;
      menu.layout(false);
      HG.pushScreen(menu);
      return menu;
   }

   /**
    * Only spawnedSprites is reset, while cachedSprites and spawnTimers keep their values.
    */
   public static void clearSprites() {
      spawnedSprites = null;
   }
}
