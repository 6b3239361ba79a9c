/*
 * Keeps one recipe's details: its id, name, colour, icon, loot flag, skill and two ingredient
 * groups are fixed at construction, while the favourite flag and notes can be changed later
 * through setters, and three lists (cookers, containers, groups) start empty and grow only through
 * what callers add to them.
 */
package com.torrodex.client.renderer.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * The full details of a recipe as the server sends them. Cookers, containers and groups are live
 * lists that the reader of the message fills.
 */
public final class Recipe {
   private final short recipeId;
   private final String name;
   private final byte colourCode;
   private final short icon;
   private final boolean lootable;
   /**
    * Of the scalar fields, only favourite and notes are not final, so they are the only values
    * that can differ from what the constructor received.
    */
   private boolean favourite;
   private String notes;
   private final String skillName;
   /** What the player holds, or null. */
   private final RecipeIngredientGroup activeItemGroup;
   /** What the player uses it on, or null. */
   private final RecipeIngredientGroup targetItemGroup;
   /**
    * Each list is created empty here; no constructor argument fills it.
    */
   private final List<RecipeIngredient> cookers = new ArrayList<>();
   private final List<RecipeIngredient> containers = new ArrayList<>();
   private final List<RecipeGroup> groups = new ArrayList<>();

   /**
    * Every argument is stored as given, nulls included; nothing is checked or copied.
    */
   public Recipe(short recipeId, String name, byte colourCode, short icon, boolean lootable, boolean favourite, String notes, String skillName, RecipeIngredientGroup activeItemGroup, RecipeIngredientGroup targetItemGroup) {
      this.recipeId = recipeId;
      this.name = name;
      this.colourCode = colourCode;
      this.icon = icon;
      this.lootable = lootable;
      this.favourite = favourite;
      this.notes = notes;
      this.skillName = skillName;
      this.activeItemGroup = activeItemGroup;
      this.targetItemGroup = targetItemGroup;
   }

   public short getRecipeId() {
      return recipeId;
   }

   public String getName() {
      return name;
   }

   public byte getColourCode() {
      return colourCode;
   }

   public short getIcon() {
      return icon;
   }

   public boolean isLootable() {
      return lootable;
   }

   public boolean isFavourite() {
      return favourite;
   }

   public void setIsFavourite(boolean favourite) {
      this.favourite = favourite;
   }

   public String getNotes() {
      return notes;
   }

   public void setNotes(String notes) {
      this.notes = notes;
   }

   public String getSkillName() {
      return skillName;
   }

   public RecipeIngredientGroup getActiveItemGroup() {
      return activeItemGroup;
   }

   public RecipeIngredientGroup getTargetItemGroup() {
      return targetItemGroup;
   }

   /**
    * This returns the field itself, so adding to the returned list changes this recipe;
    * getContainers and getGroups work the same way.
    */
   public List<RecipeIngredient> getCookers() {
      return cookers;
   }

   public List<RecipeIngredient> getContainers() {
      return containers;
   }

   public List<RecipeGroup> getGroups() {
      return groups;
   }
}
