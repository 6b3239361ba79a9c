/*
 * Unpacks a long into ten 3-bit face feature indices and turns each one into the mesh and texture
 * names used to look up face parts, plus a hair tint colour. loadFace decodes the value and
 * rebuilds every name. The save overloads only store a value without decoding it. All three then
 * refresh the mesh list, the hair tint and the changeHair flag in the same order. Getters expose
 * the names, the decoded indices, a shared mesh array and a shared mutable Color object, so
 * callers see later updates in place.
 */
package com.torrodex.client.renderer.cell;

import com.torrodex.client.renderer.Color;

public class PlayerFace {

    private String hairTypeModelName = "hair0";
    private String headTypeMeshName = "upperFace0";
    private String chinTypeMeshName = "lowerFace0";
    private String noseTypeMeshName = "nose0";
    private String facialHairMeshName = "facialHair0";
    private final String baseMeshName = "backpart";

    private String headTypeTextureName = "upperFace0";
    private String eyeTypeTextureName = "eyeType0";
    private String eyeBrowTypeTextureName = "eyebrow0";
    private String complexionTypeTextureName = "complexion0";
    
    private String chinTypeTextureName = "lowerFace0";
    private String hairTypeTextureName = "hairType0";
    private String facialHairTextureName = "facialHair0";
    private String eyeColorTextureName = "eyeColor0";
    private String hairColorTextureName = "hairColor0";
    private String skinColorTextureName = "skinColor0";
    private String noseTypeTextureName = "nose0";

    private int headType = 0;
    private int eyeType = 0;
    private int complexionType = 0;
    private int mouthType = 0;
    private int hairType = 0;
    private int noseType = 0;
    private int facialHairOrEyeBrow = 0;
    private int eyeColor = 0;
    private int hairColor = 0;
    private int skinColor = 0;
    private long ownface = 0;
    private String faceId = "";

    /**
     * Mask of the low three bits, value 7, so each feature index is 0..7 and fills one 3-bit slot.
     */
    private final byte bitMask = (byte) ((1 << 3) - 1);
    /**
     * Fixed order of head, chin, nose, facial hair, then base; filled by updateMeshTypes and
     * handed out as is by getMeshTypes.
     */
    private final String[] meshTypes = new String[5];
    /**
     * One Color instance is reused for every face; setHairColorDefault overwrites its channels
     * instead of replacing it.
     */
    private final com.torrodex.client.renderer.Color hairColorData = new com.torrodex.client.renderer.Color();
    /**
     * Starts true, so the first face always counts as a hair change; only setChangeHair clears it.
     */
    private boolean changeHair = true;
    /**
     * Empty at start, so the first load always sees a different hair model name.
     */
    private String lastHairType = "";

    /**
     * Worked example: face 43 is 3 + (5 << 3), which gives headType 43 & 7 = 3 and eyeType (43 >>
     * 3) & 7 = 5, so the names become upperFace3 and eyeType5.
     */
    public void loadFace ( long face, boolean isMale, byte bloodKingdom ) {

        // The cast happens before the mask. The ten slots reach only bit 29, so narrowing each
        // shifted value to int loses none of them.
        headType = (int) face & bitMask;
        eyeType = (int) ( face >> 3 ) & bitMask;
        complexionType = (int) ( face >> 6 ) & bitMask;
        mouthType = (int) ( face >> 9 ) & bitMask;
        hairType = (int) ( face >> 12 ) & bitMask;
        noseType = (int) ( face >> 15 ) & bitMask;
        facialHairOrEyeBrow = (int) ( face >> 18 ) & bitMask;
        eyeColor = (int) ( face >> 21 ) & bitMask;
        hairColor = (int) ( face >> 24 ) & bitMask;
        skinColor = (int) ( face >> 27 ) & bitMask;

        hairTypeModelName = "hair" + hairType;
        headTypeMeshName = "upperFace" + headType;
        chinTypeMeshName = "lowerFace" + mouthType;
        noseTypeMeshName = "nose" + noseType;

        headTypeTextureName = "upperFace" + headType;
        eyeTypeTextureName = "eyeType" + eyeType;
        complexionTypeTextureName = "complexion" + complexionType;
        chinTypeTextureName = "lowerFace" + mouthType;
        hairTypeTextureName = "hairType" + hairType;
        noseTypeTextureName = "nose" + noseType;
        eyeColorTextureName = "eyeColor" + eyeColor;
        hairColorTextureName = "hairColor" + hairColor;
        skinColorTextureName = "skinColor" + skinColor;
        // The facialHairOrEyeBrow slot means facial hair for males and eyebrow for females. Males
        // take their eyebrow from headType, and females always get facialHair0.
        if ( isMale ) {
            facialHairMeshName = "facialHair" + facialHairOrEyeBrow;
            facialHairTextureName = "facialHair" + facialHairOrEyeBrow;
            eyeBrowTypeTextureName = "eyebrow" + headType;
        } else {
            facialHairMeshName = "facialHair0";
            facialHairTextureName = "facialHair0";
            eyeBrowTypeTextureName = "eyebrow" + facialHairOrEyeBrow;
        }

        // Ten single digits, one per slot; for example, all zeros except hairType 2 gives
        // 0000200000.
        faceId = "" + headType + eyeType + complexionType + mouthType + hairType + noseType + facialHairOrEyeBrow + eyeColor + hairColor + skinColor;

        ownface = face;

        // Must follow the name updates, because the mesh array and the hair tint are both read
        // from the names just set.
        updateMeshTypes();
        calculatehairColour( bloodKingdom );
        // Flags a hair change only when the model name differs from the previous load or save. An
        // unchanged style leaves the flag as the caller last set it.
        if ( !lastHairType.equals( hairTypeModelName ) )
            changeHair = true;
        lastHairType = hairTypeModelName;
    }

    /**
     * Each argument must be 0..7, or it is added into its neighbour's slot. The face is packed and
     * stored but the names are not rebuilt, so the mesh list and hair tint come from the names of
     * the last loadFace until loadOwnface runs.
     */
    public long save ( long headType, long eyeType, long noseType, long chinType, long complexionType, long skinColor, long eyeColor, long hairType, long facialHairOrEyeBrow, long hairColor, byte bloodKingdom ) {
        // Each feature occupies its own 3-bit slot in the face value
        long face = headType + (eyeType << 3) + (complexionType << 6) + (chinType << 9) + (hairType << 12) + (noseType << 15) + (facialHairOrEyeBrow << 18) + (eyeColor << 21) + (hairColor << 24) + (skinColor << 27);

        ownface = face;

        updateMeshTypes();
        calculatehairColour( bloodKingdom );
        if ( !lastHairType.equals( hairTypeModelName ) )
            changeHair = true;
        lastHairType = hairTypeModelName;
        return face;
    }

    /**
     * Stores an already packed value as is; like the other overload, it leaves the names and
     * indices untouched.
     */
    public long save(long face, byte bloodKingdom ) {
        ownface = face;

        updateMeshTypes();
        calculatehairColour( bloodKingdom );
        if ( !lastHairType.equals( hairTypeModelName ) )
            changeHair = true;
        lastHairType = hairTypeModelName;
        return face;
    }

    /**
     * Re-decodes the stored value, for example after a save, so the names and indices catch up
     * with it.
     */
    public void loadOwnface( boolean isMale, byte bloodKingdom ) {
        loadFace( ownface, isMale, bloodKingdom );
    }

    public String getHeadTypeTextureName () {
        return headTypeTextureName;
    }

    public String getEyeTypeTextureName () {
        return eyeTypeTextureName;
    }

    public String getEyeBrowTypeTextureName () {
        return eyeBrowTypeTextureName;
    }

    public String getnoseTypeTextureName () { return noseTypeTextureName; }

    public String getComplexionTypeTextureName () { return complexionTypeTextureName; }

    public String getChinTypeTextureName () {
        return chinTypeTextureName;
    }

    public String getHairTypeTextureName () {
        return hairTypeTextureName;
    }

    public String getFacialHairTextureName () {
        return facialHairTextureName;
    }

    public String getEyeColorTextureName () {
        return eyeColorTextureName;
    }

    public String getHairColorTextureName () {
        return hairColorTextureName;
    }

    public String getSkinColorTextureName () {
        return skinColorTextureName;
    }

    public String getHairTypeModelName () {
        return hairTypeModelName;
    }

    public String getHeadTypeMeshName () {
        return headTypeMeshName;
    }

    public String getMouthTypeMeshName () {
        return chinTypeMeshName;
    }

    public String getNoseTypeMeshName () {
        return noseTypeMeshName;
    }

    public String getFacialHairMeshName () {
        return facialHairMeshName;
    }

    public String getFaceId () {
        return faceId;
    }

    public void updateMeshTypes() {
        meshTypes[0] = headTypeMeshName;
        meshTypes[1] = chinTypeMeshName;
        meshTypes[2] = noseTypeMeshName;
        meshTypes[3] = facialHairMeshName;
        meshTypes[4] = baseMeshName;
    }

    /**
     * Returns the internal array itself, whose contents change on each later load or save.
     */
    public String[] getMeshTypes() {
        return meshTypes;
    }

    private void calculatehairColour( byte bloodKingdom ) {

        // Every case, unknown kingdom ids included, ends in setHairColorDefault, so the tint
        // depends only on the hair colour texture name.
        switch( bloodKingdom ) {
            case 1: // HOTS
                setHairColorDefault();
                break;
            case 2:
                setHairColorDefault();
                break;
            case 4: // JK
                setHairColorDefault();
                break;
            case 8: // MR
                setHairColorDefault();
                break;
            default: // Default
                setHairColorDefault();
                break;
        }
    }

    /**
     * Same object as getHairColor; both return the shared instance that later loads overwrite.
     */
    public Color getHairColour() {
        return hairColorData;
    }

    public boolean getChangeHair() {
        return changeHair;
    }

    public void setChangeHair( boolean changeHair ) {
        this.changeHair = changeHair;
    }

    public int getHeadType(){
        return headType;
    }

    public int getEyeType() {
        return eyeType;
    }

    public int getComplexionType() {return complexionType; }
    
    public int getMouthType () {
        return mouthType;
    }

    public int getHairType () {
        return hairType;
    }

    public int getNoseType () {
        return noseType;
    }

    public int getFacialHairOrEyeBrow () {
        return facialHairOrEyeBrow;
    }

    public int getEyeColor () {
        return eyeColor;
    }

    public final int getHairColorValue(){ return hairColor; }

    public final Color getHairColor() {
        return hairColorData;
    }

    public int getSkinColor () {
        return skinColor;
    }

    /**
     * Picks RGB channels in 0..1 from the digit in the hair colour texture name. The name holds a
     * single digit 0..7 from its 3-bit slot, so exactly one branch matches; for example,
     * hairColor5 takes the sixth branch.
     */
    private void setHairColorDefault() {
        if ( getHairColorTextureName().contains( "0") ) {
            hairColorData.r = 0.14902f;
            hairColorData.g = 0.15294f;
            hairColorData.b = 0.16471f;
        }
        else if ( getHairColorTextureName().contains( "1") ) {
            hairColorData.r = 0.94118f;
            hairColorData.g = 0.83529f;
            hairColorData.b = 0.71765f;
        }  
        else if ( getHairColorTextureName().contains( "2") ) {
            hairColorData.r = 0.43137f;
            hairColorData.g = 0.28627f;
            hairColorData.b = 0.22353f;
        }  
        else if ( getHairColorTextureName().contains( "3") ) {
            hairColorData.r = 0.94118f;
            hairColorData.g = 0.90588f;
            hairColorData.b = 0.84314f;
        }
        else if ( getHairColorTextureName().contains( "4") ) {
            hairColorData.r = 0.76471f;
            hairColorData.g = 0.45098f;
            hairColorData.b = 0.23922f;
        }
        else if ( getHairColorTextureName().contains( "5") ) {
            hairColorData.r = 0.25490f;
            hairColorData.g = 0.18431f;
            hairColorData.b = 0.14902f;
        }
        else if ( getHairColorTextureName().contains( "6") ) {
            hairColorData.r = 0.768f;
            hairColorData.g = 0.67f;
            hairColorData.b = 0.329f;
        }
        else if ( getHairColorTextureName().contains( "7") ) {
            hairColorData.r = 0.615f;
            hairColorData.g = 0.223f;
            hairColorData.b = 0.066f;
        }
    }
}
