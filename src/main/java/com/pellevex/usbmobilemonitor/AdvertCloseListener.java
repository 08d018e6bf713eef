/*
 * Click handler that closes the advert screen by calling finish on the activity passed to its
 * constructor.
 */
package com.pellevex.usbmobilemonitor;

import android.view.View;

class AdvertCloseListener implements View.OnClickListener {
    final AdvertActivity advertActivity;

    AdvertCloseListener(AdvertActivity advertActivity) {
        this.advertActivity = advertActivity;
    }

    @Override
    public void onClick(View v) {
        advertActivity.finish();
    }
}
