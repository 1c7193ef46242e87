/*
 * Test entity for a customer row, with a generated id, an owner id and a name marked @Encryption.
 */
package com.github.melrevia.common.mybatis.sample;

import com.github.melrevia.common.mybatis.encryption.annotation.Encryption;

public class Customer {
    public Long id;

    @Encryption
    public String name;

    public Long ownerId;

    public Customer() {
    }

    public Customer(String name, Long ownerId) {
        this.name = name;
        this.ownerId = ownerId;
    }
}
