/*
 * Splits a StarDict dictionary into several smaller dictionaries on a background thread. Each part
 * gets its own index, article data and info file, all under a sibling "-splitted" directory. split
 * starts the thread, and its runner reads the index one record at a time through writeEntry.
 * writeEntry copies each article from the dictionary file and opens a new part whenever
 * bytesWritten is zero; closeOutputs ends a part by resetting that counter. Running jobs are
 * tracked in the shared activeIds list under lock, and a job that finds its id gone throws
 * "Cancelled", deletes its output directory and reports through the logger.
 */
package app.archive;

import app.util.AppUtils;
import app.util.CountingInputStream;
import app.util.EventLogger;
import dictzip.DictZipReader;
import dictzip.RandomAccessFileSource;
import dictzip.SeekableSource;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class StarDictSplitter {
	
	/**
	 * Guards every access to activeIds, which split threads and callers on other threads share.
	 */
	public static final Object lock = new Object();
	// ids of running split jobs; a job stops when its id is removed
	public static ArrayList<Long> activeIds = new ArrayList<Long>(4);
	
	public static void markActive(long jobId) {
		addActive(jobId);
	}
	
	public static void markInactive(long jobId) {
		removeActive(jobId);
	}
	
	public static boolean isActive(long jobId) {
		return containsActive(jobId);		
	}
	
	public static void addActive(long id) {
		synchronized (lock) {		
			activeIds.add(id);
		}
	}
	
	public static boolean containsActive(long id) {
		synchronized (lock) {		
			for (Long l : activeIds) {
				// Unboxes l, so ids are compared by value rather than by Long identity.
				if (l == id) {
					return true;
				}
			}
			return false;
		}
	}	
	
	public static void removeActive(long id) {
		synchronized (lock) {		
			// Removes one occurrence of the id by value; an id that is not present leaves the list
			// unchanged.
			activeIds.remove(Long.valueOf(id));
		}
	}
	
	/**
	 * Returns at once while the work runs on a thread named "StarDict Splitter". A part is closed
	 * once it holds at least maxPartBytes.
	 */
	public static void split(final File indexFile, final long maxPartBytes, final EventLogger logger) {
		AppUtils.startNamedThread(new Runnable() {
			
			public File infoFile = null;
			public File dictFile = null;
			public DataInputStream input = null;
			public SeekableSource dictReader = null;
			public boolean eof = false;
			
			// Holds the current headword bytes and is doubled when a word outgrows it.
			public byte[] buffer = null;
			public byte[] compressedBuffer = null;
			public int pageCount = 0;
			
			// Outputs of the open part; null between parts.
			public DataOutputStream indexOut = null;
			public BufferedOutputStream dataOut = null;
			// Offset of the next article inside the current part's data file, written into each
			// index record.
			public long dataOffset = 0;
			// Bytes written to the current part; zero means no part is open, which makes
			// writeEntry start a new one.
			public long bytesWritten = 0;
			public File splitDir = null;
			
			// Ends the current part only if it holds data, and resets bytesWritten so the next
			// entry opens the next part.
			public final void closeOutputs() throws IOException {
				if (this.bytesWritten != 0) {
					if (this.indexOut != null) {
						this.indexOut.close();
						this.indexOut = null;			
					}
					if (this.dataOut != null) {
						this.dataOut.close();
						this.dataOut = null;
					}
					this.bytesWritten = 0;
				}
			}
			
			public void run() {
			
				final long jobId = AppUtils.newRandom().nextLong();
				markActive(jobId);
				
				String msg = null;
				
				try {
					
					// Registers a callback under this job id that removes it from activeIds, which
					// the loop below treats as a cancel request.
					logger.runLater(jobId, new Runnable() {
						public void run() {
							StarDictSplitter.markInactive(jobId);
						}
					});
					
					logger.setLevel(0);
					logger.logMessage("Preparing");
									
					this.pageCount = 0;
					// A ".idx.gz" name drops two extensions and ".idx" drops one, so
					// "words.idx.gz" and "words.idx" both give "words".
					String bookId = FileUtils.stripExtensions(indexFile.getName(), indexFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".idx.gz") ? 2 : 1);
					infoFile = new File(indexFile.getParentFile(), bookId+".ifo");
					
					// For an index in dicts/words the output goes to dicts/words-splitted, which
					// is cleared first so no parts from an earlier run remain.
					this.splitDir = new File(indexFile.getParentFile().getParentFile(), indexFile.getParentFile().getName()+"-splitted");
					FileUtils.deleteRecursively(this.splitDir);
					FileUtils.mkdirIfMissing(this.splitDir);					
					
					// The counter sits below the gzip layer, so it counts raw file bytes and
					// compares directly with indexFileSize for progress.
					CountingInputStream inputByteCounter = new CountingInputStream(new FileInputStream(indexFile));			
					long indexFileSize = indexFile.length();
					InputStream bufferedInput = new BufferedInputStream(inputByteCounter);
					// Held as it is first, so that the finally block closes the file when the
					// gzip header is bad.
					input = new DataInputStream(bufferedInput);
					input = new DataInputStream(indexFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".gz") ? 
							AppUtils.wrapGzipInput(bufferedInput) : bufferedInput);
					
					// A plain .dict is preferred over .dict.dz; if neither exists, the error names
					// the .dict.dz path.
					if ((this.dictFile = new File(indexFile.getParentFile(), bookId+".dict")).exists()) {						
						dictReader = new RandomAccessFileSource(dictFile);
					} else
					if ((this.dictFile = new File(indexFile.getParentFile(), bookId+".dict.dz")).exists()) {							
						dictReader = new DictZipReader(dictFile);
					} else {
						throw new RuntimeException("Can't find file: "+dictFile.getAbsolutePath());
					}
					
					this.buffer = new byte[1024*16];
					this.compressedBuffer = new byte[1024*16];
					
					logger.logMessage("Splitting");
					int index = 0;					
					
					this.bytesWritten = 0;
					// Does nothing here, since bytesWritten is zero and no part is open yet.
					closeOutputs();
					
					eof = false;
					
					for (;;) {
						
						writeEntry();
						
						if (this.eof) {
							
							closeOutputs();
							logger.logMessage("Finalizing");
							logger.setLevel(100);
							
							break;
						}
						
						// Checked only after a whole entry, so a part can pass maxPartBytes by one
						// entry.
						if (this.bytesWritten >= maxPartBytes) {
							closeOutputs();
						}
						
						// Progress and the cancel check run on entries 0, 10000, 20000 and so on;
						// the level is the share of the index file read, e.g. 3 MB of 12 MB gives
						// 25.
						if ((index++) % 10000 == 0) {
							logger.logMessage("Splitting ("+this.pageCount+")");
							logger.setLevel((int)(100*inputByteCounter.getCount()/Math.max(1,indexFileSize)));
							
							if (!StarDictSplitter.isActive(jobId)) {
								// toString returns only the message, so the reported text is just
								// "Cancelled".
								throw new RuntimeException("Cancelled") {
									public String toString() {
										return getMessage();
									}
								};
								
							}
						}
					
					}
				
				} catch (Exception e) {
					// Only checked exceptions get a stack trace; runtime ones, such as the cancel,
					// are just reported.
					if (!(e instanceof RuntimeException)) {
						e.printStackTrace();
					}
					msg = e.getMessage();
					// One without a message, such as an index that ends inside an entry, fails too.
					if (msg == null) msg = e.toString();
					
				} finally {
					// Each stream is closed on its own with failures ignored, so one close error
					// cannot leave the others open.
					if (this.input != null) {
						try {
							this.input.close();
						} catch (Exception e) {}					
					}
					if (this.dictReader != null) {
						try {
							this.dictReader.close();
						} catch (Exception e) {}					
					}
					if (this.indexOut != null) {
						try {
							this.indexOut.close();
						} catch (Exception e) {}	
					}
					if (this.dataOut != null) {
						try {
							this.dataOut.close();
						} catch (Exception e) {}		
					}
					
				}
				
				// A failed or cancelled job removes all of its partial output.
				if (msg != null) {
					if (splitDir != null) {
						FileUtils.deleteRecursively(this.splitDir);
					}
				}

				if (msg == null) {
					logger.logStatus(jobId, null);
				} else {
					logger.logAt(jobId, msg);
				}
				markInactive(jobId);
			}
			
			// Copies one index record (zero-terminated word, offset, size) and its article into the current part
			public final void writeEntry() throws IOException {					
				
				int i = 0;
				int c;
				
				// read returns 0 for the terminator and -1 at end of input; each nonzero byte is
				// kept.
				while ((c = input.read()) > 0) {
					if (i >= this.buffer.length) {
						this.buffer = Arrays.copyOf(this.buffer, this.buffer.length * 2);
					}
					this.buffer[i] = (byte)c;
					i++;
				}
				
				// End of input ends the split, and a word cut off by the end of the file is
				// dropped with it.
				if (c == -1) {					
					this.eof = true;
					return;
				}
				
				// Offset and size are big-endian 32-bit values; a value of 2^31 or more reads as
				// negative and is rejected.
				int offset = input.readInt();
				int compressedSize = input.readInt();
				if (offset < 0 || compressedSize < 0) {
					throw new IOException("Invalid index entry");
				}

				dictReader.seek(offset);
				
				// Opens part pageCount+1 in splitDir/<dir>-p<N> using the source file names with
				// the .gz and .dz suffixes dropped, and resets dataOffset so this part's offsets
				// start at zero.
				if (this.bytesWritten == 0) {
										
					this.pageCount += 1;
					
					File partsDir = new File(this.splitDir, indexFile.getParentFile().getName()+"-p"+this.pageCount);
					FileUtils.mkdirIfMissing(partsDir);
							
					indexOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(partsDir, indexFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".gz") ? FileUtils.stripExtension(indexFile.getName()) : indexFile.getName()))));
					dataOut = new BufferedOutputStream(new FileOutputStream(new File(partsDir, dictFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".dz") ? FileUtils.stripExtension(dictFile.getName()) : dictFile.getName())));
					this.dataOffset = 0;
					
					File infoFile = new File(partsDir, this.infoFile.getName());
					
					// The copied info text gets "-N" before the end of the bookname line, e.g.
					// "bookname=Words" becomes "bookname=Words-2" for part 2; if no newline
					// follows, the error is printed and the text is written unchanged.
					String info = FileUtils.readText(this.infoFile, "UTF-8");
					
					if (info != null) {
						try {
							int p = info.indexOf("bookname=");
							p = info.indexOf("\n", p);					
							info = info.substring(0, p) + "-" + this.pageCount + info.substring(p);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					FileUtils.writeTextFile(info, infoFile, "UTF-8");
										
				}
				
				// Writes the record in the source layout: word, zero byte, offset in this part's
				// data file, and the size read from the source index.
				indexOut.write(this.buffer, 0, i);
				indexOut.write(0);				
				indexOut.writeInt((int)(this.dataOffset));
				indexOut.writeInt(compressedSize);

				int decompressedSize = 0;
				// Copies the article in chunks of at most 16 KB until the size is reached or the
				// reader returns no more bytes.
				while (decompressedSize < compressedSize) {
					int n = dictReader.read(this.compressedBuffer, 0, Math.min(this.compressedBuffer.length, compressedSize - decompressedSize));
					if (n <= 0) {
						break;
					}
					dataOut.write(this.compressedBuffer, 0, n);
					decompressedSize += n;
				}
				
				// Advances by the bytes actually copied; the record itself counts word, terminator
				// and two 4-byte ints, e.g. "cat" adds 3+1+8 = 12 plus its article.
				this.dataOffset +=  decompressedSize;				
				this.bytesWritten += i+1+8;
				this.bytesWritten += decompressedSize;
				
			}
			
		}, "StarDict Splitter");
	}
	
	/**
	 * Accepts every directory along with .idx and .idx.gz files.
	 */
	public static final FileFilter indexFilter = new FileFilter() {
        public boolean accept(File f) {
        	return (f.isDirectory() || FileUtils.hasExtension(f, new String[]{".idx", ".idx.gz"}));
        }				
    };
	
}
