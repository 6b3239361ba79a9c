/*
 * Turns each common-profile effect into a ColladaMaterial in the importer's resource library.
 * Colours and floats come from color and number. The texture comes from texture, which follows
 * newparam sampler and surface entries by sid and then looks the image id up in the resource
 * library. Images must be stored before effects for that lookup to yield a file name; otherwise
 * the last name in the chain is kept.
 */
package com.torrodex.client.renderer.model.collada.importer;

import com.jmex.model.collada.schema.library_effectsType;
import com.torrodex.client.renderer.Color;
import com.torrodex.client.renderer.model.collada.material.ColladaMaterial;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads the {@code <library_effects>} of a COLLADA file: each common-profile effect becomes a
 * {@link ColladaMaterial} stored under the effect id, with the colours of its technique and the
 * file of its diffuse (else any) texture.
 */
final class ColladaImportEffect {
   private ColladaImportEffect() {
   }

   static void processEffects(library_effectsType library) {
      for (Element effect : ColladaDom.children(library.getElement(), "effect")) {
         Element profile = ColladaDom.child(effect, "profile_COMMON");
         Element technique = profile != null ? ColladaDom.child(profile, "technique") : null;
         if (technique == null || ColladaDom.children(technique, null).isEmpty()) {
            continue;
         }
         Map<String, Element> params = new HashMap<>();
         for (Element param : ColladaDom.children(profile, "newparam")) {
            params.put(param.getAttribute("sid"), param);
         }
         // Only the first child element of the technique is read as the shading element.
         Element shading = ColladaDom.children(technique, null).get(0);
         String texture = texture(shading, "diffuse", params);
         // The diffuse texture wins. Otherwise the first property in document order that has a
         // texture is used, and once one is found the rest are not checked.
         for (Element property : ColladaDom.children(shading, null)) {
            if (texture == null) {
               texture = texture(shading, ColladaDom.name(property), params);
            }
         }
         String id = effect.getAttribute("id");
         ColladaImporter.put(id, new ColladaMaterial(id, texture, color(shading, "emission"), color(shading, "ambient"),
               color(shading, "diffuse"), color(shading, "specular"), color(shading, "reflective"),
               color(shading, "transparent"), number(shading, "reflectivity"), number(shading, "transparency"),
               number(shading, "shininess") != null ? number(shading, "shininess") : 0.0f, false));
      }
   }

   private static Color color(Element shading, String property) {
      Element value = ColladaDom.child(shading, property);
      Element color = value != null ? ColladaDom.child(value, "color") : null;
      if (color == null) {
         return null;
      }
      float[] c = ColladaDom.floats(color.getTextContent());
      // At least three floats are needed, and alpha defaults to 1, so "0.8 0.2 0.2" gives (0.8,
      // 0.2, 0.2, 1).
      return new Color(c[0], c[1], c[2], c.length > 3 ? c[3] : 1.0f);
   }

   private static Float number(Element shading, String property) {
      Element value = ColladaDom.child(shading, property);
      Element number = value != null ? ColladaDom.child(value, "float") : null;
      // Text that is not a number makes Float.valueOf throw NumberFormatException.
      return number != null ? Float.valueOf(number.getTextContent().trim()) : null;
   }

   /**
    * The file of the property's texture: sampler param, then surface param, then image id, each
    * step taken where the effect declares it.
    */
   private static String texture(Element shading, String property, Map<String, Element> params) {
      Element value = ColladaDom.child(shading, property);
      Element texture = value != null ? ColladaDom.child(value, "texture") : null;
      if (texture == null) {
         return null;
      }
      String name = texture.getAttribute("texture");
      // Example: texture "s", with a newparam s whose sampler2D source is "f" and a newparam f
      // whose surface init_from is "img", ends with name "img". A step whose param or element is
      // missing leaves the name as it is, so a texture that names an image id directly also
      // resolves.
      for (String step : new String[] {"sampler2D", "surface"}) {
         Element param = params.get(name);
         Element holder = param != null ? ColladaDom.child(param, step) : null;
         Element next = holder != null ? ColladaDom.child(holder, step.equals("surface") ? "init_from" : "source") : null;
         if (next != null) {
            name = next.getTextContent().trim();
         }
      }
      Object file = ColladaImporter.getResourceLibrary().get(name);
      // The library also holds non-String values such as materials, hence the type check. When no
      // String is stored under the name, the name itself is returned.
      return file instanceof String ? (String) file : name;
   }
}
