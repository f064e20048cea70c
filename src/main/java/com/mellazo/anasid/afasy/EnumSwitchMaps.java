/*
 * Holds four int tables, one each for PlayOrder, PlaylistStatus, PlayerState and RepeatMode. Each
 * table turns a constant's ordinal into a small case number starting at 1, so switch code can
 * branch on numbers that do not depend on declaration order. All tables are filled once, in the
 * static initializer, when the class is first used.
 */
package com.mellazo.anasid.afasy;

/*package*/ final class EnumSwitchMaps
{

  /** Lookup tables mapping enum ordinals to switch case numbers. */
    static final int[] playOrderMap = new int[PlayOrder.values().length];
    /**
     * These are blank finals, each sized to its enum's constant count and assigned exactly once in
     * the static block below.
     */
    static final int[] playlistStatusMap;
    static final int[] playbackStateMap;
    static final int[] repeatModeMap;

    static {
        // Each entry sits in its own try, so a missing enum constant, which raises
        // NoSuchFieldError, leaves only that slot at 0 and lets the rest of the table fill.
        // Example: without SHUFFLE, SEQUENTIAL still maps to 1.
        try {
            playOrderMap[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            playOrderMap[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        // Built after playOrderMap, which is initialized at its declaration.
        playlistStatusMap = new int[PlaylistStatus.values().length];
        try {
            playlistStatusMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            playlistStatusMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            playlistStatusMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        playbackStateMap = new int[PlayerState.values().length];
        try {
            // A slot left at 0 means no case, so any PlayerState constant other than these four
            // maps to 0.
            playbackStateMap[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            playbackStateMap[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            playbackStateMap[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            playbackStateMap[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        repeatModeMap = new int[RepeatMode.values().length];
        try {
            repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
        try {
            repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError noSuchFieldError) {
        }
    }
}
