package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;

public final class WidgetRenderer {

    public static int scrollOffset = -1;
    public static int scrollOffsetAlt = -1;
    public static boolean scrollWrapped = false;
    public static boolean scrollWrappedAlt = false;

    public static void handleCommand(final Widget widgets, final int id) {
        WidgetHost.setCurrent(widgets);
        if (WidgetRenderer.scrollOffset == -1) {
            WidgetRenderer.scrollOffset = Bytes.randomBelow(ScreenMetrics.screenHeight / 2);
            WidgetRenderer.scrollOffsetAlt = Bytes.randomBelow(ScreenMetrics.screenHeight / 2);
        }
        switch (id) {
            case 38: {
                Navigator.openScreen(1);
                return;
            }
            case 42: {
                // one entry per saved slot, showing its save time
                final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                long previousTime = 0L;
                for (int i = 4; i <= 5; ++i) {
                    if (Bytes.recordStoreExists(i)) {
                        long timeInMillis = 0L;
                        int labelId;
                        try {
                            final DataInputStream openRecordStream = Bytes.openRecordStream(i);
                            timeInMillis = openRecordStream.readLong();
                            labelId = openRecordStream.readInt();
                            openRecordStream.close();
                        } catch (final Throwable t) {
                            labelId = 0;
                            HG.logError(t, "onEnterMenu(" + id + ") #read record store timestamp");
                        }
                        calendar.setTime(new Date(timeInMillis));
                        widgets.insertItem(new int[]{203, 0, 0, (i == 5) ? 23 : 24, 9, i, Text.addString(calendar.get(10) + (calendar.get(12) < 10 ? ":0" : ":") + calendar.get(12) + " - " + Text.getText(labelId))}, (timeInMillis > previousTime) ? 0 : 1);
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
                final FormItem ffItem = (FormItem) widgets.getUserData();
                final boolean unlocked = (ffItem.flags & 0x40000000) != 0x0;
                final int option = ffItem.timer;
                if ((ffItem.flags & 0x1000000) != 0x0) {
                    widgets.addItemWithFour(206, 65544, 24, 0);
                }
                if ((ffItem.flags & 0x2000000) != 0x0) {
                    widgets.addItemWithFour(206, 65545, 25, 0);
                }
                if (!unlocked && (ffItem.flags & 0x1C000000) != 0x0) {
                    widgets.addItemWithFour(206, 65546, 23, 0);
                }
                if ((ffItem.flags & 0x4000000) != 0x0) {
                    final Hashtable<Object, Object> hashtable = new Hashtable<Object, Object>();
                    hashtable.put("name", Text.getText(65552 + option));
                    widgets.addItemWithFour(206, Text.addString(Text.expandPlaceholders(Text.getText(65543), hashtable), false), 26, option);
                    if (!unlocked) {
                        widgets.setItemEnabled(widgets.getItemCount() - 1, false);
                    }
                }
                if ((ffItem.flags & 0x8000000) != 0x0) {
                    widgets.addItemWithFour(206, 65542, 27, 0);
                    if (!unlocked) {
                        widgets.setItemEnabled(widgets.getItemCount() - 1, false);
                    }
                }
                if ((ffItem.flags & 0x10000000) != 0x0) {
                    widgets.addItemWithFour(206, 65547, 28, 0);
                    if (!unlocked) {
                        widgets.setItemEnabled(widgets.getItemCount() - 1, false);
                    }
                }
                widgets.addItemWithFour(206, 65548, 12288, 0);
                return;
            }
            case 47: {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < 7; ++i) {
                    sb = sb.append(Text.getText(65621 + i)).append(':').append(' ').append(Text.getText(65629 + Application.Counter.getValue(i))).append('\n');
                }
                widgets.addItemWithParams(107, Text.addString(sb.toString()), 20);
                widgets.addItemWithFour(206, 15, 4101, 0);
                return;
            }
        }
    }


    public static void layoutWidget(Widget widgets) {
        Cleaner.clean();
        switch (widgets.style) {
            case 3: {
                widgets.rightPad = (widgets.leftPad = 0 + ScreenMetrics.spriteWidth(175) + 5 + 5);
                widgets.topPad = (widgets.bottomPad = ScreenMetrics.screenHeight / 4);
                widgets.animated = false;
                return;
            }
            case 4:
            case 6: {
                final int spriteWidth = ScreenMetrics.spriteWidth(175);
                final int spriteHeight = ScreenMetrics.spriteHeight(175);
                widgets.topPad = ScreenMetrics.screenHeight / 2 - 0;
                widgets.leftPad = spriteWidth + 5 - 0;
                widgets.rightPad = spriteWidth + 5 - 0;
                widgets.bottomPad = spriteHeight + 5;
                widgets.animated = false;
                return;
            }
            case 8: {
                widgets.topPad = ScreenMetrics.spriteHeight(212);
                widgets.leftPad = ScreenMetrics.spriteWidth(216);
                widgets.rightPad = ScreenMetrics.spriteWidth(216);
                widgets.bottomPad = ScreenMetrics.spriteHeight(214);
                return;
            }
            default: {
                widgets.leftPad = (widgets.rightPad = 5 + ScreenMetrics.spriteWidth(167));
                widgets.topPad = 5 + ScreenMetrics.spriteHeight(161);
                widgets.bottomPad = ScreenMetrics.spriteHeight(160);
            }
        }
    }

    public static void adjustLayout(final Widget widgets) {
        switch (widgets.style) {
            case 4:
            case 6: {
                if (widgets.contentHeight < widgets.viewHeight - 10) {
                    final int shift = widgets.viewHeight - widgets.contentHeight - 10;
                    widgets.viewTop = (widgets.topPad += shift);
                    widgets.viewHeight -= shift;
                    return;
                }
                return;
            }
            case 5: {
                int titleId = -1;
                int lineCount = 1;
                if (titleId == -1) {
                    lineCount = widgets.getItemStrings(0).length;
                }
                widgets.topPad = 8 + lineCount * ScreenMetrics.fontHeight(0);
                widgets.viewTop = widgets.topPad + 4;
                widgets.viewLeft = widgets.leftPad + 2;
                widgets.viewRight = ScreenMetrics.screenWidth - widgets.rightPad - 2;
                widgets.viewBottom = ScreenMetrics.screenHeight - widgets.bottomPad - 0;
                widgets.itemWidth = widgets.viewRight - widgets.viewLeft;
                widgets.viewHeight = widgets.viewBottom - widgets.viewTop;
            }
            default: {
            }
        }
    }

    public static void onWidgetEvent(final Widget widgets, final int event) {
    }

    public static boolean isEnabled(final Widget widgets, final int index, final boolean rightPressed, final boolean held) {
        return false;
    }

    public static Object[] buildItems(final Widget widgets, final int index, final int type, final int[] item) {
        Object[] lines = (Object[]) null;
        switch (type) {
            case 101:
            case 103: {
                lines = widgets.prepareItem(index, Text.getText(item[3]));
                item[1] = widgets.getStringsOf(lines).length * ScreenMetrics.fontHeight(0);
                break;
            }
            case 102: {
                lines = widgets.prepareItemText(index, Text.getText(item[3]), widgets.itemWidth - 10, 0);
                item[1] = widgets.getStringsOf(lines).length * ScreenMetrics.fontHeight(0);
                break;
            }
            case 107: {
                lines = widgets.prepareItemText(index, Text.getText(item[3]), widgets.itemWidth - 10, 2);
                item[1] = widgets.getStringsOf(lines).length * ScreenMetrics.fontHeight(2);
                break;
            }
            case 104: {
                lines = widgets.prepareItem(index, Labels.describeTable(item[5], item[3]));
                item[1] = widgets.getStringsOf(lines).length * ScreenMetrics.fontHeight(0);
                break;
            }
            case 105: {
                item[1] = ScreenMetrics.spriteHeight(item[3]);
                break;
            }
            case 106: {
                // a negative value is a line count
                if ((item[1] = item[3]) < 0) {
                    item[1] *= -ScreenMetrics.fontHeight(0);
                    break;
                }
                break;
            }
            case 201:
            case 202:
            case 206: {
                item[1] = Math.max(ScreenMetrics.spriteHeight(172), 1 + ScreenMetrics.fontHeight(0)) + 6 + 1 + 1;
                item[1] += 5;
                break;
            }
            case 203: {
                lines = widgets.prepareItemText(index, (item[6] != -1) ? Text.getText(item[6]) : null, widgets.itemWidth - 10 - ScreenMetrics.spriteWidth(172), 0);
                item[1] = Math.max(ScreenMetrics.spriteHeight(172), 1 + ScreenMetrics.fontHeight(0)) + 6 + 1 + 1;
                item[1] += 5;
                break;
            }
            case 204: {
                item[1] = Math.max(ScreenMetrics.spriteHeight(172), 1 + ScreenMetrics.fontHeight(0)) + 6 + 1 + 1;
                item[1] += 5;
                if (item[5] != -1) {
                    item[6] = HG.getOption2(item[5]);
                    break;
                }
                break;
            }
            case 205: {
                item[1] = Math.max(ScreenMetrics.spriteHeight(172), ScreenMetrics.fontHeight(0));
                item[1] += 5;
                item[1] += ScreenMetrics.fontHeight(0);
                item[5] = HG.getOption2(item[6]);
                if (item[8] == 0) {
                    item[8] = (item[4] - item[3]) / item[7];
                    break;
                }
                item[7] = (item[4] - item[3]) / item[8];
                break;
            }
        }
        return lines;
    }

    public static void updateItemSize(final Widget widgets, final int index, final int type, final int[] item, final boolean expanded) {
        switch (type) {
            case 201: {
                item[1] = Math.max(ScreenMetrics.spriteHeight(172), 1 + ScreenMetrics.fontHeight(0)) + 6 + 1 + 1;
                item[1] += 5;
                if (expanded && widgets.getItemStrings(index) != null) {
                    item[1] += widgets.getItemStrings(index).length * ScreenMetrics.fontHeight(0);
                }
                break;
            }
            case 203: {
                item[1] = Math.max(ScreenMetrics.spriteHeight(172), 1 + ScreenMetrics.fontHeight(0)) + 6 + 1 + 1;
                item[1] += 5;
                if (expanded && widgets.getItemStrings(index) != null) {
                    item[1] += widgets.getItemStrings(index).length * ScreenMetrics.fontHeight(0);
                }
                break;
            }
            case 205: {
                if (item[6] == 5) {
                    if (expanded) {
                        Navigator.closeScreen();
                        break;
                    }
                    if (HG.getOption2(4) > 0) {
                        Navigator.closeScreen();
                        Navigator.selectIndex(Navigator.currentIndex());
                    }
                }
                break;
            }
        }
    }

    public static boolean isItemReady(final Widget widgets, final int index, final int type, final int[] item) {
        return true;
    }

    public static boolean handleItemCommand(final Widget widgets, final int index, final int type, final int[] item, final boolean rightPressed) {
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

    public static boolean handleItemSelect(final Widget widgets, final int index, final int type, final int[] item, final int key, final boolean pressed, final boolean repeated) {
        boolean handled = false;
        switch (type) {
            case 205: {
                switch (key) {
                    case 3: {
                        // slider decrement
                        int newValue;
                        if ((newValue = HG.getOption2(item[6]) - item[7]) < item[3]) {
                            newValue = item[3];
                        }
                        item[5] = newValue;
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
                        HG.setOption(item[6], newValue);
                        if (HG.getOption2(4) > 0) {
                        }
                        Navigator.moveTo(item[6], 21);
                        return handled;
                    }
                    case 4: {
                        // slider increment
                        int newValue;
                        if ((newValue = HG.getOption2(item[6]) + item[7]) > item[4]) {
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
                        if (HG.getOption2(4) > 0) {
                        }
                        Navigator.moveTo(item[6], 21);
                        return handled;
                    }
                }
            }
        }
        return handled;
    }

    public static void openForm(final Widget widgets, final int action, final int mode) {
        switch (action) {
            case 3: {
                boolean saveExists = false;
                for (int i = 4; i <= 5; ++i) {
                    if (saveExists |= Bytes.recordStoreExists(i)) {
                        break;
                    }
                }
                if (saveExists) {
                    final Widget create = Widget.create(27, 4, 4101);
                    create.flag = mode;
                    create.state = 0;
                    return;
                }
            }
            case 4: {
                MenuState.clearStack();
                MenuState.reset();
                MenuState.setFlag(0, mode == 1);
                Application.Counter = new Form((byte) 2, 1, 1);
                Application.Counter.initialize();
                FormManager.show(Application.Counter);
                Application.Counter.refresh();
                HG.handleCommand(5, mode);
            }
            default: {
            }
        }
    }

    public static byte[] createDefaultData(final byte[] data) {
        final byte[] result = new byte[10];
        result[1] = 1;
        result[2] = 0;
        result[0] = 0;
        result[6] = 1;
        return result;
    }

    public static void paintBackground(final Graphics g, final Widget w) {
        switch (w.style) {
            case 4:
            case 6:
                return;
            case 8:
                ScreenMetrics.fillBackground(g, ScreenMetrics.color(32));
                Decorator.drawDecoration(g);
                return;
            default:
                final int spriteEdgeSize = ScreenMetrics.cornerHeight(0, 0, 0);
                final int spriteEdgeSize2 = ScreenMetrics.cornerHeight(0, 0, 2);
                ScreenMetrics.fillBackground(g, ScreenMetrics.color(9));
                final int headerHeight = ScreenMetrics.spriteHeight(161);
                final int tileWidth = ScreenMetrics.spriteWidth(162);
                final int tileHeight = ScreenMetrics.spriteHeight(162);
                int tileY = 0;
                int seed = 0;
                // header tiles, variant picked pseudo-randomly per tile
                for (int tileX = (ScreenMetrics.screenWidth - ScreenMetrics.spriteWidth(161)) / 2 % tileWidth - tileWidth; tileX < ScreenMetrics.screenWidth; tileX += tileWidth) {
                    seed = (seed + 11) * 13 & Integer.MAX_VALUE;
                    ScreenMetrics.drawSprite(g, tileX, tileY, 162 + seed % 3, 0);
                }
                for (tileY += tileHeight; tileY < headerHeight; tileY += tileHeight) {
                    for (int tileX = (ScreenMetrics.screenWidth - ScreenMetrics.spriteWidth(161)) / 2 % tileWidth - tileWidth; tileX < ScreenMetrics.screenWidth; tileX += tileWidth) {
                        seed = (seed + 11) * 13 & Integer.MAX_VALUE;
                        ScreenMetrics.drawSprite(g, tileX, tileY, 162 + seed % 3, 0);
                    }
                }
                ScreenMetrics.drawSprite(g, ScreenMetrics.screenWidth / 2, 0, 161);
                final int borderWidth = ScreenMetrics.spriteWidth(165);
                final int borderHeight = ScreenMetrics.spriteHeight(165);
                ScreenMetrics.spriteWidth(168);
                final int cornerWidth = ScreenMetrics.spriteWidth(166);
                final int sideHeight = ScreenMetrics.spriteHeight(167);
                ScreenMetrics.spriteHeight(166);
                final int footerHeight = ScreenMetrics.spriteHeight(168);
                final int footerY = ScreenMetrics.screenHeight - footerHeight;
                int borderX = cornerWidth;
                final int topY = w.topPad - 5;
                g.setClip(0, 0, ScreenMetrics.screenWidth - cornerWidth, ScreenMetrics.screenHeight);
                do {
                    //top border
                    ScreenMetrics.drawSprite(g, borderX, topY, 165);
                    //bottom border
                    ScreenMetrics.drawSprite(g, borderX, ScreenMetrics.screenHeight - borderHeight, 165);
                } while ((borderX += borderWidth) < ScreenMetrics.screenWidth - cornerWidth);
                ScreenMetrics.clipReset(g);
                final int screenWidth = ScreenMetrics.screenWidth;
                //top border corners
                ScreenMetrics.drawSpriteCell(g, 0, topY, 166, spriteEdgeSize, 4);
                ScreenMetrics.drawSpriteCell(g, screenWidth, topY, 166, spriteEdgeSize2, 8);
                //side borders
                int sideY = topY + ScreenMetrics.spriteHeight(166) + ScreenMetrics.spriteOffset(166, 6);
                final int sideTop = sideY;
                do {
                    //Left & Right
                    ScreenMetrics.drawSpriteCell(g, 0, sideY, 167, spriteEdgeSize, 4);
                    ScreenMetrics.drawSpriteCell(g, screenWidth, sideY, 167, spriteEdgeSize2, 8);
                } while ((sideY += sideHeight) < ScreenMetrics.screenHeight);
                final int tileStep = ScreenMetrics.spriteHeight(169);
                final int scrollRange = footerY - sideTop;
                switch (Bytes.randomBelow(5)) {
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
                    g.setClip(0, scrollTop, ScreenMetrics.screenWidth, WidgetRenderer.scrollOffset);
                    int y = footerY;
                    do {
                        y -= tileStep;
                    } while (y > scrollTop);
                    do {
                        //left tile repeat
                        ScreenMetrics.drawSpriteAligned(g, 0, y, 169, 16910);
                    } while ((y += tileStep) < footerY);
                }
                if (WidgetRenderer.scrollOffsetAlt > 0) {
                    final int scrollTop = footerY - WidgetRenderer.scrollOffsetAlt;
                    g.setClip(0, scrollTop, ScreenMetrics.screenWidth, WidgetRenderer.scrollOffsetAlt);
                    int y = footerY;
                    do {
                        y -= tileStep;
                    } while (y > scrollTop);
                    do {
                        //right tile repeat
                        ScreenMetrics.drawSpriteCell(g, ScreenMetrics.screenWidth, y, 169, 16911, 8);
                    } while ((y += tileStep) < footerY);
                }
                ScreenMetrics.clipReset(g);
                //bottom border
                ScreenMetrics.drawSpriteCell(g, 0, footerY, 168, spriteEdgeSize, 4);
                ScreenMetrics.drawSpriteCell(g, screenWidth, footerY, 168, spriteEdgeSize2, 8);
                break;
        }
    }

    public static void paintFrame(final Graphics graphics, final Widget widgets) {
        switch (widgets.style) {
            case 3: {
                ScreenMetrics.clipReset(graphics);
                final int spriteWidth = ScreenMetrics.spriteWidth(175);
                final int spriteHeight = ScreenMetrics.spriteHeight(175);
                ScreenMetrics.drawNineSlice(graphics, widgets.viewLeft - spriteWidth, widgets.viewTop - spriteHeight, widgets.itemWidth + spriteWidth * 2, widgets.viewHeight + spriteHeight * 2, 175, ScreenMetrics.color(10));
                break;
            }
            case 6: {
                ScreenMetrics.clipReset(graphics);
                final int spriteWidth = ScreenMetrics.spriteWidth(175);
                final int spriteHeight = ScreenMetrics.spriteHeight(175);
                ScreenMetrics.drawNineSlice(graphics, widgets.viewLeft - spriteWidth, widgets.viewTop - spriteHeight * 2 / 3, widgets.itemWidth + spriteWidth * 2, widgets.viewHeight + spriteHeight * 5 / 3, 175, 0);
                break;
            }
        }
        widgets.paint(graphics);
    }

    public static void paintSoftKeys(final Graphics graphics, final Widget widgets) {
        int left = 0;
        int right = 0;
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
                int offset = 0;
                if (titleId != -1) {
                    widgets.drawText(graphics, Text.getText(titleId), ScreenMetrics.centerX(), anchor, offset, ScreenMetrics.color(12), ScreenMetrics.color(13), 8);
                    adjustedRight = (adjustedLeft = 0);
                    break;
                }
                widgets.drawTextLines(graphics, widgets.getItemStrings(0), ScreenMetrics.centerX(), anchor, offset, ScreenMetrics.color(12), ScreenMetrics.color(13), 8);
                adjustedRight = (adjustedLeft = 0);
                break;
            }
            case 8: {
                if (widgets.rightArrow) {
                    ScreenMetrics.drawSpriteAligned(graphics, ScreenMetrics.screenWidth / 2 + 2, ScreenMetrics.screenHeight + 0, 219, 4);
                }
                if (widgets.leftArrow) {
                    ScreenMetrics.drawSpriteAligned(graphics, ScreenMetrics.screenWidth / 2 - 2 - ScreenMetrics.spriteWidth(160), ScreenMetrics.screenHeight + 0, 219, 3);
                }
                if (widgets.leftSoftKey != -1) {
                    ScreenMetrics.drawSpriteAligned(graphics, 0 + adjustedLeft, ScreenMetrics.screenHeight + 0, 219, widgets.leftSoftKeyIcon);
                }
                if (widgets.rightSoftKey != -1) {
                    ScreenMetrics.drawSpriteAligned(graphics, ScreenMetrics.screenWidth - ScreenMetrics.spriteWidth(160) - 0 - adjustedRight, ScreenMetrics.screenHeight + 0, 219, widgets.state);
                    return;
                }
                return;
            }
            default: {
            }
        }
        if (widgets.rightArrow) {
            ScreenMetrics.drawSpriteAligned(graphics, ScreenMetrics.screenWidth / 2 + 2, ScreenMetrics.screenHeight + 0, 160, 6);
        }
        if (widgets.leftArrow) {
            ScreenMetrics.drawSpriteAligned(graphics, ScreenMetrics.screenWidth / 2 - 2 - ScreenMetrics.spriteWidth(160), ScreenMetrics.screenHeight + 0, 160, 5);
        }
        if (widgets.leftSoftKey != -1) {
            ScreenMetrics.drawSpriteAligned(graphics, 0 + adjustedLeft, ScreenMetrics.screenHeight + 0, 160, widgets.leftSoftKeyIcon);
        }
        if (widgets.rightSoftKey != -1) {
            ScreenMetrics.drawSpriteAligned(graphics, ScreenMetrics.screenWidth - ScreenMetrics.spriteWidth(160) - 0 - adjustedRight, ScreenMetrics.screenHeight + 0, 160, widgets.state);
        }
    }

    private static void paintItemBackground(final Graphics g, final Widget widgets, final int widgetType, final int[] item, final boolean focused) {
        switch (widgetType) {
            case 204: {
                Widget.clipY += 2;
                Widget.clipHeight -= 5;
                final boolean optionOff = item[6] == 0;
                final int frameBase = (focused ? (2 * 3) : 0) + (optionOff ? 0 : 3) << 4;
                final int spriteWidth = ScreenMetrics.spriteWidth(174);
                final int spriteHeight = ScreenMetrics.spriteHeight(174);
                int x = widgets.viewLeft + spriteWidth;
                final int rightEdge = widgets.viewRight - spriteWidth;
                do {
                    ScreenMetrics.drawSpriteAligned(g, x, Widget.clipY, 174, frameBase + 1);
                    int dy = spriteHeight;
                    do {
                        ScreenMetrics.drawSpriteAligned(g, x, Widget.clipY + dy, 174, frameBase + 17);
                    } while ((dy += spriteHeight) < Widget.clipHeight - spriteHeight);
                    ScreenMetrics.drawSpriteAligned(g, x, Widget.clipY + Widget.clipHeight - spriteHeight, 174, frameBase + 33);
                } while ((x += spriteWidth) < rightEdge);
                ScreenMetrics.drawSpriteAligned(g, widgets.viewLeft, Widget.clipY, 174, frameBase + 0);
                ScreenMetrics.drawSpriteAligned(g, rightEdge, Widget.clipY, 174, frameBase + 2);
                int sideY = spriteHeight;
                do {
                    ScreenMetrics.drawSpriteAligned(g, widgets.viewLeft, Widget.clipY + sideY, 174, frameBase + 16);
                    ScreenMetrics.drawSpriteAligned(g, rightEdge, Widget.clipY + sideY, 174, frameBase + 18);
                } while ((sideY += spriteHeight) < Widget.clipHeight - spriteHeight);
                ScreenMetrics.drawSpriteAligned(g, widgets.viewLeft, Widget.clipY + Widget.clipHeight - spriteHeight, 174, frameBase + 32);
                ScreenMetrics.drawSpriteAligned(g, rightEdge, Widget.clipY + Widget.clipHeight - spriteHeight, 174, frameBase + 34);
                Widget.clipX += 5 + spriteWidth;
                Widget.clipWidth -= 10 + spriteWidth * 2;
                break;
            }
            case 206: {
                if (focused) {
                    g.setColor(ScreenMetrics.color(36));
                    g.fillRect(Widget.clipX, Widget.clipY + 2 + 0, Widget.clipWidth, Widget.clipHeight - 4);
                    // blinking marker
                    if ((HG.frameCount >> 10 & 0x1) == 0x0) {
                        g.setColor(ScreenMetrics.color(34));
                        g.setFont(ScreenMetrics.font(2));
                        g.drawChar('*', Widget.clipX + 5, Widget.clipMidY - ScreenMetrics.fontHeight(2) / 2 + 0, 20);
                    }
                }
                final int markerWidth = ScreenMetrics.font(2).charWidth('*') + 5;
                Widget.clipX += markerWidth;
                Widget.clipWidth -= markerWidth;
                break;
            }
            default: {
                Widget.clipY += 2;
                Widget.clipHeight -= 5;
                final int fillSprite = focused ? 173 : 172;
                final int edgeSprite = focused ? 171 : 170;
                final int edgeWidth = ScreenMetrics.frameWidth(170, 0);
                int x = widgets.viewLeft + edgeWidth;
                final int rightEdge = widgets.viewRight - edgeWidth;
                final int fillWidth = ScreenMetrics.frameWidth(fillSprite, 0);
                final int fillHeight = ScreenMetrics.frameHeight(fillSprite, 0);
                final int clipX = g.getClipX();
                final int clipY = g.getClipY();
                final int clipWidth = g.getClipWidth();
                final int clipHeight = g.getClipHeight();
                g.clipRect(x, 0, rightEdge - x, ScreenMetrics.screenHeight);
                do {
                    ScreenMetrics.drawSpriteAligned(g, x, Widget.clipY, fillSprite, 0);
                    int dy = fillHeight;
                    do {
                        ScreenMetrics.drawSpriteAligned(g, x, Widget.clipY + dy, fillSprite, 16);
                    } while ((dy += fillHeight) < Widget.clipHeight - fillHeight);
                    ScreenMetrics.drawSpriteAligned(g, x, Widget.clipY + Widget.clipHeight - fillHeight, fillSprite, 32);
                } while ((x += fillWidth) < rightEdge);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                ScreenMetrics.drawSpriteAligned(g, widgets.viewLeft, Widget.clipY, edgeSprite, 0);
                ScreenMetrics.drawSpriteAligned(g, rightEdge, Widget.clipY, edgeSprite, 512);
                int sideY = fillHeight;
                do {
                    ScreenMetrics.drawSpriteAligned(g, widgets.viewLeft, Widget.clipY + sideY, edgeSprite, 16);
                    ScreenMetrics.drawSpriteAligned(g, rightEdge, Widget.clipY + sideY, edgeSprite, 528);
                } while ((sideY += fillHeight) < Widget.clipHeight - fillHeight);
                ScreenMetrics.drawSpriteAligned(g, widgets.viewLeft, Widget.clipY + Widget.clipHeight - fillHeight, edgeSprite, 32);
                ScreenMetrics.drawSpriteAligned(g, rightEdge, Widget.clipY + Widget.clipHeight - fillHeight, edgeSprite, 544);
                Widget.clipX += 5 + edgeWidth;
                Widget.clipWidth -= 10 + edgeWidth * 2;
                if (widgetType == 203 && focused) {
                    Widget.clipMidY = Widget.clipY - 2 + 1 + (Math.max(ScreenMetrics.spriteHeight(172), 1 + ScreenMetrics.fontHeight(0)) + 6 - 1 + 5) / 2;
                    return;
                }
                return;
            }
        }
    }

    public static void paintItem(final Graphics graphics, final Widget widgets, final int y, final int index, final int type, final boolean rightPressed, final boolean focused, final int[] item) {
        graphics.setClip(graphics.getClipX(), widgets.viewTop, graphics.getClipWidth(), widgets.viewHeight);
        switch (type) {
            case 206:
            case 203:
            case 204:
            case 202:
            case 201: {
                paintItemBackground(graphics, widgets, type, item, focused);
                int dx;
                int dy;
                int textColor;
                int shadowColor;
                if (rightPressed) {
                    if (focused) {
                        switch (type) {
                            default: {
                                dx = (dy = 0);
                                textColor = ScreenMetrics.color(19);
                                shadowColor = ScreenMetrics.color(20);
                                break;
                            }
                            case 206: {
                                dx = 2;
                                dy = 0;
                                textColor = ScreenMetrics.color(34);
                                shadowColor = 0;
                                break;
                            }
                            case 202: {
                                dx = 0;
                                dy = 1;
                                textColor = ScreenMetrics.color(7);
                                shadowColor = ScreenMetrics.color(8);
                                break;
                            }
                        }
                    } else {
                        switch (type) {
                            default: {
                                dx = (dy = 0);
                                textColor = ScreenMetrics.color(16);
                                shadowColor = 0;
                                break;
                            }
                            case 206: {
                                dx = 2;
                                dy = 0;
                                textColor = ScreenMetrics.color(33);
                                shadowColor = 0;
                                break;
                            }
                            case 202: {
                                dx = 0;
                                dy = 1;
                                textColor = ScreenMetrics.color(5);
                                shadowColor = ScreenMetrics.color(6);
                                break;
                            }
                        }
                    }
                } else {
                    switch (type) {
                        default: {
                            dx = (dy = 0);
                            textColor = ScreenMetrics.color(16);
                            shadowColor = 0;
                            break;
                        }
                        case 206: {
                            dx = 2;
                            dy = 0;
                            textColor = ScreenMetrics.color(35);
                            shadowColor = 0;
                            break;
                        }
                    }
                }
                widgets.drawCachedText(graphics, Text.getText(item[3]), dx, 6, dy, textColor, shadowColor, focused);
                if (type == 203 && focused) {
                    Widget.clipY = Widget.clipMidY + ScreenMetrics.fontHeight(0);
                    widgets.drawTextLinesHoriz(graphics, widgets.getItemStrings(index), 0, 6, 0, rightPressed ? ScreenMetrics.color(19) : ScreenMetrics.color(16), 0);
                    return;
                }
                return;
            }
            case 101:
            case 104: {
                widgets.drawTextLinesHoriz(graphics, widgets.getItemStrings(index), 0, item[4], 0, rightPressed ? ScreenMetrics.color(14) : ScreenMetrics.color(16), 0);
                return;
            }
            case 102: {
                Widget.clipX += 10;
                Widget.clipWidth -= 10;
                widgets.drawTextLinesHoriz(graphics, widgets.getItemStrings(index), 0, item[4], 0, ScreenMetrics.color(16), 0);
                return;
            }
            case 103: {
                widgets.drawTextLinesHoriz(graphics, widgets.getItemStrings(index), 0, item[4], 1, ScreenMetrics.color(12), ScreenMetrics.color(13));
                return;
            }
            case 107: {
                Widget.clipX += 5;
                Widget.clipWidth -= 10;
                widgets.drawTextLinesHoriz(graphics, widgets.getItemStrings(index), 2, item[4], 0, ScreenMetrics.color(33), 0);
                return;
            }
            case 105: {
                //Image
                final int sprite = item[3];
                final int frame = item[4];
                ScreenMetrics.drawSpriteAligned(graphics, widgets.viewLeft, y, sprite, frame);
                return;
            }
            case 205: {
                Widget.clipMidY = y;
                final int percent = item[5] * 100 / item[4];
                widgets.drawText(graphics, percent + "%", 0, 17, 0, focused ? ScreenMetrics.color(26) : ScreenMetrics.color(25), focused ? ScreenMetrics.color(0) : ScreenMetrics.color(0), Widget.clipMidY);
                Widget.clipY += ScreenMetrics.fontHeight(0);
                final int max = Math.max(ScreenMetrics.spriteHeight(172), ScreenMetrics.fontHeight(0));
                graphics.setColor(ScreenMetrics.color(23));
                graphics.fillRect(widgets.viewLeft, Widget.clipY + max / 2 - 1, widgets.itemWidth, 2);
                graphics.setColor(ScreenMetrics.color(22));
                graphics.fillRect(widgets.viewLeft, Widget.clipY, 2, max);
                graphics.setColor(ScreenMetrics.color(22));
                graphics.fillRect(widgets.viewRight - 2, Widget.clipY, 2, max);
                final int knobX = widgets.itemWidth * percent / 100;
                graphics.setColor(ScreenMetrics.color(24));
                graphics.fillRect(widgets.viewLeft + knobX - 2, Widget.clipY, 4, max);
                break;
            }
        }
    }
}
