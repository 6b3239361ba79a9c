/*
 * Draws and handles the title strip of a WurmTabbedWindow, keeping the tab buttons in a
 * WurmTabPanel and passing drag, resize and close gestures to the owning window. Rendering picks
 * active or inactive border textures from whether this bar is the window's active tab bar and the
 * window is active. The close graphic is drawn only for the active bar of a closeable window, and
 * the window title is painted when there are no tabs. Mouse handling shares the window's isClosing
 * and isCloseHovered flags: a press on the close area starts closing, dragging updates the hover
 * flag, and release closes only if the pointer is still hovered.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.TextFont;

/**
 * A tabbed top bar is to a tabbed window what a tab pane is to a browser - it holds all the tabs and directs actions
 * on accordingly.
 */
final class TabbedTopBar extends WurmDecorator {
    private final WurmTabbedWindow wurmTabbedWindow;
    /**
     * Field initialisers run after the superclass constructor, so this reads name as that
     * constructor left it.
     */
    private final WurmTabPanel tabPanel = new WurmTabPanel(name + "'s panel", this);

    public TabbedTopBar(final String _name, final WurmTabbedWindow wurmTabbedWindow) {
        super(_name, null);
        this.wurmTabbedWindow = wurmTabbedWindow;
        this.text = TextFont.getFixedSizeText();
        this.component = tabPanel;

        // Only a starting size; performLayout replaces both width and height.
        setSize(16, 16);
    }

    @Override
    protected void renderComponent(Queue queue, float alpha) {
        int yo;

        final boolean isActive = wurmTabbedWindow.isActiveTabBar(this);

        // yo selects the texture row: 0 for the bar of an active window, 16 for the inactive look.
        if (isActive && wurmTabbedWindow.isActiveWindow){
            yo = 0;
        } else {
            yo = 16;
        }
        
        // DRAW BORDERS - LEFT and MIDDLE
        drawTexture(queue, panelTexture, r, g, b, 1f, x, y + height - 16, 16, 16, 0, 80 + yo, 16, 16);
        drawTexture(queue, panelTexture, r, g, b, 1f, x + 16, y + height - 16, width - 32, 16, 16, 80 + yo, 32, 16);
        
        // RIGHT BORDER
        if (isActive && wurmTabbedWindow.closeable){
            if (wurmTabbedWindow.isCloseHovered){
                drawTexture(queue, panelTexture, r, g, b, 1f, x + width - 16, y + height - 16, 16, 16, 80, 96, 16, 16);
            } else {
                drawTexture(queue, panelTexture, r, g, b, 1f, x + width - 16, y + height - 16, 16, 16, 64, 96, 16, 16);
            }
        } else {
            // The plain right end is drawn for an inactive bar or a window that cannot close.
            drawTexture(queue, panelTexture, r, g, b, 1f, x + width - 16, y + height - 16, 16, 16, 48, 80 + yo, 16, 16);
        }

        if (hasTabs() == false){
            text.moveTo(x + 4, y + text.getHeight() + 1);
            text.paint(queue, wurmTabbedWindow.getTitle());
        }
        
        super.renderComponent(queue, alpha);
    }

    @Override
    protected void performLayout() {
        // The width must come from the window before the tab panel lays out, because the panel's
        // height follows from it; the bar then takes that height, and the panel is placed over the
        // whole bar.
        setSize(wurmTabbedWindow.width, this.height);
        tabPanel.performLayout();
        setSize(this.width, tabPanel.height);

        component.setLocation(x, y, this.width, this.height);
    }

    @Override
    protected void leftPressed(int xMouse, int yMouse, int clickCount) {
        // When the window is closeable, the rightmost 16 pixels are the close button; otherwise
        // the whole width is title area. Example: x 0, width 200, closeable: a press at x 183 goes
        // to drag or resize, and a press at 184 starts closing.
        if (xMouse < x + width - (wurmTabbedWindow.closeable ? 16 : 0)) {
            // An even click count, such as the second click of a double click, toggles the window
            // size; odd counts start a drag.
            if (clickCount % 2 == 0) {
                wurmTabbedWindow.toggleSize();
            } else {
                wurmTabbedWindow.dragger.leftPressed(xMouse, yMouse, clickCount);
            }
        } else if (wurmTabbedWindow.closeable) {
            wurmTabbedWindow.isClosing = true;
            wurmTabbedWindow.isCloseHovered = true;
        }
    }

    @Override
    protected void mouseDragged(int xMouse, int yMouse) {
        if (!wurmTabbedWindow.isClosing) {
            wurmTabbedWindow.dragger.mouseDragged(xMouse, yMouse);
        } else if (wurmTabbedWindow.closeable) {
            // Hover is true only inside the 16-pixel square at the top right, so moving off it
            // cancels the pending close.
            if (yMouse >= y && yMouse < y + 16 && xMouse >= x + width - ((wurmTabbedWindow.closeable ? 16 : 0)) && xMouse < x + width) {
                wurmTabbedWindow.isCloseHovered = true;
            } else {
                wurmTabbedWindow.isCloseHovered = false;
            }
        }
    }

    @Override
    protected void leftReleased(int xMouse, int yMouse) {
        // Without a pending close, the release ends the drag. Otherwise the close flag is cleared,
        // and the window closes only if the pointer is still over the button.
        if (!wurmTabbedWindow.isClosing) {
            wurmTabbedWindow.dragger.leftReleased(xMouse, yMouse);
        } else if (wurmTabbedWindow.closeable) {
            wurmTabbedWindow.isClosing = false;
            if (wurmTabbedWindow.isCloseHovered) {
                wurmTabbedWindow.closePressed();
                wurmTabbedWindow.isCloseHovered = false;
            }
        }
    }

    @Override
    protected void rightPressed(int xMouse, int yMouse, int clickCount) {
        WurmPopup popup = new WurmPopup("tabBarMenu", "Options", xMouse, yMouse);
        popup.addSeparator();
        wurmTabbedWindow.dragger.addContextMenuEntry(popup);
        hud.showPopupComponent(popup);
    }

    /**
     * Adding or removing a tab triggers layout, so the bar height follows the tab panel.
     */
    public final void addTab(TabButton tab) {
        tabPanel.addTab(tab);
        layout();
    }

    public final void removeTab(TabButton tab) {
        tabPanel.removeTab(tab);
        layout();
    }

    public boolean containsTab(TabButton tab) {
        return tabPanel.containsTab(tab);
    }

    public final boolean hasTabs() {
        return tabPanel.hasTabs();
    }

    TabButton getTabAfter(TabButton target) {
        return tabPanel.getTabAfter(target);
    }

    TabButton getTabBefore(TabButton target) {
        return tabPanel.getTabBefore(target);
    }

    TabButton getFirstTab() {
        return tabPanel.getFirstComponent();
    }

    TabButton getLastTab() {
        return tabPanel.getLastComponent();
    }
}
