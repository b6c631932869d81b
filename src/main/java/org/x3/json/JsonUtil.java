/*
 * Converts between JSON text and JsonObject, JsonObjects and lists. Reading walks a BSON
 * JsonReader recursively, with readValue choosing by the type the reader last reported. Writing
 * recurses through writeValue by Java type into a DocWriter over a StringWriter.
 */
package org.x3.json;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bson.AbstractBsonWriter;
import org.bson.BsonType;
import org.bson.json.JsonReader;

/**
 * Reads JSON into JsonObject and writes JsonObject, JsonObjects and JsonList as JSON through
 * DocWriter.
 */
public class JsonUtil {

	/**
	 * Nested objects become JsonObject, arrays of objects JsonObjects, other arrays lists.
	 */
	public static JsonObject parse(String json) {
		// The text must hold one JSON object at the top; the reader is closed afterwards.
		try (JsonReader reader = new JsonReader(json)) {
			return readObject(reader);
		}
	}
	public static String toJson(JsonObject object) {
		return write(object);
	}
	public static String toJson(JsonObjects objects) {
		return write(objects);
	}
	public static String toJson(JsonList<?> list) {
		return write(list);
	}

	private static JsonObject readObject(JsonReader reader) {
		JsonObject object = JsonObject.VOID();
		reader.readStartDocument();
		// readBsonType must come before each name and value, because readValue switches on the
		// type it sets.
		while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
			String name = reader.readName();
			object.append(name, readValue(reader));
		}
		reader.readEndDocument();
		return object;
	}
	private static Object readArray(JsonReader reader) {
		List<Object> values = new ArrayList<>();
		reader.readStartArray();
		// The reader reports END_OF_DOCUMENT at the end of an array as well.
		while (reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
			values.add(readValue(reader));
		}
		reader.readEndArray();
		// The first element decides: [{"a":1},{"b":2}] becomes JsonObjects, while [1,2] and []
		// stay lists.
		if (values.isEmpty() || !(values.get(0) instanceof JsonObject)) return values;
		JsonObjects objects = JsonObjects.VOID();
		for (Object value : values) objects.add((JsonObject) value);
		return objects;
	}
	private static Object readValue(JsonReader reader) {
		switch (reader.getCurrentBsonType()) {
			case DOCUMENT: return readObject(reader);
			case ARRAY: return readArray(reader);
			case STRING: return reader.readString();
			case INT32: return reader.readInt32();
			case INT64: return reader.readInt64();
			case DOUBLE: return reader.readDouble();
			case BOOLEAN: return reader.readBoolean();
			default:
				// Other types, such as null, dates and ids, are skipped so the reader moves past
				// them, and they read as null.
				reader.skipValue();
				return null;
		}
	}

	private static String write(Object value) {
		StringWriter out = new StringWriter();
		DocWriter writer = new DocWriter(out);
		// The writer only starts with a document; an array at the top needs the value state.
		if (!(value instanceof Map)) writer.updateState(AbstractBsonWriter.State.VALUE);
		writeValue(writer, value);
		writer.flush();
		return out.toString();
	}
	private static void writeValue(DocWriter writer, Object value) {
		if (value == null) {
			writer.writeNull();
		} else if (value instanceof Map) {
			writer.writeStartDocument();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Keys go through String.valueOf, so a null key is written as "null".
				writer.writeName(String.valueOf(entry.getKey()));
				writeValue(writer, entry.getValue());
			}
			writer.writeEndDocument();
		} else if (value instanceof JsonList) {
			JsonList<?> list = (JsonList<?>) value;
			writeValue(writer, list.isJsonObject() ? list.objects : list.values);
		} else if (value instanceof Collection) {
			writer.writeStartArray();
			for (Object item : (Collection<?>) value) writeValue(writer, item);
			writer.writeEndArray();
		} else if (value instanceof Boolean) {
			writer.writeBoolean((Boolean) value);
		} else if (value instanceof Integer) {
			writer.writeInt32((Integer) value);
		} else if (value instanceof Long) {
			writer.writeInt64((Long) value);
		} else if (value instanceof Number) {
			// Other Numbers, such as Float, Short or BigDecimal, are written as doubles.
			writer.writeDouble(((Number) value).doubleValue());
		} else {
			// Anything else is written as its toString text.
			writer.writeString(value.toString());
		}
	}
}
