/*
 * Settings screen. onCreate reads the caller's extras (resolution labels, current index, JPEG
 * quality, image format and touch mode), fills and checks the controls, and attaches the
 * listeners. The touch-mode and image-mode choices are enabled only when a parsed config says
 * licensed. The listeners keep the fields below current as the user edits, and the submit or
 * cancel handler finishes the screen with a result.
 */
package com.pellevex.usbmobilemonitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class SettingActivity extends Activity {
    /**
     * Stays null until the user picks a resolution, because the initial check runs before the
     * listener is attached. While it is null, the result carries no width or height.
     */
    RadioButton checkedResolutionButton;
    /**
     * The default of 75 is replaced in onCreate by the caller's value, or by -100 when that extra
     * is missing.
     */
    int jpegQuality = 75;
    /**
     * 0 selects JPEG and 1 selects PNG, matching the two compression radio buttons.
     */
    int pngFormat = 0;
    boolean sendGestureEvents;

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle("Settings");

        CharSequence[] resolutions = (CharSequence[]) getIntent().getExtras().get("mResolutions");
        // Any extra whose toString is an integer works. A missing key gives -100, which means no
        // preselection, and a non-numeric value throws NumberFormatException.
        int iIndex = Integer.valueOf(getIntent().getExtras().get("currentResolutionIndex") != null ? getIntent().getExtras().get("currentResolutionIndex").toString() : "-100");
        jpegQuality = Integer.valueOf(getIntent().getExtras().get("gJpegQuality") != null ?getIntent().getExtras().get("gJpegQuality").toString() : "-100");
        // Bundle.getInt gives 0 for a missing key, so JPEG is then checked. getBoolean below gives
        // false for a missing key, which checks mouse simulation.
        pngFormat = getIntent().getExtras().getInt("pngFormat");
        sendGestureEvents = getIntent().getExtras().getBoolean("sendGestureEvents");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_screen);

        // Only the first two resolutions are shown, so the array must hold at least two items.
        RadioButton btn = (RadioButton) this.findViewById(R.id.firstResolution);
        btn.setText(resolutions[0]);

        btn = (RadioButton) this.findViewById(R.id.secondResolution);
        btn.setText(resolutions[1]);
        // With -100 neither resolution button is checked.
        if (iIndex != -100) {

            RadioGroup rGroup = (RadioGroup) this.findViewById(R.id.radioResolution);
            // iIndex is 0-based: 0 checks the first child and 1 the second. This runs before the
            // listener is attached, so checkedResolutionButton stays null unless the user changes
            // the choice.
            RadioButton rButton = (RadioButton) rGroup.getChildAt(iIndex);
            rButton.setChecked(true);
        }
        ((RadioButton) this.findViewById(R.id.radioButtonMouseSimulation)).setChecked(!sendGestureEvents);
        ((RadioButton) this.findViewById(R.id.radioButtonMultiTouch)).setChecked(sendGestureEvents);

        ((RadioButton) this.findViewById(R.id.radioButtonJPegCompression)).setChecked(pngFormat == 0);
        ((RadioButton) this.findViewById(R.id.radioButtonPNGCompression)).setChecked(pngFormat == 1);

        // A null monitorConfig means no config packet has been parsed yet, so these choices are
        // disabled and the demo labels are shown.
        if (MainActivity.monitorConfig != null && MainActivity.monitorConfig.licensed) {
            findViewById(R.id.radioButtonMouseSimulation).setEnabled(true);
            findViewById(R.id.radioButtonMultiTouch).setEnabled(true);
            ((TextView) findViewById(R.id.textView2)).setText(R.string.touch_mode);
            findViewById(R.id.radioButtonJPegCompression).setEnabled(true);
            findViewById(R.id.radioButtonPNGCompression).setEnabled(true);
            ((TextView) findViewById(R.id.textView3)).setText(R.string.image_mode);

        } else {
            findViewById(R.id.radioButtonMouseSimulation).setEnabled(false);
            findViewById(R.id.radioButtonMultiTouch).setEnabled(false);
            ((TextView) findViewById(R.id.textView2)).setText(R.string.touch_mode_demo);
            findViewById(R.id.radioButtonJPegCompression).setEnabled(false);
            findViewById(R.id.radioButtonPNGCompression).setEnabled(false);
            ((TextView) findViewById(R.id.textView3)).setText(R.string.image_mode_demo);

        }

        // The listener is attached only after the preselection above, so it records only the
        // user's own changes.
        RadioGroup rGroup = (RadioGroup) this.findViewById(R.id.radioResolution);
        rGroup.setOnCheckedChangeListener(new ResolutionCheckListener(this));

        Button okButton = (Button) this.findViewById(R.id.ok_Submit);
        okButton.setOnClickListener(new SubmitClickListener(this));

        Button cancelButton = (Button) this.findViewById(R.id.ok_Cancel);
        cancelButton.setOnClickListener(new CancelClickListener(this));

        // The label prefix is the layout text up to the first colon, so "Quality: 0" gives
        // "Quality". QualitySeekListener reuses it.
        String qualityFormat = ((TextView) this.findViewById(R.id.dlg_quality_text)).getText().toString().split(":")[0];
        ((TextView) this.findViewById(R.id.dlg_quality_text)).setText(String.format("%s: %d", qualityFormat, jpegQuality));
        ((SeekBar) this.findViewById(R.id.dlg_quality_seek)).setMax(100);
        ((SeekBar) this.findViewById(R.id.dlg_quality_seek)).setProgress(jpegQuality);

        ((SeekBar) this.findViewById(R.id.dlg_quality_seek))
                .setOnSeekBarChangeListener(new QualitySeekListener(this, qualityFormat));

    }
}
