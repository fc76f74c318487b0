/*
 * Wraps a single MMAPI Player for looping audio. play releases any current player, reads the audio
 * bytes from a cache or a resource, picks the MIME type from the file extension, and realizes and
 * prefetches the player without starting it, so start must be called before anything is heard. The
 * volume set last is kept in a field and applied to each new player.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
  private Player player;
  private VolumeControl volumeControl;
  private byte volume = 100;
  
  public final void play(String path) {
    try {
      if(player != null) {
        stop();
        release();
      }
      
      byte[] audioData;
      if(Config.cacheMusic) {
        // When music caching is on, the bytes come from the cache group rather than straight from
        // the resource.
        audioData = ImageLoader.loadBytes(path, Config.cacheMusicGroup);
      } else {
        audioData = ArrayUtil.readResource(path);
      }
      // Missing data returns with no player, and the previous one has already been released.
      if(audioData == null) {
        return;
      }
      
      ByteArrayInputStream bais = 
        new ByteArrayInputStream(audioData);
      // Extensions are compared case-insensitively, so "BGM.MID" is played as audio/midi.
      if(path.toLowerCase().endsWith(".mid")) {
        player = Manager.createPlayer(bais, "audio/midi");
      } else if(path.toLowerCase().endsWith(".wav")) {
        player = Manager.createPlayer(bais, "audio/x-wav");
      } else if(path.toLowerCase().endsWith(".amr")) {
        player = Manager.createPlayer(bais, "audio/amr");
      }
      player.realize();
      // A loop count of -1 makes the player repeat indefinitely.
      player.setLoopCount(-1);
      player.prefetch();
      // The new player gets the volume set last.
      setVolume(volume);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    } catch (MediaException me) {
      me.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public final void setLoopCount(int count) {
    if(player != null) {
      player.setLoopCount(count);
    }
  }
  
  /**
   * The level is stored even when there is no player. The VolumeControl is fetched again on each
   * call, since play may have replaced the player.
   */
  public final void setVolume(int level) {
    volume = (byte)level;
    if(player != null) {
      volumeControl = (VolumeControl)player.getControl("VolumeControl");
    }
    if(volumeControl != null) {
      volumeControl.setLevel(volume);
    }
  }
  
  public final void start() {
    if(player != null) {
      try {
        player.start();
      } catch (MediaException me) {
        me.printStackTrace();
      }
    }
  }
  
  public final void stop() {
    if(player != null) {
      try {
        player.stop();
      } catch (MediaException me) {
        me.printStackTrace();
      }
    }
  }
  
  /**
   * System.gc and a 20 ms pause follow every call, even when there is no player to free.
   */
  public final void release() {
    if(player != null) {
      // With notUseMusicClose set, the player is only deallocated and never closed.
      player.deallocate();
      if(!Config.notUseMusicClose) {
        player.close();
      }
      player = null;
      volumeControl = null;
    }
    System.gc();
    try {
      Thread.sleep(20L);
    } catch (InterruptedException ie) {
      ie.printStackTrace();
    }
  }
}
