/*
 * Subclasses Button without adding behavior, so it acts exactly as a plain Button.
 */
package com.miroro.fora.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The main button and the toolbar buttons of main.xml. ForaActivity uses only what Button has.
 */
public class ForaButton extends Button {
    /**
     * Layout inflation from XML calls this two-argument constructor.
     */
    public ForaButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
