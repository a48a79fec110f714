package app.json;

import com.google.gson.Gson;

/** Turns models into JSON text or trees and parses replies back into models. */
public class JsonSerializer {

    private final Gson gson;

    JsonSerializer(Gson gson) {
        this.gson = gson;
    }

    public String serialize(Object value) {
        return gson.toJson(value);
    }

    public String serialize(Object value, Class<?> type) {
        return gson.toJson(value, type);
    }

    public <T> T deserialize(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public JsonNode toNode(Object value) {
        return new JsonNode(gson.toJsonTree(value));
    }

    public String toJsonString(JsonNode node) {
        return gson.toJson(node.element);
    }
}
