/*
 * Runs the launcher's server browser window: it loads its layout from FXML with itself as
 * controller, shows five server tabs (internet, LAN, favorites, friends, history) and starts a
 * game once a server and a player name are chosen. Each table shows a chain of views over one
 * mutable list: the raw ObservableList feeds a FilteredList whose predicate reads the filter
 * controls, and that feeds a SortedList bound to the table's sort order. A timer calls
 * steamHandler.update() every 16 ms, and results reach the tables through UpdateServerList and
 * RefreshComplete, which move the work onto the JavaFX thread with Platform.runLater.
 * currentRefresh records which tab's request is outstanding, so switching tabs cancels it and
 * starts the new tab's request. The connect methods split "host:port", check version
 * compatibility, record the server in history, stop the timer and hand off to launchGame, which
 * runs at most once.
 */
package com.torrodex.client.startup;

import javafx.scene.control.skin.TableHeaderRow;
import com.torrodex.client.LwjglClient;
import com.torrodex.client.WurmClientBase;
import com.torrodex.client.launcherfx.WurmMain;
import com.torrodex.client.launcherfx.WurmSettingsFX;
import com.torrodex.client.launcherfx.WurmStage;
import com.torrodex.client.options.Options;
import com.torrodex.client.renderer.gui.OptionsWindow;
import com.torrodex.client.resources.Resources;
import com.torrodex.client.settings.GlobalData;
import com.torrodex.client.settings.Profile;
import com.torrodex.client.steam.SteamServerFX;
import com.torrodex.client.util.Computer;
import com.torrodex.shared.constants.SteamVersion;

import java.awt.Desktop;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.StageStyle;

public class ServerBrowserFX extends WurmStage implements Initializable {

	/**
	 * Kept only for its host services, which open a web page in OpenTorroDexWebsite.
	 */
	private final Application application;

	/**
	 * Which tab's list request is outstanding; None means idle. The five tab values match the
	 * mapping of tab indexes 0 to 4 in getRefreshingEnumFromInt.
	 */
	public static enum Refreshing {
		None, Internet, LAN, Friends, Favorite, History
	}

	/**
	 * Written on the JavaFX thread by the Refresh methods and reset to None by RefreshComplete;
	 * UpdateServerList reads it to decide which source list receives the latest results.
	 */
	Refreshing currentRefresh = Refreshing.None;

	/**
	 * Source lists, one per tab. Only these are changed: the Refresh methods clear them and
	 * updateServerTab refills them.
	 */
	ObservableList<SteamServerFX> dataInternet;
	ObservableList<SteamServerFX> dataLan;
	ObservableList<SteamServerFX> dataFriends;
	ObservableList<SteamServerFX> dataFavorite;
	ObservableList<SteamServerFX> dataHistory;

	/**
	 * Views over the source lists. They start with a predicate that keeps every server, and
	 * FilterServer replaces it.
	 */
	FilteredList<SteamServerFX> filteredInternet;
	FilteredList<SteamServerFX> filteredLAN;
	FilteredList<SteamServerFX> filteredFriends;
	FilteredList<SteamServerFX> filteredFavorite;
	FilteredList<SteamServerFX> filteredHistory;

	/**
	 * Sorted views over the filtered lists. initialize binds their comparators to the table
	 * headers, and these are the lists the tables display.
	 */
	SortedList<SteamServerFX> sortedInternet;
	SortedList<SteamServerFX> sortedLAN;
	SortedList<SteamServerFX> sortedFriends;
	SortedList<SteamServerFX> sortedFavorite;
	SortedList<SteamServerFX> sortedHistory;

	@FXML
	TabPane ServerTabPane;

	@FXML
	TableColumn<SteamServerFX, ImageView> PasswordCellInternet;
	@FXML
	TableView<SteamServerFX> tableViewInternet;
	@FXML
	TableColumn<SteamServerFX, String> ServerNameColumnInternet;
	@FXML
	TableColumn<SteamServerFX, String> ServerVersionColumnInternet;
	@FXML
	TableColumn<SteamServerFX, String> ServerPlayersColumnInternet;
	@FXML
	TableColumn<SteamServerFX, Integer> pingColumnInternet;

	@FXML
	TableView<SteamServerFX> tableViewLAN;
	@FXML
	TableColumn<SteamServerFX, ImageView> PasswordCellLan;
	@FXML
	TableColumn<SteamServerFX, String> ServerNameColumnLAN;
	@FXML
	TableColumn<SteamServerFX, String> ServerVersionColumnLAN;
	@FXML
	TableColumn<SteamServerFX, String> ServerPlayersColumnLAN;
	@FXML
	TableColumn<SteamServerFX, Integer> pingColumnLAN;

	@FXML
	TableView<SteamServerFX> tableViewFavorite;
	@FXML
	TableColumn<SteamServerFX, ImageView> PasswordCellFavorite;
	@FXML
	TableColumn<SteamServerFX, String> ServerNameColumnFavorite;
	@FXML
	TableColumn<SteamServerFX, String> ServerVersionColumnFavorite;
	@FXML
	TableColumn<SteamServerFX, String> ServerPlayersColumnFavorite;
	@FXML
	TableColumn<SteamServerFX, Integer> pingColumnFavorite;

	@FXML
	TableView<SteamServerFX> tableViewFriends;
	@FXML
	TableColumn<SteamServerFX, ImageView> PasswordCellFriends;
	@FXML
	TableColumn<SteamServerFX, String> ServerNameColumnFriends;
	@FXML
	TableColumn<SteamServerFX, String> ServerVersionColumnFriends;
	@FXML
	TableColumn<SteamServerFX, String> ServerPlayersColumnFriends;
	@FXML
	TableColumn<SteamServerFX, Integer> pingColumnFriends;

	@FXML
	TableView<SteamServerFX> tableViewHistory;
	@FXML
	TableColumn<SteamServerFX, ImageView> PasswordCellHistory;
	@FXML
	TableColumn<SteamServerFX, String> ServerNameColumnHistory;
	@FXML
	TableColumn<SteamServerFX, String> ServerVersionColumnHistory;
	@FXML
	TableColumn<SteamServerFX, String> ServerPlayersColumnHistory;
	@FXML
	TableColumn<SteamServerFX, Integer> pingColumnHistory;

	@FXML
	Button ConnectButton;
	@FXML
	Button RefreshButton;
	@FXML
	Button CancelRefreshButton;
	@FXML
	Button ConnectToOfflineServer;
	@FXML
	Button TorroDexBanner;
	@FXML
	CheckBox IsDedicatedServerCheckBox;

	@FXML
	TextField NameFilter;
	@FXML
	CheckBox ServerFullCheckBox;
	@FXML
	CheckBox ServerEmptyCheckBox;
	@FXML
	ComboBox<String> PingFilterComboBox;
	@FXML
	CheckBox ServerPasswordCheckBox;
	@FXML
	CheckBox ServerVersionCheckBox;

	@FXML
	Text ClientVersionText;

	/**
	 * Ping filter choices. As final String fields with constant initializers they are constant
	 * variables, which is what lets FilterServerPing use them as case labels. The same strings
	 * fill PingFilterComboBox.
	 */
	final String PingFilterAll = "All";
	final String PingFilter50 = "< 50";
	final String PingFilter100 = "< 100";
	final String PingFilter150 = "< 150";
	final String PingFilter250 = "< 250";
	final String PingFilter350 = "< 350";

	/**
	 * Copy of the text typed into the player name editor, kept by a listener in initialize; the
	 * focus listener reselects it so a typed name survives focus changes.
	 */
	public String theRealName;

	/**
	 * Popups that receive this browser so they can call back into its connect methods.
	 */
	final ServerBrowserPasswordPopup serverpopup;
	final ServerBrowserPasswordPopupWithName serverpopupWithName;
	final ServerBrowserUsernamePopup serverBrowserUsernamePopup;
	final ServerBrowserDirectConnect serverBrowserDirectConnect;

	/**
	 * Background thread that calls steamHandler.update() every 16 ms. It is cancelled before every
	 * launch and on exit, and a cancelled Timer cannot be scheduled again.
	 */
	public Timer steamCallbackTimer;

	private final Runnable callback;

	@FXML
	private AnchorPane root;

	@FXML
	private ComboBox<String> userNameBox;
	@FXML
	private ComboBox<String> userConfigBox;
	@FXML
	private Label refreshingStatusLabel;

	private final Profile profile = Profile.getProfile();
	/**
	 * Distance from the mouse to the window's top-left corner, captured on press and reused for
	 * every drag event.
	 */
	private double xOffset;
	private double yOffset;
	/**
	 * Set once by launchGame, so a second connect request cannot launch a second game.
	 */
	private boolean gameStarted;
	/**
	 * Becomes true near the end of initialize; the tab listener ignores selection changes while it
	 * is false.
	 */
	boolean isServerBrowserInitialized = false;

	final OptionsWindow keyBindingWindow;

	/**
	 * True only while triggerChangeProfile repopulates the config box. changeConfig returns at
	 * once while it is set, so the repopulating loads no config.
	 */
	boolean dontChange = false;

	public ServerBrowserFX(Application application, Runnable callback) {
		this.application = application;
		keyBindingWindow = new OptionsWindow();
		this.callback = callback;

		dataInternet = FXCollections.observableArrayList();
		dataLan = FXCollections.observableArrayList();
		dataFriends = FXCollections.observableArrayList();
		dataFavorite = FXCollections.observableArrayList();
		dataHistory = FXCollections.observableArrayList();

		filteredInternet = new FilteredList<>(dataInternet, p -> true);
		filteredLAN = new FilteredList<>(dataLan, p -> true);
		filteredFriends = new FilteredList<>(dataFriends, p -> true);
		filteredFavorite = new FilteredList<>(dataFavorite, p -> true);
		filteredHistory = new FilteredList<>(dataHistory, p -> true);

		sortedInternet = new SortedList<>(filteredInternet);
		sortedLAN = new SortedList<>(filteredLAN);
		sortedFriends = new SortedList<>(filteredFriends);
		sortedFavorite = new SortedList<>(filteredFavorite);
		sortedHistory = new SortedList<>(filteredHistory);

		// Controls the layout also supplies are overwritten by the loader's injection; these
		// objects only fill the fields until then.
		tableViewInternet = new TableView<>();
		PasswordCellInternet = new TableColumn<>();
		ServerNameColumnInternet = new TableColumn<>();
		ServerVersionColumnInternet = new TableColumn<>();
		ServerPlayersColumnInternet = new TableColumn<>();
		pingColumnInternet = new TableColumn<>();

		tableViewLAN = new TableView<>();
		PasswordCellLan = new TableColumn<>();
		ServerNameColumnLAN = new TableColumn<>();
		ServerVersionColumnLAN = new TableColumn<>();
		ServerPlayersColumnLAN = new TableColumn<>();
		pingColumnLAN = new TableColumn<>();

		tableViewFavorite = new TableView<>();
		PasswordCellFriends = new TableColumn<>();
		ServerNameColumnFavorite = new TableColumn<>();
		ServerVersionColumnFavorite = new TableColumn<>();
		ServerPlayersColumnFavorite = new TableColumn<>();
		pingColumnFavorite = new TableColumn<>();

		tableViewFriends = new TableView<>();
		PasswordCellFavorite = new TableColumn<>();
		ServerNameColumnFriends = new TableColumn<>();
		ServerVersionColumnFriends = new TableColumn<>();
		ServerPlayersColumnFriends = new TableColumn<>();
		pingColumnFriends = new TableColumn<>();

		tableViewHistory = new TableView<>();
		PasswordCellHistory = new TableColumn<>();
		ServerNameColumnHistory = new TableColumn<>();
		ServerVersionColumnHistory = new TableColumn<>();
		ServerPlayersColumnHistory = new TableColumn<>();
		pingColumnHistory = new TableColumn<>();

		ClientVersionText = new Text();

		// The popups are built before the layout loads, so they already exist for the first
		// refresh.
		serverpopup = new ServerBrowserPasswordPopup(this);
		serverpopupWithName = new ServerBrowserPasswordPopupWithName(this, profile);
		serverBrowserUsernamePopup = new ServerBrowserUsernamePopup(this, profile);
		serverBrowserDirectConnect = new ServerBrowserDirectConnect(this);

		// Keeps the JavaFX runtime alive when launchGame hides this window; otherwise hiding the
		// last window would end the runtime. exitLauncher calls Platform.exit explicitly instead.
		Platform.setImplicitExit(false);

		// Registers the font with JavaFX before the layout and stylesheets load, so they can refer
		// to its family.
		Font.loadFont(WurmClientBase.getResource("/PalatinoLTStd-Roman.otf").toExternalForm(), 10);

		// A window with no decorations. Together with the null scene fill and the transparent root
		// style, the layout gives the window its shape, and prepareDragLauncher and dragLauncher
		// do the dragging.
		initStyle(StageStyle.TRANSPARENT);
		Parent root = null;
		try {
			// load() injects the @FXML fields and, because this class implements Initializable,
			// runs initialize on this thread before returning. The first Refresh and the callback
			// therefore happen inside this call.
			FXMLLoader loader = new FXMLLoader(WurmClientBase.getResource("/ServerBrowser.fxml"));
			loader.setController(this);
			root = loader.load();
			root.setStyle("-fx-background-color: transparent;");
		}
		catch (IOException ex) {
			// On a load failure the constructor stops here: there is no scene, no timer and none
			// of the listeners below.
			WurmClientBase.processError(ex, "while loading launcher data");
			return;
		}
		Scene scene = new Scene(root, 1080, 730);

		scene.setFill(null);
		String css = WurmClientBase.getResource("/Launcher.css").toExternalForm();
		// Launcher.css goes first and ServerBrowserStyleSheet.css second, so the second wins where
		// both set the same property with equal specificity.
		scene.getStylesheets().clear();
		scene.getStylesheets().add(css);

		String css1 = WurmClientBase.getResource("/ServerBrowserStyleSheet.css").toExternalForm();
		scene.getStylesheets().add(css1);

		setTitle("Wurm Unlimited"); //$NON-NLS-1$
		setScene(scene);

		// The timer thread only pumps callbacks. Anything those callbacks do to controls must go
		// through Platform.runLater, as updateServerTab and RefreshComplete do.
		steamCallbackTimer = new Timer("ServerBrowserTimer");
		steamCallbackTimer.scheduleAtFixedRate(new UpdateSteamTask(), 16, 16);

		// Context menu items per tab: add-to-favorites on internet, LAN and friends; only
		// remove-from-favorites on favorites; both add and remove-from-history on history.
		initializeTableView(tableViewInternet, true, false, false);
		initializeTableView(tableViewLAN, true, false, false);
		initializeTableView(tableViewFavorite, false, true, false);
		initializeTableView(tableViewFriends, true, false, false);
		initializeTableView(tableViewHistory, true, false, true);

		// Any focus change reselects the typed name kept in theRealName.
		userNameBox.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> arg0, Boolean oldPropertyValue,
					Boolean newPropertyValue) {
				userNameBox.getSelectionModel().select(theRealName);
			}
		});

		// Stays disabled until a row is selected; each table's selection listener enables it.
		ConnectButton.setDisable(true);

		// Tab indexes map to Refreshing through getRefreshingEnumFromInt, so this relies on the
		// layout's tab order being internet, LAN, favorites, friends, history. An outstanding
		// request is cancelled first, so its results are not routed into the newly selected tab's
		// list.
		ServerTabPane.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
				if (isServerBrowserInitialized) {
					if (currentRefresh != Refreshing.None) {
						WurmClientBase.steamHandler.cancelServerListRequest();
						RefreshButton.setDisable(false);
					}
					Refreshing newRefresh = getRefreshingEnumFromInt(newValue.intValue());
					RefreshByRefreshStatus(newRefresh);
				}
			}
		});
	}

	/**
	 * Wires one table: a double-click connects, each non-empty row gets a context menu with the
	 * chosen favorite and history items, any selection change enables Connect, and column
	 * reordering is blocked.
	 */
	public void initializeTableView(final TableView<SteamServerFX> tableViewToInitialize, final boolean showAddFavorite,
			final boolean showRemoveFavorite, final boolean ShowRemoveHistory) {
		tableViewToInitialize.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Requires the primary button on the second press; a single click only selects.
				if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {
					Connect();
				}
			}
		});
		tableViewToInitialize.setRowFactory(
				new javafx.util.Callback<TableView<SteamServerFX>, TableRow<SteamServerFX>>() {
					@Override
					public TableRow<SteamServerFX> call(TableView<SteamServerFX> param) {
						// Each row gets its own menu. Its actions work on the selected item of the
						// selected tab through getSelectedServer, not on this row's item.
						final TableRow<SteamServerFX> row = new TableRow<>();
						final ContextMenu contextMenu = new ContextMenu();

						if (showAddFavorite == true) {
							final MenuItem addToFavoritesMenuItem = new MenuItem("Add to favorites");
							addToFavoritesMenuItem.setOnAction(new EventHandler<ActionEvent>() {
								@Override
								public void handle(ActionEvent event) {
									AddServerToFavorite();
								}
							});
							contextMenu.getItems().add(addToFavoritesMenuItem);
						}

						if (showRemoveFavorite == true) {
							final MenuItem removeFromFavoritesMenuItem = new MenuItem("Remove from favorites");
							removeFromFavoritesMenuItem.setOnAction(new EventHandler<ActionEvent>() {
								@Override
								public void handle(ActionEvent event) {
									// Refresh asks again for the selected tab's list, so the
									// removed server disappears from it.
									RemoveServerFromFavorite();
									Refresh();
								}
							});
							contextMenu.getItems().add(removeFromFavoritesMenuItem);
						}

						if (ShowRemoveHistory == true) {
							final MenuItem removeFromHistoryMenuItem = new MenuItem("Remove from history");
							removeFromHistoryMenuItem.setOnAction(new EventHandler<ActionEvent>() {
								@Override
								public void handle(ActionEvent event) {
									RemoveServerFromHistory();
									Refresh();
								}
							});
							contextMenu.getItems().add(removeFromHistoryMenuItem);
						}

						// Empty filler rows get no menu, so the actions fire only with a row under
						// the pointer.
						row.contextMenuProperty().bind(Bindings.when(row.emptyProperty()).then((ContextMenu) null)
								.otherwise(contextMenu));
						return row;
					}
				});

		tableViewToInitialize.getSelectionModel().selectedItemProperty()
				.addListener(new ChangeListener<SteamServerFX>() {
					@Override
					public void changed(ObservableValue<? extends SteamServerFX> observable, SteamServerFX oldValue,
							SteamServerFX newValue) {
						// Enabled on every selection change, including a change to null; ConnectTo
						// returns without action when nothing is selected.
						ConnectButton.setDisable(false);
					}

				});
		// The header row exists only after the table's skin is laid out, so the lookup waits for
		// the first width change and then removes this listener so it runs once.
		tableViewToInitialize.widthProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				// Disable TableHeaderRow reordering
				final TableHeaderRow header = (TableHeaderRow) tableViewToInitialize.lookup("TableHeaderRow");
				header.reorderingProperty().addListener(new ChangeListener<Boolean>() {

					@Override
					public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,
							Boolean newValue) {
						// Any attempt to start reordering is undone at once, so the columns keep
						// their layout order.
						header.setReordering(false);
					}
				});
				tableViewToInitialize.widthProperty().removeListener(this);

			}
		});
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {

		// Player cells hold text such as "12/50", and only the number before the slash is
		// compared. "7/100" sorts before "12/50" because 7 - 12 is negative. Text whose first part
		// is not an integer throws NumberFormatException.
		Comparator<String> playerCountComparator = (String s0, String s1) -> {
			String searchedString = "/";
			int firstPlayerCount = Integer.parseInt(s0.split(searchedString)[0].trim());
			int secondPlayerCount = Integer.parseInt(s1.split(searchedString)[0].trim());
			return firstPlayerCount - secondPlayerCount;
		};

		// The sorted view follows the table's comparator, so clicking a header reorders the sorted
		// view and leaves the source list untouched. The other tabs below follow the same pattern.
		sortedInternet.comparatorProperty().bind(tableViewInternet.comparatorProperty());
		tableViewInternet.setPlaceholder(new Label(""));
		tableViewInternet.setItems(sortedInternet);
		// PropertyValueFactory finds values by name on SteamServerFX; "ping", for example,
		// resolves to pingProperty() or else getPing().
		PasswordCellInternet.setCellValueFactory(new PropertyValueFactory<>("passwordImage"));
		ServerNameColumnInternet.setCellValueFactory(new PropertyValueFactory<>("serverName"));
		ServerVersionColumnInternet.setCellValueFactory(new PropertyValueFactory<>("serverVersion"));
		ServerPlayersColumnInternet.setCellValueFactory(new PropertyValueFactory<>("serverPlayers"));
		ServerPlayersColumnInternet.setComparator(playerCountComparator);
		pingColumnInternet.setCellValueFactory(new PropertyValueFactory<>("ping"));

		sortedLAN.comparatorProperty().bind(tableViewLAN.comparatorProperty());
		tableViewLAN.setPlaceholder(new Label(""));
		tableViewLAN.setItems(sortedLAN);
		PasswordCellLan.setCellValueFactory(new PropertyValueFactory<>("passwordImage"));
		ServerNameColumnLAN.setCellValueFactory(new PropertyValueFactory<>("serverName"));
		ServerVersionColumnLAN.setCellValueFactory(new PropertyValueFactory<>("serverVersion"));
		ServerPlayersColumnLAN.setCellValueFactory(new PropertyValueFactory<>("serverPlayers"));
		ServerPlayersColumnLAN.setComparator(playerCountComparator);
		pingColumnLAN.setCellValueFactory(new PropertyValueFactory<>("ping"));

		sortedFavorite.comparatorProperty().bind(tableViewFavorite.comparatorProperty());
		tableViewFavorite.setPlaceholder(new Label(""));
		tableViewFavorite.setItems(sortedFavorite);
		PasswordCellFavorite.setCellValueFactory(new PropertyValueFactory<>("passwordImage"));
		ServerNameColumnFavorite.setCellValueFactory(new PropertyValueFactory<>("serverName"));
		ServerVersionColumnFavorite.setCellValueFactory(new PropertyValueFactory<>("serverVersion"));
		ServerPlayersColumnFavorite.setCellValueFactory(new PropertyValueFactory<>("serverPlayers"));
		ServerPlayersColumnFavorite.setComparator(playerCountComparator);
		pingColumnFavorite.setCellValueFactory(new PropertyValueFactory<>("ping"));

		sortedFriends.comparatorProperty().bind(tableViewFriends.comparatorProperty());
		tableViewFriends.setPlaceholder(new Label(""));
		tableViewFriends.setItems(sortedFriends);
		PasswordCellFriends.setCellValueFactory(new PropertyValueFactory<>("passwordImage"));
		ServerNameColumnFriends.setCellValueFactory(new PropertyValueFactory<>("serverName"));
		ServerVersionColumnFriends.setCellValueFactory(new PropertyValueFactory<>("serverVersion"));
		ServerPlayersColumnFriends.setCellValueFactory(new PropertyValueFactory<>("serverPlayers"));
		ServerPlayersColumnFriends.setComparator(playerCountComparator);
		pingColumnFriends.setCellValueFactory(new PropertyValueFactory<>("ping"));

		sortedHistory.comparatorProperty().bind(tableViewHistory.comparatorProperty());
		tableViewHistory.setPlaceholder(new Label(""));
		tableViewHistory.setItems(sortedHistory);
		PasswordCellHistory.setCellValueFactory(new PropertyValueFactory<>("passwordImage"));
		ServerNameColumnHistory.setCellValueFactory(new PropertyValueFactory<>("serverName"));
		ServerVersionColumnHistory.setCellValueFactory(new PropertyValueFactory<>("serverVersion"));
		ServerPlayersColumnHistory.setCellValueFactory(new PropertyValueFactory<>("serverPlayers"));
		ServerPlayersColumnHistory.setComparator(playerCountComparator);
		pingColumnHistory.setCellValueFactory(new PropertyValueFactory<>("ping"));

		// Lists the profile's players and preselects the current one.
		userNameBox.setItems(FXCollections.observableArrayList(profile.getPlayerList()));
		userNameBox.getSelectionModel().select(profile.getPlayer());
		// Tracks the editor text, which also covers a name typed but not chosen from the list.
		userNameBox.getEditor().textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				theRealName = newValue;
			}
		});

		userConfigBox.setItems(FXCollections.observableArrayList(profile.getConfigList()));
		userConfigBox.getSelectionModel().select(profile.getConfig());

		// Ticking the box stores the option in the profile's config straight away.
		IsDedicatedServerCheckBox.setSelected(Options.startDedicatedServer.value());
		IsDedicatedServerCheckBox.setOnAction(new EventHandler<ActionEvent>() {
			public void handle(ActionEvent event) {
				System.out.println(IsDedicatedServerCheckBox.isSelected());
				Options.startDedicatedServer.set(IsDedicatedServerCheckBox.isSelected());
				profile.storeConfig();
			}

		});
		PingFilterComboBox
				.setItems(FXCollections.observableArrayList(PingFilterAll, PingFilter50, PingFilter100, PingFilter150,
						PingFilter250, PingFilter350));
		// Index 0 is "All", so by default FilterServerPing keeps every server.
		PingFilterComboBox.getSelectionModel().select(0);

		InitializeServerNameColumFactory(ServerNameColumnInternet);
		InitializeServerNameColumFactory(ServerNameColumnLAN);
		InitializeServerNameColumFactory(ServerNameColumnFavorite);
		InitializeServerNameColumFactory(ServerNameColumnFriends);
		InitializeServerNameColumFactory(ServerNameColumnHistory);

		InitializeVersionColumn(ServerVersionColumnInternet);
		InitializeVersionColumn(ServerVersionColumnLAN);
		InitializeVersionColumn(ServerVersionColumnFavorite);
		InitializeVersionColumn(ServerVersionColumnFriends);
		InitializeVersionColumn(ServerVersionColumnHistory);

		ClientVersionText.setText("Version: " + SteamVersion.getCurrentVersion().toString());

		// From here on, tab changes start refreshes once the tab listener is registered after load
		// returns.
		isServerBrowserInitialized = true;
		// Runs the caller's callback once the controls are ready, still inside the constructor's
		// load call.
		callback.run();

		requestFocus();
		toFront();

		// First request, for whichever tab the layout selects initially.
		Refresh();
	}

	/**
	 * Shows the name as text and as a tooltip with the same text, so a name cut off by the column
	 * width can be read in full. Empty and reused cells clear both.
	 */
	private void InitializeServerNameColumFactory(TableColumn<SteamServerFX, String> serverNameColumn) {
		serverNameColumn
				.setCellFactory(column -> new TableCell<SteamServerFX, String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);

						if (getItem() != null) {
							setText(getItem().toString());
							setTooltip(new Tooltip(getItem().toString()));
						}
						else {
							setText("");
							setTooltip(null);
						}
						setGraphic(null);
					}
				});
	}

	/**
	 * Colours the whole row by whether the server's version is compatible with the client: grey
	 * when it is not, #D2BA94 otherwise. Cells are reused across rows, so every branch sets a
	 * style, and empty rows get #D2BA94 so a reused row does not stay grey.
	 */
	private void InitializeVersionColumn(TableColumn<SteamServerFX, String> versionColumn) {
		versionColumn.setCellFactory(column -> new TableCell<SteamServerFX, String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				SteamVersion version = new SteamVersion(item);
				setText(empty ? "" : getItem().toString());
				setGraphic(null);
				TableRow currentRow = getTableRow();
				if (currentRow != null) {
					if (!isEmpty()) {
						if (!SteamVersion.getCurrentVersion().isCompatibleWith(version)) {
							currentRow.setStyle("-fx-control-inner-background:grey");
						}
						else {
							currentRow.setStyle("-fx-control-inner-background:#D2BA94");
						}
					}
					else {
						currentRow.setStyle("-fx-control-inner-background:#D2BA94");
					}
				}
			}
		});
	}

	@FXML
	public void changeProfile() {
		// Handler for the name box selection; it reloads the profile for the chosen name.
		String name = userNameBox.getSelectionModel().getSelectedItem();
		triggerChangeProfile(name);
	}

	/**
	 * Loads the named player, then replaces the config choices with that player's list and selects
	 * its current config.
	 */
	public void triggerChangeProfile(String name) {
		System.out.println("Changed profile " + name);
		profile.loadPlayer(name);
		dontChange = true;
		userConfigBox.setItems(FXCollections.observableArrayList(profile.getConfigList()));
		userConfigBox.getSelectionModel().select(profile.getConfig());
		dontChange = false;
	}

	/**
	 * Launch with the name taken from the name box.
	 */
	public void launchGame(String serverpasswrd) {
		launchGame(serverpasswrd, "");
	}

	/**
	 * Starts the game for the server the connect methods already wrote into WurmMain.serverIp and
	 * serverPort.
	 */
	public void launchGame(String serverpasswrd, String userNameOverride) {
		// Stops any list request before the guard, so it runs even on a repeated call.
		CancelRefresh();
		if (gameStarted) {
			return;
		}
		gameStarted = true;

		String username = "";
		// An empty override means the name comes from the name box; the popups that ask for a name
		// pass it here instead.
		if (userNameOverride.isEmpty()) {
			username = userNameBox.getValue();
			if (userNameBox.getSelectionModel().getSelectedIndex() == -1) {
				// custom name, not in list
				profile.createPlayer(username);
				// A name typed into the editor has no selected index, so a player is created and
				// loaded for it before associateConfig runs.
				profile.loadPlayer(username);
			}
		}
		else {
			username = userNameOverride;
		}
		profile.associateConfig();

		WurmClientBase.setServerPassword(serverpasswrd);
		// The account password is set to the Steam id as a string, not to anything typed.
		WurmClientBase.setPassword(WurmClientBase.steamHandler.getSteamIdAsString());
		WurmClientBase.setUsername(username);
		WurmClientBase.setExtraTileData(Options.isExtraTileData.value());
		List<String> checkedPackNames = new ArrayList<>();
		checkedPackNames.add("sound.jar");
		checkedPackNames.add("pmk.jar");
		checkedPackNames.add("graphics.jar");
		// Resources are built from the pack directory with the three pack names listed above.
		Resources resources = new Resources(GlobalData.getPackDirectory(), checkedPackNames);
		// Finds the first JavaFX screen that the browser window overlaps, then the AWT device with
		// exactly the same bounds, and tells the game client to start on it. When no device
		// matches, no startup device is set here.
		Screen mainScreen = Screen.getScreensForRectangle(getX(), getY(), getWidth(), getHeight()).get(0);
		Rectangle2D mainBounds = mainScreen.getBounds();
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();
		for (int i = 0; i < gs.length; i++) {
			GraphicsDevice device = gs[i];
			Rectangle rect = device.getDefaultConfiguration().getBounds();
			Rectangle2D bounds = new Rectangle2D(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
			if (bounds.equals(mainBounds))
				LwjglClient.setStartupDevice(device);
		}
		// Hides rather than closes; with implicit exit off, the runtime stays up for the game.
		hide();
		System.gc();
		WurmClientBase.launch(profile.launchProfile(), resources, false);

	}

	/**
	 * Reuses the shared settings window, points it back at this launcher and restarts it before
	 * showing.
	 */
	public void launchSettings() {
		WurmSettingsFX instance = WurmSettingsFX.getInstance(true);
		instance.setLauncherWindow(this);
		instance.restart();
		instance.show();
	}

	public void launchKeybinding() {
		// Checks the key bindings before opening the window.
		keyBindingWindow.checkForUpdates();
		keyBindingWindow.open(true);
	}

	public void launchForums() {
		try {
			// Opens the forum in the system browser; any failure, such as Desktop being
			// unsupported, is ignored.
			Desktop.getDesktop().browse(new URI("http://forum.gamesite.example")); //$NON-NLS-1$
		}
		catch (Exception useless) {
		}
	}

	public void launchWurmpedia() {
		try {
			Desktop.getDesktop().browse(new URI("http://www.gamewiki.example/index.php/Main_Page"));
		}
		catch (Exception useless) {
		}
	}

	public void launchCredits() {
		try {
			// Opens the credits page bundled with the client's resources.
			Desktop.getDesktop().browse(WurmClientBase.getResource("/html/credits_wu.html").toURI()); //$NON-NLS-1$
		}
		catch (Exception useless) {
		}
	}

	public void exitLauncher() {
		// Stops the timer first, so no update call runs after shutdownSteam, then ends the JavaFX
		// runtime and the JVM.
		steamCallbackTimer.cancel();
		WurmClientBase.steamHandler.shutdownSteam();
		Platform.exit();
		System.exit(0);
	}

	public void minimizeLauncher() {
		setIconified(true);
	}

	public void prepareDragLauncher(final MouseEvent evt) {
		// Example: with the window at x=100 and a press at screen x=150, xOffset is -50; dragging
		// to 400 moves the window to 350.
		xOffset = getX() - evt.getScreenX();
		yOffset = getY() - evt.getScreenY();
	}

	public void dragLauncher(final MouseEvent evt) {
		setX(evt.getScreenX() + xOffset);
		setY(evt.getScreenY() + yOffset);
	}

	/**
	 * Called with fresh results; copies them into the source list of the tab currently refreshing.
	 * With currentRefresh at None nothing is updated.
	 */
	public void UpdateServerList() {
		switch (currentRefresh) {
		case Internet:
			updateServerTab(dataInternet);
			break;
		case LAN:
			updateServerTab(dataLan);
			break;
		case Favorite:
			updateServerTab(dataFavorite);
			break;
		case Friends:
			updateServerTab(dataFriends);
			break;
		case History:
			updateServerTab(dataHistory);
			break;
		}
	}

	private void updateServerTab(final ObservableList<SteamServerFX> observableServerList) {
		// Runs on the JavaFX thread because lists that back visible tables must only change there.
		// Clearing and then refilling in order makes the list mirror getServerListFX() as it
		// stands when the runnable runs.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				observableServerList.clear();
				for (int i = 0; i < WurmClientBase.steamHandler.getServerListFX().size(); i++) {
					SteamServerFX server = WurmClientBase.steamHandler.getServerListFX().get(i);
					observableServerList.add(server);
				}
			}
		});
	}

	public void RefreshComplete() {
		// May be called from any thread. The changes are queued on the JavaFX thread, so
		// currentRefresh becomes None only when the runnable runs.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				RefreshButton.setDisable(false);
				CancelRefreshButton.setDisable(true);
				refreshingStatusLabel.setText("Refresh complete");
				currentRefresh = Refreshing.None;
			}
		});
	}

	public void Refresh() {
		// Chooses the request by the selected tab's id from the layout. Refresh and Connect stay
		// disabled and Cancel enabled until RefreshComplete.
		Tab currentTab = ServerTabPane.getSelectionModel().getSelectedItem();

		switch (currentTab.getId()) {
		case "internetTab":
			currentRefresh = Refreshing.Internet;
			RefreshInternet();
			break;
		case "LANTab":
			currentRefresh = Refreshing.LAN;
			RefreshLan();
			break;
		case "FavoriteTab":
			currentRefresh = Refreshing.Favorite;
			RefreshFavorite();
			break;
		case "FriendsTab":
			currentRefresh = Refreshing.Friends;
			RefreshFriends();
			break;
		case "HistoryTab":
			currentRefresh = Refreshing.History;
			RefreshHistory();
			break;
		}
		RefreshButton.setDisable(true);
		// Connect is disabled because the list is cleared and reloaded; a new selection enables it
		// again.
		ConnectButton.setDisable(true);
		CancelRefreshButton.setDisable(false);
	}

	/**
	 * Same as Refresh but driven by a Refreshing value; None returns before any button changes.
	 */
	public void RefreshByRefreshStatus(Refreshing refreshStatus) {
		switch (refreshStatus) {
		case Internet:
			currentRefresh = Refreshing.Internet;
			RefreshInternet();
			break;
		case LAN:
			currentRefresh = Refreshing.LAN;
			RefreshLan();
			break;
		case Favorite:
			currentRefresh = Refreshing.Favorite;
			RefreshFavorite();
			break;
		case Friends:
			currentRefresh = Refreshing.Friends;
			RefreshFriends();
			break;
		case History:
			currentRefresh = Refreshing.History;
			RefreshHistory();
			break;
		case None:
			return;
		}
		RefreshButton.setDisable(true);
		ConnectButton.setDisable(true);
		CancelRefreshButton.setDisable(false);
	}

	/**
	 * Cancels the request and resets the buttons and status through RefreshComplete.
	 */
	public void CancelRefresh() {
		WurmClientBase.steamHandler.cancelServerListRequest();
		RefreshButton.setDisable(false);
		RefreshComplete();
	}

	public void RefreshInternet() {
		// Clears the visible list at once; results arrive later through UpdateServerList.
		dataInternet.clear();
		WurmClientBase.steamHandler.requestInternetServerList();
		refreshingStatusLabel.setText("Refreshing internet servers");
	}

	public void RefreshLan() {
		dataLan.clear();
		WurmClientBase.steamHandler.requestLanServerList();
		refreshingStatusLabel.setText("Refreshing LAN servers");
	}

	public void RefreshFavorite() {
		dataFavorite.clear();
		WurmClientBase.steamHandler.requestFavoriteServerList();
		refreshingStatusLabel.setText("Refreshing favorite servers");
	}

	public void RefreshFriends() {
		dataFriends.clear();
		WurmClientBase.steamHandler.requestFriendsServerList();
		refreshingStatusLabel.setText("Refreshing friends servers");
	}

	public void RefreshHistory() {
		dataHistory.clear();
		WurmClientBase.steamHandler.requestHistoryServerList();
		refreshingStatusLabel.setText("Refreshing history servers");
	}

	@FXML
	public void ConnectToOfflineServer() {
		// The name is checked first, so the direct-connect dialog never opens with a name too
		// short to launch.
		if (!checkUsername()) {
			return;
		}

		serverBrowserDirectConnect.loadOptions();
		serverBrowserDirectConnect.show();
	}

	public void Connect() {
		if (!checkUsername()) {
			return;
		}
		// The table to connect from is chosen by the selected tab's id, as in Refresh.
		Tab currentTab = ServerTabPane.getSelectionModel().getSelectedItem();

		switch (currentTab.getId()) {
		case "internetTab":
			ConnectTo(tableViewInternet);
			break;
		case "LANTab":
			ConnectTo(tableViewLAN);
			break;
		case "FavoriteTab":
			ConnectTo(tableViewFavorite);
			break;
		case "FriendsTab":
			ConnectTo(tableViewFriends);
			break;
		case "HistoryTab":
			ConnectTo(tableViewHistory);
			break;
		}
	}

	/**
	 * Password-protected servers go to the password popup, which is expected to come back through
	 * ConnectWithPassword; other servers are connected here.
	 */
	public void ConnectTo(TableView<SteamServerFX> tableView) {
		if (tableView.getSelectionModel() == null || tableView.getSelectionModel().getSelectedItem() == null) {
			return;
		}

		if (tableView.getSelectionModel().getSelectedItem().getHasPassword()) {
			OpenServerPasswordDialog(tableView);
		}
		else {
			String version = tableView.getSelectionModel().getSelectedItem().getServerVersion();
			if (!versionCheck(version))
				return;

			String ip = "";
			ip = tableView.getSelectionModel().getSelectedItem().getIpAdress();
			String newIp = ip.substring(0, ip.indexOf(":"));
			String stringPort = ip.substring(ip.indexOf(":") + 1, ip.length());
			int newPort = Integer.parseInt(stringPort);
			WurmMain.serverIp = newIp;
			WurmMain.serverPort = newPort;

			long longIp = tableView.getSelectionModel().getSelectedItem().getIpAdressLong();
			short shortPort = tableView.getSelectionModel().getSelectedItem().getPort();
			short queryPort = tableView.getSelectionModel().getSelectedItem().getQueryPort();
			// Seconds since the epoch, used as the history entry's time.
			long unixTime = System.currentTimeMillis() / 1000L;

			// Records the server in history and publishes the connection as not password-protected
			// before launching.
			WurmClientBase.steamHandler.AddHistoryServer(longIp, shortPort, queryPort, unixTime);
			WurmClientBase.steamHandler.UpdateRichPresenceConnectionInfo(longIp, shortPort, queryPort, false, version);
			// Stopped before launch; a cancelled Timer cannot restart, so the browser gets no more
			// update calls from it.
			steamCallbackTimer.cancel();
			launchGame("");
		}
	}

	/**
	 * Same steps as the open-server branch of ConnectTo, but the connection info is flagged as
	 * password-protected, and the password and optional name override are passed to launchGame.
	 */
	public void ConnectWithPassword(TableView<SteamServerFX> tableView, String serverpasswrd, String userNameOverride) {
		if (tableView.getSelectionModel() == null || tableView.getSelectionModel().getSelectedItem() == null) {
			return;
		}

		String version = tableView.getSelectionModel().getSelectedItem().getServerVersion();
		if (!versionCheck(version))
			return;

		String ip = "";
		ip = tableView.getSelectionModel().getSelectedItem().getIpAdress();
		String newIp = ip.substring(0, ip.indexOf(":"));
		String stringPort = ip.substring(ip.indexOf(":") + 1, ip.length());
		int newPort = Integer.parseInt(stringPort);
		WurmMain.serverIp = newIp;
		WurmMain.serverPort = newPort;

		long longIp = tableView.getSelectionModel().getSelectedItem().getIpAdressLong();
		short shortPort = tableView.getSelectionModel().getSelectedItem().getPort();
		short queryPort = tableView.getSelectionModel().getSelectedItem().getQueryPort();
		long unixTime = System.currentTimeMillis() / 1000L;

		WurmClientBase.steamHandler.AddHistoryServer(longIp, shortPort, queryPort, unixTime);
		WurmClientBase.steamHandler.UpdateRichPresenceConnectionInfo(longIp, shortPort, queryPort, true, version);
		steamCallbackTimer.cancel();
		launchGame(serverpasswrd, userNameOverride);
	}

	/**
	 * Connect path for a server known only by its address. If startedFromNotRunningGame is true, a
	 * popup asks for the name, and for the password too when the server is protected. Otherwise a
	 * protected server asks only for the password and an open one connects at once.
	 */
	public void ConnectWithIpCheckForpassword(String ip, long LongServerAddress, boolean isPasswordProtected,
			boolean startedFromNotRunningGame, short queryPort, String version) {
		String newIp = ip.substring(0, ip.indexOf(":"));
		String stringPort = ip.substring(ip.indexOf(":") + 1, ip.length());
		int newPort = Integer.parseInt(stringPort);
		// The port is parsed twice: as an int for WurmMain and as a short for the handler calls.
		// Short.parseShort throws NumberFormatException above 32767, for example for "40000".
		short shortPort = Short.parseShort(stringPort);
		if (isPasswordProtected) {
			if (startedFromNotRunningGame)
				serverpopupWithName.showPopupWithIp(newIp, newPort, LongServerAddress, shortPort, queryPort, version);
			else
				serverpopup.showPopupWithIp(newIp, newPort, LongServerAddress, shortPort, queryPort, version);
		}
		else {
			if (startedFromNotRunningGame)
				serverBrowserUsernamePopup.showPopupWithIp(newIp, newPort, LongServerAddress, shortPort, queryPort,
						version);
			else {
				if (!versionCheck(version))
					return;

				WurmMain.serverIp = newIp;
				WurmMain.serverPort = newPort;
				long unixTime = System.currentTimeMillis() / 1000L;

				WurmClientBase.steamHandler.AddHistoryServer(LongServerAddress, shortPort, queryPort, unixTime);
				WurmClientBase.steamHandler.UpdateRichPresenceConnectionInfo(LongServerAddress, shortPort, queryPort,
						false, version);
				steamCallbackTimer.cancel();
				launchGame("");
			}
		}
	}

	/**
	 * Last step once host, port and any password are known; shortIp is passed where the other
	 * connect methods pass the short port.
	 */
	public void ConnectWithIp(String ip, int port, long longIp, short shortIp, short queryPort, String serverpasswrd,
			String userNameOverride, boolean isPasswordProtected, String version) {
		if (!versionCheck(version))
			return;

		WurmMain.serverIp = ip;
		WurmMain.serverPort = port;
		long unixTime = System.currentTimeMillis() / 1000L;
		WurmClientBase.steamHandler.AddHistoryServer(longIp, shortIp, queryPort, unixTime);
		WurmClientBase.steamHandler.UpdateRichPresenceConnectionInfo(longIp, shortIp, queryPort, isPasswordProtected,
				version);
		steamCallbackTimer.cancel();
		launchGame(serverpasswrd, userNameOverride);
	}

	private void OpenServerPasswordDialog(TableView<SteamServerFX> tableView) {
		serverpopup.showPopup(tableView);
	}

	public void ManageServer() {
		// With the dedicated box ticked, the handler starts the server process and the result is
		// only logged; otherwise a server launcher is searched for on disk.
		if (IsDedicatedServerCheckBox.isSelected()) {
			if (WurmClientBase.steamHandler.StartDedicatedServerProcess()) {
				System.out.println("Started a dedicated server.");
			}
			else {
				System.out.println("Could not start the dedicated server.");
			}
		}
		else {
			startNonDedicatedServer();
		}
	}

	/**
	 * Tries four relative launcher paths in order and stops at the first that exists; relative
	 * paths resolve against the JVM's working directory. An IOException from starting a found
	 * launcher ends the search and returns false.
	 */
	private boolean startNonDedicatedServer() {
		try {
			String path1 = "../../Wurm Unlimited Dedicated Server/WurmServerLauncher/WurmServerLauncher.exe";
			String path2 = "../Wurm Unlimited Dedicated Server/WurmServerLauncher/WurmServerLauncher.exe";
			String path3 = "../WurmServerLauncher/WurmServerLauncher.exe";
			String path4 = "/WurmServerLauncher/WurmServerLauncher.exe";

			if (startServerProcces(path1) || startServerProcces(path2) || startServerProcces(path3)
					|| startServerProcces(path4)) {
				return true;
			}
			System.out.println("Could not Start the server");
			return false;
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean startServerProcces(String path) throws IOException {
		String launchPath = path;

		if (Computer.isUnix()) {
			// On Unix the same path is tried with the .exe suffix removed.
			launchPath = launchPath.replace(".exe", "");
		}

		File file = new File(launchPath);
		// A missing file returns false, so the caller moves on to the next path.
		if (file.exists()) {
			System.out.println("Trying to launch " + launchPath);
			ProcessBuilder pb = null;

			if (Computer.isWindows()) {
				// On Windows the launcher runs through cmd.exe /c.
				pb = new ProcessBuilder("cmd.exe", "/c", file.getCanonicalPath());
			}
			else if (Computer.isUnix()) {
				pb = new ProcessBuilder(file.getCanonicalPath());
			}

			// The working directory is the folder holding the launcher that matched.
			pb.directory(file.getCanonicalFile().getParentFile());
			Process p = pb.start(); // may throw IOException

			// These asserts run only with assertions enabled; the read then waits until the child
			// closes its standard output.
			assert pb.redirectInput() == ProcessBuilder.Redirect.PIPE;
			assert p.getInputStream().read() == -1;
			return true;
		}
		System.out.println("Failed to launch " + launchPath);
		return false;
	}

	/**
	 * Maps a tab index to Refreshing. Indexes outside 0 to 4 give None, for which
	 * RefreshByRefreshStatus does nothing.
	 */
	public Refreshing getRefreshingEnumFromInt(int number) {
		switch (number) {
		case 0:
			return Refreshing.Internet;
		case 1:
			return Refreshing.LAN;
		case 2:
			return Refreshing.Favorite;
		case 3:
			return Refreshing.Friends;
		case 4:
			return Refreshing.History;
		default:
			return Refreshing.None;
		}
	}

	public Refreshing getCurrentRefreshing() {
		return currentRefresh;
	}

	public void AddServerToFavorite() {
		// Works on the selected row of the selected tab; with no selection nothing happens. The
		// favorite is stamped with the time in seconds.
		SteamServerFX selectedServer = getSelectedServer();

		if (selectedServer != null) {
			long unixTime = System.currentTimeMillis() / 1000L;
			WurmClientBase.steamHandler.AddFavoriteServer(selectedServer.getIpAdressLong(), selectedServer.getPort(),
					selectedServer.getQueryPort(), unixTime);
		}
	}

	private void RemoveServerFromFavorite() {
		SteamServerFX selectedServer = getSelectedServer();

		if (selectedServer != null) {
			WurmClientBase.steamHandler.RemoveFavoriteServer(selectedServer.getIpAdressLong(), selectedServer.getPort(),
					selectedServer.getQueryPort());
		}
	}

	private void RemoveServerFromHistory() {
		SteamServerFX selectedServer = getSelectedServer();

		if (selectedServer != null) {
			WurmClientBase.steamHandler.RemoveHistoryServer(selectedServer.getIpAdressLong(), selectedServer.getPort(),
					selectedServer.getQueryPort());
		}
	}

	/**
	 * Null when the tab's id is not one of the five or when its table has no selection.
	 */
	private SteamServerFX getSelectedServer() {
		TableView<SteamServerFX> currentTab = getSelectedServerTab();

		if (currentTab != null) {
			return currentTab.getSelectionModel().getSelectedItem();
		}

		return null;
	}

	private TableView<SteamServerFX> getSelectedServerTab() {
		Tab currentTab = ServerTabPane.getSelectionModel().getSelectedItem();

		switch (currentTab.getId()) {
		case "internetTab":
			return tableViewInternet;
		case "LANTab":
			return tableViewLAN;
		case "FavoriteTab":
			return tableViewFavorite;
		case "FriendsTab":
			return tableViewFriends;
		case "HistoryTab":
			return tableViewHistory;
		default:
			return null;

		}
	}

	/**
	 * Reapplies every filter on every tab. The predicates read the controls only when they run, so
	 * this must be called after any filter control changes.
	 */
	public void FilterAllServers() {
		FilterServer(filteredInternet);
		FilterServer(filteredLAN);
		FilterServer(filteredFriends);
		FilterServer(filteredFavorite);
		FilterServer(filteredHistory);
	}

	public void FilterServer(FilteredList<SteamServerFX> currentFilterList) {
		if (currentFilterList != null) {
			// A fresh predicate makes the FilteredList test every server again. A server is kept
			// only if it passes all six checks, which run in order and stop at the first failure.
			currentFilterList.setPredicate(serverToFilter -> {
				if (FilterName(serverToFilter) == false) {
					return false;
				}
				if (FilterServerFull(serverToFilter) == false) {
					return false;
				}
				if (FilterServerEmpty(serverToFilter) == false) {
					return false;
				}
				if (FilterServerPing(serverToFilter) == false) {
					return false;
				}
				if (FilterServerPassword(serverToFilter) == false) {
					return false;
				}
				if (FilterServerVersion(serverToFilter) == false) {
					return false;
				}
				return true;
			});
		}
	}

	/**
	 * Case-insensitive substring match using English lowercasing, so "Oak" matches "Old oak hall";
	 * an empty box keeps every server.
	 */
	public boolean FilterName(SteamServerFX serverToFilter) {
		if (serverToFilter != null) {
			String filterText = NameFilter.getText();
			if (filterText.isEmpty()) {
				return true;
			}
			if (serverToFilter.getServerName().toLowerCase(Locale.ENGLISH)
					.contains(filterText.toLowerCase(Locale.ENGLISH))) {
				return true;
			}
			return false;

		}
		return true;
	}

	/**
	 * Hides full servers only while the box is ticked.
	 */
	public boolean FilterServerFull(SteamServerFX serverToFilter) {
		if (serverToFilter != null) {
			boolean isChecked = ServerFullCheckBox.isSelected();
			if (isChecked == false) {
				return true;
			}
			if (serverToFilter.isServerFull()) {
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Hides empty servers only while the box is ticked.
	 */
	public boolean FilterServerEmpty(SteamServerFX serverToFilter) {
		if (serverToFilter != null) {
			boolean isChecked = ServerEmptyCheckBox.isSelected();
			if (isChecked == false) {
				return true;
			}
			if (serverToFilter.isServerEmpty()) {
				return false;
			}

			return true;
		}
		return true;
	}

	/**
	 * Hides password-protected servers only while the box is ticked.
	 */
	public boolean FilterServerPassword(SteamServerFX serverToFilter) {
		if (serverToFilter != null) {
			boolean isChecked = ServerPasswordCheckBox.isSelected();
			if (isChecked == false) {
				return true;
			}
			if (serverToFilter.getHasPassword()) {
				return false;
			}

			return true;
		}
		return true;
	}

	public boolean FilterServerVersion(SteamServerFX serverToFilter) {
		if (serverToFilter != null) {
			boolean isChecked = ServerVersionCheckBox.isSelected();
			if (isChecked == false) {
				return true;
			}
			// Hides servers whose version the client is not compatible with; versionCheck applies
			// the same test before connecting.
			if (!SteamVersion.getCurrentVersion().isCompatibleWith(serverToFilter.getServerVersion())) {
				return false;
			}
		}
		return true;
	}

	public boolean FilterServerPing(SteamServerFX serverToFilter) {
		if (serverToFilter != null) {
			String currentPingFilter = PingFilterComboBox.getValue();
			int serverping = serverToFilter.getPing();
			// Each choice keeps servers at or below its number: with "< 50", a ping of exactly 50
			// is kept and 51 is hidden.
			switch (currentPingFilter) {
			case PingFilterAll:
				return true;
			case PingFilter50:
				if (serverping <= 50) {
					return true;
				}
				else
					return false;
			case PingFilter100:
				if (serverping <= 100) {
					return true;
				}
				else
					return false;
			case PingFilter150:
				if (serverping <= 150) {
					return true;
				}
				else
					return false;
			case PingFilter250:
				if (serverping <= 250) {
					return true;
				}
				else
					return false;
			case PingFilter350:
				if (serverping <= 350) {
					return true;
				}
				else
					return false;
			}
		}
		return true;
	}

	/**
	 * Checks the name launchGame will use, the box's value. The name needs at least 4 characters:
	 * "Bob" is rejected, "Bobo" passes.
	 */
	private boolean checkUsername() {
		if (userNameBox.getValue() == null) {
			showUsernameTooShortWarning();
			return false;
		}
		String userNameToCheck = userNameBox.getValue().toString();
		if (userNameToCheck == null) {
			showUsernameTooShortWarning();
			return false;
		}
		if (userNameToCheck.length() <= 3) {
			showUsernameTooShortWarning();
			return false;
		}
		return true;
	}

	private void showUsernameTooShortWarning() {
		// showAndWait blocks until the user closes the dialog, so checkUsername returns false only
		// after that.
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("Error Dialog");
		alert.setHeaderText("Name is too short");
		alert.setContentText("The name must be over 3 characters");
		alert.showAndWait();
	}

	@FXML
	public void OpenTorroDexWebsite() {
		// Opens the site through the Application's host services instead of java.awt.Desktop,
		// which the other links use.
		application.getHostServices().showDocument("http://www.gamesite.example");
	}

	public boolean versionCheck(String version) {
		// Shows a blocking error and returns false when the client cannot join that version; the
		// connect methods then return before changing any state.
		if (!SteamVersion.getCurrentVersion().isCompatibleWith(version)) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Error Dialog");
			alert.setHeaderText("Version mismatch");
			alert.setContentText("The client and the server versions are not the same, either the client needs to be updated or the server.");
			alert.showAndWait();
			return false;
		}
		return true;
	}

	@FXML
	public void changeConfig() {
		if (dontChange) {
			return;
		}
		// Loads the chosen config into the profile and restarts the shared settings window.
		String configName = userConfigBox.getValue();
		profile.loadConfig(configName);

		WurmSettingsFX.getInstance(true).restart();
	}

	public void updateConfigSelection() {
		// Adds the profile's current config to the choices if it is missing, then selects it.
		if (!userConfigBox.getItems().contains(profile.getConfig()))
			userConfigBox.getItems().add(profile.getConfig());
		userConfigBox.getSelectionModel().select(profile.getConfig());
	}

	/**
	 * Runs on the timer thread, not on the JavaFX thread.
	 */
	class UpdateSteamTask extends TimerTask {
		@Override
		public void run() {
			WurmClientBase.steamHandler.update();
		}
	}
}
