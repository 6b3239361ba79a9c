/*
 * Keeps the player's cooking recipes as a flat list of top-level entries plus a map of fully
 * loaded recipe details keyed by id, and shows them in a tree list. That tree list is cleared and
 * rebuilt whenever the search text, the search-type radio button or the favourites checkbox
 * changes. On the first game tick the window clears the flat list and asks the server for the full
 * recipe list; entries then come in through addItemToRecipeList and details through addRecipe.
 * addRecipe stores a recipe, marks ingredients in other stored recipes that link to it as known,
 * and calls showRecipe, which uses putRecipeAt to swap a "loading..." placeholder for a detail
 * subtree. Favourite, note and removal changes are sent to the server and mirrored locally at
 * once; notes and removal first pass through a TextWindow or ConfirmWindow, with the affected
 * entry held in callee until that window reports back.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecipeListWindow extends WWindow implements InputFieldListener, ButtonListener, TextWindowListener, ConfirmListener {
    final InventoryWindow inventoryWindow;
    private final WurmTreeList<RecipeListItem> recipeItemTreeList;
    /**
     * Full recipe details keyed by recipe id, filled by addRecipe and thinned by removeRecipe; the
     * ingredient, cooker and container searches can only match entries whose details are in this
     * map.
     */
    private Map<Short, Recipe> recipes;
    /**
     * Top-level entries that every rebuild re-creates the tree from; the tree list is cleared on
     * each rebuild, so an entry missing here cannot appear at the root.
     */
    private final List<RecipeListItem> recipeItemList;
    private final WurmInputField inputField;
    /**
     * True while the field shows the grey placeholder; renderComponent clears the field the first
     * time it has keyboard focus while this is set.
     */
    private boolean removeTextOnClick;
    private final WButton clearButton;
    private final WurmTextPanel txtPanel = new WurmTextPanel();
    private final RadioButtonGroup radGroup = new RadioButtonGroup();
    private final WCheckBox cbFavourites = new WCheckBox("Show favourites only ");
    private final WurmRadioButton rbName = new WurmRadioButton("name ", radGroup);
    private final WurmRadioButton rbNotes = new WurmRadioButton("notes ", radGroup);
    private final WurmRadioButton rbIngredient = new WurmRadioButton("ingredient ", radGroup);
    private final WurmRadioButton rbCooker = new WurmRadioButton("cooker ", radGroup);
    private final WurmRadioButton rbContainer = new WurmRadioButton("container ", radGroup);
    /**
     * Favourites state last acted on; gameTick compares it with the checkbox so that a toggle
     * triggers exactly one rebuild.
     */
    private boolean showFavourites = false;
    /**
     * Cleared by the first gameTick, which is when the full recipe list is requested.
     */
    boolean openFirstTime = true;
    /**
     * Last filter text, reused by showList, by the favourites toggle and by addRecipe; Clear
     * resets it to the empty string, which matches every entry.
     */
    private String searchOnLoad = "";
    private ConfirmWindow confirmWindow = null;
    private TextWindow textWindow = null;
    /**
     * Entry that the open notes or confirm window acts on; closeChildWindows sets it back to null,
     * so it is only non-null while one of those windows is open.
     */
    private RecipeListItem callee = null;
    private WurmPopup popup = null;

    public RecipeListWindow(InventoryWindow inventoryWindow) {
        super("RecipeListWindow");
        this.setTitle("Your Cooking Recipes");
        this.inventoryWindow = inventoryWindow;
        WurmBorderPanel mainPanel = new WurmBorderPanel("test");

        // Empty arrays give a tree list with no extra columns.
        int[] colWidths = {};
        String[] colNames = {};
        this.recipeItemTreeList = new WurmTreeList<>("item treelist", colWidths, colNames);
        mainPanel.setComponent(this.recipeItemTreeList, 4);

        // The window is the field's listener, so typing, submitting and Escape arrive in
        // handleInputChanged, handleInput and handleEscape.
        this.inputField = new WurmInputField(this.name, this);
        setSearchHere();
        this.clearButton = new WButton("Clear", this);
        // The field fills a 350-pixel row minus the Clear button and a 6-pixel gap;
        // renderComponent repeats this with the live window width so the row follows resizing.
        this.inputField.width = 350 - this.clearButton.width - 6;
        this.clearButton.x = this.x + this.inputField.width - 3;

        this.txtPanel.addLine("Search by:");
        this.txtPanel.resize();

        WurmTextPanel txtPanel2 = new WurmTextPanel();
        txtPanel2.addLine(" ");
        txtPanel2.resize();

        // Name is the default search type; rebuildListFilteredBySearchType also falls back to the
        // name search when no button is checked.
        this.rbName.checked = true;
        this.radGroup.add(this.rbName);
        this.radGroup.add(this.rbNotes);
        this.radGroup.add(this.rbIngredient);
        this.radGroup.add(this.rbCooker);
        this.radGroup.add(this.rbContainer);

        // Two rows of search-type buttons and the favourites checkbox, then the field and Clear
        // button, are stacked into one panel placed in the main panel.
        WurmArrayPanel<FlexComponent> topline = new WurmArrayPanel<>(1);
        topline.addComponent(this.txtPanel);
        topline.addComponent(this.rbName);
        topline.addComponent(this.rbNotes);
        topline.addComponent(this.rbIngredient);
        WurmArrayPanel<FlexComponent> line2 = new WurmArrayPanel<>(1);
        line2.addComponent(txtPanel2);
        line2.addComponent(this.rbCooker);
        line2.addComponent(this.rbContainer);
        line2.addComponent(txtPanel2);
        this.cbFavourites.setCustomColor(1.0f, 0.8745098f, 0.21568628f);
        line2.addComponent(this.cbFavourites);
        WurmArrayPanel<FlexComponent> array = new WurmArrayPanel<>(1);
        array.addComponent(this.inputField);
        array.addComponent(this.clearButton);
        WurmArrayPanel<FlexComponent> south = new WurmArrayPanel<>(0);
        south.addComponent(topline);
        south.addComponent(line2);
        south.addComponent(array);
        mainPanel.setComponent(south, 2);

        this.recipes = new HashMap<>();
        this.recipeItemList = new ArrayList<>();
        this.setComponent(mainPanel);
        // The initial width comes from the field-and-button row, with a height of 400.
        this.setInitialSize(array.width, 400, false, 0.0f, 0.5f);
        this.recipeItemTreeList.setSortRootOnly(true);
    }

    @Override
    public void handleInput(String input) {
        // On submit the text becomes the remembered filter, the list is filtered, and the pen is
        // set back to white with the text restored and the cursor at its end.
        this.searchOnLoad = input;
        rebuildListFilteredBySearchType(input);
        this.inputField.setPenColor(1.0f, 1.0f, 1.0f);
        this.inputField.setTextMoveToEnd(input);
    }

    @Override
    public void handleInputChanged(WurmInputField field, String input) {
        // Every edit rebuilds the list at once, so filtering follows each keystroke.
        this.searchOnLoad = input;
        rebuildListFilteredBySearchType(input);
    }

    @Override
    public void gameTick() {
        // Clearing the flat list before the request means a repeat request, made when
        // openFirstTime is set again, does not stack duplicates, since addItemToRecipeList appends
        // without checking.
        if (openFirstTime){
            openFirstTime = false;
            this.recipeItemList.clear();
            this.hud.getWorld().getServerConnection().sendRequestFullRecipeList();
        }
        // The placeholder comes back whenever the field is empty and unfocused.
        if (!this.inputField.hasKbFocus && this.inputField.getText().length() == 0) {
            setSearchHere();
        }
        this.inputField.gameTick();
        // The checkbox is polled every tick rather than through a listener.
        if (this.cbFavourites.checked != showFavourites){
            showFavourites = this.cbFavourites.checked;
            rebuildListFilteredBySearchType(this.searchOnLoad);
        }
    }

    @Override
    public void renderComponent(Queue queue, float alpha) {
        // The layout is recomputed each frame before drawing, so the field and the Clear button
        // follow the current window width.
        this.inputField.width = this.width - this.clearButton.width - 6;
        this.clearButton.x = this.x + this.inputField.width - 3;
        super.renderComponent(queue, alpha);
        // The placeholder is cleared after drawing, once the field gains focus, and the flag is
        // dropped so that later text the user types is kept.
        if ((this.inputField.hasKbFocus) && (this.removeTextOnClick)) {
            this.removeTextOnClick = false;
            this.inputField.setPenColor(1.0f, 1.0f, 1.0f);
            this.inputField.setTextAndSelect("");
        }
    }

    boolean isDev(){
        return this.hud.getWorld().getServerConnection().isDev();
    }

    float getSkillValue(String skillName){
        return this.hud.getWorld().getPlayer().getSkillSet().getSkillValue(skillName);
    }



    /**
     * Matches case-insensitively on the entry name, so "Pie" matches "apple pie"; empty input
     * matches every entry, and the favourites filter applies in both cases.
     */
    protected void rebuildListFilteredByName(String input) {
        this.recipeItemTreeList.clear();
        for (int i = 0; i < this.recipeItemList.size(); i++) {
            RecipeListItem item = this.recipeItemList.get(i);
            if ((input.isEmpty() || item.getName().toLowerCase().contains(input.toLowerCase())) && (!showFavourites || item.isFavourite())){
                addRecipeToRebuildList(item, !input.isEmpty());
            }
        }
        // Every rebuild ends with this same two-call sort sequence.
        this.recipeItemTreeList.setSortOn(-2);
        this.recipeItemTreeList.setSortOn(-1);
    }

    /**
     * Same as the name search, but tested against the entry's notes text.
     */
    protected void rebuildListFilteredByNotes(String input) {
        this.recipeItemTreeList.clear();
        for (int i = 0; i < this.recipeItemList.size(); i++) {
            RecipeListItem item = this.recipeItemList.get(i);
            if ((input.isEmpty() || item.getNotes().toLowerCase().contains(input.toLowerCase())) && (!showFavourites || item.isFavourite())){
                addRecipeToRebuildList(item, !input.isEmpty());
            }
        }
        this.recipeItemTreeList.setSortOn(-2);
        this.recipeItemTreeList.setSortOn(-1);
    }

    /**
     * Empty input lists every entry, subject to the favourites filter; otherwise the entry's full
     * recipe is looked up, and entries whose details are not stored are left out.
     */
    protected void rebuildListFilteredByIngredient(String input) {
        this.recipeItemTreeList.clear();
        for (int i = 0; i < this.recipeItemList.size(); i++) {
            RecipeListItem item = this.recipeItemList.get(i);
            if (input.isEmpty()) {
                if (!showFavourites || item.isFavourite()){
                    addRecipeToRebuildList(item, false);
                }
            } else {
                Recipe recipe = this.recipes.get(item.getRecipeId());
                if (recipe != null) {
                    boolean found = false;
                    // The active group is checked first, then the target group, then each
                    // ingredient group of each recipe group, and the search stops at the first
                    // hit.
                    if (recipe.getActiveItemGroup() != null){
                        found = matchIngredient(recipe.getActiveItemGroup(), input);
                    }
                    if (!found && recipe.getTargetItemGroup() != null){
                        found = matchIngredient(recipe.getTargetItemGroup(), input);
                    }
                    if (!found){
                        // The inner break leaves only the ingredient-group loop, so found is
                        // tested again to leave the recipe-group loop too.
                        for (RecipeGroup container: recipe.getGroups()){
                            for (RecipeIngredientGroup rig: container.getIngredientGroups()){
                                found = matchIngredient(rig, input);
                                if (found){
                                    break;
                                }
                            }
                            if (found){
                                break;
                            }
                        }
                    }
                    // The favourites filter is applied only after a match is found.
                    if (found && (!showFavourites || item.isFavourite())){
                        addRecipeToRebuildList(item, true);
                    }
                }
            }
        }
        this.recipeItemTreeList.setSortOn(-2);
        this.recipeItemTreeList.setSortOn(-1);
    }

    /**
     * True at the first ingredient whose name contains the input, ignoring case; a group with no
     * ingredients gives false.
     */
    private boolean matchIngredient(RecipeIngredientGroup rig, String input){
        for (RecipeIngredient ingredient: rig.getIngredients()){
            if (ingredient.getName().toLowerCase().contains(input.toLowerCase())){
                return true;
            }
        }
        return false;
    }

    /**
     * Matches any cooker name in the stored details; the break after adding keeps a recipe with
     * two matching cookers from being added twice.
     */
    protected void rebuildListFilteredByCooker(String input) {
        this.recipeItemTreeList.clear();
        for (int i = 0; i < this.recipeItemList.size(); i++) {
            RecipeListItem item = this.recipeItemList.get(i);
            if (input.isEmpty()){
                if (!showFavourites || item.isFavourite()){
                    addRecipeToRebuildList(item, false);
                }
            }else{
                Recipe recipe = this.recipes.get(item.getRecipeId());
                if (recipe != null) {
                    for (RecipeIngredient cooker: recipe.getCookers()){
                        if (cooker.getName().toLowerCase().contains(input.toLowerCase()) && (!showFavourites || item.isFavourite())){
                            addRecipeToRebuildList(item, true);
                            break;
                        }
                    }
                }
            }
        }
        this.recipeItemTreeList.setSortOn(-2);
        this.recipeItemTreeList.setSortOn(-1);
    }

    /**
     * Same as the cooker search, but over the recipe's containers.
     */
    protected void rebuildListFilteredByContainer(String input) {
        this.recipeItemTreeList.clear();
        for (int i = 0; i < this.recipeItemList.size(); i++) {
            RecipeListItem item = this.recipeItemList.get(i);
            if (input.isEmpty()){
                if (!showFavourites || item.isFavourite()){
                    addRecipeToRebuildList(item, false);
                }
            }else{
                Recipe recipe = this.recipes.get(item.getRecipeId());
                if (recipe != null) {
                    for (RecipeIngredient container: recipe.getContainers()){
                        if (container.getName().toLowerCase().contains(input.toLowerCase()) && (!showFavourites || item.isFavourite())){
                            addRecipeToRebuildList(item, true);
                            break;
                        }
                    }
                }
            }
        }
        this.recipeItemTreeList.setSortOn(-2);
        this.recipeItemTreeList.setSortOn(-1);
    }

    private void addRecipeToRebuildList(RecipeListItem item, boolean openCategory){
        // A null parent puts the entry at the tree's root.
        this.recipeItemTreeList.addTreeListItem(item, null);
        // known recipes get a placeholder child until their details arrive
        if (item.isKnown()){
            this.recipeItemTreeList.addTreeListItem(new RecipeListItem((short) -1, "loading...", false, (byte) 0, (short) -1, false, false, "", this), item);
        }
    }

    @Override
    public void handleEscape(WurmInputField field) {
        // Escape closes any notes or confirm window; the filter text and list stay as they are.
        closeChildWindows();
    }

    void showPopup(WurmPopup popup){
        // The popup is remembered so that close can remove it from the HUD.
        this.popup = popup;
        this.hud.showPopupComponent(popup);
    }

    /**
     * Appends without checking for duplicates and without rebuilding, so the entry shows only
     * after the next rebuild, such as showList.
     */
    public void addItemToRecipeList(RecipeListItem item) {
        this.recipeItemList.add(item);
        item.setRecipeListWindow(this);
        // Only the entry and its direct children get the back-reference to this window.
        for (int i = 0; i < item.getChilds().size(); i++) {
            RecipeListItem child = item.getChilds().get(i);
            child.setRecipeListWindow(this);
        }
    }

    public void showList() {
        // Rebuilds with the last filter text and the current search type.
        rebuildListFilteredBySearchType(this.searchOnLoad);
    }

    /**
     * Before storing, every stored recipe is scanned for ingredients in its active, target and
     * group ingredients that link to this id; those take this recipe's colour and are marked
     * known, so detail entries built later from them show the link as known.
     */
    public void addRecipe(Recipe recipe){
        for (Recipe rec: this.recipes.values()){
            if (rec.getActiveItemGroup() != null) {
                for (RecipeIngredient ri : rec.getActiveItemGroup().getIngredients()) {
                    if (ri.getLinkRecipeId() == recipe.getRecipeId()) {
                        updateIngredient(ri, recipe);
                    }
                }
            }
            if (rec.getTargetItemGroup() != null) {
                for (RecipeIngredient ri : rec.getTargetItemGroup().getIngredients()) {
                    if (ri.getLinkRecipeId() == recipe.getRecipeId()) {
                        updateIngredient(ri, recipe);
                    }
                }
            }
            for (RecipeGroup ig : rec.getGroups()) {
                for (RecipeIngredientGroup rig : ig.getIngredientGroups()) {
                    for (RecipeIngredient ri : rig.getIngredients()) {
                        if (ri.getLinkRecipeId() == recipe.getRecipeId()) {
                            updateIngredient(ri, recipe);
                        }
                    }
                }
            }
        }

        // put replaces any earlier details for the same id.
        this.recipes.put(recipe.getRecipeId(), recipe);

        // An existing top-level entry is reused and only its colour and name are synced; otherwise
        // a new entry is built from the recipe and appended.
        RecipeListItem found = null;
        for (RecipeListItem rli: this.recipeItemList){
            if (rli.getRecipeId() == recipe.getRecipeId()){
                found = rli;
                break;
            }
        }

        if (found != null){
            if (found.getColourCode() != recipe.getColourCode()){
                found.setColourCode(recipe.getColourCode());
            }
            if (!found.getName().equals(recipe.getName())){
                found.setName(recipe.getName());
            }
        }else{
            RecipeListItem rli = new RecipeListItem(recipe.getRecipeId(), recipe.getName(), true, recipe.getColourCode(), recipe.getIcon(), recipe.isLootable(), recipe.isFavourite(), recipe.getNotes(), this);
            this.recipeItemList.add(rli);

            String input = this.searchOnLoad;
            WurmRadioButton rbSelected = this.radGroup.getCheckedRadioButton();
            // A search other than by name needs the stored details, which now include this recipe,
            // so the whole list is rebuilt; a name search instead inserts just this entry if it
            // passes, avoiding a full rebuild.
            if (rbSelected != null && rbSelected != this.rbName) {
                rebuildListFilteredBySearchType(input);
            } else if (recipe.getName().toLowerCase().contains(input.toLowerCase()) && (!showFavourites || rli.isFavourite())) {
                this.recipeItemTreeList.addTreeListItem(rli, null);
                // The new root entry gets a loading placeholder, as addRecipeToRebuildList gives
                // known entries, and showRecipe below replaces it at once.
                this.recipeItemTreeList.addTreeListItem(new RecipeListItem((short) -1, "loading...", false, (byte) 0, (short) -1, false, false, "", this), rli);
                this.recipeItemTreeList.setSortOn(-2);
                this.recipeItemTreeList.setSortOn(-1);
            }
        }

        // Details are drawn under every visible entry for this recipe, root or nested, and the
        // hover text reports how many recipes are stored.
        showRecipe(recipe);
        txtPanel.setHoverString("Total number of known recipes:" + this.recipes.size());
    }

    /**
     * Copies the linked recipe's colour onto the ingredient and marks the link known.
     */
    void updateIngredient(RecipeIngredient ri, Recipe recipe){
        ri.setColourCode(recipe.getColourCode());
        ri.setLinkKnown(true);
    }

    public Recipe getRecipe(short recipeId){
        return this.recipes.get(recipeId);
    }

    public HeadsUpDisplay getHud(){
        return this.hud;
    }

    /**
     * If the details are not stored, only a request is sent and nothing changes here; addRecipe
     * ends by calling showRecipe, so details stored later are drawn then.
     */
    public void showRecipe(short recipeId){
        Recipe recipe = this.recipes.get(recipeId);
        if (recipe == null) {
            this.hud.getWorld().getServerConnection().sendRequestForRecipe(recipeId);
        }else{
            showRecipe(recipe);
        }
    }

    /**
     * A root entry with the recipe's id gets its details directly; every other root entry is
     * searched for nested links to the same recipe.
     */
    void showRecipe(Recipe recipe) {
        for (int i = 0; i < this.recipeItemList.size(); i++) {
            RecipeListItem item = this.recipeItemList.get(i);
            if (item.getRecipeId() == recipe.getRecipeId()) {
                putRecipeAt(item, recipe);
            }else{
                checkSubordinates(item, recipe);
            }
        }
    }

    /**
     * Only nodes present in the tree, open and with children are searched, so closed branches keep
     * their current children.
     */
    private void checkSubordinates(RecipeListItem item, Recipe recipe){
        WTreeListNode<RecipeListItem> itemNode = this.recipeItemTreeList.getNode(item);
        if ((itemNode != null) && (!itemNode.children.isEmpty()) && itemNode.isOpen()){
            // Direct children are filled first, then every child is searched in turn; putRecipeAt
            // changes only the matched child's own children, not the list being iterated here.
            for (WTreeListNode<RecipeListItem> subNode: itemNode.children){
                if (subNode.item.getRecipeId() == recipe.getRecipeId()) {
                    putRecipeAt(subNode.item, recipe);
                }
            }
            for (WTreeListNode<RecipeListItem> subNode: itemNode.children){
                checkSubordinates(subNode.item, recipe);
            }
        }
    }

    /**
     * Entries not currently in the tree are ignored.
     */
    private void putRecipeAt(RecipeListItem parentItem, Recipe recipe){
        WTreeListNode<RecipeListItem> parentNode = this.recipeItemTreeList.getNode(parentItem);
        if (parentNode != null) {
            if (!parentNode.children.isEmpty()) {
                // Children are removed one at a time from the front; the loop ends only because
                // removeTreeListItem takes the node out of parentNode.children.
                while (!parentNode.children.isEmpty()) {
                    WTreeListNode<RecipeListItem> rli = parentNode.children.get(0);
                    this.recipeItemTreeList.removeTreeListItem(rli.item);
                }
            }

            // Detail rows are added in a fixed order: skill, tool or active items, target items,
            // cookers, containers, then each recipe group.
            this.recipeItemTreeList.addTreeListItem(new RecipeListItem((short) -1, "Skill: " + recipe.getSkillName(), false, (byte) 0, (short) -1, false, false, "", this), parentItem);

            if (recipe.getActiveItemGroup() != null) {
                RecipeIngredientGroup group = recipe.getActiveItemGroup();
                // A tool group is shown as one "Tool:" line with the group name, not its
                // ingredients.
                if (group.isTool()) {
                    this.recipeItemTreeList.addTreeListItem(new RecipeListItem((short) -1, "Tool: " + group.getName(), false, (byte) 0, group.getIconId(), false, false, "", this), parentItem);
                } else {
                    RecipeListItem parentGroup = parentItem;
                    String groupName = "Active: ";
                    // With one ingredient it goes straight under the entry with an "Active: "
                    // prefix; with more, an open "Active: <group name>" node holds the ingredients
                    // without that prefix.
                    boolean isGroup = group.getIngredients().size() > 1;
                    if (isGroup) {
                        parentGroup = new RecipeListItem((short) -1, groupName + group.getName(), false, (byte) 0, group.getIconId(), false, false, "", this);
                        WTreeListNode<RecipeListItem> rli = this.recipeItemTreeList.addTreeListItem(parentGroup, parentItem);
                        rli.setOpen(true);
                        parentGroup.setIsContainer(true);
                        parentGroup.isOpen();
                        groupName = "";
                    }
                    for (RecipeIngredient ri : group.getIngredients()) {
                        // Inside a multi-ingredient group, an ingredient that links to a recipe
                        // the player does not know is hidden; for example link id 12 not known is
                        // skipped, while link id -1 is shown.
                        if (isGroup && (!ri.isLinkKnown() && ri.getLinkRecipeId() != -1)) {
                            continue;
                        }
                        // The row carries the linked recipe's id, favourite flag and notes; a
                        // known link gets a placeholder that showRecipe later fills through
                        // checkSubordinates.
                        RecipeListItem recipeListItem = new RecipeListItem(ri.getLinkRecipeId(), groupName + ri.getName(), ri.isLinkKnown(), ri.getColourCode(), ri.getIconId(), false, ri.isLinkFavourite(), ri.getLinkNotes(), this);
                        this.recipeItemTreeList.addTreeListItem(recipeListItem, parentGroup);
                        if (ri.isLinkKnown()) {
                            this.recipeItemTreeList.addTreeListItem(new RecipeListItem((short) -1, "loading...", false, (byte) 0, (short) -1, false, false, "", this), recipeListItem);
                        }
                    }
                }
            }

            if (recipe.getTargetItemGroup() != null) {
                RecipeIngredientGroup group = recipe.getTargetItemGroup();
                RecipeListItem parentGroup = parentItem;
                String groupName = "Target: ";
                // Same layout as the active group, with a "Target: " prefix and no tool case.
                boolean isGroup = group.getIngredients().size() > 1;
                if (isGroup) {
                    parentGroup = new RecipeListItem((short) -1, groupName + group.getName(), false, (byte) 0, group.getIconId(), false, false, "", this);
                    WTreeListNode<RecipeListItem> rli = this.recipeItemTreeList.addTreeListItem(parentGroup, parentItem);
                    rli.setOpen(true);
                    parentGroup.setIsContainer(true);
                    parentGroup.isOpen();
                    groupName = "";
                }

                for (RecipeIngredient ri : group.getIngredients()) {
                    if (isGroup && (!ri.isLinkKnown() && ri.getLinkRecipeId() != -1)) {
                        continue;
                    }
                    RecipeListItem recipeListItem = new RecipeListItem(ri.getLinkRecipeId(), groupName + ri.getName(), ri.isLinkKnown(), ri.getColourCode(), ri.getIconId(), false, ri.isLinkFavourite(), ri.getLinkNotes(), this);
                    this.recipeItemTreeList.addTreeListItem(recipeListItem, parentGroup);
                    if (ri.isLinkKnown()) {
                        this.recipeItemTreeList.addTreeListItem(new RecipeListItem((short) -1, "loading...", false, (byte) 0, (short) -1, false, false, "", this), recipeListItem);
                    }
                }
            }
            // Cookers and containers each get an open heading node with plain, unlinked name rows.
            List<RecipeIngredient> cookers = recipe.getCookers();
            if (!cookers.isEmpty()) {
                RecipeListItem cookersChild = new RecipeListItem((short) -1, "Cookers", false, (byte) 0, (short) -1, false, false, "", this);
                WTreeListNode<RecipeListItem> rli = this.recipeItemTreeList.addTreeListItem(cookersChild, parentItem);
                rli.setOpen(true);
                for (RecipeIngredient cooker : cookers) {
                    this.recipeItemTreeList.addTreeListItem(new RecipeListItem((short) -1, cooker.getName(), false, (byte) 0, cooker.getIconId(), false, false, "", this), cookersChild);
                }
            }
            List<RecipeIngredient> containers = recipe.getContainers();
            if (!containers.isEmpty()) {
                RecipeListItem containersChild = new RecipeListItem((short) -1, "Containers", false, (byte) 0, (short) -1, false, false, "", this);
                WTreeListNode<RecipeListItem> rli = this.recipeItemTreeList.addTreeListItem(containersChild, parentItem);
                rli.setOpen(true);
                for (RecipeIngredient container : containers) {
                    this.recipeItemTreeList.addTreeListItem(new RecipeListItem((short) -1, container.getName(), false, (byte) 0, container.getIconId(), false, false, "", this), containersChild);
                }
            }
            // Each recipe group that has ingredient groups gets an open heading named by its type;
            // ingredient groups with more than one ingredient get their own open node, and no
            // prefix is added to names here.
            List<RecipeGroup> groups = recipe.getGroups();
            if (!groups.isEmpty()) {
                for (RecipeGroup gr : groups) {
                    if (!gr.getIngredientGroups().isEmpty()) {
                        RecipeListItem groupsChild = new RecipeListItem((short) -1, gr.getGroupTypeName(), false, (byte) 0, (short) -1, false, false, "", this);
                        WTreeListNode<RecipeListItem> rli = this.recipeItemTreeList.addTreeListItem(groupsChild, parentItem);
                        rli.setOpen(true);
                        for (RecipeIngredientGroup group : gr.getIngredientGroups()) {
                            RecipeListItem parentGroup = groupsChild;
                            boolean isGroup = group.getIngredients().size() > 1;
                            if (isGroup) {
                                parentGroup = new RecipeListItem((short) -1, group.getName(), false, (byte) 0, group.getIconId(), false, false, "", this);
                                rli = this.recipeItemTreeList.addTreeListItem(parentGroup, groupsChild);
                                rli.setOpen(true);
                                parentGroup.setIsContainer(true);
                                parentGroup.isOpen();
                            }

                            for (RecipeIngredient ri : group.getIngredients()) {
                                if (isGroup && (!ri.isLinkKnown() && ri.getLinkRecipeId() != -1)) {
                                    continue;
                                }
                                RecipeListItem recipeListItem = new RecipeListItem(ri.getLinkRecipeId(), ri.getName(), ri.isLinkKnown(), ri.getColourCode(), ri.getIconId(), false, ri.isLinkFavourite(), ri.getLinkNotes(), this);
                                this.recipeItemTreeList.addTreeListItem(recipeListItem, parentGroup);
                                if (ri.isLinkKnown()) {
                                    this.recipeItemTreeList.addTreeListItem(new RecipeListItem((short) -1, "loading...", false, (byte) 0, (short) -1, false, false, "", this), recipeListItem);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The local state changes right after sending, without waiting for the server.
     */
    void sendRecipeFavourite(short recipeId, boolean isFavourite){
        this.hud.getWorld().getServerConnection().sendRecipeFavourite(recipeId, isFavourite);
        setFavourite(recipeId, isFavourite);
    }

    /**
     * Updates the stored recipe if present, then the matching root entries, then matching nested
     * entries inside open branches of the other roots.
     */
    public void setFavourite(short recipeId, boolean newIsFavourite){
        Recipe recipe = this.recipes.get(recipeId);
        if (recipe != null){
            recipe.setIsFavourite(newIsFavourite);
        }
        for (int i = 0; i < this.recipeItemList.size(); i++) {
            RecipeListItem item = this.recipeItemList.get(i);
            if (item.getRecipeId() == recipeId) {
                item.setIsFavourite(newIsFavourite);
            }else{
                checkSubordinates(item, recipeId, newIsFavourite);
            }
        }
    }

    /**
     * Same walk as the detail-drawing checkSubordinates, setting the favourite flag instead of
     * rebuilding children.
     */
    private void checkSubordinates(RecipeListItem item, short recipeId, boolean newIsFavourite){
        WTreeListNode<RecipeListItem> itemNode = this.recipeItemTreeList.getNode(item);
        if ((itemNode != null) && (!itemNode.children.isEmpty()) && itemNode.isOpen()){
            for (WTreeListNode<RecipeListItem> subNode: itemNode.children){
                if (subNode.item.getRecipeId() == recipeId) {
                    subNode.item.setIsFavourite(newIsFavourite);
                }
            }
            for (WTreeListNode<RecipeListItem> subNode: itemNode.children){
                checkSubordinates(subNode.item, recipeId, newIsFavourite);
            }
        }
    }

    /**
     * Same pattern as setFavourite, applied to the notes text.
     */
    public void setNotes(short recipeId, String newNotes){
        Recipe recipe = this.recipes.get(recipeId);
        if (recipe != null){
            recipe.setNotes(newNotes);
        }
        for (int i = 0; i < this.recipeItemList.size(); i++) {
            RecipeListItem item = this.recipeItemList.get(i);
            if (item.getRecipeId() == recipeId) {
                item.setNotes(newNotes);
            }else{
                checkSubordinates(item, recipeId, newNotes);
            }
        }
    }

    /**
     * Same walk as above, setting notes on matching nested entries.
     */
    private void checkSubordinates(RecipeListItem item, short recipeId, String newNotes){
        WTreeListNode<RecipeListItem> itemNode = this.recipeItemTreeList.getNode(item);
        if ((itemNode != null) && (!itemNode.children.isEmpty()) && itemNode.isOpen()){
            for (WTreeListNode<RecipeListItem> subNode: itemNode.children){
                if (subNode.item.getRecipeId() == recipeId) {
                    subNode.item.setNotes(newNotes);
                }
            }
            for (WTreeListNode<RecipeListItem> subNode: itemNode.children){
                checkSubordinates(subNode.item, recipeId, newNotes);
            }
        }
    }

    public void removeRecipe(short recipeId){
        // Once the details are dropped, showRecipe for this id asks the server again, and the
        // ingredient, cooker and container searches no longer match it.
        Recipe recipe = this.recipes.remove(recipeId);
        for (int i = 0; i < this.recipeItemList.size(); i++) {
            RecipeListItem item = this.recipeItemList.get(i);
            if (item.getRecipeId() == recipeId) {

            }
        }

        for (int i = 0; i < this.recipeItemList.size(); i++) {
            RecipeListItem item = this.recipeItemList.get(i);
            checkSubordinates(item, recipeId);
        }
    }

    private void checkSubordinates(RecipeListItem item, short recipeId){
        WTreeListNode<RecipeListItem> itemNode = this.recipeItemTreeList.getNode(item);
        if ((itemNode != null) && (!itemNode.children.isEmpty()) && itemNode.isOpen()){
            for (WTreeListNode<RecipeListItem> subNode: itemNode.children){
                if (subNode.item.getRecipeId() == recipeId) {

                }
            }
            for (WTreeListNode<RecipeListItem> subNode: itemNode.children){
                checkSubordinates(subNode.item, recipeId);
            }
        }
    }

    @Override
    public void buttonPressed(WButton button) {}

    /**
     * Clear restores the placeholder and drops the filter, here and for later rebuilds, which
     * shows every item. Any other button rebuilds with the field's current text.
     */
    @Override
    public void buttonClicked(WButton button) {
        String input = this.inputField.getText();
        if (button.equals(this.clearButton)){
            setSearchHere();
            input = "";
            this.searchOnLoad = "";
        }
        rebuildListFilteredBySearchType(input);
    }

    /**
     * Grey text and the flag together mark the field as showing the placeholder, which
     * renderComponent clears on focus.
     */
    void setSearchHere() {
        this.removeTextOnClick = true;
        this.inputField.setPenColor(0.8f, 0.8f, 0.8f);
        this.inputField.setTextMoveToEnd("Search here");
    }

    /**
     * Dispatches on the checked radio button; any case not listed, including none checked, uses
     * the name search.
     */
    private void rebuildListFilteredBySearchType(String filter){
        WurmRadioButton rbSelected = this.radGroup.getCheckedRadioButton();
        if (rbSelected == this.rbNotes){
            rebuildListFilteredByNotes(filter);
        }else if (rbSelected == this.rbIngredient){
            rebuildListFilteredByIngredient(filter);
        }else if (rbSelected == this.rbCooker){
            rebuildListFilteredByCooker(filter);
        }else if (rbSelected == this.rbContainer){
            rebuildListFilteredByContainer(filter);
        }else{
            rebuildListFilteredByName(filter);
        }
    }

    void close() {
        // Removes the popup last shown through showPopup, if any, and closes the notes and confirm
        // windows.
        if (this.popup != null){
            this.hud.removePopup(this.popup);
        }
        this.popup = null;
        closeChildWindows();
    }

    @Override
    void closePressed() {
        // The close button toggles the window's visibility through the HUD.
        this.hud.toggleRecipeListWindowVisible();
    }

    @Override
    public boolean hasInputField() {
        return false;
    }

    @Override
    public WurmInputField getInputField() {
        return this.inputField;
    }

    void showNotes(RecipeListItem rli, String oldNotes, int xMouse, int yMouse){
        // Any open child window is closed first, so at most one is open and callee always belongs
        // to it.
        closeChildWindows();
        this.callee = rli;
        this.textWindow = new TextWindow(this, rli.getName() + " notes", "Edit notes", oldNotes, 200, xMouse, yMouse);
    }

    void showConfirm(RecipeListItem rli, int xMouse, int yMouse){
        closeChildWindows();
        this.callee = rli;
        this.confirmWindow = new ConfirmWindow(this, "Are you sure you want to do that?", "This will remove recipe \"" + rli.getName() + "\" from your cookbook.", xMouse, yMouse);
    }

    void markRecipe(RecipeListItem rli){
        // Only a request with the recipe id is sent; nothing changes locally.
        this.hud.getWorld().getServerConnection().sendMarkRecipe(rli.getRecipeId());
    }

    /**
     * Child windows are closed and forgotten, and callee is cleared, so late callbacks find no
     * entry to act on.
     */
    void closeChildWindows(){
        if (this.textWindow != null){
            this.textWindow.close();
            this.textWindow = null;
        }
        if (this.confirmWindow != null){
            this.confirmWindow.close();
            this.confirmWindow = null;
        }
        this.callee = null;
    }

    @Override
    public void textConfirmed(String newText) {
        // Notes are sent and applied only when they differ; callee is read before
        // closeChildWindows clears it.
        if (this.callee != null && !this.callee.getNotes().equals(newText)){
            this.hud.getWorld().getServerConnection().sendRecipeNotes(this.callee.getRecipeId(), newText);
            setNotes(this.callee.getRecipeId(), newText);
        }
        closeChildWindows();
    }

    @Override
    public void textCancelled() {
        closeChildWindows();
    }

    @Override
    public void confirmed() {
        // The removal is sent and applied locally before closeChildWindows clears callee.
        if (this.callee != null){
            this.hud.getWorld().getServerConnection().sendRemoveRecipe(this.callee.getRecipeId());
            removeRecipe(this.callee.getRecipeId());
        }
        closeChildWindows();
    }

    @Override
    public void cancelled() {
        closeChildWindows();
    }
}
