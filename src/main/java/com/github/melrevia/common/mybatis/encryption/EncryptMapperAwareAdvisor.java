package com.github.melrevia.common.mybatis.encryption;

import com.github.melrevia.common.mybatis.encryption.annotation.EncryptMapper;
import com.github.melrevia.common.mybatis.encryption.annotation.Encryption;
import com.github.melrevia.common.mybatis.encryption.support.Encryptor;
import com.github.melrevia.common.mybatis.proxy.MapperAwareAdvisor;
import com.github.melrevia.common.mybatis.proxy.MapperResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.EmbeddedValueResolverAware;
import org.springframework.util.StringValueResolver;

public class EncryptMapperAwareAdvisor implements MapperAwareAdvisor, EmbeddedValueResolverAware {

    private static final Logger logger = LoggerFactory.getLogger(EncryptMapperAwareAdvisor.class);

    /**
     * Holds, per thread, each POJO argument mapped to its encrypted fields' values from before
     * encryption. preHandle sets it and afterCompletion restores the values and removes it, so a
     * pooled thread never carries one call's map into the next.
     */
    private static final ThreadLocal<Map<Object, Map<Field, String>>> THREAD_CONTEXT = new ThreadLocal<>();

    private static ConcurrentHashMap<Class, List<Field>> classAndEncryptFields = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Method, int[]> methodAndEncryptParameterIndexes = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<Method, Map<Integer, Encryption>> methodAndParameterEncrypts = new ConcurrentHashMap<>();

    private StringValueResolver stringValueResolver;

    private Encryptor encryptor;

    public EncryptMapperAwareAdvisor(Encryptor encryptor) {
        this.encryptor = encryptor;
    }

    @Override
    public boolean isMatched(Method method, Object[] args) {
        // check class if or not with annotation @EncryptMapper
        return method.getDeclaringClass().isAnnotationPresent(EncryptMapper.class);
    }

    @Override
    public void preHandle(Method method, Object[] args) {
        // nothing to encrypt without args
        if (ArrayUtils.isEmpty(args)) {
            return;
        }
        // original field values of encrypted args, restored after completion
        final Map<Object, Map<Field, String>> resetArgFieldMap = new HashMap<>(args.length);
        // find encryption parameter
        final int[] encryptParameterIndexes = getEncryptParameterIndexes(method);
        for (int pIndex : encryptParameterIndexes) {
            Object arg = args[pIndex];
            if (Objects.nonNull(arg)) {
                // String type
                if (arg instanceof String) {
                    // replace arg with its encrypted value; a String given to a parameter that is not an
                    // @Encryption String (an Object or generic one) has no encryption and stays as it is
                    Encryption encryption = methodAndParameterEncrypts.getOrDefault(method, Collections.emptyMap()).get(pIndex);
                    if (Objects.nonNull(encryption)) {
                        args[pIndex] = doEncryption(encryption, (String) arg);
                    }
                }
                // POJO type
                else {
                    // encrypt fields (cache old value)
                    final Map<Field, String> fieldOldValueMap = decryptOrEncryptFields(arg, false, true);
                    if (MapUtils.isNotEmpty(fieldOldValueMap)) {
                        resetArgFieldMap.put(arg, fieldOldValueMap);
                    }
                }
            }
        }
        // set thread context
        setResetArgFieldMap(resetArgFieldMap);
    }

    @Override
    public void postHandle(Method method, Object[] args, MapperResult mapperResult) {
        // check method return-type if or not Void-Type
        if (method.getReturnType().equals(void.class) || mapperResult.isNull()) {
            return;
        }
        // do doDecryptionResult
        Object newResult = doDecryptionResult(method, mapperResult.get());
        // set mapper result.
        mapperResult.set(newResult);
    }

    @Override
    public void afterCompletion(Method method, Object[] args) {
        // This may be null when preHandle returned early for an empty argument array;
        // resetArgFieldValue treats null as empty.
        final Map<Object, Map<Field, String>> resetArgFieldMap = getResetArgFieldMap();
        // do reset field value
        resetArgFieldValue(resetArgFieldMap);
        // do clear
        clearResetArgFieldMap();
    }

    @Override
    public void setEmbeddedValueResolver(StringValueResolver stringValueResolver) {
        this.stringValueResolver = stringValueResolver;
    }

    /**
     * reset arg field value
     */
    private void resetArgFieldValue(Map<Object, Map<Field, String>> resetArgFieldMap) {
        if (MapUtils.isEmpty(resetArgFieldMap)) {
            return;
        }
        for (Map.Entry<Object, Map<Field, String>> objectMapEntry : resetArgFieldMap.entrySet()) {
            Object object = objectMapEntry.getKey();
            Map<Field, String> fieldOldValueMap = objectMapEntry.getValue();
            if (MapUtils.isNotEmpty(fieldOldValueMap)) {
                // do reset field value: restore the values held before encryption
                for (Field field : fieldOldValueMap.keySet()) {
                    resetFieldValue(object, field, fieldOldValueMap.get(field));
                }
            }
        }
    }

    /**
     * reset field value
     */
    private void resetFieldValue(Object object, Field field, String value) {
        try {
            field.setAccessible(true);
            field.set(object, value);
            if (logger.isDebugEnabled()) {
                logger.debug("Reset type '{}' the field '{}' value to '{}'", object.getClass(), field.getName(), value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * get method of parameter indexes: return encryption
     */
    private int[] getEncryptParameterIndexes(Method method) {
        // The first call for a method builds its index array and caches it; later calls reuse it.
        // putIfAbsent keeps the first array if two threads race to build it, and both arrays have
        // equal contents.
        if (!methodAndEncryptParameterIndexes.containsKey(method)) {
            int index = 0;
            List<Integer> indexes = new ArrayList<>();
            int parameterLength = method.getParameters().length;
            for (Parameter p : method.getParameters()) {
                // ignore not support type.
                if (isNotSupportType(p.getType())) {
                    index++;
                    continue;
                }
                // not a String : put and skip
                if (!p.getType().equals(String.class)) {
                    indexes.add(index);
                    index++;
                    continue;
                }
                // check parameter if or not with annotation @Encryption
                Encryption encryption = p.getAnnotation(Encryption.class);
                if (Objects.nonNull(encryption)) {
                    // The map is sized to about half the parameter count and is at least 1, so a
                    // one-parameter method still gets a capacity of 1. For example, 5 parameters
                    // give a capacity of 2.
                    methodAndParameterEncrypts.putIfAbsent(method, new HashMap<>(Math.max(1, parameterLength / 2)));
                    methodAndParameterEncrypts.get(method).put(index, encryption);
                    indexes.add(index);
                }
                index++;
            }
            // The Integer list is copied into an int array. For example, parameters (Pojo, int,
            // @Encryption String) give the indexes [0, 2] if the middle one is skipped as
            // unsupported.
            int[] result = new int[indexes.size()];
            index = 0;
            for (Integer i : indexes) {
                result[index++] = i.intValue();
            }
            // put map
            methodAndEncryptParameterIndexes.putIfAbsent(method, result);
            return result;
        }
        return methodAndEncryptParameterIndexes.get(method);
    }

    /**
     * is not support parameter types: Std JDBC DataTypes
     */
    private boolean isNotSupportType(Object arg) {
        // This is true for JDBC large-object types, byte arrays, collections, maps, Boolean and
        // primitives. Such values are never walked for fields.
        return arg.getClass().isPrimitive() || arg.getClass().equals(Boolean.class) || arg instanceof Blob || arg instanceof Clob
                || arg instanceof byte[] || arg instanceof Collection || arg instanceof Map;
    }

    /**
     * do encryption
     */
    private String doEncryption(Encryption encryption, String plaintext) {
        // encrypt only non-blank text
        if (StringUtils.isNotBlank(plaintext)) {
            // The secret key may hold placeholders, and they are resolved through the Spring
            // resolver on every call. This requires setEmbeddedValueResolver to have run first.
            String secretKey = stringValueResolver.resolveStringValue(encryption.secretKey());
            String ciphertext = encryptor.stripXssAndEncrypt(plaintext, secretKey);
            if (logger.isDebugEnabled()) {
                logger.debug("Encryption plaintext '{}' to '{}'", plaintext, ciphertext);
            }
            return ciphertext;
        }
        // return origin value
        return plaintext;
    }

    /**
     * do decryption
     */
    private String doDecryption(Encryption encryption, String ciphertext) {
        // Unlike doEncryption, this has no blank check: null or empty ciphertext goes straight to
        // the encryptor.
        String secretKey = stringValueResolver.resolveStringValue(encryption.secretKey());
        String plaintext = encryptor.decrypt(ciphertext, secretKey);
        if (logger.isDebugEnabled()) {
            logger.debug("Decryption ciphertext '{}' to '{}'", ciphertext, plaintext);
        }
        return plaintext;
    }

    /**
     * decipher result of mapper object field.
     * @param method mapper invoked.
     * @param object mapper result.
     * @return result
     */
    private Object doDecryptionResult(Method method, Object object) {
        // The declared return type decides the String branch, not the runtime value. A String
        // result is decrypted only when the method itself carries @Encryption.
        Class<?> clazz = method.getReturnType();
        // String type
        if (clazz.equals(String.class)) {
            // get encryption of mapper
            Encryption encryption = method.getAnnotation(Encryption.class);
            if (Objects.nonNull(encryption)) {
                return doDecryption(encryption, (String) object);
            }
            return object;
        }

        // Collection
        if (object instanceof Collection) {
            return decipherResultCollectionField(method, (Collection) object);
        }

        // Object
        return decipherResultObjectField(object);
    }

    /**
     * decipher result of collection type
     * @param method mapper invoked.
     * @param collection mapper result
     * @return result
     */
    private Collection decipherResultCollectionField(Method method, Collection collection) {
        // check if empty
        if (CollectionUtils.isEmpty(collection)) {
            return collection;
        }

        // parsed method generic type
        Class typeArgClass = getReturnCollectionGenericType(method);
        if (logger.isDebugEnabled()) {
            logger.debug("Decipher method '{}' result and collection type '{}'", method, typeArgClass);
        }

        // is String type.
        if (Objects.nonNull(typeArgClass) && typeArgClass.equals(String.class)) {
            // get encryption of mapper
            Encryption encryption = method.getAnnotation(Encryption.class);
            if (Objects.isNull(encryption)) {
                return collection;
            }
            Collection<String> result;
            // Strings are decrypted into a new collection: an ArrayList for lists, which keeps
            // their order, and a HashSet for anything else. The caller receives the new
            // collection, not the mapper's own.
            if (collection instanceof List) {
                result = new ArrayList<>(collection.size());
            } else {
                result = new HashSet<>(collection.size());
            }
            // decipher
            for (Object object : collection) {
                result.add(doDecryption(encryption, (String) object));
            }
            return result;
        }

        // Object
        for (Object object : collection) {
            decipherResultObjectField(object);
        }
        return collection;
    }

    /**
     * return collection generic type.
     * @param method mapper invoked.
     * @return result type.
     */
    private Class getReturnCollectionGenericType(Method method) {
        Type returnType = method.getGenericReturnType();
        Class typeArgClass = null;
        if (returnType instanceof ParameterizedType) {
            ParameterizedType type = (ParameterizedType) returnType;
            Type[] typeArguments = type.getActualTypeArguments();
            // Only the first type argument is read; for a Collection it is the element type. A
            // nested generic such as List<List<X>> is not a Class, so it gives null.
            if (typeArguments[0] instanceof Class) {
                // Collection limit only one generic type.
                typeArgClass = (Class) typeArguments[0];
            }
        }
        return typeArgClass;
    }


    /**
     * decipher result of Object type
     * @param object mapper result
     * @return result
     */
    private Object decipherResultObjectField(Object object) {
        // object is not support type
        if (isNotSupportType(object)) {
            return object;
        }

        // ignore string object
        if (object instanceof String) {
            return object;
        }

        // decry fields
        decryptOrEncryptFields(object, true);
        return object;
    }

    /**
     * decrypt fields of the object type
     * @param object parameter
     * @return old field value
     */
    private Map<Field, String> decryptOrEncryptFields(Object object, boolean isDecryption) {
        return decryptOrEncryptFields(object, isDecryption, false);
    }

    /**
     * decrypt or encrypt fields of the object type
     * @param object parameter
     * @return old field value
     */
    private Map<Field, String> decryptOrEncryptFields(Object object, boolean isDecryption, boolean needOldValue) {
        // object is not support type
        if (isNotSupportType(object)) {
            return Collections.emptyMap();
        }

        // is String type.
        if (object instanceof String) {
            return Collections.emptyMap();
        }
        // decrypt or encrypt fields
        List<Field> encryptFields = extractEncryptFields(object.getClass());
        if (CollectionUtils.isNotEmpty(encryptFields)) {
            // Without needOldValue the map is the immutable empty map. This is fine because
            // decryptOrEncryptFieldValue then returns an empty map, and putAll is never reached.
            Map<Field, String> fieldOldValueMap = (needOldValue ? new HashMap<>(encryptFields.size()) : Collections.emptyMap());
            for (Field field : encryptFields) {
                Map<Field, String> map = decryptOrEncryptFieldValue(object, field, isDecryption, needOldValue);
                if (MapUtils.isNotEmpty(map)) {
                    fieldOldValueMap.putAll(map);
                }
            }
            return fieldOldValueMap;
        }
        return Collections.emptyMap();
    }

    /**
     * decipher or encipher field value.
     * @param object mapper result object.
     * @param field decipher field.
     * @return old field value
     */
    private Map<Field, String> decryptOrEncryptFieldValue(Object object, Field field, boolean isDecryption, boolean needOldValue) {
        Map<Field, String> fieldOldValueMap = new HashMap<>();
        try {
            // get encryption from field annotation.
            Encryption encryption = field.getAnnotation(Encryption.class);
            // decipher or encipher
            field.setAccessible(true);
            // Only fields that extractEncryptFields accepted reach here, so they are String-typed
            // and the cast holds.
            String oldValue = (String) field.get(object);
            if (needOldValue) {
                // The value before encryption is recorded before the field is overwritten; a null
                // value is recorded as null.
                fieldOldValueMap.put(field, oldValue);
            }
            String newValue = (isDecryption ? doDecryption(encryption, oldValue) : doEncryption(encryption, oldValue));
            field.set(object, newValue);
            if (logger.isDebugEnabled()) {
                logger.debug("Decryption or encryption field '{}' of type '{}' to new value '{}'",
                        field.getName(), object.getClass(), newValue);
            }
        } catch (IllegalAccessException e) {
            // An access failure is logged and swallowed. The field keeps its value, and no old
            // value is returned for it, so nothing is reset later.
            logger.error("Decryption or encryption field '{}' of type '{}' thrown exception",
                    field.getName(), object.getClass(), e);
        }
        return fieldOldValueMap;
    }

    /**
     * return type of encryption field list
     * @param clazz mapper result type.
     * @return list of encryption field.
     */
    private List<Field> extractEncryptFields(Class<?> clazz) {
        if (!classAndEncryptFields.containsKey(clazz)) {
            // Only fields declared on the class itself are scanned; fields inherited from
            // superclasses are not included. The result, possibly an empty list, is cached per
            // class for all threads.
            Field[] fields = clazz.getDeclaredFields();
            List<Field> encryptFields = new ArrayList<>(fields.length);
            // foreach fields
            for (Field field : fields) {
                Encryption encryption = field.getAnnotation(Encryption.class);
                if (Objects.nonNull(encryption) && field.getType().equals(String.class)) {
                    encryptFields.add(field);
                }
            }
            classAndEncryptFields.putIfAbsent(clazz,
                    (encryptFields.size() > 0 ? encryptFields : Collections.emptyList()));
        }
        return classAndEncryptFields.get(clazz);
    }

    public static void setResetArgFieldMap(Map<Object, Map<Field, String>> resetArgFieldMap) {
        THREAD_CONTEXT.set(resetArgFieldMap);
    }

    public static Map<Object, Map<Field, String>> getResetArgFieldMap() {
        return THREAD_CONTEXT.get();
    }

    public static void clearResetArgFieldMap() {
        THREAD_CONTEXT.remove();
    }
}
