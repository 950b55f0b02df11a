/*
 * Shows a full-screen inspection notice whose title and body come from the intent extras "title"
 * and "body". The layout is chosen by the current orientation. The only way out is the confirm
 * button, which reports true through JSONManager.invokeOnInspection and then finishes, because the
 * back key is swallowed.
 */
package com.brareno.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brareno.core.internal.util.PPLog;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.R;
import com.brareno.ui.internal.JSONManager;
import com.brareno.ui.internal.UIHelper;

public class PPInspectionDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PPLog.e("PPInspectionDialog start");

		// Runs before setContentView so the full-screen setting is applied before the layout is
		// inflated.
		Util.fullScreenCall(this);

		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		String body = intent.getStringExtra("body");

		// Both layouts must define confirm, banner_title and banner_context; otherwise
		// findViewById returns null and the following calls throw.
		if (UIHelper.getScreenOrientation(this) == Configuration.ORIENTATION_PORTRAIT) {
			this.setContentView(R.layout.pp_diag_inspection_portrait);
		} else {
			this.setContentView(R.layout.pp_diag_inspection_landscape);
		}

		Button confirm = findViewById(R.id.confirm);
		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONManager.invokeOnInspection(true);
				finish();
			}
		});

		TextView title_text = findViewById(R.id.banner_title);
		TextView context_text = findViewById(R.id.banner_context);

		title_text.setText(title);
		context_text.setText(body);

	}

	/**
	 * Left empty so the back key cannot dismiss the dialog without the confirm callback firing.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void finish() {

		super.finish();
	}
}
