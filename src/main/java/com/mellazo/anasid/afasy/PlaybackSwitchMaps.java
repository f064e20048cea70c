package com.mellazo.anasid.afasy;

/**
 * Maps enum ordinals to the case numbers starting at 1 used by switch statements. Entries left at
 * 0 match no case.
 */
final class PlaybackSwitchMaps {
   static final int[] $SwitchMap$com$mellazo$anasid$afasy$ShuffleMode = new int[PlayOrder
      .values().length];
   static final int[] $SwitchMap$com$mellazo$anasid$afasy$PlaylistStatus;
   static final int[] $SwitchMap$com$mellazo$anasid$afasy$PlayerState;
   static final int[] $SwitchMap$com$mellazo$anasid$afasy$RepeatMode;

   static {
      // Each entry sits in its own try, so a constant missing at run time skips only that entry
      // and not the whole map.
      try {
         $SwitchMap$com$mellazo$anasid$afasy$ShuffleMode[PlayOrder.SEQUENTIAL
            .ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         $SwitchMap$com$mellazo$anasid$afasy$ShuffleMode[PlayOrder.SHUFFLE
            .ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      $SwitchMap$com$mellazo$anasid$afasy$PlaylistStatus = new int[PlaylistStatus
         .values().length];

      try {
         $SwitchMap$com$mellazo$anasid$afasy$PlaylistStatus[PlaylistStatus.ERROR_SAVING
            .ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         $SwitchMap$com$mellazo$anasid$afasy$PlaylistStatus[PlaylistStatus.ERROR_LOADING
            .ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         $SwitchMap$com$mellazo$anasid$afasy$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING
            .ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

      $SwitchMap$com$mellazo$anasid$afasy$PlayerState = new int[PlayerState
         .values().length];

      try {
         $SwitchMap$com$mellazo$anasid$afasy$PlayerState[PlayerState.Preparing
            .ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         $SwitchMap$com$mellazo$anasid$afasy$PlayerState[PlayerState.Stopped
            .ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         $SwitchMap$com$mellazo$anasid$afasy$PlayerState[PlayerState.Playing
            .ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         $SwitchMap$com$mellazo$anasid$afasy$PlayerState[PlayerState.Paused
            .ordinal()] = 4;
      } catch (NoSuchFieldError ignored) {
      }

      $SwitchMap$com$mellazo$anasid$afasy$RepeatMode = new int[RepeatMode
         .values().length];

      try {
         $SwitchMap$com$mellazo$anasid$afasy$RepeatMode[RepeatMode.OFF
            .ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         $SwitchMap$com$mellazo$anasid$afasy$RepeatMode[RepeatMode.ONE_TRACK
            .ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         $SwitchMap$com$mellazo$anasid$afasy$RepeatMode[RepeatMode.ALL_TRACKS
            .ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }
   }
}
