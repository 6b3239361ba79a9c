package com.torrodex.client.renderer.model;

/**
 * Told when the model of a {@link ModelResourceWrapper} has been loaded.
 */
public interface ModelLoadListener {
   void modelLoaded(ModelResourceWrapper model);

   /** True when the listener wants its own copy of the model data rather than a shared one. */
   boolean wantNewModelCopy();
}
