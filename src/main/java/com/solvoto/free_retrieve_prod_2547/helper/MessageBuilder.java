/*
 * Fills an android.os.Message's data Bundle through chained calls that pass each key and value to
 * a BundleBuilder. getMessage then attaches the collected Bundle, as when the search fragment
 * sends a parse exception to its failure Handler.
 */
package com.solvoto.free_retrieve_prod_2547.helper;

import android.os.Message;

public class MessageBuilder {

    private final BundleBuilder bundleBuilder = new BundleBuilder();
    /**
     * One Message per builder: every getMessage call returns this same instance, with the data set
     * from the current bundle.
     */
    private final Message message = new Message();

    public MessageBuilder withString(String key, String val){
        bundleBuilder.withString(key, val);
        return this;
    }

    public MessageBuilder withBoolean(String key, boolean val){
        bundleBuilder.withBoolean(key, val);
        return this;
    }

    public MessageBuilder withInt(String key, int val){
        bundleBuilder.withInt(key, val);
        return this;
    }

    public MessageBuilder withException(Throwable throwable){
        bundleBuilder.withException(throwable);
        return this;
    }

    public Message getMessage(){
        message.setData(bundleBuilder.getBundle());
        return message;
    }

}
