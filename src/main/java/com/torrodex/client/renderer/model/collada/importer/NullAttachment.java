package com.torrodex.client.renderer.model.collada.importer;

/**
 * A model attached to a null (joint) of another model.
 */
public final class NullAttachment {
   private final String name;
   private final ColladaModel model;

   public NullAttachment(String name, ColladaModel model) {
      this.name = name;
      this.model = model;
   }

   public String getName() {
      return name;
   }

   public ColladaModel getModel() {
      return model;
   }
}
