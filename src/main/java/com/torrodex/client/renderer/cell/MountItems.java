package com.torrodex.client.renderer.cell;

/**
 * Gear shown on a mount model: saddle, bags, barding, bridle and the four shoes. Each change
 * shows, hides or re-textures the matching meshes of the mount's model.
 */
public class MountItems {
   private final MobileModelRenderable mount;

   public MountItems(MobileModelRenderable mount) {
      this.mount = mount;
   }

   /**
    * Maps the server's shoe slot to the foot it sits on.
    */
   public static String getFootMap(byte position) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void changeSaddle(boolean add) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * auxData selects the kind of bags.
    */
   public void changeBags(boolean add, byte auxData) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void changeBarding(boolean add, byte material) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void changeBridle(boolean add) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void changeShoes(String foot, boolean add, byte material) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Applies the current gear to the mount's model again, e.g. after the model has changed.
    */
   public void updateItems() {
      throw new UnsupportedOperationException("not written yet");
   }
}
