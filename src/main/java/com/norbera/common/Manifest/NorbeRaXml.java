/*
 * Loads one XML file into a DOM document, gives subclasses indexed access to its elements, and can
 * write the document back. Open chooses the source: a local file first, then a bundled asset.
 * Every source ends in parseXmlFile, which sets doc and its root elem together, and only when
 * parsing succeeds. The getters run a fresh getElementsByTagName on elem on each call, so counts
 * and elements include anything InsertElement added. Save writes to the same resolved path Open
 * reads first, so a document loaded from an asset is saved as a local file.
 */
package com.norbera.common.Manifest;

import com.norbera.common.App;
import com.norbera.common.Utils.FilesUtil;
import com.norbera.common.Utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Base of the event's XML readers. A path "./name" lies in the current event folder; a file that
 * is not there is read from the bundled asset "data/name" unless the reader is local only.
 * Element list k holds every element named elemNames[k], in document order.
 */
public class NorbeRaXml {
    private static final String TAG = "NorbeRaXml";

    /**
     * Either "./name", resolved by base name against FilesUtil.getDir(), or any other path, used
     * as it is; null makes Open and Save return false.
     */
    protected String fileNamePath;
    /**
     * Name shown in the parse error log.
     */
    protected String name;
    /**
     * Tag of the root element InsertElement creates when the document has none.
     */
    protected String rootTag;
    /**
     * Tag name of each element list, trimmed before lookup; list 0 is the one the one-argument
     * getters use.
     */
    protected List<String> elemNames;
    /**
     * True turns off the asset fallback in Open.
     */
    protected boolean bLocalOnly;

    /**
     * Null until a parse succeeds; a failed parse keeps the previous document.
     */
    protected Document doc;
    /** The document's root element. */
    protected Element elem;

    public NorbeRaXml(String fileNamePath, String name, String rootTag, List<String> elemNames,
                      boolean bLocalOnly) {
        this.fileNamePath = fileNamePath;
        this.name = name;
        this.rootTag = rootTag;
        this.elemNames = elemNames;
        this.bLocalOnly = bLocalOnly;
    }

    public NorbeRaXml(String fileNamePath, String rootTag, List<String> elemNames, boolean bLocalOnly) {
        // The name used in log messages defaults to the root tag.
        this(fileNamePath, rootTag, rootTag, elemNames, bLocalOnly);
    }

    /**
     * Reads fileNamePath (see the class comment).
     */
    public boolean Open() {
        if (fileNamePath == null) {
            return false;
        }
        // The asset fallback uses only the last path component, so "./manifest.xml" is looked up
        // as asset "data/manifest.xml".
        String baseName = new File(fileNamePath).getName();
        String path = localPath();
        // An existing local file always wins over the bundled asset.
        if (new File(path).exists()) {
            return OpenFile(path);
        }
        if (bLocalOnly) {
            LogUtil.w(TAG, "Not found: " + path);
            return false;
        }
        try {
            // AssetManager.open throws IOException when the asset is missing; parseXmlFile closes
            // the asset stream because bClose is true.
            return parseXmlFile(App.getAppContext().getAssets().open("data/" + baseName), true);
        } catch (IOException e) {
            LogUtil.e(TAG, "Not found: " + path + " nor asset data/" + baseName);
            return false;
        }
    }

    private String localPath() {
        // Only the base name survives for "./" paths, so "./sub/a.xml" maps to getDir()/a.xml.
        return fileNamePath.startsWith("./") ? FilesUtil.getDir() + "/" + new File(fileNamePath).getName()
                : fileNamePath;
    }

    /**
     * Writes doc (UTF-8) to fileNamePath.
     */
    public boolean Save() {
        if (doc == null || fileNamePath == null) {
            return false;
        }
        // Opening the stream truncates any existing file; try-with-resources closes it whether or
        // not the transform succeeds.
        try (FileOutputStream out = new FileOutputStream(localPath())) {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to save " + fileNamePath + ": " + e.getLocalizedMessage());
            return false;
        }
    }

    public boolean OpenFile(String path) {
        try {
            // FileNotFoundException is an IOException, so a vanished file is logged here;
            // parseXmlFile closes the stream.
            return parseXmlFile(new FileInputStream(path), true);
        } catch (IOException e) {
            LogUtil.e(TAG, "Unable to open " + path + ": " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Parses the stream into doc; bClose closes the stream afterwards.
     */
    public boolean parseXmlFile(InputStream is, boolean bClose) {
        if (is == null) {
            return false;
        }
        try {
            // Parser and configuration exceptions all fall into the catch below and leave doc and
            // elem untouched.
            Document parsed = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            doc = parsed;
            elem = parsed.getDocumentElement();
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to parse " + name + ": " + e.getLocalizedMessage());
            return false;
        } finally {
            // With bClose false, the caller keeps ownership of the stream.
            if (bClose) {
                try {
                    is.close();
                } catch (IOException e) {
                    LogUtil.w(TAG, "close: " + e.getLocalizedMessage());
                }
            }
        }
    }

    private NodeList getList(int list) {
        // An unloaded document or an out-of-range list reads as empty: counts are 0 and elements
        // are null.
        if (elem == null || elemNames == null || list < 0 || list >= elemNames.size()) {
            return null;
        }
        // getElementsByTagName matches descendants at any depth, not only direct children of the
        // root.
        return elem.getElementsByTagName(elemNames.get(list).trim());
    }

    public int getNumSubItems(int list) {
        NodeList nodes = getList(list);
        return nodes == null ? 0 : nodes.getLength();
    }

    public int GetNumItems() {
        return getNumSubItems(0);
    }

    public Element getElem(int index) {
        return getElem(0, index);
    }

    protected Element getElem(int list, int index) {
        NodeList nodes = getList(list);
        // Negative or too-large indexes return null rather than throwing.
        if (nodes == null || index < 0 || index >= nodes.getLength()) {
            return null;
        }
        return (Element) nodes.item(index);
    }

    public NorbeRaElement GetElement(int index) {
        return GetElement(0, index);
    }

    /**
     * Element index of list; null when there is none.
     */
    public NorbeRaElement GetElement(int list, int index) {
        Element e = getElem(list, index);
        return e == null ? null : new NorbeRaElement(e);
    }

    /**
     * Appends element to the root, creating the root (rootTag) in an empty document.
     */
    public boolean InsertElement(Element element) {
        if (doc == null || element == null) {
            return false;
        }
        if (elem == null) {
            elem = doc.getDocumentElement();
            if (elem == null) {
                elem = doc.createElement(rootTag);
                doc.appendChild(elem);
            }
        }
        // Appended as the root's last child, so if its tag is that of list 0, it becomes element
        // GetNumItems()-1 on the next call.
        elem.appendChild(element);
        return true;
    }
}
