package com.brareno.ui.activity.login;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.brareno.core.PPCallback;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.CallbackManager;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.Utility;

/**
 * The terms page of the platform server (for nation_cd) with agree boxes for the service terms and
 * the privacy policy. Confirm with both ticked stores them and answers "true"; back answers
 * "false".
 */
public class PPPublisherPolicy extends PPBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pp_publisher_policy);
        PPCore core = PPCore.getInstance();
        String nation = getIntent().getStringExtra("nation_cd");
        ((WebView) findViewById(R.id.pp_webview)).loadUrl(Uri.parse(core.getServerUrl()).buildUpon()
                .appendEncodedPath("pages/terms-and-policy")
                .appendQueryParameter("app_id", String.valueOf(core.getConfig().appId))
                .appendQueryParameter("nation_cd", nation == null ? "" : nation).build().toString());
        final CheckBox terms = findViewById(R.id.pp_agree_terms);
        final CheckBox privacy = findViewById(R.id.pp_agree_privacy);
        findViewById(R.id.pp_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (terms.isChecked() && privacy.isChecked()) {
                    Utility.setAgreeMobileServiceEula(true);
                    Utility.setAgreePolicyMobilePrivacy(true);
                    answer("true");
                } else {
                    Toast.makeText(PPPublisherPolicy.this, R.string.pp_policy_agree_all, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        answer("false");
    }

    private void answer(String agreed) {
        PPCallback callback = CallbackManager.pop(CallbackManager.CHECK_TERM_AND_POLICY);
        if (callback != null) {
            callback.onSuccess(JSONManager.composeDelegateMsgWithValue(0, agreed));
        }
        finish();
    }
}
