/*
 * Scrolls the given ScrollView to the activity's infoScrollY with x fixed at 0, reading the value
 * when run, not at construction.
 */
package com.mellazo.anasid.afasy;

import android.widget.ScrollView;

/**
 * Runnable to scroll info ScrollView for Audio38531 activity.
 */
final class ScrollRunnable implements Runnable {
    final Audio38531 audio;
    final ScrollView scrollView;

    ScrollRunnable(Audio38531 caller, ScrollView view) {
        audio = caller;
        scrollView = view;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.infoScrollY);
    }
}
