package com.brareno.core.model;

/**
 * Error codes of a recovered purchase; like ErrorCode, each code is the constant's own name.
 */
public enum PayErrorCode {
    API_ERR_PAY_VERIFY,
    API_ERR_PAY_WRONG_MEMBER;

    public final String code = name();
}
