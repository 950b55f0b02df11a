/*
 * Checks that a guest login answers response_code 0 with a memberId the PlatformServer holds,
 * marks pp logged in, and that a second guest login on the same device gets the same memberId.
 */
package com.brareno.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class GuestLoginTest extends SdkTestBase {

    @Test
    public void guestLoginGetsTheServersMemberAndKeepsItForTheDevice() throws Exception {
        JSONObject first = loginGuest();
        assertEquals(0, first.getInt("response_code"));
        long memberId = first.getJSONObject("value").getLong("memberId");
        assertNotNull(server.getMember(memberId));
        assertTrue(((PPImpl) pp).isLogin());

        JSONObject second = loginGuest();
        assertEquals(memberId, second.getJSONObject("value").getLong("memberId"));
    }
}
