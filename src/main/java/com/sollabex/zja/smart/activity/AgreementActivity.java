/*
 * Shows the agreement text from resources under a fixed title, with a back button that closes the
 * screen.
 */
package com.sollabex.zja.smart.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.sollabex.zja.smart.R;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class AgreementActivity extends AppCompatActivity {
	@ViewInject(R.id.tv_back)
	private TextView backView;
	@ViewInject(R.id.tv_title)
	private TextView titleView;
	@ViewInject(R.id.tv_text)
	private TextView textView;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// Views are injected after setContentView so the annotated ids resolve in the inflated
		// layout.
		x.view().inject(this);
		initViews();
	}

	private void initViews() {
		titleView.setText(getString(R.string.agreement));
		// The body text comes from a string resource, so changing the agreement means editing
		// resources rather than code.
		textView.setText(R.string.agreement_text);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AgreementActivity.this.finish();
			}
		});
	}
}
