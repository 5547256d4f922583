package com.evdatro.api.cert;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Supplies the merchant private key and the PayBy public key.
 */
public interface Cert {

    /**
     * 获取payby公钥
     * @return String to PublicKey
     */
    PublicKey getPaybyPublicKey();

    /**
     * 获取商户私钥
     * @return String to PrivateKey
     */
    PrivateKey getMerchantPrivateKey();

}
