package com.torrodex.shared.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads an XML document into XmlNodes. Attributes, comments and processing instructions are left
 * out.
 */
public final class XmlParser {
   /** Makes errors exceptions instead of lines on stderr; warnings are ignored. */
   private static final ErrorHandler ERROR_HANDLER = new ErrorHandler() {
      @Override
      public void warning(final SAXParseException exception) {
      }

      @Override
      public void error(final SAXParseException exception) throws SAXException {
         throw exception;
      }

      @Override
      public void fatalError(final SAXParseException exception) throws SAXException {
         throw exception;
      }
   };

   private XmlParser() {
   }

   /**
    * Reads the whole stream and closes it.
    *
    * @return the root element
    * @throws IOException if the stream is null, cannot be read or is not well-formed XML
    */
   public static XmlNode parse(final InputStream in) throws IOException {
      if (in == null) {
         throw new IOException("No XML stream");
      }
      try (InputStream stream = in) {
         final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setExpandEntityReferences(false);
         factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         final DocumentBuilder builder = factory.newDocumentBuilder();
         builder.setErrorHandler(ERROR_HANDLER);
         final Document document = builder.parse(stream);
         return toNode(document.getDocumentElement());
      } catch (ParserConfigurationException | SAXException e) {
         throw new IOException("Could not parse XML: " + e.getMessage(), e);
      }
   }

   private static XmlNode toNode(final Element element) {
      final StringBuilder text = new StringBuilder();
      final List<XmlNode> children = new ArrayList<>();
      for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child.getNodeType() == Node.ELEMENT_NODE) {
            children.add(toNode((Element) child));
         } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
            text.append(child.getNodeValue());
         }
      }
      return new XmlNode(element.getTagName(), text.toString().trim(), children);
   }
}
