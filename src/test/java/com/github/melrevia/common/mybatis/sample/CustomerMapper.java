/*
 * MyBatis mapper over the customer table used by tests. insert stores an entity and copies the
 * generated key into its id. The select methods read rows back either as whole Customer objects or
 * as the raw name column.
 */
package com.github.melrevia.common.mybatis.sample;

import com.github.melrevia.common.mybatis.data.annotation.DataPermission;
import com.github.melrevia.common.mybatis.encryption.annotation.EncryptMapper;
import com.github.melrevia.common.mybatis.encryption.annotation.Encryption;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Select;

@EncryptMapper
public interface CustomerMapper {

    @Insert("INSERT INTO customer(name, owner_id) VALUES(#{name}, #{ownerId})")
    @Options(useGeneratedKeys = true, keyProperty = "id")
    int insert(Customer customer);

    /**
     * The owner id is fixed at 2, and the parameter is typed Object rather than Customer.
     */
    @Insert("INSERT INTO customer(name, owner_id) VALUES(#{name}, 2)")
    int insertStoredName(Object name);

    /**
     * Returns the name column as stored, without mapping it to Customer.
     */
    @Select("SELECT name FROM customer WHERE id = #{id}")
    String selectStoredName(long id);

    @Select("SELECT id, name, owner_id FROM customer WHERE id = #{id}")
    Customer findById(long id);

    @Select("SELECT id, name, owner_id FROM customer WHERE name = #{name}")
    List<Customer> findByName(@Encryption String name);

    @DataPermission
    @Select("SELECT id, name, owner_id FROM customer ORDER BY id")
    List<Customer> findAll();

    @DataPermission
    @Select("SELECT id, name FROM customer ORDER BY id")
    List<Customer> findAllWithoutOwner();
}
