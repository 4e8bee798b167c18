/*
 * Downloads one jar to a temporary file beside its destination, computing an MD5 digest and
 * reporting progress as bytes arrive. It then checks the digest against the expected checksum and
 * moves the file into place. A failed read, a checksum mismatch or a failed move each raise
 * IOException; in the first two cases the temporary file is deleted.
 */
package com.taltalix.ftr.loader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JarLoader {

  /**
   * Optional; when null, no progress callbacks are made.
   */
  private ProgressUpdater progressUpdater;
  
  public JarLoader() {
    
  }
  
  public void setProgressUpdater(ProgressUpdater progressUpdater) {
    this.progressUpdater = progressUpdater;
  }
  
  public void loadJar(JarResource jarResource, URL url, File localJar) throws IOException {
    File tmpFile = newTempFile(localJar);
    
    URLConnection conn = url.openConnection();
    // Can be -1 when the server sends no length; it is passed on unchanged as the progress
    // maximum.
    int contentLen = conn.getContentLength();
    if (progressUpdater != null) {
      progressUpdater.resetProgress("Downloading " + jarResource.getName() + "...", contentLen);
    }
    
    int bytesRead = 0;
    byte buf[] = new byte[8192];
    InputStream in = new BufferedInputStream(conn.getInputStream(), buf.length);
    OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
    MessageDigest digester = newDigester();
    int totalBytesRead = 0;
    // Set only after a full, closed write; the finally block uses it to discard partial files.
    boolean written = false;
    try {
      while ((bytesRead = in.read(buf, 0, buf.length)) > -1) {
        totalBytesRead += bytesRead;
        out.write(buf, 0, bytesRead);
        if (digester != null) {
          digester.update(buf, 0, bytesRead);
        }
        if (progressUpdater != null) {
          progressUpdater.updateProgress(totalBytesRead);
        }
      }
      out.flush();
      out.close();
      written = true;
    }
    finally {
      // Input is always closed; output is closed and the temp file removed only when the copy did
      // not finish, since the success path already closed it.
      try { in.close(); } catch (IOException ignore) { } 
      if (!written) {
        try { out.close(); } catch (IOException ignore) { }
        tmpFile.delete();
      }
    }
    
    // The digest covers exactly the bytes written, so a match means the file on disk has the
    // expected content.
    if (!checksumEquals(digester, jarResource.getChecksum())) {
      tmpFile.delete();
      throw new IOException("Checksum verification failed");
    }
    if (!moveFile(tmpFile, localJar)) {
      throw new IOException("Failed to move file");
    }
  }
  
  protected File newTempFile(File f) {
    // E.g. lib/core.jar becomes lib/core.jar.tmp, in the same directory, so the rename in moveFile
    // stays within one directory.
    return new File(f.getParentFile(), f.getName() + ".tmp");
  }
  
  protected boolean moveFile(File srcFile, File dstFile) {
    boolean dstFileExists = dstFile.exists();
    if (dstFileExists) {
      System.out.println("Destination file already exists: " + dstFile);
    }
    // An existing destination is deleted first; if that fails, false makes the caller report a
    // failed move and the temp file stays.
    if (dstFileExists && !dstFile.delete()) {
      System.out.println("Destination file can't be deleted");
      return false;
    }
    
    System.out.println("Source file: " + srcFile.toPath() + ", Destination file: " + dstFile);
    if (!srcFile.renameTo(dstFile)) {
      System.out.println("Failed to rename file: " + srcFile + " to: " + dstFile);
      return false;
    }
    else
      return true;
  }
  
  /**
   * Returns null when MD5 is unavailable; checksumEquals then accepts any download.
   */
  protected MessageDigest newDigester() {
    MessageDigest digester = null;
    try {
      digester = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException ignore) {}
    return digester;
  }
  
  protected boolean checksumEquals(MessageDigest digester, byte[] checksum) {
    if (digester == null) {
      return true;
    }
    return Utils.byteArrayEquals(digester.digest(), checksum);
  }
}
