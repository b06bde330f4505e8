package com.solnonia.vtlib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reseller key a login stores is the one the ELD data transfer later signs with.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String pem(PrivateKey key) {
        return "-----BEGIN PRIVATE KEY-----\n"
                + Base64.encodeToString(key.getEncoded(), Base64.DEFAULT)
                + "-----END PRIVATE KEY-----\n";
    }

    @Test
    public void storedKeySignsAndIsKeptPerAccount() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();

        CertificateUtil.storePrivateKey(context, 42L, "token", pem(pair.getPrivate()), "CERT");

        assertEquals("CERT", CertificateUtil.findCertificates(context, 42L, "token")[1]);
        PrivateKey loaded = CertificateUtil.loadPrivateKey(context, 42L, "token");
        assertArrayEquals(pair.getPrivate().getEncoded(), loaded.getEncoded());

        Signature signature = Signature.getInstance("SHA512withRSA");
        signature.initSign(loaded);
        signature.update("eld".getBytes("UTF-8"));
        byte[] signed = signature.sign();
        Signature verify = Signature.getInstance("SHA512withRSA");
        verify.initVerify(pair.getPublic());
        verify.update("eld".getBytes("UTF-8"));
        assertEquals(true, verify.verify(signed));

        // another account or token has no certificates
        try {
            CertificateUtil.findCertificates(context, 43L, "token");
            fail("another account has no certificates");
        } catch (FileNotFoundException expected) {
            // expected
        }
    }

    @Test(expected = FileNotFoundException.class)
    public void clearingRemovesTheKeys() throws Exception {
        CertificateUtil.saveCertificates(context, 7L, "t", "KEY", "CERT");
        CertificateUtil.clearPrivateKey(context);
        CertificateUtil.findCertificates(context, 7L, "t");
    }
}
