package com.torrodex.client.renderer.gui;

import com.torrodex.client.settings.WindowPosition;

/**
 * A window whose position is saved per screen resolution (see SavePosManager).
 */
public interface WindowSerializer {
   void restorePositionHints(WindowPosition pos);

   WindowPosition createPositionHints();
}
