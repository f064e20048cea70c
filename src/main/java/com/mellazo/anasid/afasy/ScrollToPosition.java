/*
 * Scrolls the given ScrollView to the saved trackInfoScrollY, reading the value when it runs
 * rather than when it is constructed.
 */
package com.mellazo.anasid.afasy;

import android.widget.ScrollView;

final class ScrollToPosition implements Runnable {
    final ScrollView scrollView;
    final Audio38391 audio;

    ScrollToPosition(Audio38391 caller, ScrollView scroll) {
        audio = caller;
        scrollView = scroll;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
