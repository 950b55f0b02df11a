package com.brareno.core.model;

/**
 * The logged-in member, as the platform server answers a login.
 */
public class Member {
    private long memberId;
    private String provider;

    public long getMemberId() {
        return memberId;
    }

    public String getProvider() {
        return provider;
    }
}
