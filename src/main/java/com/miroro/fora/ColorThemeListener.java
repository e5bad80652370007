/*
 * Applies the theme picked from the themes dialog. Every color setting is first cleared to
 * default. Each [key, value] pair of the theme then sets the value of each setting with that key.
 * The result is saved and applied. Settings the theme does not name stay default, and a pair whose
 * key matches no setting is ignored. A cancel reopens the colors menu instead.
 */
package com.miroro.fora;

public class ColorThemeListener implements BrowserView.IntCallback {
    public final ColorSlotListener colorSlotListener;

    public ColorThemeListener(ColorSlotListener colorSlotListener) {
        this.colorSlotListener = colorSlotListener;
    }

    @Override
    public void onResult(int index) {
        if (index != -1) {
            // reset all colors to defaults
            for (ForaApp.ColorSetting colorSetting :
                    this.colorSlotListener.customizeColorsRunnable.app.colorSettings) {
                colorSetting.value = "";
            }
            // select colors from scheme
            for (String[] colorDef :
                    this.colorSlotListener.customizeColorsRunnable.app.colorThemes[index].colors) {
                for (ForaApp.ColorSetting colorSetting :
                        this.colorSlotListener.customizeColorsRunnable.app.colorSettings) {
                    // The inner loop does not stop at the first match, so a key shared by several
                    // settings sets all of them.
                    if (colorSetting.key.equals(colorDef[0])) {
                        colorSetting.value = colorDef[1];
                    }
                }
            }
            ForaApp.saveColors(this.colorSlotListener.customizeColorsRunnable.app);
            ForaApp.applyColors(this.colorSlotListener.customizeColorsRunnable.app);
        } else {
            this.colorSlotListener.customizeColorsRunnable.app.showColorsMenu();
        }
    }
}
