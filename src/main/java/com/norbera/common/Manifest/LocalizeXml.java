package com.norbera.common.Manifest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reader of localization/local_&lt;n&gt;.xml: {@code <strings><s id="N" fr="...">English</s></strings>}.
 * Entry N of GetStrings() holds one text per EPLocal language constant; a language without its
 * attribute gets the English text, a number without an element gets "".
 */
public class LocalizeXml extends NorbeRaXml {

    private static final String elemNameArray = "s";

    /** Attribute names, indexed like the EPLocal language constants. */
    private static final String[] LANGUAGES = {"en_us", "pt_br", "nl", "en_au", "en_ca", "en_gb",
            "fr", "fr_ca", "de", "it", "ja", "ko", "pt", "ru", "zh_cn", "es", "es_mx", "sv"};

    public LocalizeXml(String fileNamePath, String name) {
        super(fileNamePath, name, "strings", Arrays.asList(elemNameArray.split(",")), false);
    }

    public List<String[]> GetStrings() {
        List<String[]> strings = new ArrayList<>();
        for (int i = 0; i < getNumSubItems(0); i++) {
            NorbeRaElement element = GetElement(i);
            int id;
            try {
                // An id that is not a whole number skips the element. Negative ids are skipped
                // just below.
                id = Integer.parseInt(element.GetAttribute("id").trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (id < 0) {
                continue;
            }
            // Pads the list with all-"" rows, so ids may come in any order or with gaps. For
            // example, a first id of 3 adds rows 0 to 3.
            while (strings.size() <= id) {
                String[] empty = new String[LANGUAGES.length];
                Arrays.fill(empty, "");
                strings.add(empty);
            }
            String english = element.GetElement().getTextContent();
            String[] texts = strings.get(id);
            // A repeated id overwrites every language text of the earlier element with that id.
            for (int lang = 0; lang < LANGUAGES.length; lang++) {
                String text = element.GetAttribute(LANGUAGES[lang]);
                // An empty language attribute falls back to the element's English text.
                texts[lang] = text.equals("") ? english : text;
            }
        }
        return strings;
    }
}
