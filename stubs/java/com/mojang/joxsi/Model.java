// Stands in for the joxsi dotXSI library (com.mojang.joxsi), which no registry serves.
package com.mojang.joxsi;

import com.mojang.joxsi.loader.SI_Transform;

/**
 * A node of a dotXSI scene: its meshes, child models, transforms and actions.
 */
public class Model {
   public String name;
   public Mesh[] meshes = new Mesh[0];
   public Model[] models = new Model[0];
   /** The current animated transform; null when the model is not animated. */
   public SI_Transform animated;
   /** The static transform from the file. */
   public SI_Transform transform;
   public Action[] actions = new Action[0];
   public Scene scene;

   /**
    * Finds the model of that name in this model's sub-tree; null when there is none.
    */
   public Model getModel(String name) {
      if (name.equals(this.name)) {
         return this;
      }
      for (Model model : models) {
         Model found = model.getModel(name);
         if (found != null) {
            return found;
         }
      }
      return null;
   }
}
