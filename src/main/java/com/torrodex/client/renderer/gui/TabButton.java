package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.text.TextFont;

/**
 * A button in a tabbed window's top bar, representing one tab.
 */
class TabButton extends WButton {
    final AbstractTab tab;
    private boolean highlight;
    /**
     * This shows in height how much is left of the button that hangs under the line.
     */
    private int bottomOverflowHeight = 0;

    /**
     * Width is label width + 21 (8 + 4 + 9); a 50 px label gives 71. Height is at least 16: text
     * 12 high gives 16, text 18 high gives 20.
     */
    TabButton(AbstractTab tab, String label) {
        super(label);
        this.tab = tab;

        text = TextFont.getFixedSizeText();
        setSize(text.getWidth(this.label) + 8 + 4 + 9, text.getHeight() < 16 ? 16 : text.getHeight() + 2);
    }

    @Override
    void setLabel(String aLabel) {
        // Must use the same size formula as the constructor, or a renamed tab would size
        // differently.
        label = aLabel;
        setSize(text.getWidth(label) + 8 + 4 + 9, text.getHeight() < 16 ? 16 : text.getHeight() + 2);
    }

    @Override
    protected final void renderComponent(Queue queue, float alpha) {
        int xo;
        int yo;

        // Highlighted tabs read textures 40 px to the right. Pressed or close-hovered tabs use the
        // row 16 px higher. Everything is offset 48 into the tab area of the texture.
        xo = highlight ? 40 : 0;
        yo = (isCloseHovered || isDown) ? 0 : 16;
        yo += 48; // position of tab button textures.

        // LEFT and MIDDLE CLOSED TEXTURE.
        drawTexture(queue, panelTexture, r, g, b, 1f, x, y, 8, height, 64 + xo, 16 + yo, 8, 16);
        // An 8 px left cap, a middle of width - 24 and a 16 px right cap fill the width exactly.
        // At 16 px or less only the caps are drawn.
        if (width > 16){
            drawTexture(queue, panelTexture, r, g, b, 1f, x + 8, y, width - 16 - 8, height, 72 + xo, 16 + yo, 8, 16);
            if (bottomOverflowHeight > 0){
                // The overflow starts 2 px above the bottom edge and hangs below the component by
                // bottomOverflowHeight.
                drawTexture(queue, panelTexture, r, g, b, 1f, x, y + height - 2, width - 5, bottomOverflowHeight, 98, 34, 33, 13);
            }
        }
        // RIGHT CLOSED TEXTURE
        drawTexture(queue, panelTexture, r, g, b, 1f, x + width - 16, y, 16, height, 88 + xo, 16 + yo, 16, 16);
        if (bottomOverflowHeight > 0){
            drawTexture(queue, panelTexture, r, g, b, 1f, x + width - 5, y + height - 2, 5, bottomOverflowHeight, 131, 34, 4, 13);
        }
        // Label drops 1 px when the tab is not pressed.
        yo = isDown ? 0 : 1;
        text.moveTo(x + 4, y + text.getHeight() + yo);
        text.paint(queue, label, rText, gText, bText, 1f);
    }

    @Override
    protected void rightPressed(int xMouse, int yMouse, int clickCount) {
        WurmPopup popup = new WurmPopup("tabMenu", "Options", xMouse, yMouse);
        popup.addSeparator();
        // Clear all text on the tab.
        if (!ChatManagerManager.nonClearableTabs.contains(tab.name)){
            WurmPopup.WPopupAbstractButton clear = popup.new WPopupLiveButton("Clear tab", null){
                @Override
                protected void handleLeftClick() {
                    tab.clearTab();
                }
            };
            popup.addButton(clear);
        }

        // Close the tab.
        WurmPopup.WPopupAbstractButton btnClose;
        // "Close tab" is always listed but greyed and inactive for uncloseable or floating tabs.
        if (tab.isCloseable() && ! tab.isFloating()) {
            btnClose = popup.new WPopupLiveButton("Close tab", null) {
                @Override
                protected void handleLeftClick() {
                    tab.owner.closeTab(tab);
                }
            };
        } else {
            btnClose = popup.new WPopupDeadButton("Close tab", null);
            btnClose.setTextColor(0.7f, 0.7f, 0.7f);
        }
        popup.addButton(btnClose);
        
        if (tab.isFloatable()) {
            // The entry offers the opposite of the tab's current state.
            String lname = tab.isFloating() ? "Dock" : "Float";
            WurmPopup.WPopupAbstractButton btnFloat = popup.new WPopupLiveButton(lname, null) {
                @Override
                protected void handleLeftClick() {
                    tab.toggleFloat(); 
                }
            };
            popup.addButton(btnFloat);
        }
        hud.showPopupComponent(popup);
    }

    void setAttentionColor() {
        // Attention uses dark red text plus the highlighted texture; setNormalColor picks white
        // text when pressed, black otherwise.
        setTextColor(0.2f, 0, 0);
        highlight = true;
    }

    void setNormalColor() {
        highlight = false;
        if (isDown) {
            setTextColor(1, 1, 1);
        } else {
            setTextColor(0, 0, 0);
        }
    }

    /**
     * This shows in height how much is left of the button that hangs under the line.
     * @return the height of the bit that hangs under the line, not part of the component.
     */
    public int getBottomOverflow() {
        return bottomOverflowHeight;
    }
    
    /**
     * This shows in height how much is left of the button that hangs under the line.
     * @param bottomOverflow the height of the bit that hangs under the line, not part of the component.
     */
    public void setBottomOverflow(int bottomOverflow) {
        this.bottomOverflowHeight = bottomOverflow;
    }
}
