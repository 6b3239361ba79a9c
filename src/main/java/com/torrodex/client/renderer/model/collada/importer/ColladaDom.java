package com.torrodex.client.renderer.model.collada.importer;

import com.torrodex.client.renderer.model.collada.math.Matrix4f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Small DOM reads shared by the COLLADA library importers (children by name, number lists,
 * matrices, the sources of an element).
 */
final class ColladaDom {
   private ColladaDom() {
   }

   static List<Element> children(Element parent, String name) {
      List<Element> result = new ArrayList<>();
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
         if (n instanceof Element && (name == null || name.equals(name(n)))) {
            result.add((Element) n);
         }
      }
      return result;
   }

   static Element child(Element parent, String name) {
      List<Element> all = children(parent, name);
      return all.isEmpty() ? null : all.get(0);
   }

   static String name(Node node) {
      return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
   }

   /** The attribute's text without a leading '#', null when absent. */
   static String ref(Element element, String attribute) {
      return element.hasAttribute(attribute) ? element.getAttribute(attribute).replaceFirst("^#", "") : null;
   }

   static String[] words(String text) {
      String trimmed = text.trim();
      return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
   }

   static float[] floats(String text) {
      String[] words = words(text);
      float[] result = new float[words.length];
      for (int i = 0; i < words.length; i++) {
         result[i] = Float.parseFloat(words[i]);
      }
      return result;
   }

   /** The 16 floats from offset on, row by row (COLLADA's order). */
   static Matrix4f matrix(float[] f, int offset) {
      Matrix4f m = new Matrix4f();
      m.m00 = f[offset];
      m.m01 = f[offset + 1];
      m.m02 = f[offset + 2];
      m.m03 = f[offset + 3];
      m.m10 = f[offset + 4];
      m.m11 = f[offset + 5];
      m.m12 = f[offset + 6];
      m.m13 = f[offset + 7];
      m.m20 = f[offset + 8];
      m.m21 = f[offset + 9];
      m.m22 = f[offset + 10];
      m.m23 = f[offset + 11];
      m.m30 = f[offset + 12];
      m.m31 = f[offset + 13];
      m.m32 = f[offset + 14];
      m.m33 = f[offset + 15];
      return m;
   }

   /** The {@code <source>} children by id: the text of their float, Name or IDREF array. */
   static Map<String, String> sources(Element parent) {
      Map<String, String> result = new HashMap<>();
      for (Element source : children(parent, "source")) {
         for (Element array : children(source, null)) {
            if (name(array).endsWith("_array")) {
               result.put(source.getAttribute("id"), array.getTextContent());
            }
         }
      }
      return result;
   }

   /** The source id of the child {@code <input>} with this semantic, null when there is none. */
   static String input(Element parent, String semantic) {
      for (Element input : children(parent, "input")) {
         if (semantic.equals(input.getAttribute("semantic"))) {
            return ref(input, "source");
         }
      }
      return null;
   }
}
