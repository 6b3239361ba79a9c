/*
 * Builds and runs the launcher window shown before the game. It has a card-layout view area
 * switched by toggle buttons, a server status panel refreshed by a Swing timer, and a login panel.
 * startThread creates the frame on the event thread and replaces the previous window; the
 * constructor starts the pack update. The update view reports back through setPacksReady, and
 * every login-field change calls checkEnabled, which enables Play only when checkEnabledReason
 * finds nothing wrong. Play runs prepareGameStart, which saves the profile, hands the credentials
 * to WurmClientBase, verifies packs, disposes this frame and launches the client.
 */
package com.torrodex.client.startup;

import com.torrodex.client.ClientProperties;
import com.torrodex.client.LwjglClient;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.launcherfx.WurmMain;
import com.torrodex.client.launcherfx.WurmStage;
import com.torrodex.client.options.Options;
import com.torrodex.client.resources.Resources;
import com.torrodex.client.settings.GlobalData;
import com.torrodex.client.settings.Profile;
import com.torrodex.client.util.Computer;
import com.torrodex.client.util.WurmStats;
import com.torrodex.client.util.WurmXMLStats;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.html.HTMLDocument;

/**
 * The frame passes itself as the callback to OptionsView and UpdateView, which is how pack
 * readiness and option changes reach it.
 */
public final class TabbedLoginFrame extends JFrame implements LoginFramesCallback, Options.OptionsCheckCallback
{
	// View button names
	private static final String TAB_WELCOME = "Welcome";
	/**
	 * Each name is used three ways: as the toggle button label, as its action command, and as the
	 * CardLayout key of its view. TabListener relies on this to find the card, so a renamed
	 * constant stays consistent everywhere.
	 */
	private static final String TAB_NEWS = "News";
	private static final String TAB_PACKS = "Pack updates";
	private static final String TAB_SETTINGS = "Settings";
	private static final String TAB_EULA = "EULA";
	private static final String TAB_CREDITS = "Credits";

	/**
	 * Assigned by startThread on the event thread; it holds the most recently created login frame.
	 */
	public static TabbedLoginFrame instance;
	/**
	 * A single listener object handles window, hyperlink, combo/button and password-document
	 * events for the whole frame.
	 */
	private final LoginFrameListener listener = new LoginFrameListener();
	private final TabListener tabListener = new TabListener();
	private final MoveListener moveListener = new MoveListener();

	/**
	 * Set at the start of the first prepareGameStart call and never cleared, so later calls return
	 * at once.
	 */
	private boolean gameStarted = false;
	/**
	 * Null until setPacksReady is called. While it is null, Play stays disabled and the warning
	 * label shows download progress.
	 */
	private List<String> checkedPackNames = null;
	/**
	 * Chooses both the default tab (Welcome vs News) and which welcome page is loaded.
	 */
	private boolean firstTimeLaunch = false;

	/**
	 * Editable, so a typed name that is not in the list leaves the selected index at -1.
	 * prepareGameStart treats that as a new player.
	 */
	private javax.swing.JComboBox<String> nameField;
	private JTextField passwordField;
	private JCheckBox rememberPassword;
	private JCheckBox eulaAccepted;

	private JComponent viewPanel;

	private UpdateView updatePanel;
	private OptionsView settingsPanel;

	private JButton quitButton;
	private JButton playButton;

	private JLabel disabledWarningLabel;

	/**
	 * A Swing timer, so its action runs on the event thread every statusUpdateInterval
	 * milliseconds (30000 ms = 30 s).
	 */
	private javax.swing.Timer statusUpdateTimer;
	private JComponent statusPanel;
	private JEditorPane wurmStatus;
	private JTable serverStatus;
	private final int statusUpdateInterval = 30000;
	/**
	 * DefaultTableModel takes the table's column count from these three names.
	 */
	private final String[] statusColNames = new String[] { "Server", "Status", "Players" };

	/**
	 * Fetched once and shared by the login fields, the settings view and the final launch.
	 */
	private final Profile profile = Profile.getProfile();

	/**
	 * Order matters here. populateContentPane creates updatePanel, which must exist before
	 * startUpdate is called. setUndecorated must come before pack, because pack makes the frame
	 * displayable and Swing rejects setUndecorated after that.
	 */
	private TabbedLoginFrame(boolean undecorated, boolean firstTime)
	{
		// Test builds append the commit hash to the window title.
		super("Wurm Startup " + (ClientProperties.isTest() ? "(" + ClientProperties.getCommitSha() + ")" : ""));
		this.firstTimeLaunch = firstTime;

		// Closing is routed through LoginFrameListener.windowClosing, which calls performExit
		// instead of just hiding the window.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(listener);
		// Lets the window be dragged by its own surface, which matters when it has no title bar.
		addMouseListener(moveListener);
		addMouseMotionListener(moveListener);

		// Add icons for all sizes used.
		String[] iconNames = WurmStage.getIconNames();
		// One icon image is loaded per size name, so the platform can pick the best fit for the
		// taskbar or title bar.
		List<BufferedImage> icons = new ArrayList<>();
		for (String iconName : iconNames)
		{
			icons.add(Computer.loadIcon(iconName));
		}
		setIconImages(icons);

		populateContentPane(getContentPane());

		setUndecorated(undecorated);

		pack();
		// Passing null centres the packed window on the screen.
		setLocationRelativeTo(null);
		updatePanel.startUpdate(false);
	}
	
	/**
	 * Bounds apply to the trimmed password and are inclusive: lengths 3 to 40 pass.
	 */
	private static final int MIN_PASSWORD_LENGTH = 3;
	private static final int MAX_PASSWORD_LENGTH = 40;


	/**
	 * The view panel spans every row, because gridheight 0 equals REMAINDER. The tabs panel gets
	 * weighty 0, so extra height goes to the views and the login area instead.
	 */
	private void populateContentPane(Container contentPane)
	{
		contentPane.setLayout(new GridBagLayout());
		GridBagConstraints cViews = new GridBagConstraints();
		cViews.fill = GridBagConstraints.BOTH;
		cViews.gridwidth = GridBagConstraints.RELATIVE;
		cViews.gridheight = 0;
		cViews.weightx = 1.0;
		cViews.weighty = 1.0;
		GridBagConstraints cTabs = new GridBagConstraints();
		cTabs.fill = GridBagConstraints.HORIZONTAL;
		cTabs.weightx = 1.0;
		cTabs.weighty = 0.0;
		GridBagConstraints cLogin = new GridBagConstraints();
		cLogin.fill = GridBagConstraints.BOTH;
		cLogin.weightx = 1.0;
		cLogin.weighty = 1.0;

		// Create views.
		viewPanel = buildViewsPanel();

		// Create tabs
		JComponent tabsPanel = buildTabsPanel();

		// Create the status pane.
		statusPanel = buildStatusPanel();

		// refresh() reports whether new data arrived; the table and text are rebuilt only then.
		ActionListener statusUpdate = e -> {
			if (WurmStats.getInstance().refresh())
			{
				updateStatusPanel();
			}
		};
		statusUpdateTimer = new javax.swing.Timer(statusUpdateInterval, statusUpdate);
		statusUpdateTimer.start();

		// Create the login area.
		JComponent loginPanel = buildLoginPanel();

		// Add the status pane to the tabs area.
		tabsPanel.add(statusPanel);

		// These preferred sizes are what pack() uses to size the window initially.
		viewPanel.setPreferredSize(new Dimension(640, 630));
		tabsPanel.setPreferredSize(new Dimension(200, 440));
		loginPanel.setPreferredSize(new Dimension(200, 160));

		EmptyBorder border = new EmptyBorder(10, 10, 10, 10);
		viewPanel.setBorder(border);
		tabsPanel.setBorder(border);
		loginPanel.setBorder(border);

		// Add panels to main screen.
		contentPane.add(viewPanel, cViews);
		contentPane.add(tabsPanel, cTabs);
		contentPane.add(loginPanel, cLogin);
	}

	/**
	 * CardLayout shows the first card added (Welcome) until showView picks another.
	 */
	private JComponent buildViewsPanel()
	{
		// Create main container for views and switching.
		JPanel pane = new JPanel();
		pane.setLayout(new CardLayout());

		settingsPanel = new OptionsView(this);
		// Add each view to the multiframe.
		pane.add(buildWelcomeView(), TAB_WELCOME);
		pane.add(buildNewsView(), TAB_NEWS);
		updatePanel = new UpdateView(this);
		pane.add(updatePanel, TAB_PACKS);
		pane.add(settingsPanel, TAB_SETTINGS);
		pane.add(buildTermsView(), TAB_EULA);
		pane.add(buildCreditsView(), TAB_CREDITS);

		return pane;
	}

	private JComponent buildTabsPanel()
	{
		// Add buttons to view selector.
		JPanel tabs = new JPanel();
		JPanel btns = new JPanel();
		ButtonGroup group = new ButtonGroup();
		// GridLayout(0, 1) stacks any number of buttons in a single column.
		tabs.setLayout(new GridLayout(0, 1));
		btns.setLayout(new GridLayout(0, 1));

		// Create all the tab buttons.
		AbstractButton welcome = makeButton(TAB_WELCOME, group);
		AbstractButton news = makeButton(TAB_NEWS, group);

		// Decide select default, depending on if this is new installation or client update.
		if (firstTimeLaunch)
		{
			// setSelected fires no action, which is enough here because Welcome is already the
			// default card.
			welcome.setSelected(true);
		}
		else
		{
			// doClick fires an action event, so TabListener switches the card to News and the
			// button is selected too.
			news.doClick();
		}

		// Add all tabs to tab panel.
		btns.add(welcome);
		btns.add(news);
		btns.add(makeButton(TAB_PACKS, group));
		btns.add(makeButton(TAB_SETTINGS, group));
		btns.add(makeButton(TAB_EULA, group));
		btns.add(makeButton(TAB_CREDITS, group));
		tabs.add(btns);

		return tabs;
	}

	/**
	 * Does nothing until the stats have loaded, or if the status table was never built.
	 */
	private void updateStatusPanel()
	{
		WurmXMLStats stats = WurmStats.getInstance().getStats();
		if (!stats.isLoaded() || serverStatus == null)
		{
			return;
		}

		serverStatus.setModel(new DefaultTableModel(stats.getServerTable(), statusColNames));
		serverStatus.getTableHeader().setPreferredSize(new Dimension(180, 18));
		serverStatus.getColumnModel().getColumn(0).setPreferredWidth(80);
		serverStatus.getColumnModel().getColumn(1).setPreferredWidth(50);
		serverStatus.getColumnModel().getColumn(2).setPreferredWidth(50);
		// wurmStatus is non-null here, because buildStatusPanel creates it together with
		// serverStatus.
		wurmStatus.setText("<span style='font-family: sans-serif; font-size: 10px;'><b>Time & Wind</b><br/>"
				+ stats.getWurmTime() + "<br/>" + stats.getWeather() + "</span>");
	}

	/**
	 * If stats are not loaded when the frame is built, this returns an empty panel and
	 * serverStatus stays null. Later timer refreshes then return early in updateStatusPanel.
	 */
	private JComponent buildStatusPanel()
	{
		WurmXMLStats stats = WurmStats.getInstance().getStats();
		if (!stats.isLoaded())
		{
			return new JPanel();
		}

		serverStatus = new JTable();

		// Add to scroll window.
		JScrollPane scrollPane = new JScrollPane(serverStatus);

		// Disabling the table blocks selection and editing of the status rows.
		serverStatus.setEnabled(false);
		serverStatus.setFillsViewportHeight(true);
		scrollPane.setPreferredSize(new Dimension(180, 180));

		wurmStatus = new JEditorPane("text/html", "Loading...");
		wurmStatus.setEditable(false);
		wurmStatus.setPreferredSize(new Dimension(180, 180));
		JScrollPane statsScroll = new JScrollPane(wurmStatus);
		statsScroll.setPreferredSize(new Dimension(180, 180));

		// Stats tab pane.
		JTabbedPane status = new JTabbedPane();
		status.setPreferredSize(new Dimension(185, 190));
		status.addTab("Servers", scrollPane);
		status.addTab("Time & Wind", statsScroll);

		// Fills the table immediately instead of waiting 30 s for the first timer tick.
		updateStatusPanel();

		return status;
	}

	private AbstractButton makeButton(String text, ButtonGroup group)
	{
		// The action command equals the label, and TabListener uses it as the card name. The
		// ButtonGroup keeps exactly one tab selected.
		JToggleButton button = new JToggleButton(text);
		button.addActionListener(tabListener);
		button.setActionCommand(text);
		group.add(button);
		return button;
	}

	private void showView(String view)
	{
		CardLayout cl = (CardLayout) viewPanel.getLayout();
		cl.show(viewPanel, view);
	}

	/**
	 * Each field row uses gridwidth REMAINDER, so it gets its own line. The last row starts with a
	 * filler of weightx 1, which pushes Play and Quit to the right.
	 */
	private JComponent buildLoginPanel()
	{
		JPanel loginPanel = new JPanel();
		loginPanel.setLayout(new GridBagLayout());
		Insets insets = new Insets(2, 2, 2, 2);
		GridBagConstraints cField = new GridBagConstraints();
		cField.weightx = 1.0;
		cField.fill = GridBagConstraints.HORIZONTAL;
		cField.gridwidth = GridBagConstraints.REMAINDER;
		cField.insets = insets;
		GridBagConstraints cButton = new GridBagConstraints();
		cButton.fill = GridBagConstraints.NONE;
		cButton.gridwidth = 1;
		cButton.insets = insets;
		GridBagConstraints cFiller = new GridBagConstraints();
		cFiller.weightx = 1.0;
		cFiller.gridwidth = 1;

		JLabel nameLabel = new JLabel("Name: ");
		JLabel passwordLabel = new JLabel("Password: ");
		nameField = new javax.swing.JComboBox<>();
		passwordField = new JPasswordField();
		rememberPassword = new JCheckBox("Remember password");
		eulaAccepted = new JCheckBox("I agree to the terms");
		// A single space rather than empty text keeps the label at full height, so the layout does
		// not jump when a warning appears.
		disabledWarningLabel = new JLabel(" ", SwingConstants.RIGHT);
		disabledWarningLabel.setFont(disabledWarningLabel.getFont().deriveFont(Font.ITALIC));
		disabledWarningLabel.setForeground(Color.RED);
		quitButton = new JButton("Quit");
		playButton = new JButton("Play");
		loginPanel.add(nameLabel, cField);
		loginPanel.add(nameField, cField);
		loginPanel.add(passwordLabel, cField);
		loginPanel.add(passwordField, cField);
		loginPanel.add(rememberPassword, cField);
		loginPanel.add(eulaAccepted, cField);
		loginPanel.add(disabledWarningLabel, cField);
		loginPanel.add(new JLabel(), cFiller);
		loginPanel.add(playButton, cButton);
		loginPanel.add(quitButton, cButton);

		nameField.setEditable(true);
		// Pre-fills the combo from the profile's saved players and selects the current one.
		nameField.setModel(new javax.swing.DefaultComboBoxModel<String>(profile.getPlayerList()));
		nameField.setSelectedItem(profile.getPlayer());

		passwordField.setText(profile.getPassword());
		configChanged();

		// Listeners are attached only after the initial values are set, so filling the name and
		// password does not trigger player loading or validation during construction.
		nameField.addActionListener(listener);
		passwordField.getDocument().addDocumentListener(listener);
		eulaAccepted.addActionListener(listener);
		playButton.addActionListener(listener);
		quitButton.addActionListener(listener);

		return loginPanel;
	}

	/**
	 * Pages are resolved relative to WurmClientBase's package. A missing resource makes
	 * getResource return null, setPage then throws IOException, and the fallback text is shown.
	 */
	private Container buildWelcomeView()
	{
		JEditorPane welcomePane = new JEditorPane();
		welcomePane.setText("  Loading..");
		welcomePane.setBorder(new EmptyBorder(0, 0, 0, 0));
		welcomePane.setEditable(false);
		welcomePane.addHyperlinkListener(listener);
		String welcomePage;
		if (firstTimeLaunch)
		{
			welcomePage = "html/welcome_first_time.html";
		}
		else
		{
			welcomePage = "html/welcome.html";
		}
		URL welcomeSource = WurmClientBase.class.getResource(welcomePage);
		try
		{
			welcomePane.setPage(welcomeSource);
		}
		catch (IOException e)
		{
			welcomePane.setText("<html>Failed to load the welcome page. Please let a developer know.");
		}
		return new JScrollPane(welcomePane);
	}

	/**
	 * Each of the three tabs starts its own background loader, so a slow page does not hold up the
	 * others.
	 */
	private Container buildNewsView()
	{
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		
		tabbedPane.addTab("Update News", updateNewsView());
		tabbedPane.addTab("Client Changelog", updateClientView());
		tabbedPane.addTab("Art Changelog", updateArtView());
		
		return tabbedPane;
	}
	
	@Override
	public void setPackChangelog(String changelog)
	{
	}

	/**
	 * Returns an unstarted thread; callers mark it as a daemon and start it. It reads the whole
	 * response in 8 KB chunks, decodes it as UTF-8, then updates the pane on the event thread.
	 */
	private Thread getNewsPageLoader(final JEditorPane newsPane, final String newsPage)
	{
		return new Thread(() -> {
			try
			{
				final URL url = new URL(newsPage);
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (InputStream in = url.openStream())
				{
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) != -1;)
					{
						out.write(buf, 0, n);
					}
				}
				final String html = new String(out.toByteArray(), StandardCharsets.UTF_8);
				EventQueue.invokeLater(() -> {
					// setContentType installs a fresh HTMLDocument, so the cast and setBase must
					// come after it. The base URL lets relative links and images resolve against
					// the page address.
					newsPane.setContentType("text/html;charset=UTF-8");
					((HTMLDocument)newsPane.getDocument()).setBase(url);
					// The text is already decoded, so a charset meta tag in the page must not make
					// the HTML kit re-read it in another encoding.
					newsPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
					newsPane.setText(html);
				});
			}
			catch (IOException e)
			{
				// A malformed address lands here too, since MalformedURLException is an
				// IOException.
				EventQueue.invokeLater(() -> {
				newsPane.setContentType("text/html");
				newsPane.setText("<html><h1>Failed to load the news page.</h1>" + "<p>It might just be a connection hiccup, so don't give up just yet."
						+ "<p>If the pack update also fails, it's probably a connection problem. It's also possible the web server is offline or overloaded."
						+ " Using a utility like ping or traceroute can help you find out which it is, if you know them."
						+ "<p>You can also connect to the Wurm Online IRC channel #wurm on irc.rizon.net"
						+ " (<a href='http://www.rizon.net/index.php?do=chat'>browser link</a>, join the room with <kbd>/join #wurm</kbd>)"
						+ " to ask for help and information about the server status." + "<p>Even if you can't play right now, please try again later. Wurm is waiting!");
				});
			}
		}, "News page loader");
	}
	
	/**
	 * The test server gets its own news page; every other build uses the main one.
	 */
	private Container updateNewsView()
	{
		JEditorPane newsPane = new JEditorPane();
		newsPane.setText("  Loading..");
		newsPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		newsPane.setEditable(false);
		newsPane.addHyperlinkListener(listener);

		final String newsPage;
		if (WurmMain.USES_TEST_SERVER)
		{
			newsPage = "http://www.news.example/ontest/";
		}
		else
		{
			newsPage = "http://www.news.example/ingame2/";
		}

		Thread t = getNewsPageLoader(newsPane, newsPage);
		// A daemon thread does not keep the JVM alive if the launcher exits while a download
		// hangs.
		t.setDaemon(true);
		t.start();

		return new JScrollPane(newsPane);
	}
	
	/**
	 * Three-way choice: test client on the test server, test client on the live server, and
	 * release client each get a different changelog.
	 */
	private Container updateClientView()
	{
		JEditorPane newsPane = new JEditorPane();
		newsPane.setText("  Loading..");
		newsPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		newsPane.setEditable(false);
		newsPane.addHyperlinkListener(listener);

		final String newsPage;
		if (WurmMain.IS_TEST_CLIENT)
		{
			if (WurmMain.USES_TEST_SERVER)
			{
				newsPage = "http://www.news.example/ingame2/client-test.php";
			}
			else
			{
				newsPage = "http://www.news.example/ingame2/client-unstable.php";
			}
		}
		else
		{
			newsPage = "http://www.news.example/ingame2/client.php";
		}

		Thread t = getNewsPageLoader(newsPane, newsPage);
		t.setDaemon(true);
		t.start();

		return new JScrollPane(newsPane);
	}
	
	/**
	 * Only a test client on the test server gets a different page. The other two cases load the
	 * same page.
	 */
	private Container updateArtView()
	{
		JEditorPane newsPane = new JEditorPane();
		newsPane.setText("  Loading..");
		newsPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		newsPane.setEditable(false);
		newsPane.addHyperlinkListener(listener);

		final String newsPage;
		if (WurmMain.IS_TEST_CLIENT)
		{
			if (WurmMain.USES_TEST_SERVER)
			{
				newsPage = "http://www.news.example/ingame2/art-test.php";
			}
			else
			{
				newsPage = "http://www.news.example/ingame2/art.php";
			}
		}
		else
		{
			newsPage = "http://www.news.example/ingame2/art.php";
		}

		Thread t = getNewsPageLoader(newsPane, newsPage);
		t.setDaemon(true);
		t.start();

		return new JScrollPane(newsPane);
	}
	
	private Container buildTermsView()
	{
		JEditorPane eulaPane = new JEditorPane();
		eulaPane.setText("  Loading..");
		eulaPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		eulaPane.setEditable(false);
		eulaPane.addHyperlinkListener(listener);
		URL eulaSource = WurmClientBase.class.getResource("html/eula.html");
		try
		{
			eulaPane.setPage(eulaSource);
		}
		catch (IOException e)
		{
			eulaPane.setText("<html>Failed to load the EULA page. Please let a developer know.");
		}
		return new JScrollPane(eulaPane);
	}
	
	private Container buildCreditsView()
	{
		JEditorPane creditsPane = new JEditorPane();
		creditsPane.setText("  Loading..");
		creditsPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		creditsPane.setEditable(false);
		creditsPane.addHyperlinkListener(listener);
		URL creditsSource = WurmClientBase.class.getResource("html/credits.html");
		try
		{
			creditsPane.setPage(creditsSource);
		}
		catch (IOException e)
		{
			creditsPane.setText("<html>Failed to load the credits page. Please let a developer know.");
		}
		return new JScrollPane(creditsPane);
	}

	/**
	 * Copies the current option values into the two check boxes; it does not re-run checkEnabled.
	 */
	@Override
	public void configChanged()
	{
		eulaAccepted.setSelected(Options.readEula.value());
		rememberPassword.setSelected(Options.rememberPassword.value());
	}

	/**
	 * Any non-null list, even an empty one, counts as ready. The Play check is re-run straight
	 * away.
	 */
	@Override
	public void setPacksReady(List<String> packNames)
	{
		checkedPackNames = packNames;
		checkEnabled();
	}

	@Override
	public java.awt.Frame getFrame()
	{
		return this;
	}


	Profile getProfile()
	{
		return profile;
	}

	/**
	 * The warning label shows the first failing rule. For example, the name "Al" trims to length 2
	 * and shows "The name is too short".
	 */
	@Override
	public void checkEnabled()
	{
		String reason = checkEnabledReason();
		boolean ok = reason == null;
		if (!ok)
		{
			disabledWarningLabel.setText(reason);
		}
		else
		{
			disabledWarningLabel.setText(" ");
		}

		playButton.setEnabled(ok);
	}

	/**
	 * Checks run in a fixed order and the first failure wins. Names must trim to 3–31 characters,
	 * all of them letters per Character.isLetter: "Bob" passes, "Bob2" fails. The EULA rule reads
	 * Options.readEula, which the check box listener keeps updated.
	 */
	private String checkEnabledReason()
	{
		String charName = (String)nameField.getSelectedItem();
		if (charName == null)
		{
			return "No player name selected.";
		}
		charName = charName.trim();
		if (charName.length() <= 2)
		{
			return "The name is too short";
		}
		if (charName.length() >= 32)
		{
			return "The name is too long";
		}
		for (int i = 0; i < charName.length(); i++)
		{
			if (!Character.isLetter(charName.charAt(i)))
			{
				return "The name contains weird letters";
			}
		}
		String password = passwordField.getText().trim();
		if (password.length() < MIN_PASSWORD_LENGTH)
		{
			return "The password is too short";
		}
		if (password.length() > MAX_PASSWORD_LENGTH)
		{
			return "The password is too long";
		}
		if (!Options.readEula.value())
		{
			return "You must read and agree to the EULA to play the game.";
		}
		if (checkedPackNames == null)
		{
			// The progress value is truncated, not rounded: 42.7 shows as 42%.
			return "Downloading " + updatePanel.getPackName() + " " + (int)updatePanel.getTotalProgress() + "%";
		}

		return null;
	}

	/**
	 * Synchronized together with gameStarted so a repeated Play press cannot start a second
	 * launch. The status timer stops first, and the profile is written before the pack checks. The
	 * frame is disposed only once Resources exist and updatePanel.verify succeeds.
	 */
	private synchronized void prepareGameStart()
	{
		if (gameStarted)
		{
			return;
		}

		gameStarted = true;
		statusUpdateTimer.stop();

		String username = (String)nameField.getSelectedItem();
		// An index of -1 means a typed name that is not in the list. The player is created and
		// loaded first, so the password and settings below are saved under that new player.
		if (nameField.getSelectedIndex() == -1)
		{
			profile.createPlayer(username);
			profile.loadPlayer(username);
		}

		if (rememberPassword.isSelected())
		{
			// The raw field text is stored and also passed on at launch; only validation uses the
			// trimmed form.
			profile.setPassword(passwordField.getText());
		}
		else
		{
			profile.setPassword(null);
		}

		// Write all active settings to profile.
		profile.associateConfig();
		settingsPanel.save();

		Options.rememberPassword.set(rememberPassword.isSelected());

		WurmClientBase.setPassword(passwordField.getText());
		WurmClientBase.setUsername(username);
		WurmClientBase.setExtraTileData(Options.isExtraTileData.value());

		if (checkedPackNames == null)
		{
			return;
		}

		// Resources are built from the pack directory and the names reported by setPacksReady.
		Resources resources = new Resources(GlobalData.getPackDirectory(), checkedPackNames);
		if (!updatePanel.verify())
		{
			return;
		}

		// The screen device is read from this frame before dispose releases it.
		LwjglClient.setStartupDevice(getGraphicsConfiguration().getDevice());
		setVisible(false);
		Options.checkOptionsVersion();
		dispose();
		System.gc();
		WurmClientBase.launch(profile.launchProfile(), resources, false);
	}

	private void performExit()
	{
		setVisible(false);
		WurmClientBase.performShutdown();
	}

	/**
	 * A setting of 1 always allows and 2 always refuses; any other value asks the user. Choosing 0
	 * ("Yes") allows just this once. Choosing 2 ("Always send data") also stores 1. "No" or
	 * closing the dialog (-1) returns false.
	 */
	private boolean checkUsageDataPermission()
	{
		int setting = Options.sendClientData.value();
		if (setting == 1)
		{
			return true;
		}
		if (setting == 2)
		{
			return false;
		}

		String[] options = { "Yes", "No", "Always send data" };

		// An array message is shown as stacked lines, one per string.
		int result = JOptionPane.showOptionDialog(this, new String[] {
					"To help with improving the game, the client can submit useful data to the client team.",
					"The data submitted includes the game configuration used, supported OpenGL features, and computer info like OS and graphics card.",
					"We anonymize the data before sending it, username and everything.",
					"Allow the client to submit data? (You can permanently disable sending data with the 'submit client data' setting.)",
				}, "Submit client data?", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

		if (result == 2)
		{
			Options.sendClientData.set(1);
		}
		return result == 0 || result == 2;
	}

	@Override
	public void showMessageDialog(String message)
	{
		JOptionPane.showMessageDialog(this, formatMessage(message), "Upgrading old settings", JOptionPane.WARNING_MESSAGE);
	}

	@Override
	public boolean showConfirmDialog(String message)
	{
		// Only OK returns true; Cancel or closing the dialog counts as a refusal.
		int result = JOptionPane.showConfirmDialog(this, formatMessage(message), "Upgrading old settings", JOptionPane.OK_CANCEL_OPTION);
		return result == JOptionPane.OK_OPTION;
	}

	/**
	 * Wraps the text in a fixed 400x150 scrolling pane, so a long message does not stretch the
	 * dialog.
	 */
	private Object formatMessage(String message)
	{
		JTextPane text = new JTextPane();
		text.setText(message);
		text.setEditable(false);
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(400, 150));
		return scroll;
	}

    /**
     * Runs its work on the AWT event thread through invokeLater and returns at once. previous must
     * not be null, because it is hidden and disposed once the new frame is built.
     */
    public static void startThread(JFrame previous)
	{
		boolean usingCustom = false;

		EventQueue.invokeLater(() -> {
            try
			{
				// Mark the installation on first startup.
				boolean firstTime = !GlobalData.isWurmInstalled();
				// firstTime is read before the flag is set, so only this launch sees it as true.
				if (firstTime)
				{
					GlobalData.setWurmInstalled(true);
				}
				instance = new TabbedLoginFrame(false, firstTime);
				previous.setVisible(false);
				previous.dispose();
				instance.setVisible(true);
			}
			catch (Throwable e)
			{
				WurmClientBase.processError(e, "while launching login");
			}
			finally
			{
				System.out.println(">>> LoginFrame queue entry exiting.");
			}
		});
	}

	// ---- Listener classes ----------------------------------------------------------------------

	/**
	 * Class for all login panel action listening.
	 */
	final class LoginFrameListener extends WindowAdapter implements HyperlinkListener, ActionListener, DocumentListener
	{
		/**
		 * Set while this listener itself restores the combo selection. setSelectedItem fires an
		 * action event, and without this flag that event would re-enter the name-change logic.
		 */
		private boolean noEvents;

		@Override
		public void hyperlinkUpdate(HyperlinkEvent evt)
		{
			// Only clicks count; hover enter and exit events are ignored.
			if (evt.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
			{
				return;
			}
			final String href = evt.getDescription();
			// file: links load inside the same pane. Any other link is opened through
			// Computer.openURL. getDescription returns the raw href even when it cannot be turned
			// into a URL.
			if (href.startsWith("file:"))
			{
				JEditorPane src = (JEditorPane)evt.getSource();
				try
				{
					src.setPage(href);
				}
				catch (IOException e)
				{
					src.setText("Could not load " + href);
				}
			}
			else
			{
				Computer.openURL(href);
			}
		}

		@Override
		public void actionPerformed(ActionEvent evt)
		{
			if (noEvents)
			{
				return;
			}
			final Object src = evt.getSource();
			if (src == nameField)
			{
				// Picking an existing player first asks the settings view to accept the switch. If
				// it refuses, the previous player is put back with events suppressed. Otherwise
				// the player, their password and their settings are loaded. A typed new name only
				// re-validates.
				if (nameField.getSelectedIndex() > -1)
				{
					if (!settingsPanel.prepareConfigChange())
					{
						noEvents = true;
						nameField.setSelectedItem(profile.getPlayer());
						noEvents = false;
						return;
					}
					String playerName = (String)nameField.getSelectedItem();
					profile.loadPlayer(playerName);
					passwordField.setText(profile.getPassword());
					settingsPanel.load();
				}
				checkEnabled();
			}
			else if (src == playButton)
			{
				try
				{
					// Any failure is reported through processError, so the Play handler itself
					// never throws into the event thread.
					prepareGameStart();
				}
				catch (Throwable e)
				{
					WurmClientBase.processError(e, "while setting up game");
				}
				finally
				{
					System.out.println(">>> Launch queue entry exiting.");
				}
			}
			else if (src == quitButton)
			{
				System.out.println("Quitting Wurm after Quit button was clicked");
				performExit();
			}
			else if (src == eulaAccepted)
			{
				// Options is updated before checkEnabled, because the EULA rule reads Options, not
				// the check box.
				Options.readEula.set(eulaAccepted.isSelected());
				checkEnabled();
			}
		}

		@Override
		public void changedUpdate(DocumentEvent e)
		{
			// Every password edit re-validates, including the setText made when a different player
			// is loaded.
			checkEnabled();
		}

		@Override
		public void insertUpdate(DocumentEvent e)
		{
			checkEnabled();
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			checkEnabled();
		}

		@Override
		public void windowClosing(WindowEvent evt)
		{
			performExit();
		}
	}

	/**
	 * Listener for switching views by tab button presses.
	 */
	class TabListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			// The action command is the tab name, which matches the card key used in
			// buildViewsPanel.
			showView(evt.getActionCommand());
		}
	}

	/**
	 * Listener for borderless window panel dragging.
	 */
	class MoveListener extends MouseAdapter
	{
		/**
		 * origin is the grab point in frame coordinates. Because the event coordinates are
		 * relative to the moving frame, each drag shifts the frame by the pointer's offset from
		 * that point. For example, a press at (100,20) and a drag event at (130,25) move the frame
		 * 30 right and 5 down.
		 */
		private final Point origin = new Point();
		private final Point current = new Point();

		@Override
		public void mousePressed(MouseEvent evt)
		{
			origin.x = evt.getX();
			origin.y = evt.getY();
		}

		@Override
		public void mouseDragged(MouseEvent evt)
		{
			getLocation(current);
			current.x += evt.getX() - origin.x;
			current.y += evt.getY() - origin.y;
			setLocation(current);
		}

		@Override
		public void mouseMoved(MouseEvent evt)
		{
		}
	}
}
