/*
 * Loads a fixed-width table of sound entries from the "/st" resource into static arrays and drives
 * a playback backend created by reflection. loadSoundTable must run before any other method, since
 * every lookup indexes soundData by sound * 11, and initBackend must succeed before play, stop or
 * the volume calls do anything. play resolves aliases, applies option and priority checks, then
 * hands the sound to the backend. playGroup and restartSound pick sounds by group and chain to
 * follow-up sounds. The shared state is the static table plus the current group and the last
 * played sound and group.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SoundManager
{
    /**
     * Created by initBackend. While it is null, play, stop, stopAll, mute and resume do nothing,
     * but release, pause and setSoundParam call it directly.
     */
    private static MenuListener2 backend = null;
    /**
     * The group last requested through switchGroup; -1 means no group, so switching to it only
     * stops sounds.
     */
    private static int currentGroup = -1;
    /**
     * Set by play to the sound actually handed to the backend, after alias resolution, and reset
     * to -1 by stop and stopAll; playingGroup is set and cleared alongside it.
     */
    private static int playingSound = -1;
    private static int playingGroup = -1;
    private static long lastTime = -1L;
    private static DataInputStream dataStream = null;
    private static int lastSoundId = -1;
    public static int soundCount = 0;
    // 11 ints per sound entry
    public static int[] soundData = null;
    public static long[] soundTokens = null;

    /**
     * Reads a short count, then a flags byte for each entry. A flags byte of -1 marks an empty
     * entry, which gets defaults: no file type, no group, no next sound and no alias. Otherwise
     * bytes for slots 2 to 5, an int for slot 6, a byte for slot 7 and an alias byte for slot 10
     * follow in that stream order. For example, entry 3 fills soundData[33..43]. Any read failure
     * is logged and leaves the arrays partly filled, or null if the failure comes before they are
     * allocated.
     */
    public static final void loadSoundTable()
    {
        try
        {
            final DataInputStream stream = new DataInputStream(AppUtil.openResource("/st"));
            SoundManager.soundCount = stream.readShort();
            SoundManager.soundData = new int[SoundManager.soundCount * 11];
            SoundManager.soundTokens = new long[SoundManager.soundCount];
            for (int n = 0; n < SoundManager.soundCount; ++n)
            {
                final int n2 = n * 11;
                final byte flags = stream.readByte();
                SoundManager.soundData[n2 + 1] = flags;
                if (flags != -1)
                {
                    SoundManager.soundData[n2 + 2] = stream.readByte();
                    SoundManager.soundData[n2 + 3] = stream.readByte();
                    SoundManager.soundData[n2 + 4] = stream.readByte();
                    SoundManager.soundData[n2 + 5] = stream.readByte();
                    SoundManager.soundData[n2 + 6] = stream.readInt();
                    SoundManager.soundData[n2 + 7] = stream.readByte();
                    // Slot 9 starts cleared and slot 0 starts at -1, which the loops in play and
                    // stopAll do not count as playing.
                    SoundManager.soundData[n2 + 9] = 0;
                    SoundManager.soundData[n2 + 0] = -1;
                    SoundManager.soundData[n2 + 10] = stream.readByte();
                }
                else
                {
                    // The flags byte stored above is overwritten with 0, so empty entries never
                    // pass the bit tests in setActive or restartSound.
                    SoundManager.soundData[n2 + 1] = 0;
                    SoundManager.soundData[n2 + 2] = -1;
                    SoundManager.soundData[n2 + 3] = 0;
                    SoundManager.soundData[n2 + 4] = -1;
                    SoundManager.soundData[n2 + 5] = -1;
                    SoundManager.soundData[n2 + 6] = -1;
                    SoundManager.soundData[n2 + 7] = -1;
                    SoundManager.soundData[n2 + 9] = 0;
                    SoundManager.soundData[n2 + 0] = -1;
                    SoundManager.soundData[n2 + 10] = -1;
                }
            }
            stream.close();
        }
        catch (final Throwable t)
        {
            HG.logError(t, "JSR135Sound.<init>()");
        }
    }

    /**
     * Instantiates unnamed.JSR135Sound by reflection and casts it to MenuListener2. On any failure
     * the error is logged and backend keeps its previous value, so sound stays disabled if it was
     * null.
     */
    public static void initBackend()
    {
        try
        {
            if ("JSR135Sound" != null)
            {
                backend = (MenuListener2)Class.forName("unnamed.JSR135Sound").newInstance();
                if (dataStream != null)
                {
                    dataStream.close();
                    dataStream = null;
                }
            }
        }
        catch (final Throwable t)
        {
            HG.logError(t, "Sound.init()");
        }
    }

    /**
     * Builds the resource name from the sound index, zero-padded to two digits, plus an extension
     * chosen by the file-type code in slot 2. For example, sound 7 with code 1 opens "/07.mid",
     * and sound 12 with code 6 opens "/12.wav". Failures are logged and null is returned, so
     * callers must check the result.
     */
    public static InputStream openSoundFile(final int n) throws IOException
    {
        InputStream openResource = null;
        try
        {
            String extension = null;
            switch (SoundManager.soundData[n * 11 + 2])
            {
                case 1:
                    extension = ".mid";
                    break;
                case 2:
                    extension = ".amr";
                    break;
                case 4:
                    extension = ".mmf";
                    break;
                case 6:
                    extension = ".wav";
                    break;
                case 7:
                    extension = ".mp3";
                    break;
            }
            openResource = AppUtil.openResource(
                new StringBuffer()
                    .append((n < 10) ? "/0" : "/")
                    .append(n)
                    .append(extension)
                    .toString());
        }
        catch (final Throwable t)
        {
            HG.logError(t,
                new StringBuffer().append("Sound.getSoundFile(").append(n).append(")").toString());
        }
        return openResource;
    }

    /**
     * Does nothing when the group is unchanged, so repeated calls do not restart it. On a change
     * it stops every playing sound first, then starts a random sound of the new group when option
     * 4 is positive or option 1 or 3 is nonzero.
     */
    public static void switchGroup(final int currentGroup)
    {
        if (SoundManager.currentGroup != currentGroup)
        {
            stopAll();
            SoundManager.currentGroup = currentGroup;
            if (SoundManager.currentGroup != -1)
            {
                if (HG.getOption(4) > 0)
                {
                    playGroup(SoundManager.currentGroup);
                }
                else if (HG.getOption(1) != 0 || HG.getOption(3) != 0)
                {
                    playGroup(SoundManager.currentGroup);
                }
            }
        }
    }

    public static int getCurrentGroup()
    {
        return SoundManager.currentGroup;
    }

    /**
     * Drops the request silently when there is no backend, when the resolved entry has no file
     * (slot 2 is -1), when the slot 7 gates fail, or when the requested entry's slot 0 is 0.
     * Backend errors are logged, not thrown.
     */
    public static final void play(int sound)
    {
        if (sound == -1)
        {
            return;
        }
        try
        {
            if (backend != null)
            {
                // entry of the requested sound; checks below use it even when an alias is played
                final int base = sound * 11;
                // An alias in slot 10 redirects playback to another entry; only one level of
                // aliasing is followed.
                if (SoundManager.soundData[base + 10] != -1)
                {
                    sound = SoundManager.soundData[base + 10];
                }
                if (SoundManager.soundData[sound * 11 + 2] == -1)
                {
                    return;
                }
                // A slot 7 value of 4 plays only when option 4 is positive or flag bit 0x20 is
                // set; a value of 5 needs option 5 to be positive.
                if (SoundManager.soundData[base + 7] == 4 &&
                    HG.getOption(4) <= 0 &&
                    (SoundManager.soundData[base + 1] & 0x20) == 0x0)
                {
                    return;
                }
                if (SoundManager.soundData[base + 7] == 5 &&
                    HG.getOption(5) <= 0)
                {
                    return;
                }
                if (SoundManager.soundData[base + 0] == 0)
                {
                    return;
                }
                // Example: if an entry with slot 0 equal to 0 has priority 5, a new sound of
                // priority 5 is dropped, while one of priority 6 stops that entry and starts.
                final int priority = SoundManager.soundData[base + 3];
                for (int i = 0; i < SoundManager.soundCount; ++i)
                {
                    if (SoundManager.soundData[i * 11 + 0] == 0)
                    {
                        if (SoundManager.soundData[i * 11 + 3] >= priority)
                        {
                            return;
                        }
                    }
                }
                // no sound of the same or a higher priority plays: stop the lower ones
                for (int i = 0; i < SoundManager.soundCount; ++i)
                {
                    if (SoundManager.soundData[i * 11 + 0] == 0)
                    {
                        if (SoundManager.soundData[i * 11 + 3] < priority)
                        {
                            stop(i);
                        }
                    }
                }
                // The backend prefetches the sound before playing it; playingSound is recorded
                // only after both calls return without error.
                backend.prefetch(sound);
                backend.play(sound);
                if (dataStream != null)
                {
                    dataStream.close();
                    dataStream = null;
                }
                SoundManager.playingSound = sound;
                // playingGroup comes from the requested entry, not from the alias target.
                SoundManager.playingGroup = SoundManager.soundData[base + 4];
            }
        }
        catch (final Throwable t)
        {
            HG.logError(t,
                new StringBuffer().append("Sound.play(").append(sound).append(")").toString());
        }
    }

    /**
     * Counts the entries whose slot 4 equals the group, then walks the table again and plays the
     * match whose zero-based position equals AppUtil.randomBelow(count). For example, if entries
     * 2, 5 and 9 are in the group and the pick is 1, entry 5 is played. With no matching entries
     * only the log line is written.
     */
    public static final void playGroup(final int group)
    {
        int count = 0;
        HG.logInfo(new StringBuffer().append("### group ").append(group).toString());
        for (int i = 0; i < SoundManager.soundCount; ++i)
        {
            if (SoundManager.soundData[i * 11 + 4] == group)
            {
                ++count;
            }
        }
        if (count > 0)
        {
            final int chosen = AppUtil.randomBelow(count);
            count = 0;
            for (int j = 0; j < SoundManager.soundCount; ++j)
            {
                if (SoundManager.soundData[j * 11 + 4] == group)
                {
                    if (count == chosen)
                    {
                        play(j);
                        return;
                    }
                    ++count;
                }
            }
        }
    }

    /**
     * Stops the alias target when slot 10 is set, matching what play handed to the backend. It
     * clears playingSound and playingGroup whichever sound was stopped.
     */
    public static final void stop(int sound)
    {
        if (backend != null)
        {
            if (SoundManager.soundData[sound * 11 + 10] != -1)
            {
                sound = SoundManager.soundData[sound * 11 + 10];
            }
            backend.stop(sound);
            SoundManager.playingGroup = -1;
            SoundManager.playingSound = -1;
        }
    }

    /**
     * Asks the backend to stop each entry whose slot 0 is 0, using the entry's own index without
     * alias resolution.
     */
    public static final void stopAll()
    {
        if (backend != null)
        {
            for (int i = 0; i < SoundManager.soundCount; ++i)
            {
                if (SoundManager.soundData[i * 11 + 0] == 0)
                {
                    backend.stop(i);
                }
            }
            SoundManager.playingGroup = -1;
            SoundManager.playingSound = -1;
        }
    }

    /**
     * Suspends the backend if there is one; backend errors are logged and swallowed, as in resume.
     */
    public static final void mute()
    {
        try
        {
            if (backend != null)
            {
                backend.suspend();
            }
        }
        catch (final Throwable t)
        {
            HG.logError(t, "Sound.mute()");
        }
    }

    public static final void resume()
    {
        try
        {
            if (backend != null)
            {
                backend.resumeMusic();
            }
        }
        catch (final Throwable t)
        {
            HG.logError(t, "Sound.resume()");
        }
    }

    /**
     * Clears the slot 9 flag on every entry; activate and setActive set it again.
     */
    public static void clearActive()
    {
        for (int i = 0; i < SoundManager.soundCount; ++i)
        {
            SoundManager.soundData[i * 11 + 9] = 0;
        }
    }

    /**
     * Negative groups are ignored, so passing -1 cannot activate every ungrouped entry, whose slot
     * 4 is also -1.
     */
    public static void activateGroup(final int n)
    {
        if (n < 0)
        {
            return;
        }
        for (int i = 0; i < SoundManager.soundCount; ++i)
        {
            if (SoundManager.soundData[i * 11 + 4] == n)
            {
                activate(i);
            }
        }
    }

    public static void activate(final int n)
    {
        setActive(n, true);
    }

    /**
     * Only in-range, non-alias entries with flag bit 0x1 set can change; all others are ignored
     * silently, so setting an alias has no effect.
     */
    public static void setActive(final int n, final boolean b)
    {
        if (n < 0 || n >= SoundManager.soundCount)
        {
            return;
        }
        if (SoundManager.soundData[n * 11 + 10] != -1)
        {
            return;
        }
        if ((SoundManager.soundData[n * 11 + 1] & 0x1) != 0x0)
        {
            SoundManager.soundData[n * 11 + 9] = (b ? 1 : 0);
        }
    }

    /**
     * Calls backend.loadSounds without a null check; when backend is null the resulting exception
     * is caught and logged like any other failure.
     */
    public static void release()
    {
        try
        {
            backend.loadSounds();
            if (dataStream != null)
            {
                dataStream.close();
                dataStream = null;
            }
        }
        catch (final Throwable t)
        {
            HG.logError(t, "loadSounds()");
        }
    }

    /**
     * Unlike mute and resume, this method and setSoundParam neither check backend nor catch
     * errors, so they need a successful initBackend first.
     */
    public static void pause()
    {
        backend.resumeSuspended();
    }

    public static void setSoundParam(final int option, final int sound)
    {
        backend.onVolumeChanged(option, sound);
    }

    public static void noOp()
    {
    }

    /**
     * Stops the sound, then, when flag bit 0x8 is set, replays it, or plays a random member of its
     * group if it has one. Separately, a next sound in slot 5 is started the same way. Both starts
     * go through the alias, option and priority checks in play, so either may be dropped.
     */
    public static void restartSound(final int sound)
    {
        final int base = sound * 11;
        stop(sound);
        if ((SoundManager.soundData[base + 1] & 0x8) != 0x0)
        {
            final int group = SoundManager.soundData[base + 4];
            if (group != -1)
            {
                playGroup(group);
            }
            else
            {
                play(sound);
            }
        }
        if (SoundManager.soundData[base + 5] != -1)
        {
            final int next = SoundManager.soundData[base + 5];
            final int nextGroup = SoundManager.soundData[next * 11 + 4];
            if (nextGroup != -1)
            {
                playGroup(nextGroup);
            }
            else
            {
                play(next);
            }
        }
    }
}
