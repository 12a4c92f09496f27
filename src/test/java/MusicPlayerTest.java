/*
 * Checks which request MusicPlayer's static queue turns into the playing song. Each test queues
 * songs, calls playPending and reads currentIndex. The state is static and carries from test to
 * test, so the setup turns sound on and reloads the songs before each test.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** MusicPlayer's queue: which request plays at the next playPending. */
public class MusicPlayerTest {

    @Before
    public void load() {
        MidiTables.soundEnabled = true;
        MusicPlayer.loadSongs(0);
    }

    @Test
    public void anIndexOutOfRangeIsDroppedAndTheEarlierRequestStays() {
        MusicPlayer.queue(2, false, true);
        // Index 6 is past the loaded songs, so it is dropped rather than replacing the queued 2.
        MusicPlayer.queue(6, false, true);
        // The -1 request is dropped too, which leaves 2 to play.
        MusicPlayer.queue(-1, true, true);
        MusicPlayer.playPending();
        assertEquals(2, MusicPlayer.currentIndex);
    }

    @Test
    public void releasePlayerKeepsTheLoopingSongForResume() {
        MusicPlayer.queue(1, true, true);
        MusicPlayer.playPending();
        MusicPlayer.releasePlayer();
        MusicPlayer.queue(3, false, true);
        // resume brings back the looping song 1 saved by releasePlayer, and it wins over the
        // queued 3.
        MusicPlayer.resume();
        MusicPlayer.playPending();
        assertEquals(1, MusicPlayer.currentIndex);
    }

    @Test
    public void resetForgetsTheSong() {
        MusicPlayer.queue(1, true, true);
        MusicPlayer.playPending();
        MusicPlayer.reset();
        MusicPlayer.resume();
        MusicPlayer.playPending();
        // After reset, resume has no song to bring back, so -1 means nothing plays.
        assertEquals(-1, MusicPlayer.currentIndex);
    }
}
