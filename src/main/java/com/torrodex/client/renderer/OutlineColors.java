/*
 * Holds the shared outline colour constants, all fully opaque with alpha 1.0. The private
 * constructor keeps the class a plain holder that is never instantiated.
 */
package com.torrodex.client.renderer;

/**
 * Default outline colours of picked objects; alpha is the outline opacity.
 */
public final class OutlineColors {
   public static final Color NEUTRAL = new Color(1.0f, 1.0f, 1.0f, 1.0f);
   public static final Color ALLY = new Color(0.0f, 1.0f, 0.0f, 1.0f);
   public static final Color FRIEND = new Color(0.0f, 0.5f, 1.0f, 1.0f);
   public static final Color HOSTILE = new Color(1.0f, 0.0f, 0.0f, 1.0f);
   public static final Color GM = new Color(1.0f, 0.5f, 0.0f, 1.0f);
   public static final Color DEV = new Color(1.0f, 0.0f, 1.0f, 1.0f);

   private OutlineColors() {
   }
}
