/*
 * A plain About screen that shows its layout and wires three views to listener objects: one closes
 * the screen, one follows a web link and one reacts to taps on an ad image.
 */
package com.pellevex.usbmobilemonitor;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

public class AboutActivity  extends Activity
{
    /**
     * Back only finishes this screen, returning to whatever started it.
     */
    @Override
    public void onBackPressed(){
        finish();
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) 
    { 
        this.setTitle ("About");
    	
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.about); 
  
        // The view with id skipAd serves here as the close control; the same variable is then
        // reused for the link view.
        TextView about = (TextView) findViewById(R.id.skipAd);
        about.setOnClickListener (new AboutCloseListener (this));

		about = (TextView) findViewById(R.id.webLink);
        about.setOnClickListener (new WebLinkClickListener (this));
        
        ImageView adView = (ImageView) findViewById (R.id.adView);
        adView.setOnClickListener (new AboutAdClickListener (this));
    } 
}
