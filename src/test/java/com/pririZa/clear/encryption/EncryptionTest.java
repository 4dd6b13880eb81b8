/*
 * Checks the app's AES and RSA helpers under Robolectric. An AES key rebuilt from its exported
 * string decrypts what the original key encrypted. An RSA pair made by init is seen by a later
 * RsaUtils on the same Context. Encrypting with the server key gives an empty string until a
 * server public key has been saved.
 */
package com.pririZa.clear.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Test
    public void aesMessageDecryptsWithItsKeyOnly() {
        AesUtils aes = new AesUtils();
        AesUtils.AesKey key = aes.generateAesKey();
        // The ciphertext must differ from the plain text, so an encrypt that returns its input
        // fails here.
        String secret = key.encrypt("Hello, Bob");
        assertNotEquals("Hello, Bob", secret);
        // A fresh AesUtils rebuilt from only the exported key string must decrypt, so that string
        // carries the whole key.
        assertEquals("Hello, Bob", new AesUtils().new AesKey(key.getAesKeyString()).decrypt(secret));
        // Another random key yields an empty string rather than an exception.
        assertEquals("", aes.generateAesKey().decrypt(secret));
    }

    @Test
    public void rsaKeyPairIsKeptAndDecryptsWhatItsPublicKeyEncrypts() {
        Context context = RuntimeEnvironment.getApplication();
        RsaUtils rsa = new RsaUtils(context);
        // The pair is expected absent before init and present after, so init is what creates it.
        assertFalse(rsa.keyPairExists());
        rsa.init();
        assertTrue(rsa.keyPairExists());

        // A second instance on the same Context must report the same public key, so the pair is
        // kept beyond one object.
        RsaUtils later = new RsaUtils(context);
        assertEquals(rsa.getPublicKey(), later.getPublicKey());
        // RSAEncrypt returns raw bytes and decryptString takes Base64, so the test encodes in
        // between.
        String wrapped = Base64.encodeToString(rsa.RSAEncrypt("conversation key"), Base64.NO_WRAP);
        assertEquals("conversation key", later.decryptString(wrapped));
    }

    @Test
    public void serverKeyEncryptsOnlyOnceTheServerKeyIsKnown() throws Exception {
        RsaUtils app = new RsaUtils(RuntimeEnvironment.getApplication());
        // With no server key saved the getter is null and encryption gives an empty string, not an
        // exception.
        assertNull(app.getServerPublicKey());
        assertEquals("", app.encryptStringWithServerKey("k"));

        KeyPair server = KeyPairGenerator.getInstance("RSA").genKeyPair();
        // The server key is passed as Base64 of its standard X.509 encoding, which getEncoded
        // gives for an RSA public key.
        app.saveServerPublicKey(Base64.encodeToString(server.getPublic().getEncoded(), Base64.NO_WRAP));
        // Decrypting with the same RsaUtils.RSA transformation shows the output is ordinary RSA
        // ciphertext for that key.
        Cipher cipher = Cipher.getInstance(RsaUtils.RSA);
        cipher.init(Cipher.DECRYPT_MODE, server.getPrivate());
        byte[] wrapped = Base64.decode(app.encryptStringWithServerKey("k"), Base64.DEFAULT);
        assertEquals("k", new String(cipher.doFinal(wrapped)));
    }
}
