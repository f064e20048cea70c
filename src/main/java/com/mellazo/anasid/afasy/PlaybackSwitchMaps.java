/*
 * Lookup tables that give each enum constant's ordinal a 1-based case number, used for switching
 * over PlayOrder, PlaylistStatus, PlayerState and RepeatMode; for example,
 * PLAYER_STATE[PlayerState.Playing.ordinal()] is 3. Slots for constants not listed stay 0. Each
 * assignment catches NoSuchFieldError, so a constant missing from its enum at run time leaves its
 * slot at 0 instead of failing class initialization.
 */
package com.mellazo.anasid.afasy;

final class PlaybackSwitchMaps {
   /**
    * Each table is sized to its enum's constant count, so every ordinal has a slot.
    */
   static final int[] PLAY_ORDER = new int[PlayOrder
      .values().length];
   static final int[] PLAYLIST_STATUS;
   static final int[] PLAYER_STATE;
   static final int[] REPEAT_MODE;

   static {
      try {
         PLAY_ORDER[PlayOrder.SEQUENTIAL
            .ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         PLAY_ORDER[PlayOrder.SHUFFLE
            .ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      PLAYLIST_STATUS = new int[PlaylistStatus
         .values().length];

      try {
         PLAYLIST_STATUS[PlaylistStatus.ERROR_SAVING
            .ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         PLAYLIST_STATUS[PlaylistStatus.ERROR_LOADING
            .ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         PLAYLIST_STATUS[PlaylistStatus.ERROR_EXPANDING
            .ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

      PLAYER_STATE = new int[PlayerState
         .values().length];

      try {
         PLAYER_STATE[PlayerState.Preparing
            .ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         PLAYER_STATE[PlayerState.Stopped
            .ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         PLAYER_STATE[PlayerState.Playing
            .ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         PLAYER_STATE[PlayerState.Paused
            .ordinal()] = 4;
      } catch (NoSuchFieldError ignored) {
      }

      REPEAT_MODE = new int[RepeatMode
         .values().length];

      try {
         REPEAT_MODE[RepeatMode.OFF
            .ordinal()] = 1;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         REPEAT_MODE[RepeatMode.ONE_TRACK
            .ordinal()] = 2;
      } catch (NoSuchFieldError ignored) {
      }

      try {
         REPEAT_MODE[RepeatMode.ALL_TRACKS
            .ordinal()] = 3;
      } catch (NoSuchFieldError ignored) {
      }
   }
}
