package com.apptimize.core;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a whole stream as one plain JSON object.
 */
public final class JsonReader {

    /**
     * The stream was read but does not hold a JSON object.
     */
    @SuppressWarnings("serial")
    public static class JsonException extends Exception {
        JsonException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Thrown by read; ApiClient tells it apart from network failures.
     */
    @SuppressWarnings("serial")
    public static final class JsonReaderException extends JsonException {
        JsonReaderException(Throwable cause) {
            super(cause);
        }
    }

    public final JSONObject read(InputStream stream) throws IOException, JsonException {
        String text = new String(ActivityTracker.readAll(stream), "UTF-8");
        try {
            return new JSONObject(text);
        } catch (JSONException exception) {
            throw new JsonReaderException(exception);
        }
    }
}
