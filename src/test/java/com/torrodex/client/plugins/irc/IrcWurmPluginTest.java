/*
 * Connects IRC plugin instances to a local IRC server and checks what they do from the events each
 * one collects. The checks cover joining, channel messages, actions, nick changes, chatting in a
 * channel not joined, and the numbering of a nick that is already taken. Each check polls the
 * plugin's event list for a matching event rather than reading events in order. Every plugin made
 * through connect is disconnected after each test.
 */
package com.torrodex.client.plugins.irc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Against the IRC server on 127.0.0.1:6667 (ngircd, started by .ci/run).
 */
class IrcWurmPluginTest {
   private final List<IrcWurmPlugin> plugins = new ArrayList<>();

   @AfterEach
   void quit() {
      this.plugins.forEach(IrcWurmPlugin::disconnect);
   }

   private IrcWurmPlugin connect(String nick) {
      // The nick is used for both of the first two arguments, and the last argument is null.
      IrcWurmPlugin plugin = new IrcWurmPlugin(nick, nick, "127.0.0.1", 6667, null);
      this.plugins.add(plugin);
      plugin.connect();
      return plugin;
   }

   /** Waits (up to 20 s) for an event the test looks for, keeping the ones before it. */
   private static <T extends IrcEvent> T await(IrcWurmPlugin plugin, Class<T> type, Predicate<T> wanted) throws InterruptedException {
      // 200 passes of 100 ms make the 20 s limit, and each pass scans the whole event list from
      // the start.
      for (int i = 0; i < 200; i++) {
         for (IrcEvent event : plugin.getEvents()) {
            if (type.isInstance(event) && wanted.test(type.cast(event))) {
               return type.cast(event);
            }
         }
         Thread.sleep(100);
      }
      fail("no such " + type.getSimpleName());
      return null;
   }

   private static Predicate<IrcMessageEvent> line(String channel, String text) {
      // Calling text.equals rather than the reverse means an event with no text simply fails to
      // match.
      return e -> e.getChannel().equals(channel) && text.equals(e.getText());
   }

   @Test
   void joinsSaysReceivesAndRenames() throws InterruptedException {
      IrcWurmPlugin alice = connect("alice");
      IrcWurmPlugin bob = connect("bob");
      // Typed before the server accepted us: queued until then.
      alice.processUserInput(IrcWurmPlugin.STATUS_CHANNEL, "/join #torrodex");
      bob.processUserInput(IrcWurmPlugin.STATUS_CHANNEL, "/join #torrodex");
      // Alice sees bob join as a user-added event.
      await(alice, IrcUserEvent.class, e -> e.isAdded() && e.getUser().getNick().equals("bob"));
      await(bob, IrcMessageEvent.class, line("#torrodex", "*** You have joined #torrodex"));

      // Plain text goes to the channel and is echoed to the sender in the same "<nick> text" form
      // that bob receives.
      alice.processUserInput("#torrodex", "hello bob");
      await(alice, IrcMessageEvent.class, line("#torrodex", "<alice> hello bob"));
      await(bob, IrcMessageEvent.class, line("#torrodex", "<alice> hello bob"));

      // /me is sent as an action and shown as "* nick text".
      alice.processUserInput("#torrodex", "/me waves");
      await(bob, IrcMessageEvent.class, line("#torrodex", "* alice waves"));

      alice.processUserInput("#torrodex", "/nick alice2");
      await(bob, IrcMessageEvent.class, line("#torrodex", "*** alice is now known as alice2"));
      await(alice, IrcMessageEvent.class, line("#torrodex", "*** You are now known as alice2"));
      // The plugin's own nick follows the change.
      assertEquals("alice2", alice.getCurrentNick());

      // Bob never joined #elsewhere, so the refusal appears in the status channel.
      bob.processUserInput("#elsewhere", "anyone?");
      await(bob, IrcMessageEvent.class, line(IrcWurmPlugin.STATUS_CHANNEL, ">>> Can't chat here <<<"));
   }

   @Test
   void takenNickGetsANumberBeforeRegistration() throws InterruptedException {
      IrcWurmPlugin first = connect("carol");
      first.processUserInput(IrcWurmPlugin.STATUS_CHANNEL, "/join #torrodex2");
      await(first, IrcMessageEvent.class, line("#torrodex2", "*** You have joined #torrodex2"));
      // Uses the same nick while the first carol is still connected.
      IrcWurmPlugin second = connect("carol");
      second.processUserInput(IrcWurmPlugin.STATUS_CHANNEL, "/join #torrodex2");
      await(second, IrcMessageEvent.class, line("#torrodex2", "*** You have joined #torrodex2"));
      // The second plugin ends up with carol followed by one to three digits.
      assertEquals(true, second.getCurrentNick().matches("carol\\d{1,3}"), second.getCurrentNick());
   }
}
