/*
 * An immutable holder for one vehicle-control record: two ids, seven float offsets and limits, and
 * a place id, the same shape as the values read for CMD_SET_VEHICLE_CONTROLLER. Fields are set
 * once in the constructor and read through plain getters, so a record can wait in a queue and be
 * applied later unchanged.
 */
package com.torrodex.client.comm;

/**
 * A vehicle control for the player that arrived before its carrier; applied once the carrier is
 * added.
 */
public final class CarrierControllerPending {
   private final long controller;
   private final long carrier;
   private final float xOffset;
   private final float yOffset;
   private final float hOffset;
   private final float maxDepth;
   private final float maxHeight;
   private final float maxHeightDiff;
   private final float vehicleRotation;
   private final byte placeId;

   /**
    * Arguments run in field order. Seven of them share the float type, so swapping two compiles
    * and silently mixes them up.
    */
   public CarrierControllerPending(long controller, long carrier, float xOffset, float yOffset, float hOffset,
         float maxDepth, float maxHeight, float maxHeightDiff, float vehicleRotation, byte placeId) {
      this.controller = controller;
      this.carrier = carrier;
      this.xOffset = xOffset;
      this.yOffset = yOffset;
      this.hOffset = hOffset;
      this.maxDepth = maxDepth;
      this.maxHeight = maxHeight;
      this.maxHeightDiff = maxHeightDiff;
      this.vehicleRotation = vehicleRotation;
      this.placeId = placeId;
   }

   public long getController() {
      return controller;
   }

   public long getCarrier() {
      return carrier;
   }

   public float getxOffset() {
      return xOffset;
   }

   public float getyOffset() {
      return yOffset;
   }

   public float gethOffset() {
      return hOffset;
   }

   public float getMaxDepth() {
      return maxDepth;
   }

   public float getMaxHeight() {
      return maxHeight;
   }

   public float getMaxHeightDiff() {
      return maxHeightDiff;
   }

   public float getVehicleRotation() {
      return vehicleRotation;
   }

   public byte getPlaceId() {
      return placeId;
   }
}
