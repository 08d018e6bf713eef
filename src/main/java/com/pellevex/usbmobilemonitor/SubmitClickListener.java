/*
 * OK button handler. It builds the result intent from the settings screen and finishes with
 * RESULT_OK. Quality comes from the field that the seek bar keeps current, while the image format
 * and touch mode are read from the radio buttons at click time and also stored back into the
 * activity.
 */
package com.pellevex.usbmobilemonitor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

class SubmitClickListener implements View.OnClickListener {
    final SettingActivity settingActivity;

    SubmitClickListener(SettingActivity settingActivity) {
        this.settingActivity = settingActivity;
    }

    @Override
    public void onClick(View v) {
        Intent returnIntent = new Intent();
        // Width and height are added only when the user changed the resolution. The label is split
        // at "x", so "1280x720" gives 1280 and 720.
        if (settingActivity.checkedResolutionButton != null) {
            String strResolution = settingActivity.checkedResolutionButton.getText().toString();
            String[] splitResult = strResolution.split("x");
            int iWidth = Integer.parseInt(splitResult[0]);
            int iHeight = Integer.parseInt(splitResult[1]);

            returnIntent.putExtra("width", iWidth);
            returnIntent.putExtra("height", iHeight);
        }

        returnIntent.putExtra("gJpegQuality", settingActivity.jpegQuality);
        // A checked PNG button gives 1 and anything else gives 0, the same encoding
        // SettingActivity reads.
        settingActivity.pngFormat = ((RadioButton) settingActivity.findViewById(R.id.radioButtonPNGCompression)).isChecked() ? 1 : 0;
        returnIntent.putExtra("pngFormat", settingActivity.pngFormat);
        settingActivity.sendGestureEvents = ((RadioButton) settingActivity.findViewById(R.id.radioButtonMultiTouch)).isChecked();
        returnIntent.putExtra("sendGestureEvents", settingActivity.sendGestureEvents);
        settingActivity.setResult(Activity.RESULT_OK, returnIntent);
        settingActivity.finish();
    }
}
