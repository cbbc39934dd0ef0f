/*
 * Shows the HSL picker in an untitled dialog that closes from its cancel button or when the picker
 * reports a color through ColorManager. setColor passes the starting color through to the picker.
 */
package com.evbemex.kcb;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.evbemex.keacoloringbook.R;

public class HSLPickerDialog extends Dialog implements
		ColorManager.OnColorChangedListener {
	private HSLPicker mPicker;

	public HSLPickerDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.picker_hsl);

		mPicker = (HSLPicker) findViewById(R.id.hsl_picker);

		ImageButton btn = (ImageButton) findViewById(R.id.hsl_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		ColorManager.addListener(this);
	}

	public void setColor(int color) {
		mPicker.setColor(color);
	}

	@Override
	public void OnColorChanged(Object src, Integer color, Integer index) {
		// Only reports whose source is this dialog's picker close it; changes from other sources
		// are ignored.
		if (src == mPicker)
			dismiss();
	}
}
