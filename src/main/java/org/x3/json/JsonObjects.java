package org.x3.json;

import com.garlavex.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends a list of JsonObjects with operations keyed on a named field: a JsonObject keyed by
 * string, a HashMap keyed by long, a linear search, and in-place removal of entries whose field is
 * empty.
 */
public class JsonObjects extends ArrayList<JsonObject> {
	public static JsonObjects VOID() {
		return new JsonObjects();
	}
	public JsonObject map(String fieldName) {
		JsonObject map = new JsonObject();
		for (JsonObject object : this) {
			// remove takes the key field out of each listed object itself, so after map the list's
			// objects no longer carry it.
			String key = (String) object.remove(fieldName);
			map.append(key, object);
		}
		return map;
	}
    public HashMap<Long, JsonObject> hashMap(String fieldName) {
    	HashMap<Long, JsonObject> map = new HashMap<Long, JsonObject>();
        for (int i = 0; i < this.size(); i++) {
        	JsonObject object = this.get(i);
            Long id = object.getLong(fieldName);
            // HashMap.put keeps the last object for a repeated id.
            map.put(id, object);
        }
        return map;
    }
    public JsonObject find(String fieldName, String value) {
        for (int i = 0; i < this.size(); i++) {
        	JsonObject object = this.get(i);
            String id = object.getString(fieldName);
            // Returns the first object whose field matches, or null after a full pass.
            if (id.equals(value)) return object;
        }
        return null;
    }
    /**
     * Remove empty objects, where "fieldName" contents are empty
     */
    public void removeEmpty(String fieldName) {
        int i = 0;
        while (i < this.size()) {
        	JsonObject object = this.get(i);
        	// A missing field defaults to "", and the text "null" or "undefined" also counts as
        	// empty.
        	if (StringUtil.isEmpty(object.get(fieldName, ""))) {
        		this.remove(i);
        	} else {
        		// The index advances only when nothing was removed, because a removal shifts the
        		// next element into position i.
        		i++;
        	}
        }
    }

	public String toJson() {
		return JsonUtil.toJson(this);
	}
}
