package com.torrodex.client.renderer.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Ingredient groups of a recipe that share one rule ("Mandatory", "Zero or one", "One of",
 * "One or more", "Optional", "Any").
 */
public final class RecipeGroup {
   private final String groupTypeName;
   private final List<RecipeIngredientGroup> ingredientGroups = new ArrayList<>();

   public RecipeGroup(String groupTypeName) {
      this.groupTypeName = groupTypeName;
   }

   public String getGroupTypeName() {
      return groupTypeName;
   }

   /**
    * This is the live list.
    */
   public List<RecipeIngredientGroup> getIngredientGroups() {
      return ingredientGroups;
   }
}
