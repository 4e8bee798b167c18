/*
 * Reads an application definition stream fully into memory, parses it with SAX into an
 * AppDefinition, and keeps the raw bytes so write can later save exactly what was parsed. load
 * must run before write; until then write outputs nothing.
 */
package com.taltalix.ftr.loader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class AppDefinitionLoader {

  /**
   * Main class kept when the app element has no non-blank mainClass attribute.
   */
  private static final String DFLT_MAIN_CLASS = "com.taltalix.ftr.Main";
  
  /**
   * Bytes from the most recent load; each call replaces them.
   */
  private byte[] content;
  
  public AppDefinitionLoader() {
    
  }
  
  public AppDefinition load(InputStream in) throws Exception {
    AppDefinition appDefinition = new AppDefinition();
    appDefinition.setMainClass(DFLT_MAIN_CLASS);
    
    ByteArrayOutputStream copy = new ByteArrayOutputStream(2048);
    byte buf[] = new byte[2048];
    int bytesRead;
    // read returns -1 at end of stream, so the whole stream is drained before parsing and the same
    // bytes can later be saved unchanged.
    while ((bytesRead = in.read(buf, 0, buf.length)) > -1) {
      copy.write(buf, 0, bytesRead);
    }
    
    content = copy.toByteArray();
    
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // the definition is downloaded, so don't resolve external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    SAXParser parser = factory.newSAXParser();
    InputStream copyIn = new ByteArrayInputStream(content);
    parser.parse(copyIn, new AppDefinitionParser(appDefinition));
     
    return appDefinition;
  }
  
  public void write(OutputStream out) throws IOException {
    if (content != null) {
      out.write(content);
    }
  }
}
