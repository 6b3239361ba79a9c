package com.torrodex.shared.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An XML element: its tag name, its own text and its child elements in document order.
 */
public final class XmlNode {
   private final String name;
   private final String text;
   private final List<XmlNode> children;

   XmlNode(final String name, final String text, final List<XmlNode> children) {
      this.name = name;
      this.text = text;
      this.children = Collections.unmodifiableList(new ArrayList<>(children));
   }

   public String getName() {
      return this.name;
   }

   /**
    * The element's own text (not that of its children), trimmed; "" when it has none.
    */
   public String getText() {
      return this.text;
   }

   /**
    * The child elements in document order; empty, never null, for a leaf.
    */
   public List<XmlNode> getChildren() {
      return this.children;
   }

   /**
    * The first child element with this tag name, or null if there is none.
    */
   public XmlNode getFirst(final String childName) {
      for (XmlNode child : this.children) {
         if (child.name.equals(childName)) {
            return child;
         }
      }
      return null;
   }
}
