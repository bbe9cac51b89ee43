/*
 * Runs a timed dodging minigame. start places six bars in distinct lanes, each with a random
 * length, speed and kind. update moves the bars each tick and moves a grid-stepping cursor whose
 * direction handleInput sets; render draws the bars with motion trails, then the cursor and the
 * seconds left. All state is static and shared, so start must run before update or render, and
 * clearBars drops the bars afterwards. Horizontal values are in thousandths of screen width, and
 * the cursor's vertical value is in hundredths of one lane height.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;

public class EqualizerGame {

    /**
     * Bar colours, indexed by bar kind 0, 1 and 2.
     */
    public static final int[] PALETTE =
    {
        0xFFEE00, 0xFF8800, 0xDD0000
    };

    // bar slots: 0 lane, 1 length, 2 speed, 3 kind, 4 position, 5..14 trail positions
    public static int[][] bars;

    /**
     * Cursor x in thousandths of screen width; it starts at 500, moves in steps of 20 and stops on
     * multiples of 100.
     */
    public static int cursorX;

    /**
     * Cursor y in hundredths of a lane height from the top lane's centre, so 100 is one lane
     * lower; it starts at 660, below lane 5.
     */
    public static int cursorY;

    /**
     * Movement state: 0 up, 1 right, 2 down, 3 left, 5 idle; only the idle state accepts a new
     * direction.
     */
    public static int mode = 5;

    /**
     * Object notified when the game ends; endGame clears it, so it is notified once.
     */
    private static GameObject listener;

    /**
     * Countdown lowered by 100 per update; render shows timer / 1000.
     */
    private static int timer;

    /**
     * Fills bars 0 to 5, so number must be at least 6. Timer example: mapStats[1] of 3 and skill
     * level 0 give 25000 - 3000 = 22000, which lasts 220 updates and shows as 22; the floor of
     * 10000 keeps at least 100 updates.
     */
    public static final void start(int number, GameObject game)
    {
        bars = new int[number][15];
        int bits = 0;
        int max = 6;
        for (int i = 0; i < max; i++)
        {
            if (bits == 0)
            {
                // Mask of the six lanes 0 to 5; it is refilled only when every lane has been
                // taken.
                bits = AppUtil.pow(2, 6) - 1;
            }
            int bit = AppUtil.randomSetBit(bits);
            // Clearing the chosen bit keeps later bars out of that lane, so the six bars end up in
            // six different lanes.
            bits &= ~(1 << bit);
            int[] bar = bars[i];
            bar[0] = bit;
            bar[1] = AppUtil.randomRange(100, 200);
            // The start position is kept within 0 to 1000 - length, so the whole bar begins on
            // screen.
            bar[4] = AppUtil.randomRange(0, 1000 - bar[1]);

            // Even lanes move left and odd lanes move right.
            bar[2] = AppUtil.randomRange(25, 50) *((bit & 1) == 0 ? -1 : 1);

            // Kind 2, which ends the game on contact, becomes more likely as mapStats[1] grows;
            // the remaining bars are split between kinds 0 and 1.
            if (AppUtil.randomBelow(100) < 20 + GameMap.mapStats[1])
                bar[3] = 2;
            else
                bar[3] = AppUtil.randomBelow(2);
            // Trail slots start at the bar position, so no trail shows before the bar moves.
            for (int j = 5; j <= 14; j++)
                bar[j] = bar[4];

        }

        cursorX = 500;
        cursorY = 660;
        mode = 5;
        listener = game;
        timer = Math.max(10000, 25000 + -1000 * GameMap.mapStats[1] + 5000 * GameData.player.getSkillLevel(1));
        HG.setCurrentScreen(5);
    }

    /**
     * endState -1 means the cursor left past the top: the listener is flagged, gets event 11 and
     * has its object menu opened, and the transition goes to screen 5 with state -1 (or 0x3000 if
     * there is no listener). Any other value spawns a wave, sends event 12 and goes to screen 6
     * with state 0x3000.
     */
    public static final void endGame(int endState)
    {
        int state = 0x3000;
        int nextScreen = 6;
        if (endState == -1)
        {
            if (listener != null)
            {
                listener.flags |= 0x40000000;
                listener.onEvent(11);
                GameFlow.openObjectMenu(listener);
                state = -1;
            }
            nextScreen = 5;
        }
        else
        {
            GameData.spawnWave();
            if (listener != null)
            {
                listener.onEvent(12);
            }
        }
        FlagTable.latchFlags();
        HG.beginTransition(nextScreen, state);
        // With the listener dropped, a second endGame in the same update notifies nobody.
        listener = null;
    }

    public static final void clearBars()
    {
        bars = null;
    }

    /**
     * Only an idle cursor takes a new direction, and only while the step stays in range: up needs
     * cursorY >= 0, left needs cursorX > 100, right needs cursorX < 900 and down needs cursorY <
     * 800. The result is always false.
     */
    public static final boolean handleInput(int key, boolean isKeyPressed, boolean isSync)
    {
        boolean handled = false;

        if (mode == 5)
        {
            switch (key)
            {
                case 2:
                    if (cursorY >= 0)
                        mode = 0;
                    break;

                case 3:
                    if (cursorX > 100)
                        mode = 3;
                    break;

                case 4:
                    if (cursorX < 900)
                        mode = 1;
                    break;

                case 5:
                    if (cursorY < 800)
                        mode = 2;
                    break;
            }
        }

        return handled;
    }

    public static final void update()
    {
        int height = Gfx.getSpriteHeight(217);
        int top = GameFlow.centerOffset(height);
        int barHeight = height * 3 / 4;
        int pixelX = EqualizerGame.cursorX * Gfx.screenWidth / 1000;
        int pixelY = top + EqualizerGame.cursorY * height / 100;
        int i = bars.length;

        while (--i >= 0)
        {
            int[] bar = bars[i];

            // Shifts the trail one step: slot 14 takes slot 13, and so on down to slot 5, which
            // takes the position before this move, so the trail holds the last ten positions.
            for (int b = 14; b >= 5; b--)
            {
                bar[b] = bar[b - 1];
            }

            bar[4] += bar[2];

            // Wrap-around: a bar leaving on the right re-enters fully hidden on the left, and the
            // reverse. For example, length 150 at 990 with speed 25 reaches 1015 and becomes -150.
            if (bar[4] > 1000)
                bar[4] = -bar[1];
            else if (bar[4] < -bar[1])
                bar[4] = 1000;

            int laneCenter = top + bar[0] * height;
            int y1 = laneCenter - barHeight / 2;
            int x1 = bar[4];
            int x2 = bar[4] + bar[1];
            int y2 = laneCenter + barHeight / 2;
            int pixelX1 = x1 * Gfx.screenWidth / 1000;
            int pixelX2 = x2 * Gfx.screenWidth / 1000;

            // Hit test in pixels. Kind 0 stops the cursor, kind 1 stops it and sends it back to
            // the start, and kind 2 ends the game through endGame(2).
            if (pixelY > y1 && pixelY < y2 && pixelX > pixelX1 && pixelX < pixelX2)
            {
                switch (bar[3])
                {
                    case 0:
                        EqualizerGame.mode = 5;
                        break;

                    case 1:
                        EqualizerGame.mode = 5;
                        EqualizerGame.cursorX = 500;
                        EqualizerGame.cursorY = 660;
                        break;

                    case 2:
                        EqualizerGame.endGame(bar[3]);
                        break;
                }
            }
        }

        if (mode != 5)
        {
            switch (mode)
            {
                case 0:
                    cursorY -= 20;
                    break;

                case 1:
                    cursorX += 20;
                    break;

                case 2:
                    cursorY += 20;
                    break;

                case 3:
                    cursorX -= 20;
                    break;
            }

            // Vertical modes (even) snap cursorY to a multiple of 20 and stop on multiples of 100,
            // the lane centres; horizontal modes do the same on cursorX. Moving up from 660, the
            // cursor passes 640 and 620 and stops at 600.
            switch (mode & 1)
            {
                case 0:
                    // At 0 or above the top there is no snapping or stopping, so an upward move
                    // goes 0, -20, -40, -60 and the check below ends the game with endGame(-1).
                    if (cursorY > 0)
                    {
                        cursorY = (cursorY + 10) / 20 * 20;

                        if (cursorY % 100 == 0)
                            mode = 5;
                    }
                    break;    
                case 1:
                    cursorX = (cursorX + 10) / 20 * 20;

                    if (cursorX % 100 == 0)
                        mode = 5;
            }

            if (cursorY < -50)
                endGame(-1);
        }

        // Once the counter reaches zero, the game ends with endGame(2).
        timer -= 100;

        if (timer <= 0)
            endGame(2);
    }

    /**
     * During transition 5 or 6, bar colours fade toward the background by step out of 10.
     */
    public static final void render(Graphics g, int transition, int step)
    {
        int background = Gfx.getIntEntry(32);
        Gfx.fillBackground(g, background);
        int spriteHeight = Gfx.getSpriteHeight(217);
        int top = GameFlow.centerOffset(spriteHeight);
        int barHeight = spriteHeight * 3 / 4;
        int index = bars.length;
        while (--index >= 0)
        {
            int[] bar = bars[index];
            int barY = top + bar[0] * spriteHeight - barHeight / 2;
            int barX = bar[4];
            int barLength = bar[1];
            int color = PALETTE[bar[3]];
            switch (transition)
            {
                case 5:
                case 6:
                    color = Gfx.blendColorScaled(color, background, step, 10);
                    break;
            }

            // The loop pre-decrements, so it draws trail slots 13 down to 5, oldest first. Each
            // slot is blended toward the background with factor trail - 5 out of 10, and the bar
            // itself is then drawn on top.
            for (int trail = 14; --trail >= 5;)
            {
                g.setColor(Gfx.blendColorScaled(color, background, trail - 5, 10));
                g.fillRect(bar[trail] * Gfx.screenWidth / 1000, barY, barLength * Gfx.screenWidth / 1000, barHeight);
            }

            g.setColor(color);
            g.fillRoundRect(barX * Gfx.screenWidth / 1000, barY, barLength * Gfx.screenWidth / 1000, barHeight, 5, 5);
        }

        GameFlow.drawBackground(g);

        g.setColor(65280);

        int pixelY = top + EqualizerGame.cursorY * spriteHeight / 100 - 2;

        // Keeps the cursor sprite visible when its position lies below the screen, by lifting it
        // by its own height plus 2.
        if (pixelY > Gfx.screenHeight)
        {
            pixelY -= Gfx.getSpriteHeight(191) + 2;
        }

        Gfx.drawSpriteFrame(g, EqualizerGame.cursorX * Gfx.screenWidth / 1000 - 2, pixelY, 191, 0, 3);
        // Remaining time in whole seconds, centred at the top.
        Gfx.drawNumber(g, Gfx.screenWidth / 2, 5, timer / 1000, 17, 218);
    }
}
