/*
 * Builds the check boxes for choosing track types and reads the choice back. The constructor
 * creates one AppCompat check box per TrackType, wraps them in a FlowLayout and adds it to the
 * container. Each box keeps its TrackType in its tag, so the listener, selectTrackType and
 * getSelectedTrackTypes all read the type from there instead of keeping a map.
 */
package com.rentavan.android.track;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.rentavan.android.domain.TrackType;
import com.rentavan.android.widget.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the track type container with one toggle per track type, in declaration order, so the
 * types of a category stay together. A checked toggle shows the type's sport icon, an unchecked
 * one its grey icon.
 */
public class TrackTypeButton implements CompoundButton.OnCheckedChangeListener {

    /**
     * In the same order as TrackType.values(), which is why getSelectedTrackTypes returns types in
     * declaration order.
     */
    private final List<CompoundButton> buttons = new ArrayList<CompoundButton>();

    public TrackTypeButton(Context context, View container) {
        // FlowLayout wraps the boxes onto new rows when the container is too narrow for them all
        // in one row.
        final FlowLayout flowLayout = new FlowLayout(context);
        for (TrackType type : TrackType.values()) {
            final CompoundButton button = new AppCompatCheckBox(context);
            button.setText(type.getStringResource());
            button.setTag(type);
            button.setCompoundDrawablesWithIntrinsicBounds(type.getResourceId(), 0, 0, 0);
            // The listener is set before the box is ever checked, so every later change of state,
            // including one from selectTrackType, swaps the icon.
            button.setOnCheckedChangeListener(this);
            flowLayout.addView(button);
            buttons.add(button);
        }
        ((ViewGroup) container).addView(flowLayout);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        final TrackType type = (TrackType) button.getTag();
        // Swaps between the type's two icons. The icon is set again on every change, so the icon
        // and the checked state never drift apart.
        button.setCompoundDrawablesWithIntrinsicBounds(isChecked ? type.getWebIconResourceId() : type.getResourceId(), 0, 0, 0);
    }

    public void selectTrackType(TrackType trackType) {
        for (CompoundButton button : buttons) {
            // Reference comparison is enough because TrackType values are enum constants.
            if (button.getTag() == trackType) {
                // Only checks boxes and never unchecks others, so calling this once per type adds
                // to the current choice. setChecked on a box that is already checked changes
                // nothing.
                button.setChecked(true);
            }
        }
    }

    /**
     * A new list of the checked types, in declaration order.
     */
    public List<TrackType> getSelectedTrackTypes() {
        final List<TrackType> selected = new ArrayList<TrackType>();
        for (CompoundButton button : buttons) {
            if (button.isChecked()) {
                selected.add((TrackType) button.getTag());
            }
        }
        return selected;
    }
}
