/*
 * A plain subclass of BottomSheetBehavior that adds only its two constructors.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The behavior of the main screen's bottom sheet, named in its layout.
 */
public class BottomSheetBehaviorEx extends BottomSheetBehavior<View> {

    public BottomSheetBehaviorEx() {
    }

    /**
     * The (Context, AttributeSet) constructor is the one used when a layout XML attaches the
     * behavior by class name.
     */
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
