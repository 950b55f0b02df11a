package com.brareno.ui.activity;

import android.net.Uri;

/**
 * The platform server's terms of service and privacy policy page.
 */
public class PPTermsAndPolicy extends PPWebActivity {
    @Override
    protected Uri.Builder page(Uri.Builder serverPage) {
        return serverPage.appendEncodedPath("pages/terms-and-policy");
    }
}
