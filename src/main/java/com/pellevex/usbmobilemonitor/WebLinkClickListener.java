/*
 * Starts an ACTION_VIEW intent for one fixed address from the about activity. AboutAdClickListener
 * reuses it, so the about screen's image and its link open the same page.
 */
package com.pellevex.usbmobilemonitor;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the vendor web site in a browser when clicked.
 */
class WebLinkClickListener implements View.OnClickListener {
    final AboutActivity aboutActivity;

    WebLinkClickListener(AboutActivity aboutActivity) {
        this.aboutActivity = aboutActivity;
    }

    @Override
    public void onClick(View v) {
        aboutActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.monitorvendor.example/")));
    }
}
