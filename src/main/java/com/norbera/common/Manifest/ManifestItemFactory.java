package com.norbera.common.Manifest;

import com.norbera.common.Utils.FilesUtil;

import java.io.File;

/**
 * Builds ManifestItems from manifest.xml's Item lines and checks an event's files.
 */
public class ManifestItemFactory {

    /**
     * Item type attribute (db, defines, layout, activity, categories, exhcategories; anything else
     * is a plain file) and file name.
     */
    static ManifestItem CreateManifestItem(String type, String fileName) {
        ManifestItem.ManifestType itemType;
        // Matching is exact and case-sensitive, so "DB" or an empty type gives a plain file.
        switch (type) {
            case "db":
                itemType = ManifestItem.ManifestType.ManifestTypeDb;
                break;
            case "defines":
                itemType = ManifestItem.ManifestType.ManifestTypeDefines;
                break;
            case "layout":
                itemType = ManifestItem.ManifestType.ManifestTypeLayout;
                break;
            case "activity":
                itemType = ManifestItem.ManifestType.ManifestTypeActivity;
                break;
            case "categories":
                itemType = ManifestItem.ManifestType.ManifestTypeCategories;
                break;
            case "exhcategories":
                itemType = ManifestItem.ManifestType.ManifestTypeExhCategories;
                break;
            default:
                itemType = ManifestItem.ManifestType.ManifestTypeFile;
                break;
        }
        return new ManifestItem(fileName, itemType);
    }

    /**
     * Whether the file lies in the folder of event confid.
     */
    public static boolean FileExistsLocal(String fileName, String confid) {
        // The path comes from FilesUtil.getFile for the event confid. Only a regular file counts,
        // so a directory of that name gives false.
        return new File(FilesUtil.getFile(confid, fileName)).isFile();
    }
}
