/*
 * On connecting to the playback service, stores the service, marks it bound and refreshes the
 * playback display, starting the time blink when paused. It then reconciles playlists: a missing
 * or empty service playlist receives the activity's, while an equal one replaces the activity's
 * copy. A different non-empty service playlist is left alone. A pending sync starts track 0, and
 * finishServiceSetup runs in every case.
 */
package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection5 implements ServiceConnection {

   final Audio38532 mAudio;

   PlayerServiceConnection5(final Audio38532 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public void onServiceConnected(final ComponentName name,
         final IBinder service) {
      mAudio.audioService = (AudioService) ((ServiceBinder) service).getService();
      mAudio.serviceBound = true;
      mAudio.updatePlaybackState();

      if (mAudio.audioService.getState() == PlayerState.Paused) {
         Audio38532.startTimeBlink(mAudio);
      }

      if (mAudio.playlist != null && mAudio.audioService != null) {
         final Playlist oldPlaylist = mAudio.audioService.getPlaylist();

         if (oldPlaylist == null || oldPlaylist.size() == 0) {
            mAudio.audioService.setPlaylist(mAudio.playlist);
            mAudio.audioService.refresh();
            mAudio.audioService.setContinuePlayback(Audio38532.shouldContinuePlayback());
         } else if (mAudio.playlist.isSameAs(oldPlaylist)) {
            // Adopting the service's instance makes the activity and its list adapter show the
            // same object the service plays from.
            mAudio.playlist = oldPlaylist;
            mAudio.audioService.refresh();
            mAudio.audioService.setContinuePlayback(Audio38532.shouldContinuePlayback());
            PlaylistAdapter adapter = (PlaylistAdapter) mAudio
               .getListAdapter();

            if (adapter != null) {
               adapter.setPlaylist(oldPlaylist);
            }
         }

         // pendingSync is checked only when the activity has a playlist; otherwise it stays set.
         if (mAudio.pendingSync) {
            mAudio.playTrack(0);
            mAudio.pendingSync = false;
         }
      }
      Audio38532.finishServiceSetup(mAudio);
   }

   @Override
   public void onServiceDisconnected(final ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference.
      mAudio.serviceBound = false;
   }
}
