/*
 * Watches child changes of one DRadioGroup and binds the radios of each added or removed child
 * through MultiCallback, with different inner callbacks for adding and removing. Additions are
 * also forwarded to an optional delegate.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import app.parcel2.CompassSensorSource;

import com.selrovio.chizroid.DRadioGroup;

public final class RadioGroupHierarchyListener implements ViewGroup.OnHierarchyChangeListener {
    /**
     * Assigned from outside; while null, no additions are forwarded.
     */
    public ViewGroup.OnHierarchyChangeListener delegate;
    public final DRadioGroup radioGroup;

    public RadioGroupHierarchyListener(DRadioGroup group) {
        this.radioGroup = group;
    }

    @Override
    public final void onChildViewAdded(View view, View view2) {
        // Only children of the watched group are bound; additions under other parents are just
        // forwarded.
        if (view == this.radioGroup) {
            new MultiCallback(17, new MultiCallback(16, this)).bindRadios(view2);
        }
        ViewGroup.OnHierarchyChangeListener onHierarchyChangeListener = this.delegate;
        if (onHierarchyChangeListener != null) {
            onHierarchyChangeListener.onChildViewAdded(view, view2);
        }
    }

    @Override
    public final void onChildViewRemoved(View view, View view2) {
        if (view == this.radioGroup) {
            new MultiCallback(17, new CompassSensorSource(28)).bindRadios(view2);
        }
    }
}
