/*
 * Holds one node of a model's skeleton: the transforms that posing reads and writes, the bone
 * index that links it to an animation's matrices, its parent and child links, and the vertex
 * weights it moves. The copy constructor copies values but no links and no influences. A copied
 * model is therefore built joint by joint first and then wired with copyParent and copyChilds,
 * which look joints up by name in the target model. Those lookups only find joints already added
 * to that model.
 */
package com.torrodex.client.renderer.model.collada.animation;

import com.torrodex.client.renderer.model.collada.importer.ColladaImporter;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.math.Matrix4f;
import com.torrodex.math.Vector3f;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a model's skeleton (a bone or a null).
 */
public final class Joint {
   private final String name;
   /**
    * ForwardKinematics.updateBoneTransformations writes the model-space pose into this object in
    * place, so anyone holding the reference sees each new pose.
    */
   private Matrix4f bindMatrix = new Matrix4f();
   private Matrix4f originalBindMatrix;
   private Matrix4f originalInvertBindMatrix;
   /**
    * Used by posing as the local transform when the evaluated animation has no matrix for this
    * joint; when null, posing uses a new Matrix4f instead.
    */
   private Matrix4f bindmatrixOffset;
   private Vector3f bindMatrixScale;
   /**
    * The slot under which ColladaAnimation stores and returns this joint's animation matrix.
    */
   private short boneIndex;
   private Joint parent;
   private List<Joint> childList;
   private final List<BoneInfluence> boneInfluenceList = new ArrayList<>();
   private boolean isBlendOrChildOfBlend;
   private boolean isStanding;
   private float mountRotationOffset;
   private float rotationX;
   private float rotationY;
   private float rotationZ;
   private boolean updateJoint;

   public Joint(String name) {
      this.name = name;
   }

   /**
    * A copy of another model's joint, without its parent and child links (see
    * {@link #copyParent} and {@link #copyChilds}).
    */
   public Joint(Joint other) {
      this.name = other.name;
      // Each copied matrix is a new object, so posing the copy's bindMatrix does not move the
      // source joint's.
      this.bindMatrix = new Matrix4f(other.bindMatrix);
      this.originalBindMatrix = copyOf(other.originalBindMatrix);
      this.originalInvertBindMatrix = copyOf(other.originalInvertBindMatrix);
      this.bindmatrixOffset = copyOf(other.bindmatrixOffset);
      this.bindMatrixScale = other.bindMatrixScale != null ? new Vector3f(other.bindMatrixScale) : null;
      this.boneIndex = other.boneIndex;
      this.isBlendOrChildOfBlend = other.isBlendOrChildOfBlend;
      this.isStanding = other.isStanding;
      this.mountRotationOffset = other.mountRotationOffset;
      this.rotationX = other.rotationX;
      this.rotationY = other.rotationY;
      this.rotationZ = other.rotationZ;
      // The influence list of a copy starts empty; influences have to be added again with
      // addBoneInfluence.
      this.updateJoint = other.updateJoint;
   }

   private static Matrix4f copyOf(Matrix4f matrix) {
      return matrix != null ? new Matrix4f(matrix) : null;
   }

   /** Links this joint to the joints of {@code model} that have the names of the source's children. */
   public void copyChilds(Joint source, ColladaModel model) {
      // A source without children leaves this joint's list as it is, which is null for a fresh
      // copy.
      if (source.childList == null) {
         return;
      }
      // A new list replaces any earlier one, so calling copyChilds twice does not duplicate
      // children.
      childList = new ArrayList<>();
      for (Joint child : source.childList) {
         Joint own = model.getJoint(child.getName());
         // Children the target model lacks are skipped: source children A and B with only A in the
         // model give the list [A].
         if (own != null) {
            childList.add(own);
         }
      }
   }

   /** Links this joint to the joint of {@code model} that has the name of the source's parent. */
   public void copyParent(Joint source, ColladaModel model) {
      // Null both when the source is a root and when the model has no joint of the parent's name.
      parent = source.parent != null ? model.getJoint(source.parent.getName()) : null;
   }

   public String getName() {
      return name;
   }

   public Matrix4f getBindMatrix() {
      return bindMatrix;
   }

   public void setBindMatrix(Matrix4f bindMatrix) {
      // Replaces the object itself; posing then writes into the new object and no longer into the
      // old one.
      this.bindMatrix = bindMatrix;
   }

   public Matrix4f getOriginalBindMatrix() {
      return originalBindMatrix;
   }

   public void setOriginalBindMatrix(Matrix4f originalBindMatrix) {
      this.originalBindMatrix = originalBindMatrix;
   }

   public Matrix4f getOriginalInvertBindMatrix() {
      return originalInvertBindMatrix;
   }

   public void setOriginalInvertBindMatrix(Matrix4f originalInvertBindMatrix) {
      this.originalInvertBindMatrix = originalInvertBindMatrix;
   }

   public void setBindmatrixOffset(Matrix4f bindmatrixOffset) {
      this.bindmatrixOffset = bindmatrixOffset;
   }

   /** The rest transform of this joint relative to its parent (the .wom "bind offset"). */
   public Matrix4f getBindmatrixOffset() {
      return bindmatrixOffset;
   }

   public Vector3f getBindMatrixScale() {
      return bindMatrixScale;
   }

   public void setBindMatrixScale(Vector3f bindMatrixScale) {
      this.bindMatrixScale = bindMatrixScale;
   }

   public short getBoneIndex() {
      return boneIndex;
   }

   public void setBoneIndex(short boneIndex) {
      this.boneIndex = boneIndex;
   }

   public Joint getParent() {
      return parent;
   }

   public void setParent(Joint parent) {
      this.parent = parent;
   }

   /** Null until a child is added. */
   public List<Joint> getChildList() {
      // The live list, so changes to it change the skeleton that posing walks; callers must handle
      // null.
      return childList;
   }

   public void setChildList(List<Joint> childList) {
      this.childList = childList;
   }

   public void addBoneInfluence(ColladaImporter.MeshVertPair vertex, float weight) {
      // Every call appends, so the same vertex added twice has two influences.
      boneInfluenceList.add(new BoneInfluence(vertex, weight));
   }

   public List<BoneInfluence> getBoneInfluenceList() {
      return boneInfluenceList;
   }

   public void clearBoneInfluenceList() {
      boneInfluenceList.clear();
   }

   public void setIsBlendOrChildOfBlend(boolean isBlendOrChildOfBlend) {
      this.isBlendOrChildOfBlend = isBlendOrChildOfBlend;
   }

   public void setIsStanding(boolean isStanding) {
      this.isStanding = isStanding;
   }

   public boolean isStanding() {
      return isStanding;
   }

   public float getMountRotationOffset() {
      return mountRotationOffset;
   }

   public void setMountRotationOffset(float mountRotationOffset) {
      this.mountRotationOffset = mountRotationOffset;
   }

   public float getRotationX() {
      return rotationX;
   }

   public void setRotationX(float rotationX) {
      this.rotationX = rotationX;
   }

   public float getRotationY() {
      return rotationY;
   }

   public void setRotationY(float rotationY) {
      this.rotationY = rotationY;
   }

   public float getRotationZ() {
      return rotationZ;
   }

   public void setRotationZ(float rotationZ) {
      this.rotationZ = rotationZ;
   }

   public void setUpdateJoint(boolean updateJoint) {
      this.updateJoint = updateJoint;
   }

   /**
    * The weight with which this joint moves one vertex of a mesh.
    */
   public static final class BoneInfluence {
      private final ColladaImporter.MeshVertPair boneVertexPosition;
      private final float weight;

      public BoneInfluence(ColladaImporter.MeshVertPair boneVertexPosition, float weight) {
         this.boneVertexPosition = boneVertexPosition;
         this.weight = weight;
      }

      public ColladaImporter.MeshVertPair getBoneVertexPosition() {
         return boneVertexPosition;
      }

      public float getWeight() {
         return weight;
      }
   }
}
