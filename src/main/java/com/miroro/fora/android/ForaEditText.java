/*
 * Subclasses EditText without adding behavior, so it acts exactly as a plain EditText.
 */
package com.miroro.fora.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The query input of main.xml. ForaActivity uses only what EditText has.
 */
public class ForaEditText extends EditText {
    /**
     * Layout inflation from XML calls this two-argument constructor.
     */
    public ForaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
