// Stands in for the jME COLLADA schema binding (com.jmex.model.collada.schema), which no registry serves.
package com.jmex.model.collada.schema;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base of the element wrappers: one DOM element, its attributes and its child elements by name.
 */
public class ElementType {
   private final Element element;

   ElementType(Element element) {
      this.element = element;
   }

   /** The wrapped DOM element, for the parts of the document this binding has no type for. */
   public Element getElement() {
      return element;
   }

   final List<Element> children(String name) {
      List<Element> result = new ArrayList<>();
      for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n instanceof Element && name.equals(localName(n))) {
            result.add((Element) n);
         }
      }
      return result;
   }

   final Element child(String name) {
      List<Element> all = children(name);
      return all.isEmpty() ? null : all.get(0);
   }

   final Element childAt(String name, int index) {
      return children(name).get(index);
   }

   final boolean has(String name) {
      return child(name) != null;
   }

   /** The attribute's text, null when absent. */
   final String attr(String name) {
      return element.hasAttribute(name) ? element.getAttribute(name) : null;
   }

   /** The attribute as a number, def when absent. */
   final BigInteger number(String name, int def) {
      String value = attr(name);
      return value == null ? BigInteger.valueOf(def) : new BigInteger(value.trim());
   }

   final String text() {
      return element.getTextContent();
   }

   static String localName(Node node) {
      return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
   }
}
