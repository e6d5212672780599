/*
 * A subclass of GuideException for network errors, so any code that catches GuideException also
 * catches these.
 */
package com.solvoto.free_retrieve_prod_2547.exception;

public class GuideNetworkException extends GuideException {
    public GuideNetworkException() {
    }

    public GuideNetworkException(String detailMessage) {
        super(detailMessage);
    }

    public GuideNetworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public GuideNetworkException(Throwable throwable) {
        super(throwable);
    }
}
