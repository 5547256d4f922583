package com.evdatro.api.misc.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA keys from Base64 DER and SHA256withRSA signatures in Base64.
 */
public class RsaUtil {

    private static final String KEY_ALGORITHM = "RSA";

    private static final String SIGN_ALGORITHM = "SHA256withRSA";

    private RsaUtil() {
    }

    /**
     * @param key Base64 of a PKCS#8 DER private key
     */
    public static PrivateKey getPrivateKey(String key) throws GeneralSecurityException {
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(key)));
    }

    /**
     * @param key Base64 of an X.509 DER public key
     */
    public static PublicKey getPublicKey(String key) throws GeneralSecurityException {
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(key)));
    }

    public static String signAsBase64(byte[] content, PrivateKey key) throws InvalidKeyException, SignatureException {
        Signature signature = newSignature();
        signature.initSign(key);
        signature.update(content);
        return Base64.encodeBase64String(signature.sign());
    }

    public static boolean verifySign(String content, Charset charset, String sign, PublicKey key)
            throws InvalidKeyException, SignatureException {
        Signature signature = newSignature();
        signature.initVerify(key);
        signature.update(content.getBytes(charset));
        return signature.verify(Base64.decodeBase64(sign));
    }

    private static Signature newSignature() {
        try {
            return Signature.getInstance(SIGN_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

}
