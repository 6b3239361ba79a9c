/*
 * Starts the client through WurmMain with the Swing switch and a connect argument, checks the
 * server address it parsed, then waits for the login frame to appear. The test finds the form's
 * controls by walking the frame's component tree with find, and drives them on the event thread.
 * After each step it records the warning text or the Play button state in one bar-separated
 * string. The assertions run afterwards, on the test thread, against the pieces of that string.
 */
package com.torrodex.client.startup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrodex.client.launcherfx.WurmMain;
import com.torrodex.stubs.steam.SteamClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.jupiter.api.Test;

/** The Swing launcher as WurmMain's "-swing" switch starts it. */
class TabbedLoginFrameTest {
   /**
    * Searches depth-first through the whole tree below root, not just its direct children. A
    * matching component that is also a container is added and then searched, so results come in
    * tree order with each parent before its children.
    */
   private static <T extends Component> List<T> find(Container root, Class<T> type) {
      List<T> found = new ArrayList<>();
      for (Component c : root.getComponents()) {
         if (type.isInstance(c)) {
            found.add(type.cast(c));
         }
         if (c instanceof Container) {
            found.addAll(find((Container) c, type));
         }
      }
      return found;
   }

   @Test
   void connectsToTheServerGivenAndPlayNeedsNamePasswordAndEula() throws Exception {
      WurmMain.main(new String[] { "-swing", "+connect", "127.0.0.1:3725" });
      SteamClient.setLaunchArguments(new String[0]);
      // The game connects to the server from "+connect", as the launcher has no server list.
      assertEquals("127.0.0.1", WurmMain.getServerIp());
      assertEquals(3725, WurmMain.getServerPort());
      // Polls up to 200 times at 50 ms, about ten seconds, because the frame may not exist or be
      // showing yet when main returns. If it never shows, the lookups below fail.
      for (int i = 0; i < 200 && (TabbedLoginFrame.instance == null || !TabbedLoginFrame.instance.isShowing()); i++) {
         Thread.sleep(50);
      }
      TabbedLoginFrame frame = TabbedLoginFrame.instance;
      // The lambda runs on another thread and can only capture effectively final locals, so a
      // one-element array carries its result back.
      String[] state = new String[1];
      // Swing components are read and changed on the event dispatch thread. invokeAndWait blocks
      // until the lambda ends, so state[0] is filled before it is split below.
      EventQueue.invokeAndWait(() -> {
         JComboBox<?> name = find(frame.getContentPane(), JComboBox.class).stream().filter(JComboBox::isEditable).findFirst().get();
         JPasswordField password = find(frame.getContentPane(), JPasswordField.class).get(0);
         JCheckBox eula = find(frame.getContentPane(), JCheckBox.class).stream().filter(b -> b.getText().contains("agree")).findFirst().get();
         JButton play = find(frame.getContentPane(), JButton.class).stream().filter(b -> "Play".equals(b.getText())).findFirst().get();
         // The warning label is the first label with a red foreground; get() throws if there is
         // none.
         JLabel warning = find(frame.getContentPane(), JLabel.class).stream().filter(l -> l.getForeground().equals(java.awt.Color.RED))
               .findFirst().get();
         // Unticks the agreement box first, so that the Play state recorded below depends only on
         // this test's clicks.
         if (eula.isSelected()) {
            eula.doClick();
         }
         // The recorded pieces are, in order: the name warning, the password warning, the
         // agreement warning once both fields are valid, Play before agreeing, and Play after
         // agreeing.
         name.setSelectedItem("Al");
         password.setText("secret");
         state[0] = warning.getText();
         name.setSelectedItem("Alfred");
         password.setText("ab");
         state[0] += "|" + warning.getText();
         password.setText("secret");
         state[0] += "|" + warning.getText() + "|" + play.isEnabled();
         eula.doClick();
         state[0] += "|" + play.isEnabled();
         // Unticks the box again, leaving it as it was made above.
         eula.doClick();
      });
      // The bar is escaped because split takes a regular expression, in which a bare bar means
      // alternation.
      String[] parts = state[0].split("\\|");
      assertEquals("The name is too short", parts[0]);
      assertEquals("The password is too short", parts[1]);
      assertTrue(parts[2].startsWith("You must read and agree"));
      assertFalse(Boolean.parseBoolean(parts[3]));
      assertTrue(Boolean.parseBoolean(parts[4]));
   }
}
