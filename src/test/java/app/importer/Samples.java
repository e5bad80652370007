/*
 * Builds small dictionary sources for import tests: plain text files, StarDict and dictd file sets
 * on disk, and MediaWiki XML as a string. Also checks whether the test process still holds a file
 * open. Each builder takes alternating headword and article strings, so an odd count fails at
 * pairs[i + 1]. Every text file goes through write, which creates missing parent folders first.
 */
package app.importer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper: writes small dictionaries in the formats the app imports.
 */
public class Samples {
	/**
	 * Uses UTF-8 when the caller gives no charset.
	 */
	public static File write(File file, String text) throws IOException {
		return write(file, text, StandardCharsets.UTF_8);
	}

	public static File write(File file, String text, Charset charset) throws IOException {
		// The file must have a parent path. The result of mkdirs is ignored, so a folder that
		// already exists is fine.
		file.getParentFile().mkdirs();
		// Files.write with no options creates the file or truncates it, so any earlier content is
		// replaced.
		Files.write(file.toPath(), text.getBytes(charset));
		return file;
	}

	/** Whether this process holds the file open (Linux lists its open files in /proc/self/fd). */
	public static boolean isOpen(File file) throws IOException {
		// Each entry under /proc/self/fd is a symbolic link to what that descriptor refers to.
		try (java.nio.file.DirectoryStream<java.nio.file.Path> fds = Files.newDirectoryStream(new File("/proc/self/fd").toPath())) {
			for (java.nio.file.Path fd : fds) {
				try {
					// Link targets are absolute resolved paths, so the file is compared by its
					// canonical form. A descriptor whose link can't be read is skipped and the
					// search goes on.
					if (Files.readSymbolicLink(fd).equals(file.getCanonicalFile().toPath())) return true;
				} catch (IOException e) { }
			}
		}
		return false;
	}

	/** A StarDict dictionary (.ifo, .idx, .dict) of headword, article pairs; returns the .idx. */
	public static File starDict(File dir, String name, String typeSequence, String... pairs) throws IOException {
		// dict collects the article bytes back to back, so its size before each write is that
		// article's offset.
		ByteArrayOutputStream dict = new ByteArrayOutputStream();
		ByteArrayOutputStream idxBytes = new ByteArrayOutputStream();
		DataOutputStream idx = new DataOutputStream(idxBytes);
		// Trace for "cat", "Katze": idx gets "cat", a NUL, offset 0 and length 5 as 4-byte
		// big-endian ints, and dict grows to 5 bytes, so the next article's offset is 5.
		for (int i = 0; i < pairs.length; i += 2) {
			byte[] article = pairs[i + 1].getBytes(StandardCharsets.UTF_8);
			idx.write(pairs[i].getBytes(StandardCharsets.UTF_8));
			idx.write(0);
			idx.writeInt(dict.size());
			idx.writeInt(article.length);
			dict.write(article);
		}
		// wordcount is the number of pairs. The .ifo is written first through write, which creates
		// dir, so the plain Files.write calls below find the folder.
		write(new File(dir, name + ".ifo"), "StarDict's dict ifo file\nversion=2.4.2\nwordcount=" + pairs.length / 2
			+ "\nbookname=" + name + "\nsametypesequence=" + typeSequence + "\n");
		Files.write(new File(dir, name + ".dict").toPath(), dict.toByteArray());
		File idxFile = new File(dir, name + ".idx");
		Files.write(idxFile.toPath(), idxBytes.toByteArray());
		return idxFile;
	}

	/** A dictd dictionary (.index, .dict); returns the .index. */
	public static File dictd(File dir, String name, String... pairs) throws IOException {
		StringBuilder index = new StringBuilder();
		StringBuilder data = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			// Offsets count UTF-8 bytes, not chars: "Käse" adds 5 bytes, not 4.
			int offset = data.toString().getBytes(StandardCharsets.UTF_8).length;
			int length = pairs[i + 1].getBytes(StandardCharsets.UTF_8).length;
			// Each index line is headword, offset and length, tab-separated, with both numbers
			// formatted by AbstractImporter.formatBase64.
			index.append(pairs[i]).append('\t').append(AbstractImporter.formatBase64(offset))
				.append('\t').append(AbstractImporter.formatBase64(length)).append('\n');
			data.append(pairs[i + 1]);
		}
		write(new File(dir, name + ".dict"), data.toString());
		return write(new File(dir, name + ".index"), index.toString());
	}

	/** A MediaWiki XML dump of title, wikitext pairs. */
	public static String mediaWiki(String... pairs) {
		StringBuilder xml = new StringBuilder("<mediawiki>\n<siteinfo><sitename>Test</sitename></siteinfo>\n");
		for (int i = 0; i < pairs.length; i += 2) {
			// "&" is escaped before "<" so the "&lt;" this produces is not escaped again into
			// "&amp;lt;". Titles go in unescaped, so they must not contain these characters.
			xml.append("<page>\n<title>").append(pairs[i]).append("</title>\n<revision><text>")
				.append(pairs[i + 1].replace("&", "&amp;").replace("<", "&lt;")).append("</text></revision>\n</page>\n");
		}
		return xml.append("</mediawiki>\n").toString();
	}
}
