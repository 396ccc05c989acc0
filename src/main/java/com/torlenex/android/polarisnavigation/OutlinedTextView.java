package com.torlenex.android.polarisnavigation;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The text view of the upgrade card's title lines. */
public class OutlinedTextView extends AppCompatTextView {

    public OutlinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
