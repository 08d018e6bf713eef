/*
 * A click runs the inherited onClick, so it opens the advert activity's current adUrl.
 */
package com.pellevex.usbmobilemonitor;

/**
 * Advert image 2 opens the advert's URL, as the web link does.
 */
class AdView2ClickListener extends AdvertWebLinkListener {
    AdView2ClickListener(AdvertActivity advertActivity) {
        super(advertActivity);
    }
}
