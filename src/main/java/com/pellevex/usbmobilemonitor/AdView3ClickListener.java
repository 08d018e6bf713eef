/*
 * A click runs the inherited onClick and opens whatever adUrl the activity holds then.
 */
package com.pellevex.usbmobilemonitor;

/**
 * Advert image 3 opens the advert's URL, as the web link does.
 */
class AdView3ClickListener extends AdvertWebLinkListener {
    AdView3ClickListener(AdvertActivity advertActivity) {
        super(advertActivity);
    }
}
