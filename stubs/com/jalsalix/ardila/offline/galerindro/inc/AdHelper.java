// Stand-in for the app's ad helper, which drives an outside ad service that is not rebuilt here:
// it shows no ad. The screen's ad slot is hidden so it takes no space.
package com.jalsalix.ardila.offline.galerindro.inc;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** No ad is loaded, so there is nothing to resume after a restart. */
    public static void onActivityRestart() {
    }
}
