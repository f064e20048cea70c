/*
 * Scrolls the given ScrollView to the player's trackInfoScrollY, read when run rather than when
 * built, with x fixed at zero.
 */
package com.mellazo.anasid.afasy;

import android.widget.ScrollView;

final class ScrollToLineRunnable implements Runnable {
    final Audio38530 player;
    final ScrollView infoScroll;

    ScrollToLineRunnable(Audio38530 player, ScrollView infoScroll) {
        this.player = player;
        this.infoScroll = infoScroll;
    }

    @Override
    public final void run() {
        this.infoScroll.scrollTo(0, this.player.trackInfoScrollY);
    }
}
