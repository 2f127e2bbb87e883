/*
 * Makes a RelativeLayout usable as a Checkable row by passing the checked state to a
 * CheckedTextView or CheckBox child. onFinishInflate has to find that child before any checked
 * call. When both kinds are present, the CheckedTextView takes precedence in isChecked, setChecked
 * and toggle.
 */
package com.bellatro.pokernoteslive;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private CheckBox checkBox;

    private CheckedTextView checkedTV;

    public CheckableRelativeLayout( Context context, AttributeSet attrs ) {
        super( context, attrs );

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // If several children share a type, the last one of that type is the one kept.
        int childCount = this.getChildCount();
        for ( int i = 0; i < childCount; ++i ) {
            View v = this.getChildAt( i );
            if ( v instanceof CheckedTextView ) {
                checkedTV = (CheckedTextView) v;
            } else if ( v instanceof CheckBox ) {
                checkBox = (CheckBox) v;
            }
        }
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    @Override
    public boolean isChecked() {
        // The CheckBox is used only when no CheckedTextView was found, so at least one of the two
        // children must exist.
        return checkedTV == null
               ? checkBox.isChecked()
               : checkedTV.isChecked();
    }

    @Override
    public void setChecked( boolean checked ) {
        if ( checkedTV == null )
            checkBox.setChecked( checked );
        else
            checkedTV.setChecked( checked );
    }

    @Override
    public void toggle() {
        if ( checkedTV == null )
            checkBox.toggle();
        else
            checkedTV.toggle();
    }
}
