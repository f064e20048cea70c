/*
 * Scrolls the given ScrollView to Audio38392's saved trackInfoScrollY, read at run time rather
 * than when the task is constructed.
 */
package com.mellazo.anasid.afasy;

import android.widget.ScrollView;

final class ScrollToPositionAlt implements Runnable {
    final ScrollView scrollView;
    final Audio38392 audio;

    ScrollToPositionAlt(Audio38392 caller, ScrollView scroll) {
        audio = caller;
        scrollView = scroll;
    }

    @Override
    public void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
