/*
 * Cert built either from ready key objects or from key strings that AbstractCert parses through
 * RsaUtil.
 */
package com.evdatro.api.cert;

import java.security.PrivateKey;
import java.security.PublicKey;

public class KeyCert extends AbstractCert {

    public KeyCert(PrivateKey merchantPrivateKey, PublicKey paybyPublicKey) {
        super(merchantPrivateKey, paybyPublicKey);
    }

    public KeyCert(String sgsPriKey, String sgsPubKey) {
        super(sgsPriKey, sgsPubKey);
    }
}
