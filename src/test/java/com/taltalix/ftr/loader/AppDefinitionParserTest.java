/*
 * Feeds small XML app definitions through AppDefinitionLoader and checks how it handles malformed
 * jar attributes, jar entries that lack required attributes, and the mainClass attribute.
 */
package com.taltalix.ftr.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class AppDefinitionParserTest {

  @Test
  void badSizeOrChecksumIsRejected() {
    // A non-numeric size, an odd count of hex digits and a non-hex digit must each make the parse
    // fail with SAXException; the jar text serves as the failure message.
    for (String jar : new String[] {
        "filename='a.jar' size='ten' checksum='00ff'",
        "filename='a.jar' size='10' checksum='00f'",
        "filename='a.jar' size='10' checksum='0g'" }) {
      assertThrows(SAXException.class, () -> load("<app><jar " + jar + "/></app>"), jar);
    }
  }

  @Test
  void incompleteJarEntriesAreLeftOut() throws Exception {
    // Entries without a filename, size or checksum are skipped without an error, so only the
    // complete entry remains.
    AppDefinition definition = load("<app>"
        + "<jar size='10' checksum='00ff'/>"
        + "<jar filename='nosize.jar' checksum='00ff'/>"
        + "<jar filename='nochecksum.jar' size='10'/>"
        + "<jar filename='a.jar' name='A' size='10' checksum='00FF'/>"
        + "</app>");

    // Checksum 00FF decodes to the bytes 0 and 0xff, so uppercase hex is accepted.
    JarResource expected = new JarResource("a.jar", 10, new byte[] { 0, (byte) 0xff });
    expected.setName("A");
    assertEquals(Collections.singletonList(expected), definition.getJarResources());
  }

  @Test
  void missingOrBlankMainClassKeepsDefault() throws Exception {
    assertEquals("com.taltalix.ftr.Main", load("<app/>").getMainClass());
    // A blank attribute keeps the default main class, and a set one is trimmed.
    assertEquals("com.taltalix.ftr.Main", load("<app mainClass='  '/>").getMainClass());
    assertEquals("x.Y", load("<app mainClass=' x.Y '/>").getMainClass());
  }

  private static AppDefinition load(String xml) throws Exception {
    return new AppDefinitionLoader().load(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }
}
