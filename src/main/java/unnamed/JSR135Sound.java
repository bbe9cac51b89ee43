/*
 * Plays sounds through the JSR-135 media API for SoundManager. It shares SoundManager's soundData,
 * 11 ints per sound, and keeps one Player per sound in a parallel array. prefetch creates a player
 * from SoundManager's stream and registers this object as its listener; play sets the volume from
 * game options and starts it; stop halts it and may free it. Slot 0 tracks state: play writes 0,
 * stop writes 1 and suspend writes 3. End-of-media events go back to SoundManager.restartSound.
 */
package unnamed;

import game.HG;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class JSR135Sound implements MenuListener2, PlayerListener {

   // 11 ints per sound: [0] state, [1] flags, [2] media type, [7] volume option, [9] load policy
   private static int[] soundData = null;
   private static Player[] players = null;


   /**
    * soundData must already be filled by SoundManager, since the player array gets one slot per
    * 11-int record.
    */
   public JSR135Sound() {
      soundData = SoundManager.soundData;
      players = new Player[soundData.length / 11];
   }

   /**
    * Only sounds in state 0 are stopped. The 3 is written after the stop call, so it is the value
    * left behind, and resumeSuspended replays exactly those sounds.
    */
   public void suspend() {
      for(int index = 0; index < SoundManager.soundCount; ++index) {
         if(soundData[index * 11 + 0] == 0) {
            SoundManager.stop(index);
            soundData[index * 11 + 0] = 3;
         }
      }

   }

   public void resumeSuspended() {
      for(int index = 0; index < SoundManager.soundCount; ++index) {
         if(soundData[index * 11 + 0] == 3) {
            SoundManager.play(index);
         }
      }

   }

   /**
    * A sound without a player is skipped silently, so prefetch(index) must have run first.
    * Failures are logged, not thrown, and slot 0 becomes 0 only once start returns.
    */
   public void play(int index) {
      try {
         Player player = players[index];
         int state = 0;
         if(player != null) {
            state = player.getState();
         }

         if(player == null) {
            return;
         }

         if(state != Player.PREFETCHED && state != Player.CLOSED) {
            player.prefetch();
         }

         int base = index * 11;
         int level = 0;
         // Slot 7 names the option that holds the volume level, and -1 leaves the volume
         // unchanged. With flags 32 and 16 both set, the louder of options 4 and 5 wins, e.g. 60
         // and 80 give 80.
         if(soundData[base + 7] != -1) {
            if((soundData[base + 1] & 32) != 0 && (soundData[base + 1] & 16) != 0) {
               level = Math.max(HG.getOption(4), HG.getOption(5));
            } else {
               level = HG.getOption(soundData[base + 7]);
            }

            ((VolumeControl)player.getControl("VolumeControl")).setLevel(level);
         }

         player.start();
         soundData[index * 11 + 0] = 0;
      } catch (Throwable e) {
         HG.logDebug(new StringBuffer().append(e).append(" JSR135Sound.play(").append(index).append(")").toString());
         e.printStackTrace(); 
      }

   }

   /**
    * Slot 0 becomes 1 even when there is no player. A player that is already closed is dropped
    * from the array so that prefetch can rebuild it.
    */
   public void stop(int index) {
      try {
         int base = index * 11;
         Player player = players[index];
         if (player != null && player.getState() == Player.CLOSED) players[index] = null;
         soundData[base + 0] = 1;
         if(player != null && player.getState() != Player.CLOSED) {
            if(player.getState() == Player.STARTED) {
               player.stop();
            }

            // Without flag 2 the player is released: its listener is removed, deallocate takes a
            // prefetched player back to REALIZED so the close check below catches it, and the slot
            // is cleared so the next play needs a new prefetch. With flag 2 the stopped player
            // stays loaded.
            if((soundData[base + 1] & 2) == 0) {
               try {
                  player.removePlayerListener(this);
                  if(player.getState() == Player.PREFETCHED) {
                     player.deallocate();
                  }

                  if(player.getState() == Player.REALIZED || player.getState() == Player.UNREALIZED) {
                     player.close();
                  }

                  players[index] = null;
               } catch (Throwable e) {
                  HG.logError(e,new StringBuffer("JSR135Sound.stop(").append(index).append(")#close").toString());
               }

            }
         }
      } catch (Throwable e) {
         HG.logError(e,new StringBuffer("JSR135Sound.stop(").append(index).append(")").toString());
      }

   }

   public void prefetch(int index) {
      try {
         int base = index * 11;
         int flags = soundData[base + 1];
         // Sounds that already have a player, and records whose flags are -1, are skipped.
         if(players[index] == null && flags != -1) {
            String mimeType = null;
            // Codes 3, 5 and unknown values leave the content type null.
            switch(soundData[base + 2]) {
            case 1:
               mimeType = "audio/midi";
               break;
            case 2:
               mimeType = "audio/amr";
               break;
            case 3:
            case 5:
            default:
               break;
            case 4:
               mimeType = "audio/mmf";
               break;
            case 6:
               mimeType = "audio/x-wav";
               break;
            case 7:
               mimeType = "audio/mpeg";
            }

            InputStream in = SoundManager.openSoundFile(index);
            try {
               players[index] = Manager.createPlayer(in, mimeType);
            } catch (Throwable e) {
               if (in != null) in.close();
               throw e;
            }
            Player player = players[index];
            if(player != null) {
               try {
                  // A failed prefetch is ignored because the player is kept and play prefetches it
                  // again before starting.
                  player.prefetch();
               } catch (Throwable e) {
               }

               player.addPlayerListener(this);
            }
         }
      } catch (Throwable e) {
         HG.logDebug(new StringBuffer().append(e).append("JSR135Sound.prefetch(").append(index).append(")").toString());
         e.printStackTrace(); 
      }

   }

   /**
    * Finds the sound that owns the player by identity. Events from unknown players, and every
    * event other than endOfMedia, are ignored.
    */
   public void playerUpdate(Player player, String event, Object eventData) {
      try {
         int found = -1;

         int index;
         for(index = 0; index < SoundManager.soundCount; ++index) {
            if(players[index] == player) {
               found = index;
               break;
            }
         }

         if(found != -1) {
            if(event.equals("endOfMedia")) {
               SoundManager.restartSound(found);
            }
         }
      } catch (Throwable e) {
         HG.logError(e, new StringBuffer("JSR135Sound.playerUpdate(?, ").append(event).append(", ").append(eventData).append(")").toString());
      }

   }

   /**
    * For option 4, if a sound with flag 8 is playing, only that sound's volume is refreshed from
    * its own slot-7 option and nothing new starts. Otherwise, and for every other option, the
    * given sound is played.
    */
   public void onVolumeChanged(int option, int sound) {
      int found = -1;
      if(option == 4) {
         int index;
         for(index = 0; index < players.length; ++index) {
            if(soundData[index * 11 + 0] == 0 && (soundData[index * 11 + 1] & 8) != 0) {
               found = index;
               break;
            }
         }

         if(found != -1) {
            index = found * 11;
            if(soundData[index + 7] != -1) {
               ((VolumeControl)players[found].getControl("VolumeControl")).setLevel(HG.getOption(soundData[index + 7]));
            }

            return;
         }

         SoundManager.play(sound);
      } else {
         SoundManager.play(sound);
      }

   }

   /**
    * Slot 9 is the load policy: 0 closes and drops the player, 1 prefetches it when absent, and
    * any other value leaves the player as it is.
    */
   public void loadSounds() {
      for(int index = 0; index < players.length; ++index) {
         int base = index * 11;
         if(soundData[base + 9] == 0) {
            if(players[index] != null) {
               players[index].close();
            }

            players[index] = null;
         } else {
            if(soundData[base + 9] == 1 && players[index] == null) {
               this.prefetch(index);
            }
         }
      }

   }

   /**
    * Does nothing while option 4 is 0 or less. Otherwise it refreshes the volume of the first
    * playing flag-8 sound and then plays SoundManager's current group, whether or not such a sound
    * was found.
    */
   public void resumeMusic() {
      if(HG.getOption(4) > 0) {
         int found = -1;

         int index;
         for(index = 0; index < players.length; ++index) {
            if(soundData[index * 11 + 0] == 0 && (soundData[index * 11 + 1] & 8) != 0) {
               found = index;
               break;
            }
         }

         if(found != -1) {
            index = found * 11;
            if(soundData[index + 7] != -1) {
               ((VolumeControl)players[found].getControl("VolumeControl")).setLevel(HG.getOption(soundData[index + 7]));
            }
         }

         SoundManager.playGroup(SoundManager.getCurrentGroup());
      }

   }


}
