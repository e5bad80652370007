package app.dictionary;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.archive.FileUtils;
import app.dictionary2.AbstractWriter;
import app.importer.AbstractImporter;
import app.util.AppUtils;
import app.util.EventLogger;

public class IndexWriter extends AbstractWriter
{
	
	/**
	 * UTF-8 is always supported by Java, so these encodings do not fail.
	 */
	public static byte[] tabBytes;
	public static byte[] newlineBytes;
	static {
		try
		{
			tabBytes = "\t".getBytes("UTF-8");
			newlineBytes = "\n".getBytes("UTF-8");
		}
		catch(Exception e) {}
	}
	
	// These files and stuff are only used for the split mode.
	
	// Whether or not we were given file names and write the
	// index and the secondary data file.
	public boolean splitMode;
	// The options we were provided with when we were created.
	public String[] options;
	// This is the file of all the entry words.
	public File indexFile;
	// When in split mode, this will initially be the temporary data file,
	// which will later be removed.
	public File dataFile;
	// The files and streams.
	public BufferedOutputStream indexStream;
	public BufferedOutputStream dataStream;
	// In split mode, the file the merged data is written to.
	public File secondaryFile = null;
	public BufferedOutputStream secondaryStream = null;
	// The chunk files the index lines are grouped into.
	public ArrayList<CachedFile> chunks;
	
	// The amount of chunk files we've created.
	public int chunkCounter = 0;
	// The offset we're writing data to.
	public long dataOffset = 0;
	// How many headword entries we've made
	public int entryCount = 0;
	// How many actual notes we've got.
	public int recordCount = 0;
	
	
	/**
	 * Create a new writer without split mode.
	 * @param name The directory to store the files to.
	 * @param source Passed on to the base writer.
	 */
	public IndexWriter(String name, String source)
	{
		this(name, source, null);
	}
	
	
	/**
	 * Create a new writer.
	 * @param name The directory to store the files to.
	 * @param source Passed on to the base writer.
	 * @param options In split mode, the names of the index file and the secondary
	 *        data file; null otherwise.
	 */
	public IndexWriter(String name, String source, String[] options)
	{
		super(name, source);
		this.splitMode = options != null;
		this.options = options;
		chunks = new ArrayList<CachedFile>(64);
	}


/* Writing lines to the dictionary */

	/**
	 * Add a line. Outside split mode, the headword is normalized first.
	 * Empty headwords are ignored.
	 *
	 * @param line The headword
	 * @param source The data written for the headword
	 */
	@Override
	public void addEntry(String line, String source) throws IOException
	{
		// Empty headwords are dropped. In split mode the headword is kept as given rather than
		// normalized.
		if(line.length() == 0) return;
		addRecord((splitMode ? line : normalize(line)), source.getBytes("UTF-8"));
	}
	
	@Override
	public void addWords(String[] words, String note) throws IOException
	{
		writeRecord(words, note.getBytes("UTF-8"));
	}


/* Implement abstract methods */
	
	@Override
	public boolean isFinished()
	{
		// Opens the output files. Any failure prints the trace and returns false. In split mode
		// options[0] names the index file and options[1] names the secondary file.
		try
		{
			// Make the index file
			indexFile = new File(name, (splitMode ? options[0] : "dict.index"));
			indexStream = new BufferedOutputStream(new FileOutputStream(indexFile, false), 32768);
			// Make the note file
			dataFile = new File(name, (splitMode ? "temp.data" : "dict.data"));
			dataStream = new BufferedOutputStream(new FileOutputStream(dataFile, false), 32768);
			if(splitMode)
			{
				// We're inheriting the responsibility of closing this later.
				secondaryFile = new File(name, options[1]);
				secondaryStream = new BufferedOutputStream(new FileOutputStream(secondaryFile, false), 32768);
				// These flags choose how writeChunk sorts each record's data: in 6-byte KeyEntry
				// order, or by position.
				isExtIndex = "ext.index".equals(getExtIndexName());
				isTextIndex = "text.index".equals(getExtIndexName());
			}
			return true;
		}
		catch(Exception e) { e.printStackTrace(); }
		return false;
	}


	@Override
	public void finish()
	{
		// Stop writing and close all your files now.
		closeStreams();
				
		// In split mode the output files are deleted along with the chunks. Otherwise the whole
		// directory is removed.
		if(splitMode)
		{
			// Get rid of all the possible chunks and stuff
			// we left laying around.
			try { flushChunks(); }
			catch(Exception e) {}
			try { finishChunks(); }
			catch(Exception e) {}
			
			ArrayList<File> toDelete = new ArrayList<File>(4);
			if(indexFile != null) toDelete.add(indexFile);
			if(dataFile != null) toDelete.add(dataFile);
			if(secondaryFile != null) toDelete.add(secondaryFile);
			
			// Delete all the files we wrote to.
			for(File f : toDelete) try { AppUtils.deleteQuietly(f); }
			catch(Exception e) {}
		}
		else deleteTemp();
	}
	
	
	/**
	 * This is where the heavy lifting is done.
	 * The chunk files are sorted by their tag, then the lines of each chunk
	 * are sorted and written to the index file in order.
	 *
	 * @param logger Something logging the state of our progress.
	 */
	@Override
	public void write(EventLogger logger) throws IOException
	{
		if(logger != null) logger.setLevel(0);
		// Tell all our cached files to finish the packets they've got.
		// But don't finish/delete them because we need to read them back.
		for(CachedFile s : chunks) s.finish();
		// Now, sort all the chunk files by their tag
		Collections.sort(chunks, new Comparator<CachedFile>() {
			// Chunks are ordered by tag, and each chunk's lines are sorted on their own.
			public int compare(CachedFile c1, CachedFile c2) { return c1.getTag().compareTo(c2.getTag()); }
		});
		// Now write all the chunks in order.
		int size = chunks.size();
		
		if(splitMode)
		{
			// The data stream must be closed so its buffered bytes reach the file before
			// dataReader reads them back.
			dataStream.close();
			dataReader = new RandomAccessFile(dataFile, "r");
		}
		
		for(int i = 0; i < size; i++)
		{
			writeChunk(chunks.get(i));
			// Print this second so the process bar updates constantly.
			if(logger != null)
			{
				// With 4 chunks, progress reads 25, 50, 75 and then 100. A cancel throws and
				// leaves the remaining chunks unwritten.
				logger.setLevel((i+1) * 100 / size);
				if(logger.isDone()) throw new RuntimeException("Cancelled");
			}
		}
		
		if(splitMode)
		{
			try { dataReader.close(); }
			catch(Exception e) { e.printStackTrace(); }
			// Delete the data file now that we know we won't be using it again.
			AppUtils.deleteQuietly(dataFile);
		}

		// Finally, clean up the chunk files.
		finishChunks();
		
		if(logger != null) logger.setLevel(100);
		
		// Close all our streams.
		closeStreams();
	}


/* Writing to streams */

	// Write a record with a single headword.
	public void addRecord(String hw, byte[] data) throws IOException
	{
		writeRecord(new String[] { hw }, data);
	}
	
	
	// Write the index stuff for the line, then write the data. Increase record and entry count.
	public void writeRecord(String[] headwords, byte[] data) throws IOException
	{
		// Trim each headword.
		for(String headword : headwords)
		{
			// Reassigning the loop variable affects only this iteration; the caller's array is
			// unchanged.
			headword = AbstractImporter.sanitizeWhitespace(headword);

			// Encode the header as a string and output to the chunk stream.
			byte[] buffer = headword.getBytes("UTF-8");
			CachedFile s = chunkFor(headword);
			OutputStream chunkOutput = s.openOutput();
			chunkOutput.write(buffer);
			// Write seperator.
			chunkOutput.write(tabBytes);
			// Each chunk line has the form headword, TAB, base64 data offset, TAB, base64 data
			// length, newline.
			chunkOutput.write(AbstractImporter.formatBase64(dataOffset).getBytes("UTF-8"));
			// Write separator.
			chunkOutput.write(tabBytes);
			chunkOutput.write(AbstractImporter.formatBase64(data.length).getBytes("UTF-8"));
			// Write separator.
			chunkOutput.write(newlineBytes);
		}

		// Write the data to the data steam.
		dataStream.write(data);
		dataStream.write('\n');
		// The +1 counts the newline, so records of 10 and 4 bytes start at offsets 0 and 11.
		dataOffset += data.length + 1;
		// A record with 3 headwords adds 3 to entryCount and 1 to recordCount.
		entryCount += headwords.length;
		recordCount++;
	}

/* Cleanup */
	
	// Close all the streams we could be writing to.
	public void closeStreams()
	{
		// Each close has its own try, so one failure does not stop the others.
		try { if(indexStream != null) indexStream.close(); }
		catch(Exception e) { e.printStackTrace(); }
		try { if(dataStream != null) dataStream.close(); }
		catch(Exception e) { e.printStackTrace(); }
		if(secondaryStream != null)
		{
			try { if(secondaryStream != null) secondaryStream.close(); }
			catch(Exception e) { e.printStackTrace(); }
		}
		try { if(dataReader != null) dataReader.close(); }
		catch(Exception e) { e.printStackTrace(); }
		
		if(chunks != null)
		{
			for(CachedFile s : chunks)
			{
				try { s.finish(); }
				catch(Exception e) {}
			}
		}
	}

	// Delete the directory containing the dictionary files.
	public void deleteTemp() { FileUtils.deleteRecursively(new File(name)); }
	
	// Delete the chunk files that are left empty.
	public void finishChunks()
	{
		for(CachedFile s : chunks) s.deleteIfEmpty();
	}
	
	public void flushChunks()
	{
		for(CachedFile s : chunks) s.delete();
	}
	
	
/* Chunk files */

	// The name of the index file in split mode.
	public String getExtIndexName()
	{
		return options[0];
	}
	
	
	/*
	 * Returns the chunk for a given string.
	 * This is called per-headword, so we create a chunk file just before the first one.
	 */
	public CachedFile chunkFor(String word) throws IOException {
		CachedFile closestStream = null;
		// Use the first chunk whose tag the word starts with.
		for (CachedFile s : chunks) {
			// The first chunk in list order whose tag prefixes the word wins. CachedFile cuts a
			// new chunk's tag to the word's first character, so "cat" and "ca" share chunk "c"
			// and the chunks, ordered by tag, hold disjoint ranges of words.
			if (word.startsWith(s.getTag())) {
				closestStream = s;
				break;
			}
		}

		String tagText;
		String fileName;

		// If there isn't one, create a new chunk tagged with this word.
		if (closestStream == null) {
			// Group the chunk files into directories of 250.
			tagText = "ipd-" + chunkCounter / 250;
			fileName = "ip_" + (chunkCounter++) + ".iprt";

			closestStream = new CachedFile(new File(name, tagText), fileName, word);

			int countOpen = 0;
			for (CachedFile s : chunks) if (s.isOpen()) countOpen++;
			// Too many open chunks, close some of them.
			if (countOpen > 136) {
				int numClosed = 0;
				for (CachedFile s : chunks) {
					if (s.isOpen()) {
						s.finish();
						if (numClosed++ >= 16) break;
					}
				}
			}

			chunks.add(closestStream);
		}
		// Return the stream.
		return closestStream;
	}
	

	// How much data we've written to the secondary stream.
	public long chunkOffset = 0;
	public RandomAccessFile dataReader = null;
	
	public byte C[] = new byte[1024];

	public boolean isExtIndex = false;
	public boolean isTextIndex = false;
	
	// Load in and sort a set of entries back from the chunk file.
	public final void writeChunk(CachedFile s) throws IOException
	{
		// First, read back in your lines.
		ArrayList<String> arr = new ArrayList<String>(300000 / Math.max(1, chunkCounter));
		
		BufferedReader reader = AppUtils.newBufferedReader(s.openInput(), "UTF-8", 32768);
		String line;
		while((line = reader.readLine()) != null) arr.add(line);
		reader.close();
		// Sort the chunk's entries.
		Collections.sort(arr, new Comparator<String>()
		{
			public int compare(String s1, String s2) { return s1.compareTo(s2); }
		});
		
		if(splitMode)
		{
			ArrayList<KeyRecord> recs = new ArrayList<KeyRecord>(arr.size());
			// Merge the records of duplicate headwords.
			for(String a : arr)
			{
				KeyRecord rec = new KeyRecord(a);
				// recs stays sorted by toByteString because each new record is inserted at its
				// insertion point. The binary search depends on that order.
				int index = Collections.binarySearch(recs, rec, new Comparator<KeyRecord>() {
					public int compare(KeyRecord a, KeyRecord b) {
						return a.toByteString().compareTo(b.toByteString());
					}
				});
				KeyRecord existingRec = null;
				// Merge the note if it's already a key.
				if(index >= 0)
				{
					existingRec = recs.get(index);
					existingRec.pastTimes.add(rec.firstSeen);
					existingRec.recentTimes.add(rec.lastSeen);
				}
				// Or it's not and we currently have no alternates.
				else
				{
					index = -(index+1);
					existingRec = rec;
					recs.add(index, rec);
					existingRec.pastTimes.add(rec.firstSeen);
					existingRec.recentTimes.add(rec.lastSeen);
				}
			}
			
			// After merging, the records are reordered by name for output.
			Collections.sort(recs, new Comparator<KeyRecord>() {
				public int compare(KeyRecord a, KeyRecord b) {
					return a.name.compareTo(b.name);
				}
			});

			for(KeyRecord rec : recs)
			{
				// The two lists are used as parallel seek positions and byte counts into the data
				// file.
				ArrayList<Long> seekPositions = rec.pastTimes;
				ArrayList<Long> bytesPerCache = rec.recentTimes;
				int totalEntrySize = 0;
				for(Long size : bytesPerCache) totalEntrySize += size;
				// The buffer grows to fit the largest record and is reused across records.
				if(C.length < totalEntrySize) C = new byte[totalEntrySize];
				
				// Gather all the data of this record from the data file.
				int totalRead = 0;
				for(int i=0; i<seekPositions.size(); i++)
				{
					dataReader.seek(seekPositions.get(i));
					
					int µ = bytesPerCache.get(i).intValue();
					// Pieces are appended in the order they were merged, and the read counts are
					// summed.
					totalRead += dataReader.read(C, totalRead, µ);
				}
				
				if(isExtIndex) {
					ArrayList<KeyEntry> entries = new ArrayList<KeyEntry>(totalRead / 6);
					// Data is handled as 6-byte entries, and any trailing remainder is left as it
					// is.
					int count = totalRead / 6;
					for (int i = 0; i < count; i++) {
						KeyEntry entry = new KeyEntry(C, i*6);
						entries.add(entry);
					}
					Collections.sort(entries, KeyEntry.ORDER);
					for (int i = 0; i < count; i++) entries.get(i).writeTo(C, i*6);
				}

				// For the text index, sort it by the position.
				if (isTextIndex) {
					ArrayList<PositionedItem> entries = new ArrayList<PositionedItem>(totalRead / 6);
					int count = totalRead / 6;
					for (int i = 0; i < count; i++) {
						PositionedItem entry = new PositionedItem(C, i*6);
						entries.add(entry);
					}
					Collections.sort(entries, PositionedItem.positionOrder);
					for (int i = 0; i < count; i++) entries.get(i).writeTo(C, i*6);
				}

				byte[] buffer = rec.name.getBytes("UTF-8");
				indexStream.write(buffer);
				indexStream.write(tabBytes);
				// chunkOffset is where this record starts in the secondary file. The +1 below
				// counts its newline.
				indexStream.write(AbstractImporter.formatBase64(chunkOffset).getBytes("UTF-8"));
				indexStream.write(tabBytes);
				indexStream.write(AbstractImporter.formatBase64(totalRead).getBytes("UTF-8"));
				// Write separator.
				indexStream.write(newlineBytes);
				
				// Write the gathered data to the secondary stream.
				secondaryStream.write(C, 0, totalRead);
				secondaryStream.write('\n');
				
				chunkOffset += totalRead + 1;
			}

		}
		else for(String a : arr)
		{
			// Outside split mode, chunk lines are copied as written, in String.compareTo order.
			indexStream.write(a.getBytes("UTF-8"));
			indexStream.write(newlineBytes);
		}
		
		// Delete the chunk now that the lines are added to the dictionary.
		s.delete();
	}
}
