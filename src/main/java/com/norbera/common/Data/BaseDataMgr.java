/*
 * Builds HTML fragments for one table row and pairs placeholder tokens with their replacement
 * values in two parallel lists. HashCodeReplace reads a settings map and, for each key it finds,
 * calls EP_DATA_FILTER (which wraps EP_DATA_METADATA) or the subclass's EP_DATA_DESCRIPTION, then
 * appends the token and its value to the lists. Every method uses the table name and row id given
 * to the constructor. Results come back through one-element String arrays used as out parameters,
 * and the boolean return reports success.
 */
package com.norbera.common.Data;

import android.os.Build;
import android.text.TextUtils;

import com.norbera.common.App;
import com.norbera.common.EPPopoverView;
import com.norbera.common.Table.EPTable;
import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class BaseDataMgr {
    /**
     * table is used for filter lookups and inside generated links; tid is the row whose filter
     * values are fetched and the value of ##CURRENTID##.
     */
    protected String table, tid;

    BaseDataMgr(final String table, final String id) {
        this.table = table;
        tid = id;
    }

    //! Builds the description markup into EP_DATA_DESCRIPTION[0].
    abstract boolean EP_DATA_DESCRIPTION(String[] EP_DATA_DESCRIPTION);
    
    /**
     * Emits one div block per filter field that has values for this row. The output is cleared
     * first, so it is "" on the false paths. The method returns true as soon as FILTER_URN and
     * ParseURN both succeed, even if no block is added; it returns false when filtering is off or
     * the URN cannot be found or parsed.
     */
    boolean EP_DATA_METADATA(String [] EP_DATA_METADATA) {
        EP_DATA_METADATA[0] = "";
        
        if (EPPopoverView.FILTERING_ENABLED(table)) {
            final EPTable T = App.data().getTable(table);
            final ArrayList<String> valList = new ArrayList<>();
            final String []filter_urn = new String[1];

            // ParseURN fills valList in groups of three: the first entry is the display name and
            // the second is the field that is looked up and put in the link. The third entry is
            // not read here.
            if (EPPopoverView.FILTER_URN(table, filter_urn)
                && EPUtility.ParseURN(filter_urn[0], "selections", table, valList)) {
                // A list whose length is not a multiple of three produces no blocks, but the
                // method still returns true. Example: 6 entries give groups at idx 0 and 3, while
                // 7 entries give nothing.
                if ((valList.size() % 3) == 0) {
                    for (int idx = 0; idx < valList.size(); idx +=3) {
                        final ArrayList<String> fieldValList = new ArrayList<>();

                        // A field with no values for this row adds no block at all, not even an
                        // empty name div.
                        if (T.GetValueListForId(valList.get(idx+1), tid, fieldValList) && fieldValList.size() > 0) {
                            final String ss = "<div class='filter' data-name='" + TextUtils.htmlEncode(valList.get(idx)) + "'><div class='filter_name'>" + TextUtils.htmlEncode(valList.get(idx)) + "</div>";
                            EP_DATA_METADATA[0] += ss;
                            for (int i = 0; i < fieldValList.size(); i++) {
                                // Each value becomes a clickable div that navigates to
                                // urn:norbera:all:<table>:filter:<field>=<value>. The value is
                                // escaped for a JavaScript string and then HTML-encoded, because
                                // it sits in a JS string inside an HTML attribute.
                                final String ss2 = "<div class='filter_value' data-name='" + TextUtils.htmlEncode(fieldValList.get(i))
                                    + "' onclick=\"window.location.href='urn:norbera:all:" + table + ":filter:"
                                    + valList.get(idx+1) + "=" + TextUtils.htmlEncode(StringEscapeUtils.escapeEcmaScript(fieldValList.get(i)))
                                    + "'\">" + TextUtils.htmlEncode(fieldValList.get(i)) + "</div>";
                                EP_DATA_METADATA[0] += ss2;
                            }
                            EP_DATA_METADATA[0] += "</div>";
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Always returns true. When EP_DATA_METADATA fails and leaves "", the result is just "<div
     * class='filters'></div>".
     */
    boolean EP_DATA_FILTER(String[] EP_DATA_FILTER) {
        EP_DATA_FILTER[0] = "<div class='filters'>";
        // The metadata is built in its own array and appended between the opening and closing tags.
        final String[] metadata = new String[1];
        EP_DATA_METADATA(metadata);
        EP_DATA_FILTER[0] += metadata[0];
        EP_DATA_FILTER[0] += "</div>";
        return true;
    }
    
    /**
     * Appends the six standard tokens to orig, with their values at the same index in repl. A
     * token already in orig is skipped, so the caller's value wins and the two lists stay aligned.
     * Always returns true.
     */
    public boolean HashCodeStandardReplace(final ArrayList<String> orig, final ArrayList<String> repl) {
        final String username = App.data().getUsername("urn:norbera:udent:userprofile");

        if(!orig.contains("##CONFID##")) {
            orig.add("##CONFID##");
            repl.add(App.data().getCurrentConfid());
        }

        if(!orig.contains("##USERNAME##")) {
            orig.add("##USERNAME##");
            repl.add(username);
        }

        if(!orig.contains("##CURRENTID##")) {
            orig.add("##CURRENTID##");
            repl.add(tid);
        }
        
        if(!orig.contains("##PLATFORM##")) {
            orig.add("##PLATFORM##");
            repl.add("Android");
        }

        if(!orig.contains("##OS_VERSION##")) {
            orig.add("##OS_VERSION##");
            repl.add(String.valueOf(Build.VERSION.SDK_INT));
        }

        if(!orig.contains("##MODEL##")) {
            orig.add("##MODEL##");
            repl.add(Build.MODEL);
        }
        
        return true;
    }

    /**
     * Each of the two keys adds its token only when the map holds a non-empty value for it; absent
     * or empty keys add nothing. When the builder returns false, the token maps to "". Always
     * returns true.
     */
    public boolean HashCodeReplace(final HashMap <String, String> map, final ArrayList <String> orig, final ArrayList <String> repl) {
        String tmp = map.get("EP_DATA_FILTER");
        
        if(tmp != null && tmp.length() > 0) {
            final String[] EP_DATA_FILTER = new String[1];
            if(EP_DATA_FILTER(EP_DATA_FILTER)) {
                orig.add("##EP_DATA_FILTER##");
                repl.add(EP_DATA_FILTER[0]);
            } else {
                orig.add("##EP_DATA_FILTER##");
                repl.add("");
            }
        }

        tmp = map.get("EP_DATA_DESCRIPTION");
        if(tmp != null && tmp.length() > 0) {
            final String[] EP_DATA_DESCRIPTION = new String[1];
            if(EP_DATA_DESCRIPTION(EP_DATA_DESCRIPTION)) {
                final String username = App.data().getUsername("urn:norbera:udent:userprofile");
                // These six pairs are appended without the presence checks used in
                // HashCodeStandardReplace, so they are in the lists for the description expansion
                // below.
                orig.add("##CONFID##");
                repl.add(App.data().getCurrentConfid());
                orig.add("##USERNAME##");
                repl.add(username);
                orig.add("##CURRENTID##");
                repl.add(tid);
                orig.add("##PLATFORM##");
                repl.add("Android");
                orig.add("##OS_VERSION##");
                repl.add(String.valueOf(Build.VERSION.SDK_INT));
                orig.add("##MODEL##");
                repl.add(Build.MODEL);
                // replaceEach needs arrays. It is given every pair collected so far, including
                // caller-supplied pairs and ##EP_DATA_FILTER## if that was added above.
                // replaceEach makes a single pass, so tokens inside replacement values are not
                // expanded again.
                final String[] origArr = orig.toArray(new String[0]);
                final String[] replArr = repl.toArray(new String[0]);
                EP_DATA_DESCRIPTION[0] = StringUtils.replaceEach(EP_DATA_DESCRIPTION[0], origArr, replArr);
                // The description is registered only after its own expansion, so its token is not
                // applied to itself.
                orig.add("##EP_DATA_DESCRIPTION##");
                repl.add(EP_DATA_DESCRIPTION[0]);
            } else {
                orig.add("##EP_DATA_DESCRIPTION##");
                repl.add("");
            }
        }

        return true;
    }
}
