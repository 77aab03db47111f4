package com.norbera.common.Manifest;

import java.util.Arrays;

/**
 * Reader of exhcategories_&lt;n&gt;.xml: {@code <ExhCategories><Category name="Gold" type="preview"/>}.
 * The name is an exhibitors.type value; type "preview" shows the exhibitors with their images.
 */
public class ExhCategoriesXml extends NorbeRaXml {

    private static final String elemNameArray = "Category";

    public ExhCategoriesXml(String fileNamePath, String name) {
        // The one element name becomes a one-entry list, so element list 0 holds the Category
        // elements.
        super(fileNamePath, name, "ExhCategories", Arrays.asList(elemNameArray.split(",")), false);
    }

    public int GetNumCategories() {
        return getNumSubItems(0);
    }

    public String GetTypeName(int index) {
        NorbeRaElement element = GetElement(index);
        // An index with no element gives "" rather than null, and GetType below does the same.
        return element == null ? "" : element.GetAttribute("name");
    }

    public String GetType(int index) {
        NorbeRaElement element = GetElement(index);
        return element == null ? "" : element.GetAttribute("type");
    }
}
