package app.dictionary2;

import app.archive.FileUtils;
import app.archive.TextUtils;
import app.hunspell.DictionaryBuilder;
import app.detector.FileTypeDetector;
import app.dictionary.IndexWriter;
import app.formatter.DictFormat;
import app.formatter.PlainFormatter;
import app.formatter.StarDictFormatter;
import app.formatter.TextFormatter;
import app.importer.AbstractImporter;
import app.importer.ArchiveImporter;
import app.importer.DictionaryConverter;
import app.importer.GlossaryConverter;
import app.importer.StarDictImporter;
import app.importer.TabImporter;
import app.importer.XmlImporter;
import app.util.AppUtils;
import app.util.EventLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

public class DictionaryUtils {

	// Reports the result of the specified import operation.
	public static void reportResult(AbstractImporter builder, 
			EventLogger eventLogger, String error) {
		// An error returned by the import call wins; only when it is null is the importer's own
		// getError text logged.
		if (error != null) {
			eventLogger.logStatus(-1, error);
		} else {
			eventLogger.logAt(-1, builder.getError());						
		}		
	}
	
	// Returns a text that identifies the number of articles in a dictionary.
	public static String buildArticleCountText(DictionaryBase dict) {
		int count = dict.getArticleCount();
		
		// A count of -1 is shown as "Not Available".
		return "# Articles: " + (count != -1 ? String.valueOf(count) :
			"Not Available");
	}	
	
	// Returns the title markup to show with an article for the specified
	// formatter, or an empty string if the formatter needs none.
	public static String buildTitleSuffix(TextFormatter formatter, 
			String heading) {
		boolean addTitle = false;
		
		if (formatter instanceof StarDictFormatter) {
			StarDictFormatter sdf = (StarDictFormatter) formatter;
			
			// A StarDict formatter of type 'x' gets no title.
			if (sdf._type != 'x') {
				addTitle = true;					
			}
		}
		
		// For heading "cat" this yields <span class='article_title'>cat</span><br>; formatters
		// other than these get an empty string.
		return (formatter instanceof PlainFormatter || 
				formatter instanceof DictFormat || addTitle) ?
				(wrapInTitleSpan(heading) + "<br>") : "";
	}
	
	// Wraps specified text in span elements with the class set to an
	// appropriate value.
	public static String wrapInTitleSpan(String text) {
		return "<span class='article_title'>" + text + "</span>";
	}	
	
	// Attempts to import the specified dictionary.
	public static void importFile(final File file, DictionaryOptions options, 
			final EventLogger eventLogger, boolean buildIndex, 
			String importedDictPath) {
		String fileName;
		String error;
		AbstractImporter builder;
		File indexDir;
		int type;
				
		// Scheduled before any work, so it is already queued on every return path below, including
		// the unrecognized format.
		eventLogger.runLater(-1, new Runnable() {
			@Override
			public void run() {
				eventLogger.markDone();
			}
		});
		
		// The target directory name is made unique before it is created, so an earlier import with
		// the same base name is never reused.
		fileName = uniqueDirectoryName(importedDictPath, 
				FileUtils.stripExtension(file.getName()));		
		eventLogger.logMessage("Indexing " + file.getName());
		indexDir = new File(importedDictPath, fileName);
		FileUtils.mkdirIfMissing(indexDir);
				
		// Determine type of dictionary
		type = FileTypeDetector.detectType(file);
		
		// Build index based on the type of dictionary
		switch(type) {
			case FileTypeDetector.TAB: {
				TabImporter tb = new TabImporter(importedDictPath, fileName,
						new IndexWriter(indexDir.getAbsolutePath(), 
								"fdblite.properties"), buildIndex, 
								eventLogger);
				builder = tb; 
				error = tb.importFile(file, options);
				break;
			}			
			
			case FileTypeDetector.DSL: {			
				GlossaryConverter gc = new GlossaryConverter(importedDictPath, 
						fileName, new IndexWriter(indexDir.getAbsolutePath(), 
								"fdblite.properties"), buildIndex, 
								eventLogger);
				builder = gc;
				error = gc.convertFile(file, options);								
				break;
			}
			
			case FileTypeDetector.DICTD: {
				DictionaryConverter dc = new DictionaryConverter(
						importedDictPath, fileName, new IndexWriter(
								indexDir.getAbsolutePath(), 
								"fdblite.properties"), buildIndex, 
								eventLogger);
				builder = dc;
				error = dc.convertDictionary(file, "UTF-8", options);				
				break;
			}
			
			case FileTypeDetector.STARDICT: {
				StarDictImporter sdb = new StarDictImporter(importedDictPath, 
						fileName, new IndexWriter(indexDir.getAbsolutePath(), 
								"fdblite.properties"), buildIndex, 
								eventLogger);
				builder = sdb;				
				error = sdb.importFile(file, options, false);
				break;
			}

			// This branch and the Hunspell one report their own result and return, skipping the
			// common report after the switch.
			case FileTypeDetector.ARCHIVE: {
				ArchiveImporter ai = new ArchiveImporter(importedDictPath, 
						fileName, new IndexWriter(indexDir.getAbsolutePath(), 
								"fdblite.properties"), buildIndex, 
								eventLogger);
				builder = ai;				
				error = ai.importFile(file);
				
				reportResult(builder, eventLogger, error);
				
				return;
			}			
			
			case FileTypeDetector.MEDIAWIKI: {
				XmlImporter xi = new XmlImporter(importedDictPath, 
						fileName, new IndexWriter(indexDir.getAbsolutePath(), 
								"fdblite.properties"), buildIndex, 
								eventLogger);
				builder = xi;
				error = xi.importFile(file, options, true);								
				break;
			}
			
			case FileTypeDetector.HUNSPELL: {
				DictionaryBuilder builder2 = new DictionaryBuilder(
						indexDir.getAbsolutePath());
				// The companion file shares the base name with a .dic extension; for words.aff
				// this is words.dic.
				File dicFile = new File(file.getParent(), 
						file.getName().substring(0, 
						file.getName().lastIndexOf(".")) + ".dic");
				
				error = builder2.build(file, new File[] {dicFile}, eventLogger);
				
				if (error == null) {
					eventLogger.logAt(-1, builder2.message);
				} else {
					eventLogger.logStatus(-1, error);
				}
				
				return;
			}
			
			default:
				eventLogger.logAt(-1, "Unrecognized Dictionary Format");
				return;
		}
		
		reportResult(builder, eventLogger, error);				
	}
	
	// Logs the specified object with a "DictMan" prefix.
	public static void logMessage(Object line) {		
		AppUtils.logLine("DictMan > " + line);
	} 	
	
	// Converts a string to it's equivalent properties object 
	// attempt to load settings from it.
	public static Properties stringToProperties(String source) {		
		// Expects text in the XML properties format; any failure, including a null source, returns
		// null rather than a partial object.
		Properties props = null;
		
		try {
			props = new Properties();
			
			ByteArrayInputStream bis = new ByteArrayInputStream(
					source.getBytes("UTF-8"));
			
			// Load settings from the XML text.
			props.loadFromXML(bis);
						
			// Close the stream.
			bis.close();			
		} catch(Exception e) {
			e.printStackTrace();
			props = null;
		}
		
		return props;
	}
	
	public static String propertiesToString(Properties props) {
		String result = null;
		
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			// Store settings as XML.
			props.storeToXML(bos, "propertiesToString", "UTF-8");
			bos.flush();
			bos.close();			
			
			// Closing a ByteArrayOutputStream has no effect, so reading it afterwards still works;
			// on failure the result stays null.
			result = bos.toString("UTF-8");
		} catch(Exception e) {
			e.printStackTrace();
		}		
		
		return result;
	}
	
	// Generate a unique filename for the specified file info and return 
	// the result.
	public static String uniqueFileName(String parentPath, String fileName,
			String extension) {		
		String actualName = TextUtils.replaceNonAlphanumeric(
				fileName, '_');
		String tempName = actualName;
		int index = 1;
		
		// Only existing regular files count as taken. For a sanitized base name N and extension
		// .txt the tries are N.txt, N_(1).txt, N_(2).txt, and so on.
		while (new File(parentPath, 
				tempName + extension).isFile()) { 
			tempName = actualName + "_(" + index + ')';
			index++;			
		}		
		
		return tempName + extension;
	}
	
	// Generates a unique value for the specified directory name
	// base value and returns the result.
	public static String uniqueDirectoryName(String parentPath, 
			String dirName) {
		String actualName = TextUtils.replaceNonAlphanumeric(
				dirName, '_');
		String tempName = actualName;
		int index = 1;
		
		// Only existing directories count; the suffix here is " (1)" with a space, unlike the
		// "_(1)" used for files.
		while (new File(parentPath, 
				tempName).isDirectory()) { 
			tempName = actualName + " (" + index + ')';
			index++;			
		}		
		
		return tempName;
	}
}
