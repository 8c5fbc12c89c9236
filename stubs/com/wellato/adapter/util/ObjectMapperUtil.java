// Stand-in for the host framework's API (com.wellato.adapter), written from this project's call sites: not the real framework.
package com.wellato.adapter.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wellato.adapter.exception.DataAdapterException;

/** JSON mapping with Jackson. */
public final class ObjectMapperUtil {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private ObjectMapperUtil() {
    }

    public static <T> T readValue(String json, Class<T> type) throws DataAdapterException {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new DataAdapterException("Cannot read JSON as " + type.getSimpleName(), e);
        }
    }

    public static String writeValueAsString(Object value) throws DataAdapterException {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new DataAdapterException("Cannot write JSON", e);
        }
    }
}