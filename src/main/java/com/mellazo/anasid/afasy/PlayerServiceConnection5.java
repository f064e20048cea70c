package com.mellazo.anasid.afasy;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the audio service, then adopts or hands over the playlist and applies any pending sync.
 */
final class PlayerServiceConnection5 implements ServiceConnection {

   final Audio38534 mAudio;

   PlayerServiceConnection5(final Audio38534 audio) {
      super();
      mAudio = audio;
   }

   @Override
   public void onServiceConnected(final ComponentName name,
         final IBinder service) {
      mAudio.audioService = (AudioService) ((ServiceBinder) service).getService();
      mAudio.serviceBound = true;
      mAudio.updatePlaybackState();
      Audio38534.resetProgressUpdate();

      if (mAudio.audioService.getState() == PlayerState.Paused) {
         Audio38534.showPausedState(mAudio);
      }

      if (mAudio.playlist != null && mAudio.audioService != null) {
         final Playlist oldPlaylist = mAudio.audioService.getPlaylist();

         // A service with no playlist, or an empty one, takes this screen's playlist.
         if (oldPlaylist == null || oldPlaylist.getCount() == 0) {
            mAudio.audioService.setPlaylist(mAudio.playlist);
            mAudio.audioService.refreshQueue();
            mAudio.audioService.setPlayOrder(Audio38534.getPlayOrder());
         } else if (mAudio.playlist.hasSameContent(oldPlaylist)) {
            mAudio.playlist = oldPlaylist;
            mAudio.audioService.refreshQueue();
            mAudio.audioService.setPlayOrder(Audio38534.getPlayOrder());
            Audio38534.getPlayOrder();
            PlaylistAdapter PlaylistAdapter = (PlaylistAdapter) mAudio
               .getListAdapter();

            if (PlaylistAdapter != null) {
               PlaylistAdapter.setPlaylist(oldPlaylist);
            }
         }

         Audio38534.getPlayOrder();

         // Pending refresh and sync are applied only once a service and a playlist are both
         // present.
         if (mAudio.pendingSync) {
            Audio38534.applyPendingRefresh(mAudio);
            Audio38534.applyPendingSync(mAudio);
         }
      }
      Audio38534.onServiceReady(mAudio);
   }

   @Override
   public void onServiceDisconnected(final ComponentName name) {
      mAudio.serviceBound = false;
   }
}
