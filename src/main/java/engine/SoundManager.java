/*
 * Keeps sounds as MMAPI players in parallel vectors indexed by sound id minus one, with ids
 * starting at 1 and 0 meaning failure. loadSound creates and realizes a player from a resource;
 * unloadSound closes it and empties its slot. playSound stops other playing players before
 * switching to the sound asked for, rebuilding it if it was closed. currentPlayer and paused
 * decide whether playSound switches players or restarts or resumes the current one.
 */
package engine;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

  /**
   * Indexed by the byte passed to loadSound; index 5 is refused there.
   */
  public static final String[] mimeTypes = {
    "audio/x-wav", 
    "audio/mpeg", 
    "audio/x-mmf", 
    "audio/amr", 
    "audio/midi", 
    "audio/x-tone-seq"
  };

  /**
   * Same index in all three vectors holds one sound's player, resource name and type index, so a
   * closed player can be rebuilt.
   */
  public static Vector players = new Vector();
  public static Vector sourceNames = new Vector();
  public static Vector mimeTypeIndexes = new Vector();
  /**
   * Sounds ever loaded; unloading keeps the slot and does not lower it.
   */
  public static int playerCount = 0;
  /**
   * Zero-based index of the sound playSound last switched to, or -1 after stopAllPlayers.
   */
  public static int currentPlayer = -1;
  public static int volume = 100;
  public static SoundManager instance = null;
  public static boolean paused = false;

  /**
   * Only the first instance is kept; one must exist before loadSound or playSound run, as they
   * open resources through its class.
   */
  public SoundManager() {
    if (instance == null) { 
      instance = this; 
    }
  }

  /**
   * Returns the new id, its index plus one, e.g. the first sound gets 1. Index 5 returns 0, and so
   * does an index outside mimeTypes, through the caught exception. The new sound becomes current,
   * so playing it next does not stop the others first.
   */
  public static final int loadSound(String sourceName, byte mimeTypeIndex) {
    if (mimeTypeIndex != 5) {
      Player player = null;
      try {
        player = Manager.createPlayer(instance.getClass().getResourceAsStream(sourceName), mimeTypes[mimeTypeIndex]);
        player.realize();
        players.addElement(player);
        sourceNames.addElement(sourceName);
        mimeTypeIndexes.addElement(new Byte(mimeTypeIndex));
        currentPlayer = playerCount;
        playerCount++;
        return playerCount;
      } catch (Exception e) {
        // A player that was created but could not be realized is closed, so it holds nothing.
        if (player != null) {
          player.close();
        }
        return 0;
      }
    }
    return 0;
  }

  /**
   * Ids outside 1..size are ignored; the result is always 0.
   */
  public static final int unloadSound(int soundId) {
    soundId--;
    if ((soundId < players.size()) && (soundId >= 0)) {
      Player player = (Player)players.elementAt(soundId);
      if (player != null) {
        player.close();
      }
      // The slot is set to null rather than removed, so other ids stay valid.
      players.setElementAt(null, soundId);
      sourceNames.setElementAt(null, soundId);
      mimeTypeIndexes.setElementAt(null, soundId);
    }
    return 0;
  }

  public static final void playSound(int soundId, int loopCount) {
    soundId--;
    if ((soundId < players.size()) && (soundId >= 0)) {
      Player player = (Player)players.elementAt(soundId);
      if ((player == null) || (volume == 0) || (loopCount == 0)) {
        return;
      } else if (soundId != currentPlayer) {
        stopAllPlayers();
        
        // A closed player is rebuilt from the stored source name and type.
        if (player.getState() == Player.CLOSED) {
          try {
            player = Manager.createPlayer(instance.getClass().getResourceAsStream((String)sourceNames.elementAt(soundId)), mimeTypes[((Byte)mimeTypeIndexes.elementAt(soundId)).byteValue()]);
            player.realize();
            players.setElementAt(player, soundId);
          } catch (Exception e) {
            if (player != null) {
              player.close();
            }
            return;
          }
        }
        currentPlayer = soundId;
        
        try {
          player.prefetch();
        } catch (Exception e) {
        }
      } else if (!paused || (player.getState() == Player.STARTED)) {
        try {
          player.stop();
        } catch (Exception e) {
        }
      }
      
      if (!paused) {
        try {
          player.setMediaTime(0L);
        } catch (Exception e) {
        }
        
        // -1 loops without end, so any lower count becomes -1, e.g. -5 gives -1.
        if (loopCount < -1) {
          loopCount = -1;
        }
        player.setLoopCount(loopCount);
      }
      
      VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
      if (volumeControl != null) {
        volumeControl.setMute(false);
        volumeControl.setLevel(volume);
      }
      
      try {
        player.start();
      } catch (Exception e) {
      }
      paused = false;
    }
  }

  private static void stopAllPlayers() {
    Player player = null;
    paused = false;
    currentPlayer = -1;
    
    for (int i = 0; i < playerCount; i++) {
      player = (Player)players.elementAt(i);
      // Only prefetched or started players are stopped and deallocated.
      if ((player != null) && ((player.getState() == Player.PREFETCHED) || (player.getState() == Player.STARTED))) {
        try {
          player.stop();
        } catch (Exception e) {
        }
        try {
          player.deallocate();
        } catch (Exception e) {
        }
      }
    }
  }
}
