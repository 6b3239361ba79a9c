package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.PickData;
import com.torrodex.client.resources.textures.Texture;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * One row of a {@link WurmTreeList}: its name, column texts, colours, icon and the hooks the tree
 * calls on clicks, opening and closing.
 */
public abstract class TreeListItem implements DraggableComponent {
   /** Formats quality, damage and weight columns. */
   static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
   /** Formats the price column (price in the smallest unit / 10000). */
   static final DecimalFormat bigdecimalFormat = new DecimalFormat("0.0000");

   private boolean hasCustomColor;
   private float rCustom;
   private float gCustom;
   private float bCustom;
   private boolean hasCustomSecondaryColor;
   private float rSecondary;
   private float gSecondary;
   private float bSecondary;
   /** Colours of single columns, by column index: {r, g, b}. */
   private final Map<Integer, float[]> columnColors = new HashMap<>();

   /** Text of the name column. */
   abstract String getName();

   /** Text of column col. */
   abstract String getParameter(int col);

   /**
    * Compares for sorting.
    * @param sortOn a column index, -2 for the name, -3 for the imp icon
    */
   abstract int compareTo(TreeListItem other, int sortOn);

   /** No icon unless a subclass gives one. */
   @Override
   public Texture getIcon() {
      return null;
   }

   @Override
   public int getIconSize() {
      return WurmComponent.DEFAULT_ICON_SIZE;
   }

   @Override
   public void getHoverDescription(PickData pickData) {
      pickData.addText(getName());
   }

   /** Icon of the imp column; none by default. */
   Texture getImpIcon() {
      return null;
   }

   /** Rows have no check boxes unless a subclass gives them. */
   boolean getChecked(int col) {
      return false;
   }

   void setChecked(int col, boolean checked) {
   }

   boolean hasCheckbox(int col) {
      return false;
   }

   void hasCheckbox(int col, boolean hasCheckbox) {
   }

   /** A container row gets an expander box even while it has no children. */
   boolean isContainer() {
      return false;
   }

   /** Called once for each frame the row is drawn. */
   void isBeingRenderered() {
   }

   /** Above 0, a temperature overlay is drawn on the icon. */
   int getTemperatureIndex() {
      return 0;
   }

   void leftClick(int xMouse, int yMouse) {
   }

   void rightClick(int xMouse, int yMouse) {
   }

   void doubleClick(int xMouse, int yMouse) {
   }

   /** What dragging this row drags; rows cannot be dragged by default. */
   DraggableComponent getDraggable() {
      return null;
   }

   /** Called when the row's node is opened. */
   void opening() {
   }

   /** Called when the row's node is closed. */
   void closing() {
   }

   /** Called after the children of this row were reordered by dragging. */
   void orderChanged() {
   }

   final void setCustomColor(float r, float g, float b) {
      hasCustomColor = true;
      rCustom = r;
      gCustom = g;
      bCustom = b;
   }

   final void unsetCustomColor() {
      hasCustomColor = false;
   }

   final void setCustomSecondaryColor(float r, float g, float b) {
      hasCustomSecondaryColor = true;
      rSecondary = r;
      gSecondary = g;
      bSecondary = b;
   }

   final void unsetCustomSecondaryColor() {
      hasCustomSecondaryColor = false;
   }

   final void setColumnColor(int col, float r, float g, float b) {
      columnColors.put(col, new float[] {r, g, b});
   }

   final void unsetColumnColor(int col) {
      columnColors.remove(col);
   }

   /** Colour of the name text; white unless a custom colour is set. */
   final float getR() {
      return hasCustomColor ? rCustom : 1.0f;
   }

   final float getG() {
      return hasCustomColor ? gCustom : 1.0f;
   }

   final float getB() {
      return hasCustomColor ? bCustom : 1.0f;
   }

   /**
    * Colour of the text in column col: the column's own colour, else the custom secondary colour,
    * else white.
    */
   final float getSecondaryR(int col) {
      final float[] color = columnColors.get(col);
      if (color != null) {
         return color[0];
      }
      return hasCustomSecondaryColor ? rSecondary : 1.0f;
   }

   final float getSecondaryG(int col) {
      final float[] color = columnColors.get(col);
      if (color != null) {
         return color[1];
      }
      return hasCustomSecondaryColor ? gSecondary : 1.0f;
   }

   final float getSecondaryB(int col) {
      final float[] color = columnColors.get(col);
      if (color != null) {
         return color[2];
      }
      return hasCustomSecondaryColor ? bSecondary : 1.0f;
   }
}
