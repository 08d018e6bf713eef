/*
 * Records the radio button the user checks in the resolution group. SubmitClickListener later
 * parses its text into the returned width and height.
 */
package com.pellevex.usbmobilemonitor;

import android.widget.RadioButton;
import android.widget.RadioGroup;

class ResolutionCheckListener implements RadioGroup.OnCheckedChangeListener {
    final SettingActivity settingActivity;

    ResolutionCheckListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        settingActivity.checkedResolutionButton = (RadioButton) settingActivity.findViewById(checkedId);
    }
}
