package com.brareno.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import com.brareno.core.internal.PPCore;

/**
 * A screen of the SDK in the game's configured screen orientation.
 */
public class PPBaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(PPCore.getInstance().getConfig().optionalConfig.screenOrientation.activityInfoValue);
    }
}
