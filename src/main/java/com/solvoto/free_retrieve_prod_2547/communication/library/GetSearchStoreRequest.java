/*
 * Fluent parameter holder for LibraryService.getSearchStore. Each with-method sets one field and
 * returns this so calls can chain, and the service reads the getters when it builds the search
 * URL.
 */
package com.solvoto.free_retrieve_prod_2547.communication.library;

import android.content.Context;

import com.solvoto.free_retrieve_prod_2547.communication.AbstractRequestWithCallback;

public class GetSearchStoreRequest extends AbstractRequestWithCallback<GetSearchStoreRequest> {

    private String query, platform;
    /**
     * Left unset, page and pageSize stay 0 and query and platform stay null. The service passes
     * them to the URL builder as they are.
     */
    private int page, pageSize;

    public GetSearchStoreRequest(Context context) {
        super(context);
    }

    public GetSearchStoreRequest withQuery(String query) {
        this.query = query;
        return this;
    }

    public GetSearchStoreRequest withPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public GetSearchStoreRequest withPage(int page) {
        this.page = page;
        return this;
    }

    public GetSearchStoreRequest withPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public String getQuery() {
        return query;
    }

    public String getPlatform() {
        return platform;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

}
