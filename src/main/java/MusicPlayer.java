/*
 * Loads numbered MIDI song resources into memory once and plays at most one of them at a time
 * through a single MMAPI Player. Callers request a song with queue, which only records it in
 * the pending fields; playPending later hands that request to playSong, which either reuses or
 * replaces currentPlayer. All state is static and shared, so releasePlayer, reset and
 * loadSongs reset the same index and flag fields that playSong sets. currentIndex survives
 * releasePlayer, which lets resume re-queue the last looping song.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {
    /**
     * Null until loadSongs finds a first resource; entry k holds the raw bytes of /sk.mid.
     */
    public static byte[][] songData;
    public static Player currentPlayer;

    static {
        MusicPlayer.currentPlayer = null;
    }

    /**
     * Last song started by playSong. releasePlayer leaves it untouched, unlike playingIndex, so it
     * survives a stop and resume can use it.
     */
    public static int currentIndex;

    static {
        MusicPlayer.currentIndex = -1;
    }

    /**
     * Song held by currentPlayer, or -1 when there is no player or creation failed; playSong
     * compares it with the requested index to decide whether to reuse the player.
     */
    public static int playingIndex;

    static {
        MusicPlayer.playingIndex = -1;
    }

    public static boolean looping;

    static {
        MusicPlayer.looping = false;
    }

    /**
     * -1 means no request is waiting; queue sets it and playPending consumes it.
     */
    private static int pendingIndex;

    static {
        MusicPlayer.pendingIndex = -1;
    }

    private static boolean pendingLoop;
    private static boolean pendingFlag;

    static {
        MusicPlayer.pendingLoop = false;
        MusicPlayer.pendingFlag = true;
    }

    /**
     * The request is cleared after the attempt whatever playSong did, so a song refused because
     * music is off, or one that failed to load, is not retried on the next call.
     */
    public static void playPending() {
        if (MusicPlayer.pendingIndex == -1) return;
        playSong(MusicPlayer.pendingIndex, MusicPlayer.pendingLoop);
        MusicPlayer.pendingIndex = -1;
    }

    private static byte[] loadResource(String path) {
        if (path == null) return null;
        // The resource is looked up through String's class, and a relative name would resolve
        // against that class's package, so a leading slash is forced.
        if (path.charAt(0) != '/') path = new StringBuffer().append('/').append(path).toString();
        try {
            // A missing resource yields null here; the read below then throws, and the catch turns
            // that into a null result, which ends the scan in loadSongs.
            InputStream is = "".getClass().getResourceAsStream(path);
            byte[] buf = new byte[1024];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // read returns -1 at end of stream, which stops the loop; bytesRead starts at 1 only
            // so the loop is entered.
            int bytesRead = 1;
            while (bytesRead > 0) {
                bytesRead = is.read(buf);
                if (bytesRead > 0) output.write(buf, 0, bytesRead);
            }
            is.close();
            return output.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Always resets the playback bookkeeping, but loads only when wantMusic is 0 and nothing is
     * loaded yet, so songs are read at most once. Example: if /s0.mid and /s1.mid exist and
     * /s2.mid does not, songCount ends at 2 and songData gets two entries.
     */
    public static void loadSongs(int wantMusic) {
        MusicPlayer.looping = false;
        MusicPlayer.currentIndex = -1;
        MusicPlayer.pendingIndex = -1;
        MusicPlayer.playingIndex = -1;
        MusicPlayer.pendingFlag = false;
        MusicPlayer.pendingLoop = false;
        if (wantMusic != 0 || MusicPlayer.songData != null) return;
        Vector songs = new Vector();
        int songCount = 0;
        byte[] songBytes;
        // Songs are stored as consecutively numbered resources until one is missing or empty.
        while ((songBytes = loadResource(new StringBuffer().append("/s").append(songCount).append(MidiTables.midiExtension)
                .toString())) != null && songBytes.length > 0) {
            ++songCount;
            songs.addElement(songBytes);
        }
        // If no songs are found, songData stays null, and that disables the index range checks in
        // queue and playSong.
        if (songCount > 0) {
            MusicPlayer.songData = new byte[songCount][];
            for (int i = 0; i < MusicPlayer.songData.length; ++i) MusicPlayer.songData[i] = (byte[]) songs.elementAt(i);
        }
    }

    /**
     * Besides releasing the player, this forgets currentIndex and looping, so a later
     * resume does nothing. pendingIndex is left alone, so a request that is already queued
     * still plays at the next playPending.
     */
    public static void reset() {
        releasePlayer();
        MusicPlayer.playingIndex = -1;
        MusicPlayer.looping = false;
        MusicPlayer.currentIndex = -1;
        MusicPlayer.pendingFlag = false;
        MusicPlayer.pendingLoop = false;
    }

    /**
     * Only queues the song; nothing restarts until playPending runs.
     */
    public static void resume() {
        if (MusicPlayer.looping && MusicPlayer.currentIndex >= 0) {
            queue(MusicPlayer.currentIndex, true, true);
        }
    }

    public static void queue(int index, boolean loop, boolean flag) {
        // An out-of-range index is dropped silently and any earlier request stays in place; while
        // songData is null, every index passes this check.
        if (MusicPlayer.songData != null && (index >= MusicPlayer.songData.length || index < 0)) return;
        MusicPlayer.pendingIndex = index;
        MusicPlayer.pendingLoop = loop;
        MusicPlayer.pendingFlag = flag;
    }

    private static void playSong(int index, boolean loop) {
        try {
            if (MusicPlayer.songData != null && (index >= MusicPlayer.songData.length || index < 0)) return;
            if (!MidiTables.soundEnabled) return;
            // Player states: 200 is REALIZED, 400 is STARTED.
            if (MusicPlayer.playingIndex == index && MusicPlayer.currentPlayer != null && MusicPlayer.currentPlayer.getState() > 200) {
                // A player past REALIZED (prefetched or started) for the same song is resumed
                // rather than rebuilt, keeping its position; a stopped one loops from now on when
                // this call asks for it.
                if (MusicPlayer.currentPlayer.getState() != 400) {
                    if (loop) MusicPlayer.currentPlayer.setLoopCount(-1);
                    MusicPlayer.looping |= loop;
                    MusicPlayer.currentPlayer.start();
                }
            } else {
                releasePlayer();
                MusicPlayer.looping = loop;
                MusicPlayer.currentIndex = index;
                MusicPlayer.playingIndex = MusicPlayer.currentIndex;
                // If songData is null this throws, and the catch clears playingIndex and releases
                // whatever player was created.
                MusicPlayer.currentPlayer = Manager.createPlayer(new ByteArrayInputStream(MusicPlayer.songData[index]), MidiTables.midiMimeType);
                MusicPlayer.currentPlayer.realize();
                // A loop count of -1 repeats indefinitely; it is set before start because the
                // player is not yet started at this point.
                if (loop) MusicPlayer.currentPlayer.setLoopCount(-1);
                MusicPlayer.currentPlayer.start();
            }
        } catch (Exception ex) {
            MusicPlayer.playingIndex = -1;
            releasePlayer();
        }
    }

    /**
     * stop may return while the state is still STARTED, so the loop yields until it changes. Each
     * step's exceptions are swallowed so that close and the nulling of currentPlayer still
     * happen.
     */
    public static void releasePlayer() {
        if (MusicPlayer.currentPlayer != null) {
            try {
                MusicPlayer.currentPlayer.stop();
                while (MusicPlayer.currentPlayer.getState() == 400) Thread.yield();
            } catch (Exception ex) {
            }
            try {
                MusicPlayer.currentPlayer.close();
            } catch (Exception ex2) {
            }
            MusicPlayer.currentPlayer = null;
            MusicPlayer.playingIndex = -1;
        }
    }

    public static boolean isPlaying() {
        // True only in state 400 (STARTED); a prefetched or stopped player counts as not playing.
        return MusicPlayer.currentPlayer != null && MusicPlayer.currentPlayer.getState() == 400;
    }
}
