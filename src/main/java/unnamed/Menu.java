/*
 * Holds a scrolling list of items, filled from a state of the static table read from /mt or by the
 * add methods, and lays it out, paints it and handles keys together with WidgetRenderer. Each item
 * is an int array: slot 0 type, slot 1 height, slot 2 flags (bit 0 disabled), and parameters from
 * slot 3. layout must run after items are added and before painting or selecting. scrollPos is the
 * content offset shown at the view's middle and chases scrollTarget on each paint; static clip
 * fields pass the current item rectangle from paint to the draw helpers.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;

public final class Menu
{
    /**
     * Index into the state table, or -1 for a menu built by hand; reload rebuilds the menu from
     * it.
     */
    public int stateId;

    /**
     * Taken from slot 0 of a state's first table row; it is 1 after reset and 3 for dialogs made
     * by create.
     */
    public int style;

    public int subStateId;

    public Object userData;

    public boolean animated;

    public String title;

    /**
     * Sum of all item heights, recomputed by recalcOffsets.
     */
    public int contentHeight;

    /**
     * Margins from the screen edges; layout derives the view rectangle from them.
     */
    public int topPad;

    public int leftPad;

    public int rightPad;

    public int bottomPad;

    /**
     * View rectangle: topPad + 4, leftPad + 2, screen width - rightPad - 2 and screen height -
     * bottomPad.
     */
    public int viewTop;

    public int viewLeft;

    public int viewRight;

    public int viewBottom;

    /**
     * Width of the view, also used as the text wrap width by prepareItem.
     */
    public int itemWidth;

    public int viewHeight;

    public boolean scrolling;

    /**
     * Scroll indicator state, refreshed by updateScroll on each paint.
     */
    public boolean canScrollDown;

    public boolean canScrollUp;

    /**
     * Soft-key mode and action. Action -1 means none; 4102 on the left key activates the selected
     * widget; 4101 is the right-key default that layout sets when there is history.
     */
    public int leftKeyMode;

    public int leftKeyAction;

    public int leftKeyArg;

    public int rightKeyMode;

    public int rightKeyAction;

    public int rightKeyArg;

    public int pending;

    /**
     * When not -1, the fire key sends this command instead of activating the selected item.
     */
    public int fireAction;

    /**
     * Cursor item; it stays -1 until layout picks findFirstVisible.
     */
    private int selectedIndex;

    /**
     * Content offset the view should centre on, kept between viewHeight / 2 and contentHeight -
     * viewHeight / 2.
     */
    private int scrollTarget;

    private int scrollPos;

    private int itemCount;

    /**
     * Item arrays, whose capacity grows by 4. Arrays added from the state table are the table's
     * own rows, so changes to flags, heights or toggle state persist when that state is opened
     * again.
     */
    private int[][] items;

    /**
     * Top offset of each item, plus the total height in the last of its itemCount + 1 entries.
     */
    private int[] itemOffsets;

    /**
     * Per-item objects returned by WidgetRenderer.buildItem; text items hold {text, wrapped
     * lines}.
     */
    private Object[] itemData;

    private boolean laidOut;

    /**
     * Snapshots of {stateId, subStateId, selectedIndex, userData}, pushed when a state is entered
     * with remember set.
     */
    private Stack history = null;

    /**
     * Rectangle of the item being painted, with clipMidY as its vertical middle; paint sets these
     * and the draw helpers read them.
     */
    public static int clipX;

    public static int clipY;

    public static int clipMidY;

    public static int clipWidth;

    public static int clipHeight;

    /**
     * For each state, row 0 holds the style and each later row is an entry with its type in slot 0
     * and int parameters from slot 3.
     */
    private static int[][][] stateTable = null;

    /**
     * A single text box shared by all menus. When textCached is false, drawCachedText rebuilds it;
     * reset, selection changes, scrolling and the up and down keys all clear the flag.
     */
    private static int[] cachedText = null;

    private static boolean textCached = false;

    // Item types above 200 are selectable widgets that take the cursor.
    private static boolean isSpecialType(int type) { return type > 200; }

    /**
     * Loads the table only once. Format: a byte state count; for each state, a byte style and a
     * byte entry count; for each entry, a byte length, an unsigned byte type and length - 3 ints.
     * Counts are signed bytes. Errors are logged and leave the table as far as it was read.
     */
    public static void loadStateTable()
    {
        if (stateTable == null)
        {
            DataInputStream stream = null;
            try
            {
                stream = new DataInputStream(AppUtil.openResource("/mt"));
                byte stateCount = stream.readByte();
                stateTable = new int[stateCount][][];

                for (int state = 0; state < stateCount; state++)
                {
                    byte stateStyle = stream.readByte();
                    byte entryCount = stream.readByte();
                    stateTable[state] = new int[entryCount + 1][];
                    stateTable[state][0] = new int[]
                    { stateStyle };

                    for (int entry = 1; entry <= entryCount; entry++)
                    {
                        byte entryLength = stream.readByte();
                        stateTable[state][entry] = new int[entryLength];
                        stateTable[state][entry][0] = stream.readByte() & 255;

                        // slots 1 and 2 are left free, parameters start at slot 3
                        for (int field = 3; field < entryLength; field++)
                        {
                            stateTable[state][entry][field] = stream.readInt();
                        }
                    }
                }
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                HG.logError(e, "Menu.readMenuTable()");
            }
            finally
            {
                try
                {
                    stream.close();
                }
                catch (Throwable e)
                {
                    HG.logError(e, null);
                }
            }
        }
    }

    public static void clearStateTable()
    {
        stateTable = null;
    }

    /**
     * Builds and pushes a one-item dialog: a type 101 item showing textId, a left action in mode 1
     * and a right action in mode 0 (each only when not -1), 8-pixel side margins, and a sixth of
     * the screen height above and below.
     */
    public static Menu create(int textId, int leftAction, int rightAction)
    {
        Menu menu = new Menu();
        menu.addItemWithParams(101, textId, 1);
        if (leftAction != -1)
        {
            menu.leftKeyAction = leftAction;
            menu.leftKeyMode = 1;
        }
        if (rightAction != -1)
        {
            menu.rightKeyAction = rightAction;
            menu.rightKeyMode = 0;
        }
        menu.rightPad = 8;
        menu.leftPad = 8;
        menu.bottomPad = Gfx.screenHeight / 6;
        menu.topPad = menu.bottomPad;
        menu.style = 3;
        menu.animated = false;
        menu.layout(false);
        HG.pushScreen(menu);
        return menu;
    }

    public Menu()
    {
        stateId = -1;
        style = -1;
        subStateId = -1;
        userData = null;
        animated = true;
        title = null;
        reset();
    }

    /**
     * Opens a table state without pushing history.
     */
    public Menu(int state)
    {
        stateId = -1;
        style = -1;
        subStateId = -1;
        userData = null;
        animated = true;
        title = null;
        switchState(state, false);
    }

    /**
     * Clears the keys, scrolling, selection and items (new capacity 8), but leaves stateId,
     * subStateId, userData, title, animated and history as they are.
     */
    public void reset()
    {
        topPad = 0;
        leftPad = 0;
        rightPad = 0;
        bottomPad = 0;
        itemWidth = 0;
        viewHeight = 0;
        canScrollDown = false;
        canScrollUp = false;
        leftKeyMode = 0;
        leftKeyAction = -1;
        rightKeyMode = 0;
        rightKeyAction = -1;
        pending = 0;
        fireAction = -1;
        selectedIndex = -1;
        scrollTarget = 0;
        scrollPos = 0;
        style = 1;
        laidOut = false;
        itemCount = 0;
        items = new int[8][];
        textCached = false;
    }

    public void invalidate(boolean keepData)
    {
        laidOut = false;
        layout(keepData);
    }

    /**
     * Runs only once until invalidate or reset clears laidOut. With keepData the previous itemData
     * array is kept and itemCount is cut to its length, so items added since are ignored;
     * otherwise new data is built. layoutWidget runs before the view rectangle is derived from the
     * pads. Example: a screen 240 wide with side pads of 8 gives viewLeft 10, viewRight 230 and
     * itemWidth 220.
     */
    public void layout(boolean keepData)
    {
        if (!laidOut)
        {
            if (!keepData)
            {
                itemData = new Object[itemCount];
            }
            else
            {
                itemCount = itemData.length;
            }
            itemOffsets = new int[itemCount + 1];
            contentHeight = 0;
            WidgetRenderer.layoutWidget(this);
            viewTop = topPad + 4;
            viewLeft = leftPad + 2;
            viewRight = Gfx.screenWidth - rightPad - 2;
            viewBottom = Gfx.screenHeight - bottomPad - 0;
            itemWidth = viewRight - viewLeft;
            viewHeight = viewBottom - viewTop;
            for (int index = 0; index < itemCount; index++)
            {
                int[] item = items[index];
                itemData[index] = WidgetRenderer.buildItem(this, index, item[0], item);
            }
            // A menu with history and no explicit right key gets action 4101 in mode 2.
            if (rightKeyAction == -1 && hasHistory())
            {
                rightKeyAction = 4101;
                rightKeyMode = 2;
            }
            recalcOffsets();
            if (contentHeight > viewHeight)
            {
                canScrollDown = true;
                canScrollUp = false;
            }
            WidgetRenderer.adjustLayout(this);
            // A fresh layout places the cursor; otherwise the previous selection is reapplied and
            // clamped.
            if (selectedIndex == -1)
            {
                selectedIndex = findFirstVisible();
            }
            selectItem(selectedIndex);
            // Jumps straight to the target, so a freshly laid out menu does not scroll into place.
            scrollPos = scrollTarget;
            laidOut = true;
        }
    }

    /**
     * Rebuilds the menu from its state, or from its items when there is none, then restores the
     * selection and the exact scroll position it had.
     */
    public void reload(boolean keepData)
    {
        int selected = getSelected();
        int position = scrollPos;
        if(stateId == -1)
        {
            invalidate(keepData);
        }
        else
        {
            switchState(stateId, false);
        }
        selectItem(selected);
        scrollPos = position;
    }

    public void enterState(int state)
    {
        switchState(state, true);
    }

    public void switchState(int state, boolean remember)
    {
        setState(state, -1, remember);
    }

    public void switchSubState(int state, int subState)
    {
        setState(state, subState, true);
    }

    /**
     * If remember is set and there is a current state, it is pushed first. Rows of type 100 or
     * more become items; types 1 and 2 set the left and right keys from slots 3 and 4. userData
     * survives reset, so onEnterMenu still sees the old value. Failures are logged and can leave
     * the menu half built.
     */
    public void setState(int state, int subState, boolean remember)
    {
        try
        {
            int previousState = stateId;
            if (remember && previousState != -1)
            {
                pushState();
            }
            WidgetRenderer.onLeaveMenu(this, previousState);
            reset();
            int[][] entries = null;
            stateId = state;
            subStateId = subState;
            if (state != -1 && (entries = stateTable[state]) != null)
            {
                style = entries[0][0];
                for (int index = 1; index < entries.length; index++)
                {
                    int[] entry = entries[index];
                    if (entry[0] >= 100)
                    {
                        addItem(entry);
                    }
                    else
                    {
                        switch (entry[0])
                        {
                            case 1:
                                leftKeyAction = entry[3];
                                leftKeyMode = entry[4];
                                break;

                            case 2:
                                rightKeyAction = entry[3];
                                rightKeyMode = entry[4];
                                break;
                        }
                    }
                }
            }
            WidgetRenderer.onEnterMenu(this, state);
            layout(false);
        }
        catch (Exception e)
        {
            HG.logError(e, new StringBuffer("Menu.setState(").append(state).append(", ").append(subState).append(", ").append(remember).append(")").toString());
        }
    }

    public void pushState()
    {
        if (history == null)
        {
            history = new Stack();
        }
        history.push(new Object[]
        { new Integer(stateId), new Integer(subStateId), new Integer(selectedIndex), userData });
    }

    /**
     * Restores the last snapshot without pushing again, then reapplies selection and userData
     * after the rebuild. With no history, the whole screen is popped instead.
     */
    public void popState()
    {
        if (history != null && history.size() > 0)
        {
            Object[] entry = (Object[])history.pop();
            setState(((Integer)entry[0]).intValue(), ((Integer)entry[1]).intValue(), false);
            selectItem(((Integer)entry[2]).intValue());
            setUserData(entry[3]);
            scrollPos = scrollTarget;
        }
        else
        {
            HG.popScreen();
        }
    }

    public boolean hasHistory()
    {
        return history != null && history.size() > 0;
    }

    public void setUserData(Object data)
    {
        userData = data;
    }

    public Object getUserData()
    {
        return userData;
    }

    public void addSimpleItem(int type, int param)
    {
        int[] item = new int[4];
        item[0] = type;
        item[3] = param;
        addItem(item);
    }

    public void addItemWithParams(int type, int param1, int param2)
    {
        int[] item = new int[5];
        item[0] = type;
        item[3] = param1;
        item[4] = param2;
        addItem(item);
    }

    public void addItemWithFour(int type, int param1, int param2, int param3)
    {
        int[] item = new int[6];
        item[0] = type;
        item[3] = param1;
        item[4] = param2;
        item[5] = param3;
        addItem(item);
    }

    /**
     * itemOffsets is sized in layout, so after adding or inserting, invalidate must run before
     * anything selects or recomputes offsets.
     */
    public void addItem(int[] item)
    {
        if (itemCount >= items.length)
        {
            int[][] grown = new int[items.length + 4][];
            System.arraycopy(items, 0, grown, 0, items.length);
            items = grown;
        }
        items[itemCount] = item;
        itemCount++;
    }

    /**
     * Shifts items from position upward by one. For example, with 3 items, inserting at 1 moves
     * item 2 to 3 and item 1 to 2, then stores the new item at 1.
     */
    public void insertItem(int[] item, int position)
    {
        if (itemCount >= items.length)
        {
            int[][] grown = new int[items.length + 4][];
            System.arraycopy(items, 0, grown, 0, items.length);
            items = grown;
        }
        int index = itemCount++;
        while (index > position)
        {
            items[index] = items[--index];
        }
        items[position] = item;
    }

    public final int[] getItem(int index)
    {
        return items[index];
    }

    /**
     * Expects itemData[index] to be null or an Object[] whose slot 1 holds the wrapped lines.
     */
    public final String[] getItemStrings(int index)
    {
        if (itemData[index] == null)
        {
            return null;
        }
        else
        {
            return (String[])((Object[])itemData[index])[1];
        }
    }

    public final Object[] getItemData(int index)
    {
        return (Object[])itemData[index];
    }

    public final String[] getStringsOf(Object[] data)
    {
        return data == null ? null : (String[])data[1];
    }

    public final Object[] prepareItem(int index, String text)
    {
        return prepareItemText(index, text, itemWidth, 0);
    }

    /**
     * Wraps text to width in the given font and returns {text, lines}. A text already stored wins
     * over the argument, which is used only when none is stored; with neither, the lines are
     * empty. A newly created array is not put into itemData, so the caller must keep it.
     */
    public final Object[] prepareItemText(int index, String text, int width, int font)
    {
        Object[] data = getItemData(index);
        if (data == null)
        {
            data = new Object[2];
        }
        if (text == null && (text = (String)data[0]) == null)
        {
            data[0] = null;
            data[1] = new String[0];
            return data;
        }
        if (data[0] != null)
        {
            data[1] = Language.wrapText((String)data[0], Gfx.getFont(font), width);
        }
        else
        {
            data[0] = text;
            data[1] = Language.wrapText(text, Gfx.getFont(font), width);
        }
        return data;
    }

    public final int getItemCount()
    {
        return itemCount;
    }

    public final int getSelected()
    {
        return selectedIndex;
    }

    public void setItemEnabled(int index, boolean enabled)
    {
        if (enabled)
        {
            items[index][2] &= ~1; // clear DISABLED flag
        }
        else
        {
            items[index][2] |= 1; // set DISABLED flag
        }
    }

    /**
     * An item can hold the cursor if it is a widget (type above 200) or taller than a third of the
     * view.
     */
    private boolean isFullItem(int index)
    {
        return isSpecialType(items[index][0]) || items[index][1] > viewHeight / 3;
    }

    /**
     * Walks up from the bottom, summing heights, and returns the first item that can hold the
     * cursor or that brings the sum past a third of the view; this is the lowest cursor position.
     * Example: with a view of 240 and plain items of height 30, the sums are 30, 60, 90, so the
     * third item from the bottom is returned. With no hit, the last item is returned.
     */
    public int findLastVisible()
    {
        int height = 0;
        for (int index = itemCount - 1; index >= 0; index--)
        {
            height += items[index][1];
            if (isFullItem(index) || height > viewHeight / 3)
            {
                return index;
            }
        }
        return itemCount - 1;
    }

    /**
     * Mirror of findLastVisible from the top, giving the highest cursor position, or 0 if nothing
     * qualifies.
     */
    public int findFirstVisible()
    {
        int height = 0;
        for (int index = 0; index < itemCount; index++)
        {
            height += items[index][1];
            if (isFullItem(index) || height > viewHeight / 3)
            {
                return index;
            }
        }
        return 0;
    }

    /**
     * Returns start itself when no later item can hold the cursor.
     */
    public int nextSelectable(int start)
    {
        for (int index = start; index < itemCount; index++)
        {
            if (isFullItem(index))
            {
                return index;
            }
        }
        return start;
    }

    public int previousSelectable(int start)
    {
        for (int index = start; index >= 0; index--)
        {
            if (isFullItem(index))
            {
                return index;
            }
        }
        return start;
    }

    public void selectItem(int index)
    {
        moveCursor(index, -1);
    }

    /**
     * Does nothing for an empty menu or an index past the end; otherwise clamps index into the
     * first-to-last cursor range. selectedIndex must already be valid, because the old item is
     * read. Both items are resized for their new selected state before the offsets are recomputed.
     */
    private void moveCursor(int index, int key)
    {
        if (itemCount > 0 && index < itemCount)
        {
            int first = findFirstVisible();
            int last = findLastVisible();
            if (index < first)
            {
                index = first;
            }
            if (index >= last)
            {
                index = last;
            }
            int[] oldItem = items[selectedIndex];
            int[] newItem = items[index];
            int oldType = oldItem[0];
            int newType = newItem[0];
            int oldIndex = selectedIndex;
            selectedIndex = index;
            // action 4102 lets the left key activate the selected widget
            if (leftKeyAction == -1 && isSpecialType(newType))
            {
                leftKeyAction = 4102;
                leftKeyMode = 1;
            }
            else if (leftKeyAction == 4102 && !isSpecialType(newType))
            {
                leftKeyAction = -1;
            }
            WidgetRenderer.updateItemSize(this, oldIndex, oldType, oldItem, false);
            WidgetRenderer.updateItemSize(this, index, newType, newItem, true);
            recalcOffsets();
            // A widget is centred. When leaving a widget, the view goes to the new item's top, or
            // to its bottom when moving up from the item just below. Between plain items, the
            // target is left to the scroll keys.
            if (isSpecialType(newType))
            {
                scrollTarget = itemOffsets[index] + newItem[1] / 2;
            }
            else if (isSpecialType(oldType))
            {
                scrollTarget = itemOffsets[index];
                if (oldIndex == index + 1 && key == 2)
                {
                    scrollTarget += newItem[1];
                }
            }
            // The upper clamp runs first, so for short content the lower clamp wins: a view of 200
            // with content of 150 gives 50, then 100, and paint then puts the content top exactly
            // at viewTop.
            if (scrollTarget > contentHeight - viewHeight / 2)
            {
                scrollTarget = contentHeight - viewHeight / 2;
            }
            if (scrollTarget < viewHeight / 2)
            {
                scrollTarget = viewHeight / 2;
            }
            textCached = false;
        }
    }

    /**
     * Disabled items go to activateDisabledItem. Types 201 to 203 send the command in slot 4 with
     * the argument in slot 5. Type 204 keeps its on state in slot 6: group 0 toggles, and any
     * other group acts as radio buttons, turning off the others in the group before turning this
     * one on; an item already on does nothing. Returns true for these types, otherwise the
     * renderer's result.
     */
    public boolean activateItem(int index, boolean pressed)
    {
        int[] item = items[index];
        if ((item[2] & 1) != 0)
        {
            return WidgetRenderer.activateDisabledItem(this, index, item[0], item);
        }
        switch (item[0])
        {
            case 201:
            case 202:
            case 203:
                HG.handleCommand(item[4], item[5]);
                break;

            case 204:
                int group = item[4];
                if (group == 0)
                {
                    item[6] = 1 - item[6];
                    WidgetRenderer.handleItemCommand(this, index, item[0], item, pressed);
                } else if (item[6] == 0)
                {
                    for (int other = 0; other < itemCount; other++)
                    {
                        int[] otherItem = items[other];
                        if (other != index && otherItem[0] == 204 && otherItem[4] == group)
                        {
                            otherItem[6] = 0;
                            WidgetRenderer.handleItemCommand(this, index, item[0], otherItem, pressed);
                        }
                    }
                    item[6] = 1;
                    WidgetRenderer.handleItemCommand(this, index, item[0], item, pressed);
                }
                break;

            default:
                return WidgetRenderer.handleItemCommand(this, index, item[0], item, pressed);
        }
        return true;
    }

    /**
     * Null items get no offset and add no height; the last entry holds the total.
     */
    private void recalcOffsets()
    {
        contentHeight = 0;
        for (int index = 0; index < itemCount; index++)
        {
            int[] item = items[index];
            if (item != null)
            {
                itemOffsets[index] = contentHeight;
                contentHeight += item[1];
            }
        }
        itemOffsets[itemCount] = contentHeight;
    }

    /**
     * Moves half the remaining distance on each call. The one-step nudges finish the move, because
     * integer halving of a distance of 1 gives 0. Example from 0 to 100: 50, 75, 87, 93, 96, 98,
     * 99, 100.
     */
    private void updateScroll()
    {
        int target = scrollTarget;
        if (scrollPos - target == 1)
        {
            scrollPos--;
        }
        if (scrollPos - target == -1)
        {
            scrollPos++;
        }
        scrollPos += (target - scrollPos) / 2;
        scrolling = scrollPos != scrollTarget;
        if(scrolling)
        {
            textCached = false;
        }
        // Scrolling up is possible unless the view's middle is at the top limit; scrolling down is
        // possible unless it is at the bottom limit or all the content fits.
        canScrollUp = true;
        canScrollDown = true;
        if (scrollPos <= viewHeight / 2)
        {
            canScrollUp = false;
        }
        if (scrollPos >= contentHeight - viewHeight / 2 || viewHeight > contentHeight)
        {
            canScrollDown = false;
        }
    }

    /**
     * Advances scrolling, then draws from the first item reaching below topPad until an item
     * starts below viewBottom.
     */
    public void paint(Graphics g)
    {
        updateScroll();
        int y = viewTop + viewHeight / 2 - scrollPos;

        for (int index = 0; index < itemCount; index++)
        {
            int[] item = items[index];
            int height = item[1];
            if (y + height > topPad)
            {
                clipX = viewLeft;
                clipY = y;
                clipMidY = clipY + height / 2 - 1 + 1;
                clipWidth = itemWidth;
                clipHeight = height;
                // The clip top never goes above viewTop, so a partly scrolled item is cut at the
                // view edge while clipY still holds its real top.
                g.setClip(clipX, y < viewTop ? viewTop : y, clipWidth, clipHeight);
                WidgetRenderer.paintItem(g, this, y, index, item[0], (item[2] & 1) == 0, selectedIndex == index, item);
            }
            y += height;
            if (y > viewBottom)
            {
                break;
            }
        }

        // Restores a full-screen clip for whatever draws next.
        g.setClip(0, 0, Gfx.screenWidth, Gfx.screenHeight);
    }

    /**
     * The selected widget gets the key first, then the built-in keys (2 up, 5 down, 6 fire, 7 left
     * soft key, 8 right soft key), then WidgetRenderer.handleMenuKey. Keys 7 and 8 always count as
     * handled.
     */
    public boolean handleKey(int key, boolean pressed, boolean repeat)
    {
        boolean handled = false;
        if (!handled && itemCount != 0)
        {
            handled = WidgetRenderer.handleItemKey(this, selectedIndex, items[selectedIndex][0], items[selectedIndex], key, pressed, repeat);
        }
        if (!handled)
        {
            switch (key)
            {
                case 2:
                    textCached = false;
                    if (itemCount == 0)
                    {
                        break;
                    }
                    // On a widget, up jumps to the previous cursor item, wrapping to the last item
                    // when it would go above the first cursor position; held repeats are ignored.
                    if (isSpecialType(items[selectedIndex][0]))
                    {
                        if (!repeat)
                        {
                            int target = selectedIndex - 1;
                            if (target >= 0)
                            {
                                target = previousSelectable(target);
                            }
                            if (target < 0 || target < findFirstVisible())
                            {
                                target = itemCount - 1;
                            }
                            moveCursor(target, key);
                        }
                        break;
                    }
                    // On plain items, up scrolls 16 pixels and keeps the selection while the
                    // target stays within the item and above the top limit. After that it moves to
                    // the previous item, stops at the top while the key is held, or wraps to the
                    // last item.
                    scrollTarget -= 16;
                    if (scrollTarget >= itemOffsets[selectedIndex] && scrollTarget >= viewHeight / 2)
                    {
                        break;
                    }
                    else if (selectedIndex > 0 && selectedIndex > findFirstVisible())
                    {
                        moveCursor(selectedIndex - 1, key);
                        break;
                    }
                    else if (repeat)
                    {
                        scrollTarget = viewHeight / 2;
                        break;
                    }
                    moveCursor(itemCount - 1, key);
                    break;

                case 5:
                    textCached = false;
                    if (itemCount == 0)
                    {
                        break;
                    }
                    // Down mirrors up. On widgets it goes to the next cursor item, wrapping to 0.
                    // Otherwise it scrolls 16 pixels until the target leaves the item, then moves
                    // to the next item, goes to the bottom limit while the key is held, or wraps
                    // to the first item.
                    if (isSpecialType(items[selectedIndex][0]))
                    {
                        if (!repeat)
                        {
                            int target = selectedIndex + 1;
                            if (target < itemCount)
                            {
                                target = nextSelectable(target);
                            }
                            if (target >= itemCount)
                            {
                                target = 0;
                            }
                            moveCursor(target, key);
                        }
                        break;
                    }
                    scrollTarget += 16;
                    if (scrollTarget < itemOffsets[selectedIndex + 1] && scrollTarget <= contentHeight - viewHeight / 2)
                    {
                        break;
                    }
                    else if (selectedIndex < itemCount - 1)
                    {
                        moveCursor(selectedIndex + 1, key);
                        break;
                    }
                    else if (repeat)
                    {
                        // Also clamped to the top limit, for content shorter than the view.
                        scrollTarget = contentHeight - viewHeight / 2;
                        if (scrollTarget < viewHeight / 2)
                        {
                            scrollTarget = viewHeight / 2;
                        }
                        break;
                    }
                    moveCursor(0, key);
                    break;

                case 6:
                    // A set fireAction replaces activating the item.
                    if (fireAction != -1 && !repeat)
                    {
                        HG.handleCommand(fireAction, -1);
                        handled = true;
                    }
                    else if (itemCount != 0 && !repeat)
                    {
                        handled = activateItem(selectedIndex, pressed);
                    }
                    break;

                case 7:
                    if (leftKeyAction == 4102)
                    {
                        if (!repeat)
                        {
                            activateItem(selectedIndex, pressed);
                        }
                    }
                    else if (leftKeyAction != -1)
                    {
                        HG.handleCommand(leftKeyAction, leftKeyArg);
                    }
                    handled = true;
                    break;

                case 8:
                    HG.handleCommand(rightKeyAction, rightKeyArg);
                    handled = true;
                    break;
            }
        }
        if (!handled)
        {
            handled = WidgetRenderer.handleMenuKey(this, key, pressed, repeat);
        }
        return handled;
    }

    /**
     * When caching is requested, the menu is not scrolling and it is the top screen, the box for
     * the current clip rectangle is built once and reused until textCached is cleared. Otherwise
     * the text is drawn directly, clipped to the view's vertical band.
     */
    public void drawCachedText(Graphics g, String text, int font, int anchor, int effect, int textColor, int shadowColor, boolean cached)
    {
        if (cached && !scrolling && HG.peekScreen() == this)
        {
            if (!textCached)
            {
                textCached = true;
                cachedText = Gfx.initTextBox(cachedText, text, font, clipX, clipMidY, clipWidth, clipHeight, anchor, effect, textColor, shadowColor);
            }
            Gfx.drawTextBox(g, cachedText, text, font);
            Gfx.resetClip(g);
        }
        else
        {
            g.setClip(clipX, viewTop, clipWidth, viewHeight);
            Gfx.drawText(g, clipX, clipMidY, text, font, anchor, effect, textColor, shadowColor);
        }
    }

    public void drawText(Graphics g, String text, int font, int anchor, int effect, int textColor, int shadowColor, int y)
    {
        String[] rows = new String[]
        { text };
        drawTextLines(g, rows, font, anchor, effect, textColor, shadowColor, y);
    }

    /**
     * Picks x from the anchor: the view centre for HCENTER, viewRight for RIGHT, otherwise clipX.
     * Lines are placed one font height apart from y, and null lines draw nothing.
     */
    public void drawTextLines(Graphics g, String[] lines, int font, int anchor, int effect, int textColor, int shadowColor, int y)
    {
        Gfx.getFontHeight(font);
        int x = clipX;
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x = (viewLeft + viewRight) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0)
        {
            x = viewRight;
        }
        if (lines == null)
        {
            return;
        }
        for (int line = 0; line < lines.length; line++)
        {
            Gfx.drawText(g, x, y + line * Gfx.getFontHeight(font), lines[line], font, anchor, effect, textColor, shadowColor);
        }
    }

    /**
     * Draws lines starting at the painted item's top, clipped vertically to the view while keeping
     * the current horizontal clip. Lines ending above viewTop are skipped, and drawing stops once
     * the next line would start below viewBottom.
     */
    public void drawItemLines(Graphics g, String[] lines, int font, int anchor, int effect, int textColor, int shadowColor)
    {
        int lineHeight = Gfx.getFontHeight(font);
        int x = clipX;
        int y = clipY;
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x = (viewLeft + viewRight) / 2;
        }else if ((anchor & Graphics.RIGHT) != 0)
        {
            x = viewRight;
        }
        g.setClip(g.getClipX(), viewTop, g.getClipWidth(), viewHeight);
        for (int line = 0; line < lines.length; line++)
        {
            if (y + lineHeight > viewTop)
            {
                Gfx.drawText(g, x, y, lines[line], font, anchor, effect, textColor, shadowColor);
            }
            y += lineHeight;
            if (y > viewBottom)
            {
                break;
            }
        }
    }
}
