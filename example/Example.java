/*
 * Runs three library features end to end and prints each result: a generated unique id, a DES
 * round trip of a phone string under one key, and a CommonResponse wrapping a Customer that
 * Jackson writes as JSON.
 */
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.github.melrevia.common.algorithm.encryption.Des;
import com.github.melrevia.common.entity.CommonResponse;
import com.github.melrevia.common.id.snowflake.UidGenerator;
import com.github.melrevia.common.json.annotation.StringMask;
import com.github.melrevia.common.json.serializer.JsonStringMaskSerializer;

public class Example {

    public static class Customer {
        public String name = "Tom";

        /**
         * Jackson writes phone through the mask serializer, so the printed JSON carries a masked
         * number while name is written as is.
         */
        @JsonSerialize(using = JsonStringMaskSerializer.class)
        @StringMask
        public String phone = "13812345678";
    }

    public static void main(String[] args) throws Exception {
        System.out.println("id:        " + UidGenerator.generateId());

        String ciphertext = Des.encrypt("13812345678", "secret-k");
        System.out.println("encrypted: " + ciphertext);
        System.out.println("decrypted: " + Des.decrypt(ciphertext, "secret-k"));

        System.out.println("response:  " + new ObjectMapper().writeValueAsString(CommonResponse.success(new Customer())));
    }
}
