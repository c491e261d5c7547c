/*
 * A radio button that, outside the layout editor, uses the Roboto Regular font from the app's
 * assets and the radio_btn_custom_blue_holo_dark drawable. Each of the three constructors runs the
 * same two setup steps after the superclass has built the view.
 */
package com.rentavan.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.rentavan.android.R;

public class RadioButtonRobotoRegularDark extends AppCompatRadioButton {

    public RadioButtonRobotoRegularDark(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createFont();
        setBackground();
    }

    public RadioButtonRobotoRegularDark(Context context, AttributeSet attrs) {
        super(context, attrs);
        createFont();
        setBackground();
    }

    public RadioButtonRobotoRegularDark(Context context) {
        super(context);
        createFont();
        setBackground();
    }

    /**
     * Package-private rather than private, so code in this package can call it again; it does
     * nothing while isInEditMode() is true.
     */
    void createFont() {
        if (!isInEditMode()) {
            Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto-Regular.ttf");
            this.setTypeface(typeface);
        }
    }

    private void setBackground() {
        if (!isInEditMode()) {
            // Replaces the default radio circle with the dark drawable, also only outside edit
            // mode.
            setButtonDrawable(getContext().getResources().getDrawable(R.drawable.radio_btn_custom_blue_holo_dark));
        }
    }
}
