/*
 * Exercises the GUI components without drawing anything. It covers border and array panel layout,
 * window minimising and dragging, a sticky scroll panel, button click rules, and tree node
 * sorting, selection and reparenting. It also parses BML into a form that reports its values and
 * submits. screen() sets the static screen size and a HeadsUpDisplay on WurmComponent once, before
 * any component is built. Each test then builds its own components and checks geometry through the
 * public x, y, width and height fields.
 */
package com.torrodex.client.renderer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The GUI toolkit through its real components, without drawing: layout, windows, buttons, tree
 * nodes and BML forms.
 */
class GuiToolkitTest {
   @BeforeAll
   static void screen() {
      WurmComponent.SCREEN_WIDTH = 1024;
      WurmComponent.SCREEN_HEIGHT = 768;
      WurmComponent.hud = new HeadsUpDisplay(null, null);
   }

   @Test
   void borderAndArrayPanelsLayOutTheirChildren() {
      final WurmBorderPanel border = new WurmBorderPanel("border", 10, 20, 300, 200);
      final WurmPanel north = new WurmPanel(50, 30, true);
      final WurmPanel south = new WurmPanel(50, 40, true);
      final WurmPanel west = new WurmPanel(60, 10, true);
      final WurmPanel center = new WurmPanel(1, 1, true);
      border.setComponent(north, WurmBorderPanel.NORTH);
      border.setComponent(south, WurmBorderPanel.SOUTH);
      border.setComponent(west, WurmBorderPanel.WEST);
      border.setComponent(center, WurmBorderPanel.CENTER);
      // Border at (10, 20), size 300 by 200: north spans the full width at its own height of 30,
      // and south sits at 20 + 200 - 40 = 180. West and centre share the 200 - 30 - 40 = 130 rows
      // between them, and centre gets 300 - 60 = 240 columns starting at x 10 + 60 = 70.
      assertBounds(north, 10, 20, 300, 30);
      assertBounds(south, 10, 180, 300, 40);
      assertBounds(west, 10, 50, 60, 130);
      assertBounds(center, 70, 50, 240, 130);
      // Moving the container moves the children with it; hit tests find the deepest child.
      border.setPosition(110, 20);
      assertBounds(center, 170, 50, 240, 130);
      // (200, 100) lies inside the centre's 170 to 410 by 50 to 180, while (5, 5) lies outside the
      // whole border, so the hit test gives null.
      assertSame(center, border.getComponentAt(200, 100));
      assertNull(border.getComponentAt(5, 5));

      final WurmArrayPanel<FlexComponent> row = new WurmArrayPanel<>("row", WurmArrayPanel.DIR_HORIZONTAL);
      final WurmPanel a = new WurmPanel(20, 10, true);
      final WurmPanel b = new WurmPanel(30, 15, true);
      row.addComponent(a);
      row.addComponent(b);
      row.setPosition(100, 100);
      // The row is as wide as its children together, 20 + 30 = 50, and b begins where a ends.
      assertEquals(50, row.width);
      assertEquals(a.x + a.width, b.x);
   }

   @Test
   void windowMinimisesToItsBarAndRestores() {
      final ConfirmWindow window = new ConfirmWindow(new ConfirmListener() {
         @Override
         public void confirmed() {
         }

         @Override
         public void cancelled() {
         }
      }, "Message", "Question?");
      final int full = window.height;
      // A minimised window is 16 pixels high; toggling again restores the height it had before.
      window.toggleSize();
      assertEquals(16, window.height);
      window.toggleSize();
      assertEquals(full, window.height);
      // Dragging the title bar moves the window.
      final int x = window.x;
      final int y = window.y;
      // The point 5 pixels inside the window's top left corner hits the title bar component, which
      // receives the drag.
      final WurmComponent bar = window.getComponentAt(x + 5, y + 5);
      bar.leftPressed(x + 5, y + 5, 1);
      // The drag runs from press to release by (+10, +20), so the window moves by the same amount.
      bar.mouseDragged(x + 15, y + 25);
      bar.leftReleased(x + 15, y + 25);
      assertEquals(x + 10, window.x);
      assertEquals(y + 20, window.y);
   }

   @Test
   void stickyScrollPanelStillFollowsGrowingContentAfterAWheelUpWhileItFits() {
      // Like a chat tab: empty at first, pinned to the bottom as lines come in.
      final WurmPanel content = new WurmPanel(50, 0, true);
      final WurmScrollPanel panel = new WurmScrollPanel(content, false, true);
      // The panel is pinned to the bottom before the wheel-up, which comes while the empty content
      // still fits the view.
      panel.stickyBottom = true;
      panel.setLocation(0, 0, 100, 100);
      panel.mouseWheeled(50, 50, -1);
      // 300 px of content in the 100 px view: it scrolls down to the last 100.
      content.setSize(50, 300);
      // yo = 300 - 100 = 200, the offset that shows the last 100 pixels, so the earlier wheel-up
      // did not unpin the panel.
      assertEquals(200, panel.yo);
   }

   @Test
   void buttonReportsPressAndOnlyAReleaseOverItAsClick() {
      final List<String> calls = new ArrayList<>();
      final WButton button = new WButton("Ok", new ButtonListener() {
         @Override
         public void buttonPressed(WButton b) {
            calls.add("pressed");
         }

         @Override
         public void buttonClicked(WButton b) {
            calls.add("clicked");
         }
      }, "Sure?", null);
      button.setPosition(10, 10);
      // A press gives pressed and a release over the button gives clicked, but the second release
      // at (500, 500) is outside it and gives nothing.
      button.leftPressed(12, 12, 1);
      button.leftReleased(12, 12);
      button.leftPressed(12, 12, 1);
      button.leftReleased(500, 500);
      assertEquals(Arrays.asList("pressed", "clicked", "pressed"), calls);
      // The confirmation text passed to the constructor makes the button ask before acting.
      assertTrue(button.needsConfirmation());
      button.setEnabled(false);
      // A disabled button ignores the press, so the list stays at three calls.
      button.leftPressed(12, 12, 1);
      assertEquals(3, calls.size());
   }

   @Test
   void treeNodesSortOnAColumnAndSelectTheirChildren() {
      final WTreeListNode<Row> root = new WTreeListNode<>(null, null);
      for (String name : new String[] {"b", "c", "a"}) {
         // Each top node gets one child named with a trailing 1, so selection and depth can be
         // checked one level down.
         final WTreeListNode<Row> node = new WTreeListNode<>(root, new Row(name));
         root.children.add(node);
         node.children.add(new WTreeListNode<>(node, new Row(name + "1")));
      }
      // Row.compareTo ignores the column and compares names, so only the direction counts: 1 gives
      // abc and -1 gives cba.
      root.sortOn(-2, 1);
      assertEquals("abc", names(root));
      root.sortOn(-2, -1);
      assertEquals("cba", names(root));
      // The second flag decides whether grandchildren are selected as well as children.
      root.setChildrenSelected(true, false);
      assertTrue(root.children.get(0).isSelected());
      assertFalse(root.children.get(0).children.get(0).isSelected());
      root.setChildrenSelected(true, true);
      assertTrue(root.children.get(0).children.get(0).isSelected());
      // A node moved under another takes the depth that goes with its new place.
      final WTreeListNode<Row> moved = root.children.get(2);
      moved.reparent(root.children.get(0).children.get(0));
      assertEquals(3, moved.depth);
      assertEquals(4, moved.children.get(0).depth);
   }

   private static String names(WTreeListNode<Row> root) {
      // Concatenates the names of the root's direct children in their current order, for example
      // "abc".
      final StringBuilder sb = new StringBuilder();
      for (WTreeListNode<Row> node : root.children) {
         sb.append(node.item.getName());
      }
      return sb.toString();
   }

   /**
    * A minimal tree item: every column shows the name, and comparison uses the name alone.
    */
   private static final class Row extends TreeListItem {
      private final String name;

      Row(String name) {
         this.name = name;
      }

      @Override
      String getName() {
         return name;
      }

      @Override
      String getParameter(int col) {
         return name;
      }

      @Override
      int compareTo(TreeListItem other, int sortOn) {
         return name.compareTo(other.getName());
      }
   }

   @Test
   void bmlFormParsesIntoComponentsAndAnswersWithItsValues() {
      final HeadsUpDisplay.BmlParser parser = new HeadsUpDisplay.BmlParser();
      // The border holds five entries, four of them null, around a varray. Backslash-escaped
      // quotes sit inside the title text, and single quotes also delimit a value, as in
      // type='bold'.
      final Document document = parser.parseBMLString("border{null;null;varray{rescale=\"true\";"
            + "text{type='bold';text=\"Name your \\\"pet\\\"\"};input{id=\"name\";text=\"Rex\"};"
            + "passthrough{id=\"id\";text=\"42\"};checkbox{id=\"agree\";text=\"Agree\";selected=\"true\"};"
            + "harray{button{id=\"submit\";text=\"Send\"}}};null;null}");
      assertEquals("border", document.getDocumentElement().getTagName());
      final List<String> submitted = new ArrayList<>();
      final BmlWindowComponent window = new BmlWindowComponent("Pet", document, new BmlWindowListener() {
         @Override
         public void submit(BmlWindowComponent w, String buttonId) {
            submitted.add(buttonId);
         }

         @Override
         public void cancel(BmlWindowComponent w) {
            submitted.add("cancel");
         }
      });
      // The input gives its text, the passthrough its value and the selected checkbox the string
      // "true", each under its id.
      final Map<String, String> values = window.buildOutMap();
      assertEquals("Rex", values.get("name"));
      assertEquals("42", values.get("id"));
      assertEquals("true", values.get("agree"));
      assertTrue(window.hasInputField());
      // Enter in the input presses the default button, which submits the form.
      window.getInputField().keyTyped('\r');
      assertEquals(Arrays.asList("submit"), submitted);
      // Closing the window reports a cancel after the earlier submit.
      window.closePressed();
      assertEquals(Arrays.asList("submit", "cancel"), submitted);
      // The client's own forms are XML.
      assertEquals("varray", parser.parseString("<varray><text text='x'/></varray>").getDocumentElement().getTagName());
   }

   @Test
   void badBmlIsRefused() {
      final HeadsUpDisplay.BmlParser parser = new HeadsUpDisplay.BmlParser();
      // An unclosed string, an unclosed brace, an unquoted value and two top-level elements: each
      // must throw IllegalArgumentException, and any other exception fails the test.
      for (String bad : new String[] {"text{text=\"open", "varray{text{}", "text{text=x}", "a{} b{}"}) {
         try {
            parser.parseBMLString(bad);
            throw new AssertionError("accepted " + bad);
         } catch (IllegalArgumentException expected) {
            // refused
         }
      }
   }

   private static void assertBounds(WurmComponent c, int x, int y, int w, int h) {
      // Comparing the four values as one list shows the whole rectangle when the check fails.
      assertEquals(Arrays.asList(x, y, w, h), Arrays.asList(c.x, c.y, c.width, c.height));
   }
}
