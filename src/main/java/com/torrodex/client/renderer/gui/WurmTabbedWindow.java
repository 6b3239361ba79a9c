package com.torrodex.client.renderer.gui;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.renderer.gui.text.TextFont;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class WurmTabbedWindow extends WWindow {
    private final WurmBorderPanel contentWrapper; // Holds the optional footer at the bottom
    // and the active tab's content at center

    private final WurmArrayPanel<TabbedTopBar> tabPanels; // One tab bar per manager

    private final Map<ChatManager, TabbedTopBar> ownerMap;

    // Whether this window currently has focus or not
    boolean isActiveWindow = false;
    // The manager whose tab is currently selected
    private ChatManager activeManager;

    /**
     * Constructs a new window.
     *
     * @param _name The name of the window.
     * @param footer Component shown below the content, or <code>null</code>.
     */
    public WurmTabbedWindow(String _name, FlexComponent footer) {
        super(_name);
        tabPanels = new WurmArrayPanel<>(name + "'s vertical array", 0, 16, 16);
        ownerMap = new HashMap<>();

        text = TextFont.getFixedSizeText();

        contentWrapper = new WurmBorderPanel("Tabbed window main panel");

        if (footer != null) {
            contentWrapper.setComponent(footer, 2);
        }

        setComponent(contentWrapper);
        setComponent(tabPanels, 0);
    }

    /**
     * Inform this window that it is active/inactive
     */
    final void setActiveWindow(boolean isActive) {
        this.isActiveWindow = isActive;
    }

    /**
     * Notifies the window that one of it's children has changed size.
     *
     * @param child The child that has been resized.
     */
    @Override
    void childResized(FlexComponent child) {
        // The bars are laid out first, so the window's layout uses their updated sizes.
        tabPanels.layout();
        layout();
    }

    /**
     * Sets the active manager.
     * The previous active manager is informed that it is no longer active so that it can
     * change state if required.
     *
     * @param manager The new active manager.
     */
    final void setActiveManager(ChatManager manager) {
        // The old manager is unselected only after the field changes, so it already sees the new
        // active manager. Passing the current manager unselects that same manager.
        ChatManager oldManager = activeManager;
        activeManager = manager;
        if (oldManager != null) {
            oldManager.unselectManager();
        }

    }

    /**
     * Returns the active manager of this window.
     *
     * @return The active manager, or <code>null</code>.
     */
    final ChatManager getActiveManager() {
        return activeManager;
    }

    /**
     * Set the main panel of this window.
     *
     * @param c The main panel.
     */
    final void setActiveComponent(FlexComponent c) {
        contentWrapper.setComponent(c, 4);
    }

    /**
     * Returns the Selected Tab of the Active Manager
     */
    final AbstractTab getSelectedTab() {
        if (activeManager == null) {
            return null;
        }
        return activeManager.getActiveTab();
    }

    /**
     * A duplicate owner is ignored with a warning, so each manager keeps exactly one bar.
     */
    public final void addManager(ChatManager owner)
    {
        if (ownerMap.containsKey(owner)) {
            GameCrashedException.warn("addManager on known owner");
            return;
        }

        TabbedTopBar tabBar = new TabbedTopBar(owner.getName() + "'s bar", this);
        tabPanels.addComponent(tabBar);
        ownerMap.put(owner, tabBar);
    }

    public final void removeManager(ChatManager owner) {
        if (!ownerMap.containsKey(owner)) {
            GameCrashedException.warn("removeManager on unknown owner");
            return;
        }
        TabbedTopBar tabBar = ownerMap.get(owner);
        tabPanels.removeComponent(tabBar);
        ownerMap.remove(owner);

        // HashMap iteration order is unspecified, so which remaining manager gets selected is
        // arbitrary. If no managers remain, nothing is selected here.
        if (activeManager == owner) {
            Set<ChatManager> managers = ownerMap.keySet();
            Iterator<ChatManager> iterator = managers.iterator();
            if (iterator.hasNext()) {
                ChatManager next = iterator.next();
                next.selectDefault(); // Ensure one is active.
            }
        }
    }

    @Override
    public void gameTick() {
        // Managers tick before the window's own tick.
        for (ChatManager manager : ownerMap.keySet()) {
            manager.gameTick();
        }
        super.gameTick();
    }

    public final void addTab(TabButton tab, ChatManager owner) {
        if (!ownerMap.containsKey(owner)) {
            GameCrashedException.warn("addTab on unknown owner");
            return;
        }

        TabbedTopBar tabBar = ownerMap.get(owner);
        tabBar.addTab(tab);

        tabPanels.layout();
    }

    /**
     * The owner must already have been added: there is no unknown-owner guard here, and a missing
     * bar fails on dereference.
     */
    public final boolean contains(TabButton tab, ChatManager owner) {
        TabbedTopBar tabBar = ownerMap.get(owner);
        return tabBar.containsTab(tab);
    }

    public final void removeTab(TabButton tab, ChatManager owner) {
        if (!ownerMap.containsKey(owner)) {
            GameCrashedException.warn("removeTab on unknown owner");
            return;
        }

        // Requires an active manager, since activeManager is dereferenced without a null check.
        // Selection moves on before the button leaves the bar, so gotoNextTab can still find the
        // removed tab's neighbour.
        if (tab.tab == activeManager.getActiveTab()) {
            gotoNextTab(); // Select another tab before removing this one
        }

        TabbedTopBar tabBar = ownerMap.get(owner);
        tabBar.removeTab(tab);

        tabPanels.layout();
    }

    /**
     * Requires an active manager with a selected tab. Wraps across bars: with one bar and one tab,
     * the same tab is selected again. If the wrapped-to bar has no tabs, nothing is selected.
     */
    void gotoNextTab() {
        AbstractTab target = getSelectedTab();
        ChatManager owner = activeManager;
        TabbedTopBar targetPanel = ownerMap.get(owner); // First search within current bar
        TabButton next = targetPanel.getTabAfter(target.tabButton);

        if (next == null) {
            // No tab after this one in the current bar; take the first tab of the next bar, wrapping around
            TabbedTopBar nextPanel = tabPanels.getComponentAfter(targetPanel);

            if (nextPanel == null) {
                nextPanel = tabPanels.getFirstComponent();
            }

            next = nextPanel.getFirstTab();
        }

        if (next != null) {
            next.tab.select();
        }
    }

    /**
     * Mirror of gotoNextTab, with the same preconditions, going backwards and wrapping to the last
     * bar's last tab.
     */
    final void gotoPreviousTab() {
        AbstractTab target = getSelectedTab();

        ChatManager owner = activeManager;
        TabbedTopBar targetPanel = ownerMap.get(owner); // First search within current bar
        TabButton previous = targetPanel.getTabBefore(target.tabButton);

        if (previous == null) {
            // No tab before this one in the current bar; take the last tab of the previous bar, wrapping around
            TabbedTopBar previousPanel = tabPanels.getComponentBefore(targetPanel);

            if (previousPanel == null) {
                previousPanel = tabPanels.getLastComponent();
            }

            previous = previousPanel.getLastTab();
        }
        if (previous != null) {
            previous.tab.select();
        }
    }

    /**
     * Invoked when the window's close button has been pressed. If the window is closeable,
     * this implementation closes the selected tab.
     */
    @Override
    protected final void closePressed() {
        // Does nothing when there is no selected tab. Closing is delegated to the tab's owner.
        if (!closeable) {
            return;
        }
        AbstractTab tab = getSelectedTab();
        if (tab != null) {
            tab.owner.closeTab(tab);
        }
    }

    public final void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    /**
     * HashMap accepts a null key, so with no active manager this is false for any non-null bar.
     */
    public final boolean isActiveTabBar(TabbedTopBar tabBar) {
        return ownerMap.get(activeManager) == tabBar;
    }
}
