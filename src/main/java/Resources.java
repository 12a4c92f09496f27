/*
 * Plays MIDI sounds loaded as bytes. loadSounds reads /s0.mid, /s1.mid and so on into sounds;
 * queue records a request; playQueued turns it into a playSound call, which reuses or rebuilds the
 * single shared Player. Playback happens only while MidiTables.soundEnabled is true, and stopPlayer
 * closes the player and marks nothing as loaded.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Resources
{

    public static void playQueued()
    {
        if(queuedSound != -1)
        {
            // queue only records the request, so nothing plays until this runs; clearing the slot
            // afterwards makes each request play once.
            playSound(queuedSound, queuedLoop);
            queuedSound = -1;
        }
    }

    private static byte[] readResource(String name)
    {
        if(name == null)
        {
            return null;
        }
        if(name.charAt(0) != '/')
        {
            // The leading '/' makes getResourceAsStream on the String class resolve the name from
            // the archive root rather than relative to java.lang.
            name = new StringBuffer().append('/').append(name).toString();
        }
        Class cls = "".getClass();
        try
        {
            InputStream stream = cls.getResourceAsStream(name);
            byte buffer[] = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int count = 1;
            // read returns -1 at the end of the stream, which ends the loop; a missing resource
            // gives a null stream, and the resulting exception is caught and turned into null.
            while(count > 0)
            {
                if((count = stream.read(buffer)) > 0)
                {
                    out.write(buffer, 0, count);
                }
            }
            stream.close();
            return out.toByteArray();
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    public static void loadSounds(int flag)
    {
        looping = false;
        currentSound = -1;
        queuedSound = -1;
        loadedSound = -1;
        queuedReplay = false;
        queuedLoop = false;
        if(flag == 0 && sounds == null)
        {
            Vector vector = new Vector();
            byte data[] = null;
            int count = 0;
            do
            {
                data = readResource(new StringBuffer().append("/s").append(count).append(BaseCanvas.midiExtension).toString());
                if(data != null && data.length > 0)
                {
                    count++;
                    vector.addElement(data);
                } else
                {
                    // Numbering must be contiguous: with /s0.mid and /s1.mid present and /s2.mid
                    // missing, two sounds load even if /s3.mid exists; with none, sounds stays
                    // null.
                    if(count > 0)
                    {
                        sounds = new byte[count][];
                        for(int i = 0; i < sounds.length; i++)
                        {
                            sounds[i] = (byte[])vector.elementAt(i);
                        }

                    }
                    return;
                }
            } while(true);
        }
    }

    public static void stopAndReset()
    {
        stopPlayer();
        loadedSound = -1;
        looping = false;
        currentSound = -1;
        queuedReplay = false;
        queuedLoop = false;
    }

    public static void resume()
    {
        if(looping && currentSound >= 0)
        {
            // Only queues the sound again; playQueued must follow before the loop restarts.
            queue(currentSound, true, true);
        }
    }

    public static void queue(int sound, boolean loop, boolean replay)
    {
        // While sounds is null, any index passes here; playSound then throws on sounds[sound], and
        // its catch stops the player.
        if(sounds != null && (sound >= sounds.length || sound < 0))
        {
            return;
        }
        queuedSound = sound;
        queuedLoop = loop;
        queuedReplay = replay;
    }

    private static void playSound(int sound, boolean loop)
    {
        try
        {
            if(sounds != null && (sound >= sounds.length || sound < 0))
            {
                return;
            }
            if(MidiTables.soundEnabled)
            {
                // Player.REALIZED is 200, so a player that is closed, unrealized or only realized
                // is rebuilt. A prefetched or started player for the same sound is reused and
                // started only when it is not already at 400, STARTED.
                if(loadedSound != sound || player == null || player.getState() <= 200)
                {
                    stopPlayer();
                    looping = loop;
                    currentSound = sound;
                    loadedSound = currentSound;
                    player = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), BaseCanvas.midiMimeType);
                    player.realize();
                    if(loop)
                    {
                        // A loop count of -1 repeats without end, and it has to be set before
                        // start because it cannot change while the player is started.
                        player.setLoopCount(-1);
                    }
                    player.start();
                } else
                if(player.getState() != 400)
                {
                    if(loop)
                    {
                        looping = true;
                        player.setLoopCount(-1);
                    }
                    player.start();
                }
            }
        }
        catch(Exception exception)
        {
            loadedSound = -1;
            stopPlayer();
        }
    }

    public static void stopPlayer()
    {
        if(player != null)
        {
            try
            {
                player.stop();
                // Waits until the player leaves STARTED before closing it.
                while(player.getState() == 400)
                {
                    Thread.yield();
                }
            }
            catch(Exception exception) { }
            try
            {
                player.close();
            }
            catch(Exception exception1) { }
            player = null;
            loadedSound = -1;
        }
    }

    public static boolean isPlaying()
    {
        if(player != null && player.getState() == 400)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static byte sounds[][];
    private static Player player = null;
    public static int currentSound = -1;
    public static int loadedSound = -1;
    public static boolean looping = false;
    private static int queuedSound = -1;
    private static boolean queuedLoop = false;
    private static boolean queuedReplay = true;

}
