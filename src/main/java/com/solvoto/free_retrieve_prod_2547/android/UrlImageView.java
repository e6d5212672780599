/*
 * A layout-inflatable ImageView whose setImageURL passes the address, as a string, to
 * UrlImageViewHelper, which fills this view in the background.
 */
package com.solvoto.free_retrieve_prod_2547.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.net.URL;

/**
 * An ImageView, usable from a layout, that shows an image loaded over HTTP in the background.
 */
public class UrlImageView extends ImageView {

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageURL(URL url) {
        // A null url throws NullPointerException here, before any load starts.
        UrlImageViewHelper.setUrlDrawable(this, url.toString());
    }
}
