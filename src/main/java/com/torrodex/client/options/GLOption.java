package com.torrodex.client.options;

import java.util.Set;

/**
 * Support level for an OpenGL feature: disabled, through an extension, or through the core API.
 * The levels are ordered, so lowering the value steps from core to extension to disabled.
 */
public class GLOption extends MultiOption {
   private static final int DISABLED = 0;
   private static final int EXTENSION = 1;
   private static final int CORE = 2;

   /**
    * @param enabled true starts in core, false starts disabled
    */
   public GLOption(final String key, final Set<Option> category, final boolean enabled) {
      super(key, category, enabled ? CORE : DISABLED, "Disabled", "Extension", "Core");
   }

   public boolean disabled() {
      return this.value() == DISABLED;
   }

   public boolean inExtension() {
      return this.value() == EXTENSION;
   }

   public boolean inCore() {
      return this.value() == CORE;
   }

   public void setDisabled() {
      this.set(DISABLED);
   }

   public void setInExtension() {
      this.set(EXTENSION);
   }

   public void setInCore() {
      this.set(CORE);
   }
}
