/*
 * Takes the HTML color typed for one setting. All whitespace is removed first, so " #ff 00 00 "
 * becomes "#ff0000". A result of at most 32 characters with no ';' is stored and saved; anything
 * else shows "Invalid input" and is not stored. Null or empty input changes nothing. In every case
 * the colors menu reopens.
 */
package com.miroro.fora;

public class HtmlColorInputListener implements BrowserView.StringCallback {
    public final ColorChoiceListener colorChoiceListener;

    public HtmlColorInputListener(ColorChoiceListener colorChoiceListener) {
        this.colorChoiceListener = colorChoiceListener;
    }

    @Override
    public void onResult(String result) {
        if (result != null && result.length() != 0) {
            String str = result.replaceAll("\\s+", "");
            if (str.length() <= 32 &&
                    !str.contains(";")) {
                this.colorChoiceListener.colorSetting.value = str;
                ForaApp.saveColors(
                        this.colorChoiceListener.colorSlotListener
                                .customizeColorsRunnable.app);
            } else {
                this.colorChoiceListener.colorSlotListener
                        .customizeColorsRunnable.app.showToast("Invalid input");
            }
        }
        this.colorChoiceListener.colorSlotListener
                .customizeColorsRunnable.app.showColorsMenu();
    }
}
