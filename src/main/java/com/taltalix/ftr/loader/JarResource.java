/*
 * Describes one downloadable jar: its file name under the lib directory, a display name, the
 * expected byte size and the checksum. The checksum array is copied on set, and equality compares
 * every field, including the checksum contents.
 */
package com.taltalix.ftr.loader;

public class JarResource {
  private String filename;
  private String name;
  /**
   * -1 when the definition gave no size; Main compares it with the local file's length to decide
   * whether to download.
   */
  private long size;
  private byte[] checksum;

  public JarResource() {
    
  }
  
  public JarResource(String filename, long size, byte[] checksum) {
    setFilename(filename);
    setSize(size);
    setChecksum(checksum);
  }
  
  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public String getName() {
    // Falls back to the file name so progress and error messages have a label when no name
    // attribute was given.
    return name != null ? name : getFilename();
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public byte[] getChecksum() {
    return checksum;
  }

  public void setChecksum(byte[] bytes) {
    if (bytes != null) {
      // Copied so later changes to the caller's array don't alter the stored checksum.
      checksum = new byte[bytes.length];
      System.arraycopy(bytes, 0, checksum, 0, bytes.length);
    }
    else {
      checksum = null;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (obj instanceof JarResource) {
      JarResource jr = (JarResource) obj;
      // Compares the raw name field, not getName, so an unset name differs from a name equal to
      // the file name.
      return Utils.nullSafeEquals(filename, jr.filename) &&
          Utils.nullSafeEquals(name, jr.name) &&
          size == jr.size &&
          Utils.byteArrayEquals(checksum, jr.checksum);
    }
    return false;
  }

  @Override
  public String toString() {
    return new StringBuilder().append(getClass().getName()).append('[')
        .append("filename=").append(getFilename()).append(',')
        .append("name=").append(getName()).append(',')
        .append("size=").append(getSize()).append(',')
        .append("checksum=").append(Utils.byteArrayToString(getChecksum()))
        .append(']').toString();
  }
}
