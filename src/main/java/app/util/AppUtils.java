/*
 * Static helpers shared across the program. They wrap compressed input streams and readers in the
 * delegating classes, format sizes and times for display, start named threads and write
 * timestamped lines to standard error. A single time-seeded Random, created at class load, backs
 * randomLetters.
 */
package app.util;

import app.stream.WrappedInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.zip.GZIPInputStream;

public class AppUtils {

	/**
	 * If the immediate delete fails, the file is scheduled for deletion when the JVM exits instead
	 * of raising an error.
	 */
	static public void deleteQuietly(File target) { if ( !target.delete() ) { target.deleteOnExit(); } }

	/**
	 * bzip2, with concatenated streams (multistream dumps, pbzip2).
	 */
	public static InputStream wrapBzip2Input(InputStream in) throws IOException { return new DelegatingInputStream(new BZip2CompressorInputStream(in, true)); }

	public static BufferedReader newBufferedReader(InputStream in, String encoding, int bufferSize) throws UnsupportedEncodingException {
		return new BufferedTextReader(new InputStreamReader(in, encoding), bufferSize);
	}

	public static final Random random = newRandom();
	
	/**
	 * gzip, which also reads dictzip (.dz) files.
	 */
	public static InputStream wrapGzipInput(InputStream in) throws IOException { return new DelegatingInputStream(new GZIPInputStream(in)); }

	public static String formatGigabytes(long val) {
		DecimalFormat format = new DecimalFormat("#.## GB");
		// Divides by 1024 cubed in double. 1610612736 bytes gives 1.5 GB, using the default
		// locale's decimal separator.
		return format.format(val/(1024 * 1024 * 1024D));
	}
	
	public static String formatMegabytes(long val) {
		DecimalFormat format = new DecimalFormat("#.## MB");
		return format.format(val/(1024 * 1024D));
	}

	public static String formatUsage(long usage, long total) {
		// The percentage uses integer division and rounds down, and a zero total is replaced by 1
		// to avoid division by zero. For example, 52428800 of 209715200 gives 50 MB (25%).
		return formatMegabytes(usage) + " (" + ((usage*100)/Math.max(1, total)) + "%)";
	}

	public static Random newRandom() { return new Random(System.currentTimeMillis()); }

	public static Reader newCharReader(InputStream in, String encoding) throws UnsupportedEncodingException { return new DelegatingReader(new InputStreamReader(in, encoding)); }

	/**
	 * Keeps the first 19 characters of Date.toString, which are the weekday, month, day and time,
	 * and drops the zone and year.
	 */
	public static String currentTimestamp() { return Calendar.getInstance(Locale.getDefault()).getTime().toString().substring(0, 19); }

	public static String formatDateTime(long timestamp) { 
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timestamp);
		return DateFormat.getDateTimeInstance().format(calendar.getTime());
	}

	public static InputStream wrapXzInput(InputStream in) throws IOException { return new DelegatingInputStream(new WrappedInputStream(in)); }

	public static boolean isWebViewAvailable() {
		try {
			// Loading the class by name detects the JavaFX web component without linking to it
			// directly; a ClassNotFoundException leads to false.
			Class.forName("javafx.scene.web.WebView");
			return true;
		} catch ( Exception e ) {
			return false;
		}
	}
	
	public static Thread startNamedThread(Runnable task, String name) {
		Thread thread = new Thread(new RunnableWrapper(task));
		// The fixed prefix marks the program's own threads in thread dumps.
		thread.setName("[fora] " + name);
		thread.start();		
		return thread;
	}

	public static void logLine(String line) {			
		System.err.println(currentTimestamp() + " > " + line);		
	}
	
	public static String randomLetters() {
		StringBuilder sb = new StringBuilder(16);
		for (int i=0; i<16; i++) {
			// Picks one of 52 values, where 0 to 25 map to A to Z and 26 to 51 map to a to z. For
			// example, n = 30 gives 'e'.
			int n = random.nextInt(26 * 2);
			if ( n < 26 )
				sb.append((char)(n + 'A'));
			else
				sb.append((char)(n + 'a' - 26));
		}
		return sb.toString();
	}
	
}
