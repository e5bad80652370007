/*
 * Handles the pick from the per-color dialog built by ColorSlotListener, whose options are the
 * presets followed by two extra items. With n presets, index 0 to n-1 copies that preset's value,
 * and n opens an input for an HTML color. Index n+1 clears the value, meaning default. After
 * storing, colors are saved and the colors menu reopens. A cancel (-1) skips saving but still
 * reopens the menu. For example, with 5 presets, index 5 is the input item and 6 is reset.
 */
package com.miroro.fora;

public class ColorChoiceListener implements BrowserView.IntCallback {
    public final ColorSlotListener colorSlotListener;
    public final ForaApp.ColorSetting colorSetting;

    public ColorChoiceListener(ColorSlotListener colorSlotListener,
                               ForaApp.ColorSetting colorSetting) {
        this.colorSlotListener = colorSlotListener;
        this.colorSetting = colorSetting;
    }

    @Override
    public void onResult(int index) {
        if (index != -1) {
            if (index < this.colorSlotListener.customizeColorsRunnable.app.colorPresets.length) {
                ForaApp.ColorPreset preset =
                        this.colorSlotListener.customizeColorsRunnable.app.colorPresets[index];
                this.colorSetting.value = preset.value;
            } else if (index == this.colorSlotListener.customizeColorsRunnable.app.colorPresets.length) {
                this.colorSlotListener.customizeColorsRunnable.app.showInputDialog(
                        new HtmlColorInputListener(this),
                        this.colorSetting.label, "Enter HTML Color:", "");
                // the input listener saves and reopens the menu itself
                return;
            } else if (index == (this.colorSlotListener.customizeColorsRunnable.
                    app.colorPresets.length + 1)) {
                this.colorSetting.value = "";
            } else {
                // Any index above n+1 matches no option and returns without saving or reopening
                // the menu.
                return;
            }
            ForaApp.saveColors(this.colorSlotListener.customizeColorsRunnable.app);
        }
        this.colorSlotListener.customizeColorsRunnable.app.showColorsMenu();
    }
}
