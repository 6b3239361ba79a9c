/*
 * Exercises the option widgets built by OptionWidget.getOptionsMap against the static Options
 * values. It covers loading a widget from its option, detecting and saving edits, inverted check
 * boxes, the display widget's combined setting and options that are read-only in game. It also
 * covers saving, reloading and version migration of option values. All the tests share the same
 * static widgets and option values, so each test sets the values it relies on before reading them.
 */
package com.torrodex.client.options.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.options.Options;
import com.torrodex.client.settings.Profile;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OptionWidgetTest {
   @BeforeAll
   static void build() {
      // Builds the widgets once; any later call reloads them from the options.
      OptionWidget.getOptionsMap();
   }

   /** Not through getOptionsMap, whose later calls drop the pending edits. */
   private static OptionWidget widget(String label) {
      // Each label carries the option name followed by ": ". get() throws if no widget has that
      // label.
      return OptionWidget.getAllOptions().stream().filter(w -> w.getLabel().getText().equals(label + ": ")).findFirst().get();
   }

   @Test
   void widgetsSaveAndForgetTheirChanges() {
      OptionWidget terrain = widget("Terrain resolution");
      JComboBox<?> combo = (JComboBox<?>) terrain.getComponent();
      Options.terrainDetail.set(2);
      // Reloads the combo from the option, which selects index 2.
      terrain.forgetChanges();
      combo.setSelectedIndex(0);
      assertTrue(terrain.hasChanges());
      OptionWidget.getOptionsMap(); // a second call drops pending edits
      assertEquals(2, combo.getSelectedIndex());
      combo.setSelectedIndex(1);
      terrain.saveChanges();
      assertEquals(1, Options.terrainDetail.value());
      assertFalse(terrain.hasChanges());

      // The label asks whether to show 'examine', the option says whether to hide it.
      OptionWidget examine = widget("Display 'examine' in menus");
      Options.hideMenuExamine.set(false);
      examine.forgetChanges();
      // With hideMenuExamine false the box is ticked, and saving it unticked stores true.
      assertTrue(((JCheckBox) examine.getComponent()).isSelected());
      ((JCheckBox) examine.getComponent()).setSelected(false);
      examine.saveChanges();
      assertTrue(Options.hideMenuExamine.value());

      OptionWidget display = widget("Display mode");
      Options.screenSettings.set(false, 1024, 768, 60, false, true);
      // Reloads every widget so that the display widgets start from 1024 x 768.
      OptionWidget.getOptionsMap();
      ((JComboBox<?>) display.getComponent()).setSelectedIndex(3);
      ((JComboBox<?>) widget("Resolution").getComponent()).setSelectedItem("Custom");
      DisplayOptionWidget screen = (DisplayOptionWidget) OptionWidget.getAllOptions().stream()
            .filter(w -> w instanceof DisplayOptionWidget).findFirst().get();
      ((JSpinner) screen.getCustomResolutionComponent().getComponent(0)).setValue(800);
      ((JSpinner) screen.getCustomResolutionComponent().getComponent(2)).setValue(600);
      assertTrue(screen.hasChanges());
      screen.saveChanges();
      assertEquals("false,800,600,60,true,false", Options.screenSettings.valueString());
   }

   @Test
   void longDescriptionsMarkTheirLabels() {
      OptionWidget lod = widget("LoD Distance");
      assertEquals(Color.DARK_GRAY, lod.getLabel().getForeground(), "LoD Distance has a long description");
      assertTrue(lod.getLabel().getToolTipText().endsWith("</body></html>"));
   }

   @Test
   void inGameOnlyDynamicOptionsChange() {
      OptionWidget terrain = widget("Terrain resolution");
      OptionWidget shift = widget("Default shift drag value");
      // Disables the widgets of options that cannot change in game; the shift drag option stays
      // enabled.
      OptionWidget.prepareOptionsForIngameChanges();
      assertFalse(terrain.getComponent().isEnabled(), "terrain_res is read-only");
      assertTrue(shift.getComponent().isEnabled(), "shift_drag_default is dynamic");

      Options.terrainDetail.set(2);
      ((JComboBox<?>) terrain.getComponent()).setSelectedIndex(0);
      // saveChangesIndirectly reports its refusal on System.out. Output is therefore captured, and
      // the old stream is restored in finally even if the call throws.
      PrintStream old = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out, true));
      try {
         terrain.saveChangesIndirectly();
      } finally {
         System.setOut(old);
      }
      assertTrue(out.toString().contains("terrain_res cannot be changed while playing."));
      // The refused edit leaves the option at 2.
      assertEquals(2, Options.terrainDetail.value());
   }

   @Test
   void optionsLoadSaveAndMigrate() {
      Options.fovHorizontal.set(95);
      Options.fovHorizontal.saveValue();
      // saveValue writes the option into the profile properties under its key.
      assertEquals("95", Profile.properties.getProperty("fov_horizontal"));
      Options.fovHorizontal.set(80);
      // Reloads the options from the properties, so the unsaved 80 gives way to 95.
      Options.touchAllOptions();
      assertEquals(95, Options.fovHorizontal.value());

      // Marks the settings as written at version 3 so that checkOptionsVersion migrates them.
      // Dynamic lights drop from 16 to 7, the EULA flag is cleared, FBO keeps its in-core state
      // and the version becomes 9.
      Options.settingsVersion.setString("3");
      Options.maxDynamicLights.set(16);
      Options.readEula.set(true);
      Options.useFBO.setInCore();
      Options.checkOptionsVersion();
      assertEquals(7, Options.maxDynamicLights.value());
      assertFalse(Options.readEula.value());
      assertTrue(Options.useFBO.inCore());
      assertEquals(9L, Options.settingsVersion.value());
      Options.maxDynamicLights.set(16);
      Options.checkOptionsVersion();
      assertEquals(16, Options.maxDynamicLights.value(), "version 9 is up to date");
   }
}
