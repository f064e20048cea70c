/*
 * Decides once per instance whether an activity uses home-as-up, then returns the cached answer
 * whatever later arguments are. Any backActivity other than "none", null included, gives true. For
 * "none", the answer is whether UiHelper finds a parent activity name.
 */
package com.mellazo.anasid.afasy;

import android.app.Activity;

public final class HomeAsUpHelper {
    private boolean homeAsUp;
    private boolean homeAsUpChecked;

    public final boolean shouldUseHomeAsUp(Activity activity, String backActivity) {
        if (!this.homeAsUpChecked) {
            boolean useHomeAsUp;
            new StringBuilder("shouldUseHomeAsUp called from ").append(activity).toString();
            if ("none".equals(backActivity)) {
                useHomeAsUp = UiHelper.getParentActivityName(activity) != null;
            } else {
                useHomeAsUp = true;
            }
            this.homeAsUp = useHomeAsUp;
            this.homeAsUpChecked = true;
        }
        return this.homeAsUp;
    }
}
