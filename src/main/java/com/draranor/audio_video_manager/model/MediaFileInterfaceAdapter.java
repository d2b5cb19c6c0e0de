/*
 * Gson adapter that reads every JSON object as an AudioFile, whatever type was requested, and
 * writes objects with Gson's handling of their runtime class.
 */
package com.draranor.audio_video_manager.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class MediaFileInterfaceAdapter implements JsonSerializer, JsonDeserializer {

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final JsonObject jsonObject = json.getAsJsonObject();
        // JSON that is not an object makes getAsJsonObject throw.
        return context.deserialize(jsonObject, AudioFile.class);
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src);
    }
}
