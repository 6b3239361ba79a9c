/*
 * Parses XML text with XmlParser into an XmlNode tree, then checks names, text, children and
 * lookup of a child by name. It also checks that malformed input raises IOException.
 */
package com.torrodex.shared.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XmlParserTest {

   /**
    * Feeds the string to the stream-based parser as UTF-8 bytes.
    */
   private static XmlNode parse(final String xml) throws IOException {
      return XmlParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
   }

   @Test
   void elementsBecomeNodesWithTheirOwnTextAndChildren() throws IOException {
      final XmlNode root = parse("<root><horse.dae a=\"1\">\n <mountrotation> 90.5 </mountrotation><!-- c --><standing/>"
            + "</horse.dae><cow/></root>");
      assertEquals("root", root.getName());
      assertEquals(2, root.getChildren().size());
      final XmlNode horse = root.getChildren().get(0);
      assertEquals("horse.dae", horse.getName());
      // Only whitespace sits directly inside horse.dae, and text is trimmed, as the spaces around
      // 90.5 show.
      assertEquals("", horse.getText());
      assertEquals("90.5", horse.getFirst("mountrotation").getText());
      assertEquals(0, horse.getFirst("standing").getChildren().size());
      // getFirst returns null when no child has that name.
      assertNull(horse.getFirst("missing"));
   }

   @Test
   void brokenXmlIsAnIoException() {
      // The open element is never closed before root ends.
      assertThrows(IOException.class, () -> parse("<root><open></root>"));
   }
}
