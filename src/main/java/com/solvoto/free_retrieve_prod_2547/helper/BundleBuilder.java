/*
 * Chains puts into one Bundle and hands it out. getBundle returns that same Bundle, so later with
 * calls still change it.
 */
package com.solvoto.free_retrieve_prod_2547.helper;

import android.os.Bundle;

/**
 * Fluent builder of a Bundle. Each builder owns one Bundle, returned by getBundle.
 */
public class BundleBuilder {

    private final Bundle bundle = new Bundle();

    /**
     * A later put under the same key, of any type, replaces the earlier value.
     */
    public BundleBuilder withString(String key, String val) {
        bundle.putString(key, val);
        return this;
    }

    public BundleBuilder withInt(String key, int val) {
        bundle.putInt(key, val);
        return this;
    }

    public BundleBuilder withBoolean(String key, boolean val) {
        bundle.putBoolean(key, val);
        return this;
    }

    /**
     * Stored under "exception", the key every failed callback reads.
     */
    public BundleBuilder withException(Throwable throwable) {
        bundle.putSerializable("exception", throwable);
        return this;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
