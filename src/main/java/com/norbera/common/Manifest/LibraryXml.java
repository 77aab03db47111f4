/*
 * Edits the library XML document in memory. It adds "Item" elements that carry type, local,
 * download, url and path attributes, and it can remove or update the first item with a given url.
 * When no document is loaded, adding an item first creates an empty one. Deleting and updating act
 * only when the document has exactly one top-level node, the root, and otherwise return false
 * without changes.
 */
package com.norbera.common.Manifest;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LibraryXml extends NorbeRaXml {

    /**
     * Split on commas, this gives a single element name, "Item".
     */
    private static String elemNameArray = "Item";

    public LibraryXml(String fileNamePath) {
        super(fileNamePath, "Library", Arrays.asList(LibraryXml.elemNameArray.split(",")), false);
    }

    /**
     * Only the stored path changes; the loaded document is left as it is.
     */
    public void SetFilePath(String fileNamePath) {
        this.fileNamePath = fileNamePath;
    }

    public NorbeRaElement AddLibraryItem(String type, boolean bLocal, boolean bDownload, String sUrl, String sPath) {
        // NOTE: have a alternate way to create and open library.xml
        if (doc == null) {
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                doc = dBuilder.newDocument();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        }

        Element element = doc.createElement("Item");
        // The path written here is replaced by sPath further down, so only sPath remains on the
        // element.
        element.setAttribute("path", name);

        element.setAttribute("type", type);
        // The flags are stored as the strings "true" and "false", the same form SetLibraryItem
        // takes.
        if (bLocal)
            element.setAttribute("local", "true");
        else
            element.setAttribute("local", "false");

        if (bDownload)
            element.setAttribute("download", "true");
        else
            element.setAttribute("download", "false");

        element.setAttribute("url", sUrl);
        element.setAttribute("path", sPath);

        // The new element is returned wrapped only when InsertElement accepts it, and null
        // otherwise.
        if (InsertElement(element))
            return new NorbeRaElement(element);
        else
            return null;
    }

    /**
     * Only direct children of the root are searched. The first item whose url matches is removed,
     * and the loop stops at once, so any duplicates stay.
     */
    public boolean DeleteLibraryItem(String sUrl) {
        boolean bFound = false;
        NodeList nodes = doc.getChildNodes();
        int nodelen = nodes.getLength();
        if (nodelen == 1) {  // Norbera element...

            Element parent = (Element) nodes.item(0);
            NodeList child_nodes = parent.getChildNodes();
            for (int i = 0; i < child_nodes.getLength(); i++) {
                Node child_node = child_nodes.item(i);
                // Text and whitespace nodes between items are skipped by this check.
                if (child_node.getNodeType() == Node.ELEMENT_NODE) {
                    Element child_element = (Element) child_node;
                    String child_url = child_element.getAttribute("url");

                    if (child_url.equals(sUrl)) {
                        parent.removeChild(child_node);
                        bFound = true;
                        break;
                    }
                }
            }
        }
        return bFound;
    }


    /**
     * Updates local, download and path on the first item whose url matches, leaving type and url
     * unchanged. Returns false when no item matches.
     */
    public boolean SetLibraryItem(String sUrl, String sLocal, String sDownload, String sPath) {
        boolean bFound = false;
        NodeList nodes = doc.getChildNodes();
        int nodelen = nodes.getLength();
        if (nodelen == 1) {  // Norbera element...

            Element parent = (Element) nodes.item(0);
            NodeList child_nodes = parent.getChildNodes();
            for (int i = 0; i < child_nodes.getLength(); i++) {
                Node child_node = child_nodes.item(i);
                if (child_node.getNodeType() == Node.ELEMENT_NODE) {
                    Element child_element = (Element) child_node;

                    String child_url = child_element.getAttribute("url");
                    if (child_url.equals(sUrl)) {
                        child_element.setAttribute("local", sLocal);
                        child_element.setAttribute("download", sDownload);
                        child_element.setAttribute("path", sPath);
                        bFound = true;
                        break;
                    }
                }
            }
        }

        return bFound;

    }


}
