/*
 * PPCore sends the chosen constant's name as externalPlatformCode in every login body, or JSON
 * null when none was set.
 */
package com.brareno.core;

/**
 * External platforms whose session a game can hand to the SDK (external_platform_code).
 */
public enum PlatformCode {
    NONE, KAKAO
}
