/*
 * Loads the merchant private key and the PayBy public key from PEM text through the SpongyCastle
 * provider. Both constructors funnel into init, which parses the private reader with readPrivate
 * and the PayBy reader with readPublic. The results are stored in the fields inherited from
 * AbstractCert and returned by the getters.
 */
package com.evdatro.api.cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.Objects;

import org.apache.commons.lang3.exception.ContextedRuntimeException;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMKeyPair;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * 终端证书
 * 商户证书公钥+PayBy证书公钥+商户证书私钥
 */
public class PemCert extends AbstractCert {

    /**
     * Shared by all instances and built once, after the provider is registered.
     */
    private static JcaPEMKeyConverter converter;

    static {
        Security.addProvider(new BouncyCastleProvider());
        // "SC" is the name the SpongyCastle provider registers under, so the provider must be
        // added first or key conversion cannot find it.
        converter = new JcaPEMKeyConverter().setProvider("SC");
    }

    public PemCert(String merchantPrivatePath, String payByPublicPath) {
        Objects.requireNonNull(merchantPrivatePath);
        Objects.requireNonNull(payByPublicPath);
        try {
            // checkFile throws IllegalArgumentException for a missing path or a directory, and the
            // FileNotFoundException handler below does not catch it.
            InputStreamReader merchantPrivateReader = new InputStreamReader(new FileInputStream(this.checkFile(merchantPrivatePath)));
            InputStreamReader merchantPublicReader = new InputStreamReader(new FileInputStream(this.checkFile(payByPublicPath)));
            InputStreamReader payByPublicReader = new InputStreamReader(new FileInputStream(this.checkFile(payByPublicPath)));
            this.init(merchantPrivateReader, merchantPublicReader, payByPublicReader);
        } catch (FileNotFoundException e) {
        }
    }

    /**
     * The private and PayBy public readers are closed once their keys are read.
     */
    public PemCert(Reader merchantPrivateReader, Reader merchantPublicReader, Reader payByPublicReader) {
        this.init(merchantPrivateReader, merchantPublicReader, payByPublicReader);
    }

    private void init(Reader merchantPrivateReader, Reader merchantPublicReader, Reader payByPublicReader) {
        Objects.requireNonNull(merchantPrivateReader);
        Objects.requireNonNull(merchantPublicReader);
        this.merchantPrivateKey = this.readPrivate(merchantPrivateReader);
        this.paybyPublicKey = this.readPublic(payByPublicReader);
    }


    public PrivateKey readPrivate(Reader reader) {
        try (PEMParser pemParser = new PEMParser(reader);) {
            // The PEM must parse to a key pair: another object type fails this cast with
            // ClassCastException, and an empty reader gives null, which fails on the next line;
            // only IOException is wrapped.
            PEMKeyPair kp = (PEMKeyPair) pemParser.readObject();
            return converter.getPrivateKey(kp.getPrivateKeyInfo());
        } catch (IOException e) {
            throw new ContextedRuntimeException(e);
        }
    }

    public PublicKey readPublic(Reader reader) {
        try (PEMParser pemParser = new PEMParser(reader);) {
            // Expects a SubjectPublicKeyInfo block; other parsed types fail the cast with
            // ClassCastException instead of being wrapped.
            SubjectPublicKeyInfo ki = (SubjectPublicKeyInfo) pemParser.readObject();
            return converter.getPublicKey(ki);
        } catch (IOException e) {
            throw new ContextedRuntimeException(e);
        }
    }

    private File checkFile(String path) {
        File f = new File(path);
        // Rejects directories as well as missing paths; for example "/tmp" fails although it
        // exists.
        if (!f.exists() || !f.isFile()) {
            throw new IllegalArgumentException("Not found file with path: " + path);
        }
        return f;
    }


    public PublicKey getPaybyPublicKey() {
        return this.paybyPublicKey;
    }

    public PrivateKey getMerchantPrivateKey() {
        return this.merchantPrivateKey;
    }
}
