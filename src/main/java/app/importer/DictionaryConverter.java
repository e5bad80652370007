/*
 * Converts an index of tab-separated headword, offset and length lines, plus its .dict or .dict.dz
 * data file, into cache entries. convertDictionary copies the settings into inherited fields and
 * opens the data file into dictionary. It then passes every index line to processLine, which seeks
 * in the data file, reads that article and adds it under the lowercased headword. Progress is
 * measured in index-file bytes, and writeDatabase runs only after the whole index has been read.
 */
package app.importer;

import app.core.Platform;
import app.dictionary2.AbstractWriter;
import app.dictionary2.DictionaryOptions;
import app.formatter.DictdFormat;
import app.util.AppUtils;
import app.util.EventLogger;
import dictzip.DictZipReader;
import dictzip.RandomAccessFileSource;
import dictzip.SeekableSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class DictionaryConverter extends AbstractImporter {
	public DictionaryConverter(String tempDir, String cacheFormat, AbstractWriter cache, boolean sync,
	                           EventLogger monitor) {
		super(tempDir, cacheFormat, cache, sync, monitor);
	}

	// 词典数据文件（.dict 或 .dict.dz）。
	public SeekableSource dictionary;
	public DictionaryOptions settings;
	/**
	 * Starts at 16384 bytes and is kept between lines, so it only ever grows.
	 */
	public byte[] buffer = new byte[0x1000 << 2];
	public int entryCount;

	public final void processLine(String line) throws IOException {
		// 格式：词条<tab>偏移<tab>长度
		int flagTab1 = line.lastIndexOf('\t');
		// Searching from the end lets the headword itself contain tabs: everything before the
		// second-to-last tab is the headword.
		int flagTab2 = line.lastIndexOf('\t', flagTab1 - 1);

		long offset = AbstractImporter.parseBase64Range(line, flagTab2 + 1, flagTab1);
		dictionary.seek(offset);
		int size = (int) AbstractImporter.parseBase64Range(line, flagTab1 + 1, line.length());
		if (size < 0) {
			throw new IOException("Invalid entry size: " + size);
		}

		// 读取词典文件中对应页面内容，数组随实际读到的数据扩容。
		int count = 0;
		while (count < size) {
			if (count == buffer.length) {
				// Doubles but never past size: for a 40000-byte entry the buffer goes from 16384
				// to 32768 to 40000.
				int capacity = (int) Math.min((long) size, (long) buffer.length << 1);
				buffer = Arrays.copyOf(buffer, capacity);
			}
			int n = dictionary.read(buffer, count, Math.min(size, buffer.length) - count);
			// If the data file runs short, reading stops early and size shrinks to the bytes
			// actually read instead of failing.
			if (n <= 0) {
				break;
			}
			count += n;
		}
		size = count;

		// 更新数据库。
		cache.addEntry(line.substring(0, flagTab2).toLowerCase(locale),
				new String(buffer, 0, size, settings.encoding));
		entryCount++;
		// 1 是指行尾符。
		advanceProgress(line.getBytes().length + 1, false);
	}

	public String convertDictionary(File file, String wordlistEncoding, DictionaryOptions settings) {
		// When tryBegin returns true, null is returned before anything is opened.
		if (tryBegin()) {
			return null;
		}
		BufferedReader reader = null;
		try {
			this.settings = settings;
			title = settings.label;
			description = settings.description;
			locale = settings.locale;
			sortLocale = settings.collatorLocale;

			// Reset so that each call counts only its own index lines.
			entryCount = 0;

			// 打开对应的词典数据文件，
			// 未压缩的 .dict 和 dictzip 压缩的 .dict.dz 都支持随机访问。
			String dictionaryName = file.getName();
			// Only the last extension is dropped, so foo.index looks for foo.dict first and then
			// foo.dict.dz; the plain file wins when both exist.
			int index = dictionaryName.lastIndexOf(".");
			if (index != -1) {
				dictionaryName = dictionaryName.substring(0, index);
			}
			File dictionaryFile = new File(file.getParentFile(), dictionaryName + ".dict");
			if (dictionaryFile.exists()) {
				dictionary = new RandomAccessFileSource(dictionaryFile);
			} else {
				File compressedFile = new File(file.getParentFile(), dictionaryName + ".dict.dz");
				if (compressedFile.exists()) {
					dictionary = new DictZipReader(compressedFile);
				} else {
					return failWith("Unable to find: " + compressedFile.getAbsolutePath());
				}
			}

			// 打开并且读取索引文件。
			reader = AppUtils.newBufferedReader(
					new FileInputStream(file), wordlistEncoding, 1024 << 5);

			// 分析部分
			setTotal(file.length());
			String line;
			while ((line = reader.readLine()) != null) {
				processLine(line);
			}

			reader.close();

			articleCount = entryCount;
			outputFormat = new DictdFormat().getName();
			return writeDatabase();
		} catch (Exception e) {
			e.printStackTrace();
			return failWith(Platform.describeThrowable(e));
		} finally {
			// The data file and the index are closed on every path. A failure while closing is
			// ignored so it cannot replace the returned result.
			try {
				if (dictionary != null) {
					dictionary.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
