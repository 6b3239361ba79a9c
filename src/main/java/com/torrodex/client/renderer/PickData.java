package com.torrodex.client.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Lines of the hover description of the picked object. Dev lines are kept apart from the normal
 * ones.
 */
public final class PickData {
   private final List<String> text = new ArrayList<>();
   private final List<String> devText = new ArrayList<>();

   public void addText(String line) {
      text.add(line);
   }

   public void addDevText(String line) {
      devText.add(line);
   }

   /**
    * The line is kept only when isDev is true.
    */
   public void addDevText(String line, boolean isDev) {
      if (isDev) {
         addDevText(line);
      }
   }

   public List<String> getText() {
      return text;
   }

   public List<String> getDevText() {
      return devText;
   }

   public void reset() {
      text.clear();
      devText.clear();
   }
}
