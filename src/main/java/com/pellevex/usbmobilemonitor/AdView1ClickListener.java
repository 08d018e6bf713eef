/*
 * A click runs the inherited onClick, so it opens the activity's current adUrl.
 */
package com.pellevex.usbmobilemonitor;

/**
 * Advert image 1 opens the advert's URL, as the web link does.
 */
class AdView1ClickListener extends AdvertWebLinkListener {
    AdView1ClickListener(AdvertActivity advertActivity) {
        super(advertActivity);
    }
}
