package com.miroro.fora;

import app.archive.FileUtils;
import app.archive.Localizer;
import app.dictionary2.DictionaryOptions;
import app.dictionary2.DictionaryUtils;
import app.importer.GlossaryConverter;

import java.util.Locale;

public class FilePropertiesTask implements Runnable {
    // Kinds of input field in the properties form
    private static final int TYPE_SINGLELINE = 3;
    private static final int TYPE_MULTILINE = 4;
    private static final int TYPE_CHOICE = 5;

    public final ShowPropertiesTask outer;

    public FilePropertiesTask(ShowPropertiesTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (outer.pickEncoding) {
            GlossaryConverter.CharsetEntry[] charsets = GlossaryConverter.charsetTable;
            // One slot past the table holds the more-encodings entry, which
            // FileEncodingSelectListener recognises by its position.
            int len = charsets.length + 1;
            String[] names = new String[len];
            for (int i = 0; i < charsets.length; i++) {
                names[i] = charsets[i].name;
            }
            names[len - 1] = "More Encodings...";

            outer.app.showChoiceDialog(new FileEncodingSelectListener(this, names, charsets), "File Encoding", names, null, false);
        } else {
            DictionaryOptions options = new DictionaryOptions();
            // With no stored label, the name defaults to the file name passed through
            // stripExtension. A missing description becomes empty text.
            options.label = outer.label != null ? outer.label : FileUtils.stripExtension(outer.file.getName());
            options.description = outer.description != null ? outer.description : "";

            // Clears the page's progress indicator before the form replaces the result view.
            ForaApp.getBrowserView(outer.app).runScript("HIDE_PROGRESS();");

            StringBuilder html = new StringBuilder();
            html.append("<div class=\"result border\">");
            html.append("<div>").append(DictionaryUtils.wrapInTitleSpan("Properties: " + FileUtils.getDisplayName(outer.file, true))).append("</div><br>");

            // These parallel arrays must keep the same length and order. Index i gives each
            // field's label, input kind, choices and initial value, and also its element id pf_i.
            String[] items = {"Name", "Description", "From Language", "To Language", "File Encoding"};
            int[] itemTypes = {TYPE_SINGLELINE, TYPE_MULTILINE, TYPE_CHOICE, TYPE_CHOICE, TYPE_CHOICE};
            String[][] itemChoices = {null, null, ForaApp.getLocaleList().getLocaleNames(), ForaApp.getLocaleList().getLocaleNames(), ForaApp.getEncodingNames()};
            // Language fields start at the index of the stored language code, or of English when
            // none is stored. The encoding field starts at entry 0.
            Object[] itemValues = {options.label, options.description, ForaApp.getLocaleList().indexOfLocale(outer.fromLang != null ? new Locale(outer.fromLang) : Locale.ENGLISH),
                    ForaApp.getLocaleList().indexOfLocale(outer.toLang != null ? new Locale(outer.toLang) : Locale.ENGLISH), 0};

            for (int i = 0; i < items.length; i++) {
                String name = Localizer.localize(items[i]);
                int type = itemTypes[i];
                String[] choices = itemChoices[i];
                Object value = itemValues[i];
                String elem = "pf_" + i;

                html.append("<div class='propsItem'>");
                html.append("<div>");
                html.append(name);
                html.append(":");
                html.append("</div>");
                html.append("<div>");
                switch (type) {
                    case TYPE_SINGLELINE: {
                        html.append("<div><textarea id='").append(elem).append("' style='width: 100%;' rows='1'>");
                        // Escaping keeps quotes or angle brackets in a stored label from ending
                        // the textarea early.
                        html.append(Localizer.escapeHtml(value.toString()));
                        html.append("</textarea></div>");
                        break;
                    }

                    case TYPE_MULTILINE: {
                        html.append("<div><textarea id='").append(elem).append("' style='width: 100%;' rows='5'>");
                        html.append(Localizer.escapeHtml(value.toString()));
                        html.append("</textarea></div>");
                        break;
                    }

                    case TYPE_CHOICE: {
                        html.append("<div><select id='").append(elem).append("' style='width: 100%;'>");
                        for (int c = 0; c < choices.length; c++) {
                            html.append("<option value='").append(c).append("'");
                            // Choice values are Integer indexes, so the cast unboxes them, and the
                            // option at that position is preselected.
                            html.append(c == (int) value ? " selected='selected'" : "");
                            html.append(">")
                                    .append(Localizer.localize(choices[c]))
                                    .append("</option>");
                        }
                        html.append("</select></div>");
                        break;
                    }
                }
                html.append("</div>");
                html.append("</div><br>");
            }

            // The getter is a JavaScript expression built now and evaluated when OK is clicked.
            // For index 2 it starts String(2) + ',' + and goes on with encode64 of pf_0 and pf_1,
            // then the raw values of pf_2 to pf_4.
            StringBuilder getter = new StringBuilder();
            getter.append("String(").append(outer.index).append(") + ',' + ");

            for (int i = 0; i < items.length; i++) {
                String elem = "pf_" + i;
                int type = itemTypes[i];

                switch (type) {
                    case TYPE_CHOICE: {
                        getter.append("String($('").append(elem).append("').value)");
                        break;
                    }

                    case TYPE_MULTILINE:
                    case TYPE_SINGLELINE: {
                        getter.append("encode64(String($('").append(elem).append("').value))");
                        break;
                    }
                }

                // Leaving out a separator after the last field gives exactly six comma-separated
                // parts: the index and five fields.
                if (i != items.length - 1) {
                    getter.append(" + ',' + ");
                }
            }

            html.append("<center>").append("<button onclick=\"send('nav://propsCancel');\">")
                    .append("Cancel")
                    .append("</button>")
                    .append("<button onclick=\"send('nav://propsOK' + (").append(getter).append("));\">")
                    .append(outer.saveMode ? "Save" : "Continue")
                    .append("</button>")
                    .append("</center>")
                    .append("</div><br>");

            // Scrolls to the origin so the form is shown from its heading.
            outer.app.setViewContent(ForaApp.getResultView(outer.app), html.toString());
            outer.app.scrollPageTo(0, 0);
        }
    }
}
