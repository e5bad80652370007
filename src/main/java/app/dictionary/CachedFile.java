/*
 * Buffers a named file in a static in-memory map keyed by its absolute path until the buffered
 * bytes pass 16384. It then copies them to the file and uses the file from then on. openOutput
 * keeps one buffered stream per instance, and appends to the file once the data is on disk.
 * openInput reads whichever copy is current. finish closes the stream and then gives the spill one
 * more chance.
 */
package app.dictionary;

import app.archive.FileUtils;
import app.util.AppUtils;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class CachedFile {
  public File file, dir;
  public String path, tag;
  public boolean onDisk;
  public BufferedOutputStream output;

  /**
   * Shared by every instance, so two instances built with the same directory and name write into
   * one buffer.
   */
  public final static HashMap<String, ByteArrayOutputStream> memoryFiles = new HashMap<String, ByteArrayOutputStream>();

  public CachedFile (File dir_, String name, String tag_) {
    dir = dir_;
    file = new File(dir, name);
    path = file.getAbsolutePath();
    // Keeps at most the first character, and the loop pads an empty tag to a space, so the tag is
    // always exactly one character: "xyz" becomes "x", "" becomes " ".
    tag = tag_.substring(0, Math.min(1, tag_.length()));

    while (tag.length() < 1) tag = tag + " ";

    onDisk = false;
    output = null;
  }

  public void finish () throws IOException {
    closeOutput();
    spillToDisk();
  }

  public final void closeOutput () throws IOException {
    if (output != null) { output.close(); output = null; }
  }

  public void delete () {
    AppUtils.deleteQuietly(file);
    memoryFiles.remove(path);
  }

  public void deleteIfEmpty () {
    // Removes the directory, not the file, and only when it holds no entries.
    if (dir.isDirectory() && dir.list().length == 0) AppUtils.deleteQuietly(dir);
  }

  public String getTag () {
    return tag;
  }

  /**
   * While not on disk this needs a buffer for the path to exist, which only openOutput creates;
   * otherwise the map lookup yields null.
   */
  public InputStream openInput () throws FileNotFoundException {
    if (onDisk) {
      return new FileInputStream(file);
    } else {
      return new ByteArrayInputStream(memoryFiles.get(path).toByteArray());
    }
  }

  public OutputStream openOutput () throws IOException {
    if (output == null) {
      if (onDisk) {
        output = new BufferedOutputStream(new FileOutputStream(file, true), 32768);
      } else {
        ByteArrayOutputStream stream = memoryFiles.get(path);
        if (stream == null) {
          stream = new ByteArrayOutputStream(32768);
          memoryFiles.put(path, stream);
        }
        output = new BufferedOutputStream(stream, 32768);
      }
    }

    // A spill closes output and sets onDisk, so the recursive call reopens the stream in append
    // mode on the file; it then stops, because spillToDisk returns false once onDisk is true.
    if (spillToDisk()) return openOutput();
    return output;
  }

  public boolean isOpen () {
    return output != null;
  }

  public final boolean spillToDisk () throws IOException {
    if (!onDisk) {
      ByteArrayOutputStream stream = memoryFiles.get(path);

      // size() counts only bytes that have reached the memory stream; up to 32768 bytes can sit in
      // the BufferedOutputStream until it is flushed or closed.
      if (stream == null || stream.size() <= 16384) return false;

      // Closing first flushes the buffered bytes into the memory stream so the copy is complete.
      closeOutput();

      FileUtils.ensureParentDirectory(file);
      FileUtils.copyStreamToFile(new ByteArrayInputStream(stream.toByteArray()), file);
      memoryFiles.remove(path);
      onDisk = true;
      return true;
    }
    return false;
  }
}
