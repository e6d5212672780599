/*
 * Request object for LibraryService.getLibrary. Besides the success and failed callbacks from its
 * base, it can carry a Handler that gets the last stored library JSON before the network result
 * arrives.
 */
package com.solvoto.free_retrieve_prod_2547.communication.library;

import android.content.Context;
import android.os.Handler;

import com.solvoto.free_retrieve_prod_2547.communication.AbstractRequestWithCallback;

public class GetLibraryRequest extends AbstractRequestWithCallback<GetLibraryRequest> {

    /**
     * Optional. When null, getLibrary skips the stored-result check and only the network task
     * posts a result.
     */
    private Handler loadFromCacheCallback;

    public GetLibraryRequest(Context context) {
        super(context);
    }

    public Handler getLoadFromCacheCallback() {
        return loadFromCacheCallback;
    }

    public GetLibraryRequest withLoadFromCacheCallback(Handler loadFromCacheCallback) {
        this.loadFromCacheCallback = loadFromCacheCallback;
        return this;
    }

}
