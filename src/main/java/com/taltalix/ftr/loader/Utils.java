/*
 * Static helpers for null-tolerant equality, byte array equality, and writing bytes as lowercase
 * hex, two digits per byte.
 */
package com.taltalix.ftr.loader;

import java.util.Arrays;

public class Utils {

  public static boolean nullSafeEquals(Object o1, Object o2) {
    return o1 == null ? o2 == null : o1.equals(o2);
  }
  
  public static boolean byteArrayEquals(byte[] b1, byte[] b2) {
    return Arrays.equals(b1, b2);
  }
  
  public static String byteArrayToString(byte[] bytes) {
    if (bytes == null) {
      return "null";
    }
    StringBuilder buf = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // The 0xf masks drop sign extension: byte 0xff shifts to -1, which masks to 15 and gives
      // 'f', so that byte becomes ff.
      buf.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
    }
    return buf.toString();
  }
}
