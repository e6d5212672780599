/*
 * Carries an int views value, set fluently through withViews, which GuideService.postEvm sends as
 * the "views" URL parameter and echoes in its success bundle.
 */
package com.solvoto.free_retrieve_prod_2547.communication.guide;

import android.content.Context;

import com.solvoto.free_retrieve_prod_2547.communication.AbstractRequestWithCallback;

public class PostEvmRequest extends AbstractRequestWithCallback<PostEvmRequest> {

    private int views;

    public PostEvmRequest(Context ctx) {
        super(ctx);
    }

    public PostEvmRequest withViews(int views) {
        this.views = views;
        return this;
    }

    public int getViews() {
        return this.views;
    }

}
