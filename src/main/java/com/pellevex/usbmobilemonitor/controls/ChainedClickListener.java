/*
 * Runs two click listeners in order, first then second, skipping either one when it is null, so
 * OnOffImageButton can stack listeners.
 */
package com.pellevex.usbmobilemonitor.controls;

import android.view.View;

/**
 * Mechanism to combine multiple on click listeners.
 */
class ChainedClickListener implements View.OnClickListener {
    private final View.OnClickListener first;
    private final View.OnClickListener second;

    final OnOffImageButton button;

    ChainedClickListener(OnOffImageButton b, View.OnClickListener l1, View.OnClickListener l2) {
        button = b;
        first = l1;
        second = l2;
    }

    @Override
    public void onClick(View v) {
        // first is null for the innermost link, which is built before any listener exists.
        if (first != null) {
            first.onClick(v);
        }
        if (second != null) {
            second.onClick(v);
        }
    }
}
