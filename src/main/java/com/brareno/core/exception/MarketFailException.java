/*
 * Carries the ErrorCode's name as the exception message and its code string as resultCode, plus an
 * optional map of extra details.
 */
package com.brareno.core.exception;

import com.brareno.core.model.ErrorCode;

import java.util.Map;

/**
 * A store (Google Play or ONE store) failure, named by its ErrorCode.
 */
public class MarketFailException extends Exception {
    public final String resultCode;
    public final Map<String, Object> extra;

    public MarketFailException(ErrorCode errorCode) {
        // Without extras the map stays null, so readers of extra must check for null.
        this(errorCode, null);
    }

    public MarketFailException(ErrorCode errorCode, Map<String, Object> extra) {
        super(errorCode.name());
        this.resultCode = errorCode.code;
        this.extra = extra;
    }
}
