package com.torrodex.client.renderer.gui;

/**
 * The crafting window: the source and target items on the ground or in hand, the category of
 * things they can make, and the result of the last attempt.
 */
public final class CreationFrame extends WWindow {
   CreationFrame() {
      super("Creation window");
      throw new UnsupportedOperationException("not written yet");
   }

   public void setIsUnfinishedView(boolean isUnfinishedView) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void clearItemLists() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void setCurrentCategory(String categoryName) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void addCreationGroundItem(String name, long id, float quality, float damage, float weight, short iconId, ItemType itemType) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void replaceCreationGroundItem(long replaceWithId, String name, long id, float quality, float damage, float weight, short iconId, ItemType itemType) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * @param isFail the last creation attempt failed
    */
   public void setActionResult(boolean isFail) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void updateCreationGroundItem(long id, float quality, float weight, float damage) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void removeCreationGroundItem(long id) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Adds an entry to the list of things that can be made.
    * @param percent chance of success
    */
   public void AddCreationItem(String itemName, short percent, short actionId, short iconId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sortCreationItemList() {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Asks the server what can be built on the fence or structure with this id.
    */
   public void requestStructureCreationList(long structureId) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Where a listed item comes from. The constants are not known yet: no first-commit code names
    * one.
    */
   public enum ItemType {
   }
}
