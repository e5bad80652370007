/*
 * Converts a text glossary, optionally gzip-compressed, whose unindented headword lines are
 * followed by indented body lines, into cache entries. convertFile first runs readHeader on its
 * own stream to set title, the locales and lineCount. It then reopens the file, skips lineCount
 * lines and feeds each remaining line to processLine. processLine buffers headwords and body text
 * in pendingLines and pendingText until flushPending writes them, and progressTicker must be set
 * before any line is processed. Afterwards the first annotation file found is appended to
 * description, and writeDatabase produces the result.
 */
package app.importer;

import app.core.Platform;
import app.dictionary2.AbstractWriter;
import app.dictionary2.DictionaryOptions;
import app.archive.FileUtils;
import app.formatter.DslConverter;
import app.util.AppUtils;
import app.util.CountingInputStream;
import app.util.EventLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class GlossaryConverter extends AbstractImporter {
	public GlossaryConverter(String tempDir, String cacheFormat, AbstractWriter cache, boolean sync,
	                         EventLogger monitor) {
		super(tempDir, cacheFormat, cache, sync, monitor);
	}

	/**
	 * Pairs a display name with the Java charset name used to decode a file.
	 */
	public static class CharsetEntry {
		public String name;
		public String charset;

		public CharsetEntry(String name, String charset) {
			this.name = name;
			this.charset = charset;
		}
	}

	/**
	 * Unicode and UTF-16 both map to UTF-16, which reads a byte-order mark when decoding.
	 */
	public final static CharsetEntry[] charsetTable = {
			// 显示名称，字符集名称
			new CharsetEntry("Unicode", "UTF-16"),
			new CharsetEntry("Latin", "windows-1252"),
			new CharsetEntry("Cyrillic", "windows-1251"),
			new CharsetEntry("Eastern European", "windows-1250"),
			new CharsetEntry("ASCII", "US-ASCII"),
			new CharsetEntry("UTF-8", "UTF-8"),
			new CharsetEntry("UTF-16", "UTF-16"),
			new CharsetEntry("UTF-16 Big Endian", "UTF-16BE"),
			new CharsetEntry("UTF-16 Little Endian", "UTF-16LE"),
			new CharsetEntry("UTF-32", "UTF-32"),
			new CharsetEntry("UTF-32 Big Endian", "UTF-32BE"),
			new CharsetEntry("UTF-32 Little Endian", "UTF-32LE"),
	};

	public int entryCount = 0;
	/**
	 * Computed by readHeader and used by convertFile as the number of lines to skip in the body
	 * pass.
	 */
	public int lineCount;

	/**
	 * Headword lines waiting for their body; consecutive headwords gather here and share the next
	 * body.
	 */
	public ArrayList<String> pendingLines;
	public StringBuilder pendingText;

	/**
	 * Applied to each title in order: drop {…} blocks, drop escaped \(…\) groups with trailing
	 * spaces, and keep only the text inside ['] … [/'] tags.
	 */
	public static final String[][] cleanupPatterns = new String[][]{
			{"\\{(.*?)\\}", ""},
			{"\\\\\\((.*?)\\\\\\)[ ]*", ""},
			{"\\['\\](.*?)\\[/'\\]", "$1"},
	};

	/**
	 * Only brace blocks are stripped from the headword lines copied into the article body.
	 */
	public static final String[][] bracePatterns = new String[][]{
			{"\\{(.*?)\\}", ""}
	};

	/**
	 * processLine calls this for every line, so it must be set first.
	 */
	public Runnable progressTicker = null;

	public static Pattern[] cleanupCompiled = new Pattern[cleanupPatterns.length];
	public static Pattern[] braceCompiled;
	public static Pattern parenCompiled;

	static {
		for (int i = 0; i < cleanupPatterns.length; i++) {
			String[] replace = cleanupPatterns[i];
			cleanupCompiled[i] = Pattern.compile(replace[0],
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		}

		braceCompiled = new Pattern[bracePatterns.length];
		for (int i = 0; i < bracePatterns.length; i++) {
			String[] replace = bracePatterns[i];
			braceCompiled[i] = Pattern.compile(replace[0],
					Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
		}

		// Matches a parenthesised group plus the spaces after it; flushPending either removes it
		// or keeps its text without the parentheses.
		parenCompiled = Pattern.compile("\\((.*?)\\)([ ]*)",
				Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.UNICODE_CASE);
	}

	/**
	 * 从语言代码解析区域，找不到时返回英语。
	 */
	public static Locale parseLocale(String lang) {
		// Returns the first available locale with that language and no country or variant; input
		// such as a full language name matches no code and yields English.
		lang = lang.toLowerCase(Locale.ENGLISH);
		for (Locale l : Locale.getAvailableLocales()) {
			String ll = l.getLanguage().toLowerCase(Locale.ENGLISH);
			int len = l.getCountry().length();
			int length = l.getVariant().length();
			if (lang.equals(ll) && len == 0 && length == 0) {
				return l;
			}
		}
		return Locale.ENGLISH;
	}

	/** 尝试检查字符串是否是一个继续行。 */
	public static boolean isContinuation(String line) {
		// A line starting with a space or tab belongs to the body of the preceding headwords.
		return line.startsWith(" ") || line.startsWith("\t");
	}

	public static String unquote(String s) {
		// Drops at most one quote at each end, matched or not, so " \"My Dict\" " becomes My Dict.
		s = s.trim();
		if (s.startsWith("\"")) {
			s = s.substring(1);
		}
		if (s.endsWith("\"")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	public final void flushPending() throws IOException {
		// With no body text nothing is flushed and pendingLines is kept, so headwords with no body
		// yet join the next headword line.
		if ((pendingLines.size() == 0) || (pendingText.length() == 0)) {
			return;
		}

		// 组合词条主体：标题行加上续行文本。
		StringBuilder body = new StringBuilder();
		for (String s : pendingLines) {
			for (int i = 0; i < bracePatterns.length; i++) {
				String[] replace = bracePatterns[i];
				s = braceCompiled[i].matcher(s).replaceAll(replace[1]);
			}
			body.append(s).append("\n");
		}
		body.append(pendingText.toString());
		String text = body.toString();

		// 每个标题生成去掉括号内容和保留括号内容两种形式，再放入到 cache 。
		ArrayList<String> titles = new ArrayList<String>(pendingLines.size());
		// Each headword gives two titles, one without and one with the parenthesised text:
		// colo(u)r yields color and colour. Titles that match after lowercasing and trimming are
		// kept once.
		for (String word : pendingLines) {
			for (int i = 0; i < 2; i++) {
				String s = word;
				s = parenCompiled.matcher(s).replaceAll((i == 0 ? "" : "$1$2"));
				for (int k = 0; k < cleanupPatterns.length; k++) {
					String[] replace = cleanupPatterns[k];
					s = cleanupCompiled[k].matcher(s).replaceAll(replace[1]);
				}

				s = s.toLowerCase(locale).trim();
				if (!titles.contains(s)) {
					titles.add(s);
				}
			}
		}

		// Every title maps to the same article text, and entryCount counts titles, not articles.
		for (String word : titles) {
			cache.addEntry(word, text);
			entryCount++;
		}
		pendingLines.clear();
		pendingText = new StringBuilder();
	}

	public final void readHeader(File file, boolean zipped, String wordlistEncoding) throws IOException {
		FileInputStream input = new FileInputStream(file);
		BufferedReader reader = AppUtils.newBufferedReader(zipped ? AppUtils.wrapGzipInput(input) : input,
				wordlistEncoding, 1024 << 5);
		try {
			String line;
			boolean bodyReached = false;
			// 读到第一条非表头行后再多读一行才停止。
			while ((line = reader.readLine()) != null && !bodyReached) {
				// Each line first counts as body; the checks below undo that for the recognised
				// directives, so any other line, even another #-line, ends the header.
				if (line.startsWith("#NAME")) {
					// The five characters of #NAME are skipped and the unquoted rest replaces the
					// title taken from the file name.
					title = unquote(line.substring(5));
					bodyReached = false;
				} else {
					bodyReached = true;
				}
				if (line.startsWith("#INDEX_LANGUAGE")) {
					// locale is later used to lowercase titles in flushPending.
					locale = parseLocale(unquote(line.substring("#INDEX_LANGUAGE".length())));
					bodyReached = false;
				}
				if (line.startsWith("#CONTENTS_LANGUAGE")) {
					sortLocale = parseLocale(unquote(line.substring("#CONTENTS_LANGUAGE".length())));
					bodyReached = false;
				}
				// These directives count as header, but their values are not read.
				if (line.startsWith("#INCLUDE")) {
					bodyReached = false;
				}
				if (line.startsWith("#SOURCE_CODE_PAGE")) {
					bodyReached = false;
				}
				if (line.startsWith("#ICON_FILE")) {
					bodyReached = false;
				}

				// 第一条非表头行也被计入，初始值 -1 使结果等于表头行数。
				lineCount++;
			}
		} finally {
			reader.close();
		}
	}

	public final void processLine(String line) throws IOException {
		// Empty lines neither flush nor add text, but they still tick progress.
		if ((line != null) && (line.length() != 0)) {
			if (isContinuation(line)) {
				pendingText.append(line).append("\n");
			} else {
				flushPending();
				pendingLines.add(line);
			}
		}
		if (line != null) {
			progressTicker.run();
		}
	}

	public String convertFile(File file, DictionaryOptions settings) {
		if (tryBegin()) {
			return null;
		}
		BufferedReader reader = null;
		try {
			// 基本元数据
			boolean zipped = FileUtils.hasExtension(file, new String[]{".dz", ".gz"});
			title = FileUtils.stripExtension(file.getName());
			if (zipped) {
				title = FileUtils.stripExtension(title);
			}
			description = settings.description;

			String wordlistEncoding = settings.encoding;

			// 词典解析器的头部和主体部分
			final long length;
			InputStream input;

			// 字典头
			lineCount = -1;
			readHeader(file, zipped, wordlistEncoding);

			// 字典主体
			pendingLines = new ArrayList<String>(8);
			pendingText = new StringBuilder();
			length = file.length();
			setTotal(length);
			// The counter wraps the raw file, so progress counts file bytes, which are the
			// compressed bytes when the file is zipped.
			CountingInputStream counter = new CountingInputStream(new FileInputStream(file));
			input = counter;
			progressTicker = new Runnable() {
				public long calls = 0;

				@Override
				public void run() {
					// Acts on the first call and on every thousandth after it; for example,
					// 5000000 of 20000000 bytes read gives level 25. Math.max avoids dividing by
					// zero for an empty file.
					if (calls++ % 1000 == 0) {
						monitor.setLevel((int) (counter.getCount() * 100L / Math.max(1, length)));
						checkCancelled();
					}
				}
			};

			reader = AppUtils.newBufferedReader(zipped ? AppUtils.wrapGzipInput(input) : input,
					wordlistEncoding, 1024 << 5);

			String line;
			// Skips the header lines that readHeader already handled, still ticking progress.
			for (int i = 0; i < lineCount; i++) {
				reader.readLine();
				progressTicker.run();
			}
			while ((line = reader.readLine()) != null) {
				processLine(line);
			}
			// Flushes the last group, which no later headword line would trigger.
			flushPending();
			reader.close();

			//////////////////////////////////////////////////////////////////////
			// 读取 .ann 注释文件
			//////////////////////////////////////////////////////////////////////

			// 可能的注释文件位置。
			ArrayList<File> files = new ArrayList<File>(4);
			// Candidates take the file name with stripExtension applied once and then twice, each
			// with .ann or .ann.dz; the first existing file wins.
			files.add(new File(file.getParent(), FileUtils.stripExtension(file.getName()) + ".ann"));
			files.add(new File(file.getParent(), FileUtils.stripExtension(file.getName()) + ".ann.dz"));
			files.add(new File(file.getParent(),
					FileUtils.stripExtension(FileUtils.stripExtension(file.getName())) + ".ann"));
			files.add(new File(file.getParent(),
					FileUtils.stripExtension(FileUtils.stripExtension(file.getName())) + ".ann.dz"));

			for (File annotationFile : files) {
				if (annotationFile.isFile()) {
					// 注释文件按 UTF-16 读取，内容附加到描述之后。
					input = new FileInputStream(annotationFile);
					reader = AppUtils.newBufferedReader(
							annotationFile.getName().endsWith(".dz") ? AppUtils.wrapGzipInput(input) : input,
							"UTF-16",
							1024 << 5);
					StringBuilder annotation = new StringBuilder();
					while ((line = reader.readLine()) != null) {
						annotation.append(line).append("\n");
					}
					reader.close();
					// A non-blank description is kept and separated from the annotation by a blank
					// line.
					description = ((description == null || description.trim().length() == 0)
							? ""
							: (description + "\n\n"))
							+ annotation.toString().trim();
					break;
				}
			}

			//////////////////////////////////////////////////////////////////////
			// 最终输出
			//////////////////////////////////////////////////////////////////////

			articleCount = entryCount;
			outputFormat = new DslConverter().getName();
			return writeDatabase();
		} catch (Exception e) {
			e.printStackTrace();

			return failWith(Platform.describeThrowable(e));
		} finally {
			// The body or annotation reader is closed on every path.
			if (reader != null) try { reader.close(); } catch (Exception e) { }
		}
	}

}
