/*
 * Jackson string serializer that masks values. createContextual reads @StringMask from the
 * property being serialized and returns a new instance with its pattern and length, or one with
 * the MIDDLE/4 defaults; serialize then writes the result of doMask. The settings live in
 * per-instance fields, so each property gets its own serializer rather than sharing one.
 */
package com.github.melrevia.common.json.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.github.melrevia.common.json.annotation.StringMask;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对 String 类型数据进行脱敏处理
 */
public class JsonStringMaskSerializer extends JsonSerializer<String> implements ContextualSerializer {
    private static final Logger logger = LoggerFactory.getLogger(JsonStringMaskSerializer.class);

    private StringMask.MaskPattern maskPattern;

    private int maskLength;

    public JsonStringMaskSerializer(StringMask.MaskPattern maskPattern, int maskLength) {
        this.maskPattern = maskPattern;
        this.maskLength = maskLength;
    }

    public JsonStringMaskSerializer() {
        this.maskPattern = StringMask.MaskPattern.MIDDLE;
        this.maskLength = StringMask.DEFAULT_MASK_LENGTH;
    }

    @Override
    public void serialize(String s, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        // Writes the masked text as a JSON string in place of the original value.
        jsonGenerator.writeString(doMask(s));
    }

    @Override
    public JsonSerializer<?> createContextual(SerializerProvider serializerProvider, BeanProperty beanProperty) {
        StringMask stringMask = beanProperty.getAnnotation(StringMask.class);
        if (Objects.nonNull(stringMask)) {
            // Copies the annotation's pattern and length into a fresh serializer, so this instance
            // stays unchanged.
            return new JsonStringMaskSerializer(stringMask.pattern(), stringMask.length());
        }
        return new JsonStringMaskSerializer();
    }

    /**
     * 脱敏逻辑处理
     *
     * @param content 脱敏字符串
     * @return String 脱敏后数据
     */
    private String doMask(String content) {
        // null 或长度不足时不脱敏
        if (StringUtils.length(content) <= maskLength << 1) {
            // 如果maskLength过长, 跳过脱敏
            logger.warn("The 'maskLength' too long, skip string of length '{}' to mask", StringUtils.length(content));
            // StringUtils.length counts null as 0, so null passes through here. With the default
            // length 4, any string of 8 characters or fewer is also left as is, because the check
            // requires more than twice maskLength.
            return content;
        }

        // Example with length 4 and "abcdefghijk" (11 chars): end = 7, so indices 4..6 form the
        // middle; MIDDLE gives "abcd***hijk" and HEAD_TAIL gives "****efg****".
        char[] chars = content.toCharArray();
        return maskPattern == StringMask.MaskPattern.HEAD_TAIL ?
                maskHeadAndTail(chars) : maskMiddle(chars);
    }

    /**
     * Keeps the middle and writes one '*' for each of the first and last maskLength characters, so
     * the output has the input's length.
     */
    private String maskHeadAndTail(char[] chars) {
        StringBuilder mask = new StringBuilder();

        int end = chars.length - maskLength;
        for (int i = 0; i < chars.length; i++) {
            if (i >= maskLength && i < end) {
                mask.append(chars[i]);
            } else {
                mask.append("*");
            }
        }

        return mask.toString();
    }

    /**
     * Keeps maskLength characters at each end and writes one '*' for each character between them.
     */
    private String maskMiddle(char[] chars) {
        StringBuilder mask = new StringBuilder();

        int end = chars.length - maskLength;
        for (int i = 0; i < chars.length; i++) {
            if (i >= maskLength && i < end) {
                mask.append("*");
            } else {
                mask.append(chars[i]);
            }
        }

        return mask.toString();
    }

}
