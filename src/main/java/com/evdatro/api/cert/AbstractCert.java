/*
 * Holds the merchant private key and the PayBy public key, either handed in as key objects or
 * parsed from strings through RsaUtil; subclasses may also fill the protected fields themselves.
 */
package com.evdatro.api.cert;

import com.evdatro.api.misc.util.RsaUtil;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Objects;

/**
 * 证书接口定义
 *  AbstractCert、PemCert，KeyCert均是Cert接口的子实现类
 */

public abstract class AbstractCert implements Cert {

    protected PrivateKey merchantPrivateKey;

    protected PublicKey paybyPublicKey;


    /**
     * Leaves both keys null for subclasses such as PemCert that assign them afterwards.
     */
    public AbstractCert() {
    }

    public AbstractCert(PrivateKey merchantPrivateKey, PublicKey paybyPublicKey) {
        this.merchantPrivateKey = merchantPrivateKey;
        this.paybyPublicKey = paybyPublicKey;
    }

    public AbstractCert(String privateCert, String publicCert) {
        Objects.requireNonNull(privateCert);
        Objects.requireNonNull(publicCert);
        // A parsing failure on either key becomes one IllegalArgumentException; null strings fail
        // earlier with NullPointerException.
        try {
            this.merchantPrivateKey = RsaUtil.getPrivateKey(privateCert);
            this.paybyPublicKey = RsaUtil.getPublicKey(publicCert);
        } catch (Exception e) {
            throw new IllegalArgumentException("Please check privateCert and publicCert");
        }
    }

    @Override
    public PrivateKey getMerchantPrivateKey() {
        return merchantPrivateKey;
    }

    @Override
    public PublicKey getPaybyPublicKey() {
        return paybyPublicKey;
    }
}
