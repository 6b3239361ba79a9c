package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.animation.Joint;
import com.torrodex.math.Quaternion;
import com.torrodex.math.Vector3f;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.PlayerBodyRenderable;
import com.torrodex.math.Transform;
import com.torrodex.math.Vector;

/**
 * Where a rider sits on its carrier: the offset (x, y, h) from the carrier's origin to the mount
 * null named by mountPlace, the rotation of that joint and whether the rider stands. The creature
 * mount joint position is this model's own "NullMount" null, filled in by its owner.
 */
public class MountOffsets {
   private float mountOffsetX;
   private float mountOffsetY;
   private float mountOffsetH;
   private float mountJointRotationOffset;
   private final Vector creatureMountJointPosition = new Vector();
   private String mountPlace;
   private boolean hasCarrierCreatureMountJoint;
   private boolean standing;
   private boolean tryReattachModel;
   private boolean useOnlyHeight;
   private float heightOffsetFromServer;

   public float getMountOffsetX() {
      return mountOffsetX;
   }

   public float getMountOffsetY() {
      return mountOffsetY;
   }

   public float getMountOffsetH() {
      return mountOffsetH;
   }

   public float getMountJointRotationOffset() {
      return mountJointRotationOffset;
   }

   public Vector getCreatureMountJointPosition() {
      return creatureMountJointPosition;
   }

   public String getMountPlace() {
      return mountPlace;
   }

   public void setMountPlace(String mountPlace) {
      this.mountPlace = mountPlace;
   }

   public boolean hasCarrierCreatureMountJoint() {
      return hasCarrierCreatureMountJoint;
   }

   public void setHasCarrierCreatureMountJoint(boolean hasCarrierCreatureMountJoint) {
      this.hasCarrierCreatureMountJoint = hasCarrierCreatureMountJoint;
   }

   public boolean isStanding() {
      return standing;
   }

   public boolean getTryReattachModel() {
      return tryReattachModel;
   }

   public void setTryReattachModel(boolean tryReattachModel) {
      this.tryReattachModel = tryReattachModel;
   }

   public void setUseOnlyHeight(boolean useOnlyHeight) {
      this.useOnlyHeight = useOnlyHeight;
   }

   public void setHeightOffsetFromServer(float heightOffsetFromServer) {
      this.heightOffsetFromServer = heightOffsetFromServer;
   }

   /**
    * Forgets the carrier: offsets and joint rotation back to 0, no mount place, no flags. The
    * creature mount joint position is this model's own and is kept.
    */
   public void reset() {
      mountOffsetX = 0.0f;
      mountOffsetY = 0.0f;
      mountOffsetH = 0.0f;
      mountJointRotationOffset = 0.0f;
      mountPlace = null;
      hasCarrierCreatureMountJoint = false;
      standing = false;
      tryReattachModel = false;
      useOnlyHeight = false;
      heightOffsetFromServer = 0.0f;
   }

   /**
    * Offsets for a creature rider (rider) on a creature carrier (carrier), from the carrier's
    * mount null.
    */
   public void calculateMountOffsetCreatureCell(CreatureCellRenderable rider, CreatureCellRenderable carrier) {
      calculate(rider.getMountOffset().getCreatureMountJointPosition(), carrier);
   }

   /**
    * The offset is the carrier's mount null less the rider's own mount joint, so the rider's
    * joint sits on the null; the joint's properties give the rotation and the stance.
    */
   private void calculate(Vector riderJoint, CreatureCellRenderable carrier) {
      AbstractModelData data = carrier.getModelWrapper().getModelData();
      if (data == null || mountPlace == null || !data.hasNull(mountPlace)) {
         return;
      }
      Vector mount = data.getNullOffset(mountPlace, new Vector());
      if (useOnlyHeight) {
         mountOffsetX = 0.0f;
         mountOffsetY = 0.0f;
         mountOffsetH = heightOffsetFromServer;
      } else {
         mountOffsetX = mount.vector[0] - riderJoint.vector[0];
         mountOffsetH = mount.vector[1] - riderJoint.vector[1];
         mountOffsetY = mount.vector[2] - riderJoint.vector[2];
      }
      if (data instanceof AbstractColladaModelData) {
         Joint joint = ((AbstractColladaModelData) data).getModel().getJoint(mountPlace);
         if (joint != null) {
            mountJointRotationOffset = joint.getMountRotationOffset();
            standing = joint.isStanding();
         }
      }
   }

   /**
    * Offsets for the player's own body on the carrier.
    */
   public void calculateMountOffsetCreatureBody(CreatureCellRenderable carrier) {
      calculate(creatureMountJointPosition, carrier);
   }

   /**
    * Adds the mount offset, turned by the carrier's rotation, to a view transform.
    */
   public void addRotatedMountOffset(Transform transform, CreatureCellRenderable carrier, boolean reflection, boolean render) {
      if (carrier == null || !hasCarrierCreatureMountJoint) {
         return;
      }
      Vector3f offset = new Vector3f(mountOffsetX, mountOffsetH, mountOffsetY);
      new Quaternion().fromAngles(0.0f, (float) Math.toRadians(carrier.getRot()), 0.0f).rotate(offset, offset);
      // The view translation is the negated camera position; the mirrored view of a reflection
      // keeps the height positive.
      transform.translation.x -= offset.x;
      transform.translation.y += reflection ? offset.y : -offset.y;
      transform.translation.z -= offset.z;
   }

   /**
    * Tries again to attach the player's body to the carrier once the carrier's model has loaded;
    * true when it is attached.
    */
   public boolean tryReAttachModelToMount(World world, PlayerBodyRenderable body, CreatureCellRenderable carrier) {
      if (carrier == null || !carrier.getModelWrapper().isLoaded()) {
         return false;
      }
      tryReattachModel = false;
      if (mountPlace != null && carrier.getModelWrapper().getModelData().hasNull(mountPlace)) {
         hasCarrierCreatureMountJoint = true;
         return true;
      }
      return false;
   }
}
