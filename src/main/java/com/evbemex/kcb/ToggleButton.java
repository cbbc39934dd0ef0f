/*
 * A SimpleButton with two faces, the "on" image at index 0 and the "off" image at index 1, chosen
 * by setSelected.
 */
package com.evbemex.kcb;

import android.content.Context;
import android.util.AttributeSet;

public class ToggleButton extends SimpleButton {

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int w, int h, int idOn, int idOff) {
        super.init(w, h);
        // The add order sets the indexes that setSelected relies on.
        addBitmapRes(idOn);
        addBitmapRes(idOff);
    }

    @Override
    public void setSelected (boolean selected) {
        // super is not called, so View's own selected state stays unchanged; only the drawn face
        // switches.
        mIndex = selected ? 0 : 1;
        invalidate();
    }
}
