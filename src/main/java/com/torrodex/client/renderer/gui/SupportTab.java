/*
 * Mirrors the support tickets held by TicketsManager into a sorted tree list inside a chat tab,
 * and keeps the list in step through the TicketListener callbacks. Tickets in a group hang under a
 * container item that getParent creates on first use. Ungrouped tickets sit at the root, and each
 * ticket's action entries hang under that ticket. listMap finds any item by key for later updates,
 * while containerMap holds only the group containers. A flashing ticket starts a blink of the tab
 * button and of its rows, which gameTick and the rows' render hook then count down.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.game.Ticket;
import com.torrodex.client.game.TicketData;
import com.torrodex.client.game.TicketListener;
import com.torrodex.client.game.TicketsManager;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.settings.LiveLog;
import com.torrodex.client.util.Computer;
import com.torrodex.shared.constants.TicketGroup;
import com.torrodex.shared.util.ColorDefinitions;

import java.util.List;
import java.util.TreeMap;

final class SupportTab
extends AbstractTab
implements TicketListener {
    private final WurmTreeList<TicketTreeListItem> listComponent;
    /**
     * Every row in the tree (containers, tickets and action entries alike) keyed by its key;
     * open() treats an empty map as nothing to show.
     */
    private final TreeMap<String, TicketTreeListItem> listMap;
    /**
     * Group containers keyed by group key, so each group has one container at a time; getParent
     * fills this lazily.
     */
    private final TreeMap<String, TicketTreeListItem> containerMap;
    /**
     * Set when a flashing ticket arrives; cleared on close, or once the tab is down while the
     * window is not minimized.
     */
    private boolean hasNewMessages;
    /**
     * Counts the tab button's blink down from MAXBLINKCOUNT; see gameTick.
     */
    private int blinkTicks = 0;
    /**
     * Set by whichever row was last right-clicked and read by copyTicket; it is static, so every
     * SupportTab shares it.
     */
    private static TicketData currentTicketData = null;
    /**
     * Ticks a blink lasts, for the tab button and for each row; both read this same static.
     */
    static int MAXBLINKCOUNT = 24;
    /**
     * Render calls a row's fade back from the highlight colour lasts once its blink has ended.
     */
    static int MAXFADECOUNT = 40;

    protected SupportTab(ChatManager owner, String name, boolean closeable) {
        this.owner = owner;
        this.name = name;
        this.closeable = closeable;
        // The tab starts closed; reloadTickets below opens it through showTab only when the
        // manager already holds tickets.
        this.closed = true;
        this.floatable = true;
        this.tabButton = new TabButton(this, name);
        this.tabButton.setNormalColor();
        this.tabButton.setButtonListener(this);
        int[] colWidths = new int[]{};
        String[] colNames = new String[]{};
        this.listComponent = new WurmTreeList<TicketTreeListItem>("Tickets treelist", colWidths, colNames, true);
        this.listComponent.hasImpColumn = false;
        this.listComponent.setKeepAutoSorted(true);
        this.listComponent.setSortOn(-2);
        this.panel = new WurmBorderPanel(name + " tab's wrapper");
        this.panel.setComponent(this.listComponent, 4);
        this.listComponent.setSize(200, 0);
        this.listMap = new TreeMap<String, TicketTreeListItem>();
        this.containerMap = new TreeMap<String, TicketTreeListItem>();
        // Rows are loaded before the listener is registered, so the first callbacks arrive into an
        // already filled tree.
        this.reloadTickets();
        TicketsManager.getInstance().registerListener(this);
    }

    @Override
    public void select() {
        // Already active: nothing to redo.
        if (this.owner.getActiveTab() == this) {
            return;
        }
        if (this.closed) {
            this.open();
        }
        this.owner.setActiveTab(this, this.closeable);
        this.tabButton.setDown(true);
        // The new-message state is only cleared while the window is visible, so a minimized owner
        // keeps the attention colour.
        if (this.hasNewMessages && !this.owner.isMinimized()) {
            this.hasNewMessages = false;
        }
        if (!this.hasNewMessages) {
            this.tabButton.setNormalColor();
        }
    }

    @Override
    public void unselect() {
        if (this.owner.getActiveTab() != this) {
            GameCrashedException.warn("Tab " + this.name + " unselected while inactive.");
            return;
        }
        this.tabButton.setDown(false);
        if (!this.hasNewMessages) {
            this.tabButton.setNormalColor();
        }
    }

    @Override
    public void open() {
        // With no rows there is nothing to show, so the tab stays closed; select still makes it
        // active.
        if (this.listMap.isEmpty()) {
            return;
        }
        this.owner.openTab(this);
        this.closed = false;
    }

    @Override
    public void close() {
        this.closed = true;
        this.hasNewMessages = false;
    }

    @Override
    public void gameTick() {
        // Once the tab is down and visible, the pending highlight is cleared.
        if (this.hasNewMessages && this.tabButton.isDown && !this.owner.isMinimized()) {
            this.hasNewMessages = false;
            this.tabButton.setNormalColor();
        }
        if (this.hasNewMessages && this.blinkTicks > 0) {
            --this.blinkTicks;
            // Bit 3 of the counter flips every 8 ticks. Starting from 24, the button shows
            // attention at 23..16, normal at 15..8 and attention again at 7..0, so it stays in the
            // attention colour until the flag is cleared.
            if ((this.blinkTicks >>> 3 & 1) == 0) {
                this.tabButton.setAttentionColor();
            } else {
                this.tabButton.setNormalColor();
            }
        }
        // Rows run their own blink countdown on each tick.
        for (TicketTreeListItem ttli : this.listMap.values()) {
            ttli.gameTick();
        }
    }

    @Override
    public boolean isCloseable() {
        return this.closeable;
    }

    @Override
    public void setHeading(String text) {
        this.panel.setComponent(new WurmLabel(text), 0);
    }

    @Override
    public final void buttonPressed(WButton button) {
        this.select();
    }

    @Override
    public void buttonClicked(WButton button) {
    }

    @Override
    public boolean isOpened() {
        return !this.closed;
    }

    @Override
    public void clearTab() {
    }

    @Override
    public void toggleFloat() {
        this.owner.getHud().toggleFloatSupport();
        this.floating = !this.floating;
    }

    @Override
    public void changeOwner(ChatManager cm, boolean aClosable) {
        this.owner = cm;
        // The tab becomes active in its new owner right away, drawn down and in the normal colour.
        this.owner.setActiveTab(this, aClosable);
        this.tabButton.setDown(true);
        this.tabButton.setNormalColor();
    }

    private void showTab() {
        if (!this.isOpened()) {
            this.open();
        }
    }

    /**
     * Returns null for ungrouped tickets, meaning the root. Otherwise it returns the group's
     * container, creating it on first use from the group's id and name and adding it at the root
     * and to both maps.
     */
    private TicketTreeListItem getParent(Ticket ticket) {
        if (ticket.getTicketGroup().getId() != TicketGroup.NONE.getId()) {
            String strId = ticket.getTicketGroup().getKey();
            if (!this.containerMap.containsKey(strId)) {
                TicketData td = new TicketData(ticket.getTicketGroup().getId(), ticket.getTicketGroup().getId(), ticket.getTicketGroup().getName(), "");
                TicketTreeListItem parent = new TicketTreeListItem(this.owner.getHud(), td);
                this.containerMap.put(strId, parent);
                this.listMap.put(strId, parent);
                this.listComponent.addTreeListItem(parent, null);
                return parent;
            }
            return this.containerMap.get(strId);
        }
        return null;
    }

    /**
     * Rebuilds the whole tree from the manager's current list; all three collections are cleared
     * first so no stale row survives. Rows built here keep the NONE group until ticketUpdated sets
     * it.
     */
    private void reloadTickets() {
        this.listComponent.clear();
        this.listMap.clear();
        this.containerMap.clear();
        List<Ticket> tickets = TicketsManager.getInstance().getTickets();
        for (Ticket t : tickets) {
            TicketTreeListItem parent = this.getParent(t);
            TicketTreeListItem item = new TicketTreeListItem(this.owner.getHud(), t);
            this.listMap.put(t.getKey(), item);
            this.listComponent.addTreeListItem(item, parent);
            // Action entries become children of their ticket.
            for (TicketData td : t.getTicketData()) {
                TicketTreeListItem itemData = new TicketTreeListItem(this.owner.getHud(), td);
                this.listMap.put(td.getKey(), itemData);
                this.listComponent.addTreeListItem(itemData, item);
            }
        }
        if (tickets.size() > 0) {
            this.showTab();
        }
    }

    @Override
    public void ticketUpdated(Ticket ticket) {
        // The ticket must already be in listMap, put there by reloadTickets or ticketAdded.
        TicketTreeListItem item = this.listMap.get(ticket.getKey());
        float[] color = ColorDefinitions.getColor(ticket.getColourCode());
        item.setCustomColor(color[0], color[1], color[2]);
        TicketTreeListItem newParent = this.getParent(ticket);
        // The row only moves when the ticket has a group other than NONE, that group differs from
        // the one the row last recorded, and the tree accepts the move. The old group's container
        // is then dropped from containerMap, so that group gets a fresh container next time, while
        // its entry stays in listMap.
        if (newParent != null && ticket.getTicketGroup().getId() != item.getTicketGroup().getId() && this.listComponent.changeParent(item, newParent)) {
            this.containerMap.remove(item.getTicketGroup().getKey());
        }
        // Recording the group here is what the comparison above checks on the next update.
        item.setTicketGroup(ticket.getTicketGroup());
        this.listComponent.recalcLines();
        if (ticket.doFlash()) {
            this.hasNewMessages = true;
            this.blinkTicks = MAXBLINKCOUNT;
            // Rows only flash while the tab is open; the tab button blinks regardless.
            if (this.isOpened()) {
                item.flash();
                if (newParent != null) {
                    newParent.flash();
                }
            }
        }
        this.showTab();
    }

    @Override
    public void ticketRemoved(Ticket ticket) {
        // Unknown keys are ignored. The group container is left in place even when this was its
        // last ticket.
        if (this.listMap.containsKey(ticket.getKey())) {
            TicketTreeListItem item = this.listMap.get(ticket.getKey());
            this.listComponent.removeTreeListItem(item);
            // The ticket's own key and the keys of its action entries are removed here.
            this.listMap.remove(ticket.getKey());
            for (TicketData td : ticket.getTicketData()) {
                this.listMap.remove(td.getKey());
            }
            LiveLog.getEventLogger(":Support").println(ChatManagerManager.getTimePrefix() + ticket.getName() + " has been archived.");
        }
    }

    @Override
    public void ticketAdded(Ticket ticket) {
        TicketTreeListItem parent = this.getParent(ticket);
        TicketTreeListItem item = new TicketTreeListItem(this.owner.getHud(), ticket);
        // An existing entry with the same key is replaced in the map.
        this.listMap.put(ticket.getKey(), item);
        this.listComponent.addTreeListItem(item, parent);
        item.setTicketGroup(ticket.getTicketGroup());
        if (ticket.doFlash()) {
            this.hasNewMessages = true;
            this.blinkTicks = MAXBLINKCOUNT;
            if (this.isOpened()) {
                item.flash();
                if (parent != null) {
                    parent.flash();
                }
            }
        }
        this.showTab();
    }

    @Override
    public void ticketDataAdded(TicketData ticketData) {
        // Attaches the new action entry under its ticket, which is found through the ticket number
        // and then the ticket's key.
        Ticket ticket = TicketsManager.getInstance().getTicket(ticketData.getTicketNo());
        TicketTreeListItem item = this.listMap.get(ticket.getKey());
        TicketTreeListItem itemData = new TicketTreeListItem(this.owner.getHud(), ticketData);
        this.listMap.put(ticketData.getKey(), itemData);
        this.listComponent.addTreeListItem(itemData, item);
        if (TicketsManager.getInstance().size() > 0) {
            this.showTab();
        }
    }

    @Override
    public final void copyTicket() {
        // The last right-clicked row must be a ticket, not an action entry or a container, for
        // this cast to hold.
        Ticket ticket = (Ticket)currentTicketData;
        StringBuilder buf = new StringBuilder();
        buf.append(ticket.getMessage() + "\n");
        buf.append(ticket.getDescription() + "\n");
        // Each action gets one leading space and its description two, and empty descriptions are
        // skipped; for example, a ticket with one action yields four lines when both descriptions
        // are set.
        for (TicketData td : ticket.getTicketData()) {
            buf.append(" " + td.getMessage() + "\n");
            if (td.getDescription().length() <= 0) continue;
            buf.append("  " + td.getDescription() + "\n");
        }
        Computer.setClipboardContents(buf.toString());
    }

    public static final void setCurrent(TicketData ticketData) {
        currentTicketData = ticketData;
    }

    /**
     * Tree row for a container, ticket or action entry; besides showing the data, it runs its own
     * blink in gameTick and a fade on render after flash.
     */
    private static final class TicketTreeListItem
    extends TreeListItem {
        protected final TicketData ticketData;
        private final HeadsUpDisplay hud;
        private int blinkTicks = 0;
        private float fadeR = 0.0f;
        private float fadeG = 0.0f;
        private float fadeB = 0.0f;
        private int fadeCount = 0;
        /**
         * Base colour restored after a blink or fade, captured in flash.
         */
        private float r = 0.0f;
        private float g = 0.0f;
        private float b = 0.0f;
        /**
         * Group last recorded by SupportTab; ticketUpdated compares against it to decide whether
         * to move the row.
         */
        private TicketGroup tg = TicketGroup.NONE;

        public TicketTreeListItem(HeadsUpDisplay aHud, TicketData aTicketData) {
            this.ticketData = aTicketData;
            this.hud = aHud;
            float[] color = ColorDefinitions.getColor(this.ticketData.getColourCode());
            super.setCustomColor(color[0], color[1], color[2]);
        }

        @Override
        public String getName() {
            return this.ticketData.getMessage();
        }

        public String getKey() {
            return this.ticketData.getKey();
        }

        public TicketGroup getTicketGroup() {
            return this.tg;
        }

        public void setTicketGroup(TicketGroup ticketGroup) {
            this.tg = ticketGroup;
        }

        @Override
        String getParameter(int parameter) {
            return "";
        }

        public TicketData getTicketData() {
            return this.ticketData;
        }

        @Override
        public int compareTo(TreeListItem item, int sortOn) {
            if (!(item instanceof TicketTreeListItem)) {
                GameCrashedException.warn("Incompatible ITLI comparison");
                return 0;
            }
            TicketTreeListItem other = (TicketTreeListItem)item;
            String key1 = this.getKey();
            String key2 = other.getKey();
            // Keys with different first letters, or keys that both start with G, compare as plain
            // strings.
            if (key1.substring(0, 1).equals(key2.substring(0, 1))) {
                if (!key1.startsWith("G") && !key2.startsWith("G")) {
                    // Keys are a type letter, the ticket number and optionally "A" plus the action number
                    String[] key1parts = key1.substring(1).split("A");
                    String[] key2parts = key2.substring(1).split("A");
                    int act1 = key1parts.length == 1 ? 0 : Integer.parseInt(key1parts[1]);
                    int act2 = key2parts.length == 1 ? 0 : Integer.parseInt(key2parts[1]);
                    int tno1 = Integer.parseInt(key1parts[0]);
                    int tno2 = Integer.parseInt(key2parts[0]);
                    // Within the same ticket, entries order by action number, so the ticket itself
                    // (action 0) comes first; for example, endings 5A1 and 5A3 give -1. Equal
                    // numbers return 1, never 0.
                    if (tno1 == tno2) {
                        return act1 < act2 ? -1 : 1;
                    }
                    // Two tickets order by lower colour code first, and by key string when the
                    // codes are equal. A ticket compared with another ticket's action entry orders
                    // by ticket number.
                    if (act1 == 0 && act2 == 0) {
                        if (other.getTicketData().getColourCode() == this.ticketData.getColourCode()) {
                            return key1.compareTo(key2);
                        }
                        return this.getTicketData().getColourCode() < other.ticketData.getColourCode() ? -1 : 1;
                    }
                    return tno1 < tno2 ? -1 : 1;
                }
                return key1.compareTo(key2);
            }
            return key1.compareTo(key2);
        }

        @Override
        public void getHoverDescription(PickData pickData) {
            String desc;
            // Action number 0 marks the ticket itself, whose data is then read as a Ticket for its
            // description; action entries show only a non-empty description.
            if (this.ticketData.getActionNo() == 0) {
                desc = this.ticketData.getName() + ":" + ((Ticket)this.ticketData).getDescription();
                pickData.addText(desc);
            } else if (this.ticketData.getActionNo() > 0 && this.ticketData.getDescription().length() > 0) {
                pickData.addText(this.ticketData.getDescription());
            }
        }

        @Override
        public void rightClick(int xMouse, int yMouse) {
            SupportTab.setCurrent(this.ticketData);
            // The popup only opens for a positive id, and it is told whether the row is a ticket.
            if (this.ticketData.getWurmId() > 0L) {
                this.hud.popupRequested(xMouse, yMouse, this.ticketData.getName(), this.ticketData.getWurmId(), true, this.ticketData.getActionNo() == 0, this.ticketData.getMessage() + " " + this.ticketData.getDescription());
            }
        }

        @Override
        void doubleClick(int xMouse, int yMouse) {
            this.hud.sendDefaultAction(this.ticketData.getWurmId());
        }

        @Override
        final void isBeingRenderered() {
            // The fade begins only after gameTick has run the blink down, and steps once per
            // render. It updates only when bit 3 of the count is clear (39..32, 23..16, 7..1) and
            // holds the colour in between. Each step sets base plus (highlight minus base) / 40
            // times the count; for example, a base red of 0.0 at count 20 gives 0.8 / 40 * 20 =
            // 0.4. At 0 the base colour is restored.
            if (this.blinkTicks == 0 && this.fadeCount > 0) {
                --this.fadeCount;
                if (this.fadeCount == 0) {
                    this.setCustomColor(this.r, this.g, this.b);
                } else if ((this.fadeCount >> 3 & 1) == 0) {
                    float newR = this.r + (this.fadeR - this.r) / MAXFADECOUNT * this.fadeCount;
                    float newG = this.g + (this.fadeG - this.g) / MAXFADECOUNT * this.fadeCount;
                    float newB = this.b + (this.fadeB - this.b) / MAXFADECOUNT * this.fadeCount;
                    this.setCustomColor(newR, newG, newB);
                }
            }
        }

        /**
         * Captures the row's colour as the base and 0.8, 0.1, 0.2 as the highlight to fade from,
         * then arms both the blink and fade counters.
         */
        public void flash() {
            this.blinkTicks = MAXBLINKCOUNT;
            float[] color = ColorDefinitions.getColor(this.ticketData.getColourCode());
            this.r = color[0];
            this.g = color[1];
            this.b = color[2];
            this.fadeR = 0.8f;
            this.fadeG = 0.1f;
            this.fadeB = 0.2f;
            this.fadeCount = MAXFADECOUNT;
        }

        public void gameTick() {
            if (this.blinkTicks > 0) {
                --this.blinkTicks;
                // Starting from 24, the row shows its base colour at 23..16, the highlight at
                // 15..8 and its base again at 7..0.
                if ((this.blinkTicks >>> 3 & 1) == 0) {
                    this.setCustomColor(this.r, this.g, this.b);
                } else {
                    this.setCustomColor(0.8f, 0.1f, 0.2f);
                }
            }
        }
    }
}
