/*
 * Shows the help layout in an untitled dialog whose cancel button closes it.
 */
package com.evbemex.kcb;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evbemex.keacoloringbook.R;

public class HelpDialog extends Dialog {
	public HelpDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_help);

		TextView text = (TextView) findViewById(R.id.help_rate_links);
		// LinkMovementMethod makes links in this text respond to taps instead of only being
		// displayed.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		ImageButton btn = (ImageButton) findViewById(R.id.help_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
