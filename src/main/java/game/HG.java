/*
 * Runs the MIDlet's frame loop as a state machine and owns the menu stack, the option bytes and
 * the loading, splash and transition phases. Each run() call is one frame of about 100 ms. It
 * picks a state in updateState by fixed priority, advances that state's timers, then queues itself
 * again through Display.callSerially and asks the canvas to repaint. paint() draws according to
 * the same state, and key input is routed by it too. handleCommand decodes 16-bit command codes
 * and is the common entry point for menus, timers, transitions and the loader thread. Methods that
 * change the menu stack, pausing or loading reset state to -1 so the next frame recomputes it.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.AppUtil;
import unnamed.FlagTable;
import unnamed.GameCanvas;
import unnamed.GameFlow;
import unnamed.Gfx;
import unnamed.LogoCanvas;
import unnamed.Menu;
import unnamed.MoreGames;
import unnamed.ScriptRuntime;
import unnamed.Device;
import unnamed.SoundManager;
import unnamed.WidgetRenderer;

public final class HG extends MIDlet implements Runnable
{
    /**
     * Set by the constructor; static methods reach the MIDlet through it for pauseApp, resumeApp
     * and the Display.
     */
    public static HG instance = null;

    /**
     * Game time counted in nominal frame lengths: run adds 100 per frame while not suspended.
     */
    public static int frameCount = 0;

    private static Canvas canvas = null;

    private static Throwable lastError = null;

    private static String[] messages = null;

    private static int spareIndex = 0;

    private static Vector pendingQueue = null;

    private static boolean paused = false;

    private static int[] optionBackup = null;

    private static int tickA = 0;

    private static int tickB = 0;

    private static int lastCommand = 0;

    private static LoadingThread loader = null;

    private static boolean started = false;

    private static boolean suspended = false;

    private static boolean hasFocus = false;

    /**
     * Frame state chosen by updateState: 0 game, 1 menu, 2 suspended, 3 transition, 5 loading, 8
     * splash, 9 hint, 10 more-games. States 6 and 7 are kept once set, and -1 means recompute on
     * the next frame.
     */
    private static int state = -1;

    /**
     * Holds the splash image number during the splash sequence and the screen id after
     * setCurrentScreen, so getCurrentScreenId returns the splash number while splashes show.
     */
    private static int splashIndex = -1;

    private static Image splashImage = null;

    /**
     * Millisecond countdown shared by the splash sequence and scheduleCommand; 0 means idle, the
     * only value at which scheduleCommand accepts a command.
     */
    private static int splashTimer = 0;

    private static int pendingCommand = -1;

    public static long startTime = -1;

    /**
     * 1 while a transition runs forward to its command, -1 while it runs back out, 0 when none
     * runs.
     */
    private static byte transitionDirection = 0;

    private static int transitionArg = -1;

    private static int transitionId = 0;

    private static int transitionTicks = 0;

    private static int transitionDuration = 0;

    /**
     * Menu stack; stackTop indexes its top entry and is -1 when it is empty.
     */
    public static Menu[] screenStack = null;

    /**
     * Lowest stack index that paintGame draws; entries below it are covered by an animated menu.
     */
    private static byte topVisibleIndex = -1;

    public static byte stackTop = -1;

    public static boolean loaded = false;

    /**
     * Digits typed while suspended, four bits per digit with the newest in the low nibble; cleared
     * when pausing.
     */
    private static long keyBits = 0;

    private static String[] hintLines = null;

    private static int hintState = -1;

    private static boolean hasPendingMenu = false;

    private static boolean hasHint = false;

    /**
     * Option bytes, loaded lazily from record store 0 by getOption and at least 10 long.
     */
    private static byte[] options = null;

    private static byte[] optionsBackup = null;

    /**
     * lastFrameStart and lastFrameTime bracket one frame for updateFrameTimer.
     */
    public long lastFrameStart = System.currentTimeMillis();

    public long lastFrameTime = System.currentTimeMillis();

    /**
     * Loads the table on first use. The record holds a size byte and then that many option bytes,
     * and the array is at least 10 long, so a stored size of 6 gives 10 slots with the last 4
     * zero. A missing record or a read failure falls back to WidgetRenderer's default data.
     * optIndex must lie within the table.
     */
    public static byte getOption(int optIndex)
    {
        if (options == null)
        {
            if (AppUtil.recordStoreExists(0))
            {
                try
                {
                    DataInputStream ds = AppUtil.openRecordStream(0);
                    byte size = ds.readByte();
                    options = new byte[size < 10 ? 10 : size];
                    ds.read(options, 0, size);
                }
                catch (Throwable t)
                {
                    logError(t, (new StringBuffer("getOption(")).append(optIndex).append(")#read from RS").toString());
                    // Discards a partly read table so the defaults replace it.
                    options = null;
                }
            }
            if (options == null)
                options = WidgetRenderer.createDefaultData(options);
        }
        return options[optIndex];
    }

    /**
     * Only the low 8 bits are kept, so 300 is stored as 44. The table is loaded first so that a
     * later save writes the stored values of the other options.
     */
    public static void setOption(int optIndex, int value)
    {
        if (options == null)
            getOption(optIndex);
        options[optIndex] = (byte)(value & 0xff);
    }

    /**
     * Writes the length byte 10 and the first ten option bytes to record store 0, the layout
     * getOption reads back; options must already be loaded.
     */
    public static void saveOptions()
    {
        try
        {
            DataOutputStream ds = AppUtil.startRecordStream(0);
            ds.write(10);
            ds.write(options, 0, 10);
            AppUtil.flushRecordBuffer();
        }
        catch (Throwable t)
        {
            logError(t, "writeOptions()");
        }
    }

    /**
     * Snapshots the options so command 0x1003 can restore them when a change is cancelled; options
     * must be loaded before this call.
     */
    public static void backupOptions()
    {
        if (optionsBackup == null)
            optionsBackup = new byte[10];
        System.arraycopy(options, 0, optionsBackup, 0, options.length);
    }

    public HG()
    {
        instance = this;
        new GameCanvas(this, canvas);
    }

    /**
     * Creates the canvas class by name, makes it current and records its size, then starts load
     * job 0, which also starts the splash images. loaded stays false until that job sets it, so
     * setPaused has no effect before then.
     */
    public static void initCanvas()
    {
        loaded = false;
        try
        {
            canvas = (Canvas)Class.forName("unnamed.GameCanvas2").newInstance();
            Display.getDisplay(instance).setCurrent(canvas);
            Gfx.screenWidth = canvas.getWidth();
            Gfx.screenHeight = canvas.getHeight();
        }
        catch (Exception e)
        {
            instance.destroyApp(true);
        }
        // Two slots to start; pushScreen grows the array as needed.
        screenStack = new Menu[2];
        suspended = false;
        startLoading(0, 0, -1);
    }

    /**
     * Only the first call does anything: it sets started, which run checks before queuing each
     * further frame.
     */
    public void startApp()
    {
        try
        {
            if (!started)
            {
                started = true;
                return;
            }
        }
        catch(Throwable e)
        {
            logError(e, "HG.startApp()");
        }
    }

    /**
     * Clearing started stops run from queuing further frames.
     */
    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
        started = false;
        return;
    }

    public void pauseApp()
    {
        setPaused(true);
        return;
    }

    public void resumeApp()
    {
        setPaused(false);
        return;
    }

    /**
     * Ignored until the first load finishes, and during splash or loading. Only a real change
     * acts: pausing resets state so the next frame enters state 2, mutes sound and clears the
     * digit buffer, and resuming restores sound.
     */
    public static void setPaused(boolean pausedNow)
    {
        if (!loaded)
            return;
        if(state == 8)
            return;
        if(state == 5)
            return;
        if(suspended != pausedNow)
        {
            if((suspended = pausedNow) == true)
            {
                state = -1;
                SoundManager.mute();
                keyBits = 0;
            } else
            {
                SoundManager.resume();
            }
        }
        return;
    }

    public static void onFocusChanged(boolean hidden)
    {
    }

    /**
     * Switches to a new top-level screen. GameFlow first hears that the old screen is hidden and
     * then that the new one is pushed, and the whole menu stack is emptied while keeping the
     * array's length.
     */
    public static void setCurrentScreen(int screenId)
    {
        int previousScreen = splashIndex;
        splashIndex = screenId;
        GameFlow.onScreenHidden(previousScreen, splashIndex);
        GameFlow.onScreenPushed(screenId, previousScreen);
        int i;
        for(i = screenStack.length; --i >= 0; screenStack[i] = null);
        topVisibleIndex = -1;
        stackTop = -1;
        state = -1;
        return;
    }

    public static int getCurrentScreenId()
    {
        return splashIndex;
    }

    /**
     * With no menu open this pushes a Menu for stateId; otherwise the top menu switches to it.
     */
    public static final void pushScreenById(int stateId)
    {
        dispatchScreen(stateId, -1);
    }

    /**
     * subId only reaches an already open menu; when the stack is empty it is dropped and a new
     * Menu(id) is pushed.
     */
    public static final void dispatchScreen(int id, int subId)
    {
        if (stackTop != -1)
        {
            screenStack[stackTop].setState(id, subId, true);
            FlagTable.latchFlags();
        } else
        {
            pushScreen(new Menu(id));
        }
    }

    /**
     * Adds a menu on top, growing the array by one slot when it is full, so length 2 with stackTop
     * 1 becomes length 3. The visible index then walks down from the new top and stops at the
     * first animated menu or at 0. For a stack of A (animated), B and C it stops at A, so A draws
     * its own background and A, B and C draw their frames.
     */
    public final static void pushScreen(Menu childMenu)
    {
        if(stackTop + 1 == screenStack.length)
        {
            Menu menus[] = new Menu[screenStack.length + 1];
            System.arraycopy(screenStack, 0, menus, 0, screenStack.length);
            screenStack = menus;
        }
        screenStack[++stackTop] = childMenu;
        // find the lowest screen that still has to be painted
        for(topVisibleIndex = stackTop; !screenStack[topVisibleIndex].animated && topVisibleIndex > 0; topVisibleIndex--);
        childMenu.layout(false);
        FlagTable.latchFlags();
        state = -1;
        return;
    }

    public static final boolean hasScreen()
    {
        if(stackTop > -1)
            return true;
        return false;
    }

    public static final Menu peekScreen()
    {
        if(stackTop > -1)
            return screenStack[stackTop];
        else
            return null;
    }

    /**
     * Removes the top menu after telling WidgetRenderer it is left, recomputes the visible index
     * the same way pushScreen does, and reloads the menu now on top. On an empty stack only the
     * index, flags and state are refreshed.
     */
    public final static void popScreen()
    {
        if(stackTop > -1)
        {
            WidgetRenderer.onLeaveMenu(screenStack[stackTop], screenStack[stackTop].stateId);
            screenStack[stackTop] = null;
            stackTop--;
        }
        topVisibleIndex = stackTop;
        for(; topVisibleIndex > 0 && !screenStack[topVisibleIndex].animated; topVisibleIndex--);
        if(stackTop > -1)
            screenStack[stackTop].reload(false);
        FlagTable.latchFlags();
        state = -1;
        return;
    }

    /**
     * Job 0 also starts the splash sequence: /s0.png shows for 1000 ms, after which updateState
     * loads /s1.png, /s2.png and so on. If the first image is missing the splash stays off. The
     * loader thread is then started, and state is reset so the next frame shows loading.
     */
    public static void startLoading(int id, int arg, int nextCmd)
    {
       if(id == 0)
       {
        try
        {
            splashImage = Image.createImage("/s0.png");
            splashTimer = 1000;
            splashIndex = 0;
        }
        catch(Exception e) { }
       }
        SoundManager.stopAll();
        loader = new LoadingThread(id, arg, nextCmd);
        loader.start();
        state = -1;
        return;
    }

    /**
     * Called by load code; the yield gives the frame loop a chance to paint the new percentage.
     */
    public static void setLoadProgress(int percent)
    {
        if(loader != null)
        {
            loader.progress = percent;
            Thread.yield();
        }
        return;
    }

    /**
     * Decodes a 16-bit command. For example 0x2003 has group 0x2000 and starts load job 3 with
     * data as its argument, and 0x4005 opens a menu in state 5 or switches the top one to it. -1
     * means no command. Every Throwable is caught and logged, so a failing command does not escape
     * to the caller's frame.
     */
    public static void handleCommand(int cmd, int data)
    {
        if(cmd == -1)
            return;
        // the high nibble selects the command group, the rest is its argument
        int top = cmd & 0xf000;
        int low = cmd & 0xfff;
        try
        {
            switch(top)
            {
            // This group is matched on the full code, not on its argument; 6145 is 0x1801 and also
            // falls here.
            case 4096:
                switch(cmd)
                {
                // Commits an options menu: each item of type 204 with an option index in field 5
                // writes its value from field 6, then the table is saved and the menu steps back.
                case 4098:
                    Menu menu = peekScreen();
                    for(int index = menu.getItemCount(); --index >= 0;)
                    {
                        int item[] = menu.getItem(index);
                        // option items store their value in the options table
                        if(item[0] == 204 && item[5] != -1)
                            setOption(item[5], item[6]);
                    }

                    SoundManager.pause();
                    Device.launchIfEnabled();
                    saveOptions();
                    menu.popState();
                    break;
                // Cancels an options menu by restoring the snapshot taken by backupOptions and
                // dropping it; nothing is saved.
                case 4099:
                    System.arraycopy(optionsBackup, 0, options, 0, optionsBackup.length);
                    optionsBackup = null;
                    SoundManager.pause();
                    Device.launchIfEnabled();
                    peekScreen().popState();
                    break;
                // 4100 and 4101 act in opposite ways on a menu in state 40, which paintGame draws
                // as a fixed prompt screen. 4100 steps that menu back and opens LogoCanvas from
                // any other menu, while 4101 opens LogoCanvas from it and steps other menus back.
                case 4100:
                    if(screenStack[stackTop].stateId == 40)
                    {
                        if(stackTop != -1)
                            screenStack[stackTop].popState();
                    } else
                    {
                        new LogoCanvas();
                    }
                    break;
                case 4101:
                    if(screenStack[stackTop].stateId == 40)
                    {
                        new LogoCanvas();
                    } else
                    if(stackTop != -1)
                        screenStack[stackTop].popState();
                    break;
                case 4103:
                    ScriptRuntime.setPaused(true);
                    break;
                case 4104:
                    ScriptRuntime.setPaused(false);
                    break;
                // Sent when the splash images run out; drops the last image and hands control to
                // GameFlow.
                case 6145:
                    splashImage = null;
                    GameFlow.onAppStart();
                    break;
                }
                break;

            case 8192:
                startLoading(low, data, -1);
                break;

            case 12288:
                setCurrentScreen(low);
                break;

            case 16384:
                dispatchScreen(low, data);
                break;

            // Opens a new dialog Menu already switched to sub-state low with data.
            case 20480:
                Menu dialog = new Menu();
                dialog.switchSubState(low, data);
                pushScreen(dialog);
                break;

            case 24576:
                MoreGames.dispatchCommand(low, data);
                break;

            // Any other group first goes to the top menu, closing it first if it has style 3 so
            // the renderer gets the menu below, and then goes to GameFlow in every case.
            default:
                if (hasScreen())
                {
                    if(peekScreen().style == 3)
                        popScreen();
                    WidgetRenderer.onCommand(peekScreen(), cmd, data);
                }
                GameFlow.onCommand(cmd, data);
                break;
            }
        }
        catch(Throwable e)
        {
            logError(e, (new StringBuffer()).append("HG.handleCommand(0x").append(Integer.toHexString(cmd)).append(", ").append(data).append(")").toString());
        }
        return;
    }

    /**
     * Routes a key by the state chosen in the last frame and returns whether it was used. Key 1
     * pauses in states 0 and 1 and resumes in state 2, and key 0 skips or confirms in states 3, 8
     * and 9.
     */
    public static boolean handleKeyPress(int keyCode, boolean doubleTap, boolean repeated)
    {
        boolean keyHandled = false;
        try
        {
            switch(state)
            {
            case 0:
                if (keyCode == 1)
                {
                    instance.pauseApp();
                    keyHandled = true;
                } else
                {
                    keyHandled = GameFlow.onKeyPressed(keyCode, doubleTap, repeated);
                }
                break;

            case 1:
                if (keyCode == 1)
                {
                    instance.pauseApp();
                    keyHandled = true;
                } else
                {
                    keyHandled = screenStack[stackTop].handleKey(keyCode, doubleTap, repeated);
                }
                break;

            case 2:
                if (keyCode == 1)
                {
                    instance.resumeApp();
                    keyHandled = true;
                } else
                if (keyCode >= 11 && keyCode <= 20)
                {
                    // collect the pressed digits while suspended
                    keyBits <<= 4;
                    // Keys 11 to 20 map to digits 0 to 9, so pressing 12 then 14 gives 0x13. The
                    // 64-bit buffer holds the last 16 digits.
                    keyBits |= keyCode - 11;
                    GameFlow.onCheatCode(keyBits);
                }
                break;

            case 3:
                // Skips the transition: if it is still going forward its command runs now, then
                // GameFlow is told it ended without a backward phase.
                if (keyCode == 0 && !repeated)
                {
                    if (transitionDirection == 1)
                        handleCommand(transitionArg, 0);
                    transitionDirection = 0;
                    GameFlow.onTransitionEnd(transitionId);
                    keyHandled = true;
                }
                break;

            case 8:
                if (keyCode == 0)
                    splashTimer = -1;
                break;

            case 9:
                if (keyCode == 0)
                {
                    if (hasPendingMenu)
                    {
                        handleCommand(4100, 0);
                    } else
                    if (hasHint)
                    {
                        clearHint();
                    }
                }
                break;

            case 10:
                keyHandled = MoreGames.handleKey(keyCode, repeated);
                break;
            }
        }
        catch (Throwable e)
        {
            logError(e, (new StringBuffer("HG.handleKeyPress(")).append(keyCode).append(", ").append(repeated).append(")").toString());
        }
        return keyHandled;
    }

    /**
     * Only the game and more-games states use key releases; all other states return false.
     */
    public static boolean handleKeyRelease(int keyCode)
    {
        boolean keyHandled = false;
        try
        {
            switch(state)
            {
            case 0:
                keyHandled = GameFlow.onKeyReleased(keyCode);
                break;
            case 10:
                keyHandled = MoreGames.handleKeyRelease(keyCode);
                break;
            }
        }
        catch(Throwable e)
        {
            logError(e, (new StringBuffer("HG.handleKeyRelease(")).append(keyCode).append(")").toString());
        }
        return keyHandled;
    }

    public static void setScreenSize(int screenWidth, int screenHeight)
    {
        Gfx.screenWidth = screenWidth;
        Gfx.screenHeight = screenHeight;
    }

    /**
     * Has an empty body, like the other log methods, so the messages built by the catch blocks are
     * discarded.
     */
    public static void logError(Throwable t, String msg)
    {
    }

    public static void logWarning(String msg)
    {
    }

    public static void logInfo(String msg)
    {
    }

    public static void logDebug(String msg)
    {
    }

    public static void sleep(long millis)
    {
        try
        {
           Thread.sleep(millis);
        }
        catch (Exception e)
        {
           logError(e, null);
        }
    }

    /**
     * Runs cmd after delay ms of state-0 frames, one command at a time, and refuses while
     * splashTimer is busy, including during splashes. With delay 250 the countdown goes 150, 50,
     * -50, and the command runs on the third state-0 frame.
     */
    public static boolean scheduleCommand(int delay, int cmd)
    {
        if(splashTimer == 0)
        {
            splashTimer = delay;
            pendingCommand = cmd;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Starts a two-phase transition. ticks count up from 0 past the forward duration, then arg
     * runs as a command, then ticks count down from the backward duration to below 0. With a
     * forward duration of 3 the command runs on the fourth frame.
     */
    public static void beginTransition(int id, int arg)
    {
        transitionId = id;
        transitionArg = arg;
        transitionDirection = 1;
        transitionDuration = GameFlow.getTransitionDuration(transitionId, transitionDirection);
        transitionTicks = 0;
        state = -1;
    }

    /**
     * If less than 100 ms has passed since the previous call finished, sleeps for the rest, so 30
     * ms elapsed sleeps 70 ms. The per-frame constants of 100 elsewhere rely on this pacing.
     */
    private void updateFrameTimer()
    {
        lastFrameTime = System.currentTimeMillis();
        long frameTime = lastFrameTime - lastFrameStart;
        if (frameTime < 100L)
            sleep(100L - frameTime);
        lastFrameStart = System.currentTimeMillis();
    }

    /**
     * Picks the frame's state by priority: a hint first, then the kept states 6 and 7, a running
     * loader, the splash sequence, suspension, a transition, more-games, an open menu, and the
     * game otherwise. Once state is 0 it is only left through a hint or through a method that
     * resets state to -1.
     */
    private void updateState()
    {
        if(hintState != -1)
        {
            state = 9;
            return;
        }
        if(state != 0)
        {
            if(state == 6)
                return;
            if(state == 7)
                return;
            if(loader != null)
            {
                state = 5;
                return;
            }
            if(splashImage != null)
            {
                // Each splash frame takes 100 ms off the timer; when it runs out the next numbered
                // image loads, so each image shows for about ten frames.
                splashTimer -= 100;
                if(splashTimer <= 0)
                {
                    splashTimer = 1000;
                    try
                    {
                        splashImage = Image.createImage((new StringBuffer()).append("/s").append(++splashIndex).append(".png").toString());
                    }
                    catch(Exception e)
                    {
                        // no more splash images
                        splashImage = null;
                        // Resetting the timer to 0 frees it for scheduleCommand, and splash end is
                        // signalled through command 0x1801.
                        splashTimer = 0;
                        splashIndex = -1;
                        handleCommand(6145, 0);
                        return;
                    }
                }
                state = 8;
                return;
            }
            if(suspended)
            {
                state = 2;
                return;
            }
            if(transitionDirection != 0)
            {
                state = 3;
                return;
            }
            if(MoreGames.isShowing())
            {
                state = 10;
                return;
            }
            if(stackTop != -1)
            {
                state = 1;
                return;
            }
            state = 0;
            return;
        }
    }

    /**
     * One frame on the display thread: pace, pick the state, advance the clock and the state's
     * timers. The loop goes on only while started. With a resolved state it queues itself with
     * callSerially and requests a repaint; while state is still -1 it runs another frame at once
     * without painting.
     */
    public void run()
    {
        try
        {
            updateFrameTimer();
            updateState();
            if(!suspended)
                frameCount += 100;
            FlagTable.updateFlags();
            switch(state)
            {
            case 0: // main screen
                // A command from scheduleCommand is pending and runs once the countdown reaches
                // zero.
                if(splashTimer != 0)
                {
                    splashTimer -= 100;
                    if(splashTimer <= 0)
                    {
                        splashTimer = 0;
                        handleCommand(pendingCommand, 0);
                    }
                }
                GameFlow.onTick();
                break;

            case 3: // transition
                // Adds 1 going forward and -1 going back, so one counter serves both phases.
                transitionTicks += transitionDirection;
                if(transitionDirection == 1)
                {

                    if(transitionTicks > transitionDuration)
                    {
                        // The transition's command runs at the turn between the two phases.
                        handleCommand(transitionArg, 0);
                        transitionArg = -1;
                        transitionDirection = -1;
                        // The backward phase starts at its own duration, which GameFlow may set
                        // apart from the forward one.
                        transitionTicks = transitionDuration = GameFlow.getTransitionDuration(transitionId, transitionDirection);
                    }
                } else
                if(transitionTicks < 0)
                {
                    transitionDirection = 0;
                    GameFlow.onTransitionEnd(transitionId);
                }
                break;

            case 5: // loading
                // LoadingThread normally finishes its job itself; this covers a thread that ended
                // without clearing the loader, such as after an exception, by running its next
                // command here.
                if(loader != null && !loader.isAlive())
                {
                    handleCommand(loader.nextCommand, loader.loadArg);
                    instance.resumeApp();
                    loader = null;
                }
                break;

            case 10: // more games
                MoreGames.tick();
                break;
            }
            SoundManager.noOp();
            Thread.yield();
        }
        catch(Throwable e)
        {
            logError(e, "HG.run()");
        }
        if(started)
            if(state != -1)
            {
                Display.getDisplay(this).callSerially(this);
                canvas.repaint();
            } else
            {
                run();
            }
    }

    /**
     * Draws according to the state the frame loop chose, synchronized on the class so concurrent
     * paint calls do not overlap. A Throwable is logged and the frame is left as drawn so far.
     */
    public static synchronized void paint(Graphics g)
    {
        try
        {
         switch(state)
         {
         case 0:
         case 1:
         case 3:
         case 7:
            paintGame(g);
            break;

         case 2: // suspended
            GameFlow.drawMinimapScreen(g);
            break;

         case 5: // loading
            if(loader != null)
                GameFlow.drawLoading(g, loader.loadId, loader.progress);
            break;

         case 8: // splash
            // The background colour comes from the entry for the current splash number; anchor 20
            // is TOP|LEFT, so the top-left corner is offset to center the image.
            Gfx.fillBackground(g, Gfx.getIntEntry(splashIndex));
            g.drawImage(splashImage, (Gfx.screenWidth - splashImage.getWidth()) / 2, (Gfx.screenHeight - splashImage.getHeight()) / 2, 20);
            break;

         case 9: // hint
            paintHint(g);
            break;

         case 10: // more games
            MoreGames.paint(g);
            break;
         }
        }
        catch (Throwable e)
        {
            logError(e, "HG.paint()");
        }
    }

    /**
     * With menus open, draws either the top animated menu's background or the game screen, then
     * every frame from topVisibleIndex up, then the top menu's soft keys. A menu in state 40
     * replaces all of this with a black screen, a caption and the logo, and returns. In the other
     * cases a running transition is painted last, over the rest.
     */
    public static void paintGame(Graphics g)
    {
        if(stackTop != -1)
        {
            if(screenStack[stackTop].stateId == 40)
            {
                g.setColor(0);
                g.fillRect(0, 0, Gfx.screenWidth, Gfx.screenHeight);
                g.setColor(0x00ffffff);
                g.drawString("确认退出",  Gfx.screenWidth/2, Gfx.screenHeight/2, Graphics.TOP | Graphics.HCENTER);
                // The logo is loaded on first use and kept in LogoCanvas; a load failure leaves it
                // null.
                if(LogoCanvas.logoImage == null)
                    try
                    {
                        LogoCanvas.logoImage = Image.createImage("/logo/2.png");
                    }
                    catch(Exception e) { }
                g.drawImage(LogoCanvas.logoImage, Gfx.screenWidth/2, Gfx.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
            if(screenStack[topVisibleIndex].animated)
                WidgetRenderer.paintBackground(g, screenStack[topVisibleIndex]);
            else
                GameFlow.paintScreen(g);
            for(int k = topVisibleIndex; k <= stackTop; k++)
                WidgetRenderer.paintFrame(g, screenStack[k]);

            WidgetRenderer.paintSoftKeys(g, screenStack[stackTop]);
        } else
        {
            GameFlow.paintScreen(g);
        }
        if(transitionDirection != 0)
            GameFlow.paintTransition(g, transitionId, transitionTicks, transitionDuration, transitionDirection);
    }

    public static Image getSplashImage()
    {
        return splashImage;
    }

    /**
     * Clears all hint fields so updateState stops choosing state 9.
     */
    public static void clearHint()
    {
        hintLines = null;
        hintState = -1;
        hasHint = false;
    }

    /**
     * Draws the hint lines one font height apart, centred as a block: with 3 lines of 20 px on a
     * 320 px screen the first starts at (320 - 60) / 2 = 130.
     */
    public static void paintHint(Graphics g)
    {
        Gfx.fillBackground(g, 0);
        if(hintLines != null)
        {
            Font f = Font.getDefaultFont();
            int l = f.getHeight();
            // center the lines vertically
            int i = (l * hintLines.length * -1 + Gfx.screenHeight) / 2;
            for(int j = 0; j < hintLines.length; j++)
            {
                Gfx.drawText(g, Gfx.screenWidth / 2, i, hintLines[j], -1, 17, 1, 0x00ffffff, 0);
                i += l;
            }
        }
    }

    /**
     * LoadingThread passes null here once its job is done, which lets updateState leave state 5.
     */
    public static void setLoader(LoadingThread lt)
    {
        loader = lt;
    }

}
