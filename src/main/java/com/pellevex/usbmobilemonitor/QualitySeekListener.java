/*
 * Seek bar listener for the JPEG quality setting. Each change is stored in the activity's
 * jpegQuality and shown as the label followed by the value.
 */
package com.pellevex.usbmobilemonitor;

import android.widget.SeekBar;
import android.widget.TextView;

class QualitySeekListener implements SeekBar.OnSeekBarChangeListener {
    final SettingActivity settingActivity;
    private final String qualityLabel;

    QualitySeekListener(SettingActivity settingActivity, String qualityLabel) {
        this.settingActivity = settingActivity;
        this.qualityLabel = qualityLabel;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        try {
            // Example: label "Quality" and progress 80 give "Quality: 80". jpegQuality is set
            // before the view lookup, so it still changes if updating the label fails.
            settingActivity.jpegQuality = progress;
            ((TextView) settingActivity.findViewById(R.id.dlg_quality_text)).setText(String.format("%s: %d", qualityLabel, settingActivity.jpegQuality));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
