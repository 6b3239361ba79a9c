package com.torrodex.client.renderer.gui;

/**
 * Receives the answer of a {@link BmlWindowComponent}.
 */
public interface BmlWindowListener {
   /**
    * A button (or Enter in a field) submitted the form.
    * @param buttonId id of the submitting button, may be null
    */
   void submit(BmlWindowComponent window, String buttonId);

   /** The window was closed without submitting. */
   void cancel(BmlWindowComponent window);
}
