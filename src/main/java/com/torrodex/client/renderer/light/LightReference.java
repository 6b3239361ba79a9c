package com.torrodex.client.renderer.light;

/**
 * Slot of a light manager's light list.
 */
public final class LightReference {
   public LightSource source;
}
