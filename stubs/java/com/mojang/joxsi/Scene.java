// Stands in for the joxsi dotXSI library (com.mojang.joxsi), which no registry serves.
package com.mojang.joxsi;

import com.mojang.joxsi.loader.SI_Transform;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A loaded dotXSI file: its top-level models and its materials.
 * <p>
 * {@link #load} reads the text form ("xsi 0300txt 0032" header) with the templates SI_Material
 * (with an SI_Texture2D whose first value is the image file), SI_Model, SI_Transform (scale,
 * rotation in degrees, translation), SI_Mesh, SI_Shape (ORDERED arrays POSITION, NORMAL,
 * TEX_COORD_UV) and SI_TriangleList (triangle count, attribute list, material, then the
 * position indices followed by one index block per listed attribute). Other templates are skipped.
 */
public class Scene {
   public Model[] models = new Model[0];
   private final Map<String, Material> materials = new HashMap<>();

   /**
    * The material of that name, as a triangle list refers to it.
    */
   public Material getMaterial(String name) {
      return materials.get(name);
   }

   public static Scene load(InputStream in) throws IOException {
      StreamTokenizer tokens = new StreamTokenizer(new InputStreamReader(in, StandardCharsets.UTF_8));
      tokens.resetSyntax();
      tokens.wordChars(33, 255);
      tokens.whitespaceChars(0, 32);
      tokens.whitespaceChars(',', ',');
      tokens.ordinaryChar('{');
      tokens.ordinaryChar('}');
      tokens.quoteChar('"');
      tokens.commentChar('#');
      // Header: "xsi", version, float size.
      for (int i = 0; i < 3; i++) {
         if (tokens.nextToken() != StreamTokenizer.TT_WORD) {
            throw new IOException("Not a dotXSI text file");
         }
      }
      Template root = new Template("root", null);
      readBody(tokens, root, true);
      Scene scene = new Scene();
      List<Model> top = new ArrayList<>();
      for (Template template : root.children) {
         if (template.type.equals("SI_Material")) {
            Material material = new Material();
            material.name = template.name;
            for (Template child : template.children) {
               if (child.type.equals("SI_Texture2D") && !child.values.isEmpty()) {
                  material.imageName = child.values.get(0);
               }
            }
            scene.materials.put(material.name, material);
         } else if (template.type.equals("SI_Model")) {
            top.add(scene.model(template));
         }
      }
      scene.models = top.toArray(new Model[0]);
      return scene;
   }

   /**
    * Models built here never get actions or an animated transform, so every model this stub loads
    * looks unanimated; joxsi fills both from the animation data of the file.
    */
   private Model model(Template template) {
      Model model = new Model();
      model.name = template.name;
      model.scene = this;
      model.transform = new SI_Transform();
      List<Mesh> meshes = new ArrayList<>();
      List<Model> children = new ArrayList<>();
      for (Template child : template.children) {
         if (child.type.equals("SI_Transform")) {
            float[] v = child.floats(0, 9);
            SI_Transform t = model.transform;
            t.scalX = v[0];
            t.scalY = v[1];
            t.scalZ = v[2];
            t.rotX = v[3];
            t.rotY = v[4];
            t.rotZ = v[5];
            t.transX = v[6];
            t.transY = v[7];
            t.transZ = v[8];
         } else if (child.type.equals("SI_Mesh")) {
            meshes.add(mesh(child));
         } else if (child.type.equals("SI_Model")) {
            children.add(model(child));
         }
      }
      model.meshes = meshes.toArray(new Mesh[0]);
      model.models = children.toArray(new Model[0]);
      return model;
   }

   private Mesh mesh(Template template) throws NumberFormatException {
      Map<String, float[]> arrays = new HashMap<>();
      List<TriangleList> lists = new ArrayList<>();
      for (Template child : template.children) {
         if (child.type.equals("SI_Shape")) {
            List<String> v = child.values;
            int arrayCount = Integer.parseInt(v.get(0));
            int at = 2;
            for (int a = 0; a < arrayCount; a++) {
               int count = Integer.parseInt(v.get(at++));
               String kind = v.get(at++);
               int size = 3;
               if (kind.equals("TEX_COORD_UV")) {
                  at++;
                  size = 2;
               }
               arrays.put(kind, child.floats(at, count * size));
               at += count * size;
            }
         }
      }
      for (Template child : template.children) {
         if (child.type.equals("SI_TriangleList")) {
            List<String> v = child.values;
            int triangles = Integer.parseInt(v.get(0));
            String[] attributes = v.get(1).split("\\|");
            TriangleList list = new TriangleList();
            list.material = v.get(2);
            list.scene = this;
            list.vertices = triangles * 3;
            int at = 3;
            list.positions = expand(arrays.get("POSITION"), 3, child, at, list.vertices);
            at += list.vertices;
            for (String attribute : attributes) {
               if (attribute.equals("NORMAL")) {
                  list.normals = expand(arrays.get("NORMAL"), 3, child, at, list.vertices);
               } else if (attribute.equals("TEX_COORD_UV")) {
                  list.uvs = expand(arrays.get("TEX_COORD_UV"), 2, child, at, list.vertices);
               }
               at += list.vertices;
            }
            lists.add(list);
         }
      }
      Mesh mesh = new Mesh();
      mesh.triangleLists = lists.toArray(new TriangleList[0]);
      return mesh;
   }

   private static float[] expand(float[] source, int size, Template list, int from, int count) {
      float[] result = new float[count * size];
      for (int i = 0; i < count; i++) {
         int index = Integer.parseInt(list.values.get(from + i));
         System.arraycopy(source, index * size, result, i * size, size);
      }
      return result;
   }

   private static void readBody(StreamTokenizer tokens, Template template, boolean toEnd) throws IOException {
      while (true) {
         int token = tokens.nextToken();
         if (token == StreamTokenizer.TT_EOF) {
            if (toEnd) {
               return;
            }
            throw new IOException("Unexpected end of dotXSI file");
         }
         if (token == '}') {
            return;
         }
         if (token == '"') {
            template.values.add(tokens.sval);
         } else if (token == StreamTokenizer.TT_WORD) {
            String word = tokens.sval;
            if (word.startsWith("SI_") || word.startsWith("XSI_")) {
               String name = null;
               token = tokens.nextToken();
               if (token == StreamTokenizer.TT_WORD) {
                  name = tokens.sval;
                  token = tokens.nextToken();
               }
               if (token != '{') {
                  throw new IOException("Expected { after " + word);
               }
               Template child = new Template(word, name);
               readBody(tokens, child, false);
               template.children.add(child);
            } else {
               template.values.add(word);
            }
         }
      }
   }

   /** One template of the file as read: its values in order and its nested templates. */
   private static final class Template {
      final String type;
      final String name;
      final List<String> values = new ArrayList<>();
      final List<Template> children = new ArrayList<>();

      Template(String type, String name) {
         this.type = type;
         this.name = name;
      }

      float[] floats(int from, int count) {
         float[] result = new float[count];
         for (int i = 0; i < count; i++) {
            result[i] = Float.parseFloat(values.get(from + i));
         }
         return result;
      }
   }
}
