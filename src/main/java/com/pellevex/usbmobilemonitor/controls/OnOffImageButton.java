/*
 * Toggle image button that swaps between the on_src and off_src drawables read from its styled
 * attributes. The constructor installs a ToggleClickListener, which flips isOn only while locked
 * is true. Every later setOnClickListener call wraps the existing chain in a ChainedClickListener,
 * so the toggle runs before any listener the app adds. In the layout editor the button only shows
 * a gray background and skips listeners and attributes.
 */
package com.pellevex.usbmobilemonitor.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellevex.usbmobilemonitor.R;

/**
 * On/Off toggle button.
 */
public class OnOffImageButton extends ImageView {
    private View.OnClickListener clickListener = null;
    /**
     * Package-private so that ToggleClickListener reads and flips these fields directly.
     */
    boolean isOn = false;
    boolean locked = true;

    private Drawable onDrawable;
    private Drawable offDrawable;

    /**
     * Constructors.
     */
    public OnOffImageButton(Context context) {
        this(context, null);
    }

    public OnOffImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnOffImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (isInEditMode()) {
            setBackgroundColor(Color.GRAY);
            TextView tv = new TextView(context);
            tv.setTextColor(Color.BLACK);
            tv.setTextSize(16);

            String tokens[] = getClass().getName().split("\\.");
            tv.setText(tokens[tokens.length - 1]);
        } else {
            setOnClickListener(new ToggleClickListener(this));
            try {

                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OnOffImageButton);
                // If reading fails, both stay null and the image never changes.
                onDrawable = a.getDrawable(R.styleable.OnOffImageButton_on_src);
                offDrawable = a.getDrawable(R.styleable.OnOffImageButton_off_src);
                a.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Shows the off drawable from the start when both drawables were read.
            setIsOn(false);
        }
    }

    /**
     * Get/Set whether button is locked.
     */
    public boolean getIsLocked() {
        return locked;
    }
    public void setLocked(boolean value) {
        locked = value;
    }

    /**
     * Get/Set whether button is on.
     */
    public boolean getIsOn() {
        return isOn;
    }
    public void setIsOn(boolean isOn) {
        this.isOn = isOn;
        // Both drawables must be present; otherwise only the flag changes.
        if (onDrawable != null && offDrawable != null)
            setImageDrawable(isOn ? onDrawable : offDrawable);
    }

    /**
     * Adds a click listener; previously set listeners still run first.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Each call nests the previous chain as first, e.g. after setOnClickListener(A) the order
        // is toggle, then A; passing null adds a link that runs nothing.
        this.clickListener = new ChainedClickListener(this, this.clickListener, listener);
        super.setOnClickListener(this.clickListener);
    }

}
