/*
 * Lists one directory and shows its entries in a choice dialog, with entry 0 reserved for going up
 * a level. The names array goes to FileChoiceHandler with the directory and optional root, so a
 * chosen index above 0 maps back to a child by name. If the directory can't be listed, the
 * listener receives null and a toast is shown.
 */
package com.miroro.fora;

import app.archive.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FileBrowseTask implements Runnable {
	final ForaApp app;
	final String path;
	final String parentPath;
	final FileFilter filter;
	final ForaApp.FileSelectionListener listener;
	final boolean canSelectEmpty;
	
	public FileBrowseTask(ForaApp app, String path, String parentPath, FileFilter filter,
			ForaApp.FileSelectionListener listener, boolean canSelectEmpty) {
		this.app = app;
		this.path = path;
		this.parentPath = parentPath;
		this.filter = filter;
		this.listener = listener;
		this.canSelectEmpty = canSelectEmpty;
	}
	
	@Override
	public void run() {
		File file = new File(path);
		File root = parentPath != null ? new File(parentPath) : null;
		File[] files;
		if (filter != null) {
			files = file.listFiles(filter);
		} else {
			files = file.listFiles();
		}
    	// listFiles gives null when the path can't be listed; an empty directory still gives a
    	// dialog with only the up entry.
    	if (files != null) {
        	Arrays.sort(files, new FileNameComparator(this));
        	String[] names = new String[files.length + 1];
        	names[0] = "One Level Up...";
        	for (int i = 1; i < names.length; i++) {
        		names[i] = files[i - 1].getName();
        	}
        	
        	FileChoiceHandler callback = new FileChoiceHandler(this, file, root, names);
        	BrowserView b = ForaApp.getBrowserView(app);
        	String title;
        	int scrollPosition = b.getScrollPosition();
        	String absolutePath = file.getAbsolutePath();
        	// The title is passed through TextUtils.fitWidth with width 24 only when the browser's
        	// scroll position is 1.
        	if (scrollPosition == 1) {
        		title = TextUtils.fitWidth(absolutePath, 24, true);
        	} else title = absolutePath;
        	app.showChoiceDialog(callback, title, names, "Cancel", false);
    	} else {
    		listener.onFileSelected(null);
    		app.showToast("Can't browse");
    	}
	}
}
