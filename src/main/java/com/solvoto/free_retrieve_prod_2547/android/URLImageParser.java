/*
 * Gives Html an empty placeholder drawable for each image source and fills it in once the bitmap
 * arrives. getDrawable returns a LevelListDrawable at once. The load callback then adds the bitmap
 * to it as a level, sizes the drawable to the bitmap, selects that level and sets the container's
 * text again so the span is measured anew. One parser holds the same container and context for
 * every image of a text.
 */
package com.solvoto.free_retrieve_prod_2547.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

/**
 * Loads the inline images of HTML text over HTTP. The drawable handed to Html is empty until its
 * image arrives; then it takes the image's size and the TextView is laid out again to show it.
 */
public class URLImageParser implements Html.ImageGetter {

    /**
     * The level the loaded bitmap is stored under and selected with. A new LevelListDrawable sits
     * at level 0, which has no drawable here, so it draws nothing until setLevel(LOADED).
     */
    private static final int LOADED = 1;

    private final TextView container;
    private final Context context;

    public URLImageParser(TextView container, Context context) {
        this.container = container;
        this.context = context;
    }

    @Override
    public Drawable getDrawable(String source) {
        final LevelListDrawable drawable = new LevelListDrawable();
        // Zero bounds make the image span take no room while it loads; a source that never loads
        // stays at this size.
        drawable.setBounds(0, 0, 0, 0);
        UrlImageViewHelper.loadUrlDrawable(context, source, new UrlImageViewCallback() {
            @Override
            public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                // A failed load leaves the placeholder empty and zero-sized.
                if (loadedBitmap == null) {
                    return;
                }
                BitmapDrawable image = new BitmapDrawable(context.getResources(), loadedBitmap);
                drawable.addLevel(LOADED, LOADED, image);
                // ImageSpan measures from the drawable's bounds, so they must follow the bitmap: a
                // 40 by 30 pixel image gives 0, 0, 40, 30.
                drawable.setBounds(0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight());
                drawable.setLevel(LOADED);
                // Setting the same text again makes the TextView lay its spans out anew, so the
                // line grows to the image's height.
                container.setText(container.getText());
            }
        });
        return drawable;
    }
}
