/*
 * Unpacks the archive into a scratch folder beside the output, finds the first file named like
 * cache.variant or hunspell.properties, and copies that file's whole folder to the output. The
 * scratch folder is cleared before and deleted after, whether the import succeeds or fails.
 */
package app.importer;

import app.archive.ArchiveTools;
import app.archive.FileUtils;
import app.core.Platform;
import app.dictionary2.AbstractWriter;
import app.dictionary2.FileFinder;
import app.util.EventLogger;
import java.io.File;

/**
 * Imports a prebuilt dictionary archive, such as the export job writes: the dictionary folder in
 * it (the one holding fdblite.properties or hunspell.properties) becomes the output folder.
 */
public class ArchiveImporter extends AbstractImporter {

	public ArchiveImporter(String directory, String fileName, AbstractWriter cache, boolean withDatabase,
			EventLogger monitor) {
		super(directory, fileName, cache, withDatabase, monitor);
	}

	public String importFile(File archive) {
		File output = new File(directory, fileName);
		File extracted = new File(directory, fileName + ".extracted");
		try {
			// Clears any folder already under the scratch name, so older files are not taken for
			// this archive's contents.
			FileUtils.deleteRecursively(extracted);
			ArchiveTools.extractArchive(archive, extracted, monitor);
			File[] found = new FileFinder().listFiles(extracted, new FileFinder.FileFilter() {
				@Override
				public boolean accept(File f) {
					return f.getName().equals(cache.variant) || f.getName().equals("hunspell.properties");
				}
			});
			if (found.length == 0) {
				return failWith("No dictionary in archive");
			}
			// Only the first file found counts; further dictionaries in the same archive are
			// ignored.
			FileUtils.copyDirectory(found[0].getParentFile(), output);
			return output.getAbsolutePath();
		} catch (Exception ex) {
			ex.printStackTrace();
			return failWith(Platform.describeThrowable(ex));
		} finally {
			FileUtils.deleteRecursively(extracted);
		}
	}
}
