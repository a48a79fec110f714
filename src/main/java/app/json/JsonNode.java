package app.json;

import com.google.gson.JsonElement;

/** A JSON tree node: an object (put, putBoolean) or an array (get, set). */
public class JsonNode {

    final JsonElement element;

    JsonNode(JsonElement element) {
        this.element = element;
    }

    public JsonNode asObject() {
        return this;
    }

    public JsonNode asArray() {
        return this;
    }

    public void put(String name, String value) {
        element.getAsJsonObject().addProperty(name, value);
    }

    public void putBoolean(String name, boolean value) {
        element.getAsJsonObject().addProperty(name, value);
    }

    public JsonNode get(int index) {
        return new JsonNode(element.getAsJsonArray().get(index));
    }

    public void set(int index, JsonNode node) {
        element.getAsJsonArray().set(index, node.element);
    }
}
