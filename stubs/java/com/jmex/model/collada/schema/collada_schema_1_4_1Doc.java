// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads a COLLADA 1.4.1 document.
 */
public class collada_schema_1_4_1Doc {
   public collada_schema_1_4_1Doc() {
   }

   /**
    * Parses the XML of {@code source}; the result is the node a {@link COLLADAType} is made from.
    */
   public Document load(InputStream source) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return factory.newDocumentBuilder().parse(source);
   }
}
