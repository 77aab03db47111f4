package com.norbera.common.XmlData;

import com.norbera.common.Manifest.ProjectsXml;
import com.norbera.common.UrlFileStore;
import com.norbera.common.Utils.LogUtil;

import java.io.InputStream;

/**
 * The list of events the server offers (projects.xml): the stored copy is read by
 * ReadProjectsData, a fresh one is fetched by Request and reported to the handler.
 */
public class ProjectsData extends XmlData implements UrlFileStore.UrlFileStoreHandler {
    private static final String TAG = "ProjectsData";
    private static final String FILE_NAME = "projects.xml";

    public interface ProjectsDataHandler {
        public void ProjectsDataUpdate();
        public void ProjectsDataUpdateFailed();
    }

    private final ProjectsDataHandler handler;
    private ProjectsXml projectsXml = new ProjectsXml(null, "projects");

    public ProjectsData(ProjectsDataHandler handler) {
        this.handler = handler;
    }

    /** The last projects list read (empty until one is read). */
    public ProjectsXml GetProjectsXml() {
        return projectsXml;
    }

    /** Reads the stored projects.xml; false when there is none or it does not parse. */
    public boolean ReadProjectsData() {
        InputStream in = OpenFileInputStream(FILE_NAME);
        if (in == null) {
            LogUtil.d(TAG, "ReadProjectsData - no stored " + FILE_NAME);
            return false;
        }
        ProjectsXml xml = new ProjectsXml(null, "projects");
        if (!xml.parseXmlFile(in, true)) {
            LogUtil.e(TAG, "ReadProjectsData - " + FILE_NAME + " does not parse");
            return false;
        }
        projectsXml = xml;
        return true;
    }

    @Override
    public void UrlFileUpdate(String url, String path, String filename) {
        if (!FILE_NAME.equals(filename)) {
            LogUtil.w(TAG, "UrlFileUpdate: " + url + " stored as " + filename);
        }
        boolean ok = ReadProjectsData();
        if (handler != null) {
            if (ok) {
                handler.ProjectsDataUpdate();
            } else {
                handler.ProjectsDataUpdateFailed();
            }
        }
    }

    @Override
    public void UrlFileUpdateFailed(String url, int result) {
        LogUtil.e(TAG, "UrlFileUpdateFailed(" + url + ") = " + result);
        if (handler != null) {
            handler.ProjectsDataUpdateFailed();
        }
    }
}
