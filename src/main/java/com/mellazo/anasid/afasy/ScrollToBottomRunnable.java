package com.mellazo.anasid.afasy;

import android.widget.ScrollView;

// Restores the saved vertical scroll position of the track info view.
final class ScrollToBottomRunnable implements Runnable {
    final Audio38390 audio;
    final ScrollView view;

    ScrollToBottomRunnable(Audio38390 audio, ScrollView view) {
        this.audio = audio;
        this.view = view;
    }

    @Override
    public final void run(){
        view.scrollTo(0, audio.trackInfoScrollY);
    }
}
