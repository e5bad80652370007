/*
 * Orders files by name, ignoring case, when a directory listing is sorted; names differing only in
 * case compare as equal.
 */
package com.miroro.fora;

import java.io.File;
import java.util.Comparator;

class FileNameComparator implements Comparator<File> {
	final FileBrowseTask task;
	
	FileNameComparator(FileBrowseTask task) {
		this.task = task;
	}
	
	@Override
	public int compare(File file1, File file2) {
		String name1 = file1.getName();
		String name2 = file2.getName();
		return name1.compareToIgnoreCase(name2);
	}
}
