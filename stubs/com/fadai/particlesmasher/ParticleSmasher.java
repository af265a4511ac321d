/*
 * Replacement for ParticleSmasher (com.fadai.particlesmasher), which no registry here serves: the
 * smash of a view, here a shake, shrink and fade that takes the view away.
 */
package com.fadai.particlesmasher;

import android.app.Activity;
import android.view.View;

public class ParticleSmasher {
    private final Activity activity;

    public ParticleSmasher(Activity activity) {
        this.activity = activity;
    }

    public SmashAnimator with(View view) {
        return new SmashAnimator(this, view);
    }

    Activity getActivity() {
        return activity;
    }
}
