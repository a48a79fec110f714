package app.json;

import app.api.ApiField;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

/** Configures the app's JSON serializer (Gson underneath). */
public class JsonBuilder {

    private final GsonBuilder gsonBuilder = new GsonBuilder();

    /** Only @ApiField fields are written and read; untyped numbers keep their text ("3", not "3.0"). */
    public JsonBuilder withDefaults() {
        gsonBuilder.setExclusionStrategies(new ExclusionStrategy() {
            public boolean shouldSkipField(FieldAttributes f) {
                return f.getAnnotation(ApiField.class) == null;
            }

            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER);
        return this;
    }

    public JsonSerializer build() {
        return new JsonSerializer(gsonBuilder.create());
    }
}
