/*
 * Provides the per-menu callbacks that fill, lay out, size, handle input for and paint the game's
 * Menu widget. Each menu item is an int array whose first entry is a type code. buildItem and
 * updateItemSize write the item's pixel height into entry 1, and the input and paint methods
 * branch on the same type code. Layout and paint branch on Menu.style to choose paddings,
 * backgrounds and soft-key sprites. The four static scroll fields are seeded in onEnterMenu and
 * then advanced by every paintBackground call, so two decorative strips keep animating across
 * menus.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;

public final class WidgetRenderer {

    /**
     * Height in pixels of the left decorative strip drawn above the footer in paintBackground. The
     * value -1 means not yet seeded, and onEnterMenu replaces it once with a random value.
     */
    public static int scrollOffset = -1;
    /**
     * Height of the right decorative strip. It is seeded alongside scrollOffset and animated
     * independently of it.
     */
    public static int scrollOffsetAlt = -1;
    /**
     * True while the left strip is shrinking by 5 pixels per frame after it grew past the
     * available range. It is cleared when the height reaches 0.
     */
    public static boolean scrollWrapped = false;
    /**
     * Shrinking-phase flag for the right strip, with the same rules as scrollWrapped.
     */
    public static boolean scrollWrappedAlt = false;

    /**
     * Adds the more-games entries to every menu, then populates the menu whose id matches one of
     * the cases below. Ids without a case get only those entries.
     */
    public static void onEnterMenu(final Menu widgets, final int id) {
        MoreGames.addMenuItems(widgets);
        // Seeding happens only while the sentinel is still present, so later menu entries keep the
        // current animation state instead of restarting it.
        if (WidgetRenderer.scrollOffset == -1) {
            WidgetRenderer.scrollOffset = AppUtil.randomBelow(Gfx.screenHeight / 2);
            WidgetRenderer.scrollOffsetAlt = AppUtil.randomBelow(Gfx.screenHeight / 2);
        }
        switch (id) {
            case 38: {
                SoundManager.switchGroup(1);
                return;
            }
            case 42: {
                // one entry per saved slot, showing its save time
                final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                // Holds the save time of the last slot that was read. It is compared with the next
                // slot to decide whether that slot goes before or after it.
                long previousTime = 0L;
                // Record stores 4 and 5 are the two save slots, and a missing slot adds no entry.
                for (int i = 4; i <= 5; ++i) {
                    if (AppUtil.recordStoreExists(i)) {
                        long timeInMillis = 0L;
                        int labelId;
                        try {
                            final DataInputStream stream = AppUtil.openRecordStream(i);
                            // Each record begins with a long save time in milliseconds followed by
                            // an int label id. If reading fails, the label falls back to 0, and
                            // the time keeps whatever was read before the failure, or 0.
                            timeInMillis = stream.readLong();
                            labelId = stream.readInt();
                            stream.close();
                        } catch (final Throwable t) {
                            labelId = 0;
                            HG.logError(t, "onEnterMenu(" + id + ") #read record store timestamp");
                        }
                        calendar.setTime(new Date(timeInMillis));
                        // Calendar fields 11 and 12 are HOUR_OF_DAY and MINUTE, and only the
                        // minute is zero-padded, so 9:05 shows as "9:05 - label". The entry goes
                        // to position 0 when it is newer than the previous slot and to position 1
                        // otherwise. For example, slot 4 at time 100 and slot 5 at time 200 both
                        // go to position 0, which puts slot 5 first.
                        widgets.insertItem(new int[]{203, 0, 0, (i == 5) ? 23 : 24, 9, i, Language.addString(calendar.get(11) + (calendar.get(12) < 10 ? ":0" : ":") + calendar.get(12) + " - " + Language.getString(labelId))}, (timeInMillis > previousTime) ? 0 : 1);
                        previousTime = timeInMillis;
                    }
                }
                return;
            }
            case 43: {
                HG.backupOptions();
                return;
            }
            case 46: {
                // The menu's user data must be a GameObject. Its flag bits choose which actions
                // are offered, and its timer selects the name substituted into one entry.
                final GameObject object = (GameObject) widgets.getUserData();
                final boolean unlocked = (object.flags & 0x40000000) != 0x0;
                final int option = object.timer;
                if ((object.flags & 0x1000000) != 0x0) {
                    widgets.addItemWithFour(206, 65544, 24, 0);
                }
                if ((object.flags & 0x2000000) != 0x0) {
                    widgets.addItemWithFour(206, 65545, 25, 0);
                }
                // The mask 0x1C000000 covers exactly the three gated entries below. A locked
                // object that has any of them gets this extra entry first, and the gated entries
                // are then added disabled.
                if (!unlocked && (object.flags & 0x1C000000) != 0x0) {
                    widgets.addItemWithFour(206, 65546, 23, 0);
                }
                if ((object.flags & 0x4000000) != 0x0) {
                    final Hashtable<Object, Object> hashtable = new Hashtable<Object, Object>();
                    // The "name" placeholder in string 65543 is replaced by the string at 65552
                    // plus the option. The option is also passed as the entry's argument.
                    hashtable.put("name", Language.getString(65552 + option));
                    widgets.addItemWithFour(206, Language.addStringWithFlag(Language.expandPlaceholders(Language.getString(65543), hashtable), false), 26, option);
                    if (!unlocked) {
                        // This disables the entry just appended, the one at index getItemCount() -
                        // 1, so the call must come directly after the add.
                        widgets.setItemEnabled(widgets.getItemCount() - 1, false);
                    }
                }
                if ((object.flags & 0x8000000) != 0x0) {
                    widgets.addItemWithFour(206, 65542, 27, 0);
                    if (!unlocked) {
                        widgets.setItemEnabled(widgets.getItemCount() - 1, false);
                    }
                }
                if ((object.flags & 0x10000000) != 0x0) {
                    widgets.addItemWithFour(206, 65547, 28, 0);
                    if (!unlocked) {
                        widgets.setItemEnabled(widgets.getItemCount() - 1, false);
                    }
                }
                // The final entry is always added, whatever the flags are.
                widgets.addItemWithFour(206, 65548, 12288, 0);
                return;
            }
            case 47: {
                StringBuffer sb = new StringBuffer();
                // Builds seven "name: level" lines. Each name comes from consecutive string ids
                // starting at 65621, and each level text comes from 65629 plus the player's skill
                // level for that index.
                for (int i = 0; i < 7; ++i) {
                    sb = sb.append(Language.getString(65621 + i)).append(':').append(' ').append(Language.getString(65629 + GameData.player.getSkillLevel(i))).append('\n');
                }
                widgets.addItemWithParams(107, Language.addString(sb.toString()), 20);
                widgets.addItemWithFour(206, 15, 4101, 0);
                return;
            }
        }
    }


    /**
     * Sets the menu's four paddings from sprite sizes according to style. Sprites are cleared
     * first, so any sprite cache is rebuilt for the new layout.
     */
    public static void layoutWidget(Menu widgets) {
        SpriteFactory.clearSprites();
        switch (widgets.style) {
            case 3: {
                // Style 3 uses equal side paddings of sprite 175's width plus 10, and top and
                // bottom paddings of a quarter of the screen each.
                widgets.rightPad = (widgets.leftPad = 0 + Gfx.getSpriteWidth(175) + 5 + 5);
                widgets.topPad = (widgets.bottomPad = Gfx.screenHeight / 4);
                widgets.animated = false;
                return;
            }
            case 4:
            case 6: {
                final int spriteWidth = Gfx.getSpriteWidth(175);
                final int spriteHeight = Gfx.getSpriteHeight(175);
                // Styles 4 and 6 start the content area at mid-screen. adjustLayout may push it
                // further down once the content height is known.
                widgets.topPad = Gfx.screenHeight / 2 - 0;
                widgets.leftPad = spriteWidth + 5 - 0;
                widgets.rightPad = spriteWidth + 5 - 0;
                widgets.bottomPad = spriteHeight + 5;
                widgets.animated = false;
                return;
            }
            case 8: {
                widgets.topPad = Gfx.getSpriteHeight(212);
                widgets.leftPad = Gfx.getSpriteWidth(216);
                widgets.rightPad = Gfx.getSpriteWidth(216);
                widgets.bottomPad = Gfx.getSpriteHeight(214);
                return;
            }
            default: {
                // The default style uses side paddings of 5 plus sprite 167's width and a top
                // padding of 5 plus sprite 161's height.
                widgets.leftPad = (widgets.rightPad = 5 + Gfx.getSpriteWidth(167));
                widgets.topPad = 5 + Gfx.getSpriteHeight(161);
                widgets.bottomPad = Gfx.getSpriteHeight(160);
            }
        }
    }

    /**
     * Refines the layout after contentHeight and viewHeight are set. It shrinks bottom-anchored
     * boxes to their content and recomputes the view rectangle for the titled style.
     */
    public static void adjustLayout(final Menu widgets) {
        switch (widgets.style) {
            case 4:
            case 6: {
                // Short content moves the box down so it keeps a 10-pixel margin. For example, a
                // viewHeight of 200 and a contentHeight of 120 give a shift of 70. topPad and
                // viewTop move down by 70, and viewHeight becomes 130.
                if (widgets.contentHeight < widgets.viewHeight - 10) {
                    final int shift = widgets.viewHeight - widgets.contentHeight - 10;
                    widgets.viewTop = (widgets.topPad += shift);
                    widgets.viewHeight -= shift;
                    return;
                }
                return;
            }
            case 5: {
                // titleId stays -1, so the header height always comes from the wrapped lines of
                // item 0, which paintSoftKeys also draws as the title.
                int titleId = -1;
                int lineCount = 1;
                if (titleId == -1) {
                    lineCount = widgets.getItemStrings(0).length;
                }
                // For example, 2 lines in a 12-pixel font give a topPad of 32 and a viewTop of 36.
                widgets.topPad = 8 + lineCount * Gfx.getFontHeight(0);
                widgets.viewTop = widgets.topPad + 4;
                widgets.viewLeft = widgets.leftPad + 2;
                widgets.viewRight = Gfx.screenWidth - widgets.rightPad - 2;
                widgets.viewBottom = Gfx.screenHeight - widgets.bottomPad - 0;
                widgets.itemWidth = widgets.viewRight - widgets.viewLeft;
                // Case 5 then falls through into the empty default, which does nothing more.
                widgets.viewHeight = widgets.viewBottom - widgets.viewTop;
            }
            default: {
            }
        }
    }

    public static void onLeaveMenu(final Menu widgets, final int stateId) {
    }

    public static boolean handleMenuKey(final Menu widgets, final int key, final boolean pressed, final boolean repeat) {
        return false;
    }

    /**
     * Prepares item `index` for display. It returns any wrapped text lines for the Menu to keep,
     * and it stores the item's collapsed pixel height in item[1].
     */
    public static Object[] buildItem(final Menu widgets, final int index, final int type, final int[] item) {
        Object[] lines = null;
        switch (type) {
            case 101:
            case 103: {
                lines = widgets.prepareItem(index, Language.getString(item[3]));
                // The height is the number of wrapped lines times the font-0 line height.
                item[1] = widgets.getStringsOf(lines).length * Gfx.getFontHeight(0);
                break;
            }
            case 102: {
                // Indented text is wrapped 10 pixels narrower than the item width, to match the
                // 10-pixel indent applied in paintItem.
                lines = widgets.prepareItemText(index, Language.getString(item[3]), widgets.itemWidth - 10, 0);
                item[1] = widgets.getStringsOf(lines).length * Gfx.getFontHeight(0);
                break;
            }
            case 107: {
                // Uses font 2 for both wrapping and line height, which matches the font that
                // paintItem draws this type with.
                lines = widgets.prepareItemText(index, Language.getString(item[3]), widgets.itemWidth - 10, 2);
                item[1] = widgets.getStringsOf(lines).length * Gfx.getFontHeight(2);
                break;
            }
            case 104: {
                lines = widgets.prepareItem(index, FlagTable.describeTable(item[5], item[3]));
                item[1] = widgets.getStringsOf(lines).length * Gfx.getFontHeight(0);
                break;
            }
            case 105: {
                // For an image item, item[3] is the sprite, and its height is the item height.
                item[1] = Gfx.getSpriteHeight(item[3]);
                break;
            }
            case 106: {
                // a negative value is a line count
                if ((item[1] = item[3]) < 0) {
                    // Multiplying by the negated font height turns a line count into pixels. For
                    // example, an item[3] of -3 with a 12-pixel font gives 36. A non-negative
                    // item[3] is used as pixels directly.
                    item[1] *= -Gfx.getFontHeight(0);
                    break;
                }
                break;
            }
            case 201:
            case 202:
            case 206: {
                // Button height is the taller of sprite 172 and one font line plus 1, plus 8 for
                // the frame and 5 for spacing. For example, a 20-pixel sprite with a 14-pixel font
                // gives 33.
                item[1] = Math.max(Gfx.getSpriteHeight(172), 1 + Gfx.getFontHeight(0)) + 6 + 1 + 1;
                item[1] += 5;
                break;
            }
            case 203: {
                // The description in item[6] is wrapped now, but it adds to the height only when
                // the item is expanded, as handled by updateItemSize. The value -1 means there is
                // no description.
                lines = widgets.prepareItemText(index, (item[6] != -1) ? Language.getString(item[6]) : null, widgets.itemWidth - 10 - Gfx.getSpriteWidth(172), 0);
                item[1] = Math.max(Gfx.getSpriteHeight(172), 1 + Gfx.getFontHeight(0)) + 6 + 1 + 1;
                item[1] += 5;
                break;
            }
            case 204: {
                item[1] = Math.max(Gfx.getSpriteHeight(172), 1 + Gfx.getFontHeight(0)) + 6 + 1 + 1;
                item[1] += 5;
                if (item[5] != -1) {
                    // Toggle items cache the option value for item[5] in item[6], and
                    // paintItemBackground reads item[6] to decide whether the toggle shows as on.
                    item[6] = HG.getOption(item[5]);
                    break;
                }
                break;
            }
            case 205: {
                // A slider is one font line taller than a button row because its percentage label
                // is drawn above the bar.
                item[1] = Math.max(Gfx.getSpriteHeight(172), Gfx.getFontHeight(0));
                item[1] += 5;
                item[1] += Gfx.getFontHeight(0);
                // Slider layout uses item[3] as the minimum, item[4] as the maximum, item[5] as
                // the current value read from option item[6], item[7] as the step and item[8] as
                // the step count.
                item[5] = HG.getOption(item[6]);
                if (item[8] == 0) {
                    // Whichever of step or count is zero is derived from the other. For example, a
                    // range of 0 to 100 with a step of 10 gives 10 steps.
                    item[8] = (item[4] - item[3]) / item[7];
                    break;
                }
                item[7] = (item[4] - item[3]) / item[8];
                break;
            }
        }
        return lines;
    }

    /**
     * Recomputes an item's height when it expands or collapses. The `expanded` flag adds the
     * wrapped description lines kept by the Menu.
     */
    public static void updateItemSize(final Menu widgets, final int index, final int type, final int[] item, final boolean expanded) {
        switch (type) {
            case 201: {
                item[1] = Math.max(Gfx.getSpriteHeight(172), 1 + Gfx.getFontHeight(0)) + 6 + 1 + 1;
                item[1] += 5;
                if (expanded && widgets.getItemStrings(index) != null) {
                    // The expanded height is the collapsed row height plus one font-0 line per
                    // wrapped description line.
                    item[1] += widgets.getItemStrings(index).length * Gfx.getFontHeight(0);
                }
                break;
            }
            case 203: {
                item[1] = Math.max(Gfx.getSpriteHeight(172), 1 + Gfx.getFontHeight(0)) + 6 + 1 + 1;
                item[1] += 5;
                if (expanded && widgets.getItemStrings(index) != null) {
                    item[1] += widgets.getItemStrings(index).length * Gfx.getFontHeight(0);
                }
                break;
            }
            case 205: {
                // When the slider for option 5 expands, all sound stops. When it collapses, the
                // current sound group restarts, but only if option 4 is above zero.
                if (item[6] == 5) {
                    if (expanded) {
                        SoundManager.stopAll();
                        break;
                    }
                    if (HG.getOption(4) > 0) {
                        SoundManager.stopAll();
                        SoundManager.playGroup(SoundManager.getCurrentGroup());
                    }
                }
                break;
            }
        }
    }

    public static boolean activateDisabledItem(final Menu widgets, final int index, final int type, final int[] item) {
        return true;
    }

    /**
     * Reports whether an activated item consumed the command. Only 206 entries do, and they
     * forward their two stored values to HG.handleCommand.
     */
    public static boolean handleItemCommand(final Menu widgets, final int index, final int type, final int[] item, final boolean pressed) {
        boolean handled = false;
        switch (type) {
            case 204: {
                handled = false;
                break;
            }
            case 206: {
                HG.handleCommand(item[4], item[5]);
                handled = true;
                break;
            }
        }
        return handled;
    }

    /**
     * Adjusts slider items with keys 3 and 4. Each step writes the new value to the option, the
     * item and the sound parameter immediately.
     */
    public static boolean handleItemKey(final Menu widgets, final int index, final int type, final int[] item, final int key, final boolean pressed, final boolean repeated) {
        boolean handled = false;
        switch (type) {
            case 205: {
                switch (key) {
                    case 3: {
                        // slider decrement
                        int newValue;
                        // The new value is the option's current value minus the step, clamped to
                        // the slider minimum in item[3].
                        if ((newValue = HG.getOption(item[6]) - item[7]) < item[3]) {
                            newValue = item[3];
                        }
                        item[5] = newValue;
                        // This finds the other slider that controls option 4 or 5 and resets it to
                        // its minimum. Changing option 4 resets option 5, and changing any other
                        // option resets option 4. Only the first matching slider is reset.
                        int otherOption = 4;
                        if (item[6] == 4) {
                            otherOption = 5;
                        }
                        int i = 0;
                        while (i < widgets.getItemCount()) {
                            final int[] other = widgets.getItem(i);
                            if (other[0] != 205 || other[6] != otherOption) {
                                ++i;
                            } else {
                                HG.setOption(other[6], other[3]);
                                other[5] = other[3];
                                break;
                            }
                        }
                        // The other slider is reset before this option is stored, so this option
                        // keeps the new value.
                        HG.setOption(item[6], newValue);
                        if (HG.getOption(4) > 0) {
                        }
                        SoundManager.setSoundParam(item[6], 21);
                        return handled;
                    }
                    case 4: {
                        // slider increment
                        int newValue;
                        // The new value is the current value plus the step, clamped to the slider
                        // maximum in item[4].
                        if ((newValue = HG.getOption(item[6]) + item[7]) > item[4]) {
                            newValue = item[4];
                        }
                        item[5] = newValue;
                        int otherOption = 4;
                        if (item[6] == 4) {
                            otherOption = 5;
                        }
                        int j = 0;
                        while (j < widgets.getItemCount()) {
                            final int[] other = widgets.getItem(j);
                            if (other[0] != 205 || other[6] != otherOption) {
                                ++j;
                            } else {
                                HG.setOption(other[6], other[3]);
                                other[5] = other[3];
                                break;
                            }
                        }
                        HG.setOption(item[6], newValue);
                        if (HG.getOption(4) > 0) {
                        }
                        SoundManager.setSoundParam(item[6], 21);
                        return handled;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Handles menu actions. Action 3 runs the new-game setup only when neither save slot exists.
     */
    public static void onCommand(final Menu widgets, final int action, final int mode) {
        switch (action) {
            case 3: {
                boolean saveExists = false;
                for (int i = 4; i <= 5; ++i) {
                    // The loop stops at the first existing slot.
                    if (saveExists |= AppUtil.recordStoreExists(i)) {
                        break;
                    }
                }
                if (saveExists) {
                    // When a save exists, a Menu is created with the chosen mode as its left-key
                    // argument, and the game is not started here.
                    final Menu dialog = Menu.create(27, 4, 4101);
                    dialog.leftKeyArg = mode;
                    dialog.rightKeyArg = 0;
                    return;
                }
            }
            // Action 3 falls through to this case when no save exists. The script state is reset,
            // and flag 0 records whether mode is 1.
            case 4: {
                ScriptRuntime.clearFrames();
                ScriptRuntime.clearFlags();
                ScriptRuntime.setFlag(0, mode == 1);
                GameData.player = new Unit((byte) 2, 1, 1);
                // A fresh player is created, initialized, followed by the map and given
                // recalculated stats before the command hands control on with the mode.
                GameData.player.initialize();
                GameMap.setFollowTarget(GameData.player);
                GameData.player.recalculateStats();
                HG.handleCommand(5, mode);
            }
            default: {
            }
        }
    }

    /**
     * Returns a new 10-byte block with fixed values at offsets 1 and 6 and zero everywhere else.
     */
    public static byte[] createDefaultData(final byte[] data) {
        final byte[] result = new byte[10];
        result[1] = 1;
        result[2] = 0;
        result[0] = 0;
        result[6] = 1;
        return result;
    }

    /**
     * Paints the backdrop behind a menu by style. Styles 4 and 6 paint nothing, so whatever was
     * already drawn stays visible behind them.
     */
    public static void paintBackground(final Graphics g, final Menu widgets) {
        switch (widgets.style) {
            case 4:
            case 6:
                return;
            case 8:
                Gfx.fillBackground(g, Gfx.getIntEntry(32));
                GameFlow.drawBackground(g);
                return;
            default:
                final int frame = Gfx.pack3Nibbles(0, 0, 0);
                final int mirroredFrame = Gfx.pack3Nibbles(0, 0, 2);
                Gfx.fillBackground(g, Gfx.getIntEntry(9));
                final int headerHeight = Gfx.getSpriteHeight(161);
                final int tileWidth = Gfx.getSpriteWidth(162);
                final int tileHeight = Gfx.getSpriteHeight(162);
                int tileY = 0;
                int seed = 0;
                // header tiles, variant picked pseudo-randomly per tile
                for (int tileX = (Gfx.screenWidth - Gfx.getSpriteWidth(161)) / 2 % tileWidth - tileWidth; tileX < Gfx.screenWidth; tileX += tileWidth) {
                    // A linear step masked to non-negative values picks one of three tile
                    // variants. The first seed is 143, which gives variant 2, and the next is
                    // 2002, which gives variant 1. The sequence restarts at 0 on every paint, so
                    // the pattern never changes between frames.
                    seed = (seed + 11) * 13 & Integer.MAX_VALUE;
                    Gfx.drawSpriteAligned(g, tileX, tileY, 162 + seed % 3, 0);
                }
                for (tileY += tileHeight; tileY < headerHeight; tileY += tileHeight) {
                    for (int tileX = (Gfx.screenWidth - Gfx.getSpriteWidth(161)) / 2 % tileWidth - tileWidth; tileX < Gfx.screenWidth; tileX += tileWidth) {
                        seed = (seed + 11) * 13 & Integer.MAX_VALUE;
                        Gfx.drawSpriteAligned(g, tileX, tileY, 162 + seed % 3, 0);
                    }
                }
                Gfx.drawSprite(g, Gfx.screenWidth / 2, 0, 161);
                final int borderWidth = Gfx.getSpriteWidth(165);
                final int borderHeight = Gfx.getSpriteHeight(165);
                Gfx.getSpriteWidth(168);
                final int cornerWidth = Gfx.getSpriteWidth(166);
                final int sideHeight = Gfx.getSpriteHeight(167);
                Gfx.getSpriteHeight(166);
                final int footerHeight = Gfx.getSpriteHeight(168);
                final int footerY = Gfx.screenHeight - footerHeight;
                int borderX = cornerWidth;
                final int topY = widgets.topPad - 5;
                // The clip stops before the right corner, so the last border tile cannot overdraw
                // it.
                g.setClip(0, 0, Gfx.screenWidth - cornerWidth, Gfx.screenHeight);
                do {
                    //top border
                    Gfx.drawSprite(g, borderX, topY, 165);
                    //bottom border
                    Gfx.drawSprite(g, borderX, Gfx.screenHeight - borderHeight, 165);
                } while ((borderX += borderWidth) < Gfx.screenWidth - cornerWidth);
                Gfx.resetClip(g);
                //top border corners
                Gfx.drawSpriteFrame(g, 0, topY, 166, frame, 4);
                // Right-hand pieces are drawn at the screen's right edge with the mirrored frame
                // and a different anchor, so one sprite serves both sides.
                Gfx.drawSpriteFrame(g, Gfx.screenWidth, topY, 166, mirroredFrame, 8);
                //side borders
                int sideY = topY + Gfx.getSpriteHeight(166) + Gfx.getSpriteValue(166, 6);
                final int sideTop = sideY;
                do {
                    //Left & Right
                    Gfx.drawSpriteFrame(g, 0, sideY, 167, frame, 4);
                    Gfx.drawSpriteFrame(g, Gfx.screenWidth, sideY, 167, mirroredFrame, 8);
                } while ((sideY += sideHeight) < Gfx.screenHeight);
                final int tileStep = Gfx.getSpriteHeight(169);
                final int scrollRange = footerY - sideTop;
                // Each frame has one chance in five to grow the left strip by a pixel and one in
                // five to grow the right strip. When a strip grows past the space between the
                // sides and the footer, it switches to its shrinking phase.
                switch (AppUtil.randomBelow(5)) {
                    case 0: {
                        if (!WidgetRenderer.scrollWrapped && ++WidgetRenderer.scrollOffset > scrollRange) {
                            WidgetRenderer.scrollWrapped = true;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (!WidgetRenderer.scrollWrappedAlt && ++WidgetRenderer.scrollOffsetAlt > scrollRange) {
                            WidgetRenderer.scrollWrappedAlt = true;
                            break;
                        }
                        break;
                    }
                }
                // While shrinking, a strip loses 5 pixels per frame. At 0 it clamps and becomes
                // able to grow again.
                if (WidgetRenderer.scrollWrapped && (WidgetRenderer.scrollOffset -= 5) <= 0) {
                    WidgetRenderer.scrollOffset = 0;
                    WidgetRenderer.scrollWrapped = false;
                }
                if (WidgetRenderer.scrollWrappedAlt && (WidgetRenderer.scrollOffsetAlt -= 5) <= 0) {
                    WidgetRenderer.scrollOffsetAlt = 0;
                    WidgetRenderer.scrollWrappedAlt = false;
                }
                if (WidgetRenderer.scrollOffset > 0) {
                    final int scrollTop = footerY - WidgetRenderer.scrollOffset;
                    //left tiling area
                    g.setClip(0, scrollTop, Gfx.screenWidth, WidgetRenderer.scrollOffset);
                    int y = footerY;
                    // This steps up from the footer to the first tile position at or above the
                    // strip top. Tiles are then drawn back down to the footer, so the pattern
                    // stays anchored to the footer.
                    do {
                        y -= tileStep;
                    } while (y > scrollTop);
                    do {
                        //left tile repeat
                        Gfx.drawSpriteAligned(g, 0, y, 169, 16910);
                    } while ((y += tileStep) < footerY);
                }
                if (WidgetRenderer.scrollOffsetAlt > 0) {
                    final int scrollTop = footerY - WidgetRenderer.scrollOffsetAlt;
                    g.setClip(0, scrollTop, Gfx.screenWidth, WidgetRenderer.scrollOffsetAlt);
                    int y = footerY;
                    do {
                        y -= tileStep;
                    } while (y > scrollTop);
                    do {
                        //right tile repeat
                        Gfx.drawSpriteFrame(g, Gfx.screenWidth, y, 169, 16911, 8);
                    } while ((y += tileStep) < footerY);
                }
                Gfx.resetClip(g);
                //bottom border
                Gfx.drawSpriteFrame(g, 0, footerY, 168, frame, 4);
                Gfx.drawSpriteFrame(g, Gfx.screenWidth, footerY, 168, mirroredFrame, 8);
                break;
        }
    }

    /**
     * Draws a nine-slice box for styles 3 and 6 around the view area, with sprite 175's size as
     * the border thickness, and then paints the menu contents over it.
     */
    public static void paintFrame(final Graphics graphics, final Menu widgets) {
        switch (widgets.style) {
            case 3: {
                Gfx.resetClip(graphics);
                final int spriteWidth = Gfx.getSpriteWidth(175);
                final int spriteHeight = Gfx.getSpriteHeight(175);
                Gfx.drawNineSlice(graphics, widgets.viewLeft - spriteWidth, widgets.viewTop - spriteHeight, widgets.itemWidth + spriteWidth * 2, widgets.viewHeight + spriteHeight * 2, 175, Gfx.getIntEntry(10));
                break;
            }
            case 6: {
                Gfx.resetClip(graphics);
                final int spriteWidth = Gfx.getSpriteWidth(175);
                final int spriteHeight = Gfx.getSpriteHeight(175);
                // Style 6 extends the box only two thirds of a border height above the view and
                // five thirds in total, unlike style 3.
                Gfx.drawNineSlice(graphics, widgets.viewLeft - spriteWidth, widgets.viewTop - spriteHeight * 2 / 3, widgets.itemWidth + spriteWidth * 2, widgets.viewHeight + spriteHeight * 5 / 3, 175, 0);
                break;
            }
        }
        widgets.paint(graphics);
    }

    /**
     * Draws the title and the scroll and soft-key indicators along the bottom edge. Insets are 2
     * pixels except in styles 4, 5 and 6.
     */
    public static void paintSoftKeys(final Graphics graphics, final Menu widgets) {
        int adjustedLeft = 2;
        int adjustedRight = 2;
        switch (widgets.style) {
            case 4:
            case 6: {
                adjustedRight = (adjustedLeft = 0);
                break;
            }
            case 5: {
                int titleId = -1;
                int anchor = 17;
                int effect = 0;
                if (titleId != -1) {
                    widgets.drawText(graphics, Language.getString(titleId), 0, anchor, effect, Gfx.getIntEntry(12), Gfx.getIntEntry(13), 8);
                    adjustedRight = (adjustedLeft = 0);
                    break;
                }
                // Because titleId stays -1, the title drawn is the wrapped lines of item 0, the
                // same lines adjustLayout measured.
                widgets.drawTextLines(graphics, widgets.getItemStrings(0), 0, anchor, effect, Gfx.getIntEntry(12), Gfx.getIntEntry(13), 8);
                adjustedRight = (adjustedLeft = 0);
                break;
            }
            case 8: {
                // Style 8 uses sprite 219 for every indicator and returns early, skipping the
                // common sprite-160 drawing below.
                if (widgets.canScrollDown) {
                    Gfx.drawSpriteAligned(graphics, Gfx.screenWidth / 2 + 2, Gfx.screenHeight + 0, 219, 4);
                }
                if (widgets.canScrollUp) {
                    Gfx.drawSpriteAligned(graphics, Gfx.screenWidth / 2 - 2 - Gfx.getSpriteWidth(160), Gfx.screenHeight + 0, 219, 3);
                }
                if (widgets.leftKeyAction != -1) {
                    Gfx.drawSpriteAligned(graphics, 0 + adjustedLeft, Gfx.screenHeight + 0, 219, widgets.leftKeyMode);
                }
                if (widgets.rightKeyAction != -1) {
                    Gfx.drawSpriteAligned(graphics, Gfx.screenWidth - Gfx.getSpriteWidth(160) - 0 - adjustedRight, Gfx.screenHeight + 0, 219, widgets.rightKeyMode);
                    return;
                }
                return;
            }
            default: {
            }
        }
        // The scroll arrows sit either side of the screen's horizontal center, with frames 6 and
        // 5. Each soft-key frame comes from the menu's key mode.
        if (widgets.canScrollDown) {
            Gfx.drawSpriteAligned(graphics, Gfx.screenWidth / 2 + 2, Gfx.screenHeight + 0, 160, 6);
        }
        if (widgets.canScrollUp) {
            Gfx.drawSpriteAligned(graphics, Gfx.screenWidth / 2 - 2 - Gfx.getSpriteWidth(160), Gfx.screenHeight + 0, 160, 5);
        }
        if (widgets.leftKeyAction != -1) {
            Gfx.drawSpriteAligned(graphics, 0 + adjustedLeft, Gfx.screenHeight + 0, 160, widgets.leftKeyMode);
        }
        if (widgets.rightKeyAction != -1) {
            Gfx.drawSpriteAligned(graphics, Gfx.screenWidth - Gfx.getSpriteWidth(160) - 0 - adjustedRight, Gfx.screenHeight + 0, 160, widgets.rightKeyMode);
        }
    }

    /**
     * Draws an item's frame and then narrows the shared Menu clip rectangle so that paintItem's
     * text lands inside the frame. The type decides the frame layout.
     */
    private static void paintItemBackground(final Graphics g, final Menu widgets, final int widgetType, final int[] item, final boolean focused) {
        switch (widgetType) {
            case 204: {
                // The frame sits 2 pixels below the row top and leaves 3 pixels below it, which
                // matches the 5 pixels of spacing added to the height in buildItem.
                Menu.clipY += 2;
                Menu.clipHeight -= 5;
                final boolean optionOff = item[6] == 0;
                // The addition binds tighter than the shift, so this is (focus offset + on offset)
                // << 4. Sprite 174's frames form 3-by-3 blocks with a row stride of 16. For
                // example, a focused item that is on uses base (6 + 3) << 4 = 144, and +0/+16/+32
                // select the top, middle and bottom rows.
                final int frameBase = (focused ? (2 * 3) : 0) + (optionOff ? 0 : 3) << 4;
                final int spriteWidth = Gfx.getSpriteWidth(174);
                final int spriteHeight = Gfx.getSpriteHeight(174);
                int x = widgets.viewLeft + spriteWidth;
                final int rightEdge = widgets.viewRight - spriteWidth;
                // Middle columns are drawn first, then the left and right columns over them. The
                // inner loops assume the row is at least two tiles tall, because a do-while always
                // draws once.
                do {
                    Gfx.drawSpriteAligned(g, x, Menu.clipY, 174, frameBase + 1);
                    int dy = spriteHeight;
                    do {
                        Gfx.drawSpriteAligned(g, x, Menu.clipY + dy, 174, frameBase + 17);
                    } while ((dy += spriteHeight) < Menu.clipHeight - spriteHeight);
                    Gfx.drawSpriteAligned(g, x, Menu.clipY + Menu.clipHeight - spriteHeight, 174, frameBase + 33);
                } while ((x += spriteWidth) < rightEdge);
                Gfx.drawSpriteAligned(g, widgets.viewLeft, Menu.clipY, 174, frameBase + 0);
                Gfx.drawSpriteAligned(g, rightEdge, Menu.clipY, 174, frameBase + 2);
                int sideY = spriteHeight;
                do {
                    Gfx.drawSpriteAligned(g, widgets.viewLeft, Menu.clipY + sideY, 174, frameBase + 16);
                    Gfx.drawSpriteAligned(g, rightEdge, Menu.clipY + sideY, 174, frameBase + 18);
                } while ((sideY += spriteHeight) < Menu.clipHeight - spriteHeight);
                Gfx.drawSpriteAligned(g, widgets.viewLeft, Menu.clipY + Menu.clipHeight - spriteHeight, 174, frameBase + 32);
                Gfx.drawSpriteAligned(g, rightEdge, Menu.clipY + Menu.clipHeight - spriteHeight, 174, frameBase + 34);
                Menu.clipX += 5 + spriteWidth;
                // The text area excludes both frame columns and a 5-pixel margin on each side.
                Menu.clipWidth -= 10 + spriteWidth * 2;
                break;
            }
            case 206: {
                if (focused) {
                    g.setColor(Gfx.getIntEntry(36));
                    g.fillRect(Menu.clipX, Menu.clipY + 2 + 0, Menu.clipWidth, Menu.clipHeight - 4);
                    // blinking marker
                    if ((HG.frameCount >> 10 & 0x1) == 0x0) {
                        g.setColor(Gfx.getIntEntry(34));
                        g.setFont(Gfx.getFont(2));
                        g.drawChar('*', Menu.clipX + 5, Menu.clipMidY - Gfx.getFontHeight(2) / 2 + 0, 20);
                    }
                }
                // The marker width is reserved whether or not the item is focused, so labels stay
                // aligned as focus moves.
                final int markerWidth = Gfx.getFont(2).charWidth('*') + 5;
                Menu.clipX += markerWidth;
                Menu.clipWidth -= markerWidth;
                break;
            }
            default: {
                Menu.clipY += 2;
                Menu.clipHeight -= 5;
                final int fillSprite = focused ? 173 : 172;
                final int edgeSprite = focused ? 171 : 170;
                final int edgeWidth = Gfx.getTransformWidth(170, 0);
                int x = widgets.viewLeft + edgeWidth;
                final int rightEdge = widgets.viewRight - edgeWidth;
                final int fillWidth = Gfx.getTransformWidth(fillSprite, 0);
                final int fillHeight = Gfx.getTransformHeight(fillSprite, 0);
                // The existing clip is saved because clipRect only intersects. Restoring it
                // afterwards lets the edge sprites outside the fill area draw.
                final int clipX = g.getClipX();
                final int clipY = g.getClipY();
                final int clipWidth = g.getClipWidth();
                final int clipHeight = g.getClipHeight();
                g.clipRect(x, 0, rightEdge - x, Gfx.screenHeight);
                do {
                    Gfx.drawSpriteAligned(g, x, Menu.clipY, fillSprite, 0);
                    int dy = fillHeight;
                    do {
                        Gfx.drawSpriteAligned(g, x, Menu.clipY + dy, fillSprite, 16);
                    } while ((dy += fillHeight) < Menu.clipHeight - fillHeight);
                    Gfx.drawSpriteAligned(g, x, Menu.clipY + Menu.clipHeight - fillHeight, fillSprite, 32);
                } while ((x += fillWidth) < rightEdge);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                Gfx.drawSpriteAligned(g, widgets.viewLeft, Menu.clipY, edgeSprite, 0);
                // Adding 512 to the frame selects the mirrored edge pieces for the right side,
                // with the same +16 and +32 row offsets used on the left.
                Gfx.drawSpriteAligned(g, rightEdge, Menu.clipY, edgeSprite, 512);
                int sideY = fillHeight;
                do {
                    Gfx.drawSpriteAligned(g, widgets.viewLeft, Menu.clipY + sideY, edgeSprite, 16);
                    Gfx.drawSpriteAligned(g, rightEdge, Menu.clipY + sideY, edgeSprite, 528);
                } while ((sideY += fillHeight) < Menu.clipHeight - fillHeight);
                Gfx.drawSpriteAligned(g, widgets.viewLeft, Menu.clipY + Menu.clipHeight - fillHeight, edgeSprite, 32);
                Gfx.drawSpriteAligned(g, rightEdge, Menu.clipY + Menu.clipHeight - fillHeight, edgeSprite, 544);
                Menu.clipX += 5 + edgeWidth;
                Menu.clipWidth -= 10 + edgeWidth * 2;
                if (widgetType == 203 && focused) {
                    // An expanded description item is centered on its collapsed row height instead
                    // of its full height, so the title stays at the top of the row.
                    Menu.clipMidY = Menu.clipY - 2 + 1 + (Math.max(Gfx.getSpriteHeight(172), 1 + Gfx.getFontHeight(0)) + 6 - 1 + 5) / 2;
                    return;
                }
                return;
            }
        }
    }

    /**
     * Paints one item at row y. Every path first limits drawing vertically to the view area, so
     * items partly scrolled out are cut off.
     */
    public static void paintItem(final Graphics graphics, final Menu widgets, final int y, final int index, final int type, final boolean enabled, final boolean focused, final int[] item) {
        graphics.setClip(graphics.getClipX(), widgets.viewTop, graphics.getClipWidth(), widgets.viewHeight);
        switch (type) {
            case 206:
            case 203:
            case 204:
            case 202:
            case 201: {
                paintItemBackground(graphics, widgets, type, item, focused);
                int font;
                int effect;
                int textColor;
                int shadowColor;
                // Colors and fonts depend on whether the item is enabled and focused. Type 206
                // uses font 2, type 202 uses effect 1 with a shadow color, and all other types use
                // font 0 with no effect.
                if (enabled) {
                    if (focused) {
                        switch (type) {
                            default: {
                                font = (effect = 0);
                                textColor = Gfx.getIntEntry(19);
                                shadowColor = Gfx.getIntEntry(20);
                                break;
                            }
                            case 206: {
                                font = 2;
                                effect = 0;
                                textColor = Gfx.getIntEntry(34);
                                shadowColor = 0;
                                break;
                            }
                            case 202: {
                                font = 0;
                                effect = 1;
                                textColor = Gfx.getIntEntry(7);
                                shadowColor = Gfx.getIntEntry(8);
                                break;
                            }
                        }
                    } else {
                        switch (type) {
                            default: {
                                font = (effect = 0);
                                textColor = Gfx.getIntEntry(16);
                                shadowColor = 0;
                                break;
                            }
                            case 206: {
                                font = 2;
                                effect = 0;
                                textColor = Gfx.getIntEntry(33);
                                shadowColor = 0;
                                break;
                            }
                            case 202: {
                                font = 0;
                                effect = 1;
                                textColor = Gfx.getIntEntry(5);
                                shadowColor = Gfx.getIntEntry(6);
                                break;
                            }
                        }
                    }
                } else {
                    switch (type) {
                        default: {
                            font = (effect = 0);
                            textColor = Gfx.getIntEntry(16);
                            shadowColor = 0;
                            break;
                        }
                        case 206: {
                            font = 2;
                            effect = 0;
                            textColor = Gfx.getIntEntry(35);
                            shadowColor = 0;
                            break;
                        }
                    }
                }
                widgets.drawCachedText(graphics, Language.getString(item[3]), font, 6, effect, textColor, shadowColor, focused);
                if (type == 203 && focused) {
                    // The description starts one font line below the title's midpoint, filling the
                    // extra height added by updateItemSize.
                    Menu.clipY = Menu.clipMidY + Gfx.getFontHeight(0);
                    widgets.drawItemLines(graphics, widgets.getItemStrings(index), 0, 6, 0, enabled ? Gfx.getIntEntry(19) : Gfx.getIntEntry(16), 0);
                    return;
                }
                return;
            }
            case 101:
            case 104: {
                widgets.drawItemLines(graphics, widgets.getItemStrings(index), 0, item[4], 0, enabled ? Gfx.getIntEntry(14) : Gfx.getIntEntry(16), 0);
                return;
            }
            case 102: {
                Menu.clipX += 10;
                Menu.clipWidth -= 10;
                widgets.drawItemLines(graphics, widgets.getItemStrings(index), 0, item[4], 0, Gfx.getIntEntry(16), 0);
                return;
            }
            case 103: {
                widgets.drawItemLines(graphics, widgets.getItemStrings(index), 0, item[4], 1, Gfx.getIntEntry(12), Gfx.getIntEntry(13));
                return;
            }
            case 107: {
                Menu.clipX += 5;
                Menu.clipWidth -= 10;
                widgets.drawItemLines(graphics, widgets.getItemStrings(index), 2, item[4], 0, Gfx.getIntEntry(33), 0);
                return;
            }
            case 105: {
                //Image
                final int sprite = item[3];
                final int frame = item[4];
                Gfx.drawSpriteAligned(graphics, widgets.viewLeft, y, sprite, frame);
                return;
            }
            case 205: {
                Menu.clipMidY = y;
                // The knob position is the value as a whole percentage of the maximum. For
                // example, a value of 30 with a maximum of 60 gives 50%, which places the knob at
                // half the item width.
                final int percent = item[5] * 100 / item[4];
                widgets.drawText(graphics, percent + "%", 0, 17, 0, focused ? Gfx.getIntEntry(26) : Gfx.getIntEntry(25), focused ? Gfx.getIntEntry(0) : Gfx.getIntEntry(0), Menu.clipMidY);
                Menu.clipY += Gfx.getFontHeight(0);
                final int sliderHeight = Math.max(Gfx.getSpriteHeight(172), Gfx.getFontHeight(0));
                graphics.setColor(Gfx.getIntEntry(23));
                // The slider is drawn as a 2-pixel track through the middle of the row, end caps
                // at both view edges, and a 4-pixel knob centered on the percentage position.
                graphics.fillRect(widgets.viewLeft, Menu.clipY + sliderHeight / 2 - 1, widgets.itemWidth, 2);
                graphics.setColor(Gfx.getIntEntry(22));
                graphics.fillRect(widgets.viewLeft, Menu.clipY, 2, sliderHeight);
                graphics.setColor(Gfx.getIntEntry(22));
                graphics.fillRect(widgets.viewRight - 2, Menu.clipY, 2, sliderHeight);
                final int knobX = widgets.itemWidth * percent / 100;
                graphics.setColor(Gfx.getIntEntry(24));
                graphics.fillRect(widgets.viewLeft + knobX - 2, Menu.clipY, 4, sliderHeight);
                break;
            }
        }
    }
}
