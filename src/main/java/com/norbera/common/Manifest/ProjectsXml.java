/*
 * Reads the server's list of downloadable events and turns a project index into its attribute
 * strings or description text, with "" for any index or attribute that is not there.
 */
package com.norbera.common.Manifest;

import java.util.Arrays;

/**
 * Reader of the server's projects.xml, the events that can be downloaded:
 * {@code <Projects><Project confid="" appname="" start="" stop="" path="" manifest="url">description</Project>}.
 */
public class ProjectsXml extends NorbeRaXml {

    /**
     * Splitting on commas gives a single list, list 0, holding the Project elements.
     */
    private static final String elemNameArray = "Project";

    public ProjectsXml(String fileNamePath, String name) {
        // Local only: there is no bundled asset to fall back on.
        super(fileNamePath, name, "Projects", Arrays.asList(elemNameArray.split(",")), true);
    }

    private String attribute(int index, String attribute) {
        NorbeRaElement element = GetElement(index);
        // An out-of-range index gives "", the same as a missing attribute.
        return element == null ? "" : element.GetAttribute(attribute);
    }

    public String GetProjectConfid(int index) {
        return attribute(index, "confid");
    }

    public String GetProjectAppName(int index) {
        return attribute(index, "appname");
    }

    public String GetProjectStart(int index) {
        return attribute(index, "start");
    }

    public String GetProjectStop(int index) {
        return attribute(index, "stop");
    }

    public String GetProjectPath(int index) {
        return attribute(index, "path");
    }

    /**
     * The event's manifest URL, from which ManifestManager downloads it.
     */
    public String GetProjectManifestUrl(int index) {
        return attribute(index, "manifest");
    }

    public String GetProjectDescription(int index) {
        NorbeRaElement element = GetElement(index);
        // getTextContent joins the text of the element and all its descendants.
        return element == null ? "" : element.GetElement().getTextContent();
    }
}
