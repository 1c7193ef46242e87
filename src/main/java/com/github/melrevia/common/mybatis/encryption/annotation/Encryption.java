package com.github.melrevia.common.mybatis.encryption.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>加解密注解</p>
 *
 * 应用场景：方法参数中标了加解密注解，MapperInterface上也加了@EncryptMapper这个注解，才会生效
 *
 */
@Documented
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface Encryption {
    /**
     * 秘钥
     *
     * @return
     */
    String secretKey() default "${mybatis.encrypt.secret-key.default}";
}
