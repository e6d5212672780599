/*
 * A checked exception for guide errors, with the four usual constructors that pass a message
 * and/or cause to Exception.
 */
package com.solvoto.free_retrieve_prod_2547.exception;

public class GuideException extends Exception {
    public GuideException() {
    }

    public GuideException(String detailMessage) {
        super(detailMessage);
    }

    public GuideException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public GuideException(Throwable throwable) {
        super(throwable);
    }
}
