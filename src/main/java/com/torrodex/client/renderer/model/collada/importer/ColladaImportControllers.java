/*
 * Turns each skin into joints and vertex weights. The controller id is recorded against its skin's
 * geometry id in the importer's resource library. Each JOINT name is resolved to a Joint, and the
 * INV_BIND_MATRIX floats are set on it. Weights then go onto the vertex copies stored under the
 * geometry id plus "VertMap", so the geometry must be read first. Without that map, or without
 * vertex_weights, the skin gets joints but no influences.
 */
package com.torrodex.client.renderer.model.collada.importer;

import com.jmex.model.collada.schema.library_controllersType;
import com.torrodex.client.renderer.model.collada.animation.Joint;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads the skins of {@code <library_controllers>}: the joints a skin names (created here, placed in
 * the skeleton by {@link ColladaImportVisualScene}), their inverse bind matrices, and the weight of
 * each joint on every copy of a geometry vertex the triangle reader made (its "VertMap"). The bind
 * shape matrix is not applied.
 */
final class ColladaImportControllers {
   private ColladaImportControllers() {
   }

   @SuppressWarnings("unchecked")
   static void processControllerLibrary(library_controllersType library) {
      ColladaModel model = ColladaImporter.getModel();
      for (Element controller : ColladaDom.children(library.getElement(), "controller")) {
         Element skin = ColladaDom.child(controller, "skin");
         if (skin == null) {
            continue;
         }
         String geometry = ColladaDom.ref(skin, "source");
         ColladaImporter.put(controller.getAttribute("id"), geometry);
         Map<String, String> sources = ColladaDom.sources(skin);
         Element jointsElement = ColladaDom.child(skin, "joints");
         String[] names = ColladaDom.words(sources.get(ColladaDom.input(jointsElement, "JOINT")));
         String invBindSource = ColladaDom.input(jointsElement, "INV_BIND_MATRIX");
         // The inverse bind matrices are optional. When they are absent the joints keep what they
         // had, and ColladaImportVisualScene fills a still-null one from the node's scene
         // transform.
         float[] invBind = invBindSource != null ? ColladaDom.floats(sources.get(invBindSource)) : null;
         Joint[] joints = new Joint[names.length];
         for (int i = 0; i < names.length; i++) {
            joints[i] = model.getJoint(names[i]);
            // A joint already in the model, for example one named by an earlier skin, is reused,
            // so both skins share one Joint object. New joints get no parent here.
            if (joints[i] == null) {
               joints[i] = new Joint(names[i]);
               model.addJoint(joints[i]);
            }
            if (invBind != null) {
               // Matrix i fills floats i*16 to i*16+15, so the third joint (i = 2) reads from
               // index 32.
               joints[i].setOriginalInvertBindMatrix(ColladaDom.matrix(invBind, i * 16));
            }
         }
         model.setJointIds(names.clone());
         ColladaImporter.setBoneIds(names);

         Element weights = ColladaDom.child(skin, "vertex_weights");
         Map<Integer, List<ColladaImporter.MeshVertPair>> vertMap = (Map<Integer, List<ColladaImporter.MeshVertPair>>) ColladaImporter
               .getResourceLibrary().get(geometry + "VertMap");
         if (weights == null || vertMap == null) {
            continue;
         }
         int jointOffset = 0;
         int weightOffset = 0;
         int stride = 0;
         for (Element input : ColladaDom.children(weights, "input")) {
            int offset = Integer.parseInt(input.getAttribute("offset"));
            // The stride is the highest input offset plus one, which is the count of v entries per
            // influence. JOINT at offset 0 and WEIGHT at offset 1 give stride 2, and a missing
            // input leaves its offset at 0.
            stride = Math.max(stride, offset + 1);
            if ("JOINT".equals(input.getAttribute("semantic"))) {
               jointOffset = offset;
            } else if ("WEIGHT".equals(input.getAttribute("semantic"))) {
               weightOffset = offset;
            }
         }
         float[] weightValues = ColladaDom.floats(sources.get(ColladaDom.input(weights, "WEIGHT")));
         String[] counts = ColladaDom.words(ColladaDom.child(weights, "vcount").getTextContent());
         String[] v = ColladaDom.words(ColladaDom.child(weights, "v").getTextContent());
         int position = 0;
         for (int vertex = 0; vertex < counts.length; vertex++) {
            List<ColladaImporter.MeshVertPair> copies = vertMap.get(vertex);
            // Each influence consumes one stride of v. Position advances even when the vertex has
            // no copies or the joint is -1, which keeps later vertices aligned. With vcount "2 1"
            // and stride 2, vertex 0 reads positions 0 and 2, and vertex 1 reads position 4.
            for (int k = Integer.parseInt(counts[vertex]); k > 0; k--, position += stride) {
               int joint = Integer.parseInt(v[position + jointOffset]);
               // -1 names the bind shape itself, not a joint.
               if (joint >= 0 && copies != null) {
                  // The v entry is an index into the WEIGHT source, not the weight itself.
                  float weight = weightValues[Integer.parseInt(v[position + weightOffset])];
                  for (ColladaImporter.MeshVertPair copy : copies) {
                     joints[joint].addBoneInfluence(copy, weight);
                  }
               }
            }
         }
      }
   }
}
