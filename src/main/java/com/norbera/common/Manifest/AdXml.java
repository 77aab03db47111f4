package com.norbera.common.Manifest;

import java.util.Arrays;

/**
 * Reader of the downloaded ad.xml: {@code <Ads><Ad img="" url="" title=""/></Ads>}.
 */
public class AdXml extends NorbeRaXml {

    private static final String elemNameArray = "Ad";

    public AdXml(String fileNamePath, String name) {
        // The element list holds only "Ad", under the root "Ads".
        super(fileNamePath, name, "Ads", Arrays.asList(elemNameArray.split(",")), true);
    }
}
