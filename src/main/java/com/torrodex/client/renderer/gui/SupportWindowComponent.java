/*
 * Builds a scrollable window where the player picks a problem category with radio buttons, reads
 * hints for that category, types a description and sends it through the hud. The constructor lays
 * out fixed guidance text, a grid of radio buttons made by radioCell, a hint panel, and a bottom
 * input area with a header line and a Send button. Clicking a radio button stores its code in
 * selectedCategory and rewrites the hint panel. Enter and Send both lead to sendReport, which
 * checks the category and the text length before submitting. The header line also serves as the
 * error prompt, and gameTick restores it once the typed text changes.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.PlayerObj;
import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.shared.constants.ProtoConstants;
import com.torrodex.shared.util.ColorDefinitions;

/**
 * This class is the window to choose a category and input the issue, which is sent in as a ticket.
 */
public final class SupportWindowComponent extends WWindow implements InputFieldListener, ButtonListener, ProtoConstants {
    private final WurmInputField input;
    private final WButton button;
    private final RadioButtonGroup radGroup = new RadioButtonGroup();
    private final WurmTextPanel helpPanel = new WurmTextPanel();
    private final WurmTextPanel headerText = new WurmTextPanel(true);
    /**
     * 0 means no category is chosen, and sendReport refuses to submit while it is 0; otherwise it
     * holds the code given to radioCell, from 1 to 10.
     */
    private byte selectedCategory = 0;
    /**
     * Text the input held at the previous gameTick, kept so an edit between ticks can be detected.
     */
    private String lastText = "";
    
    /**
     * The colour arrays used below are read at indexes 0 to 2 and passed as the three colour
     * components to addLine.
     */
    private final float[] colourGreen = ColorDefinitions.COLOR_GREEN;
    private final float[] colourOrange = ColorDefinitions.COLOR_ORANGE;
    private final float[] colourCyan = ColorDefinitions.COLOR_CYAN;
    private final float[] colourYellow = ColorDefinitions.COLOR_YELLOW;
    private final float[] colourError = ColorDefinitions.COLOR_ERROR;
    
    public SupportWindowComponent(PlayerObj player) {
        super("Support window");
        // Collects the welcome line, both lists, the category grid and the hint panel in the order
        // they are added; it is then wrapped in a scroll panel.
        WurmArrayPanel<FlexComponent> infoPanel = new WurmArrayPanel<FlexComponent>(0);

        WurmTextPanel textPanel = new WurmTextPanel(true);
        WurmArrayPanel<FlexComponent> textTable = new WurmArrayPanel<FlexComponent>(1);
        WurmTextPanel text2Panel = new WurmTextPanel(true);
        WurmArrayPanel<FlexComponent> radioTable = new WurmArrayPanel<FlexComponent>(1);
        WurmTextPanel text3Panel = new WurmTextPanel(true);

        setTitle("Wurm Support Ticketing System");
        textPanel.addLine("Welcome to Wurm's Support Ticketing System.");
        textPanel.text = TextFont.getBoldText();
        infoPanel.addComponent(textPanel);
        WurmArrayPanel<FlexComponent> col1 = new WurmArrayPanel<FlexComponent>(0);
        col1.addComponent(textGreenHeader("What this is for:"));
        col1.addComponent(textGreenCell("  - Reporting exploits and sensitive bugs."));
        col1.addComponent(textGreenCell("  - Reporting theft."));
        col1.addComponent(textGreenCell("  - Reporting harassment."));
        col1.addComponent(textGreenCell("  - Asking for help if you are stuck."));
        col1.addComponent(textGreenCell("  - Reporting other rule violations."));
        col1.addComponent(textGreenCell(" "));
        textTable.addComponent(col1);
        WurmArrayPanel<FlexComponent> col2 = new WurmArrayPanel<FlexComponent>(0);
        col2.addComponent(textOrangeHeader("What this is NOT for:"));
        col2.addComponent(textOrangeCell("  - Asking for help destroying houses / fences."));
        col2.addComponent(textOrangeCell("  - Asking for money."));
        col2.addComponent(textOrangeCell("  - Asking for help finding a corpse."));
        col2.addComponent(textOrangeCell("  - Asking for help if you are lost (use the wiki maps section)."));
        col2.addComponent(textOrangeCell("  - Asking for general help (use kingdom chat or the CA chat for that)."));
        col2.addComponent(textOrangeCell("  - Begging for cookies."));
        textTable.addComponent(col2);
        infoPanel.addComponent(textTable);
            text2Panel.addLine("Please select a category:", colourCyan[0], colourCyan[1], colourCyan[2]);
            text2Panel.text = TextFont.getBoldItalicText();
            infoPanel.addComponent(text2Panel);
            WurmArrayPanel<FlexComponent> rcol1 = new WurmArrayPanel<FlexComponent>(0);
            // Each call passes a category code, a label and four hint lines; an empty string
            // becomes a blank hint line, so every category fills the hint panel with four lines.
            // The columns read codes 1, 5, 9 / 2, 6, 10 / 3, 7 / 4, 8.
            rcol1.addComponent(radioCell((byte) 1, "Account security problems", "* What is the account name?", "", "", "* Don't tell us what your password is!"));
            rcol1.addComponent(radioCell((byte) 5, "Griefing/harassment", "* What is the name of person doing griefing?", "* How are they griefing?", "", ""));
            rcol1.addComponent(radioCell((byte) 9, "Stuck", "* Have you tried /stuck or logging out for at least the /lotime?", "* If you are stuck in a fence next to a slope, have you tried turning on climb and relogging?", "", ""));
            radioTable.addComponent(rcol1);
            WurmArrayPanel<FlexComponent> rcol2 = new WurmArrayPanel<FlexComponent>(0);
            rcol2.addComponent(radioCell((byte) 2, "Boat stuck", "* What is the name of the boat?", "* Are you the owner?", "* Are you in same village as owner?", "* If so, which village?"));
            rcol2.addComponent(radioCell((byte) 6, "Lost horse", "* Only use this following a crash!", "* What is the name of the horse?", "* Is it branded, if so what is the village name?", "* Is it cared for, if so by whom?"));
            rcol2.addComponent(radioCell((byte) 10, "Other", "* Only use this if your problem does not fit into any other category!", "", "", ""));
            radioTable.addComponent(rcol2);
            WurmArrayPanel<FlexComponent> rcol3 = new WurmArrayPanel<FlexComponent>(0);
            rcol3.addComponent(radioCell((byte) 3, "Exploits / Sensitive Bugs", "* For non-critical bugs please use the Maintenance building forums", "* Describe the bug.", "* Is it reproducible?", "* If so, how?"));
            rcol3.addComponent(radioCell((byte) 7, "Password resets", "* You may use /password <oldpassword> <newpassword> in game to change your password", "* What is the account name?", "", "* Don't tell us what your password is.!"));
            radioTable.addComponent(rcol3);
            WurmArrayPanel<FlexComponent> rcol4 = new WurmArrayPanel<FlexComponent>(0);
            rcol4.addComponent(radioCell((byte) 4,"Forum access", "* This should only be used on the server that corresponds to the forum you are asking for access to?", "* E.g. from chaos for the chaos forum.","* What is your username on forum?", ""));
            rcol4.addComponent(radioCell((byte) 8, "Payment issues","* Do check http://forum.studio.example/help/billing", "* Please email billing@studio.example", "", ""));
            radioTable.addComponent(rcol4);
            infoPanel.addComponent(radioTable);
            text3Panel.addLine("Information that would be useful:", colourYellow[0], colourYellow[1], colourYellow[2]);
            text3Panel.text = TextFont.getBoldItalicText();
            infoPanel.addComponent(text3Panel);
        // Added last so the hints sit under the "useful information" heading; its content is
        // replaced by init and by radio clicks.
        infoPanel.addComponent(helpPanel);
        WurmScrollPanel textScrollPanel = new WurmScrollPanel(infoPanel, true, true);

        // Create the bottom panel. It will hold the input area.
        WurmBorderPanel inputPanel = new WurmBorderPanel("Support window input panel");
            // Fills headerText with the default prompt before it is placed in the panel, so the
            // header is never empty.
            inputHeader("");
            inputPanel.setComponent(headerText, 0);
            // The window registers itself as listener, so Enter and Escape in the field reach
            // handleInput and handleEscape.
            input = new WurmInputField("Support window input", this, -1, 200);
            WurmScrollPanel inputScrollPanel = new WurmScrollPanel(input, false, true);
            inputPanel.setComponent(inputScrollPanel, 4);
            WurmArrayPanel<FlexComponent> onEast = new WurmArrayPanel<FlexComponent>(0);
            WurmTextPanel dummyPanel = new WurmTextPanel();
            dummyPanel.addLine(""); // Empty spacer line above the button.
            onEast.addComponent(dummyPanel);
            button = new WButton("Send", this);
            onEast.addComponent(button);
            inputPanel.setComponent(onEast, 1);

        // Create the main panel to hold the various panels.
        WurmBorderPanel panel = new WurmBorderPanel("Support window main panel");

        panel.setComponent(textScrollPanel, 4);
        panel.setComponent(inputPanel, 2);
        resizable = true;
        
        setComponent(panel);
    }
    
    @Override
    public void gameTick() {
        super.gameTick();
        // Comparing with lastText each tick keeps an error prompt from sendReport visible until
        // the player edits. Example: a 12-character message fails and the header turns red; typing
        // one more character changes the text, and the next tick restores the cyan prompt.
        String newText = input.getText();
        if (!lastText.equals(newText)){
            // User has made a change, so change the input prompt to default
            lastText = newText;
            inputHeader("");
        }
    }

    // InputFieldListener code
    @Override
    public void handleInput(String string) {
        // Enter submits through the same checks as the Send button.
        sendReport(string);
    }

    @Override
    public void handleInputChanged(WurmInputField field, String changedInput) {
        // Don't do anything!
    }

    @Override
    public void handleEscape(WurmInputField field) {
        closePressed();
    }

    // ButtonListener code
    @Override
    public void buttonPressed(WButton aButton) {
        // Reads the field at press time, because the button carries no text of its own.
        sendReport(input.getText());

    }

    @Override
    public void buttonClicked(WButton aButton) {
        // Don't do anything!
    }

    private void setText(String string) {
        input.setTextMoveToEnd(string);
    }

    /**
     * Clears any chosen category and the hints, restores the default prompt, then puts the given
     * string in the field with the cursor at its end; after this the player has to choose a
     * category again.
     */
    public void init(String string) {
        defaultHelpPanel();
        inputHeader("");
        setText(string);
    }

    @Override
    protected void closePressed() {
        // Hides the window through the hud and empties the field; the category selection stays
        // until the next init.
        hud.hideSupportWindow();
        setText("");
    }
    /**
     * The category check comes first, so a long message with no category still gets the category
     * prompt. The length check counts every character, spaces included. Example: category 5 with a
     * 15-character message is rejected with the "more information" prompt, while 25 characters is
     * submitted. In both rejecting branches the message is written back into the field. After a
     * successful send the field and the selection are left unchanged.
     */
    private void sendReport(String message) {
        if (selectedCategory == 0) {
            inputHeader("You need to select a Category before you Send in a request!");
            input.setTextMoveToEnd(message);
        } else if (message.length() < 20) {
            inputHeader("Please give more information, as this will help us solve your problem.");
            input.setText(message);
        }  else {
            // The confirmation goes to the player's message output first; then hud.sendNewTicket
            // receives the category code and the unmodified message.
            hud.textMessage(":Event", 0.4f, 0.7f, 0.4f, "Your request for assistance has been submitted to online chat moderators, game masters and developers. Please wait patiently!");
            hud.sendNewTicket(selectedCategory, message);
        }
    }
    @Override
    public boolean hasInputField() {
        return true;
    }

    @Override
    public WurmInputField getInputField() {
        return input;
    }
    
    /**
     * An empty message selects the cyan default prompt, and any other message is shown in the
     * error colour. The lines are removed first, so the header always holds exactly one line.
     */
    private void inputHeader(String message){
        headerText.removeAllLines();
        if (message.length() > 0){
            headerText.addLine(message, colourError[0], colourError[1], colourError[2]);
        } else {
            headerText.addLine("Please enter your issue/problem to contact staff in game:", colourCyan[0], colourCyan[1], colourCyan[2]);
        }
    }
    
    private FlexComponent textGreenCell(String text1) {
        WurmTextPanel label1 = new WurmTextPanel();
        label1.addLine(text1, colourGreen[0], colourGreen[1], colourGreen[2]);
        return label1;
    }
    private FlexComponent textOrangeCell(String text1) {
        WurmTextPanel label1 = new WurmTextPanel();
        label1.addLine(text1, colourError[0], colourError[1], colourError[2]);
        return label1;
    }
    private FlexComponent textGreenHeader(String text1) {
        WurmTextPanel label1 = new WurmTextPanel();
        // The header variants differ from the cell variants only in using the bold italic font.
        label1.text = TextFont.getBoldItalicText();
        label1.addLine(text1, colourGreen[0], colourGreen[1], colourGreen[2]);
        return label1;
    }
    private FlexComponent textOrangeHeader(String text1) {
        WurmTextPanel label1 = new WurmTextPanel();
        label1.text = TextFont.getBoldItalicText();
        label1.addLine(text1, colourError[0], colourError[1], colourError[2]);
        return label1;
    }

    /**
     * Unchecks whichever radio button the group reports as checked and resets the category to 0.
     * It then shows two general hints and two blank lines, so the panel keeps the same four-line
     * height that the category hints use.
     */
    private void defaultHelpPanel(){
        radGroup.getCheckedRadioButton().checked = false;
        selectedCategory = 0;
        helpPanel.removeAllLines();
        helpPanel.addLine("* Add plenty of information (at least 20 characters)", colourYellow[0], colourYellow[1], colourYellow[2]);
        helpPanel.addLine("* Only send the message once - you will get a reply", colourYellow[0], colourYellow[1], colourYellow[2]);
        helpPanel.addLine("");
        helpPanel.addLine("");
    }

    /**
     * Returns a radio button whose click handler fills the hint panel with its four lines, records
     * its code in selectedCategory and clears any error prompt. The code and the hints are
     * captured as final parameters.
     */
    private WurmRadioButton radioCell(final byte code, final String label, final String help1, final String help2, final String help3, final String help4){
        WurmRadioButton radioButton = new WurmRadioButton(label + "  ", radGroup, colourCyan[0], colourCyan[1], colourCyan[2]) {
            @Override
            protected void leftPressed(int xMouse, int yMouse, int clickCount) {
                // The base call runs first so that checked reflects this click; state changes only
                // when the button ends up checked.
                super.leftPressed(xMouse, yMouse, clickCount);
                if (checked) {
                    helpPanel.removeAllLines();
                    helpPanel.addLine(help1, colourYellow[0], colourYellow[1], colourYellow[2]);
                    helpPanel.addLine(help2, colourYellow[0], colourYellow[1], colourYellow[2]);
                    helpPanel.addLine(help3, colourYellow[0], colourYellow[1], colourYellow[2]);
                    helpPanel.addLine(help4, colourYellow[0], colourYellow[1], colourYellow[2]);
                    selectedCategory = code;
                    inputHeader("");
                }
            }
        };
        // Registering the button in radGroup lets defaultHelpPanel find and uncheck it later
        // through getCheckedRadioButton.
        radGroup.add(radioButton);
        return radioButton;
    }
}
