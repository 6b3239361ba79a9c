package com.torrodex.client.options.keybinding;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * This is the graphical representation for a keybind.
 *
 */
public class KeybindItem implements ActionListener {

	/**
	 * This label gets the name of the item, which is shown before the selection box.
	 */
	private final JLabel name;

	/**
	 * The actual command that gets executed in the game, this is not shown to the player
	 */
	private final String command;

	/**
	 * This selection box shows the different keys you can press for the given command.
	 */
	private final JComboBox<KeybindButtons> selectionBox;
	
	/**
	 * This selection box shows the modifiers the user might need to press to execute the command.
	 */
	private final JComboBox<String> modifierSelectionBox;
	
	/**
	 * This label holds the "Modifiers" text label
	 */
	private final JLabel modifier;
	
	/**
	 * The error label, its text is shown in red.
	 */
	private final JLabel errorLabel;
	
	/**
	 * The modifer the item had before it was changed.
	 */
	private String oldModifier;
	
	/**
	 * The button the item had before it was changed.
	 */
	private String oldButton;
	
	/**
	 * The last saved modifier.
	 */
	private String lastSavedModifier;
	
	/**
	 * The last saved button.
	 */
	private String lastSavedButton;
	
	/**
	 * The category this keybind belongs to.
	 */
	private final PlayerKeybindCategory category;
	
	/**
	 * Flag saying if this item has been loaded.
	 */
	private boolean hasBeenLoaded;
	
	/**
	 * Flag that is true if this item has an actionlistener attached.
	 */
	private boolean hasAddedActionListener=false;
	
	/**
	 * Flag that is true if the item has an uncommited change.
	 */
	private boolean hasKeyBindChanged;
	
	/**
	 * Flag to avoid recursion.
	 */
	private boolean isAlreadyInAcionPerformed=false;
	/**
	 * The order matters: actionPerformed treats index 0 as the answer to change the binding.
	 */
	private final String[] options = {"Yes","No"};
    /**
     * The empty string means no modifier; as the first entry it is the initial selection of a new
     * box.
     */
    private final String[] modifierOptions = {"","shift","ctrl","alt","ctrl+alt", "ctrl+shift", "alt+shift", "ctrl+alt+shift"};

	/**
	 * Initializes the keybind item with the given values.
	 * @param name the name displayed
	 * @param command the command in the game that gets executed
	 * @param buttonList a list of all the buttons available for key bindings
	 * @param category the category this keybind belongs to
	 */
	public KeybindItem(String name, String command, List<KeybindButtons> buttonList, PlayerKeybindCategory category) {
		this.name = new JLabel(name+": ");
		this.command = command;
		this.selectionBox = new JComboBox<KeybindButtons>();
		this.modifier = new JLabel("  Modifiers: ");
		this.errorLabel = new JLabel("");
		errorLabel.setForeground(Color.RED);
		this.category = category;
		
		setHasBeenLoaded(false);
		this.oldModifier = "";
		this.oldButton = "";

		this.lastSavedModifier = "";
		this.lastSavedButton = "";

		// The first button added becomes the initial selection.
		for (KeybindButtons keyBindbutton : buttonList) {
			selectionBox.addItem(keyBindbutton);
		}

		this.modifierSelectionBox = new JComboBox<String>();

        for (int i = 0; i < modifierOptions.length; i++) {
        	modifierSelectionBox.addItem(modifierOptions[i]);
        }	
	}
	
	/**
	 * Adds this a listener if it hasn't already been added.
	 */
	public void addActionListener() {
		// Registering twice would make each selection change call actionPerformed twice.
		if (!hasAddedActionListener) {
			selectionBox.addActionListener(this);
			modifierSelectionBox.addActionListener(this);
			hasAddedActionListener = true;
		}
	} 
	
	/**
	 * Removes the action listener from this.
	 */
	public void removeActionListener() {
		selectionBox.removeActionListener(this);
		modifierSelectionBox.removeActionListener(this);
		// Clearing the flag lets addActionListener register the listeners again.
		hasAddedActionListener = false;
	}

	/**
	 * @return the name of this.
	 */
	public JLabel getName() {
		return name;
	}

	/**
	 * @return the selectionBox
	 */
	public JComboBox<KeybindButtons> getSelectionBox() {
		return selectionBox;
	}

	/**
	 * @return returns the modifier selection box.
	 */
	public JComboBox<String> getModifierSelectionBox() {
		return modifierSelectionBox;
	}
	
	/**
	 * 
	 * @return returns the modifier label.
	 */
	public JLabel getModifier() {
		return modifier;
	}
	
	/**
	 * @return the selected item string
	 */
	public String getSelectedItem() {
		// Expects the box to have a selection; with an empty button list this cast result is null.
		return ((KeybindButtons)selectionBox.getSelectedItem()).getCommandName();
	}
	
	/**
	 * Sets the selected button with the given item.
	 * It converts the given string to a keybindbutton and then set it.
	 * @param button to set.
	 */
	public void setButton(String button) {
		try {
			KeybindButtons keybind = KeybindProperties.getEnumFromString(button);
			selectionBox.setSelectedItem(keybind);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * @return the selected modifier item
	 */
	public String getModifierSelectedItem() {
		return (String)getModifierSelectionBox().getSelectedItem();
	}

	/**
	 * @param item the item to set in the selectionbox
	 */
	public void setModifierSelectionItem(String item) {
		getModifierSelectionBox().setSelectedItem(item);
	}
	
	/**
	 * @param hasAlt true if alt has been used
	 * @param hasCtrl true if ctrl has been used
	 * @param hasShift true if shift has been used.
	 */
	public void setModifierSelectionItem(boolean hasAlt, boolean hasCtrl, boolean hasShift) {
		// Parts are joined in the order ctrl, alt, shift so the result matches an entry in
		// modifierOptions, for example all three true gives "ctrl+alt+shift". A combo box that is
		// not editable ignores a string that is not in its list.
		String result = "";
		if (hasCtrl) {
			result +="ctrl";
		}
		if (hasAlt) {
			if (!result.isEmpty()) {
				result+="+";
			}
			result +="alt";
		}
		if (hasShift) {
			if (!result.isEmpty()) {
				result+="+";
			}
			result +="shift";
		}			
		getModifierSelectionBox().setSelectedItem(result);
	}
	/**
	 * Sets the items current settings to old values.
	 */
	public void setOldValues() {
		this.oldModifier = getModifierSelectedItem();
		this.oldButton = getSelectedItem();
	}

	/**
	 * Sets the last saved button values to be the currently selected values.
	 */
	public void setLastSavedValues() {
		this.lastSavedModifier = getModifierSelectedItem();
		this.lastSavedButton = getSelectedItem();
	}
	
	/**
	 * Returns the key binding as it would appear if written to a file.
	 * @return the bind line, or an empty string if nothing should be bound
	 */
	public String getBindingText() {
		if (getSelectedItem().isEmpty()) {
			return "";
		}
		// Any command containing "quit" is never written with F12.
		if (this.command.contains("quit")) {//quit command can't be bound to f12
			if ("F12".equals(getSelectedItem())) {
				return "";
			}
		}
		// For example the modifier "ctrl+alt", button "F1" and command "x" give "bind ctrl+alt+F1
		// x".
		String result = "bind ";
		if (!getModifierSelectedItem().isEmpty()) {
			result+=getModifierSelectedItem()+"+";
		}
		result+=(getSelectedItem()+" "+command);
		return result;
	}		
	
	/**
	 * @return the key has changed.
	 */
	public boolean hasChanged() {
		return hasKeyBindChanged;
	}
	
	/**
	 * Checks whether the keybind differs from the old values and updates the changed flag.
	 */
	public void calculateIfKeybindHasChanged(){
		String otherModifier = getModifierSelectedItem();

		if (!this.oldModifier.equals(otherModifier)){
			hasKeyBindChanged=true;
			return;
		}				

		// Objects.equals tolerates a null button name; the modifier check above relies on
		// oldModifier never being null.
		if (!Objects.equals(this.oldButton, getSelectedItem())){
			hasKeyBindChanged=true;
			return;
		}
		hasKeyBindChanged=false;
	}

	/**
	 * @param hasKeyBindChanged set the keybind to have changed or not.
	 */
	protected void setHasKeyBindChanged(boolean hasKeyBindChanged) {
		this.hasKeyBindChanged = hasKeyBindChanged;
	}

	/**
	 * @return true if the settings for this has been loaded.
	 */
	public boolean isHasBeenLoaded() {
		return hasBeenLoaded;
	}

	/**
	 * @param hasBeenLoaded if this keybind item has been loaded
	 */
	public void setHasBeenLoaded(boolean hasBeenLoaded) {
		this.hasBeenLoaded = hasBeenLoaded;
	}

	/**
	 * @return returns the command in game for this keybind item.
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * @return the last saved modifier
	 */
	public final String getLastSavedModifier() {
		return lastSavedModifier;
	}

	/**
	 * @return the last saved button
	 */
	public final String getLastSavedButton() {
		return lastSavedButton;
	}

	/**
	 * Reset the settings to the old settings.
	 */
	public void resetToOldValues() {
		// Unlike resetToLastSavedValues, this leaves the changed flag as it was.
		setModifierSelectionItem(this.oldModifier);
		setButton(this.oldButton);
	}

	/**
	 * Reset the settings to the last saved settings.
	 */
	public void resetToLastSavedValues() {
		setModifierSelectionItem(this.lastSavedModifier);
		setButton(this.lastSavedButton);
		// The restored values are the saved ones, so nothing counts as uncommitted.
		setHasKeyBindChanged(false);
	}

	
	/**
	 * Resets all keybindassets so they can loaded again
	 */
	public void reset() {
		setModifierSelectionItem("");
		setButton("");
		oldButton = "";
		oldModifier = "";
		
		lastSavedButton = "";
		lastSavedModifier = "";
		
		// The changed flag is left as it was.
		setHasBeenLoaded(false);	
	}

	/**
	 * @return the errorlabel belonging to this item.
	 */
	public JLabel getErrorLabel() {
		return errorLabel;
	}

	public void setErrorLabelText(String errorText) {
		errorLabel.setText(errorText);
		
	}

	public PlayerKeybindCategory getCategory() {
		return category;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Changing a combo selection below calls actionPerformed on this item again, so this flag
		// makes those nested calls return at once instead of re-running the conflict check.
		if (isAlreadyInAcionPerformed) {
			return;
		}
		isAlreadyInAcionPerformed=true;
		KeybindItem equalItem = KeybindProperties.getEqualKeys(this);
		if (equalItem != null) {
			int result = addChangeQuestionPopUp(equalItem);
			
			// Zero is the index of "Yes" in options; closing the dialog returns a negative value
			// and so takes the revert branch.
			if (result == 0) {//user wants to change, should clear the other one
				equalItem.setButton("");
				equalItem.getModifierSelectionBox().setSelectedItem("");
				// Taking the cleared state as the other item's old values leaves its changed flag
				// false after the next call.
				equalItem.setOldValues();
				equalItem.calculateIfKeybindHasChanged();
			} else { //user does not want to change, this should be set back to old values
				setButton(this.oldButton);
				setModifierSelectionItem(this.oldModifier);
			}
		}
		// This must run before setOldValues, because it compares the current selection with the
		// previous one; swapping the two calls would always yield false.
		calculateIfKeybindHasChanged();

		setOldValues();
		isAlreadyInAcionPerformed=false;
	}

	private int addChangeQuestionPopUp(KeybindItem equalItem) {
		String popUpDescription = "";
		popUpDescription+=getModifierSelectedItem().isEmpty() ? "" : getModifierSelectedItem()+"+";
		popUpDescription+= equalItem.getSelectedItem()+" is already bound to "+equalItem.getName().getText()+" do you want to change it anyway?";
		 int result = 
		            JOptionPane.showOptionDialog(
		            		 null,                             // the parent that the dialog blocks
		            		 new String[] { popUpDescription },                  // the dialog message array
		                 "Conflicting keybind",          // the title of the dialog window
		                 JOptionPane.DEFAULT_OPTION,     // option type
		                 JOptionPane.QUESTION_MESSAGE,   // message type
		                 null,                           // optional icon, use null to use the default icon
		                 options,                        // options string array, will be made into buttons
		                 options[0]                      // option that should be made into a default button
		             );
		return result;
	}
}
