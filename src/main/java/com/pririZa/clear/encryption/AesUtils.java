/*
 * Creates random 128-bit AES keys as Base64 strings. The inner AesKey class turns such a string
 * back into a key that encrypts and decrypts UTF-8 text to and from Base64 with the ALGORITHM
 * transformation. Failures are logged rather than thrown: key generation yields null, and
 * encryption or decryption yields an empty string.
 */
package com.pririZa.clear.encryption;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    private String TAG = "AesUtils";
    private static String ALGORITHM = "AES/ECB/PKCS5Padding";
    private static String privateKey = "My Private Key";


    /*Generates a new aes key and returns a new AesKey object*/
    public AesKey generateAesKey(){
        AesKey aesKey = null;
        Log.d(TAG,"Generating AES key...");
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128);
            SecretKey secretKey = keyGen.generateKey();

            // The 16 key bytes encode to 24 Base64 characters; NO_WRAP keeps them on one line, and
            // the DEFAULT decode in getAesKeyFromString reads them back.
            aesKey = new AesKey(Base64.encodeToString(secretKey.getEncoded(), Base64.NO_WRAP));

        }catch(Exception e){
            Log.e(TAG,"Error creating AES key"+e.toString());
        }
        return aesKey;
    }


    /**
     * Non-static inner class, so it is created through an AesUtils instance and uses the outer
     * TAG; its single Cipher is re-initialised on every call, and calls on one instance must not
     * overlap across threads.
     */
    public class AesKey{

        private Cipher cipher;
        private String aesKeyString;
        SecretKey aesKey;

        public  String  getAesKeyString()
        {

            return aesKeyString;
        }

        /*Initializes the cipher and the encryption key.*/
        public AesKey(String aesKeyString){
            this.aesKeyString = aesKeyString;

            // If either step throws, cipher or aesKey stays null, and every later encrypt or
            // decrypt fails inside its try and returns an empty string.
            try {
                cipher = Cipher.getInstance(ALGORITHM);
                aesKey = getAesKeyFromString(aesKeyString);
            }catch(Exception ex){
                Log.e(TAG,"Error while init "+ex.toString());
            }
        }


        /*Encrypt a given message using the AES key and returns the encrypted message*/
        public String encrypt(String text){
            String encryptedString = "";
            try {
                cipher.init(Cipher.ENCRYPT_MODE, aesKey);

                encryptedString = Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
            }catch(Exception e){
                Log.e(TAG,"Error while encrypting: "+e.toString());
            }
            return encryptedString;
        }

        /*Reconstructs an aes key instance from a base 64 encoded string*/
        private SecretKey getAesKeyFromString(String aesKeyString){

            byte[] keyData = Base64.decode(aesKeyString, Base64.DEFAULT);
            SecretKey aesKey = new SecretKeySpec(keyData, "AES");

            return aesKey;

        }


        /*Decrypts an encrypted message with the AES key and returns the decrypted message*/
        public String decrypt(String text){
            String decryptedString = "";
            try {
                // An empty result comes back both on failure, such as a wrong key or bad padding,
                // and for an empty plaintext, so callers cannot tell the two apart.
                cipher.init(Cipher.DECRYPT_MODE, aesKey);

                byte[] results = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
                decryptedString = new String(results,"UTF-8");
            }catch(Exception e){
                Log.e(TAG,"Error while decrypting: "+e.toString());
            }
            return decryptedString;
        }

    }
}
