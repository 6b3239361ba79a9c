/*
 * Walks each visual scene depth-first from its top-level nodes, carrying the parent's world matrix
 * and the nearest enclosing joint into processNode. Each node's local matrix comes from transform
 * and is multiplied onto the parent's world matrix. Joint nodes get their bind data and are linked
 * under the enclosing joint. Geometry instances hand that world matrix to the meshes of geometries
 * already in the model. Joints are looked up first, so those a skin created are reused and keep
 * the skin's inverse bind matrix.
 */
package com.torrodex.client.renderer.model.collada.importer;

import com.jmex.model.collada.schema.library_visual_scenesType;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.math.Vector3f;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * Reads the node trees of {@code <library_visual_scenes>}: joint nodes become the model's skeleton
 * (each joint's rest transform relative to its parent joint, its model-space bind matrix, the first
 * top-level joint as the root), and a geometry placed by a node gets that node's transform as the
 * bind matrix of its meshes.
 */
final class ColladaImportVisualScene {
   private ColladaImportVisualScene() {
   }

   static void processVisualSceneLibrary(library_visual_scenesType library) {
      for (Element scene : ColladaDom.children(library.getElement(), "visual_scene")) {
         for (Element node : ColladaDom.children(scene, "node")) {
            // Each top-level node starts from the identity matrix and no parent joint.
            processNode(node, new Matrix4f(), null);
         }
      }
   }

   private static void processNode(Element node, Matrix4f parentWorld, Joint parentJoint) {
      ColladaModel model = ColladaImporter.getModel();
      Matrix4f local = transform(node);
      // The parent's matrix comes first: a parent translating by (1,0,0) and a child by (0,2,0)
      // give a world translation of (1,2,0).
      Matrix4f world = parentWorld.mult(local, new Matrix4f());
      // A node that is not a joint passes the enclosing joint on, so a joint below a plain node
      // still links to the joint above it.
      Joint joint = parentJoint;
      if ("JOINT".equals(node.getAttribute("type"))) {
         joint = joint(model, node);
         // A top-level joint takes the transforms of the nodes above it, since posing starts
         // from the root joint alone.
         joint.setBindmatrixOffset(parentJoint == null ? new Matrix4f(world)
               : parentJoint.getBindMatrix().invert().mult(world, new Matrix4f()));
         // The offset above reads the parent's bind matrix, so each joint's bind matrix must be
         // set before its child nodes are walked, which the recursion at the end ensures.
         joint.setBindMatrix(new Matrix4f(world));
         joint.setOriginalBindMatrix(new Matrix4f(world));
         // An inverse bind matrix read from a skin is kept; only joints without one take the
         // inverse of their scene transform.
         if (joint.getOriginalInvertBindMatrix() == null) {
            joint.setOriginalInvertBindMatrix(world.invert());
         }
         // Per-axis scale is the length of each column of the 3x3 part, so a scale of (2,1,1)
         // under any rotation gives (2,1,1).
         joint.setBindMatrixScale(new Vector3f(new Vector3f(world.m00, world.m10, world.m20).length(),
               new Vector3f(world.m01, world.m11, world.m21).length(), new Vector3f(world.m02, world.m12, world.m22).length()));
         if (parentJoint != null) {
            if (parentJoint.getChildList() == null) {
               parentJoint.setChildList(new ArrayList<Joint>());
            }
            joint.setParent(parentJoint);
            parentJoint.getChildList().add(joint);
         } else if (model.getRootJointName() == null) {
            model.setRootJointName(joint.getName());
            model.setHasSkeleton(true);
            model.calculateRootVectorLength(joint);
         }
         model.setJointIds(new String[] {joint.getName()});
      }
      for (Element instance : ColladaDom.children(node, "instance_geometry")) {
         String geometryId = ColladaDom.ref(instance, "url");
         // Each node instancing a geometry overwrites its meshes' bind matrices, so the last such
         // node walked wins.
         for (ColladaGeometry geometry : model.getGeometryArray() != null ? model.getGeometryArray() : new ColladaGeometry[0]) {
            if (geometry.getName().equals(geometryId) && geometry.getTriangleMeshArray() != null) {
               for (TriangleMesh mesh : geometry.getTriangleMeshArray()) {
                  if (mesh != null) {
                     mesh.setBindMatrix(new Matrix4f(world));
                     mesh.setInvertBindMatrix(world.invert());
                  }
               }
            }
         }
      }
      for (Element child : ColladaDom.children(node, "node")) {
         processNode(child, world, joint);
      }
   }

   /** The joint a skin already named by this node's sid, id or name; else a new one. */
   private static Joint joint(ColladaModel model, Element node) {
      for (String attribute : new String[] {"sid", "id", "name"}) {
         // The first of sid, id and name whose value names a joint already in the model wins.
         if (node.hasAttribute(attribute) && model.getJoint(node.getAttribute(attribute)) != null) {
            return model.getJoint(node.getAttribute(attribute));
         }
      }
      String name = node.hasAttribute("sid") ? node.getAttribute("sid")
            : node.hasAttribute("name") ? node.getAttribute("name") : node.getAttribute("id");
      Joint joint = new Joint(name);
      model.addJoint(joint);
      return joint;
   }

   /** The node's transform elements multiplied in document order. */
   private static Matrix4f transform(Element node) {
      // Each element is multiplied on the right, so the last one applies to points first:
      // translate (5,0,0) then scale (2,2,2) maps (1,0,0) to (7,0,0).
      Matrix4f result = new Matrix4f();
      for (Element element : ColladaDom.children(node, null)) {
         String kind = ColladaDom.name(element);
         if (!kind.equals("matrix") && !kind.equals("translate") && !kind.equals("rotate") && !kind.equals("scale")) {
            continue;
         }
         float[] f = ColladaDom.floats(element.getTextContent());
         Matrix4f m = new Matrix4f();
         if (kind.equals("matrix")) {
            m = ColladaDom.matrix(f, 0);
         } else if (kind.equals("translate")) {
            m.m03 = f[0];
            m.m13 = f[1];
            m.m23 = f[2];
         } else if (kind.equals("scale")) {
            m.m00 = f[0];
            m.m11 = f[1];
            m.m22 = f[2];
         } else {
            float length = new Vector3f(f[0], f[1], f[2]).length();
            // The axis is normalized and the angle is in degrees. For example, rotate 0 0 1 90
            // gives c = 0 and s = 1, so m01 = -1 and m10 = 1, turning (1,0,0) into (0,1,0).
            float x = f[0] / length, y = f[1] / length, z = f[2] / length;
            float c = (float) Math.cos(Math.toRadians(f[3])), s = (float) Math.sin(Math.toRadians(f[3])), t = 1 - c;
            m.m00 = t * x * x + c;
            m.m01 = t * x * y - s * z;
            m.m02 = t * x * z + s * y;
            m.m10 = t * x * y + s * z;
            m.m11 = t * y * y + c;
            m.m12 = t * y * z - s * x;
            m.m20 = t * x * z - s * y;
            m.m21 = t * y * z + s * x;
            m.m22 = t * z * z + c;
         }
         result = result.mult(m, new Matrix4f());
      }
      return result;
   }
}
