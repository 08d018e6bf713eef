package com.pellevex.usbmobilemonitor.controls;

import android.view.View;

/**
 * Mechanism to toggle on/off state when user clicks on the button.
 */
class ToggleClickListener implements View.OnClickListener {
    final OnOffImageButton button;

    ToggleClickListener(OnOffImageButton b) {
        button = b;
    }

    @Override
    public void onClick(View v) {
        // Toggles only while locked is true. Otherwise the click changes nothing.
        if (!button.locked)
            return;
        button.setIsOn(!button.isOn);
    }
}
