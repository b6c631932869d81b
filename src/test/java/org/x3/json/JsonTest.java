/*
 * Tests the JSON layer: parsing nested objects and arrays with typed getters and a toJson round
 * trip, writing JsonList as a top-level array, defaults for absent keys and a Fail reply, and
 * JsonObjects lookup, filtering and keying by a field.
 */
package org.x3.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.bson.BsonType;
import org.junit.Test;

public class JsonTest {

  @Test
  public void nestedObjectWithArrayOfObjectsIsParsedAndWrittenBack() {
    // The flag is spelled isSucess, the key that isSuccess reads and that RestHost's success
    // replies carry.
    String json = "{\"isSucess\": true, \"files\": [{\"id\": \"a\", \"status\": 1, \"duration\": 12}],"
        + " \"owner\": {\"name\": \"n\"}, \"tags\": [\"x\", \"y\"], \"size\": 12345678901}";
    JsonObject object = JsonUtil.parse(json);

    assertTrue(object.isSuccess());
    JsonObject file = object.getObjects("files").get(0);
    assertEquals(1, file.getInt("status"));
    // The number 12 is read back as the string "12" by getString.
    assertEquals("12", file.getString("duration"));
    assertEquals("n", ((JsonObject) object.get("owner")).getString("name"));
    assertEquals(Arrays.asList("x", "y"), object.get("tags"));
    // 12345678901 is above the int maximum of 2147483647, so the value must be kept as a long.
    assertEquals(12345678901L, object.getLong("size"));
    assertEquals(object, JsonUtil.parse(object.toJson()));
  }

  @Test
  public void jsonListIsWrittenAsTopLevelArray() {
    JsonList<String> strings = JsonList.create();
    strings.init(BsonType.STRING);
    strings.add("a");
    strings.add("b");
    // Elements are separated by a comma and one space.
    assertEquals("[\"a\", \"b\"]", strings.toJson());

    JsonList<JsonObject> objects = JsonList.create();
    objects.init(BsonType.DOCUMENT);
    objects.add(JsonObject.Create("k", 1));
    assertEquals("[{\"k\": 1}]", objects.toJson());
  }

  @Test
  public void replyWithoutSuccessFlagIsNoSuccessAndFailCarriesItsMessage() {
    JsonObject reply = JsonUtil.parse("{\"message\": \"m\"}");
    assertFalse(reply.isSuccess());
    // An absent boolean reads false, and an absent string reads null unless a default is given.
    assertFalse(reply.getBoolean("trace"));
    assertNull(reply.getString("site"));
    assertEquals("d", reply.getString("site", "d"));

    JsonObject fail = JsonObject.Fail("broken");
    assertFalse(fail.isSuccess());
    assertEquals("broken", fail.message());
    assertEquals(fail, JsonUtil.parse(fail.toJson()));
  }

  @Test
  public void objectsMapFindAndRemoveEmpty() {
    JsonObjects objects = JsonObjects.VOID();
    objects.add(JsonObject.Create("id", "a").append("v", "1"));
    objects.add(JsonObject.Create("id", "b").append("v", ""));
    objects.add(JsonObject.Create("id", "c").append("v", "null"));
    objects.add(JsonObject.Create("id", "d"));

    assertEquals("b", objects.find("id", "b").getString("id"));
    assertNull(objects.find("id", "z"));

    JsonObjects copy = JsonObjects.VOID();
    copy.addAll(objects);
    // Drops b with an empty string, c with the text "null" and d with no v, leaving only a.
    copy.removeEmpty("v");
    assertEquals(1, copy.size());
    assertEquals("a", copy.get(0).getString("id"));

    JsonObject map = objects.map("id");
    assertEquals(JsonObject.Create("v", "1"), map.get("a"));
    // map keys each object by its id and takes the id field out of the original objects, not out
    // of copies.
    assertFalse(objects.get(0).containsKey("id"));
  }
}
