package com.norbera.common.Manifest;

import java.util.Arrays;

/**
 * Reader of the downloaded journal.xml (root journal); element list 0 holds the volumes, list 1
 * the issues.
 */
public class JournalXml extends NorbeRaXml {

    private static final String elemNameArray = "volume,issue";

    public JournalXml(String fileNamePath) {
        // The split order fixes the list indexes: volume is list 0 and issue is list 1.
        super(fileNamePath, "journal", Arrays.asList(elemNameArray.split(",")), true);
    }
}
