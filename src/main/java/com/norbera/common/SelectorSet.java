package com.norbera.common;

import com.norbera.common.Utils.EPUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The field selectors a table query is narrowed by: field name to SelectorVal. EPTable writes one
 * condition per field (field = value, or any of the ";"-joined values, or a "low##-##high" range);
 * an empty value selects rows whose field is ''.
 */
public class SelectorSet {
    /** URN value marking a filter as disabled (see EPFilterDataSource.getDisabledMetafilters). */
    private static final String DISABLED = "##DISABLE##";

    /**
     * The insertion order of the LinkedHashMap is what GetField(i) and GetValueListAsString
     * follow.
     */
    protected HashMap<String, SelectorVal> selectorMap = new LinkedHashMap<String, SelectorVal>();

    public SelectorSet Copy() {
        SelectorSet tmp = new SelectorSet();
        // The map is copied but its SelectorVal objects are shared between the copies. SelectorVal
        // has only final fields, so neither copy can change them for the other.
        tmp.selectorMap = new LinkedHashMap<String, SelectorVal>(selectorMap);
        return tmp;
    }

    /** Sets (adds or replaces) the selector; false when it already had that value. */
    public boolean Add(String field, String value) {
        return Add(field, value, "");
    }

    public boolean Add(String field, String value, String display) {
        SelectorVal old = selectorMap.get(field);
        // A null value compares as "", as SelectorVal stores it. A change of display text alone
        // does not count as a change.
        boolean changed = (old == null || !old.GetValue().equals(value == null ? "" : value));
        // Replacing an existing field keeps its original position in the map's order.
        selectorMap.put(field, new SelectorVal(value, display));
        return changed;
    }

    /** Changes the value of a selector that is set; does nothing for an unset field. */
    public void Set(String field, String value) {
        SelectorVal old = selectorMap.get(field);
        if (old != null) {
            // The display text is reset, so GetDisplayValue falls back to the new value.
            selectorMap.put(field, new SelectorVal(value, ""));
        }
    }

    public boolean Remove(String field) {
        return selectorMap.remove(field) != null;
    }

    /** Removes the selector of one field (through Remove, so subclasses drop their own modes too). */
    public void Clear(String field) {
        Remove(field);
    }

    public void Clear() {
        selectorMap.clear();
    }

    public boolean Empty() {
        return selectorMap.isEmpty();
    }

    public int Num() {
        return selectorMap.size();
    }

    /** Number of selectors not counting the given field. */
    public int Num(String excludeField) {
        return selectorMap.size() - (selectorMap.containsKey(excludeField) ? 1 : 0);
    }

    /** Number of selectors not counting the given fields. */
    public int Num(Collection<String> excludeFields) {
        int num = selectorMap.size();
        if (excludeFields != null) {
            for (String field : excludeFields) {
                if (selectorMap.containsKey(field)) {
                    num--;
                }
            }
        }
        return num;
    }

    public boolean IsSet(String field) {
        return selectorMap.containsKey(field);
    }

    /** The field of the i-th selector, in insertion order ("" when out of range). */
    public String GetField(int i) {
        // Walks the keys each call; this is linear in the number of selectors.
        Iterator<String> it = selectorMap.keySet().iterator();
        for (int idx = 0; it.hasNext(); idx++) {
            String field = it.next();
            if (idx == i) {
                return field;
            }
        }
        return "";
    }

    /** The value of a field's selector, or null when the field has none. */
    public String GetValue(String field) {
        SelectorVal val = selectorMap.get(field);
        return val == null ? null : val.GetValue();
    }

    public HashMap<String, SelectorVal> GetMap() {
        // This is the live map: changes made through it change this set.
        return selectorMap;
    }

    /** The display values of all selectors joined by ",", e.g. for a pre-filter label. */
    public String GetValueListAsString() {
        StringBuilder sb = new StringBuilder();
        for (SelectorVal val : selectorMap.values()) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(val.GetDisplayValue());
        }
        return sb.toString();
    }

    /** Adds the other set's selectors for fields this set does not select yet. */
    public void Merge(SelectorSet other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, SelectorVal> e : other.GetMap().entrySet()) {
            if (!selectorMap.containsKey(e.getKey())) {
                // This set's selectors win; taken entries are shared with the other set.
                selectorMap.put(e.getKey(), e.getValue());
            }
        }
    }

    public void initWithURN(String urn, ArrayList<String> filterableFields) {
        initWithURN(urn, filterableFields, false);
    }

    /**
     * Adds a selector for each "field=value" of a filter URN such as
     * urn:norbera:all:agenda:filter:categoryid=Track A, when the field is filterable; with
     * bSkipDisabled the values marked "##DISABLE##" are left out.
     */
    public void initWithURN(String urn, ArrayList<String> filterableFields, boolean bSkipDisabled) {
        String[] activity = new String[1];
        String[] type = new String[1];
        ArrayList<String> values = new ArrayList<String>();
        if (urn == null || !EPUtility.ParseURNForTypeAndActivity(urn, activity, type, values)) {
            return;
        }
        for (String pair : values) {
            String[] name = new String[1];
            String[] val = new String[1];
            if (!EPUtility.ParseURNValue(pair, name, val) || name[0] == null || name[0].length() == 0) {
                continue;
            }
            // A null list accepts every field.
            if (filterableFields != null && !filterableFields.contains(name[0])) {
                continue;
            }
            if (bSkipDisabled && DISABLED.equals(val[0])) {
                continue;
            }
            // Goes through Add, so a later pair for the same field replaces an earlier one.
            Add(name[0], val[0]);
        }
    }
}
