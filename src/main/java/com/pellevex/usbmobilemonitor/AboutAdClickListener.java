/*
 * Adds no behaviour of its own: a click runs the inherited onClick, which opens the same fixed
 * address.
 */
package com.pellevex.usbmobilemonitor;

/**
 * The about screen's image opens the vendor web site, as its web link does.
 */
class AboutAdClickListener extends WebLinkClickListener {
    AboutAdClickListener(AboutActivity aboutActivity) {
        super(aboutActivity);
    }
}
