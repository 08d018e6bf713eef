/*
 * Shows one of three ad images, picked at random, and keeps in adUrl the address that belongs to
 * the picked image. onCreate hides all three images, reveals one and sets adUrl in the same switch
 * branch, so image and address always match. It then attaches listener objects to the close view,
 * the web link and each image. Back finishes the screen.
 */
package com.pellevex.usbmobilemonitor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class AdvertActivity  extends Activity
{
    /**
     * Starts as a general address and is replaced in every branch of the switch in onCreate, so
     * after onCreate it always names the page for the visible image.
     */
    String adUrl = "https://www.monitorvendor.example/";

    @Override
    public void onBackPressed(){
        finish();
    }

    @Override 
    protected void onCreate(Bundle savedInstanceState) 
    { 
        this.setTitle ("Advertisement");
    	
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.advert); 

        // All three images are hidden first so that exactly one becomes visible below; the other
        // two stay GONE and take no layout space.
        ImageView imageView1 = (ImageView) findViewById (R.id.adView1);
        ImageView imageView2 = (ImageView) findViewById (R.id.adView2);
        ImageView imageView3 = (ImageView) findViewById (R.id.adView3);
        imageView1.setVisibility (View.GONE);
        imageView2.setVisibility (View.GONE);
        imageView3.setVisibility (View.GONE);

        Random rand = new Random ();
        // nextInt(3) returns 0, 1 or 2, so each image has an equal chance; for example a draw of 1
        // shows the second image with the server page address. The default label shares case 2 and
        // is never reached.
        switch (rand.nextInt (3))
        {
            case 0:
                imageView1.setVisibility (View.VISIBLE);
                adUrl = "https://www.monitorvendor.example/en/developer/";
                break;

            case 1:
                adUrl = "https://www.monitorvendor.example/en/server/";
                imageView2.setVisibility (View.VISIBLE);
                break;

            case 2:
            default:
                adUrl = "https://www.monitorvendor.example/en/enduser/";
                imageView3.setVisibility (View.VISIBLE);
                break;
        }

        // As on the About screen, the skipAd view acts as the close control.
        TextView link = (TextView) findViewById(R.id.skipAd);
        link.setOnClickListener (new AdvertCloseListener (this));

		link = (TextView) findViewById(R.id.webLink);
        link.setOnClickListener (new AdvertWebLinkListener (this));
           
        // Every image gets its own listener, including the two hidden ones, so whichever is shown
        // responds to taps.
        imageView1.setOnClickListener (new AdView1ClickListener (this));
        imageView2.setOnClickListener (new AdView2ClickListener (this));
        imageView3.setOnClickListener (new AdView3ClickListener (this));
    } 
}
