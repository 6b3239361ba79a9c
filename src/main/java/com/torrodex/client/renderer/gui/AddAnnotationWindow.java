package com.torrodex.client.renderer.gui;

/**
 * The form that adds a world map annotation (name and icon) at a map position. Add sends it to the
 * server, which answers with the annotation to show.
 */
public final class AddAnnotationWindow extends WWindow implements ButtonListener, InputFieldListener {
   /** The icons an annotation may have, by icon id. */
   private static final String[] ICON_NAMES = {"Marker", "Home", "Water", "Cave", "Danger", "Resource"};
   private static final String[] TITLES = {"Add annotation", "Add village annotation", "Add alliance annotation"};

   private final WurmInputField nameField = new WurmInputField("Annotation name", this, 1, 40);
   private final RadioButtonGroup iconGroup = new RadioButtonGroup();
   private final WurmArrayPanel<FlexComponent> iconRow = new WurmArrayPanel<>("Annotation icons", WurmArrayPanel.DIR_HORIZONTAL);
   private final WurmRadioButton[] iconButtons = new WurmRadioButton[ICON_NAMES.length];
   private final WButton addButton = new WButton("Add", this);
   private final WButton cancelButton = new WButton("Cancel", this);
   private String serverName;
   private int xPosition;
   private int yPosition;
   private byte type;

   AddAnnotationWindow() {
      super("Add annotation window");
      setTitle(TITLES[0]);
      resizable = false;
      final WurmArrayPanel<FlexComponent> buttons = new WurmArrayPanel<>("Annotation buttons", WurmArrayPanel.DIR_HORIZONTAL);
      buttons.addComponent(addButton);
      buttons.addComponent(cancelButton);
      final WurmArrayPanel<FlexComponent> content = new WurmArrayPanel<>("Annotation content", WurmArrayPanel.DIR_VERTICAL);
      content.addComponent(new WurmLabel("Name:"));
      content.addComponent(nameField);
      content.addComponent(iconRow);
      content.addComponent(buttons);
      setComponent(content);
      setInitialSize(320, 110, true);
      // Enter keeps the name in the field for add to read.
      nameField.simpleInput = true;
   }

   /** Puts the icons offered by the form into it. */
   void load() {
      if (iconButtons[0] != null) {
         return;
      }
      for (int i = 0; i < ICON_NAMES.length; i++) {
         iconButtons[i] = new WurmRadioButton(ICON_NAMES[i] + " ", iconGroup);
         iconGroup.add(iconButtons[i]);
         iconRow.addComponent(iconButtons[i]);
      }
      iconButtons[0].checked = true;
   }

   /**
    * Sets where the annotation goes and empties the name.
    * @param type 0 private, 1 village, 2 alliance
    */
   void SetAnnotationProperies(String serverName, int x, int y, byte type) {
      this.serverName = serverName;
      this.xPosition = x;
      this.yPosition = y;
      this.type = type;
      setTitle(TITLES[type]);
      nameField.setText("");
   }

   /** Sends the annotation and closes the form; a blank name is not sent. */
   private void add() {
      final String name = nameField.getText().trim();
      if (name.isEmpty()) {
         return;
      }
      byte icon = 0;
      for (byte i = 0; i < iconButtons.length; i++) {
         if (iconButtons[i] != null && iconButtons[i].checked) {
            icon = i;
         }
      }
      hud.getWorld().getServerConnection().sendAddAnnotation(serverName, xPosition, yPosition, type, name, icon);
      closePressed();
   }

   @Override
   public void buttonPressed(WButton button) {
   }

   @Override
   public void buttonClicked(WButton button) {
      if (button == addButton) {
         add();
      } else {
         closePressed();
      }
   }

   @Override
   public void handleInput(String input) {
      add();
   }

   @Override
   public void handleInputChanged(WurmInputField field, String input) {
   }

   @Override
   public void handleEscape(WurmInputField field) {
      closePressed();
   }

   @Override
   void closePressed() {
      hud.removeDynamicComponent(this);
   }

   @Override
   boolean hasInputField() {
      return true;
   }

   @Override
   WurmInputField getInputField() {
      return nameField;
   }
}
