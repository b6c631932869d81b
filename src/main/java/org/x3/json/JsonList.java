/*
 * Holds a JSON array that is either a list of JsonObjects or a list of plain values, chosen by the
 * BSON type passed to init. Until init is called, type is NULL, objects is null and only values
 * exists.
 */
package org.x3.json;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonType;

public class JsonList<T> {
	private BsonType type = BsonType.NULL;
	public JsonObjects objects = null;
	public List<T> values = new ArrayList<>();

	public static JsonList create() {
		return new JsonList();
	}
	public boolean isNull() {
		return type == BsonType.NULL;
	}
	public boolean isJsonObject() {
		return type == BsonType.DOCUMENT;
	}
	/**
	 * A DOCUMENT type gets a fresh objects list and leaves values untouched; any other type
	 * replaces values with an empty list.
	 */
	public void init(BsonType type) {
		this.type = type;
		if (type == BsonType.DOCUMENT) objects = new JsonObjects();
		else values = new ArrayList<>();
	}
	public void add(Object value) {
		// Routing depends on this list's type, so documents must follow init(BsonType.DOCUMENT) or
		// objects is still null.
		if (type == BsonType.DOCUMENT) objects.add((JsonObject)value);
		else values.add((T)value);
	}
	public void addAll(T[] values) {
		for (int i = 0; i < values.length; i++) {
			this.values.add(values[i]);
		}	
	}
	public void addAll(JsonList<T> jsonList) {
		// Branches on the source list's type, not this one's, so this.objects must already exist
		// when the source holds documents.
		if (jsonList.isJsonObject()) this.objects.addAll(jsonList.objects);
		else this.values.addAll(jsonList.values);
	}
	public void delete(int n) {
		if (type == BsonType.DOCUMENT) objects.remove(n);
		else values.remove(n);
	}
    /**
     * These accessors only cast values, so the element type must match what was added.
     */
    public List<String> strings() {
    	return values == null ? new ArrayList<>() : (List<String>)values;
    }
    public List<Long> longs() {
    	return values == null ? new ArrayList<>() : (List<Long>)values;
    }
    public List<Integer> integers() {
    	return values == null ? new ArrayList<Integer>() : (List<Integer>)values;
    }
    public List<Float> floats() {
    	return values == null ? new ArrayList<Float>() : (List<Float>)values;
    }
	public int size() {
		return type == BsonType.DOCUMENT ? objects.size() : values.size();
	}
	public String toJson() {
		return JsonUtil.toJson(this);
	}
}
