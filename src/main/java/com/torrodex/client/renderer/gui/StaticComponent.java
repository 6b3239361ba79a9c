package com.torrodex.client.renderer.gui;

/**
 * A frameless HUD widget that places itself (target window, tool belt).
 */
public abstract class StaticComponent extends FlexComponent {
   StaticComponent(String _name) {
      super(_name);
   }
}
