/*
 * Shows the items of one inventory window as a sortable tree list and turns list gestures into
 * server requests. Listener callbacks from the window view add, remove and update items; each item
 * id maps to a single row, rows under one parent that share a group name are piled under a group
 * row, and the group sums or averages its members' values. Wound damage rolls up from wounds
 * through body parts toward the root. A "Loading.." placeholder under an unopened container asks
 * the server for its contents the first time it is drawn. Drops, shift-drag counts, right-clicks
 * and double-clicks become item moves, popups and item plates.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.GameCrashedException;
import com.torrodex.client.game.inventory.InventoryMetaItem;
import com.torrodex.client.game.inventory.InventoryMetaListener;
import com.torrodex.client.game.inventory.InventoryMetaWindowView;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.resources.textures.IconLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.shared.util.ItemTypeUtilites;
import com.torrodex.shared.util.MaterialUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Owns the tree list and the id-to-row map that every listener callback reads and writes.
 */
public class InventoryListComponent extends WurmDecorator implements InventoryMetaListener {
    /**
     * Compile-time switch; while false, none of the activity printouts below run.
     */
    private static final boolean SHOW_ACTIVITY = false;

    /**
     * Base row type. It keeps the raw numbers used for sorting next to the formatted strings shown
     * in the columns, so sorting never has to parse text.
     */
    abstract class InventoryTreeListItem extends TreeListItem {
        /**
         * Marks a row with no improve icon; getImpIcon returns null for it.
         */
        private static final int NO_IMP = -1;

        /**
         * Column indexes used by getParameter and compareTo; they follow the column order the
         * constructor sets up (QL, DMG, weight or volume, then price).
         */
        protected static final int QL = 0;
        protected static final int DAMAGE = 1;
        protected static final int WEIGHT = 2;
        protected static final int PRICE = 3;

        InventoryMetaItem item;
        String qlValue;
        String dmgValue;
        String weightValue;
        String itemName;
        String priceValue;
        String prettyPriceValue;
        float quality;
        float damage;
        float weight;
        float bodyDamage;
        float maxWoundDamage;
        /**
         * Price in the smallest coin unit; -1 means none, and updateStrings shows nothing for
         * values of zero or less.
         */
        int price = -1;
        short improveIconId = NO_IMP;
        /**
         * Type flags are read once from the item's type bits and never change; the no-item
         * constructor sets them all false.
         */
        final boolean isWound;
        final boolean isBodyPart;
        final boolean isContainer;
        final boolean isNodrop;
        final boolean isInventoryGroup;

        InventoryTreeListItem() {
            this.isWound = false;
            this.isBodyPart = false;
            this.isContainer = false;
            this.isNodrop = false;
            this.isInventoryGroup = false;
        }

        InventoryTreeListItem(InventoryMetaItem aItem) {
            short typeBits = aItem.getTypeBits();
            this.isWound = ItemTypeUtilites.isWound(typeBits);
            this.isBodyPart = ItemTypeUtilites.isBodypart(typeBits);
            this.isContainer = ItemTypeUtilites.isContainer(typeBits);
            this.isNodrop = ItemTypeUtilites.isNodrop(typeBits);
            this.isInventoryGroup = ItemTypeUtilites.isInventoryGroup(typeBits);
            this.item = aItem;
        }

        abstract void update();

        /**
         * Formats the numeric fields for display, so it must run after update() has refreshed
         * them. The price is split into base-100 coin units, starting from the lowest. Example:
         * 1234567 gives iron 67, then copper 45, silver 23 and gold 1, so the text is "1g 23s 45c
         * 67i " with a trailing space; the price column shows 1234567 / 10000 = 123.4567 through
         * bigdecimalFormat.
         */
        final void updateStrings() {
            this.qlValue = decimalFormat.format(this.quality);
            this.dmgValue = decimalFormat.format(this.damage);
            this.weightValue = decimalFormat.format(this.weight);
            if (price > 0) {
                int val = price;
                int iron = val % 100;
                val /= 100;
                int copper = val % 100;
                val /= 100;
                int silver = val % 100;
                val /= 100;
                int gold = val;
                // Units that come out zero are left out, so 10000 shows as "1s " only.
                String str = "";
                if (gold > 0)
                    str += gold + "g ";
                if (silver > 0)
                    str += silver + "s ";
                if (copper > 0)
                    str += copper + "c ";
                if (iron > 0)
                    str += iron + "i ";
                this.priceValue = bigdecimalFormat.format((double) price / 10000.0);
                this.prettyPriceValue = str;
            }
            else
            {
                // A price of zero or less leaves the price column blank and the hover text without
                // a value.
                this.priceValue = "";
                this.prettyPriceValue = null;
            }
        }

        /**
         * Called as the row is drawn. Wound severity is clamped to 64 and taken as log2, so it
         * runs up to 6 for a damage of 1 or more. Damage 1 tints the row (1, 0.95, 0.4); damage 64
         * or more tints it (1, 0.05, 0.1), which is the deepest red.
         */
        @Override
        void isBeingRenderered() {
            if (this.maxWoundDamage > 0) {
                float sev = this.maxWoundDamage;
                if (sev > 64.0f)
                    sev = 64.0f;
                sev = (float) (Math.log(sev) / Math.log(2.0));
                this.setCustomColor(1.0f, 0.95f - sev * 0.15f, 0.4f - sev * 0.05f);
            } else if(this.isWound || this.isBodyPart) {//If item is a wound or body part and doesn't have damage, reset color to default
                this.unsetCustomColor();
            }
        }

        @Override
        String getName() {
            return this.itemName;
        }

        /**
         * Returns null, after a warning, for any index outside the four columns.
         */
        @Override
        String getParameter(int param) {
            switch (param) {
                case QL:
                    return this.qlValue;
                case DAMAGE:
                    return this.dmgValue;
                case WEIGHT:
                    return this.weightValue;
                case PRICE:
                    return this.priceValue;
                default:
                    GameCrashedException.warn("Unexpected ITLI parameter " + param);
                    return null;
            }
        }

        /**
         * Inventory group rows sort after all other rows whatever the sort key. The key is a
         * column index, -3 for the improve icon or -2 for the name. Any exception, such as a null
         * name, counts as equal so sorting carries on.
         */
        @Override
        int compareTo(TreeListItem aItem, int sortOn) {
            if (!(aItem instanceof InventoryTreeListItem)) {
                GameCrashedException.warn("Incompatible ITLI comparison");
                return 0;
            }
            InventoryTreeListItem other = (InventoryTreeListItem) aItem;
            int inventoryContainerSort = this.sortInventoryContainer(other);
            if (inventoryContainerSort != 0) {
                return inventoryContainerSort;
            }
            try {
                switch (sortOn) {
                    case DAMAGE:
                        return Float.compare(this.damage, other.damage);
                    case WEIGHT:
                        return Float.compare(this.weight, other.weight);
                    case PRICE:
                        // Prices are compared as floats, so -1 (no price) sorts below any real
                        // price.
                        return Float.compare((float) this.price, (float) other.price);
                    case QL:
                        return Float.compare(this.quality, other.quality);
                    case -3:
                        return (int) this.improveIconId - other.improveIconId;
                    case -2:
                        return this.itemName.compareToIgnoreCase(other.itemName);
                    default:
                        GameCrashedException.warn("Unexpected ITLI sort " + sortOn);
                        return 0;
                }
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Returns 1 when only this row is an inventory group and -1 when only the other row is, so
         * groups sink to the end in either sort order.
         */
        private int sortInventoryContainer(final InventoryTreeListItem other) {
            if (this.isInventoryGroup) {
                if (other.isInventoryGroup) {
                    return 0;
                }
                return 1;
            } else {
                if (other.isInventoryGroup) {
                    return -1;
                }
                return 0;
            }
        }

        @Override
        public Texture getIcon() {
            return InventoryListComponent.getIcon(this.item.getType());
        }

        @Override
        final Texture getImpIcon() {
            if (this.improveIconId == NO_IMP) {
                return null;
            }
            return InventoryListComponent.getIcon(this.improveIconId);
        }

        /**
         * Opens the context menu for this row; the targets come from the whole selection in the
         * owning list, not from this row alone.
         */
        @Override
        void rightClick(int xMouse, int yMouse) {
            hud.popupRequested(xMouse, yMouse, this.item.getDisplayName(), this.item.getId(), InventoryListComponent.this.getSelectedCommandTargets());
        }

        @Override
        void leftClick(int xMouse, int yMouse) {
        }

        /**
         * Id of the item that things dropped onto this row are moved into; the placeholder row
         * overrides it to return its container's id.
         */
        long getDropTarget() {
            return this.item.getId();
        }

        @Override
        DraggableComponent getDraggable() {
            return this;
        }

        @Override
        void doubleClick(int xMouse, int yMouse) {
            InventoryListComponent.this.itemDoubleClicked(this.item);
        }

        abstract int getCommandTargetCount();

        abstract long[] getCommandTargetIds();

        /**
         * Selected rows of the owning list; group rows override this to return their own members
         * instead.
         */
        public List<InventoryTreeListItem> getSelectedItems() {
            return InventoryListComponent.this.itemList.getSelections();
        }

        final InventoryListComponent getOwner() {
            return InventoryListComponent.this;
        }
    }

    /**
     * Row for one real item. It also acts as a parent: its children are kept in groups keyed by
     * group name, and it can hold one loading placeholder.
     */
    private final class SingleTreeListItem extends InventoryTreeListItem {
        /**
         * Group name to group row; an entry is dropped when its last member leaves, so a group in
         * this map always has at least one member.
         */
        private final Map<String, GroupTreeListItem> groups = new HashMap<String, GroupTreeListItem>();
        private GroupTreeListItem parentGroup;
        FakeInventoryTreeListItem fakeInventoryItem;

        SingleTreeListItem(InventoryMetaItem aItem) {
            super(aItem);
        }

        /**
         * Copies current values from the item, applies colours, reformats the strings, recomputes
         * wound totals without passing them up, and then refreshes the parent group, whose own
         * wound update does carry the change upward.
         */
        @Override
        void update() {
            this.itemName = this.item.getDisplayName();
            this.improveIconId = this.item.getImproveIconId();
            this.quality = this.item.getQuality();
            this.damage = this.item.getDamage();
            this.price = this.item.getPrice();
            this.weight = this.item.getWeight();
            // A rare item gets its rarity colour unless it is the tool the HUD has active; the
            // active tool keeps whatever colour it already has.
            if (this.item.getRarity() >= 1) {
                boolean isThisItemActivated = false;
                long activatedItemId = hud.getActiveToolItemId();
                if (activatedItemId != -1 && activatedItemId == this.item.getId()) {
                    isThisItemActivated = true;
                }
                if (!isThisItemActivated) {
                    float[] rarityColors = this.item.getRarityColors();
                    this.setCustomColor(rarityColors[0], rarityColors[1], rarityColors[2]);
                }
            }
            // Applied after the rarity colour, so an explicit colour override wins.
            if (this.item.isColorOverride()) {
                this.setCustomColor(this.item.getR(), this.item.getG(), this.item.getB());
            }
            // Damage column: orange at 20 or more, yellow above 0, and the default colour at
            // exactly 0.
            if (Options.colorItemsDamage.value()) {
                if (this.damage >= 20.0f) {
                    this.setColumnColor(1, 1.0f, 0.75f, 0.5f);
                } else if (this.damage > 0.0f) {
                    this.setColumnColor(1, 1.0f, 1.0f, 0.5f);
                } else {
                    this.unsetColumnColor(1);
                }
            }
            this.updateStrings();
            this.updateWounds(false);
            if (this.parentGroup != null) {
                this.parentGroup.update();
            }
        }

        /**
         * A wound's total and worst damage are its own damage. A body part adds up the totals of
         * its wound or body-part child groups and keeps the largest worst value. With bubble set,
         * the parent group recomputes, and it calls its own parent with bubble set, so the change
         * climbs to the top.
         */
        void updateWounds(final boolean bubble) {
            if (!this.isWound && !this.isBodyPart) {
                return;
            }
            if (this.isWound) {
                this.bodyDamage = this.damage;
                this.maxWoundDamage = this.damage;
            } else if (this.isBodyPart) {
                this.bodyDamage = 0.0f;
                this.maxWoundDamage = 0.0f;
                for (GroupTreeListItem childGroup : groups.values()) {
                    if (childGroup.isWound || childGroup.isBodyPart) {
                        this.bodyDamage += childGroup.bodyDamage;
                        if (this.maxWoundDamage < childGroup.maxWoundDamage) {
                            this.maxWoundDamage = childGroup.maxWoundDamage;
                        }
                    }
                }
            }
            if (this.parentGroup != null && bubble) {
                this.parentGroup.updateWounds();
            }
        }

        /**
         * Hover text shows the name, the coin price, a selection count when more than one row is
         * selected, temperature and hover text; the developer lines show ids, damage fields,
         * flags, material and names.
         */
        @Override
        public void getHoverDescription(final PickData pd) {
            String pickText = this.getName();
            if (this.price > 0) {
                pickText = pickText + ": " + this.prettyPriceValue;
            }
            final int count = InventoryListComponent.this.itemList.getSelections().size();
            if (count > 1) {
                pickText = pickText + " (" + count + " items selected)";
            }
            pd.addText(pickText);
            if (this.item.getTemperature() != 0) {
                pd.addText(this.item.getTemperatureStateText());
            }
            if (!this.item.getHoverText().isEmpty()) {
                pd.addText(this.item.getHoverText());
            }
            pd.addDevText("Id: " + this.item.getId() + " parent: " + this.item.getParentId());
            pd.addDevText("Damage: " + this.damage + ", bodyDamage: " + this.bodyDamage + ", maxWoundDamage: " + this.maxWoundDamage);
            pd.addDevText("isWound:" + this.isWound + " isBody: " + this.isBodyPart);
            pd.addDevText("isContainer: " + this.isContainer + " isNodrop: " + this.isNodrop);
            final byte materialId = this.item.getMaterialId();
            pd.addDevText("material: " + MaterialUtilities.getMaterialString(materialId) + " (" + materialId + ")");
            pd.addDevText("baseName: " + this.item.getBaseName());
            pd.addDevText("groupName: " + this.item.getGroupName());
            pd.addDevText("temperature: " + this.item.getTemperature());
        }

        /**
         * Temperature states 1 to 7 map to indexes 3 to 9; state 0 and states above 7 give index
         * 0.
         */
        @Override
        public int getTemperatureIndex() {
           int tempState = this.item.getTemperature();
                   if (tempState == 0 || tempState > 7) {
                       return 0;
                   }
                
                return tempState + 2;//+2 to offset desired index number
        }

        /**
         * The child joins the group for its group name, and a new group is made if needed; the
         * group places the child in the tree. This row then refreshes, which also refreshes its
         * own parent group.
         */
        void addChild(SingleTreeListItem itli) {
            GroupTreeListItem group = this.getGroup(itli.item);
            group.addMember(itli);
            itli.parentGroup = group;
            this.update();
        }

        /**
         * Uses the same group-name lookup as addChild, so the group name must not have changed in
         * between, or a new empty group is made and removed from instead.
         */
        void removeChild(SingleTreeListItem itli) {
            GroupTreeListItem group = this.getGroup(itli.item);
            // true means the child was the last member, so the group leaves the map.
            if (group.removeMember(itli)) {
                this.groups.remove(itli.item.getGroupName());
            }
            itli.parentGroup = null;
            this.update();
        }

        private GroupTreeListItem getGroup(InventoryMetaItem aItem) {
            GroupTreeListItem group = this.groups.get(aItem.getGroupName());
            if (group == null) {
                group = new GroupTreeListItem(aItem, this);
                this.groups.put(aItem.getGroupName(), group);
            }
            return group;
        }

        @Override
        boolean isContainer() {
            return this.isContainer;
        }

        @Override
        int getCommandTargetCount() {
            return 1;
        }

        @Override
        long[] getCommandTargetIds() {
            return new long[] {
                    this.item.getId()
            };
        }

        /**
         * This should only be used for dev testing.
         */
        @Override
        public String toString() {
            if (Options.USE_DEV_DEBUG) {
                return this.item != null ? this.item.toString() : "Null item";
            } else {
                return super.toString();
            }
        }
    }

    /**
     * Row for two or more items that share a group name under one parent. While it has only one
     * member, the group row is kept out of the tree and that member is shown directly. Its item
     * field points at the first member, which supplies the name, rarity and type.
     */
    private final class GroupTreeListItem extends InventoryTreeListItem {
        private final List<SingleTreeListItem> items;
        private final SingleTreeListItem parentItli;
        /**
         * Whether the pile was open just before it shrank to one item, so the pile opens the same
         * way if it forms again.
         */
        private boolean expanded;

        GroupTreeListItem(InventoryMetaItem aItem, SingleTreeListItem parent) {
            super(aItem);
            this.parentItli = parent;
            this.items = new ArrayList<SingleTreeListItem>();
        }

        /**
         * Name becomes "groupName (Nx)". Quality is averaged, weight and price are summed
         * (negative prices count as 0), and damage is averaged, except for wounds, where it is
         * summed. Example: members of QL 10 and 30 give QL 20. It divides by the member count, so
         * it must not run on an empty group; removeMember returns before calling it when the last
         * member leaves.
         */
        @Override
        void update() {
            this.itemName = this.item.getGroupName() + " (" + this.items.size() + "x)";
            this.quality = 0.0f;
            this.damage = 0.0f;
            this.price = 0;
            this.weight = 0.0f;
            if (item.getRarity() >= 1) {
                float[] rarityColors = this.item.getRarityColors();
                this.setCustomColor(rarityColors[0], rarityColors[1], rarityColors[2]);
            }
            for (InventoryTreeListItem itli : this.items) {
                this.quality += itli.quality;
                this.damage += itli.damage;
                this.price += Math.max(0, itli.price);
                this.weight += itli.weight;
            }
            this.quality /= this.items.size();
            if (!this.isWound) {
                this.damage /= this.items.size();
            }
            if (Options.colorItemsDamage.value()) {
                if (this.damage >= 20.0f) {
                    this.setColumnColor(1, 1.0f, 0.75f, 0.5f);
                } else if (this.damage > 0.0f) {
                    this.setColumnColor(1, 1.0f, 1.0f, 0.5f);
                } else {
                    this.unsetColumnColor(1);
                }
            }
            this.updateStrings();
            this.updateWounds();
        }

        /**
         * Adds up the members' wound totals, keeps their largest worst damage, and then makes the
         * parent row recompute and pass the change upward.
         */
        void updateWounds() {
            if (!this.isWound && !this.isBodyPart) {
                return;
            }
            this.bodyDamage = 0.0f;
            this.maxWoundDamage = 0.0f;
            for (InventoryTreeListItem child : this.items) {
                this.bodyDamage += child.bodyDamage;
                if (this.maxWoundDamage < child.maxWoundDamage) {
                    this.maxWoundDamage = child.maxWoundDamage;
                }
            }
            this.parentItli.updateWounds(true);
        }

        @Override
        public void getHoverDescription(final PickData pd) {
            pd.addText("Pile of " + this.items.size() + " " + this.item.getGroupName());
            if (this.price > 0) {
                pd.addText("Value: " + this.prettyPriceValue + "total");
            }
            final int count = InventoryListComponent.this.itemList.getSelections().size();
            if (count > 1) {
                pd.addText(count + " items selected");
            }
        }

        /**
         * After the list reorders rows, rebuilds the member list in the tree's child order, so
         * command targets and the representative item follow what is on screen.
         */
        @Override
        void orderChanged() {
            List<WTreeListNode<InventoryTreeListItem>> nodeChildren = InventoryListComponent.this.itemList.getNode(this).children;
            this.items.clear();
            Iterator<WTreeListNode<InventoryTreeListItem>> iterator = nodeChildren.iterator();
            while (iterator.hasNext()) {
                WTreeListNode<InventoryTreeListItem> nodeChild = iterator.next();
                this.items.add((SingleTreeListItem) nodeChild.item);
            }
            this.item = this.items.get(0).item;
        }

        /**
         * First member: shown directly under the parent row, with no group node. Second member:
         * the lone row is spliced with this group so the group node shows, its saved open state is
         * restored, and the newcomer goes under it. Later members simply go under the group. The
         * member list grows only after the tree is changed, because the branches test the old
         * size.
         */
        void addMember(SingleTreeListItem itli) {
            if (this.items.isEmpty()) {
                if (SHOW_ACTIVITY) {
                    System.out.println(itli + " was a new group");
                }
                InventoryListComponent.this.itemList.addTreeListItem(itli, this.parentItli);
            } else if (this.items.size() == 1) {
                if (SHOW_ACTIVITY) {
                    System.out.println(itli + " made a pair");
                }
                InventoryTreeListItem singleItem = this.items.get(0);
                InventoryListComponent.this.itemList.spliceTreeListItem(singleItem, this);
                InventoryListComponent.this.itemList.getNode(this).setOpen(this.expanded);
                InventoryListComponent.this.itemList.addTreeListItem(itli, this);
            } else {
                if (SHOW_ACTIVITY) {
                    System.out.println(itli + " was added to the others");
                }
                InventoryListComponent.this.itemList.addTreeListItem(itli, this);
            }
            this.items.add(itli);
            this.update();
        }

        /**
         * Returns true only when the last member leaves; the group then has no rows left in the
         * tree and the caller forgets it. When a pair breaks up, the open state is saved, the
         * group is unspliced back to the remaining row, and that row is shown directly again.
         */
        boolean removeMember(SingleTreeListItem itli) {
            if (this.items.size() == 1) {
                if (SHOW_ACTIVITY) {
                    System.out.println(itli + " was the last item");
                }
                InventoryListComponent.this.itemList.removeTreeListItem(itli);
                return true;
            }
            if (this.items.size() == 2) {
                if (SHOW_ACTIVITY) {
                    System.out.println(itli + " was a pair");
                }
                SingleTreeListItem otherItem = this.items.get(0);
                if (otherItem == itli) {
                    otherItem = this.items.get(1);
                }
                this.expanded = InventoryListComponent.this.itemList.getNode(this).isOpen();
                InventoryListComponent.this.itemList.removeTreeListItem(itli);
                InventoryListComponent.this.itemList.unspliceTreeListItem(this, otherItem);
            } else {
                if (SHOW_ACTIVITY) {
                    System.out.println(itli + " leaves a group");
                }
                InventoryListComponent.this.itemList.removeTreeListItem(itli);
            }
            // The leaving member may have been the representative, so the first one left takes its
            // place.
            this.items.remove(itli);
            this.item = this.items.get(0).item;
            this.update();
            return false;
        }

        @Override
        int getCommandTargetCount() {
            return this.items.size();
        }

        /**
         * Ids of all members in member order; a drag or command on a pile acts on every item in
         * it.
         */
        @Override
        long[] getCommandTargetIds() {
            long[] targetIds = new long[this.items.size()];
            for (int i = 0; i < targetIds.length; ++i) {
                targetIds[i] = this.items.get(i).item.getId();
            }
            return targetIds;
        }

        @Override
        public List<InventoryTreeListItem> getSelectedItems() {
            final List<InventoryTreeListItem> returnList = new ArrayList<InventoryTreeListItem>();
            for (int i = 0; i < this.items.size(); ++i) {
                if (this.items.get(i) != null) {
                    returnList.add(this.items.get(i));
                }
            }
            return returnList;
        }

        /**
         * This should only be used for dev testing.
         */
        @Override
        public String toString() {
            if (Options.USE_DEV_DEBUG) {
                return "Group of " + items.size() + "x " + item;
            } else {
                return super.toString();
            }
        }
    }

    /**
     * "Loading.." placeholder shown under a container whose contents have not arrived yet. It
     * carries no item, so every item-based method is overridden.
     */
    private final class FakeInventoryTreeListItem extends InventoryTreeListItem {
        /**
         * Set on the first open request so it is sent at most once; addInventoryItem puts a
         * placeholder back into the tree only while this is still false.
         */
        boolean hasSentRequest = false;
        private final long parentId;

        FakeInventoryTreeListItem(long aParentId) {
            super();
            this.parentId = aParentId;
        }

        @Override
        void update() {
        }

        /**
         * Drawing the row is what triggers the open-inventory request for the parent container;
         * the base colouring then runs with zero wound damage.
         */
        @Override
        void isBeingRenderered() {
            if (!this.hasSentRequest) {
                this.hasSentRequest = true;
                hud.world.getServerConnection().sendOpenInventory(inventoryWindow.getWindowId(), this.parentId);
            }
            super.isBeingRenderered();
        }

        @Override
        String getName() {
            return "Loading..";
        }

        @Override
        String getParameter(int i) {
            return "";
        }

        /**
         * Always reports itself as smaller, which keeps the placeholder at the top of its
         * siblings.
         */
        @Override
        int compareTo(TreeListItem aItem, int sortOn) {
            return -1;
        }

        @Override
        public Texture getIcon() {
            return null;
        }

        @Override
        void rightClick(int xMouse, int yMouse) {
        }

        /**
         * Drops onto the placeholder go into the container it stands for.
         */
        @Override
        long getDropTarget() {
            return this.parentId;
        }

        @Override
        DraggableComponent getDraggable() {
            return null;
        }

        @Override
        void doubleClick(int xMouse, int yMouse) {
        }

        @Override
        int getCommandTargetCount() {
            return 0;
        }

        @Override
        long[] getCommandTargetIds() {
            return new long[0];
        }

        /**
         * This should only be used for dev testing.
         */
        @Override
        public String toString() {
            if (Options.USE_DEV_DEBUG) {
                InventoryTreeListItem lParent = inventoryTreeListItems.get(parentId);
                return "Fake child of " + lParent;
            } else {
                return super.toString();
            }
        }
    }

    static Texture getIcon(final Short image_id) {
        return IconLoader.getIcon(image_id);
    }

    /**
     * Source of the items; this component registers as its listener and destroy() unregisters it.
     */
    final InventoryMetaWindowView inventoryWindow;
    final WurmTreeList<InventoryTreeListItem> itemList;
    /**
     * Item id to single row, for every item shown, including the root; the callbacks resolve
     * parents through it.
     */
    private final Map<Long, SingleTreeListItem> inventoryTreeListItems;
    final SingleTreeListItem rootItem;
    private final boolean preload;
    private static final String BML_DROP_FIELD_ID = "answer";
    private static final String BML_DROP_BUTTON_ID = "drop";
    /**
     * Drop-count form; %d is filled with the default count, and the input and button ids must
     * match the two constants above.
     */
    private static final String XML_DROP = "<varray rescale='true'><text type='bold' text='Number of items to drop' /><input id='answer' maxchars='3' text='%d' /><harray><button text='Okay' id='drop' /></harray></varray>";

    /**
     * The columns are sized by measuring sample text plus 4 pixels. A price column is added only
     * when prices are shown, and the improve column depends on the flag and the option.
     */
    public InventoryListComponent(InventoryMetaWindowView _inventoryWindow, boolean _showPrice, boolean _canShowImp, boolean _canPreload) {
        super(null, null);

        boolean showPrice = _showPrice;

        this.preload = _canPreload;

        this.inventoryWindow = _inventoryWindow;
        this.inventoryTreeListItems = new HashMap<Long, SingleTreeListItem>();

        int colWidth = this.text.getWidth("100.00") + 4;
        int weightWidth = this.text.getWidth("2000.00") + 4;
        int priceWidth = this.text.getWidth("1000.0000") + 4;

        final String thirdColName;
        // Windows whose names match these patterns show volume instead of weight in the third
        // column.
        if (inventoryWindow.getWindowName().matches("^[A-Za-z ]*storage bin.*") || inventoryWindow.getWindowName().matches("^[A-Za-z ]*container unit.*")) {
            thirdColName = "Volume";
        } else {
            thirdColName = "Weight";
        }

        int[] cols;
        String[] colNames;
        if (showPrice) {
            cols = new int[] {
                    colWidth, colWidth, weightWidth, priceWidth
            };
            colNames = new String[] {
                    "QL", "DMG", thirdColName, "Price"
            };
        } else {
            cols = new int[] {
                    colWidth, colWidth, weightWidth
            };
            colNames = new String[] {
                    "QL", "DMG", thirdColName
            };
        }

        // The root row is registered before the list is built, so items whose parent is the root
        // resolve to it.
        this.rootItem = new SingleTreeListItem(inventoryWindow.getRootItem());
        this.inventoryTreeListItems.put(this.rootItem.item.getId(), this.rootItem);
        // A window id of -1 marks the player's own inventory for the tree list.
        boolean isPlayerOneInventory = (this.inventoryWindow.getWindowId() == -1L) ? true : false;

        this.itemList = new WurmTreeList<InventoryTreeListItem>("Inv treelist " + inventoryWindow, cols,
                colNames, _canShowImp, Options.impColumn.value(), this.rootItem, isPlayerOneInventory);
        this.component = this.itemList;
        this.component.parent = this;

        // Registered last, after the list and root exist, because callbacks use both.
        inventoryWindow.addItemListener(this);
    }

    /**
     * A missing parent falls back to the root row. An item marked for update is being re-added
     * after a marked removal, so its existing row is reused and keeps its placeholder; a marked
     * item with no row is ignored.
     */
    @Override
    public final void addInventoryItem(InventoryMetaItem item) {
        SingleTreeListItem lParent = this.inventoryTreeListItems.get(item.getParentId());
        if (lParent == null) {
            if (SHOW_ACTIVITY || Options.logExtraErrors.value()) {
                System.out.println("ERROR: Parent not found for " + item);
            }
            lParent = this.rootItem;
        }
        SingleTreeListItem itli;
        if (item.isMarkedForUpdate()) {
            itli = this.inventoryTreeListItems.get(item.getId());
            if (itli == null) {
                if (SHOW_ACTIVITY || Options.logExtraErrors.value()) {
                    System.out.println("WARNING: Marked item not found for " + item);
                }
                return;
            }
            if (SHOW_ACTIVITY) {
                System.out.println("Found marked item for " + item);
            }
        } else {
            itli = new SingleTreeListItem(item);
            this.inventoryTreeListItems.put(item.getId(), itli);
            if (SHOW_ACTIVITY) {
                System.out.println("Creating new item for " + item);
            }
        }
        // Grouping happens before the values are refreshed, so the group row exists when this
        // row's update reaches it.
        lParent.addChild(itli);
        this.updateInventoryItem(item);
        // A placeholder that was taken out of the tree during a marked removal is put back, but
        // only if its request is still pending.
        if (itli.fakeInventoryItem != null && !itli.fakeInventoryItem.hasSentRequest) {
            this.itemList.addTreeListItem(itli.fakeInventoryItem, itli);
        }
    }

    /**
     * A marked removal keeps the row in the map so the matching re-add can reuse it. Any other
     * removal drops it from the map and also discards its placeholder.
     */
    @Override
    public void removeInventoryItem(final InventoryMetaItem item) {
        SingleTreeListItem itli;
        if (item.isMarkedForUpdate()) {
            itli = this.inventoryTreeListItems.get(item.getId());
            if (SHOW_ACTIVITY) {
                System.out.println("Marking item for " + item);
            }
        } else {
            itli = this.inventoryTreeListItems.remove(item.getId());
            if (SHOW_ACTIVITY) {
                System.out.println("Removing item for " + item);
            }
        }
        if (itli == null) {
            if (SHOW_ACTIVITY || Options.logExtraErrors.value()) {
                System.out.println("WARNING: Existing item not found for " + item);
            }
            return;
        }
        SingleTreeListItem lParent = this.inventoryTreeListItems.get(item.getParentId());
        if (lParent == null) {
            lParent = this.rootItem;
            if (SHOW_ACTIVITY || Options.logExtraErrors.value()) {
                System.out.println("WARNING: Parent not found in removal of " + item);
            }
        }
        lParent.removeChild(itli);
        // Refreshes the parent row's values after it lost the child.
        this.updateInventoryItem(lParent.item);
        if (itli.fakeInventoryItem != null) {
            this.itemList.removeTreeListItem(itli.fakeInventoryItem);
            if (!item.isMarkedForUpdate()) {
                itli.fakeInventoryItem = null;
                if (SHOW_ACTIVITY) {
                    System.out.println("Automatically removing fake item for " + item);
                }
            }
        }
    }

    /**
     * Refreshes the row for this item. The root has no parent row, so it is skipped.
     */
    @Override
    public final void updateInventoryItem(InventoryMetaItem item) {
        if (item == this.rootItem.item) {
            return;
        }
        SingleTreeListItem lParent = this.inventoryTreeListItems.get(item.getParentId());
        if (lParent == null) {
            lParent = this.rootItem;
            if (SHOW_ACTIVITY || Options.logExtraErrors.value()) {
                System.out.println("ERROR: Parent not found in update of " + item);
            }
        }
        if (SHOW_ACTIVITY) {
            System.out.println("Updated item for " + item);
        }
        SingleTreeListItem itli = this.inventoryTreeListItems.get(item.getId());
        itli.update();
    }

    void destroy() {
        this.inventoryWindow.removeItemListener(this);
    }

    /**
     * A drop on empty space targets the root row.
     */
    private long getDroppedOnTargetId(final int xMouse, final int yMouse) {
        final WTreeListNode<InventoryTreeListItem> rawTargetNode = itemList.getNodeAt(xMouse, yMouse);
        final WTreeListNode<InventoryTreeListItem> targetNode = (rawTargetNode != null) ? rawTargetNode : itemList.getNode(rootItem);
        final InventoryTreeListItem targetItem = targetNode.item;
        return targetItem.getDropTarget();
    }


    /**
     * Finds the itemNumber-th match, counting from 0, in depth-first order below the root. Direct
     * children match on base name only; deeper items match on base or display name. Example: if
     * the root holds a rope that contains a rope, followed by another rope, then item 1 is the
     * inner rope, because after the first match the search goes into its children with 1 - 1 = 0.
     */
    public InventoryMetaItem getItemWithName(final String nameToFind, final int itemNumber) {
    	final InventoryMetaItem root = this.rootItem.item;
    	int itemToFindSize = 0;
        for (int i = 0; i < root.getChildren().size(); i++) {
    		final InventoryMetaItem item = root.getChildren().get(i);
    		if (item != null) {
    			if (item.getBaseName().equalsIgnoreCase(nameToFind)) {
    				if (itemToFindSize == itemNumber) {
    					return item;
    				} else {
    					itemToFindSize++;
    				}
    			}
    			if (!item.getChildren().isEmpty()) {
    				// Asks the subtree for the remaining index, then, if nothing is found there,
    				// adds the subtree's whole match count so the later siblings are counted from
    				// the right place.
    				final InventoryMetaItem childItem = getFirstItemWithNameFromChildren(item.getChildren(), nameToFind, itemNumber - itemToFindSize);
    				if (childItem != null) {
    					return childItem;
    				}
    				itemToFindSize += countItemsWithNameInChildren(item.getChildren(), nameToFind);
    			}
    		}
    	}
    	return null;
    }

    /**
     * Same depth-first walk, but matching on either base or display name at every level.
     */
    private InventoryMetaItem getFirstItemWithNameFromChildren(final List<InventoryMetaItem> children, final String nameToFind, final int itemNumber) {
    	int itemToFindSize = 0;
        for (int j = 0; j < children.size(); j++) {
    		final InventoryMetaItem child = children.get(j);
    		if (child != null) {
    			if (child.getBaseName().equalsIgnoreCase(nameToFind)) {
    				if (itemToFindSize == itemNumber) {
    					return child;
    				} else {
    					itemToFindSize++;
    				}
    			} else if (child.getDisplayName().equalsIgnoreCase(nameToFind)) {
    				if (itemToFindSize == itemNumber) {
    					return child;
    				} else {
    					itemToFindSize++;
    				}
    			}
    			if (!child.getChildren().isEmpty()) {
    				final InventoryMetaItem item = getFirstItemWithNameFromChildren(child.getChildren(), nameToFind, itemNumber - itemToFindSize);
    				if (item != null) {
    					return item;
    				}
    				itemToFindSize += countItemsWithNameInChildren(child.getChildren(), nameToFind);
    			}
    		}
    	}
    	return null;
    }

    /**
     * Counts matches in a whole subtree using the same base-or-display rule as the nested search.
     */
    private int countItemsWithNameInChildren(final List<InventoryMetaItem> children, final String nameToFind) {
        int count = 0;
        for (final InventoryMetaItem child : children) {
            if (child != null) {
                if (child.getBaseName().equalsIgnoreCase(nameToFind) || child.getDisplayName().equalsIgnoreCase(nameToFind)) {
                    count++;
                }
                count += countItemsWithNameInChildren(child.getChildren(), nameToFind);
            }
        }
        return count;
    }

    /**
     * Paper-doll and container-window items are moved straight into the target. Tree rows dropped
     * onto a non-container row in this same list are reordered among their siblings rather than
     * moved. Any other selected rows, or rows dropped onto a container or from another list, are
     * sent as a move, optionally after asking for a count.
     */
    @Override
    public final void itemDropped(final int xMouse, final int yMouse, final DraggableComponent draggedObject) {
        if (draggedObject instanceof PaperDollItem) {
            final PaperDollItem p = (PaperDollItem) draggedObject;
            final long targetId = this.getDroppedOnTargetId(xMouse, yMouse);
            hud.world.getServerConnection().sendMoveSomeItems(targetId, new long[] { p.getItem().getId()});
            return;
        }
        if (draggedObject instanceof InventoryContainerWindow.InventoryContainerItem) {
            final InventoryContainerWindow.InventoryContainerItem item = (InventoryContainerWindow.InventoryContainerItem) draggedObject;
            final long targetId = this.getDroppedOnTargetId(xMouse, yMouse);
            hud.world.getServerConnection().sendMoveSomeItems(targetId, item.getSelectedCommandTargets());
            return;
        }
        if (!(draggedObject instanceof InventoryTreeListItem)) {
            return;
        }

        final InventoryTreeListItem draggedItem = (InventoryTreeListItem) draggedObject;
        final WTreeListNode<InventoryTreeListItem> rawTargetNode = itemList.getNodeAt(xMouse, yMouse);
        final WTreeListNode<InventoryTreeListItem> targetNode = (rawTargetNode != null) ? rawTargetNode : itemList.getNode(rootItem);
        final InventoryTreeListItem targetItem = targetNode.item;
        final long targetId = targetItem.getDropTarget();

        final List<WTreeListNode<InventoryTreeListItem>> selectedLocals = new ArrayList<WTreeListNode<InventoryTreeListItem>>();
        // Stays true when the drop is not a local reorder, so everything selected gets moved.
        boolean selectedRemotes = true;
        // Selected rows whose parent id matches the target's parent are deselected so the move
        // below leaves them out. Only those under the same tree node are reordered before the
        // target.
        if (!targetItem.isContainer && targetItem.item != null && draggedItem.getOwner() == this && draggedItem != targetItem) {

            // Dropping within this inventory onto a non-container:
            // reorder selections that share the target's parent.
            final WTreeListNode<InventoryTreeListItem> targetParentNode = targetNode.getParent();
            final long targetParentId = targetItem.item.getParentId();
            final List<WTreeListNode<InventoryTreeListItem>> nearLocals = new ArrayList<WTreeListNode<InventoryTreeListItem>>();
            selectedRemotes = false;
            for (final InventoryTreeListItem selectedItem : itemList.getSelections()) {
                final WTreeListNode<InventoryTreeListItem> selectedNode = itemList.getNode(selectedItem);
                if (selectedItem.item.getParentId() == targetParentId) {
                    selectedNode.setSelected(false);
                    selectedLocals.add(selectedNode);
                    if (selectedNode.getParent() == targetParentNode) {
                        nearLocals.add(selectedNode);
                    }
                } else {
                    selectedRemotes = true;
                }
            }
            if (!nearLocals.isEmpty()) {
                itemList.insertBefore(nearLocals, targetNode, yMouse);
            }
        }

        // Shift-drag, when enabled, asks how many of each stack to move; otherwise the dragged row
        // owner's full selection is sent.
        if (selectedRemotes) {
        	if (Options.shiftDragEnabled.value() && hud.isShiftDown()) {
        		showItemCountRequest(this, draggedItem, targetId);
        	} else {
        		handleDrop(targetId, draggedItem.getOwner().getSelectedCommandTargets());
        	}
        }

        // Rows deselected for the reorder are selected again, so the selection looks unchanged
        // after the drop.
        for (final WTreeListNode<InventoryTreeListItem> selectedNode : selectedLocals) {
            selectedNode.setSelected(true);
        }
    }

    /**
     * Shows a small form holding the default count. Okay closes it and moves up to that many items
     * per selected stack; a blank or non-numeric entry moves nothing, and the input takes at most
     * three characters.
     */
    public void showItemCountRequest(InventoryListComponent destination, InventoryTreeListItem rawDraggedItem, long targetId) {
    	int defCount = Options.shiftDragDefault.value();
    	final String bml = String.format(XML_DROP, defCount);
    	final BmlWindowComponent bmlWindow= new BmlWindowComponent("Moving items", hud.xmlParser.parseString(bml), new BmlWindowListener() {

			@Override
			public void cancel(BmlWindowComponent window) {
				hud.removeDynamicComponent(window);
			}

			@Override
			public void submit(BmlWindowComponent window, String buttonName) {
				hud.removeDynamicComponent(window);
				if (BML_DROP_BUTTON_ID.equals(buttonName)) {
					Map<String, String> result = window.buildOutMap();
                    String countString = result.get(BML_DROP_FIELD_ID);
                    if (countString != null && countString.length() > 0) {
                    	try {
                    		int realCount = Integer.parseInt(countString);
                    		destination.itemDroppedAmount(rawDraggedItem, targetId, realCount);
                    	} catch (NumberFormatException nfe) {
                    		// Ignore.
                    	}
    	    		}
				}
			}
    		
    	});
    	bmlWindow.setInitialSize(200, 100, true);
        bmlWindow.setColor(this.r, this.g, this.b);
    	hud.addDynamicComponent(bmlWindow);
    }

    /**
     * Reads the selection of the dragged row's own list capped per stack, so the count applies to
     * each pile and not to the total; an empty result sends nothing.
     */
    void itemDroppedAmount(InventoryTreeListItem rawDraggedItem, long targetId, int maxCount) {
    	InventoryTreeListItem draggedItem = rawDraggedItem;

    	long[] sourceItems = draggedItem.getOwner().getSelectedCommandTargets(maxCount);
    	if (sourceItems.length == 0) {
    		return;
    	}
		handleDrop(targetId, sourceItems);
    }

    private void handleDrop(long targetId, long[] sourceItems) {
    	hud.world.getServerConnection().sendMoveSomeItems(targetId, sourceItems);
	}

	void itemDoubleClicked(final InventoryMetaItem item) {
		hud.showItemPlate(inventoryWindow, item);
    }

    /**
     * At most one placeholder per parent. With startup loading on and preload allowed, the request
     * is sent straight away for anything but a body part, instead of waiting for the row to be
     * drawn.
     */
    @Override
    public final void addFakeInventoryItem(long parentId) {
        SingleTreeListItem lParent = this.inventoryTreeListItems.get(parentId);
        if (lParent == null) {
            lParent = this.rootItem;
            if (SHOW_ACTIVITY || Options.logExtraErrors.value()) {
                System.out.println("WARNING: Fake parent not found for " + parentId);
            }
        }
        if (lParent.fakeInventoryItem != null) {
            if (SHOW_ACTIVITY || Options.logExtraErrors.value()) {
                System.out.println("WARNING: Fake already existed for " + lParent);
            }
        } else {
            FakeInventoryTreeListItem itli = new FakeInventoryTreeListItem(parentId);
            lParent.fakeInventoryItem = itli;
            this.itemList.addTreeListItem(itli, lParent);
            if (SHOW_ACTIVITY) {
                System.out.println("Added fake to " + lParent);
            }
            if (Options.loadInventoryStartup.value() && !lParent.isBodyPart && preload) {
                itli.isBeingRenderered();
            }
        }
    }

    /**
     * Placeholders are expected to be missing on the root, so that case is not reported.
     */
    @Override
    public final void removeFakeInventoryItem(long parentId) {
        SingleTreeListItem lParent = this.inventoryTreeListItems.get(parentId);
        if (lParent == null) {
            lParent = this.rootItem;
            if (SHOW_ACTIVITY || Options.logExtraErrors.value()) {
                System.out.println("WARNING: Fake parent not found for " + parentId);
            }
        }
        if (lParent.fakeInventoryItem == null) {
            if (lParent != this.rootItem && (SHOW_ACTIVITY || Options.logExtraErrors.value())) {
                System.out.println("WARNING: Fake did not exist for " + lParent);
            }
        } else {
            FakeInventoryTreeListItem itli = lParent.fakeInventoryItem;
            lParent.fakeInventoryItem = null;
            this.itemList.removeTreeListItem(itli);
            if (SHOW_ACTIVITY) {
                System.out.println("Removed fake from " + lParent);
            }
        }
    }

    /**
     * Full stacks for every selected row.
     */
    public final long[] getSelectedCommandTargets() {
    	return getSelectedCommandTargets(0);
    }
    
    /**
     * Get the command targets for this component up to a maximum number per stack.
     *
     * @return command targets for selections in this component
     * @param maxPerStack max number of items per stack to return. Set to non-positive number for full stack.
     */
    public final long[] getSelectedCommandTargets(int maxPerStack) {
        List<InventoryTreeListItem> list = this.itemList.getSelections();
        int count = 0;
        for (InventoryTreeListItem item : list) {
        	int num = item.getCommandTargetCount();
        	if (maxPerStack > 0 && num > maxPerStack) {
        		num = maxPerStack;
        	}
            count += num;
        }
        long[] result = new long[count];
        int pos = 0;
        for (InventoryTreeListItem item : list) {
            long[] ids = item.getCommandTargetIds();
            int num = ids.length;
        	if (maxPerStack > 0 && num > maxPerStack) {
        		num = maxPerStack;
        	}
            System.arraycopy(ids, 0, result, pos, num);
            pos += num;
        }
        return result;
    }

    /**
     * With the hovered row selected, the whole selection is returned; otherwise only that row's
     * ids; null when no row is under the mouse.
     */
    @Override
    public final long[] getCommandTargetsFrom(int xMouse, int yMouse) {
        WTreeListNode<InventoryTreeListItem> line = this.itemList.getNodeAt(xMouse, yMouse);
        if (line == null) {
            return null;
        }
        if (line.isSelected()) {
            return this.getSelectedCommandTargets();
        }
        return line.item.getCommandTargetIds();
    }

    public final InventoryMetaItem getItemAt(int xMouse, int yMouse) {
        WTreeListNode<InventoryTreeListItem> line = this.itemList.getNodeAt(xMouse, yMouse);
        if (line != null) {
            return line.item.item;
        }
        return null;
    }

    /**
     * Highlights an item's row green; it does nothing if the item is null or has no row here.
     */
    public void colorItem(InventoryMetaItem item) {
        if (item == null) {
            return;
        }
        InventoryTreeListItem itli = this.inventoryTreeListItems.get(item.getId());
        if (itli == null) {
            return;
        }
        itli.setCustomColor(0.0f, 1.0f, 0.0f);
        itli.setCustomSecondaryColor(0.0f, 1.0f, 0.5f);
    }

    /**
     * After the highlight is cleared, update() applies the rarity or override colour again.
     */
    public void uncolorItem(InventoryMetaItem item) {
        if (item == null) {
            return;
        }
        InventoryTreeListItem itli = this.inventoryTreeListItems.get(item.getId());
        if (itli == null) {
            return;
        }
        itli.unsetCustomColor();
        itli.unsetCustomSecondaryColor();
        itli.update();
    }

    public InventoryTreeListItem getDraggableComponentAt(int xMouse, int yMouse) {
        WTreeListNode<InventoryTreeListItem> line = this.itemList.getNodeAt(xMouse, yMouse);
        if (line != null) {
            return line.item;
        }
        return null;
    }
}
