/*
 * Connects to an IRC server through irclib and turns its callbacks into per-channel chat tabs. The
 * connection thread calls the listener methods below. They update IrcChannel user lists and topics
 * and append formatted chat, system or error lines, and getChannel creates any channel on first
 * use. UI input enters through processUserInput, which queues input until the server confirms
 * registration and then sends either a slash command or a plain message. Mode changes also push
 * IrcUserEvent pairs onto a locked list that the caller drains with getEvents. The channel map,
 * the event list, the pending-input list and the registered and ignoreJoin flags are shared
 * between the UI and connection threads.
 */
package com.torrodex.client.plugins.irc;

import com.torrodex.client.settings.ColorDefinitions;
import com.torrodex.shared.util.MulticolorLineSegment;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.schwering.irc.lib.IRCConnection;
import org.schwering.irc.lib.IRCEventListener;
import org.schwering.irc.lib.IRCModeParser;
import org.schwering.irc.lib.IRCUser;
import org.schwering.irc.lib.IRCUtil;

/**
 * Registers itself as the connection's only listener in the constructor, so every overridden
 * callback runs on the irclib connection thread, not on the caller's thread.
 */
public class IrcWurmPlugin implements IRCEventListener {

    /**
     * Key of a pseudo-channel for lines that belong to no particular channel, such as invites, the
     * ignorejoin toggle and notices whose target has no tab yet.
     */
    public static final String ACTIVE_CHANNEL = "::";
    /**
     * Key of the pseudo-channel that receives connection errors, mode changes on nicks, MOTD lines
     * and whois output.
     */
    public static final String STATUS_CHANNEL = ":Server";

    private final IRCConnection conn; 
    /**
     * A concurrent map because the connection thread and UI calls both add, read and remove
     * channels; keys are matched case-sensitively, exactly as the server or user spelled them.
     */
    private final Map<String, IrcChannel> channels = new ConcurrentHashMap<String, IrcChannel>();
    /**
     * Guarded by synchronizing on the list itself; only addEvent and getEvents touch it.
     */
    private final List<IrcEvent> events = new ArrayList<IrcEvent>();
    
    /**
     * Base nick for retries: when the server reports the nick in use before registration, a random
     * suffix is appended to this value, not to the current nick.
     */
    private final String desiredNick;
    
    /**
     * Set inside the toPerform lock by onRegistered and read under the same lock by
     * processUserInput, so queued input is replayed exactly once.
     */
    private boolean registered=false;
    
    /**
     * Flattened pairs, a channel name followed by its input line, so the size is always even and
     * onRegistered reads two entries per step.
     */
    private final List<String> toPerform = new ArrayList<String>();
    
    /**
     * Toggled by /ignorejoin; it hides join, part and quit lines only, and the user lists are
     * still updated.
     */
    private boolean ignoreJoin = false;
    
    public IrcWurmPlugin(final String nick, final String username, final String server, final int port, final String password) {
        desiredNick = nick;
        // The same port is passed as both ends of irclib's port range, so only that port is tried.
        conn = new IRCConnection(server, port, port, password, desiredNick, username, "torrodex");
        conn.addIRCEventListener(this);
        conn.setDaemon(true);
        conn.setColors(true);
        conn.setTimeout(0);
        conn.setEncoding("UTF-8");

        // Goes to the status channel, which getChannel creates here, so the status tab exists
        // before any server traffic.
        addSystemMessageInStatus("Connection scheduled for "+server+":"+port+"...");
    }

    public void connect() {
        final IRCConnection c = conn;
        // Runs the blocking connect on its own thread so the caller returns at once; an
        // IOException is reported through onError into the status channel.
        new Thread(new Runnable() {
            public void run(){
                try {
                    c.connect();
                } catch (IOException ioexc) {
                    onError("Failed to connect: "+ioexc.toString());
                    ioexc.printStackTrace();
                }
            }
        }, "IRC starter").start();
    }
    
    public String getCurrentNick() {
        return conn.getNick();
    }
    
    @Override
    public void onDisconnected() {
        addErrorMessage("Disconnected");
        // Empties every channel's user list but keeps the channels, so privMsg refuses to send to
        // any of them until they are joined again.
        for (Iterator<IrcChannel> it = channels.values().iterator(); it.hasNext();) {
            IrcChannel channel = it.next();
            channel.removeAll();
        }        
    }

    @Override
    public void onError(String error) {
        addErrorMessage("Error "+error);
    }

    @Override
    public void onError(int num, String error) {
        // 433 = ERR_NICKNAMEINUSE
        if (num == 433) {
            // Only before registration: each 433 picks a fresh nick from the original one, e.g.
            // desiredNick "Bob" becomes "Bob417" (suffix 0 to 999); after registration a failed
            // /nick only shows the error.
            if (!registered) {
                conn.doNick(desiredNick+new Random().nextInt(1000));
            }
        }
        addErrorMessage("Error "+num+" "+error);
    }

    @Override
    public void onInvite(String chan, IRCUser user, String passiveNick) {
        // isSelf compares case-insensitively against the nick the connection currently holds.
        if (isSelf(passiveNick)) {
            addSystemMessageInActive(user.getNick()+" has invited you to "+chan);
        } else {
            addSystemMessageInActive(user.getNick()+" has invited "+passiveNick+" to "+chan);
        }
    }

    @Override
    public void onJoin(String chan, IRCUser user) {
        // The server echoes our own JOIN, and that echo is what puts our nick into the channel's
        // user list and lets privMsg send there.
        if (isSelf(user)) {
            addSystemMessage(chan, "You have joined " +chan);
            getChannel(chan).addUser(conn.getNick());
        } else {
            // Only the announcement is suppressed by ignoreJoin; the user is still added below.
            if (!ignoreJoin) {
                addSystemMessage(chan, user.getNick()+" has joined "+chan);
            }
            getChannel(chan).addUser(user.getNick());
        }
    }

    @Override
    public void onKick(String chan, IRCUser user, String passiveNick, String msg) {
        // When we are the one kicked, the whole user list is cleared, which makes privMsg reject
        // further messages to this channel.
        if (isSelf(passiveNick)) {
            if (msg.length() > 0) {
                addSystemMessage(chan, "You were kicked by "+user.getNick()+" ("+msg+")");
            } else {
                addSystemMessage(chan, "You were was kicked by "+user.getNick());
            }
            getChannel(chan).removeAll();
        } else {
            getChannel(chan).removeUser(passiveNick);
            if (msg.length() > 0) {
                addSystemMessage(chan, passiveNick+" was kicked by "+user.getNick()+" ("+msg+")");
            } else {
                addSystemMessage(chan, passiveNick+" was kicked by "+user.getNick());
            }
        }
    }

    @Override
    public void onMode(String chan, IRCUser user, IRCModeParser modeParser) {
        // IRCModeParser indexes its entries from 1, hence i + 1; for "+o Bob" the count is 1, op
        // is '+', mode is 'o' and arg is "Bob".
        for (int i = 0, count = modeParser.getCount(); i < count; i++) {
            char op = modeParser.getOperatorAt(i + 1);
            char mode = modeParser.getModeAt(i + 1);
            String arg = modeParser.getArgAt(i + 1);
            // Only modes whose argument names a user already in this channel's list change that
            // user; argument-less modes only appear in the summary line.
            if (arg.length() > 0) {
                IrcUser user2 = getChannel(chan).getUser(arg);
                if (user2 != null) {
                    // remove old
                    addEvent(new IrcUserEvent(chan, user2, false));
                    
                    // The false event is queued before the change and the true event after it, so
                    // a consumer of getEvents sees the user both before and after the new mode.
                    if (op == '+') {
                        user2.addMode(mode);
                    } else {
                        user2.removeMode(mode);
                    }

                    // add new
                    addEvent(new IrcUserEvent(chan, user2, true));
                }
            }
        }
        // One summary line per MODE message, however many individual changes it held.
        addSystemMessage(chan, user.getNick()+" sets mode "+modeParser.getLine());
    }

    @Override
    public void onMode(IRCUser user, String passiveNick, String mode) {
        // User modes on a nick have no channel, so they go to the status tab.
        addSystemMessageInStatus(user.getNick()+" sets mode "+mode+" "+passiveNick);
    }

    @Override
    public void onNick(IRCUser user, String newNick) {
        // The rename is announced and applied in every channel whose list holds the old nick;
        // checking both names covers our own change whether getNick still returns the old nick or
        // already the new one.
        for (Iterator<IrcChannel> it = channels.values().iterator(); it.hasNext();) {
            IrcChannel channel = it.next();
            if (channel.containsUser(user.getNick())) {
                if (isSelf(user.getNick()) || isSelf(newNick)) {
                    addSystemMessage(channel, "You are now known as "+newNick);
                } else {
                    addSystemMessage(channel, user.getNick()+" is now known as "+newNick);
                }
                channel.rename(user.getNick(), newNick);
            }
        }
    }

    @Override
    public void onNotice(String target, IRCUser user, String msg) {
        // A leading 0x01 marks a CTCP message; notices go to parseCtcp with request false, so they
        // are never answered.
        if (msg.charAt(0) == 0x01) {
            parseCtcp(target, user, msg, false);
        }else {
            // A notice addressed to us is filed under the sender's nick, a channel notice under
            // the channel; addSoftChatMessage falls back to the active tab when no such tab
            // exists.
            if (isSelf(target)) {
                addSoftChatMessage(user.getNick(), "-"+user.getNick()+"- "+msg);
            } else {
                addSoftChatMessage(target, "-"+user.getNick()+"- "+msg);
            }
        }
    }

    @Override
    public void onPart(final String chan, IRCUser user, final String msg) {
        // Our own PART is ignored because leaving a channel goes through tabClosed, which already
        // drops the channel.
        if (isSelf(user)) {
            return;
        }

        getChannel(chan).removeUser(user.getNick());
        if (!ignoreJoin) {
            if (msg.length() > 0) {
                addSystemMessage(chan, user.getNick()+" has left "+chan+" ("+msg+")");
            } else {
                addSystemMessage(chan, user.getNick()+" has left "+chan);
            }
        }
    }

    @Override
    public void onPing(String ping) {
        // Answers the server's keepalive with the same token.
        conn.doPong(ping);
    }

    @Override
    public void onPrivmsg(String target, IRCUser user, String msg) {
        if (msg.charAt(0) == 0x01) {
            parseCtcp(target, user, msg, true);
        }else {
            // Private messages are filed under the sender's nick with alwaysOpen true so a tab
            // opens for them; channel messages don't force the tab open.
            if (isSelf(target)) {
                    addChatMessage(user.getNick(), "<"+user.getNick()+"> "+msg, true);
            } else {
                    addChatMessage(target, "<"+user.getNick()+"> "+msg, false);
            }
        }
    }

    private void parseCtcp(final String target, final IRCUser user, final String msg, final boolean request) {
        String msgparse = msg.substring(1);
        if (msgparse.charAt(msgparse.length()-1) == 0x01) {
            msgparse = msgparse.substring(0, msgparse.length()-1);
        }

        int t = msgparse.indexOf(' ');
        String cmd = "";
        String payload = "";
        if (t >= 0) {
            cmd = msgparse.substring(0, t);
            payload = msgparse.substring(t+1);
        } else {
            cmd = msgparse;
        }
        cmd = cmd.toUpperCase();

        if (cmd.equals("ACTION")) {
            if (isSelf(target)) {
                addChatMessage(user.getNick(), "* "+user.getNick()+" "+payload, false);
            } else {
                addChatMessage(target, "* "+user.getNick()+" "+payload, false);
            }
        } else if (request) {
            if (cmd.equals("VERSION")) {
                // Every reply is a NOTICE wrapped in 0x01 bytes and echoes the command name first.
                conn.doNotice(user.getNick(), (char)0x01+cmd+" Wurm Online "+""+" (using irclib) "+(char)0x01);
            } else if (cmd.equals("SOURCE")) {
                conn.doNotice(user.getNick(), (char)0x01+cmd+" http://www.game-client.example/"+(char)0x01);
            } else if (cmd.equals("CLIENTINFO")) {
                conn.doNotice(user.getNick(), (char)0x01+cmd+" CLIENTINFO SOURCE VERSION PING TIME"+(char)0x01);
            } else if (cmd.equals("PING")) {
                // PING returns the requester's payload unchanged so they can measure the round
                // trip.
                conn.doNotice(user.getNick(), (char)0x01+cmd+" "+payload+(char)0x01);
            } else if (cmd.equals("TIME")) {
                // SimpleDateFormat with no pattern uses the default locale's short date and time
                // format.
                conn.doNotice(user.getNick(), (char)0x01+cmd+" "+new SimpleDateFormat().format(new Date())+(char)0x01);
            }
        }
    }

    @Override
    public void onQuit(IRCUser user, String msg) {
        // A quit has no channel, so every channel whose list holds the nick gets the line and
        // loses the user.
        for (Iterator<IrcChannel> it = channels.values().iterator(); it.hasNext();) {
            IrcChannel channel = it.next();
            if (channel.containsUser(user.getNick())) {
                if (!ignoreJoin) {
                    if (msg.length() > 0) {
                        addSystemMessage(channel, user.getNick()+" has quit ("+msg+")");
                    } else {
                        addSystemMessage(channel, user.getNick()+" has quit");
                    }
                }
                channel.removeUser(user.getNick());
            }
        }
    }

    @Override
    public void onRegistered() {
        // Replays queued pairs in arrival order, e.g. ["#a", "/join #a", "#a", "hi"] runs two
        // inputs. processUserInput re-enters this same monitor; registered is already true, so
        // nothing is queued again.
        synchronized (toPerform) {
            registered = true;
            int i=0;
            while (i < toPerform.size()) {
                String channel = toPerform.get(i++);
                String input = toPerform.get(i++);
                processUserInput(channel, input);
            }
        }
    }

    @Override
    public void onReply(int num, String value, String msg) {
        switch (num) {
            case 332: { // RPL_TOPIC
                // RPL_TOPIC's value is "ourNick #channel", so the channel is token 1.
                String channel = value.split(" ")[1];
                String topic = msg;
                getChannel(channel).setTopic(topic);
                break;
            }
            case 353: { // RPL_NAMREPLY
                // RPL_NAMREPLY's value is "ourNick = #channel", so the channel is token 2; each
                // space-separated token of msg, prefix characters included, is passed as-is to the
                // IrcUser constructor.
                String channel = value.split(" ")[2];
                String[] users = msg.split(" ");
                for (int i=0; i<users.length; i++) {
                    String nick = users[i];
                    IrcUser user = new IrcUser(nick);
                    getChannel(channel).addUser(user);
                }
                break;
            }
            case 311: // RPL_WHOISUSER
            case 312: // RPL_WHOISSERVER
            case 313: // RPL_WHOISOPERATOR
            case 317: // RPL_WHOISIDLE
            case 318: // RPL_ENDOFWHOIS
            case 319: // RPL_WHOISCHANNELS
            case 307: { // RPL_WHOISREGNICK
                // All listed whois codes share one handler that prints into the status tab.
                handleWhoisResponse(num, value, msg);
                break;
            }
            case 372: { // RPL_MOTD
                addSystemMessageInStatus(msg);
                break;
            }
        }
    }
    
    @Override
    public void onTopic(final String chan, final IRCUser user, final String topic) {
        addSystemMessage(chan, user.getNick()+" has changed the topic to: "+topic);
        getChannel(chan).setTopic(topic);
    }

    @Override
    public void unknown(String prefix, String command, String target, String message) {
        // PONG answers to sendPing arrive here and are dropped; every other unhandled command is
        // shown in full as an error.
        if (command != null && command.equals("PONG")) {
            return;
        }
        addErrorMessage(prefix+" "+command+" "+target+" "+message);
    }

    /**
     * The whois is handled via the status server console for now.
     */
    private void handleWhoisResponse(int num, String value, String msg) {
        // Whois values start with our nick and then the queried nick; later tokens differ per
        // reply code.
        final String[] data = value.split(" ");
        /*
         * data[0] = YourNickname;
         * data[1] = Nickname
         */
        if (!isSelf(data[0])) {
            // Replies whose first token isn't our current nick only go to standard output.
            System.out.println("Info: Whois response "+num+" for other user.");
            return;
        }
        String nickname = data[1];
        switch (num) {
            case 307:
                addSystemMessageInStatus(String.format("%s %s", nickname, msg));
                break;
            case 311:
                /* 
                 * data[2] = Username
                 * data[3] = Hostname
                 * data[4] = *
                 */
                String username = data[2];
                String hostname = data[3];
                // Field 4 of RPL_WHOISUSER is printed verbatim between host and real name.
                String magic = data[4];
                String realname = msg;
                addSystemMessageInStatus(String.format("%s is %s@%s %s %s", nickname, username, hostname, magic, realname));
                break;
            case 319:
                addSystemMessageInStatus(String.format("%s on %s", nickname, msg));
                break;
            case 312:
                /*
                 * data[2] = ServerName
                 */
                String servername = data[2];
                String servercomment = msg;
                addSystemMessageInStatus(String.format("%s using %s %s", nickname, servername, servercomment));
                break;
            case 317:
                /*
                 * data[2] = idle seconds
                 * data[3] = SignOnTime
                 */
                String idleString = data[2];
                String logonString = data[3];
                // The sign-on token is Unix seconds, multiplied by 1000 to give the milliseconds
                // Date expects.
                long logon = Long.parseLong(logonString);
                addSystemMessageInStatus(String.format("%s has been idle %ssecs, signed on %s", nickname, idleString, new Date(logon*1000L)));
                break;
            case 318:
                addSystemMessageInStatus(String.format("%s %s", nickname, msg));
                break;
            // Code 313 is routed here by onReply but has no case, so it lands in this branch.
            default:
                addErrorMessage("Unknown whois reply "+num+" <"+value+"> ["+msg+"]");
        }
    }

    private boolean isSelf(IRCUser user) {
        return isSelf(user.getNick());
    }

    private boolean isSelf(String nick) {
        // Compares against the library's current nick, so it follows nick changes made through
        // /nick or the 433 retry.
        return nick.equalsIgnoreCase(conn.getNick());
    }

    /**
     * Uses the named tab only if it already exists, so notices never create new tabs; otherwise
     * the line goes to the active pseudo-channel.
     */
    private void addSoftChatMessage(String chan, String string) {
        if (channels.containsKey(chan)) {
            addChatMessage(chan, string, false);
        } else {
            addChatMessage(ACTIVE_CHANNEL, string, false);
        }
    }

    private void addChatMessage(String chan, String string, boolean alwaysOpen) {
        String parsedString = "";
        if (string.indexOf(0x03) != -1) {
            List<MulticolorLineSegment> segments = new ArrayList<MulticolorLineSegment>();

            byte currentColor = (byte)0;
            int curCharFrom = 0;
            for (int curChar = 0; curChar < string.length() - 2; ++curChar) {

                if (string.charAt(curChar) == 0x03) {
                    String num = string.charAt(curChar+1)+"";
                    int charTo = curChar;
                    // Characters 48 to 57 are ASCII '0' to '9', so a second digit extends the
                    // color number.
                    if (string.charAt(curChar + 2) >= 48 && string.charAt(curChar + 2) <= 57) {
                        num = num + string.charAt(curChar + 2);
                        curChar += 3;
                    }
                    else {
                        curChar += 2;
                    }

                    segments.add(new MulticolorLineSegment(string.substring(curCharFrom, charTo), currentColor));
                    curCharFrom = curChar;
                    try {
                        currentColor = (byte) Integer.parseInt(num);
                    }
                    catch (Exception ex) {
                        currentColor = 0;
                        curChar--;
                        curCharFrom--;
                    }
                }
            }
            segments.add(new MulticolorLineSegment(string.substring(curCharFrom), currentColor));
            getChannel(chan).addMessage(segments, true);
        } else {
            float[] fontColor = ColorDefinitions.getColor((byte) 0);
            getChannel(chan).addMessage(fontColor, string, true, alwaysOpen);
            parsedString = string;
        }
    }

    private void addSystemMessage(String chan, String string) {
        addSystemMessage(getChannel(chan), string);
    }

    private void addSystemMessage(IrcChannel channel, String string) {
        // System lines carry a "*** " prefix, are drawn in color 100 and never force the tab open.
        channel.addMessage(ColorDefinitions.getColor((byte) 100), "*** "+string, false, false);
    }

    private void addErrorMessage(String string) {
        // Errors without an explicit channel always go to the status tab.
        addErrorMessage(getChannel(STATUS_CHANNEL), string);
    }

    private void addErrorMessage(IrcChannel channel, String string) {
        channel.addMessage(ColorDefinitions.getColor((byte) 101), ">>> "+string+" <<<", false, false);
    }

    private void addSystemMessageInStatus(String string) {
        addSystemMessage(STATUS_CHANNEL, string);
    }
    private void addSystemMessageInActive(String string) {
        addSystemMessage(ACTIVE_CHANNEL, string);
    }

    private IrcChannel getChannel(String channelName) {
        // Creates the channel on first lookup, so this never returns null and any name passed to a
        // message helper becomes a tab entry.
        return channels.computeIfAbsent(channelName, name -> new IrcChannel(this, name));
    }
    
    /**
     * Transfers current Irc events to caller for processing.
     * @return list of events
     */
    public List<IrcEvent> getEvents() {
        // Copying and clearing under one lock means an event added concurrently lands in this
        // batch or the next, never in both or neither.
        List<IrcEvent> eventsCopy;
        synchronized (events) {
            eventsCopy = new ArrayList<IrcEvent>(events);
            events.clear();
        }
        
        return eventsCopy;
    }
    
    /**
     * Use this rather than sync. the list directly, events copy will be
     * cleared at getEvents call.
     */
    public void addEvent(IrcEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }

    public void processUserInput(final String channel, final String input) {
        // Before registration, input is stored as a channel/input pair for onRegistered to replay;
        // the lock is released before any network work.
        synchronized (toPerform) {
            if (!registered) {
                toPerform.add(channel);
                toPerform.add(input);
                return;
            }
        }

        if (!conn.isConnected()) {
            // getChannel creates the channel if needed, so the disconnect error shows in the tab
            // the input came from.
            if (getChannel(channel) != null) {
                addErrorMessage(getChannel(channel),"Disconnected");
            } else {
                addErrorMessage("Disconnected");
            }
            return;
        }

        // Commands are split on single spaces: "/msg Bob hi there" gives command "msg", target
        // "Bob" and text "hi there"; repeated spaces give empty tokens that join keeps.
        if (input.charAt(0) =='/') {
            String[] params = input.split(" ");
            String command = params[0].substring(1).toLowerCase();
            // Any exception while running a command is reported in the status tab as a parse error
            // instead of reaching the UI.
            try {
                if (command.equals("away")) {
                    if (params.length < 2) {
                        conn.doAway();
                    } else {
                        conn.doAway(join(params, 1));
                    }
                } else if (command.equals("ignorejoin")) {
                    processInputIgnoreJoin();
                } else if (command.equals("join")) {
                    if (params.length < 2) {
                            addErrorMessage("Usage: /join #channel [key]");
                    } else if (params.length == 2) {
                            conn.doJoin(params[1]);
                    } else {
                            conn.doJoin(params[1], params[2]);
                    }
                } else if (command.equals("kick")) {
                    if (params.length < 2) {
                            addErrorMessage("Usage: /kick nickname [reason...]");
                    } else if (params.length == 2) {
                            conn.doKick(channel, params[1]);
                    } else {
                            conn.doKick(channel, params[1], join(params, 2));
                    }
                } else if (command.equals("me")) {
                    if (params.length < 2) {
                            addErrorMessage("Usage: /me message...");
                    } else {
                            String message = join(params, 1);
                            // The ACTION is echoed locally because the server doesn't send our own
                            // messages back.
                            conn.doPrivmsg(channel, (char)0x01+"ACTION "+message+(char)0x01);
                            addChatMessage(channel, "* "+conn.getNick()+" "+message, false);
                    }
                } else if (command.equals("msg") || command.equals("tell")) {
                    if (params.length < 3) {
                            addErrorMessage("Usage: /msg target message...");
                    } else {
                            privMsg(params[1], join(params, 2));
                    }
                } else if (command.equals("nick")) {
                    if (params.length < 2) {
                            addErrorMessage("Usage: /nick newnick");
                    } else {
                            conn.doNick(params[1]);
                    }
                } else if (command.equals("notice")) {
                    if (params.length < 3) {
                            addErrorMessage("Usage: /notice target message...");
                    } else {
                            notice(params[1], join(params, 2));
                    }
                } else if (command.equals("raw")) {
                    if (params.length < 2) {
                            addErrorMessage("Usage: /raw command...");
                    } else {
                            // The rest of the line is sent to the server unchanged.
                            conn.send(join(params, 1));
                    }
                } else if (command.equals("say")) {
                    if (params.length < 2) {
                            addErrorMessage("Usage: /say message...");
                    } else {
                            privMsg(channel, join(params, 1));
                    }
                } else if (command.equals("tell")) {
                        addErrorMessage("Use /msg instead of /tell on IRC");
                } else if (command.equals("whois")) {
                    if (params.length < 2) {
                            addErrorMessage("Usage: /whois nickname");
                    } else {
                            conn.doWhois(params[1]);
                    }
                } else if (command.equals("whowas")) {
                    if (params.length < 2) {
                            addErrorMessage("Usage: /whowas nickname");
                    } else {
                            conn.doWhowas(params[1]);
                    }
                } else {
                    addErrorMessage("Unknown command <"+command+">");
                }
            } catch (Exception e) {
                addErrorMessage("Parse error ("+e.toString()+")");
                e.printStackTrace();
            }
        } else {
            privMsg(channel, input);
        }
    }

    /**
     * Rebuilds the text from fromIndex with single spaces, e.g. (["/msg","Bob","hi","there"], 2)
     * gives "hi there"; every caller first checks that params holds at least fromIndex + 1 tokens.
     */
    private String join(String[] params, int fromIndex) {
        String first = params[fromIndex];
        if (fromIndex + 1 == params.length) {
            return first;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(first);

        for (int i = fromIndex + 1; i < params.length; i++) {
            sb.append(' ');
            sb.append(params[i]);
        }

        return sb.toString();
    }

    private void processInputIgnoreJoin() {
        // Flips the flag and confirms the new state in the active pseudo-channel.
        ignoreJoin = !ignoreJoin;
        if (ignoreJoin) {
            addSystemMessageInActive("Hiding join/part/quit messages");
        } else {
            addSystemMessageInActive("Showing join/part/quit messages");
        }
    }

    private void privMsg(final String channel, final String input) {
        // A channel target needs a non-empty user list, filled by our join echo and NAMES replies,
        // so sending fails before joining and after a kick or disconnect; nick targets always
        // pass. The local echo comes before sending and opens the tab.
        if (IRCUtil.isChan(channel) && getChannel(channel).users.size() <= 0) {
            addErrorMessage("Can't chat here");
        } else {
                addChatMessage(channel, "<"+conn.getNick()+"> "+input, true);
                conn.doPrivmsg(channel, input);
        }
    }

    private void notice(final String channel, final String input) {
        if (IRCUtil.isChan(channel) && getChannel(channel).users.size() <= 0) {
            addErrorMessage("Can't chat here");
        } else {
                // Same channel check as privMsg, but the local echo doesn't force the tab open.
                addChatMessage(channel, "-"+conn.getNick()+"- "+input, false);
                conn.doNotice(channel, input);
        }
    }

    public void tabClosed(String name) {
        // Only real channel names get a PART; closing a private or pseudo-channel tab just drops
        // it locally.
        if (IRCUtil.isChan(name)) {
            conn.doPart(name);
        }
        // getChannel creates a missing channel, so closing an unknown name still ends with it
        // absent from the map.
        getChannel(name).removeAll();
        channels.remove(name);
    }
    
    public void disconnect() {
        try {
            // Failures to quit are printed only; no callback or state change follows here.
            conn.doQuit();
        } catch (Exception e) {
            System.out.println("Unable to disconnect");
        }
    }

    public void sendPing() {
        // The server's PONG reply is swallowed by unknown(), so this keepalive never shows in any
        // tab.
        if (conn.isConnected()) {
            conn.send("PING keepalive");
        }
    }

}
