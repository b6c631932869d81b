/*
 * Creates a BSON JSON writer that uses relaxed output mode from one shared static settings
 * builder, and exposes the protected setState to callers as updateState.
 */
package org.x3.json;

import java.io.Writer;

import org.bson.AbstractBsonWriter;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriter;
import org.bson.json.JsonWriterSettings;

/**
 * Subclass in order to invoke protected setState()
 */
public class DocWriter extends JsonWriter {
	/**
	 * Each constructor calls build(), so changes made to this public builder affect writers
	 * created afterwards.
	 */
	public static JsonWriterSettings.Builder builder = JsonWriterSettings.builder();
	static {
		builder.outputMode(JsonMode.RELAXED);
	}

	public DocWriter(Writer writer) {
		super(writer, builder.build());
	}

	public void updateState(final AbstractBsonWriter.State state) {
		super.setState(state);
	}
}
