/*
 * Builds a player's body and face textures in two stages. First, background loader threads resolve
 * and prepare each source image layer. Then tick, called repeatedly, turns a finished set into a
 * combined texture with a builder. loadPlayerBody and loadPlayerFace record the inputs, start a
 * fresh loader and reset the prepared flags. Each loader publishes its results under the instance
 * lock only if it is still the newest, so superseded loads are dropped. When a built texture
 * reaches its listener, the done flag is set, and once both body and face are done, updateMesh is
 * raised for callers to poll and clear.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.options.Options;
import com.torrodex.client.resources.ResourceUrl;
import com.torrodex.client.resources.textures.PlayerFaceTextureBuilderGL;
import com.torrodex.client.resources.textures.PlayerTextureBuilderGL;
import com.torrodex.client.resources.textures.ResourceTextureLoader;
import com.torrodex.client.resources.textures.Texture;
import com.torrodex.client.resources.textures.TextureLoadListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PlayerTexture {

    /**
     * Filled only by the newest body loader under the instance lock, and cleared by tick after the
     * builder has consumed it.
     */
    private Map<String, Texture> preparedBodyTextures = new HashMap<>();
    /**
     * Insertion ordered, so layers reach the face builder in the order loadPlayerFace lists them.
     */
    private Map<String, Texture> preparedFaceTextures = new LinkedHashMap<>();
    
    private PlayerBodyTexture playerBodyTexture = new PlayerBodyTexture();
    private PlayerFaceTexture playerFaceTexture = new PlayerFaceTexture();
    /**
     * Each done flag is set by its listener when a built texture arrives and cleared by the
     * matching load call; while it is true, tick does not rebuild that part.
     */
    protected boolean doneLoadingFace = false;
    protected boolean doneLoadingBody = false;
    /**
     * Raised when the second of body and face finishes; cleared only through setUpdateMesh.
     */
    protected boolean updateMesh = true;
    protected boolean compress = true;
    
    private PlayerTextureBuilderGL bodyBuilder;
    private PlayerFaceTextureBuilderGL faceBuilder;
    
    private Thread bodyLoaderThread;
    private Thread faceLoaderThread;
    
    /**
     * Written by loader threads and read by tick, hence atomic; true means the matching prepared
     * map holds a finished set.
     */
    private AtomicBoolean bodyTexturesPrepared = new AtomicBoolean(false);
    private AtomicBoolean faceTexturesPrepared = new AtomicBoolean(false);
    
    private String textureResolution = "1024";
    private String faceTextureResolution = "1024";
    
    private ResourceUrl modelPath;
    private String baseTextureName;
    private String baseClothTextureName;
    private String skinColourName;
    private Map<String, PlayerArmorBuilderComponent> armorTexture;
    private byte kingdomId;
    private boolean lowRes;
    
    private String sex;
    
    /**
     * Static, so the 100 ms throttle in tick is shared by every instance.
     */
    private static long lastTextureGenerated = 0;
    private static final long GENERATION_TIMEOUT = 100;
    
    public PlayerTexture() {
        doneLoadingFace = false;
        doneLoadingBody = false;
    }
    
    /**
     * After any instance builds a texture, every instance skips ticks for 100 ms; within one call,
     * both body and face may still be built. The previous builder is deleted before its
     * replacement is made, and the prepared map is cleared once the builder holds the texture.
     */
    public void tick() {
        if(System.currentTimeMillis() - lastTextureGenerated < GENERATION_TIMEOUT) 
            return;
        if(!doneLoadingBody && bodyTexturesPrepared.get()) {
            if(bodyBuilder != null)
                bodyBuilder.delete();
            bodyBuilder = new PlayerTextureBuilderGL(preparedBodyTextures, modelPath, baseTextureName, baseClothTextureName, skinColourName, armorTexture, kingdomId, lowRes, compress);
            // Calls the listener directly, which sets doneLoadingBody and keeps this branch from
            // running again until the next loadPlayerBody.
            playerBodyTexture.textureLoaded(bodyBuilder.getTexture());
            preparedBodyTextures.clear();
            
            lastTextureGenerated = System.currentTimeMillis();
        }
        if(!doneLoadingFace && faceTexturesPrepared.get()) {
            if(faceBuilder != null)
                faceBuilder.delete();
            faceBuilder = new PlayerFaceTextureBuilderGL(preparedFaceTextures, lowRes);
            playerFaceTexture.textureLoaded(faceBuilder.getTexture());
            preparedFaceTextures.clear();
            
            lastTextureGenerated = System.currentTimeMillis();
        }
    }

    public void loadPlayerBody(ResourceUrl modelPath, String baseTextureName, String baseClothTextureName, String skinColourName, Map<String, PlayerArmorBuilderComponent> armorTexture, byte kingdomId, boolean lowRes){
        this.modelPath = modelPath;
        this.baseTextureName = baseTextureName;
        this.baseClothTextureName = baseClothTextureName;
        // The skin colour name gets the kingdom suffix before it joins the load set; the body
        // loader recognises it by the skinColor substring.
        this.skinColourName = getTextureNameWithKingdomSuffix(skinColourName, kingdomId);
        this.armorTexture = armorTexture;
        this.kingdomId = kingdomId;
        this.lowRes = lowRes;
        
        doneLoadingBody = false;
        
        // The old loader's results are dropped by the identity check in its run method anyway,
        // since bodyLoaderThread is replaced below.
        if(bodyLoaderThread != null) {
            bodyLoaderThread.interrupt();
        }
        
        if(lowRes){
            textureResolution = "256";
        } else {
            textureResolution = String.valueOf(Options.getTextureSize(Options.maxTextureSize));
        }
        
        // A set, so a name shared by several armour components loads once. Each armour texture
        // also queues its mask, so textures/a.png adds textures/Masks/a.png.
        HashSet<String> textures = new HashSet<>();
        for(PlayerArmorBuilderComponent comp : armorTexture.values()){
            for(String texture : comp.getTextureList()){
                textures.add(texture);
                textures.add(texture.replace("textures", "textures/Masks"));
            }
        }
        
        textures.add(baseTextureName);
        textures.add(baseClothTextureName);
        textures.add(this.skinColourName);
        
        // Replacing the current loader and resetting the flag under the lock keeps an older loader
        // from publishing between the two steps.
        synchronized(this) {
            bodyLoaderThread = new PlayerBodyTextureLoader(textures);
            bodyTexturesPrepared.set(false);
        }
        bodyLoaderThread.start();
    }
    
    public void loadPlayerFace(PlayerFace playerFace, byte birthKingdomId, boolean isMale, boolean lowRes){
        doneLoadingFace = false;
        
        // Must be set before the names below are built, since the suffix helpers read sex and
        // faceTextureResolution.
        this.sex = isMale ? "" : ".female";
        
        // For the face size, a configured 1024 drops to 512, larger sizes are capped at 1024 (2048
        // gives 1024), and lowRes forces 256.
        int texSize = Options.getTextureSize(Options.maxTextureSize);
        if(texSize == 1024) texSize = 512;
        texSize = Math.min(texSize, 1024);
        
        if(lowRes){
            texSize = 256;
        } 
        faceTextureResolution = String.valueOf(texSize);
        
        LinkedHashMap<String, String> toLoad = new LinkedHashMap<>();
        // Entry order sets the layer order in the face builder; for example, a female head with
        // upperFace0 at 512 resolves to upperFace0.female.512.
        toLoad.put("head", getTextureNameWithSexSufix(playerFace.getHeadTypeTextureName()));
        toLoad.put("eyeWhite", getTextureNameWithSexSufix("eyeWhite"));
        toLoad.put("eyeColor", getTextureNameWithKingdomAndResolutionSuffix(playerFace.getEyeColorTextureName() + sex, birthKingdomId));
        toLoad.put("eye", getTextureNameWithSexSufix(playerFace.getEyeTypeTextureName()));
        toLoad.put("eyebrow", getTextureNameWithSexSufix(playerFace.getEyeBrowTypeTextureName()));
        toLoad.put("chin", getTextureNameWithSexSufix(playerFace.getChinTypeTextureName()));
        toLoad.put("nose", getTextureNameWithSexSufix(playerFace.getnoseTypeTextureName()));
        toLoad.put("complexion", getTextureNameWithSexSufix(playerFace.getComplexionTypeTextureName()));
        toLoad.put("hair", getTextureNameWithSexSufix(playerFace.getHairTypeTextureName()));
        toLoad.put("facialHair", getTextureNameWithSexSufix(playerFace.getFacialHairTextureName()));
        // Hair colour takes neither the sex nor the resolution suffix, only Default.
        toLoad.put("hairColor", playerFace.getHairColorTextureName() + "Default");
        toLoad.put("color", getTextureNameWithKingdomSuffix(playerFace.getSkinColorTextureName(), birthKingdomId));
        
        synchronized(this) {
            faceLoaderThread = new PlayerFaceTextureLoader(toLoad);
            faceTexturesPrepared.set(false);
        }
        faceLoaderThread.start();
    }
    
    private String getTextureNameWithSexSufix(String textureName){
        return textureName + sex + "." + faceTextureResolution;
    }
    
    /**
     * Only Hots keeps its name, and every other kingdom becomes Default; for example,
     * eyeColor2.female with kingdom 1 at 512 gives eyeColor2.femaleHots.512.
     */
    private String getTextureNameWithKingdomAndResolutionSuffix(String textureName, byte kingdomId){
        String kName = getBirthKingdomName(kingdomId);
        if(!kName.equalsIgnoreCase("Hots"))
            kName = "Default";
        return textureName + kName + "." + faceTextureResolution;
    }
    
    private String getTextureNameWithKingdomSuffix(String textureName, byte kingdomId){
        String kName = getBirthKingdomName(kingdomId);
        if(!kName.equalsIgnoreCase("Hots"))
            kName = "Default";
        return textureName + kName;
    }
    
    /**
     * Inserts the body resolution after the first path segment, so textures/body.png at 1024
     * becomes textures/1024/body.png. Names without a slash pass through unchanged, and null gives
     * an empty string.
     */
    private String getTextureNameWithResolution(String textureName) {
        String resultTextureName = "";
        if(textureName != null) {
            if(textureName.indexOf('/') != -1) {
                String beginning = textureName.substring(0, textureName.indexOf('/'));
                String ending = textureName.substring(textureName.indexOf('/'));
                resultTextureName = beginning + "/" + textureResolution + ending;
            } else {
                resultTextureName = textureName;
            }
        }
        return resultTextureName;
    }

    /**
     * Maps the kingdom byte to a suffix; ids that are not listed give Default.
     */
    private static String getBirthKingdomName (byte kingdomId) {
        String baseTextureName = "Default";
        switch(kingdomId){
            case 1: // HOTS
                baseTextureName = "Hots";
                break;
            case 2:
                baseTextureName = "Default";
                break;
            case 4: // JK
                baseTextureName = "Jk";
                break;
            case 8: // MR
                baseTextureName = "Mr";
                break;
            default: // Default
                baseTextureName = "Default";
                break;
        }
        
        return baseTextureName;
    }
    
    public void setCompression(boolean compress) {
        this.compress = compress;
    }
    
    public void setUpdateMesh(boolean updateMesh) {
        this.updateMesh = updateMesh;
    }
    
    public boolean getUpdateMesh() {
        return updateMesh;
    }
    
    public Texture getFaceTexture() {
        return playerFaceTexture.getTexture();
    }
    public Texture getBodyTexture() {
        return playerBodyTexture.getTexture();
    }
    
    /**
     * Runs off the calling thread and touches the shared body state only inside the synchronized
     * block at the end.
     */
    class PlayerBodyTextureLoader extends Thread {
        
        HashSet<String> textures;
        
        public PlayerBodyTextureLoader(HashSet<String> layers) {
            bodyTexturesPrepared.set(false);
            this.textures = layers;
        }
        
        @Override
        public void run() {
            Map<String, Texture> prepared = new HashMap<>();
            for(String tex : textures) {
                  // Skin colour and mask names keep their form, and every other name gets the
                  // resolution folder inserted.
                  String result = (tex.contains("skinColor") ||  tex.contains("Masks/")) ? tex : getTextureNameWithResolution(tex);
                  try {
                      String key = result + Thread.currentThread().getId(); // key is made unique per loader thread
                      ResourceUrl url;
                      // Skin colour is resolved through the resource manager; every other layer is
                      // resolved relative to the model path.
                      if(tex.contains("skinColor")) {
                          url = WurmClientBase.getResourceManager().getResource(result);
                      } else {
                          url = modelPath.derive(result);
                      }
                      // A missing resource or a failed load skips only that layer, so the
                      // published set may be partial.
                      if(url == null) continue;
                      ResourceTextureLoader.prepareTexture(url, key, false);
                      prepared.put(result, ResourceTextureLoader.getPreparedTexture(url, key));
                  } catch (Exception ex) {
                      if (Options.USE_DEV_DEBUG) System.out.println("Could not load" + result);
                  } 
            }
            synchronized(PlayerTexture.this) {
                // Only the newest loader publishes; one replaced by a later loadPlayerBody keeps
                // its results to itself.
                if(bodyLoaderThread == this) {
                    preparedBodyTextures.clear();
                    preparedBodyTextures.putAll(prepared);
                    bodyTexturesPrepared.set(true);
                }
            }
        }
    }
    
    private class PlayerBodyTexture implements TextureLoadListener {

        private Texture bodyTexture;

        public PlayerBodyTexture () {
        }

        /**
         * Receives the built body texture from tick; updateMesh goes up only if the face has
         * already finished.
         */
        @Override
        public void textureLoaded ( final Texture texture ) {
            this.bodyTexture = texture;
            doneLoadingBody = true;
            if (doneLoadingFace) {
                updateMesh = true;
            }
        }

        protected Texture getTexture () {
            return bodyTexture;
        }
    }
    
    /**
     * Same pipeline as the body loader, but each layer is looked up by full name through the
     * resource manager and stored under its role key, such as head or eyeColor.
     */
    class PlayerFaceTextureLoader extends Thread {
        
        LinkedHashMap<String, String> textures;
        
        public PlayerFaceTextureLoader(LinkedHashMap<String, String> faceLayers) {
            faceTexturesPrepared.set(false);
            this.textures = faceLayers;
        }
        
        @Override
        public void run() {
            Map<String, Texture> prepared = new LinkedHashMap<>();
            for(Map.Entry<String, String> ent : textures.entrySet()) {
                String result = ent.getValue();
                try {
                      String key = result + Thread.currentThread().getId(); // key is made unique per loader thread
                      ResourceUrl url = WurmClientBase.getResourceManager().getResource(result);
                      if(url == null) continue;
                      ResourceTextureLoader.prepareTexture(url, key, false);
                      prepared.put(ent.getKey(), ResourceTextureLoader.getPreparedTexture(url, key));
                  } catch (Exception ex) {
                      if (Options.USE_DEV_DEBUG) System.out.println("Could not load" + result);
                  } 
            }
            synchronized(PlayerTexture.this) {
                // A face load started meanwhile replaces faceLoaderThread, so this result is
                // dropped.
                if(faceLoaderThread == this) {
                    preparedFaceTextures.clear();
                    preparedFaceTextures.putAll(prepared);
                    faceTexturesPrepared.set(true);
                }
            }
        }
    }

    private class PlayerFaceTexture implements TextureLoadListener {

        private Texture faceTexture;

        public PlayerFaceTexture () {
        }

        /**
         * Mirrors the body listener: it marks the face done and raises updateMesh once the body is
         * done too.
         */
        @Override
        public void textureLoaded ( final Texture texture ) {
            this.faceTexture = texture;
            doneLoadingFace = true;
            if (doneLoadingBody) {
                updateMesh = true;
            }
        }

        protected Texture getTexture () {
            return faceTexture;
        }
    }

    /**
     * Releases whichever builders exist; the prepared maps and flags are left as they are.
     */
    public void delete () {
        if(faceBuilder != null)
            faceBuilder.delete();
        if(bodyBuilder != null)
            bodyBuilder.delete();
    }
}
