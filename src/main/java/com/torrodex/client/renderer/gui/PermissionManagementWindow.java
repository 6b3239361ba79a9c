/*
 * Builds and runs a client window for editing who may do what with a single object. setup clears
 * earlier state, rebuilds the top panels and fills a tree list whose top-level container rows hold
 * one checkbox row per player or group. A checkbox tick, an edit in the name or owner field, or a
 * change of the manage checkbox sets the shared modified flag, which enables Apply and makes
 * Close, Back and the window's own close ask for confirmation through a ConfirmWindow. Add sends a
 * validated name to the server, and the reply arrives through manuallyAddReply under the Manually
 * Added row. Apply walks every container's children, merges the ticked columns per id and sends
 * them together with the new name, owner and manage flag, so setup must run before Add or Apply
 * can work.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.gui.text.TextFont;
import com.torrodex.shared.util.ColorDefinitions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The window is its own button and confirm listener; its handleInput does nothing, because each
 * input field has its own anonymous listener defined below.
 */
public final class PermissionManagementWindow extends WWindow implements InputFieldListener, ButtonListener, ConfirmListener {

	/**
	 * Not final because setup replaces it with a list sized to the server's columns; the
	 * constructor's empty list only exists so the first clear has something to clear.
	 */
	private WurmTreeList<PMTListItem> allowedList;
	
	private final WurmBorderPanel panel = new WurmBorderPanel("Permission Management window main panel");
	
	private final WurmArrayPanel<FlexComponent> panelTop = new WurmArrayPanel<FlexComponent>("Top Panel", 0, true);
	
	private final WurmBorderPanel borderPanelOwner = new WurmBorderPanel("Permission Management line 1");
	private final WurmArrayPanel<FlexComponent> panelOwner = new WurmArrayPanel<FlexComponent>(1);
	private final WurmTextPanel textName = new WurmTextPanel(false);
	/**
	 * Enter in the name field runs the Apply path through buttonPressed, and any edit marks the
	 * window modified.
	 */
	private final WurmInputField inputName = new WurmInputField("Permission Management window input name", new InputFieldListener() {
		@Override
		public void handleInput(String input) {
			buttonPressed(buttonApply);
		}
		@Override
		public void handleInputChanged(WurmInputField field, String input) {
			setModified(true);
		}
		@Override
		public void handleEscape(WurmInputField field) {
		}
	}, 1, 40);
	private final WurmTextPanel textOwner = new WurmTextPanel(false);
	private final WurmInputField inputOwner = new WurmInputField("Permission Management window input owner", new InputFieldListener() {
		@Override
		public void handleInput(String input) {
			buttonPressed(buttonApply);
		}
		@Override
		public void handleInputChanged(WurmInputField field, String input) {
			setModified(true);
		}
		@Override
		public void handleEscape(WurmInputField field) {
		}
	}, 1, 40);
	private final WurmArrayPanel<FlexComponent> panelClose = new WurmArrayPanel<FlexComponent>(1);
	/**
	 * Close and Back carry a confirm message and question, which buttonPressed shows only while
	 * there are outstanding changes.
	 */
	private final WButton buttonClose = new WButton("Close", this, "You have outstanding changes", "Are you sure you want to discard them?");
	private final WButton buttonBack = new WButton("Back", this, "You have outstanding changes", "Are you sure you want to discard them?");
	
	private final WurmTextPanel textWarning = new WurmTextPanel(false);
	/**
	 * Rebuilt by setWarningText on each call; makeTopPanel adds it only when hasWarning is set.
	 */
	private WurmDecorator optionalWarning = new WurmDecorator(textWarning);
	
	private final WurmArrayPanel<FlexComponent> panelAddPlayer = new WurmArrayPanel<FlexComponent>(1);
	final WButton buttonAdd = new WButton("Add", this);
	/**
	 * Enter here presses Add; edits do not mark the window modified, since a name only joins the
	 * list once the server replies.
	 */
	private final WurmInputField inputAdd = new WurmInputField("Permission Management window input add", new InputFieldListener() {
		@Override
		public void handleInput(String input) {
			buttonPressed(buttonAdd);
		}
		@Override
		public void handleInputChanged(WurmInputField field, String input) {			
		}
		@Override
		public void handleEscape(WurmInputField field) {
		}
	}, 1, 40);
	private final WurmTextPanel textAdd = new WurmTextPanel(false);
	
	private final WurmBorderPanel borderPanelApply = new WurmBorderPanel("Permission Management line 4");
	private final WurmArrayPanel<FlexComponent> panelManage = new WurmArrayPanel<FlexComponent>(1);
	private final WurmArrayPanel<FlexComponent> panelApply = new WurmArrayPanel<FlexComponent>(1);
	private final WCheckBox checkBoxManage = new WCheckBox("Settlement may manage ");
	final WButton buttonApply = new WButton("Apply Changes", this);
	
	private final float[] colourGreen = ColorDefinitions.COLOR_GREEN;
	private final float[] colourOrange = ColorDefinitions.COLOR_ORANGE;
	private final float[] colourCyan = ColorDefinitions.COLOR_CYAN;
	private final float[] colourYellow = ColorDefinitions.COLOR_YELLOW;
	private final float[] colourError = ColorDefinitions.COLOR_ERROR;
	
	/**
	 * Question id from setup, sent back with Back and Apply; applyChangeFail replaces it so the
	 * next Apply uses the new id.
	 */
	private int qId = 0;
	private boolean hasBackButton = false;
	private boolean isOwner = false;
	private String ownerName = "";
	private boolean canChangeOwner = false;
	private boolean showManage = false;
	private boolean hasWarning = false;
	/**
	 * Number of permission columns, taken from header1.length in setup; it sizes every row's
	 * checkbox arrays and the matrix that Apply sends.
	 */
	private int cols = 1;
	/**
	 * Container row for server replies to Add; setup sets it and clear resets it to null.
	 */
	private PMTListItem nodeManuallyAdded = null;
	/**
	 * Ticks left before the orange Add message falls back to the default hint; setAddText sets it
	 * to 120 and gameTick counts it down.
	 */
	private int errortimer = 0;
	private boolean modified = false;
	/**
	 * Manage state as received from setup; gameTick compares it with the checkbox to notice a
	 * change.
	 */
	private boolean isManaged = false;
	private String mayManageText = "";
	private String mayManageHover = "";
	private String origName = "";
	
	private ConfirmWindow confirmWindow = null;
	/**
	 * What the open confirmation is for: a WButton whose action runs on confirm, or this window,
	 * in which case confirm closes it.
	 */
	private WurmComponent confirming = null;
	
	/**
	 * Id that marks a row as a container; PMTListItem sets isContainer when its id equals this
	 * value.
	 */
	static long CONTAINER = -100;	
	
	/**
	 * Player names (Add and new owner) may hold only these letters, so containsIllegalCharacters
	 * rejects spaces, digits and punctuation.
	 */
	private static final String legalNameChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	/**
	 * Object names may also hold spaces, digits and the listed punctuation.
	 */
	private static final String legalDescriptionChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ'- 1234567890.,+/!()";
	
	//constructor
	public PermissionManagementWindow() {
		super("Permission Management window");
		setTitle("Manage Permissions");		
		
		// Size of each single-line row: one font line plus padding, and 16 narrower than the
		// window.
		int newHeight = fontSize + 10;
		int newWidth = width - 16;
		
		buttonBack.setHoverString("Go back to the list");
		
		// Placeholder name at construction; isOwner is still false, so it shows as a label until
		// setup rebuilds the panel.
		makeOwnerPanel("Example");
		borderPanelOwner.setComponent(panelOwner, 4);
		borderPanelOwner.setComponent(panelClose, 1);
		borderPanelOwner.setSize(newWidth, newHeight);
		
		// Prepared empty; it is not shown, because hasWarning is false until setup sees warning
		// text.
		setWarningText("");
		
		setAddText("");
		inputAdd.prompt = "";
		// Simple inputs keep their text on Enter, so Add and Apply read what was typed.
		inputAdd.simpleInput = true;
		inputName.simpleInput = true;
		inputOwner.simpleInput = true;
		panelAddPlayer.addComponents(new WurmPanel(4, 8, false), inputAdd, new WurmPanel(4, 8, false), buttonAdd, new WurmPanel(4, 8, false), textAdd);
		
		makeApplyPanel();
		
		borderPanelApply.setComponent(panelManage, 4);
		borderPanelApply.setComponent(panelApply, 1);
		borderPanelApply.setSize(newWidth, newHeight);
		
		int[] widths = new int[]{};
		String[] header1 = new String[]{};
		String[] header2 = new String[]{};
		String[] hover = new String[]{};
		allowedList = new WurmTreeList<PMTListItem>("Allowed Tree", widths, header1, header2, hover);
		
		panel.setComponent(panelTop, 0);
		panel.setComponent(allowedList, 4);
		
		setComponent(panel);
	}
	
	/**
	 * Owners get an editable name field filled with aName, and origName records that value;
	 * everyone else gets a read-only label plus a spacer. The owner-change field is appended only
	 * when canChangeOwner is set, with the current owner named in its label when known. The close
	 * row is rebuilt as well, with Back placed before Close when hasBackButton is set.
	 */
	private void makeOwnerPanel(String aName) {
		panelOwner.removeAllComponents();
		textName.removeAllLines();
		textOwner.removeAllLines();
		inputName.setText("");
		inputName.prompt = "";
		inputOwner.setText("");
		inputOwner.prompt = "";
		if(isOwner) {
			textName.addLine("Name ");
			panelOwner.addComponent(textName);
			inputName.setText(aName);
			panelOwner.addComponent(inputName);
			
			origName = aName;
			
		}else{
			textName.addLine("Name: " + aName);
			panelOwner.addComponent(textName);
			panelOwner.addComponent(new WurmPanel(16, 8, false));
		}
		if(canChangeOwner) {
			if(ownerName.length() > 0)
				textOwner.addLine("Change owner (" + ownerName + ") to ");
			else
				textOwner.addLine("Change owner to ");
			panelOwner.addComponents(new WurmPanel(8,8,false), textOwner, inputOwner);
		}
		panelOwner.performLayout();
		
		panelClose.removeAllComponents();
		if(hasBackButton)
			panelClose.addComponents(new WurmPanel(8, 8, false), buttonBack);
		panelClose.addComponents(new WurmPanel(8, 8, false), buttonClose, new WurmPanel(8, 8, false));
	}

	/**
	 * With showManage set, an enabled checkbox is shown directly; a disabled one is shown as one
	 * of two images, chosen by its checked state, next to a read-only label that carries the hover
	 * text. Apply is always added last.
	 */
	private void makeApplyPanel() {
		panelApply.removeAllComponents();
		panelManage.removeAllComponents();
		if(showManage) {
			if(checkBoxManage.enabled)
				panelManage.addComponents(checkBoxManage, new WurmPanel(8, 8, false));
			else {
				WurmTextPanel label = new WurmTextPanel(false);
				label.addLine(mayManageText);
				if(mayManageHover.length() > 0)
					label.setHoverString(mayManageHover);
				String img = "img.gui." + (checkBoxManage.checked ? "vsmall" : "xsmall");
				panelManage.addComponents(new WurmImage(img, ""), label, 
						new WurmPanel(8, 8, false));
			}
		}
		panelApply.addComponents(new WurmPanel(8, 8, false), buttonApply, new WurmPanel(8, 8, false));
	}

	/**
	 * Fills the window with the permissions of one object and shows it.
	 * 
	 * @param canGoBack Will have a 'back' button
	 * @param isOwner This player can edit the name of the object
	 * @param canChangeOwner This player can change the owner
	 * @param isManaged Whether the settlement may manage the object
	 * @param managedEnabled Whether the manage checkbox can be changed
	 * @param mayManageText Text label to show in the panel for this checkbox, or "" to hide it
	 * @param mayManageHover Hover text to show for this checkbox. or "" for no hover text
	 * @param warningText Show warning text if has length > 0
	 */
	public void setup(int qId, String objectType, String objectName, String ownerName, boolean canGoBack, 
			boolean isOwner, boolean canChangeOwner, boolean isManaged, boolean managedEnabled, String mayManageText, String mayManageHover, String warningText,
			String messageOnTick, String questionOnTick, String messageUnTick, String questionUnTick, String allowAlliesText, String allowCitizensText, 
			String allowKingdomText, String allowEveryoneText, String allowRolePermissionText, 
            String[] header1, String[] header2, String[] hover,  
			String[] trusted, long[] tIds, 
			String[] friends, long[] fIds, 
			String mySettlement, String[] citizens, long[] cIds, 
			String[] permitted, long[] pIds, boolean[][] allowed) {
		// Clearing first stops rows, input text and flags from an earlier object leaking in, and
		// it empties the old list before the list is replaced below.
		clear();
		this.qId = qId;
		setTitle(objectType + " - Manage Permissions");
		this.hasBackButton = canGoBack;
		this.ownerName = ownerName;
		this.isOwner = isOwner;
		this.canChangeOwner = canChangeOwner;
		// For example, an empty mayManageText hides the whole manage row, because makeApplyPanel
		// tests showManage.
		this.showManage = mayManageText.length() > 0;
		this.isManaged = isManaged;
		this.mayManageText = mayManageText;
		this.mayManageHover = mayManageHover;
		checkBoxManage.checked = isManaged;
		checkBoxManage.enabled = managedEnabled;
		checkBoxManage.setLabel(mayManageText + "  ");
		if(mayManageHover.length() > 0)
			checkBoxManage.setHoverString(mayManageHover);
		else
			checkBoxManage.setHoverString(null);
				
		// The tick and untick confirm texts go to the checkbox; closeConfirmWindow also closes the
		// checkbox's own confirmation.
		checkBoxManage.setConfirm(messageOnTick, questionOnTick, messageUnTick, questionUnTick);
		
		hasWarning = warningText.length() > 0;
		setWarningText(warningText);
		
		makeTopPanel(objectName);
		makeApplyPanel();
		
		// For example, three entries in header1 give three columns, and every row's checked and
		// has-checkbox arrays then have length 3; header2 must be at least as long as header1.
		cols = header1.length;
		int[] widths = new int[cols];
		allowedList = new WurmTreeList<PMTListItem>("Allowed Tree", widths, header1, header2, hover);		
		panel.setComponent(allowedList, 4);
		boolean[] normalCheckboxes = new boolean[cols];
		boolean[] groupCheckboxes = new boolean[cols];
		
		// These two arrays are shared by reference across every row built from them, so
		// hasCheckbox(param, value) on one row changes all rows that share the array.
		for(int i = 0; i < cols; ++i) {
			normalCheckboxes[i] = true;
			groupCheckboxes[i] = true;
			// A first column headed Manage over Item gets no checkbox on group rows, so groups
			// cannot be given that permission; header1 is matched ignoring case, header2 exactly.
			if(i == 0 && header1[0].equalsIgnoreCase("Manage") && header2[0].equals("Item")) { 
				groupCheckboxes[i] = false;
			}				
		}
		// tIds must run parallel to trusted; each child gets its own unchecked array, so its ticks
		// stay independent of every other row.
		if(trusted.length > 0) {	
			boolean[] unchecked = new boolean[cols];
			PMTListItem nodeTrusted = new PMTListItem("Trusted Friends", CONTAINER, normalCheckboxes, unchecked);
			allowedList.addTreeListItem(nodeTrusted, null);
			for(int i = 0; i < trusted.length; ++i) {
				boolean[] uncheckedChild = new boolean[cols];
				PMTListItem child = new PMTListItem(trusted[i], tIds[i], normalCheckboxes, uncheckedChild);
				allowedList.addTreeListItem(child, nodeTrusted);
			}	
		}
		if(friends.length > 0) {
			boolean[] unchecked = new boolean[cols];
			PMTListItem nodeFriends = new PMTListItem("Friends", CONTAINER, normalCheckboxes, unchecked);
			allowedList.addTreeListItem(nodeFriends, null);
			for(int i = 0; i < friends.length; ++i) {
				boolean[] uncheckedChild = new boolean[cols];
				PMTListItem child = new PMTListItem(friends[i], fIds[i], normalCheckboxes, uncheckedChild);
				allowedList.addTreeListItem(child, nodeFriends);
			}	
		}
		if(citizens.length > 0) {
			boolean[] unchecked = new boolean[cols];
			PMTListItem nodeCitizens = new PMTListItem(mySettlement, CONTAINER, normalCheckboxes, unchecked);
			allowedList.addTreeListItem(nodeCitizens, null);
			for(int i = 0; i < citizens.length; ++i) {
				boolean[] uncheckedChild = new boolean[cols];
				PMTListItem child = new PMTListItem(citizens[i], cIds[i], normalCheckboxes, uncheckedChild);
				allowedList.addTreeListItem(child, nodeCitizens);
			}	
		}

		//special ids: -20 allies, -30 citizens, -40 kingdom, -50 everyone, -60 role permission
		boolean foundAllies = false;
		boolean hasAllies = allowAlliesText.length() > 0;
		boolean foundCitizens = false;
		boolean hasCitizens = allowCitizensText.length() > 0;
		boolean foundKingdom = false;
		boolean hasKingdom = allowKingdomText.length() > 0;
		boolean foundEveryone = false;
		boolean hasEveryone = allowEveryoneText.length() > 0;
		boolean foundRolePermission = false;
		boolean hasRolePermission = allowRolePermissionText.length() > 0;
			
		
		// Marks permitted entries that are groups; their text is replaced in the caller's array
		// with the supplied label. A role-permission entry is relabelled but not marked, so it
		// keeps normal checkboxes, and an entry whose label is empty keeps both its name and
		// normal checkboxes.
		boolean[] isAGroup = new boolean[permitted.length];
		if(permitted.length > 0) {
			for(int i = 0; i < permitted.length; ++i) {
				if(pIds[i] == -20) {
					if(hasAllies) {
						foundAllies = true;  
						permitted[i] = allowAlliesText;
						isAGroup[i] = true;
					}
				}else if (pIds[i] == -30) {
					if(hasCitizens) {
						foundCitizens = true;  
						permitted[i] = allowCitizensText;
						isAGroup[i] = true;
					}
				}else if (pIds[i] == -40) {
					if(hasKingdom) {
						foundKingdom = true;  
						permitted[i] = allowKingdomText;
						isAGroup[i] = true;
					}
				}else if (pIds[i] == -50) {
					if(hasEveryone) {
						foundEveryone = true;  
						permitted[i] = allowEveryoneText;
						isAGroup[i] = true;
					}
				}else if (pIds[i] == -60) {
					if(hasRolePermission) {
						foundRolePermission = true;  
						permitted[i] = allowRolePermissionText;
					}
				}
			}			
		}		
		//"Available Groups"		
		if(!foundAllies && hasAllies || !foundCitizens && hasCitizens || !foundKingdom && hasKingdom || !foundEveryone && hasEveryone || !foundRolePermission && hasRolePermission) {
			boolean[] Gunchecked = new boolean[cols];
			PMTListItem nodeGroups = new PMTListItem("Available Groups", CONTAINER, groupCheckboxes, Gunchecked);
			WTreeListNode<PMTListItem> Gnode = allowedList.addTreeListItem(nodeGroups, null);
			Gnode.setOpen(true);
			if(!foundAllies && hasAllies) {
				boolean[] uncheckedChild = new boolean[cols];
				PMTListItem child = new PMTListItem(allowAlliesText, -20, groupCheckboxes, uncheckedChild);
				allowedList.addTreeListItem(child, nodeGroups);
			}			
			if(!foundRolePermission && hasRolePermission) {
				boolean[] uncheckedChild = new boolean[cols];
				// Unlike the other groups, role permission uses the normal checkbox set, so it may
				// also hold a Manage Item tick.
				PMTListItem child = new PMTListItem(allowRolePermissionText, -60, normalCheckboxes, uncheckedChild);
				allowedList.addTreeListItem(child, nodeGroups);
			}	
			if(!foundCitizens && hasCitizens) {
				boolean[] uncheckedChild = new boolean[cols];
				PMTListItem child = new PMTListItem(allowCitizensText, -30, groupCheckboxes, uncheckedChild);
				allowedList.addTreeListItem(child, nodeGroups);
			}	
			if(!foundKingdom && hasKingdom) {
				boolean[] uncheckedChild = new boolean[cols];
				PMTListItem child = new PMTListItem(allowKingdomText, -40, groupCheckboxes, uncheckedChild);
				allowedList.addTreeListItem(child, nodeGroups);
			}	
			if(!foundEveryone && hasEveryone) {
				boolean[] uncheckedChild = new boolean[cols];
				PMTListItem child = new PMTListItem(allowEveryoneText, -50, groupCheckboxes, uncheckedChild);
				allowedList.addTreeListItem(child, nodeGroups);
			}
		}			
		//"Manually Added"
		boolean[] MAunchecked = new boolean[cols];
		// Always created, even when empty, and kept in nodeManuallyAdded so manuallyAddReply has a
		// parent for its rows.
		nodeManuallyAdded = new PMTListItem("Manually Added", CONTAINER, normalCheckboxes, MAunchecked);
		WTreeListNode<PMTListItem> MAnode = allowedList.addTreeListItem(nodeManuallyAdded, null);
		MAnode.setOpen(true);
		//"Active Permissions"
		boolean[] unchecked = new boolean[cols];
		// Each active row uses allowed[i] directly as its checked state, so ticks write into the
		// caller's arrays; pIds and allowed must run parallel to permitted, and each allowed[i]
		// must cover cols.
		PMTListItem nodeAllowed = new PMTListItem("Active Permissions", CONTAINER, normalCheckboxes, unchecked);
		WTreeListNode<PMTListItem> node = allowedList.addTreeListItem(nodeAllowed, null);
		node.setOpen(true);
		
		if(permitted.length > 0) {
			for(int i = 0; i < permitted.length; ++i) {				
				if(isAGroup[i]) {
					PMTListItem child = new PMTListItem(permitted[i], pIds[i], groupCheckboxes, allowed[i]);
					allowedList.addTreeListItem(child, nodeAllowed);
				}else {
					PMTListItem child = new PMTListItem(permitted[i], pIds[i], normalCheckboxes, allowed[i]);
					allowedList.addTreeListItem(child, nodeAllowed);
				}					
			}	
		}
		
		// Shown only after every container and row exists.
		hud.showPermissionManagementWindow();
	}
	/**
	 * An id of -10 is the not-found reply; any other id adds a row with fresh arrays in which
	 * every column has a checkbox. The row does not mark the window modified until one of its
	 * boxes is ticked.
	 */
	public void manuallyAddReply(String playerName, long id) {
		if(id == -10) {
			showError("Could not find player '" + playerName + "'.");
		}else {
			boolean[] uncheckedChild = new boolean[cols];
			boolean[] normalCheckboxes = new boolean[cols];
			for(int i = 0; i < cols; ++i) {
				normalCheckboxes[i] = true;
			}
			PMTListItem child = new PMTListItem(playerName, id, normalCheckboxes, uncheckedChild);
			allowedList.addTreeListItem(child, nodeManuallyAdded);
		}
	}
	public void applyChangeFail(int qid, String errorMessage) {
		qId = qid;
		showError(errorMessage);
	}
	/**
	 * Shows the message both as an event text message and beside the Add field, where it stays for
	 * about 120 ticks.
	 */
	public void showError(String errorMessage) {
		hud.textMessage(":Event", 0.4f, 0.72f, 0.47f, errorMessage);
		setAddText(errorMessage);
	}
	
	/**
	 * Disables Apply through setModified(false) and resets the per-object flags; qId and
	 * hasBackButton are kept until setup overwrites them.
	 */
	private void clear() {
		setModified(false);	
		origName = "";
		inputName.setText("");
		inputOwner.setText("");
		inputAdd.setText("");
		buttonApply.setEnabled(false);
		isOwner = false;
		showManage = false;
		isManaged = false;
		canChangeOwner = false;
		ownerName = "";
		hasWarning = false;
		setAddText("");
		allowedList.clear();
		nodeManuallyAdded = null;
	}
	
	/**
	 * Non-empty text is shown in orange and starts the 120-tick timer; empty text restores the
	 * default hint shown after the Add button.
	 */
	private void setAddText(String newText) {
		textAdd.removeAllLines();
		if(newText.length() > 0) {
			textAdd.addLine(newText, colourOrange[0], colourOrange[1], colourOrange[2]);
			errortimer = 120;
		}else {
			textAdd.addLine("player to list.");
		}
	}
	
	/**
	 * A new decorator is built on each call, so makeTopPanel always adds the current warning.
	 */
	private void setWarningText(String newText) {
		textWarning.removeAllLines();
		textWarning.text = TextFont.getAchievementText();
		textWarning.addLine(newText, colourError[0], colourError[1], colourError[2]);
		optionalWarning = new WurmDecorator(textWarning);
		optionalWarning.align = 3;
		optionalWarning.performLayout();
	}
	
	/**
	 * Rows from top to bottom: spacer, name and close row, optional warning, add row, and the
	 * manage and apply row.
	 */
	private void makeTopPanel(String newName) {
		makeOwnerPanel(newName);
		panelTop.removeAllComponents();
		panelTop.addComponent(new WurmPanel(5, 5, false));
		panelTop.addComponent(borderPanelOwner);
		if(hasWarning)
			panelTop.addComponent(optionalWarning);		
		panelTop.addComponent(panelAddPlayer);
		panelTop.addComponent(borderPanelApply);
		panelTop.componentResized();
	}
	
	private boolean anyOutstandingChanges() {
		return modified;
	}

	/**
	 * The window's own close control asks for confirmation when there are changes, setting
	 * confirming to this window so that confirmed closes it.
	 */
	@Override
	protected void closePressed() {
		if(anyOutstandingChanges()) {
			closeConfirmWindow();
			confirmWindow = new ConfirmWindow(this, "You have outstanding changes", 
					"Are you sure you want to discard them?");
			confirming = this;

		}else {
			close();
		}
	}
	
	public void hide() {
		close();
	}
	
	/**
	 * Resets the state first, so a reopened window never shows stale changes, then drops any
	 * confirmations and hides the window through the hud.
	 */
	private void close() {
		clear();
		closeConfirmWindow();
		hud.hidePermissionManagementWindow();
	}
	
	private void closeConfirmWindow() {
		if (confirmWindow != null) {
			confirmWindow.close();
			confirmWindow = null;
			confirming = null;
		}
		checkBoxManage.closeConfirmWindow();
	}
	
	/**
	 * Apply's enabled state tracks the flag; for example, after clear Apply stays disabled until
	 * the next edit or tick.
	 */
	void setModified(boolean change) {
		buttonApply.setEnabled(change);
		modified = change;
	}
	
	@Override
	public void buttonClicked(WButton button) {
	}
	
	/**
	 * Runs the action that was deferred, either the stored button or closing the window, and then
	 * drops the confirmation.
	 */
	@Override
	public void confirmed() {
        if (confirming instanceof WButton) {
                WButton button = (WButton)confirming;
                processButtonPressed(button);
        }else if (confirming instanceof WWindow) {
        	close();
        }
        closeConfirmWindow();
	}
	
	@Override
	public void cancelled() {
		closeConfirmWindow();
	}
	
	@Override
	public void gameTick() {
		super.gameTick();
		if(errortimer > 0) {
			if(errortimer == 1)
				setAddText("");
			--errortimer;
		}
		if(!modified) {
			if(isManaged != checkBoxManage.checked) {
				setModified(true);
			}
		}
	}
	
	@Override
	public boolean hasInputField() {
		return true;
	}

	/**
	 * Reports the Add field as the window's input field.
	 */
	@Override
	public WurmInputField getInputField() {
		return inputAdd;
	}
	
	@Override
	public void handleInput(String input) {
		
	}

	@Override
	public void handleInputChanged(WurmInputField field, String input) {
		setModified(true);
	}

	@Override
	public void handleEscape(WurmInputField field) {
		
	}
	
	/**
	 * Any open confirmation is closed first, so only one is pending at a time; confirmation is
	 * asked for only when the button needs it and there are outstanding changes.
	 */
	@Override
	public void buttonPressed(WButton button) {
        closeConfirmWindow();
        if (button.needsConfirmation() && anyOutstandingChanges()) {
        	confirmWindow = new ConfirmWindow(this, button.getConfirmMessage(), button.getConfirmQuestion()); 
        	confirming = button;
        }else {
        	processButtonPressed(button);
        }
	}
	
	private void processButtonPressed(WButton button) {
		if(button.compareTo(buttonBack) == 0) {
			hud.getWorld().getServerConnection().sendPermissionsBack(qId);
			close();
        }else if(button.compareTo(buttonClose) == 0) {
			close();
        }else if(button.compareTo(buttonAdd) == 0) {
			// The name is normalised before the checks, for example "aLiCe" becomes "Alice".
			String playerToAdd = raiseFirstLetter(inputAdd.getText());
			boolean failed  = false;
			// The checks run in order: fewer than three characters, then an illegal character,
			// then a case-insensitive duplicate. The field is cleared even when a check fails.
			if(playerToAdd.length() < 3) {
				showError("Name too short '" + playerToAdd + "'.");
				failed  = true;
			}else if(containsIllegalCharacters(legalNameChars, playerToAdd)) {
				showError("Illegal name '" + playerToAdd + "'.");
				failed  = true;
			}else {
				//check if it is already listed.
				WTreeListNode<PMTListItem> rootNode = allowedList.getNode(null);
				// Only the Manually Added and Active Permissions containers are searched, matched
				// by their titles; break leaves only the inner loop.
				for(WTreeListNode<PMTListItem> containerNode : rootNode.children) {
					if(containerNode.item.getName().equalsIgnoreCase("Manually Added") || containerNode.item.getName().equalsIgnoreCase("Active Permissions")) {
						for(WTreeListNode<PMTListItem> playerNode : containerNode.children) {
							PMTListItem pi = playerNode.item;
							if(pi.getName().equalsIgnoreCase(playerToAdd)) {
								showError("Player '" + playerToAdd + "' is already in a Group.");
								failed  = true;
								break;
							}
						}
					}
				}				
			}
			if(!failed)
				hud.getWorld().getServerConnection().sendPermissionsAddedManually(playerToAdd);
			inputAdd.setText("");
			
			
		}else if(button.compareTo(buttonApply) == 0) {
			// An empty name or owner passes these checks, because it has no illegal character, and
			// raiseFirstLetter returns an empty string unchanged.
			String newName = inputName.getText();
			if(containsIllegalCharacters(legalDescriptionChars, newName)) {
				showError("Illegal new object name '" + newName + "'.");
				return;
			}
			String newOwner = raiseFirstLetter(inputOwner.getText());
			if(containsIllegalCharacters(legalNameChars, newOwner)) {
				showError("Illegal new owners name '" + newOwner + "'.");
				return;
			}
				
			// Ticks are merged by id across containers; for example, a player with column 0 ticked
			// under Trusted Friends and column 2 under Active Permissions ends up with {0, 2}.
			// Only the children of top-level rows are walked, so container rows send nothing,
			// while group rows contribute their negative ids.
			Map<Long, HashSet<Integer> > out = new HashMap<Long, HashSet<Integer> >();
			WTreeListNode<PMTListItem> rootNode = allowedList.getNode(null);
			for(WTreeListNode<PMTListItem> containerNode : rootNode.children) {
				for(WTreeListNode<PMTListItem> playerNode : containerNode.children) {
					PMTListItem pi = playerNode.item;
					int col = 0;
					for(boolean checked : pi.getChecked()) {
						if(checked) {
							Long id = pi.getId();
							if(out.containsKey(id)) {
								HashSet<Integer> ticked = out.get(id);
								ticked.add(col);
								out.put(id, ticked);
							}else {
								HashSet<Integer> ticked = new HashSet<Integer>();
								ticked.add(col);
								out.put(id, ticked);
							}
						}
						++col;
					}
				}
			}
			// Ids with no ticks are left out entirely; for example, two ticked ids give pids of
			// length 2 and a 2 by cols matrix, with rows in HashMap iteration order rather than
			// tree order.
			long[] pids = new long[out.size()];
			boolean[][] allowed = new boolean[out.size()][cols];
			int row = 0;
			for(Map.Entry<Long, HashSet<Integer> > entry : out.entrySet()) {
				pids[row] = entry.getKey();
				for(Integer i : entry.getValue()) {
					allowed[row][i] = true;
				}
				++row;
			}
			hud.getWorld().getServerConnection().sendPermissionsApplyChanges(qId, newName, newOwner, checkBoxManage.checked, pids, allowed);
		}
	}
	
	/**
	 * Lowercases the whole string and then uppercases its first character, so "bOB" becomes "Bob";
	 * an empty string is returned as is.
	 */
	public static final String raiseFirstLetter(String oldString) {
		if (oldString.length() == 0) {
            return oldString;
        }
        final String lOldString = oldString.toLowerCase();
        String firstLetter = lOldString.substring(0, 1).toUpperCase();
        String newString = firstLetter + lOldString.substring(1, lOldString.length());
        return newString;
	}
	
	/**
	 * Returns true at the first character that is missing from legalChars; an empty name returns
	 * false.
	 */
	public static final boolean containsIllegalCharacters(String legalChars, String name) {
		final char[] chars = name.toCharArray();
		for (final char lC : chars) {
			if (legalChars.indexOf(lC) < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One tree row: a container or a player or group with an id, holding its checked and
	 * has-checkbox arrays by reference rather than copying them.
	 */
	private final class PMTListItem extends TreeListItem {
	
		final String playerName;
		final long playerId;
		final boolean[] colChecked;	
		final boolean isContainer;
		final boolean[] hasCheckboxes;
	
		public PMTListItem(String pName, long pId, boolean[] checkboxes, boolean[] cChecked) {
			playerName = pName;
			playerId = pId;
			colChecked = cChecked;
			isContainer = pId == CONTAINER;
			hasCheckboxes = checkboxes;
		}
		
		@Override
		String getName() {
			return playerName;
		}
		
		/**
		 * No column shows text, so every parameter reads the same.
		 */
		@Override
		String getParameter(int param) {
			return "n/a";
		}
		
		@Override
		public boolean getChecked(int param) {
			return colChecked[param];
		}
		
		/**
		 * Each tick writes into the shared checked array and marks the window modified, which
		 * enables Apply.
		 */
		@Override
		public void setChecked(int param, boolean checked) {
			colChecked[param] = checked; 
			setModified(true);
		}
		
		public boolean[] getChecked() {
			return colChecked;
		}
		
		public long getId() {
			return playerId;
		}
		
		@Override
		boolean isContainer() {
			return isContainer;
		}
		
		@Override
		public boolean hasCheckbox(int param) {
			return hasCheckboxes[param];
		}
		@Override
		public void hasCheckbox(int param, boolean hasCheckBox) {
			hasCheckboxes[param] = hasCheckBox; 
		}
		
		/**
		 * Treats all rows as equal for every sort column.
		 */
		@Override
		int compareTo(TreeListItem item, int sortOn) {
			return 0;
		}
	}
}
