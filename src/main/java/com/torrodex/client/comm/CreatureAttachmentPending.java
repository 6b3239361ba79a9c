/*
 * An immutable record of one attachment: passenger and carrier ids, an x/y/z offset and a place
 * id, the same shape as the values read for CMD_ATTACH_CREATURE.
 */
package com.torrodex.client.comm;

/**
 * An attachment of a passenger that arrived before its carrier; applied once the carrier is added.
 */
public final class CreatureAttachmentPending {
   private final long passengerId;
   private final long carrierId;
   private final float offx;
   private final float offy;
   private final float offz;
   private final byte placeId;

   /**
    * The three offsets are all floats, so callers must pass them as offx, offy, offz.
    */
   public CreatureAttachmentPending(long passengerId, long carrierId, float offx, float offy, float offz, byte placeId) {
      this.passengerId = passengerId;
      this.carrierId = carrierId;
      this.offx = offx;
      this.offy = offy;
      this.offz = offz;
      this.placeId = placeId;
   }

   public long getPassengerId() {
      return passengerId;
   }

   public long getCarrierId() {
      return carrierId;
   }

   public float getOffx() {
      return offx;
   }

   public float getOffy() {
      return offy;
   }

   public float getOffz() {
      return offz;
   }

   public byte getPlaceId() {
      return placeId;
   }
}
