package com.torrodex.client.comm;

import java.io.IOException;

/**
 * The connection to the game server: sign-in and login, the client's messages (send*, moveTo...),
 * and update(), which reads the server's messages and hands each to the listener on the game
 * thread.
 */
public final class SimpleServerConnectionClass {
   private final ServerConnectionListenerClass listener;

   private String username;
   private String password;
   private String serverPassword;
   private boolean extraTileData;

   private volatile boolean connecting;
   private volatile boolean steamAuthenticateSuccess;
   private volatile String steamAuthenticateFailedMessage = "";
   private volatile boolean loggedIn;
   private volatile String loginStatus = "";
   private volatile long retryIn;
   private volatile boolean dev;
   private volatile boolean mayFly;

   public SimpleServerConnectionClass(ServerConnectionListenerClass listener) {
      this.listener = listener;
   }

   public ServerConnectionListenerClass getServerConnectionListener() {
      return listener;
   }

   /** extraTileData asks the server to send the extra bytes of the terrain strips. */
   public void setLoginInfo(String username, String password, String serverPassword, boolean extraTileData) {
      this.username = username;
      this.password = password;
      this.serverPassword = serverPassword;
      this.extraTileData = extraTileData;
   }

   /** Closes any open connection and opens one to host:port. */
   public void disconnectAndConnectTo(String host, int port) throws IOException {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Closes the connection; the next update() throws an IOException. */
   public void disconnect(String reason) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Reads the messages that arrived and hands them to the listener; end of stream throws. */
   public void update() throws IOException {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Sends the sign-in ticket; isConnecting() is true until the answer arrives. */
   public void sendSteamAuthTicket(boolean renewed) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Sends the login; isConnecting() is true until the answer arrives. */
   public void login(String steamId) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** True while an answer to the sign-in or the login is awaited. */
   public boolean isConnecting() {
      return connecting;
   }

   public boolean GetSteamAuthenticateSucces() {
      return steamAuthenticateSuccess;
   }

   public String getSteamAuthenticateFailedMessage() {
      return steamAuthenticateFailedMessage;
   }

   public boolean isLoggedIn() {
      return loggedIn;
   }

   public String getLoginStatus() {
      return loginStatus;
   }

   /** Seconds until a new login may be tried; -1 and -2 mean never. */
   public long getRetryIn() {
      return retryIn;
   }

   /** True when the login reply grants developer rights. */
   public boolean isDev() {
      return dev;
   }

   /** True when the login reply allows flying. */
   public boolean canFly() {
      return mayFly;
   }

   /** Reports the player's position; keys is the MovementChecker bitmap. */
   public void moveTo(float x, float y, float h, float xRot, byte keys, int layer, boolean speedChange, float moveMod,
         float fallMod) {
      throw new UnsupportedOperationException("not written yet");
   }

   /**
    * Reports the player's position with movement flags (0x01 on floor, 0x02 on bridge, 0x04
    * falling, 0x08 ground offset, 0x10 offset not immediate), bridge and ground offset.
    */
   public void moveToMod(float x, float y, float h, float xRot, byte keys, byte flags, int layer, long bridgeId,
         int groundOffset, boolean speedChange) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** Echoes the values the server set, each with its changed flag. */
   public void sendMovechanges(boolean mountSpeedChanged, short mountSpeed, boolean windImpactChanged, byte windImpact,
         boolean speedChanged, float speed, boolean windChanged, boolean climbingChanged, boolean climbing) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** The bridge the player is on; -10 for none. */
   public void sendNewBridgeId(long bridgeId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendTeleportOkNew(int teleportCounter) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendFlying(boolean flying) {
      throw new UnsupportedOperationException("not written yet");
   }

   /** A chat line to the window (e.g. ":Local"). */
   public void sendmessage5(String window, String message) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendPermissionsBack(int questionId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendPermissionsAddedManually(String playerName) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendPermissionsApplyChanges(int questionId, String newName, String newOwner, boolean manage,
         long[] playerIds, boolean[][] allowed) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendRequestMapPermissions() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendRemoveAnnotation(long annotationId, byte annotationType) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendOpenInventory(long windowId, long parentId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendMoveSomeItems(long targetId, long[] itemIds) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendEquipSomeItems(long[] itemIds) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendRequestFullRecipeList() {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendRequestForRecipe(short recipeId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendRecipeFavourite(short recipeId, boolean favourite) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendMarkRecipe(short recipeId) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendRecipeNotes(short recipeId, String notes) {
      throw new UnsupportedOperationException("not written yet");
   }

   public void sendRemoveRecipe(short recipeId) {
      throw new UnsupportedOperationException("not written yet");
   }
}
