/*
 * Starts an ACTION_VIEW intent from the advert activity for its adUrl, read at click time rather
 * than at construction, so the three advert image listeners all follow the current value.
 */
package com.pellevex.usbmobilemonitor;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the URL of the advert shown in a browser when clicked.
 */
class AdvertWebLinkListener implements View.OnClickListener {
    final AdvertActivity advertActivity;

    AdvertWebLinkListener(AdvertActivity advertActivity) {
        this.advertActivity = advertActivity;
    }

    @Override
    public void onClick(View v) {
        advertActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(advertActivity.adUrl)));
    }
}
