package com.brareno.ui.activity;

import android.net.Uri;
import android.os.Bundle;

import com.brareno.core.internal.PPCore;

/**
 * The platform server's customer centre for this app and member, in the cs board orientation.
 */
public class PPCustomerCenter extends PPWebActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(PPCore.getInstance().getConfig().optionalConfig.csboardOrientation.activityInfoValue);
    }

    @Override
    protected Uri.Builder page(Uri.Builder serverPage) {
        return serverPage.appendEncodedPath("pages/customer-center")
                .appendQueryParameter("member_id", String.valueOf(PPCore.getInstance().getMemberId()))
                .appendQueryParameter("nation_cd", extra("nation_cd"))
                .appendQueryParameter("force_lang", extra("force_lang"))
                .appendQueryParameter("type_cd", extra("type_cd"));
    }
}
