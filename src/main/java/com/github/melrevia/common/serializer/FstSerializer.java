/*
 * Converts values to and from bytes with FST for Spring Data Redis, and wraps every FST failure in
 * Spring's SerializationException with the cause attached. Null and empty map onto each other:
 * null serializes to an empty array, and an empty or null array deserializes to null, so a null
 * value round-trips.
 */
package com.github.melrevia.common.serializer;

import org.apache.commons.lang3.ArrayUtils;
import org.nustaq.serialization.FSTConfiguration;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

/**
 * Redis serializer using FST. On Java 17 the JVM needs the '--add-opens' flags named in the README.
 */
public class FstSerializer implements RedisSerializer<Object> {

    /**
     * One configuration, built when the class loads and shared by every serializer instance and
     * every call.
     */
    private static final FSTConfiguration CONFIGURATION = FSTConfiguration.createDefaultConfiguration();

    @Override
    public byte[] serialize(Object object) throws SerializationException {
        if (object == null) {
            return new byte[0];
        }
        try {
            return CONFIGURATION.asByteArray(object);
        } catch (Exception e) {
            throw new SerializationException("Cannot serialize '" + object + "' with FST", e);
        }
    }

    @Override
    public Object deserialize(byte[] bytes) throws SerializationException {
        if (ArrayUtils.isEmpty(bytes)) {
            return null;
        }
        try {
            return CONFIGURATION.asObject(bytes);
        } catch (Exception e) {
            throw new SerializationException("Cannot deserialize bytes with FST", e);
        }
    }
}
