package com.torrodex.client.renderer.model;

/**
 * An animation of a model, looked up by name through {@link AbstractModelData#getAnimation}.
 */
public interface AnimationData {
   String getName();

   /** Length in seconds. */
   float getLength();

   /** Sets the animation to the given time. */
   void apply(float time);

   boolean shouldLoop();

   void addToModel();

   void removeFromModel();
}
