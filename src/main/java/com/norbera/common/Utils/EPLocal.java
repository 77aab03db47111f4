/*
 * Serves localized strings from a table loaded from an XML asset, where each row is one string
 * number and each column one language. init parses the asset through LocalizeXml into shared
 * static state. The getString methods call init when the table is missing, then index the row by
 * string number and the column by the language set through SetLanguage or passed per call.
 * GetLocale turns three-letter language and country codes into those column constants.
 */
package com.norbera.common.Utils;

import android.content.res.AssetManager;

import com.norbera.common.App;
import com.norbera.common.Manifest.LocalizeXml;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Localized strings loaded from an XML asset, indexed by string number and by
 * the language constants below.
 */
public class EPLocal {
    /**
     * Rows are indexed by string number; getString uses the language constants below as column
     * positions, so EN_US is column 0.
     */
    protected static List<String[]> strList;
    /**
     * Set before loading, so only the first init call ever reads the asset, even when that read or
     * parse fails.
     */
    protected static boolean initialized = false;
    protected static int language = 0;

    protected static String xmlFilePath = "localization/local_0.xml";

    public static final int EN_US = 0;
    public static final int PT_BR = 1;
    public static final int NL = 2;
    public static final int EN_AU = 3;
    public static final int EN_CA = 4;
    public static final int EN_GB = 5;
    public static final int FR = 6;
    public static final int FR_CA = 7;
    public static final int DE = 8;
    public static final int IT = 9;
    public static final int JA = 10;
    public static final int KO = 11;
    public static final int PT = 12;
    public static final int RU = 13;
    public static final int ZH_CN = 14;
    public static final int ES = 15;
    public static final int ES_MX = 16;
    public static final int SV = 17;

    /**
     * The country code matters only for eng, por, fre or fra, and spa; for example ("por","BRA")
     * gives PT_BR, ("por","PRT") gives PT, and an unrecognised language gives EN_US.
     */
    static int GetLocale(String lang, String cc) {
        int val = EN_US;

        if (lang.equals("eng")) {
            if (cc.equals("USA")) {
                val = EN_US;
            }
            else if (cc.equals("CAN")) {
                val = EN_CA;
            }
            else if (cc.equals("AUS")) {
                val = EN_AU;
            }
            else if (cc.equals("GBR")) {
                val = EN_GB;
            }
            else {
                val = EN_US;
            }
        }
        else if (lang.equals("por")) {
            if (cc.equals("BRA")) {
                val = PT_BR;
            }
            else {
                val = PT;
            }
        }
        else if (lang.equals("dut") || lang.equals("nld")) {
            val = NL;
        }
        else if (lang.equals("fre") || lang.equals("fra")) {
            if (cc.equals("CAN")) {
                val = FR_CA;
            }
            else {
                val = FR;
            }
        }
        else if (lang.equals("ger") || lang.equals("deu")) {
            val = DE;
        }
        else if (lang.equals("ita")) {
            val = IT;
        }
        else if (lang.equals("jpn") || lang.equals("jav")) {
            val = JA;
        }
        else if (lang.equals("kor")) {
            val = KO;
        }
        else if (lang.equals("rus"))	{
            val = RU;
        }
        else if (lang.equals("chi") || lang.equals("zho")) {
            val = ZH_CN;
        }
        else if (lang.equals("spa")) {
            if (cc.equals("MEX")) {
                val = ES_MX;
            }
            else {
                val = ES;
            }
        }
        else if (lang.equals("swe")) {
            val = SV;
        }

        return val;
    }

    /**
     * Set the language used by getString(int).
     * @param Lang one of the language constants of this class
     */
    public static void SetLanguage(int Lang) {
        // Callers must pass one of the constants below that fits the loaded rows, since
        // getString(int) uses it directly as the column index.
        language = Lang;
    }

    public static String getString(int str_macro) {
        if (strList == null) {
            EPLocal.init();
        }
        String s;
        // Only a missing table yields an empty string here; a string number or language outside
        // the table propagates the index exception to the caller.
        if (strList != null) {
            if (str_macro >= strList.size()) {
                // try to reload the list of strings
                init();
            }
            s = strList.get(str_macro)[language];
        }
        else {
            s = "";
        }

        return s;
    }

    public static String getString(int str_macro, int lang_macro) {
        if (strList == null) {
            EPLocal.init();
        }

        if (str_macro >= strList.size()) {
            // try to reload the list of strings
            init();
        }

        String s;
        try {
            // ArrayIndexOutOfBoundsException is a subclass of IndexOutOfBoundsException, so a bad
            // string number, a bad language column and a null row all end in an empty string.
            s = strList.get(str_macro)[lang_macro];
        }
        catch (IndexOutOfBoundsException | NullPointerException except) {
            LogUtil.e("AtivLocal", "Localized String #" + str_macro + " is not found");
            s = "";
        }

        return s;
    }

    public static void init() {
        if (!initialized) {
            initialized = true;

            AssetManager asset = App.getAppContext().getAssets();
            InputStream is = null;

            try {
                is = asset.open(xmlFilePath);
            }
            catch (IOException except) {
                except.printStackTrace();
            }

            // When the asset cannot be opened the stack trace is printed and strList keeps its
            // previous value.
            if (is != null) {
                LocalizeXml xml = new LocalizeXml("./local_0.xml", "strings");
                if (xml != null) {
                    boolean parsed = xml.parseXmlFile(is, true);
                    // strList is replaced only after a successful parse.
                    if (parsed) {
                        strList = xml.GetStrings();
                    }
                }
            }
        }
    }
}
