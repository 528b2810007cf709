/*
 * Checked exception for failures in the web service layer, offering the standard Throwable
 * constructors plus one built from a response model.
 */
package net.eldavan.webservice.exception;

import net.eldavan.webservice.response.BaseResponseModel;

public class Sync2Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public Sync2Exception() {
        super();
    }

    public Sync2Exception(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public Sync2Exception(String detailMessage) {
        super(detailMessage);
    }

    public Sync2Exception(Throwable throwable) {
        super(throwable);
    }

    /**
     * Uses the response's message as the detail message; a null response throws
     * NullPointerException here.
     */
    public Sync2Exception(BaseResponseModel response) {
        super(response.getMessage());
    }

}
