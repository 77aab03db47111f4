package com.norbera.common.Manifest;

import java.util.Arrays;

/**
 * Reader of categories_&lt;n&gt;.xml: {@code <Categories><Category s="name" id="id" color="#RRGGBB"/>}.
 */
public class CategoriesXml extends NorbeRaXml {

    private static final String elemNameArray = "Category";

    public CategoriesXml(String fileNamePath, String name) {
        super(fileNamePath, name, "Categories", Arrays.asList(elemNameArray.split(",")), false);
    }

    /**
     * Colour of the category whose name (s) or id matches; "" when none does.
     */
    public String GetCategoryColor(String category) {
        // A null category yields "" without scanning.
        if (category == null) {
            return "";
        }
        for (int i = 0; i < getNumSubItems(0); i++) {
            NorbeRaElement element = GetElement(i);
            // A category matches by name or by id. The first match wins, so a name equal to an
            // earlier entry's id resolves to that earlier entry.
            if (element.GetAttribute("s").equals(category) || element.GetAttribute("id").equals(category)) {
                return element.GetAttribute("color");
            }
        }
        return "";
    }
}
