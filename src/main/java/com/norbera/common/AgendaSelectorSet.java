package com.norbera.common;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a SelectorSet specifically for agenda selections
 *
 * The additions to SelectorSet are:
 * 
 * (1) it allows for time selectors (morning etc), days and
 * locations, and saves them internally as extended modes
 * 
 *	(2) it keeps display values for locations and rooms
 * 
 *
 */
public class AgendaSelectorSet extends SelectorSet {

    //-------------------------------
    // constants for extended modes (not part of SelectorSet parent class)
    public static final String MODE_TIME = "mae";
    /**
     * These mode names are stored in mExtendedModes rather than in the parent selector map.
     */
    public static final String MODE_LOC = "loc";
    public static final String MODE_NOW = "now";
    public static final String MODE_FUTURE = "future";
    public static final String MODE_DAY = "day";

    public static final String LOC_DISPLAY = "locdisplay";

    //-------------------------------
    // constants used to define time ranges for morning, afternoon, and evening
    // format is START##-##END
    public static final String TIME_MORNING = "00:00:00##-##11:59:59";
    /**
     * Each range is inclusive at both ends, and the three together cover the whole day with no
     * gaps.
     */
    public static final String TIME_AFTERNOON = "12:00:00##-##16:59:59";
    public static final String TIME_EVENING = "17:00:00##-##23:59:59";

    private Map<String, String> mExtendedModes = new HashMap<>();

    //-------------------------------
    // display values for locations and rooms

    protected String locDisplayValue = "";
    protected String locRoomsValue = "";

    //-------------------------------
    // make a copy, that includes the selector and extended mode maps
    @Override
    public SelectorSet Copy() {
        AgendaSelectorSet tmp = new AgendaSelectorSet();

        // Both maps are copied into new HashMaps so the copy can be changed apart from this set;
        // the map values are immutable strings.
        tmp.mExtendedModes = new HashMap<>(mExtendedModes);
        tmp.selectorMap = new HashMap<>(selectorMap);
        tmp.locDisplayValue = locDisplayValue;
        tmp.locRoomsValue = locRoomsValue;

        return tmp;
    }

    //-------------------------------
    // remove agenda selectors
    @Override
    public boolean Remove(String field_name) {
        String tmp = field_name;
        // Extended modes are checked first; the parent map is tried only when no extended mode by
        // that name exists.
        if (mExtendedModes.remove(tmp) != null) {
            return true;
        }
        return super.Remove(field_name);
    }

    // how many primitive selectors
    public int NumPrimary() {
        return super.Num();
    }

    // count extended selectors plus selectors
    @Override
    public int Num() {

        if (mExtendedModes == null) {
            return 0;
        } else {
            // Each extended mode counts once, however many ';'-separated values it holds.
            return mExtendedModes.size() + super.Num();
        }

    }

    // count remaining, excluding one
    @Override
    public int Num(String excludeField) {
        if (excludeField != null && excludeField.length() > 0 ) {
            String val = excludeField;

            // map field names to extended mode names
            if ( val.equals("start") ) {
                // The field names "start" and "date" map onto the extended modes "mae" and "day".
                val="mae";
            } else if ( val.equals("date") ) {
                val="day";
            }

            if ( mExtendedModes.keySet().contains(val) ) {
                // The excluded extended mode is taken off the extended count; the result also adds
                // the parent's own count with the exclusion.
                return super.Num(excludeField) + mExtendedModes.size() - 1;
            }

            return super.Num(excludeField) + mExtendedModes.size();
        }
        return Num();
    }

    // count remaining, excluding several
    @Override
    public int Num(Collection<String> excludeFields) {
        if ( excludeFields != null && excludeFields.size() > 0 ) {
            int i = Num();

            Iterator<String> itr = excludeFields.iterator();
	        String val;
	        while(itr.hasNext()) {
		        val = itr.next().toString();
		        // A name present in both maps lowers the count twice.
		        if ( IsSet(val) ) {
			        i--;
		        }
		        if ( mExtendedModes.containsKey(val) ) {
			        i--;
		        }
	        }

	        return i;
        }

        return Num();

    }

    /**
     * get one of the extended modes, which don't actually fit within the regular modes
     *
     * @param pMode
     * @return
     */
    public String getExtendedMode(String pMode) {
        return mExtendedModes.get(pMode);
    }

    /**
     * get the extended modes that are set
     *
     * @return
     */
    public ArrayList<String> getExtendedModes() {
        return new ArrayList<String>(mExtendedModes.keySet());

    }

    /**
     * agenda selector add is linked to super class add, except MODE_DAY, MODE_TIME and MODE_LOC,
     * which are added to the extended mode map
     *
     * @param name
     * @param value
     * @return
     */
    @Override
    public boolean Add(String name, String value) {
        // Day, time and location go into the extended map; every other name goes to the parent
        // with an empty third argument.
        if (name.equals(MODE_DAY) || name.equals(MODE_TIME) || name.equals(MODE_LOC)) {
            return addExtendedMode(name, value);
        } else {
            return super.Add(name, value, "");
        }
    }

    /**
     * does the selector contain any params at all
     */
    @Override
    public boolean Empty() {
        if ( selectorMap.size() == 0 && mExtendedModes.size() == 0 ) {
            return true;
        }
        return false;
    }

    /**
     * add extended mode to map of extended modes
     *
     * @param mode
     * @param value
     */
    public boolean addExtendedMode(String mode, String value) {

        String newValue;

        String existingValue = mExtendedModes.get(mode);
        // Values are kept as one ';'-joined string; a duplicate value is refused and false is
        // returned.
        if ( existingValue != null ) {
            List<String> split = Arrays.asList(existingValue.split(";"));
            if ( split.contains(value) ) {
                return false;
            }
            newValue = existingValue + ";" + value;
        } else {
            newValue = value;
        }

        mExtendedModes.put(mode, newValue);
        return true;
    }

    /**
     * clear all values of one extended mode
     */
    public void clearExtendedMode(String pMode) {

        mExtendedModes.remove(pMode);

    }

    /**
     * remove single value from list of values of an extended mode
     *
     * @param pMode mode (i.e. loc)
     * @param value string to remove
     */
    public void removeExtendedMode(String pMode, String value) {
        String currentLocation = "";
        String listLocationItem = mExtendedModes.get(pMode);

        if ( listLocationItem != null ) {
            ArrayList<String> selectedList = new ArrayList<String>(Arrays.asList(listLocationItem.split(";")));

            // Only the first matching value is removed; the mode is dropped entirely once no
            // values remain.
            selectedList.remove(value);

            currentLocation = TextUtils.join(";",selectedList);

            if (currentLocation.equals("")) {
                mExtendedModes.remove(pMode);
            } else {
                mExtendedModes.put(pMode, currentLocation);
            }
        }
    }

    /**
     * remove all extended modes
     */
    public void clearExtendedModes() {

        mExtendedModes.clear();

    }

    /**
     * remove all modes
     */
    @Override
    public void Clear() {

        clearExtendedModes();

        // Extended modes are cleared before the parent map.
        super.Clear();

    }

    /**
     * get mode from extended hash map
     *
     * @param pTerm
     * @return
     */
    @Override
    public String GetValue(String pTerm) {

        // When a name exists in both maps, the extended mode value is the one returned.
        String val = mExtendedModes.get(pTerm);    // is it in the extended hash map
        if (val == null) {
            val = super.GetValue(pTerm);     // is it in the normal hash map
        }
        return val;
    }

    /**
     * concatenate all values together
     *
     * @return
     */
    @Override
    public String GetValueListAsString() {

        String ret = "";
        int cnt = 0;

        for (Iterator<Map.Entry<String, String>> it = mExtendedModes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> pairs = it.next();
            if (cnt > 0) {
                ret += ",";
            }
            ret += pairs.getValue();
            cnt++;
        }
        // The extended values are appended with a comma between them and the parent's list, e.g.
        // "a,b" + "x" gives "a,b,x".
        String parentList = super.GetValueListAsString();
        if (!TextUtils.isEmpty(parentList) && ret.length() > 0) {
            ret = "," + ret;
        }
        return parentList + ret;
    }

    // getters & setters

    /**
     * get displayable text for locations
     *
     * @return
     */
    public String GetLocDisplayValue() {
        return locDisplayValue;
    }

    /**
     * set displayable text for locations
     */
    public void SetLocDisplayValue(String newValue) {
        locDisplayValue = newValue;
    }

    /**
     * get displayable text for rooms
     *
     * @return
     */
    public String GetLocRoomsValue() {
        return locRoomsValue;
    }

    /**
     * set displayable text for rooms
     */
    public void SetLocRoomsValue(String newValue) {
        locRoomsValue = newValue;
    }

}
