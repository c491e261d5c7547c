/*
 * A checkbox that, outside the layout editor, uses the Roboto Regular font from the app's assets
 * and the checkbox_custom_blue_holo_dark drawable. Each of the three constructors runs the same
 * two setup steps after the superclass has built the view.
 */
package com.rentavan.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.rentavan.android.R;

public class CheckboxRobotoRegularDark extends AppCompatCheckBox {

    public CheckboxRobotoRegularDark(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createFont();
        setBackground();
    }

    public CheckboxRobotoRegularDark(Context context, AttributeSet attrs) {
        super(context, attrs);
        createFont();
        setBackground();
    }

    public CheckboxRobotoRegularDark(Context context) {
        super(context);
        createFont();
        setBackground();
    }

    private void createFont() {
        // Skipped while isInEditMode() is true, as in the layout preview; otherwise each instance
        // loads the typeface from the asset again.
        if (!isInEditMode()) {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf");
            this.setTypeface(typeface);
        }
    }

    private void setBackground() {
        if (!isInEditMode()) {
            // Replaces the default check mark with the dark drawable, also only outside edit mode.
            setButtonDrawable(getContext().getResources().getDrawable(R.drawable.checkbox_custom_blue_holo_dark));
        }
    }
}
