/*
 * Acts on a pick from the directory dialog: -1 reports a null selection, 0 goes up a level, and
 * any other index opens a subdirectory or reports the picked file. Going up never leaves the
 * optional root; when blocked, the current directory is reopened after a toast. When the current
 * path is one of the browser's lines, going up instead offers those lines in a Storage Devices
 * dialog handled by FileChoiceListener.
 */
package com.miroro.fora;

import java.io.File;
import java.util.Arrays;

class FileChoiceHandler implements BrowserView.IntCallback {
	final FileBrowseTask task;
	final File file;
	final File root;
	final String[] names;
	
	FileChoiceHandler(FileBrowseTask task, File file, File root, String[] names) {
		this.task = task;
		this.file = file;
		this.root = root;
		this.names = names;
	}
	
	@Override
	public void onResult(int index) {
		boolean showToast = false;
		final File selected;
		
		ForaApp.FileSelectionListener listener;
		if (index != -1) {
			if (index == 0) {
				BrowserView b = ForaApp.getBrowserView(task.app);
	        	String[] lines = b.getLines();
	        	// At one of these top-level paths the parent directory is not browsed; the user
	        	// picks another listed path instead.
	        	if (lines != null && Arrays.asList(lines).contains(task.path)) {
	        		task.app.showChoiceDialog(
	        				new FileChoiceListener(this, lines), "Storage Devices",
	        				lines, null, false);
	        		return;
	        	}
				File parent = file.getParentFile();
				if (parent == null || !parent.canRead()) {
					selected = file;
					task.app.showToast("Can't browse up");
					showToast = true;
				} else if (root != null && !ForaApp.isWithinRoot(root, parent)) {
					selected = file;
					task.app.showToast("Can't browse up");
					showToast = true;
				} else {
					selected = parent;
				}
				Runnable runnable = new ChosenPathTask(this, new File(selected.getAbsolutePath()));
				// leave the toast visible before reopening the same directory
				if (showToast) {
					task.app.postDelayed(runnable, 1000L);
				} else {
					runnable.run();
				}
            	return;
			} else {
				// names is offset by one from the sorted listing, so index maps straight to a
				// child name in this directory.
				File file2 = new File(file, names[index]);
				if (file2.isDirectory()) {
					File[] children = file2.listFiles();
					// an empty directory is returned as the selection when allowed
					if (children == null || children.length != 0 || !task.canSelectEmpty) {
						task.app.browseDirectory(task.listener, file2.getAbsolutePath(),
								task.parentPath, task.filter, task.canSelectEmpty);
						return;
					}
				}
				selected = file2;
				listener = task.listener;
			}
		} else {
			selected = null;
			listener = task.listener;
		}
		listener.onFileSelected(selected);
	}
}
