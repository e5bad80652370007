/*
 * Opens the colors menu and hands the choice to ColorSlotListener. It first reloads the saved
 * colors. It then lists each setting's label, followed by "Preset Themes..." and "Reset to
 * Defaults".
 */
package com.miroro.fora;

import java.util.ArrayList;

public class CustomizeColorsRunnable implements Runnable {
    public final ForaApp app;

    public CustomizeColorsRunnable(ForaApp app) {
        this.app = app;
    }

    @Override
    public void run() {
        ForaApp.loadColors(this.app);
        ArrayList<String> arrayList = new ArrayList<>(8);
        for (ForaApp.ColorSetting setting : this.app.colorSettings) {
            // An empty value means default and gets no suffix. Otherwise the text in parentheses
            // comes from ColorPreset.findName given the stored value.
            arrayList.add(setting.label + ((setting.value.length() != 0) ?
                    (" (" + ForaApp.ColorPreset.findName(this.app.colorPresets, setting.value) + ")")
                    : ""));
        }
        arrayList.add("Preset Themes...");
        arrayList.add("Reset to Defaults");
        String[] options = arrayList.toArray(new String[0]);
        this.app.showChoiceDialog(
                new ColorSlotListener(this),
                "Customize Colors", options, null, false);
    }
}
