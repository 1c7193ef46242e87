/*
 * Checks masking of annotated String fields when Jackson writes them.
 */
package com.github.melrevia.common.json.serializer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.github.melrevia.common.json.annotation.StringMask;

import org.junit.jupiter.api.Test;

class JsonStringMaskSerializerTest {

    public static class Contact {
        @JsonSerialize(using = JsonStringMaskSerializer.class)
        @StringMask
        public String phone = "13812345678";

        @JsonSerialize(using = JsonStringMaskSerializer.class)
        @StringMask(pattern = StringMask.MaskPattern.HEAD_TAIL)
        public String mobile = "13812345678";

        @JsonSerialize(using = JsonStringMaskSerializer.class)
        @StringMask
        public String code = "12345678";
    }

    @Test
    void masksByPattern() throws Exception {
        JsonNode json = new ObjectMapper().readTree(new ObjectMapper().writeValueAsString(new Contact()));
        // The default pattern on 11 characters keeps the first four and the last four and stars
        // the three between.
        assertEquals("1381***5678", json.get("phone").asText());
        // HEAD_TAIL stars four characters at each end and keeps the middle 234.
        assertEquals("****234****", json.get("mobile").asText());
        // An 8-character value is expected back unchanged under the default pattern.
        assertEquals("12345678", json.get("code").asText());
    }
}
