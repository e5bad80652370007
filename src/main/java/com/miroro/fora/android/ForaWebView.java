/*
 * Extends WebView with one optional listener that is told of every size change, only after the
 * superclass has handled the new dimensions.
 */
package com.miroro.fora.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * The page of main.xml. It tells its ResizeListener when its size changes (rotation, keyboard).
 */
public class ForaWebView extends WebView {
    public interface ResizeListener {
        void onResize(View v);
    }

    /**
     * Holds at most one listener: setting a new one replaces the old, and null turns notification
     * off.
     */
    private ResizeListener resizeListener = null;

    public ForaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResizeListener(ResizeListener listener) {
        resizeListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (resizeListener != null) {
            resizeListener.onResize(this);
        }
    }
}
