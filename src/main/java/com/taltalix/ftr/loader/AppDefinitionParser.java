/*
 * SAX handler that fills an AppDefinition: an app element may override the main class, and each
 * jar element becomes a JarResource whose size and hex checksum are parsed from its attributes.
 * The jar in progress is kept in a field between startElement and endElement, and it is added to
 * the definition only once it has a filename, a size and a checksum.
 */
package com.taltalix.ftr.loader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppDefinitionParser extends DefaultHandler {

  private AppDefinition appDefinition;
  
  private JarResource jarResource;
  
  public AppDefinitionParser(AppDefinition appDefinition) {
    this.appDefinition = appDefinition;
  }
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
    if ("app".equals(qName)) {
      String mainClass = attrs.getValue("", "mainClass");
      // A blank or missing mainClass leaves the default set by the loader in place.
      if (mainClass != null && mainClass.trim().length() > 0) {
        appDefinition.setMainClass(mainClass.trim());
      }
    }
    else if ("jar".equals(qName)) {
      jarResource = new JarResource();
      jarResource.setFilename(attrs.getValue("", "filename"));
      jarResource.setName(attrs.getValue("", "name"));

      // -1 marks an absent size, which endElement then rejects.
      long size = -1;
      String sSize = attrs.getValue("", "size");
      if (sSize != null && sSize.length() > 0) {
        try {
          size = Long.parseLong(sSize);
        }
        catch (NumberFormatException e) {
          throw new SAXException("Size (" + sSize + ") must be a number", e);
        }
      }
      jarResource.setSize(size);
      
      byte[] checksum = null;
      String sChecksum = attrs.getValue("", "checksum");
      if (sChecksum != null && sChecksum.length() > 0) {
        try {
          checksum = parseByteArray(sChecksum);
        }
        catch (Exception e) {
          throw new SAXException("Checksum (" + sChecksum + ") invalid", e);
        }
      }
      jarResource.setChecksum(checksum);
    }
  }
  
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if ("jar".equals(qName) && jarResource != null) {
      // Jars lacking a filename, a size of zero or more, or a checksum are not added to the
      // definition.
      if (jarResource.getFilename() != null && jarResource.getSize() > -1 && jarResource.getChecksum() != null) {
        appDefinition.addJarResource(jarResource);
        jarResource = null;
      }
    }
  }
  
  /**
   * Decodes two hex digits per byte, high digit first; e.g. "1aFF" gives 0x1a (26) and 0xFF,
   * stored as -1. An odd length throws before any digit is read.
   */
  protected static byte[] parseByteArray(String hex) {
    int len = hex.length();
    int cnt = len / 2;
    if (cnt * 2 != len) {
      throw new IllegalArgumentException("Length must be even");
    }

    byte[] bytes = new byte[cnt];
    for (int i = 0; i < cnt; i++) {
      bytes[i] = convert(hex.charAt(2 * i), hex.charAt(2 * i + 1));
    }
    return bytes;
  }
  
  protected static byte convert(char hi, char lo) {
    // Computes 16 * high + low; e.g. 'F','F' gives 255, which the byte cast turns into -1.
    return (byte) (16 * convert(hi) + convert(lo));
  }
  
  /**
   * Accepts upper- and lowercase digits; any other character throws, which startElement reports as
   * an invalid checksum.
   */
  private static short convert(char c) {
    if (c >= '0' && c <= '9') {
      return (short) (c - '0');
    }
    else if (c >= 'A' && c <= 'F') {
      return (short) (10 + (c - 'A'));
    }
    else if (c >= 'a' && c <= 'f') {
      return (short) (10 + (c - 'a'));
    }
    else {
      throw new IllegalArgumentException(c + " is not a hex digit");
    }
  }
}
