/*
 * Holds a quote category parsed from JSON: an id, a name, and the pattern items built from its
 * "patternItems" array. Each item is created with a reference back to this category. Equality and
 * hashing both depend only on the id, so categories can serve as keys in hash-based collections.
 */
package com.elrivik.image_editor.pattern;

import com.elrivik.boilerplate.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuoteCategory {
    long id;
    String name;
    ArrayList<PatternItem> patternItems;

    public QuoteCategory(long id, String name, JSONArray jsonArray) {
        this.id = id;
        this.name = name;
        loadPatternItems(jsonArray);
    }

    public static void logDebug(String message) {
        Utils.logEvent("QuoteCategory", message);
    }

    public static QuoteCategory fromJson(JSONObject jsonObject) throws JSONException {
        return new QuoteCategory(jsonObject.getLong("id"),
                jsonObject.getString("name"),
                jsonObject.getJSONArray("patternItems"));
    }

    public String getName() {
        return name;
    }

    /**
     * Replaces any existing list. An element that is not a JSON object, or that PatternItem
     * rejects with a JSONException, is logged and skipped, so the count can be lower than the
     * array length.
     */
    public void loadPatternItems(JSONArray jsonArray) {
        patternItems = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++)
            try {
                patternItems.add(new PatternItem(jsonArray.getJSONObject(i), this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    /**
     * patternItems is filled by the constructor, so this count is available as soon as the object
     * exists.
     */
    public int getItemCount() {
        return patternItems.size();
    }

    public ArrayList<PatternItem> getPatternItems() {
        if (null == patternItems)
            patternItems = new ArrayList<>();
        return patternItems;
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        // Any argument that is not a QuoteCategory, null included, throws instead of returning
        // false.
        if (!(o instanceof QuoteCategory)) {
            logDebug("QuoteCategory equals, this should not happen");
            throw new RuntimeException("BackgroundFrameCategory equals, this should not happen : " + this + ",, " + o);
        }

        return ((QuoteCategory) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits of the id into the low 32 bits, so ids that compare equal in
        // equals get the same hash.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return id + " --- " + name + " ,, " + getItemCount();
    }
}
