// Stand-in for Google's native ad templates' TemplateView: a layout view that shows the
// native ad it is given as a plain label clearly marked "Ad".
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    private NativeTemplateStyle mStyles;
    private TextView mAdLabel;

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        mStyles = styles;
    }

    public void setNativeAd(NativeAd nativeAd) {
        if (mAdLabel == null) {
            int padding = (int) (8 * getResources().getDisplayMetrics().density);
            mAdLabel = new TextView(getContext());
            mAdLabel.setText("Ad");
            mAdLabel.setTextColor(Color.BLACK);
            mAdLabel.setBackgroundColor(0xFFFFD54F); // amber
            mAdLabel.setGravity(Gravity.CENTER);
            mAdLabel.setPadding(padding, padding, padding, padding);
            addView(mAdLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
