/*
 * Runs bytecode scripts as resumable frames held in static state. Each frame is an int[16]: slots
 * 0 to 7 hold the script index, pc, pending opcode, four arguments and the stack pointer, and
 * slots 8 to 15 are its operand stack. startScript runs a script at once when none is running and
 * otherwise queues it; a frame that yields stays in frameStack, with its object in frameObjects
 * keyed by the array, and runPending resumes queued frames on each call. ScriptCommands decodes
 * and executes opcodes through the read, stack and flag helpers here.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ScriptRuntime {
    // loaded script bytecode
    private static byte[][] scripts = null;
    /**
     * runPending walks this from the end, so the most recently added frame runs first.
     */
    private static Vector frameStack = null; // store { cs, pc, cmd, arg1, arg2, arg3, arg4, stack }
    /**
     * Keys are the frame arrays themselves; arrays compare by identity, so each frame maps to its
     * own object.
     */
    private static Hashtable frameObjects = null; //store frameState,obj
    private static int flags[] = null;
    private static boolean paused = false;
    /**
     * 1 makes runPending do nothing, 2 resumes only the current frame, and any other value walks
     * the queue; setPaused sets only 0 or 1.
     */
    private static int mode = 0;

    // current frame
    private static int[] frameState;
    private static byte[] code;
    private static Object currentObject;
    private static int currentScript = -1;
    private static int pc;
    private static int currentOpcode;
    private static int lastPc;
    private static int arg1;
    private static int arg2;
    private static int arg3;
    private static int arg4;
    /**
     * Index of the top operand in frameState; 7 means empty, since push pre-increments and the
     * first value lands in slot 8.
     */
    private static int stackPointer;

    /**
     * Loads scripts from the stream
     */
    public static final void loadScripts(DataInputStream in) throws IOException {
        // Layout is a short script count, then per script a short byte length and that many bytes;
        // readFully throws EOFException if the stream ends early.
        short nScripts = in.readShort();
        HG.logWarning("scripts: " + nScripts);

        scripts = new byte[nScripts][];
        for (int i = 0, n = nScripts; i < n; i++) {
            short size = in.readShort();
            scripts[i] = new byte[size];
            in.readFully(scripts[i], 0, size);
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // Bytecode reading
    ///////////////////////////////////////////////////////////////////////////
    public static byte readSignedByte() {
        return code[pc++];
    }

    public static int readUnsignedByte() {
        return code[pc++] & 0xFF;
    }

    public static short readShort() {
        return (short) readUnsignedShort();
    }

    /**
     * Big-endian: bytes 0x01 0x02 give 258; readShort casts this to short, so 0xFF 0xFE gives -2.
     */
    public static int readUnsignedShort() {
        return (((code[pc++] & 0xFF) << 8) | ((code[pc++] & 0xFF) << 0));
    }

    /**
     * Yields a 24-bit big-endian value from 0 to 0xFFFFFE, with 0xFFFFFF alone mapped to -1.
     */
    public static int readMedium() {
        int r = (((code[pc++] & 0xFF) << 16) | ((code[pc++] & 0xFF) << 8) | ((code[pc++] & 0xFF) << 0));

        if (r == 0xFFFFFF) {
            r = -1;
        }

        return r;
    }

    public static int readInt() {
        return (((code[pc++] & 0xFF) << 24) | ((code[pc++] & 0xFF) << 16) | ((code[pc++] & 0xFF) << 8)
                | ((code[pc++] & 0xFF) << 0));
    }

    /**
     * Cached per frame: restoreFrame clears it, and the first call afterward looks it up in
     * frameObjects by the current frame array.
     */
    public static Object getCurrentObject() {
        if (currentObject == null) {
            currentObject = frameObjects.get(frameState);
        }
        return currentObject;
    }

    public static void setPc(int new_pc) {
        pc = new_pc;
    }

    public static void setArgs(int p_arg1, int p_arg2, int p_arg3, int p_arg4) {

        arg1 = p_arg1;
        arg2 = p_arg2;
        arg3 = p_arg3;
        arg4 = p_arg4;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper for arithmetic codes
    ///////////////////////////////////////////////////////////////////////////

    public static void push(int v) {
        // With no bounds check, the stack holds at most eight values in slots 8 to 15, and a ninth
        // push throws ArrayIndexOutOfBoundsException.
        frameState[++stackPointer] = v;
    }

    public static int pop() {
        return frameState[stackPointer--];
    }

    public static void arithmetic(int operator) {
        // Operator 6 takes a single operand, so b is not popped; others pop b then a, so pushing 7
        // then 2 with operator 2 yields 5. Operators 4 and 5 throw ArithmeticException on a zero
        // divisor, and an unknown operator still consumes both values and pushes 0.
        int b = (operator == 6 ? 0 : pop());
        int a = pop();

        int result = 0;
        switch(operator) {
        case 1:
            result = a + b;
            break;

        case 2:
            result = a - b;
            break;

        case 3:
            result = a * b;
            break;

        case 4:
            result = a / b;
            break;

        case 5:
            result = a % b;
            break;

        case 6:
            result = AppUtil.randomBelow(a);
            break;
        case 7:
            result = AppUtil.randomRange(a, b);
            break;
        }

        push(result);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helper for compare codes
    ///////////////////////////////////////////////////////////////////////////
    public static void compare(int operator) {
        int b = pop();
        int a = pop();

        boolean result = false;
        switch(operator) {
        case 1:
            result = (a == b);
            break;

        case 2:
            result = (a != b);
            break;

        case 3:
            result = (a < b);
            break;

        case 4:
            result = (a <= b);
            break;

        case 5:
            result = (a > b);
            break;

        case 6:
            result = (a >= b);
            break;

        case 7:
            // Tests bit b of a: a 5 and b 2 give 5 & 4, so 1 is pushed; Java uses only the low
            // five bits of the shift count.
            result = (a & (1 << b)) != 0;
            break;
        }

        push((result != false) ? 1 : 0);
    }
    ///////////////////////////////////////////////////////////////////////////
    // Helpers for getting/setting packed boolean values
    ///////////////////////////////////////////////////////////////////////////

    public static void clearFlags() {
        flags = null;
    }

    public static int getFlagWord(int fWord) {
        // Words past the end, or any word when none exist, read as 0.
        if (flags != null && flags.length > fWord) {
            return flags[fWord];
        } else {
            return 0;
        }
    }

    public static void setFlagWord(int fWord, int value) {
        // The array grows to exactly fWord + 1 words, copying the old ones so earlier words keep
        // their values.
        if (flags == null) {
            flags = new int[fWord + 1];
        } else {
            if (flags.length <= fWord) {
                int old[] = flags;
                flags = new int[fWord + 1];
                System.arraycopy(old, 0, flags, 0, old.length);
            }
        }
        flags[fWord] = value;
    }

    public static boolean isFlagSet(int flag) {
        // Flag 37 lives in word 1, bit 5.
        int fWord = flag / 32;
        int rem = flag % 32;

        if ((getFlagWord(fWord) & (1 << rem)) != 0) {
            return true;
        }

        return false;
    }

    public static void setFlag(int flag, boolean flagON) {
        int fWord = flag / 32;
        int rem = flag % 32;
        int nbit = (1 << rem);

        int i = getFlagWord(fWord);
        i = flagON ? (i | nbit) : (i & (~nbit));
        setFlagWord(fWord, i);
    }

    public static void saveFlags(DataOutputStream out) throws IOException {
        // The word count is written as one byte, then each word as an int; loadFlags reads the
        // same layout and replaces the whole array.
        out.writeByte(flags == null ? 0 : flags.length);
        for (int i = 0; flags != null && i < flags.length; i++) {
            out.writeInt(flags[i]);
        }

    }

    public static void loadFlags(DataInputStream in) throws IOException {
        flags = new int[in.readByte()];

        for (int i = 0; i < flags.length; i++) {
            flags[i] = in.readInt();
        }
    }
    ////////////////////////////////////////////////
    // Stack function

    public static int startScriptInternal(int scriptID, Object p_object, boolean serial) {
        // run the script now if idle (currentScript == -1),
        // otherwise queue it on the frame stack
        if (serial == false && currentScript == -1) {
            // Resets the registers for a fresh run; the frame array from the last finished run is
            // reused, and a new one is only allocated after the previous one was handed to the
            // queue.
            currentScript = scriptID;

            code = scripts[currentScript];
            pc = 0;
            currentOpcode = 0;
            stackPointer = 7;
            currentObject = p_object;
            if (frameState == null) {
                frameState = new int[16];
            }

            int status = executeLoop();
            if (status == 4) // finished
            {
                // return the value left on the stack, if any
                if (stackPointer - 8 > -1) {
                    // A stack pointer above 7 means the script left values; the top one is
                    // returned, otherwise 0.
                    return pop();
                }
            } else {
                if (frameStack == null) {
                    frameStack = new Vector();
                    frameObjects = new Hashtable();
                }
                // frameState is set to null so the next immediate run allocates a new array
                // instead of overwriting the queued one.
                frameStack.addElement(frameState);
                frameObjects.put(frameState, currentObject);
                frameState = null;
            }
        } else {
            // Queued frames start at pc 0 with no pending opcode and an empty stack. This path is
            // also taken when startScript is called while executeLoop runs, since currentScript is
            // only reset to -1 at its end.
            int[] fs = new int[16];
            fs[0] = scriptID;
            fs[1] = 0;
            fs[2] = 0;
            fs[7] = 7;
            if (frameStack == null) {
                frameStack = new Vector();
                frameObjects = new Hashtable();
            }
            frameStack.addElement(fs);
            frameObjects.put(fs, p_object);
        }
        return 0;
    }

    public static int startScript(int scriptID, Object p_object) {
        return startScriptInternal(scriptID, p_object, false);
    }

    public static void runPending() {
        switch(mode) {
        case 1: {
            break;
        }
        case 2: {
            executeLoop();
            break;
        }

        default: {
            if (frameStack != null) {
                // Walking from the end lets a finished frame be removed by index without shifting
                // the frames still to visit.
                int i = frameStack.size();
                while (--i >= 0) {
                    restoreFrame((int[]) frameStack.elementAt(i));
                    int status = executeLoop();
                    if (status == 4) // finished
                    {
                        // frame finished
                        frameStack.removeElementAt(i);
                        frameObjects.remove(frameState);
                    } else {
                        // A yielded frame stays queued with the registers executeLoop saved into
                        // it.
                        frameState = null;
                    }
                }
            }
        }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Frame management
    ///////////////////////////////////////////////////////////////////////////

    public static void restoreFrame(int[] frame) {
        // Loads the registers from the layout that captureFrame and executeLoop write;
        // currentObject is cleared so getCurrentObject fetches this frame's object.
        frameState = frame;

        currentOpcode = frameState[2];
        arg1 = frameState[3];
        arg2 = frameState[4];
        arg3 = frameState[5];
        arg4 = frameState[6];

        stackPointer = frameState[7];
        pc = frameState[1];
        currentScript = frameState[0];
        code = scripts[currentScript];
        currentObject = null;
    }

    public static int[] captureFrame() {
        // Returns the live frame array, not a copy.
        frameState[0] = currentScript;

        frameState[1] = pc;
        frameState[2] = currentOpcode;
        frameState[3] = arg1;
        frameState[4] = arg2;
        frameState[5] = arg3;
        frameState[6] = arg4;

        frameState[7] = stackPointer;

        return frameState;
    }

    public static void clearFrames() {
        if (frameStack != null) {
            //purge
            frameStack.removeAllElements();
        }
    }

    public static void setPaused(boolean pause) {
        mode = pause ? 1 : 0;
    }

    /**
     * Runs commands until one returns other than 1. An opcode left pending by status 3 is executed
     * again with its saved arguments, skipping operand reads, while status 2 clears it so the next
     * run fetches the following opcode. Reaching the end of the code gives 4, and any other status
     * saves the registers into frameState.
     */
    private static int executeLoop() {
        int status;

        do {
            // prepare new command
            if (currentOpcode == 0) {
                // Abort if PC is out of bounds
                if (pc >= code.length) {
                    status = 4;//DONE
                    break;
                }

                // Start next command
                lastPc = pc;
                currentOpcode = readUnsignedByte();

                ScriptCommands.readOperands(currentOpcode);
            }

            status = ScriptCommands.execCommand(currentOpcode, arg1, arg2, arg3, arg4);
            if (status == 1) currentOpcode = 0;
        } while (status == 1);

        if (status == 2) // command finished, yield
        {
            currentOpcode = 0;
        }

        if (status != 4) {
            frameState[0] = currentScript;
            frameState[1] = pc;
            frameState[2] = currentOpcode;
            frameState[3] = arg1;
            frameState[4] = arg2;
            frameState[5] = arg3;
            frameState[6] = arg4;

            frameState[7] = stackPointer;
        }

        // Reset on every status, marking the runtime idle for startScriptInternal.
        currentScript = -1;
        return status;
    }
}
