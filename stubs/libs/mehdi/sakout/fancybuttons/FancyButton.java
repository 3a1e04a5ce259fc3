// Stand-in for FancyButton (mehdi.sakout.fancybuttons): a button whose text comes from the
// layout's android:text and whose background, pressed ("focus") and border colours the code
// sets are drawn by a state drawable (pressed = focus colour, stroke = border colour); unset,
// it is white with a light grey border.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.ColorUtils;

public class FancyButton extends AppCompatButton {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private boolean mReady;
    private int mBackgroundColor;
    private Integer mFocusBackgroundColor;
    private int mBorderColor = 0xFFBDBDBD; // light grey

    public FancyButton(Context context) {
        this(context, null);
    }

    public FancyButton(Context context, AttributeSet attrs) {
        // No theme button style: its background tint would cover the colours set here.
        super(context, attrs, 0);
        if (attrs == null || attrs.getAttributeValue(ANDROID_NS, "gravity") == null) {
            setGravity(Gravity.CENTER);
        }
        if (getPaddingLeft() == 0 && getPaddingTop() == 0 && getPaddingRight() == 0 && getPaddingBottom() == 0) {
            int padding = Math.round(10 * getResources().getDisplayMetrics().density);
            setPadding(padding, padding, padding, padding);
        }
        // A plain colour background from the layout is kept as the background colour; else white.
        mBackgroundColor = getBackground() instanceof ColorDrawable
                ? ((ColorDrawable) getBackground()).getColor() : Color.WHITE;
        mReady = true;
        refresh();
    }

    @Override
    public void setBackgroundColor(int color) {
        if (!mReady) {
            super.setBackgroundColor(color);
            return;
        }
        mBackgroundColor = color;
        refresh();
    }

    public void setFocusBackgroundColor(int color) {
        mFocusBackgroundColor = color;
        refresh();
    }

    public void setBorderColor(int color) {
        mBorderColor = color;
        refresh();
    }

    private void refresh() {
        // Unless set, the pressed colour is the background colour a little darker.
        int focus = mFocusBackgroundColor != null ? mFocusBackgroundColor
                : ColorUtils.blendARGB(mBackgroundColor, Color.BLACK, 0.2f);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, shape(focus));
        states.addState(new int[0], shape(mBackgroundColor));
        setBackground(states);
    }

    private GradientDrawable shape(int color) {
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(4 * density);
        shape.setStroke(Math.max(1, Math.round(2 * density)), mBorderColor);
        return shape;
    }
}
