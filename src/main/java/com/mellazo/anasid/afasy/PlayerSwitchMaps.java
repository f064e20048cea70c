/*
 * Holds tables that map each value of four enums, by ordinal, to a fixed case number starting at
 * 1, for switch statements in Audio38531. Each array is sized to its enum's value count, so a
 * value not listed stays 0 and matches no case. Every store is wrapped in a NoSuchFieldError
 * catch, so a constant missing when this class loads leaves its slot at 0 instead of failing class
 * initialization.
 */
package com.mellazo.anasid.afasy;

/**
 * Ordinal lookup tables for switches over the player enums of Audio38531.
 */
final class PlayerSwitchMaps 
{
    /**
     * SHUFFLE's slot holds 2 whatever its ordinal is, so reordering PlayOrder does not change the
     * case numbers.
     */
    static final int[] PLAY_ORDER = new int[PlayOrder.values().length];
    static final int[] PLAYLIST_STATUS;
    static final int[] PLAYER_STATE;
    static final int[] REPEAT_MODE;

    static {
        try {
            PLAY_ORDER[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAY_ORDER[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        PLAYLIST_STATUS = new int[PlaylistStatus.values().length];
        try {
            PLAYLIST_STATUS[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYLIST_STATUS[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYLIST_STATUS[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        PLAYER_STATE = new int[PlayerState.values().length];
        try {
            PLAYER_STATE[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        REPEAT_MODE = new int[RepeatMode.values().length];
        try {
            REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
