package com.brareno.core.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brareno.core.internal.util.PPLog;

/**
 * Receives com.android.vending.INSTALL_REFERRER and logs the referrer. PPImpl.sendReferrer sends
 * it to the server through the Install Referrer API.
 */
public class ReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PPLog.d("pplus", "install referrer : " + intent.getStringExtra("referrer"));
    }
}
