package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.model.AbstractModelData;
import com.torrodex.client.renderer.model.collada.AbstractColladaModelData;
import com.torrodex.client.renderer.model.collada.importer.ColladaGeometry;
import com.torrodex.client.renderer.model.collada.importer.ColladaModel;
import com.torrodex.client.renderer.model.collada.importer.TriangleMesh;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gear shown on a mount model: saddle, bags, barding, bridle and the four shoes. The mount model
 * carries a mesh for each piece (its name contains "saddle", "bags", "barding", "bridle", or
 * "shoe" and the foot); each change records the gear, and updateItems shows exactly the meshes of
 * the gear worn once the model has loaded.
 */
public class MountItems {
   private static final String[] FEET = {"frontleft", "frontright", "backleft", "backright"};

   private final MobileModelRenderable mount;
   private boolean saddle;
   private boolean bags;
   private boolean barding;
   private boolean bridle;
   /** Material of the shoe on each foot that has one. */
   private final Map<String, Byte> shoes = new HashMap<>();
   private boolean dirty = true;
   private ColladaModel appliedTo;

   public MountItems(MobileModelRenderable mount) {
      this.mount = mount;
   }

   /**
    * Maps the server's shoe slot (0-3) to the foot it sits on; null for another slot.
    */
   public static String getFootMap(byte position) {
      return position >= 0 && position < FEET.length ? FEET[position] : null;
   }

   public void changeSaddle(boolean add) {
      saddle = add;
      dirty = true;
   }

   /**
    * auxData selects the kind of bags; the mount model has one bags mesh for all kinds.
    */
   public void changeBags(boolean add, byte auxData) {
      bags = add;
      dirty = true;
   }

   /**
    * The barding mesh keeps its own texture whatever the material.
    */
   public void changeBarding(boolean add, byte material) {
      barding = add;
      dirty = true;
   }

   public void changeBridle(boolean add) {
      bridle = add;
      dirty = true;
   }

   public void changeShoes(String foot, boolean add, byte material) {
      if (add) {
         shoes.put(foot, material);
      } else {
         shoes.remove(foot);
      }
      dirty = true;
   }

   /**
    * Applies the current gear to the mount's model again when it changed or the model did (it
    * loads later than the gear may arrive).
    */
   public void updateItems() {
      AbstractModelData data = mount.getModelWrapper() != null ? mount.getModelWrapper().getModelData() : null;
      if (!(data instanceof AbstractColladaModelData)) {
         return;
      }
      ColladaModel model = ((AbstractColladaModelData) data).getModel();
      if (!dirty && model == appliedTo || model.getGeometryArray() == null) {
         return;
      }
      for (ColladaGeometry geometry : model.getGeometryArray()) {
         if (geometry.getTriangleMeshArray() == null) {
            continue;
         }
         for (TriangleMesh mesh : geometry.getTriangleMeshArray()) {
            Boolean worn = isWorn(mesh.getName().toLowerCase(Locale.ENGLISH));
            if (worn != null) {
               mesh.shouldRender = worn;
            }
         }
      }
      appliedTo = model;
      dirty = false;
   }

   /** Whether the gear a mesh shows is worn; null for a mesh of the mount itself. */
   private Boolean isWorn(String meshName) {
      if (meshName.contains("saddle")) {
         return saddle;
      } else if (meshName.contains("bags")) {
         return bags;
      } else if (meshName.contains("barding")) {
         return barding;
      } else if (meshName.contains("bridle")) {
         return bridle;
      } else if (meshName.contains("shoe")) {
         for (String foot : shoes.keySet()) {
            if (foot != null && meshName.contains(foot)) {
               return true;
            }
         }
         return false;
      }
      return null;
   }
}
