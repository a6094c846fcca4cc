/*
 * A ShakeDetector listener whose onShake does nothing; ShakePreferenceFragment installs it on the
 * detector it registers while the sensitivity dialog is open.
 */
package com.prilavio.toolrecordercallcore.preferences;

import com.prilavio.toolrecordercallcore.ShakeDetector;

class EmptyShakeListener implements ShakeDetector.ShakeListener {
    final ShakePreferenceFragment fragment;

    EmptyShakeListener(ShakePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onShake() {
    }

}
