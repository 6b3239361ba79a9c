package com.torrodex.client.renderer.model.collada.util;

/**
 * Small helpers of the COLLADA code.
 */
public final class Util {
   /** The axis of a joint rotation. */
   public enum Axle {
      X_AXLE, Y_AXLE, Z_AXLE
   }

   private Util() {
   }

   /**
    * {@code text} without its first character when that is {@code sign} ("#id" becomes "id").
    */
   public static String removeFirstIfSign(String text, String sign) {
      if (text.startsWith(sign)) {
         return text.substring(sign.length());
      }
      return text;
   }
}
