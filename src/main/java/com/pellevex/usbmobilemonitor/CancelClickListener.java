/*
 * Cancel button handler for the settings screen. It sets RESULT_CANCELED with an empty intent and
 * then finishes, so none of the edited values reach the caller; the back key gives the same
 * result.
 */
package com.pellevex.usbmobilemonitor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final SettingActivity settingActivity;

    CancelClickListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        Intent returnIntent = new Intent();
        settingActivity.setResult(Activity.RESULT_CANCELED, returnIntent);
        settingActivity.finish();
    }
}
