/*
 * Keeps this device's 2048-bit RSA key pair, a server public key and a flag recording whether the
 * device's public key was sent, all in one private SharedPreferences file. init generates a new
 * pair and overwrites the stored one. Decryption reloads the private key from that file on every
 * call, while RSAEncrypt uses the in-memory publicKey, which only generateKeypair sets on this
 * instance. Encryption for the server needs a key stored earlier through saveServerPublicKey.
 * Errors are logged, and the methods then return null, an empty string or nothing.
 */
package com.pririZa.clear.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {
    String decrypted;
    String encrypted;
    Context context;
    PublicKey publicKey;
    private String TAG = "RsaUtils";
    private String SP_PRIVATE_KEY = "privateKey";
    private String SP_PUBLIC_KEY = "publicKey";
    private String KEY_PAIR_PREFS_NAME = "SP_RSA_Keypair";
    public static String SP_SERVER_PUBLIC_KEY = "SP_RSA_ServerPublicKey";
    public static String SP_PUBLIC_KEY_SENT = "SP_RSA_PublicKeySent";
    public static final String RSA = "RSA/ECB/PKCS1Padding";
    public static final int KEY_LENGTH = 2048;
    /**
     * Created once in the constructor and shared by generateKeypair and both save methods; each of
     * them commits synchronously and ignores the returned success flag.
     */
    SharedPreferences.Editor RSA_Keypair_prefs_editor;
    SharedPreferences RSA_Keypair_prefs;
    KeyPairGenerator kpg;
    KeyPair kp;

    PrivateKey privateKey ;

    public RsaUtils(Context context){
        this.context = context;
        RSA_Keypair_prefs_editor = context.getSharedPreferences(KEY_PAIR_PREFS_NAME, Context.MODE_PRIVATE).edit();
        RSA_Keypair_prefs = context.getSharedPreferences(KEY_PAIR_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void init(){
        generateKeypair();
    }

    public String getPublicKey(){
        return RSA_Keypair_prefs.getString(SP_PUBLIC_KEY, null);
    }

    public boolean checkIfPublicKeySentToServer(){
        return RSA_Keypair_prefs.getBoolean(SP_PUBLIC_KEY_SENT, false);
    }

    /**
     * Writes both Base64 key strings through its own editor rather than the shared one.
     */
    private void storePPKeys(String privateKey, String publicKey){
        SharedPreferences.Editor RSA_Keypair_prefs_editor = context.getSharedPreferences(KEY_PAIR_PREFS_NAME, Context.MODE_PRIVATE).edit();

        RSA_Keypair_prefs_editor.putString(SP_PRIVATE_KEY, privateKey);
        RSA_Keypair_prefs_editor.putString(SP_PUBLIC_KEY, publicKey);
        RSA_Keypair_prefs_editor.commit();

    }

    /**
     * Each call replaces both stored keys, so data encrypted to an earlier public key can no
     * longer be decrypted; the sent flag and the server key are left as they were.
     */
    private void generateKeypair(){

        try{

            kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(KEY_LENGTH);
            kp = kpg.genKeyPair();

            publicKey = kp.getPublic();
            privateKey = kp.getPrivate();

            // The private key encodes as PKCS#8 and the public key as X.509, the same formats that
            // RSADecrypt and RSAEncryptWithServerKey parse.
            String privateKeyStr = Base64.encodeToString(privateKey.getEncoded(), Base64.NO_WRAP);
            String publicKeyStr = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);

            RSA_Keypair_prefs_editor.putString(SP_PRIVATE_KEY, privateKeyStr);
            RSA_Keypair_prefs_editor.putString(SP_PUBLIC_KEY, publicKeyStr);
            RSA_Keypair_prefs_editor.commit();

            Log.d("RSA public key",publicKeyStr);

        }catch(Exception e){
            Log.e(TAG,"Error creating RSA generator"+e.toString());
        }
    }



    /**
     * Returns null if publicKey is unset, which happens when generateKeypair has not run on this
     * instance. With PKCS#1 padding and a 2048-bit key, input can be at most 256 - 11 = 245 bytes;
     * longer text throws and also gives null.
     */
    public byte[] RSAEncrypt(final String plain){
        try {
            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(plain.getBytes());
        } catch (Exception e) {
            Log.e("Exception while encoding", e.toString());
            return null;
        }
    }

    public byte[] RSAEncryptWithServerKey(final String plain){
        try {
            // With no stored server key the decode fails and null is returned; the stored string
            // must be Base64 of an X.509 public key.
            byte[] decoded = Base64.decode(getServerPublicKey(), Base64.DEFAULT);

            X509EncodedKeySpec spec =
                    new X509EncodedKeySpec(decoded);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(spec);

            Cipher cipher = Cipher.getInstance(RSA);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return cipher.doFinal(plain.getBytes());
        } catch (Exception e) {
            Log.e("Exception while encoding", e.toString());
            return null;
        }
    }
    public String RSADecrypt(byte[] encrypted){
            String decryptedText = null;
        try {
            // Both stored keys must exist; otherwise, or on any failure, null is returned. The
            // private key is parsed from storage on each call, overwriting the privateKey field.
            if( RSA_Keypair_prefs.getString(SP_PRIVATE_KEY, null) != null &&
                    RSA_Keypair_prefs.getString(SP_PUBLIC_KEY,null) != null ){

                KeyFactory kf = KeyFactory.getInstance("RSA");

                String privateKeyStr = RSA_Keypair_prefs.getString(SP_PRIVATE_KEY, null);
                PKCS8EncodedKeySpec specPriv = new PKCS8EncodedKeySpec(
                        Base64.decode(privateKeyStr, Base64.NO_WRAP));

                privateKey = kf.generatePrivate(specPriv);

                Cipher cipher = Cipher.getInstance(RSA);
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] decryptedBytes = cipher.doFinal(encrypted);
                // Bytes become text through the platform default charset, which on Android is
                // UTF-8.
                decrypted = new String(decryptedBytes);

                decryptedText = decrypted;
            }else{
                Log.e(TAG,"RSA Key Pair does not exist");
            }
        }catch( Exception ex){
            Log.e("Exception while encoding", ex.toString());
        }
        return decryptedText;
    }

    public String decryptString(final String encrypted){
        String decryptedString = "";
        try {
            if( RSA_Keypair_prefs.getString(SP_PRIVATE_KEY, null) != null &&
                    RSA_Keypair_prefs.getString(SP_PUBLIC_KEY,null) != null ){


                Log.d(TAG,"Encrypted text = "+encrypted);
                Cipher cipher = Cipher.getInstance(RSA);
                // ISO-8859-1 maps each character to one byte, so ASCII Base64 text passes through
                // unchanged before decoding.
                byte[] encryptedBytes = Base64.decode(encrypted.getBytes("ISO-8859-1"), Base64.DEFAULT);

                // Gives an empty string when no key pair is stored, but null when RSADecrypt
                // itself fails.
                decryptedString = RSADecrypt(encryptedBytes);

            }else{
                Log.e(TAG,"RSA Key Pair does not exist");
            }
        }catch(Exception ex){
            Log.e("Exception while Test",ex.toString());

        }
        return decryptedString;
    }

    public String encryptStringWithServerKey( String plainText){
        String encriptedString = "";
        try{
            // A null from RSAEncryptWithServerKey makes encodeToString throw, which yields an
            // empty string; a 256-byte ciphertext from a 2048-bit key becomes 344 Base64
            // characters.
            encriptedString = Base64.encodeToString(RSAEncryptWithServerKey(plainText), Base64.NO_WRAP);
        }catch(Exception ex){
            Log.e("Exception while Test",ex.toString());

        }
        return encriptedString;
    }

    public boolean keyPairExists(){
        return RSA_Keypair_prefs.getString(SP_PRIVATE_KEY, null) != null &&
                RSA_Keypair_prefs.getString(SP_PUBLIC_KEY,null) != null;
    }

    public void savePublicKeySentFlag(boolean isSent){
        RSA_Keypair_prefs_editor.putBoolean(SP_PUBLIC_KEY_SENT, isSent);
        RSA_Keypair_prefs_editor.commit();
    }

    public void saveServerPublicKey(String serverlPublicKey){
        // Stored as given and only decoded later, in RSAEncryptWithServerKey, so a malformed value
        // shows up there as an empty or null result.
        RSA_Keypair_prefs_editor.putString(SP_SERVER_PUBLIC_KEY, serverlPublicKey);
        RSA_Keypair_prefs_editor.commit();
    }

    /*
        Returns the server public key if it has previously been aquired before - Otherwise returns null
    * */
    public String getServerPublicKey(){
        return RSA_Keypair_prefs.getString(SP_SERVER_PUBLIC_KEY, null);
    }
}
