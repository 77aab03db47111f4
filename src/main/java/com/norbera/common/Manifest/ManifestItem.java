package com.norbera.common.Manifest;

/**
 * One file of an event as listed by an Item line of manifest.xml.
 */
public class ManifestItem {

    /**
     * The kind of file, taken from an Item's type attribute. An unrecognised type becomes
     * ManifestTypeFile.
     */
    public enum ManifestType {
        ManifestTypeDb,
        ManifestTypeDefines,
        ManifestTypeLayout,
        ManifestTypeActivity,
        ManifestTypeCategories,
        ManifestTypeExhCategories,
        ManifestTypeFile
    }

    private final String mFileName;
    private final ManifestType mType;

    /**
     * Package-private, so items come from ManifestItemFactory.
     */
    ManifestItem(String fileName, ManifestType type) {
        mFileName = fileName;
        mType = type;
    }

    public String GetFileName() {
        return mFileName;
    }

    public ManifestType GetType() {
        return mType;
    }
}
