/*
 * Handles the pick from the top-level colors menu built by CustomizeColorsRunnable. That menu
 * lists one item per color setting, then "Preset Themes..." and "Reset to Defaults". A setting
 * index opens a second dialog answered by ColorChoiceListener. The themes item opens a theme list
 * answered by ColorThemeListener. The reset item resets all colors and applies them. A cancel (-1)
 * skips every branch and goes straight to applying the current colors.
 */
package com.miroro.fora;

import java.util.ArrayList;

public class ColorSlotListener implements BrowserView.IntCallback {
    public final CustomizeColorsRunnable customizeColorsRunnable;

    public ColorSlotListener(CustomizeColorsRunnable customizeColorsRunnable) {
        this.customizeColorsRunnable = customizeColorsRunnable;
    }

    @Override
    public void onResult(final int index) {
        if (index != -1) {
            if (index < this.customizeColorsRunnable.app.colorSettings.length) {
                ForaApp.ColorSetting colorSetting =
                        this.customizeColorsRunnable.app.colorSettings[index];
                // The two extra items are appended after the preset names, so their indices equal
                // colorPresets.length and colorPresets.length + 1, which are exactly what
                // ColorChoiceListener tests.
                ArrayList<String> arrayList = new ArrayList<>();
                for (ForaApp.ColorPreset preset :
                        this.customizeColorsRunnable.app.colorPresets) {
                    arrayList.add(preset.name);
                }
                arrayList.add("Enter HTML Color...");
                arrayList.add("Reset to Default");
                String[] options = arrayList.toArray(new String[0]);
                this.customizeColorsRunnable.app.showChoiceDialog(
                        new ColorChoiceListener(this, colorSetting),
                        colorSetting.label, options, null, false);
                // the color choice dialog takes over from here
                return;
            } else {
                // With s settings, index s is "Preset Themes..." and s+1 is "Reset to Defaults".
                // For example, with 6 settings, index 6 lists themes and index 7 resets.
                if (index == this.customizeColorsRunnable.app.colorSettings.length) {
                    ArrayList<String> arrayList = new ArrayList<>(16);
                    for (ForaApp.ColorTheme theme :
                            this.customizeColorsRunnable.app.colorThemes) {
                        arrayList.add(theme.name);
                    }
                    String[] options = arrayList.toArray(new String[0]);
                    this.customizeColorsRunnable.app.showChoiceDialog(
                            new ColorThemeListener(this),
                            "Color Themes", options, null, false);
                }
                // The themes case also reaches this test and returns here, leaving saving and
                // applying to ColorThemeListener. Any index past s+1 returns as well.
                if (index != (this.customizeColorsRunnable.app.colorSettings.length + 1)) {
                    return;
                }
                ForaApp.resetColors(this.customizeColorsRunnable.app);
                this.customizeColorsRunnable.app.showToast("All colors are default");
            }
        }
        // Reached on cancel or after a full reset.
        ForaApp.applyColors(this.customizeColorsRunnable.app);
    }
}
