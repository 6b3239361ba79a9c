/*
 * Builds a dialog window from BML markup by turning each XML element into a GUI component through
 * the recursive parse/parse2 pair. While it parses, it records inputs, radio groups, checkboxes,
 * dropdowns, tree rows, buttons and passthrough values in maps keyed by the element's id
 * attribute. Button clicks, Enter in an input field and the title-bar close all lead to
 * processButtonPressed, which may first wait on a ConfirmWindow and then calls owner.submit.
 * buildOutMap reads the recorded maps back into one flat id-to-string map of current values. Any
 * exception during parsing replaces the whole content with a single "<input error>" text line.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.PickData;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.client.resources.textures.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A window which was sent through BML instead of being locally defined.
 */
public final class BmlWindowComponent extends WWindow implements ConfirmListener {
    /**
     * Used only for FINER trace messages, and only when Options.USE_DEV_DEBUG is on.
     */
    private static final Logger logger = Logger.getLogger(BmlWindowComponent.class.getName());

    /**
     * Button fired when Enter is pressed in an input that has no onenter attribute. The first
     * parsed button sets it, and each later button with default="true" overwrites it, so the last
     * such button wins.
     */
    private String defaultButtonId;

    /**
     * Keyed by the radio's group attribute, with ungrouped radios sharing the "" key; buildOutMap
     * reports one value per group, the id of its checked radio.
     */
    private final Map<String, RadioButtonGroup> radioButtonGroups = new HashMap<>();
    private final Map<String, WurmInputField> inputFields = new HashMap<>();
    private final Map<String, WurmRadioButton> radioButtons = new HashMap<>();
    private final Map<String, WCheckBox> checkBoxes = new HashMap<>();
    private final Map<String, WurmDropDown> dropDownLists = new HashMap<>();
    private final Map<String, WurmTreeList<BMLTreeListItem>> treeLists = new HashMap<>();
    /**
     * Tree rows keyed by row id; buildOutMap reads their per-column checkbox states through this
     * map.
     */
    private final Map<String, BMLTreeListItem> treeItems = new HashMap<>();
    private final Map<String, WButton> buttons = new HashMap<>();
    /**
     * Values from passthrough elements, which have no widget and are copied into the output map
     * unchanged.
     */
    private final Map<String, String> passThroughs = new HashMap<>();

    /**
     * Filled by a closebutton element; while closebuttonId stays empty, the title-bar close
     * cancels instead of submitting.
     */
    private String closebuttonId = "";
    private String closebuttonConfirm = "";
    private String closebuttonQuestion = "";

    private final BmlWindowListener owner;

    /**
     * State of the single pending confirmation: confirming is the WButton or this window, and
     * confirmingId is the id to submit once confirmed. closeConfirmWindow clears all three
     * together.
     */
    private ConfirmWindow confirmWindow = null;
    private WurmComponent confirming = null;
    private String confirmingId = null;

    /**
     * Parses the raw markup with hud.xmlParser before building components, so malformed XML lands
     * in the same error fallback as bad attribute values.
     */
    BmlWindowComponent(final String bwtitle, final String bml, BmlWindowListener owner) {
        super("BML Window - " + bwtitle);
        this.owner = owner;

        setTitle(bwtitle);

        Document root;
        try {
            root = hud.xmlParser.parseBMLString(bml);

            // Exceptions from numeric attributes, missing tokens or missing child elements are
            // caught here; entries registered in the maps before the failure stay there even
            // though only the error panel is shown.
            setComponent(parseRoot(root));
        } catch (Exception e) {
            WurmTextPanel errorPanel = new WurmTextPanel();
            errorPanel.addLine("<input error>");
            setComponent(errorPanel);
            e.printStackTrace();
        }
    }

    /**
     * Same as the string constructor, but starts from a DOM tree that is already parsed.
     */
    BmlWindowComponent(final String bwtitle, final Document root, BmlWindowListener owner) {

        super("BML Window - " + bwtitle);
        this.owner = owner;

        setTitle(bwtitle);

        try {
            setComponent(parseRoot(root));
        } catch (Exception e) {
            WurmTextPanel errorPanel = new WurmTextPanel();
            errorPanel.addLine("<input error>");
            setComponent(errorPanel);
            e.printStackTrace();
        }
    }

    /**
     * Parse a component from a root-level XML element.
     *
     * @param document Xml document to parse, for example: &lt;window&gt;&lt;text text="Hello"&gt;
     * @return parsed component
     */
    protected FlexComponent parseRoot(Document document) {

        // The document element is the outermost tag, and everything else hangs below it.
        return parse(document.getDocumentElement());
    }

    /**
     * Parse a component from an XML element and apply its color and size attributes.
     *
     * @param node Xml node to parse, for example: &lt;text text="Hello"&gt;
     * @return parsed component
     */
    private FlexComponent parse(Element node) {

        // Calls parse2 to build the component, then applies the shared color and size attributes
        // to whatever it returned. The color is read here again for setColor, separately from the
        // pen color parse2 derives. For example, color="255,128,0" gives r=1.0, g≈0.502 and b=0.0.
        float r;
        float g;
        float b;
        FlexComponent comp = parse2(node);

        if (comp != null) {
            if (node.hasAttribute("color")) {
                String color = node.getAttribute("color");
                // The value is split on commas and each part trimmed; fewer than three parts
                // throws NoSuchElementException, and a non-integer part throws
                // NumberFormatException.
                StringTokenizer st = new StringTokenizer(color, ",");
                r = (float) Integer.parseInt(st.nextToken().trim()) / 255.0f;
                g = (float) Integer.parseInt(st.nextToken().trim()) / 255.0f;
                b = (float) Integer.parseInt(st.nextToken().trim()) / 255.0f;
                comp.setColor(r, g, b);
            }
            // For example, size="200,100" sets width 200 and height 100, and componentResized then
            // lets the component lay itself out for the new size.
            if (node.hasAttribute("size")) {
                String size = node.getAttribute("size");
                StringTokenizer st = new StringTokenizer(size, ",");
                int lwidth = Integer.parseInt(st.nextToken().trim());
                int lheight = Integer.parseInt(st.nextToken().trim());
                comp.width = lwidth;
                comp.height = lheight;
                comp.componentResized();
            }
        }

        // Null for passthrough, closebutton and unknown tags; table, varray and harray skip null
        // children, and border treats them as empty areas.
        return comp;
    }

    /**
     * Parse a component from an XML element.
     *
     * @param node Xml node to parse, for example: &lt;text text="Hello"&gt;
     * @return parsed component
     */

    private FlexComponent parse2(Element node) {

        // Pen color defaults to white, so text without a color attribute is drawn at (1,1,1).
        float lr = 1.f;
        float lg = 1.f;
        float lb = 1.f;

        if (node.hasAttribute("color")) {
            String color = node.getAttribute("color");
            StringTokenizer st = new StringTokenizer(color, ",");
            lr = (float) Integer.parseInt(st.nextToken().trim()) / 255.0f;
            lg = (float) Integer.parseInt(st.nextToken().trim()) / 255.0f;
            lb = (float) Integer.parseInt(st.nextToken().trim()) / 255.0f;
        }

        // The chain of branches is a plain switch on the tag name; any tag not listed falls
        // through to return null.
        String nodeName = node.getNodeName();
        if ("text".equals(nodeName)) {
            // A text element differs from a label only in using the WurmTextPanel(true)
            // constructor and an empty newLineInset.
            WurmTextPanel panel = new WurmTextPanel(true);
            // DOM getAttribute returns "" for an absent attribute, so the length checks treat a
            // missing hover and an empty one alike.
            final String hover = node.getAttribute("hover");

            if (hover.length() != 0) {
                panel.setHoverString(hover);
            }

            panel.newLineInset = "";
            addNodeText(node, panel, lr, lg, lb);
            return panel;
        } else if ("header".equals(nodeName)) {
            return new WurmHeader(node.getAttribute("text"), lr, lg, lb);
        } else if ("label".equals(nodeName)) {
            WurmTextPanel textPanel = new WurmTextPanel();
            final String hover = node.getAttribute("hover");
            if (hover.length() != 0) {
                textPanel.setHoverString(hover);
            }
            addNodeText(node, textPanel, lr, lg, lb);
            return textPanel;
        } else if ("input".equals(nodeName)) {
            final String id = node.getAttribute("id");
            // onenter names the button to fire on Enter; when it is empty, enterPressed uses
            // defaultButtonId.
            final String onEnter = node.getAttribute("onenter");
            WurmInputField inputField = new WurmInputField("Input for " + id, new InputFieldListener() {

                @Override
                public void handleInput(String input) {

                    // Enter in the field triggers a button click on this window;
                    // handleInputChanged below ignores edits, which are read only later by
                    // buildOutMap.
                    enterPressed(onEnter);
                }

                @Override
                public void handleInputChanged(WurmInputField field, String input) {

                }

                @Override
                public void handleEscape(WurmInputField field) {

                    hud.handleEscape(field);
                }
            });

            // Only the literal value "false" disables the field; any other value, or no attribute,
            // leaves it enabled.
            if ("false".equals(node.getAttribute("enabled"))) {
                inputField.enabled = false;
            }

            if (node.hasAttribute("text")) {
                inputField.setTextAndSelect(node.getAttribute("text"));
            }

            if (node.hasAttribute("maxchars")) {
                // maxchars must be an integer string, otherwise NumberFormatException reaches the
                // constructor's fallback.
                inputField.maxInput = Integer.parseInt(node.getAttribute("maxchars"));
            }

            if (node.hasAttribute("maxlines")) {
                inputField.setMaxLines(Integer.parseInt(node.getAttribute("maxlines")));
            }

            // Reuses the pen color parsed at the top of parse2 rather than parsing the attribute a
            // third time.
            if (node.hasAttribute("color")) {
                inputField.setPenColor(lr, lg, lb);
            }

            if (node.hasAttribute("bgcolor")) {

                String color = node.getAttribute("bgcolor");
                StringTokenizer st = new StringTokenizer(color, ",");
                float bgr = (float) Integer.parseInt(st.nextToken().trim()) / 255.0f;
                float bgg = (float) Integer.parseInt(st.nextToken().trim()) / 255.0f;
                float bgb = (float) Integer.parseInt(st.nextToken().trim()) / 255.0f;
                inputField.setBackgroundColor(bgr, bgg, bgb);
            }

            if (node.hasAttribute("bgtexture")) {

                String bgtexture = node.getAttribute("bgtexture");

                inputField.setBackgroundTexture(bgtexture);
            }

            inputField.simpleInput = true;
            inputField.prompt = "";
            // A single-line field with a character limit is narrowed to fit that limit and never
            // widened. For example, if fontSize were 12 and maxchars 10, a wider field would be
            // cut to 120.
            if (inputField.maxLines == 1 && inputField.maxInput > 0) {
                if (inputField.width > WurmComponent.fontSize * inputField.maxInput) {
                    inputField.width = WurmComponent.fontSize * inputField.maxInput;
                }
            }

            // A repeated id replaces the earlier field in the map; that earlier field stays on
            // screen but is no longer reported.
            inputFields.put(id, inputField);

            return inputField;
        } else if ("passthrough".equals(nodeName)) {

            // Passthrough produces no widget, so this branch falls through to return null after
            // storing the value.
            final String id = node.getAttribute("id");
            final String ltext = node.getAttribute("text");
            passThroughs.put(id, ltext);

        } else if ("dropdown".equals(nodeName)) {

            // Initial selected index, 0 when the attribute is absent; a non-integer value throws.
            final int defaultValue = node.hasAttribute("default") ? Integer.parseInt(node.getAttribute("default")) : 0;

            final String optionsString = node.getAttribute("options");

            // StringTokenizer skips empty tokens, so "a, b,,c" gives the options a, b and c; an
            // empty attribute gives zero options.
            StringTokenizer st = new StringTokenizer(optionsString, ",");

            final int size = st.countTokens();

            final String[] options = new String[size];

            for (int i = 0; i < size; i++) {
                options[i] = st.nextToken().trim();
            }

            final String id = node.getAttribute("id");

            WurmDropDown dropDown = new WurmDropDown("Dropdown for " + id, defaultValue, options);

            dropDownLists.put(id, dropDown);

            return dropDown;
        }

        else if ("button".equals(nodeName)) {
            final String id = node.getAttribute("id");
            final String msg = node.getAttribute("confirm");
            final String question = node.getAttribute("question");
            final String hover = node.getAttribute("hover");

            // Only a full click acts; buttonPressed is left empty.
            WButton button = new WButton(node.getAttribute("text"), new ButtonListener() {

                @Override
                public void buttonPressed(WButton aButton) {
                }

                @Override
                public void buttonClicked(WButton aButton) {
                    // The id is captured in the listener, so the submitted id is the one read from
                    // the markup, not anything taken from the button object.
                    BmlWindowComponent.this.buttonClicked(aButton, id);
                }
            });
            if (msg.length() != 0) {
                button.setConfirmMessage(msg);
            }
            if (question.length() != 0) {
                button.setConfirmQuestion(question);
            }
            if (hover.length() != 0) {
                button.setHoverString(hover);
            }

            // The first button always becomes the default because defaultButtonId starts null.
            if ("true".equals(node.getAttribute("default")) || (defaultButtonId == null)) {
                defaultButtonId = id;
            }

            buttons.put(id, button);

            return button;
        } else if ("radio".equals(nodeName)) {
            // Radios without a group attribute are all placed in the "" group.
            final String group = node.hasAttribute("group") ? node.getAttribute("group") : "";

            RadioButtonGroup radioButtonGroup = radioButtonGroups.get(group);
            if (radioButtonGroup == null) {
                radioButtonGroup = new RadioButtonGroup();
                radioButtonGroups.put(group, radioButtonGroup);
            }

            final String ltext = node.getAttribute("text");
            final String hover = node.getAttribute("hover");

            boolean hidden = false;
            if ("true".equals(node.getAttribute("hidden"))) {
                hidden = true;
            }

            WurmRadioButton radioButton = new WurmRadioButton(ltext, radioButtonGroup, hidden);
            // A hidden radio is always marked checked, whatever its selected attribute says.
            if (hidden || "true".equals(node.getAttribute("selected"))) {
                radioButton.checked = true;
            }
            if ("false".equals(node.getAttribute("enabled"))) {
                radioButton.enabled = false;
            }

            if (hover.length() != 0) {
                radioButton.setHoverString(hover);
            }

            // The radio joins its group after its checked state is set.
            radioButtonGroup.add(radioButton);

            final String id = node.getAttribute("id");
            // The id is stored on the radio itself because buildOutMap reports the id of the
            // group's checked radio under the group key.
            radioButton.id = id;
            radioButtons.put(id, radioButton);

            return radioButton;
        } else if ("checkbox".equals(nodeName)) {

            final String ltext = node.getAttribute("text");
            final String msg = node.getAttribute("confirm");
            final String question = node.getAttribute("question");
            final String unconfirm = node.getAttribute("unconfirm");
            final String unquestion = node.getAttribute("unquestion");
            final String hover = node.getAttribute("hover");

            WCheckBox checkBox = new WCheckBox(ltext);

            if ("true".equals(node.getAttribute("selected"))) {
                checkBox.checked = true;
            }

            if ("false".equals(node.getAttribute("enabled"))) {
                checkBox.enabled = false;
            }

            // Confirmation is configured only when at least one of the four messages is non-empty.
            if ((msg.length() != 0) || (question.length() != 0) || (unconfirm.length() != 0) || (unquestion.length() != 0)) {
                checkBox.setConfirm(msg, question, unconfirm, unquestion);
            }

            if (hover.length() != 0) {
                checkBox.setHoverString(hover);
            }

            // The checkbox also gets setCustomColor, in addition to the setColor that parse
            // applies to every component with a color attribute.
            if (node.hasAttribute("color")) {

                String color = node.getAttribute("color");
                StringTokenizer st = new StringTokenizer(color, ",");
                float cr = (float) Integer.parseInt(st.nextToken().trim()) / 255.0f;
                float cg = (float) Integer.parseInt(st.nextToken().trim()) / 255.0f;
                float cb = (float) Integer.parseInt(st.nextToken().trim()) / 255.0f;
                checkBox.setCustomColor(cr, cg, cb);
            }

            checkBoxes.put(node.getAttribute("id"), checkBox);

            return checkBox;
        }

        else if ("table".equals(nodeName)) {
            // The cols attribute is required: if it is missing, parseInt("") throws.
            int cols = Integer.parseInt(node.getAttribute("cols"));

            // Children appear in row-major order in the markup but are laid out as a horizontal
            // panel of vertical columns. Column i takes children i, i+cols, i+2*cols and so on.
            WurmArrayPanel<FlexComponent> component = new WurmArrayPanel<>(1); // horizontal
                                                                               // (row)
            Element[] children = getElementChildren(node);

            // With zero element children only cols=1 is accepted, which yields one empty column.
            if (cols <= 0 || cols > Math.max(children.length, 1)) {
                throw new IllegalArgumentException("Invalid table column count: " + cols);
            }

            for (int i = 0; i < cols; i++) {
                WurmArrayPanel<FlexComponent> rowComponent = new WurmArrayPanel<>(0); // vertical
                                                                                      // (column)

                for (int j = 0; j < children.length / cols; j++) {
                    FlexComponent cmp = parse(children[i + j * cols]);
                    if (cmp != null) {
                        rowComponent.addComponent(cmp);
                    }
                }
                component.addComponent(rowComponent);
            }

            return component;
        } else if ("border".equals(nodeName)) {

            // Element children are taken by position as north, west, center, east and south; fewer
            // than five element children throws an index exception.
            Element[] children = getElementChildren(node);

            FlexComponent north = parse(children[0]);
            FlexComponent west = parse(children[1]);
            FlexComponent center = parse(children[2]);
            FlexComponent east = parse(children[3]);
            FlexComponent south = parse(children[4]);

            WurmBorderPanel borderPanel = new WurmBorderPanel("Anonymous border");
            // Counts the areas whose child produced a component.
            int areasUsed = ((north != null) ? 1 : 0) + ((south != null) ? 1 : 0) + ((east != null) ? 1 : 0) + ((west != null) ? 1 : 0)
                    + ((center != null) ? 1 : 0);

            // When exactly one area is filled and it is not the center, that component is moved
            // into the center slot so it fills the panel.
            if (areasUsed == 1 && center == null) {
                if (north != null) {
                    center = north;
                } else if (south != null) {
                    center = south;
                } else if (east != null) {
                    center = east;
                } else if (west != null) {
                    center = west;
                }

                borderPanel.setComponent(center, 4);
            } else {

                // Slot numbers used here: 0 north, 1 east, 2 south, 3 west, 4 center.
                if (north != null) {
                    borderPanel.setComponent(north, 0);
                }
                if (west != null) {
                    borderPanel.setComponent(west, 3);
                }
                if (center != null) {
                    borderPanel.setComponent(center, 4);
                }
                if (east != null) {
                    borderPanel.setComponent(east, 1);
                }
                if (south != null) {
                    borderPanel.setComponent(south, 2);
                }
            }

            return borderPanel;
        } else if ("scroll".equals(nodeName)) {

            // Only the first element child is wrapped; each scrollbar is on unless its attribute
            // is exactly "false".
            Element[] children = getElementChildren(node);

            boolean vertical = !"false".equals(node.getAttribute("vertical"));
            boolean horizontal = !"false".equals(node.getAttribute("horizontal"));

            return new WurmScrollPanel(parse(children[0]), horizontal, vertical);
        } else if ("varray".equals(nodeName)) {

            WurmArrayPanel<FlexComponent> component;

            // Orientation 0 is the vertical stacking also used for table columns; rescale="true"
            // selects the three-argument constructor.
            if ("true".equals(node.getAttribute("rescale"))) {
                component = new WurmArrayPanel<>(0, 16, 16);
            } else {
                component = new WurmArrayPanel<>(0);
            }

            Element[] children = getElementChildren(node);
            // Children are added in document order and null results are skipped.
            for (int i = 0; i < children.length; i++) {
                FlexComponent cmp = parse(children[i]);
                if (cmp != null) {
                    component.addComponent(cmp);
                }
            }
            return component;
        } else if ("harray".equals(nodeName)) {

            WurmArrayPanel<FlexComponent> component;

            // Same as varray, but with orientation 1, the horizontal row layout.
            if ("true".equals(node.getAttribute("rescale"))) {
                component = new WurmArrayPanel<>(1, 16, 16);
            } else {
                component = new WurmArrayPanel<>(1);
            }

            Element[] children = getElementChildren(node);
            for (int i = 0; i < children.length; i++) {
                FlexComponent cmp = parse(children[i]);
                if (cmp != null) {
                    component.addComponent(cmp);
                }
            }
            return component;
        } else if ("left".equals(nodeName)) {

            Element[] children = getElementChildren(node);

            // Wraps only the first element child; align 1 is used for left and 2 for right, and
            // pack sizes the decorator around its child.
            WurmDecorator panel = new WurmDecorator(parse(children[0]));
            panel.align = 1;
            panel.pack();

            return panel;
        } else if ("right".equals(nodeName)) {

            Element[] children = getElementChildren(node);

            WurmDecorator panel = new WurmDecorator(parse(children[0]));
            panel.align = 2;
            panel.pack();

            return panel;
        }

        else if ("center".equals(nodeName)) {

            Element[] children = getElementChildren(node);

            final FlexComponent child = parse(children[0]);

            WurmDecorator panel = new WurmDecorator(child);
            // Align 3 is used only when the child reports itself centerable, otherwise align 0.
            if (child.isCenterable()) {
                panel.align = 3;
            } else {
                panel.align = 0;
            }
            panel.pack();

            return panel;
        } else if ("image".equals(nodeName)) {

            final String resourceName = node.getAttribute("src");
            // The text attribute is passed to WurmImage together with the src resource name.
            final String hoverText = node.getAttribute("text");
            return new WurmImage(resourceName, hoverText);

        }

        else if ("tree".equals(nodeName)) {

            final String id = node.getAttribute("id");

            // The header row is hidden unless showheader is exactly "true".
            final boolean hideHeader = !"true".equals(node.getAttribute("showheader"));

            final String strHeight = node.getAttribute("height");

            final int cols = Integer.parseInt(node.getAttribute("cols"));

            Element[] children = getElementChildren(node);

            // cols is checked against all element children, col and row tags together; a col count
            // above cols would overflow the arrays below.
            if (cols < 0 || cols > children.length) {
                throw new IllegalArgumentException("Invalid tree column count: " + cols);
            }

            String[] columns = new String[cols];
            int[] widths = new int[cols];
            int colCount = 0;

            // Col children give the header names and widths in order. Without a width attribute
            // the width is the text's pixel width plus four times the default font size; for
            // example, a text width of 40 and a font size of 12 give 88.
            for (Element child : children) {
                String childName = child.getNodeName();
                if ("col".equals(childName)) {
                    columns[colCount] = child.getAttribute("text");

                    final String wide = child.getAttribute("width");
                    if (wide != null && wide.length() != 0) {
                        widths[colCount] = Integer.parseInt(wide);
                    } else {
                        widths[colCount] = TextFont.getText().getWidth(columns[colCount]) + 4 * Options.fontSizeDefault.value();
                    }
                    colCount++;
                }
            }

            // The same columns array is passed in both header-name positions.
            WurmTreeList<BMLTreeListItem> treeList = new WurmTreeList<>("TreeList for " + id, widths, columns, columns, false, null,
                    false, false, null, false, hideHeader, false);

            // Stacks saved when descending into a row that has children: the previous parent and
            // how many children it was still waiting for.
            LinkedList<BMLTreeListItem> parents = new LinkedList<>();
            LinkedList<Integer> childs = new LinkedList<>();
            BMLTreeListItem parentItem = null;
            int childCount = 0;

            // Rows are flat in the markup, in depth-first order, and each row's children attribute
            // says how many of the following sibling rows are its direct children. Example:
            // A(children=2), B(0), C(1), D(0), E(0). A is top-level and becomes the parent with a
            // count of 2. B goes under A (count 1). C goes under A (count 0) and becomes the
            // parent with a count of 1. D goes under C (count 0), the loop pops back to A and then
            // to null, and E is top-level.
            for (Element child : children) {
                String childName = child.getNodeName();
                if ("row".equals(childName)) {
                    BMLTreeListItem row = parseTreeRow(treeList, cols, parentItem, child);

                    // Counts the row just added as one of the current parent's expected children.
                    if (childCount > 0) {
                        childCount--;
                    }

                    if (row.getChildren() > 0) {
                        parents.addLast(parentItem);
                        parentItem = row;
                        childs.addLast(childCount);
                        childCount = row.getChildren();
                    }

                    // climb back up while the current parent has received all its children
                    while ((childCount == 0) && (parentItem != null)) {
                        parentItem = parents.pollLast();
                        childCount = childs.pollLast().intValue();
                    }
                }
            }

            // An explicit height attribute overrides the tree list's own height.
            if (strHeight != null && !strHeight.isEmpty()) {
                treeList.height = Integer.parseInt(strHeight);
            }

            treeLists.put(id, treeList);

            return treeList;
        }

        else if ("closebutton".equals(nodeName)) {
            // Produces no widget; it only changes what closePressed does.
            closebuttonId = node.getAttribute("id");
            closebuttonConfirm = node.getAttribute("confirm");
            closebuttonQuestion = node.getAttribute("question");
        }

        return null;
    }

    /**
     * Parses tree table 'row' tag into a BMLTreeListItem and adds it to WurmTreeList using
     * WurmTreeList.addTreeListItem().
     *
     * @param treeList <code>WurmTreeList</code> which the row is added to.
     * @param cols number of columns per row.
     * @param parentBranch parent item which is used to determine branch group which this item
     * should be added to.
     * @param branch XML node of row which needs to be parsed.
     * @return parsed item.
     */
    private BMLTreeListItem parseTreeRow(WurmTreeList<BMLTreeListItem> treeList, final int cols, BMLTreeListItem parentBranch,
            Element branch) {
        // The rarity and children attributes are required: when either is missing, parseInt("")
        // throws.
        final String id = branch.getAttribute("id");
        final String hover = branch.getAttribute("hover");
        final String itemName = branch.getAttribute("name");
        final int rarity = Integer.parseInt(branch.getAttribute("rarity"));
        final int childs = Integer.parseInt(branch.getAttribute("children"));
        // The arrays are sized by the table's cols; a row with fewer col children leaves null
        // texts and unchecked, checkbox-free columns, and one with more overflows.
        String[] columns = new String[cols];

        boolean[] checkboxes = new boolean[cols];
        boolean[] selects = new boolean[cols];
        String[] ids = new String[cols];

        int colCount = 0;

        Element[] children = getElementChildren(branch);

        for (Element child : children) {
            String childName = child.getNodeName();
            if ("col".equals(childName)) {
                columns[colCount] = child.getAttribute("text");

                // take information about checkbox and optional id for col.
                checkboxes[colCount] = "true".equals(child.getAttribute("checkbox"));
                selects[colCount] = "true".equals(child.getAttribute("selected"));
                ids[colCount] = child.getAttribute("id");

                colCount++;
            }
        }

        // keep track of items so that they can be updated and listened to.
        BMLTreeListItem item = new BMLTreeListItem(id, itemName, hover, columns, checkboxes, selects, ids, childs);

        // Rarity 1, 2 and 3 map to the RGB triples (66,153,225)/255, (0,1,1) and (1,0,1); any
        // other value keeps the default color.
        if (rarity == 1) {
            item.setCustomColor(66F / 255F, 153F / 255F, 225F / 255F);
        } else if (rarity == 2) {
            item.setCustomColor(0F, 1F, 1F);
        } else if (rarity == 3) {
            item.setCustomColor(1F, 0F, 1F);
        }

        // add items in to proper parent items.
        treeList.addTreeListItem(item, parentBranch);
        // A repeated row id replaces the earlier item in this map, although both stay in the tree.
        treeItems.put(id, item);

        return item;
    }

    /**
     * Selects the font from the type attribute, then adds each line of the text attribute in the
     * given color. The split on the regex \n means only real newline characters break lines; XML
     * attribute normalization turns a literal line break into a space, so only an encoded &#10;
     * survives as a newline.
     */
    private WurmTextPanel addNodeText(Element node, WurmTextPanel panel, float r, float g, float b) {
        String type = node.getAttribute("type");
        // getAttribute never returns null here; an empty or unknown type keeps the panel's default
        // font.
        if (type != null) {
            if ("italic".equals(type)) {
                panel.text = TextFont.getItalicText();
            }
            if ("bold".equals(type)) {
                panel.text = TextFont.getBoldText();
            }
            if ("bolditalic".equals(type)) {
                panel.text = TextFont.getBoldItalicText();
            }
        }
        String string = node.getAttribute("text");
        String parts[] = string.split("\\n");
        for (String part : parts) {
            panel.addLine(part, r, g, b);
        }
        return panel;
    }

    // Helper method to extract children from NodeList node as an Array of type
    // Element.
    private Element[] getElementChildren(Element node) {
        // Text, whitespace and comment nodes are dropped so positional indexing (border slots, the
        // first child of scroll) counts only elements.
        NodeList children = node.getChildNodes();
        List<Element> childNodes = new ArrayList<>(children.getLength());

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                childNodes.add((Element) child);
            }
        }

        return childNodes.toArray(new Element[childNodes.size()]);
    }

    private void enterPressed(String onEnter) {
        WButton button;

        // A named onenter button that does not exist does nothing; there is no fallback to the
        // default button.
        if (onEnter.length() > 0) {
            button = buttons.get(onEnter);
            if (button != null) {
                buttonClicked(button, onEnter);
            }
        } else {
            // With no buttons parsed, defaultButtonId is null, HashMap.get returns null and
            // nothing happens.
            button = buttons.get(defaultButtonId);
            if (button != null) {
                buttonClicked(button, defaultButtonId);
            }
        }
    }

    private void buttonClicked(WButton button, String id) {
        if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
            logger.finer("Button clicked:" + id);
        }
        if (button.needsConfirmation()) {

            // Any earlier confirmation is dismissed first, so at most one is pending.
            closeConfirmWindow();
            confirmWindow = new ConfirmWindow(this, button.getConfirmMessage(), button.getConfirmQuestion());
            confirming = button;
            confirmingId = id;

        } else {
            // Buttons without a confirmation submit immediately.
            processButtonPressed(id);
        }
    }

    private void processButtonPressed(String id) {

        // close() dismisses pending confirmation dialogs before the owner is told which id was
        // chosen.
        close();
        owner.submit(this, (id != null) ? id : null);
    }

    @Override
    protected void closePressed() {
        if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
            logger.finer("BmlWindowComponent closed");
        }

        // Without a closebutton element, closing cancels. With one, closing submits its id,
        // optionally after a confirmation.
        if (closebuttonId.isEmpty()) {
            close();
            owner.cancel(this);
        } else {
            if (!closebuttonConfirm.isEmpty()) {
                closeConfirmWindow();
                confirmWindow = new ConfirmWindow(this, closebuttonConfirm, closebuttonQuestion);
                // Setting confirming to this window makes confirmed() take the WWindow branch.
                confirming = this;
                confirmingId = closebuttonId;
            } else {
                processButtonPressed(closebuttonId);
            }
        }
    }

    /**
     * Dismisses this window's confirmation dialog and each checkbox's own pending confirmation.
     */
    private void close() {
        closeConfirmWindow();
        for (String key : checkBoxes.keySet()) {
            if (key != null) {
                WCheckBox checkBox = checkBoxes.get(key);
                checkBox.closeConfirmWindow();
            }
        }
    }

    /**
     * Loops run in a fixed order: inputs, radio groups, checkboxes, passthroughs, dropdowns, then
     * tree checkboxes. A later loop overwrites an earlier key with the same id; for example, a
     * passthrough sharing a checkbox's id wins.
     */
    Map<String, String> buildOutMap() {

        Map<String, String> out = new HashMap<>();

        for (String key : inputFields.keySet()) {
            if (key != null) {
                WurmInputField inputField = inputFields.get(key);
                if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
                    logger.finer(key + ':' + inputField.getText());
                }
                out.put(key, inputField.getText());
            }
        }

        // Keyed by group name, with "" for ungrouped radios, and the value is the checked radio's
        // id attribute.
        for (String key : radioButtonGroups.keySet()) {
            if (key != null) {
                RadioButtonGroup radioButtonGroup = radioButtonGroups.get(key);
                if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
                    logger.finer(key + ':' + radioButtonGroup.getCheckedRadioButton().id);
                }
                out.put(key, radioButtonGroup.getCheckedRadioButton().id);
            }
        }

        for (String key : checkBoxes.keySet()) {
            if (key != null) {
                WCheckBox checkBox = checkBoxes.get(key);
                if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
                    logger.finer(key + ':' + checkBox.checked);
                }
                // Checkbox values are reported as "true" or "false".
                out.put(key, Boolean.toString(checkBox.checked));
            }
        }

        for (String key : passThroughs.keySet()) {
            if (key != null) {
                String val = passThroughs.get(key);
                if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
                    logger.finer(key + ':' + val);
                }
                out.put(key, val);
            }
        }

        for (String key : dropDownLists.keySet()) {
            if (key != null) {
                final WurmDropDown dropDown = dropDownLists.get(key);
                if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
                    logger.finer(key + ':' + dropDown.getValue());
                }
                // Dropdowns report the selected index as a decimal string, not the option text.
                out.put(key, Integer.toString(dropDown.getValue()));
            }
        }

        for (String key : treeItems.keySet()) {
            if (key != null) {
                BMLTreeListItem treeItem = treeItems.get(key);
                if (Options.USE_DEV_DEBUG && logger.isLoggable(Level.FINER)) {
                    logger.finer(key + ':' + treeItems.toString());
                }

                // Only columns flagged with a checkbox are reported, each under its column id
                // rather than the row id.
                for (int i = 0; i < treeItem.getColumnCount(); i++) {
                    if (treeItem.hasCheckbox(i)) {
                        out.put(treeItem.getId(i), Boolean.toString(treeItem.getChecked(i)));
                    }
                }
            }
        }

        return out;
    }

    @Override
    boolean hasInputField() {

        return !inputFields.isEmpty();
    }

    @Override
    WurmInputField getInputField() {

        // HashMap order is unspecified, so with several inputs any one may be returned; with none,
        // next() throws NoSuchElementException, so hasInputField should be checked first.
        return inputFields.values().iterator().next();
    }

    /**
     * Also clears confirming and confirmingId so a later confirmed() cannot submit a stale id.
     */
    private void closeConfirmWindow() {

        if (confirmWindow != null) {
            confirmWindow.close();
            confirmWindow = null;
            confirming = null;
            confirmingId = null;
        }
    }

    @Override
    public void confirmed() {

        // Both branches submit the stored id; when confirming is null, nothing is submitted and
        // the state is only cleared.
        if (confirming instanceof WButton) {
            processButtonPressed(confirmingId);
        } else if (confirming instanceof WWindow) {
            processButtonPressed(confirmingId);
        }
        // In the submit paths close() has already cleared the state, so this call only matters
        // when nothing was submitted.
        closeConfirmWindow();
    }

    @Override
    public void cancelled() {

        // Cancelling only dismisses the dialog; this window stays open and nothing is sent to the
        // owner.
        closeConfirmWindow();
    }

    /**
     * TreeListItem type that is used to display and manage data in WTreeList instance for BML.
     *
     */
    @SuppressWarnings("hiding")
    private static final class BMLTreeListItem extends TreeListItem {
        /**
         * The per-column arrays run parallel, indexed by column and sized by the tree's cols;
         * children is the declared count of direct child rows.
         */
        final String id;
        final String name;
        final String hover;
        final String[] columns;
        final int children;
        final boolean[] hasCheckboxes;
        final boolean[] checked;
        final String[] ids;

        /**
         * The arrays are stored as given, so setChecked and hasCheckbox write into the same arrays
         * parseTreeRow built.
         */
        BMLTreeListItem(final String id, final String name, final String hover, final String[] columns, final boolean[] checkboxes,
                final boolean[] selected, final String[] ids, final int children) {
            this.id = id;
            this.name = name;
            this.hover = hover;
            this.columns = columns;
            this.children = children;
            this.hasCheckboxes = checkboxes;
            this.checked = selected;
            this.ids = ids;
        }

        int getChildren() {
            return this.children;
        }

        int getColumnCount() {
            return columns.length;
        }

        /**
         * Returns a column's own id, used as the output key for its checkbox; getId() returns the
         * row id.
         */
        String getId(final int param) {
            return this.ids[param];
        }

        String getId() {
            return id;
        }

        @Override
        String getName() {
            return name;
        }

        @Override
        final Texture getImpIcon() {
            return null;
        }

        @Override
        String getParameter(final int param) {
            return columns[param];
        }

        @Override
        public void getHoverDescription(final PickData pd) {
            pd.addText(this.hover);
        }

        @Override
        public boolean getChecked(final int param) {
            return checked[param];
        }

        @Override
        public void setChecked(final int param, final boolean checked) {
            this.checked[param] = checked;
        }

        @Override
        public boolean hasCheckbox(final int param) {
            return hasCheckboxes[param];
        }

        @Override
        public void hasCheckbox(final int param, final boolean hasCheckBox) {
            hasCheckboxes[param] = hasCheckBox;
        }

        /**
         * Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", and trims
         * surrounding whitespace, so these all count as numeric.
         */
        protected static boolean isNumeric(String str) {
            try {
                Double.parseDouble(str);
                return true;
            } catch (NumberFormatException nfe) {
                return false;
            }
        }

        /**
         * -2 and any other negative sortOn sort by name, ignoring case. For a column, numeric
         * strings compare by value, so "9" sorts before "10"; otherwise comparison is
         * case-sensitive lexicographic, where "10" sorts before "9".
         */
        @Override
        int compareTo(TreeListItem item, int sortOn) {
            switch (sortOn) {
                case -2:
                    return getName().compareToIgnoreCase(item.getName());
                default:
                    if (sortOn < 0 || getColumnCount() < sortOn) {
                        return this.name.compareToIgnoreCase(item.getName());
                    }
                    String thisParam = getParameter(sortOn);
                    String itemParam = item.getParameter(sortOn);
                    if (isNumeric(thisParam) && isNumeric(itemParam)) {
                        double thisNum = Double.parseDouble(thisParam);
                        double itemNum = Double.parseDouble(itemParam);
                        return Double.compare(thisNum, itemNum);
                    }

                    return thisParam.compareTo(itemParam);
            }
        }
    }
}
