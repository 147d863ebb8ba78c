/*
 * Decodes stored strings by XOR-ing each character with a small key, then uses them as package
 * names, URLs, a hash, a method name and a public key. Each getter pairs one constant with its
 * key, and stringTransform does the work. isPackageInstalled and hashFine compare decoded values
 * with PackageManager results and a signature. verifyPurchase builds an RSA key from Base64
 * through generatePublicKey, then verify runs java.security.Signature and calls its verifying
 * method through reflection, under the name that getV decodes.
 */
package gold.telegram.themes.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.List;

/**
 * Security-related methods: purchase signature verification, package checks
 * and XOR-encoded names and URLs.
 */
public class Security {

    private static final String TAG = "";
    /**
     * Each constant is stored XOR-ed and read through the getters below. The key a getter passes
     * must be the one the constant was encoded with, or the result comes out scrambled.
     */
    private static final String F_NAME_XOR = "";
    private static final String L_NAME_XOR = "";
    private static final String CREE_NEWNAME_XOR = "";
    private static final String L_NEWNAME_XOR = "";
    private static final String READ_URL_XOR = "";
    private static final String RATING_URL_XOR = "";
    private static final String ADTGvTEMP_URL_XOR = "";
    private static final String DATATG_URL_XOR = "";
    private static final String LOG_COUNTER_URL_XOR = "";
    private static final String REPORT_URL_XOR = "";
    private static final String REGISTER_URL_XOR = "";
    private static final String LIKES1_URL_XOR = "";
    private static final String LIKES2_URL_XOR = "";
    private static final String HASH_XOR = "";
    private static final String DEBUG_HASH_XOR = "";
    private static final String V_XOR = "";
    private static final String ADTGv10_URL_XOR = "";

    public static String getCreeName() {
        return stringTransform(Security.CREE_NEWNAME_XOR);
    }

    public static String getDataURL() {
        return stringTransform(Security.DATATG_URL_XOR, 4);
    }

    /**
     * Resolves type to a name: 0 uses getName, 1 uses getLNewName, and any other value uses
     * getCreeName. The package counts as installed if getPackageInfo finds it. Failing that, it
     * counts if any activity resolves for an Intent restricted to that package. Any exception in
     * that fallback yields false.
     */
    public static boolean isPackageInstalled(Context context, int type) {
        PackageManager pm = context.getPackageManager();
        String packageName = null;
        if (type == 0) {
            packageName = getName();
        } else if (type == 1) {
            packageName = getLNewName();
        } else {
            packageName = getCreeName();
        }
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                Intent i = new Intent();
                i.setPackage(packageName);
                List<ResolveInfo> matches = pm.queryIntentActivities(i, 0);
                Collections.sort(matches, new ResolveInfo.DisplayNameComparator(pm));
                if (matches.size() > 0) {
                    return true;
                }
            } catch (Exception e2) {
            }
            return false;
        }
    }

    public static String getNewHashXor() {
        return stringTransform(Security.HASH_XOR);
    }

    public static String getNewDebugHashXor() {
        return stringTransform(Security.DEBUG_HASH_XOR);
    }

    public static String getV() {
        return stringTransform(Security.V_XOR);
    }

    public static String getAdTgTempUrl() {
        return stringTransform(Security.ADTGvTEMP_URL_XOR, 5);
    }

    public static String getAdTgv10Url() {
        return stringTransform(Security.ADTGv10_URL_XOR, 5);
    }

    public static String getLName() {
        return stringTransform(Security.L_NAME_XOR);
    }

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "";
    private static final String LICENSE_KEY_XOR = "";

    public static String getName() {
        return stringTransform(Security.F_NAME_XOR);
    }

    public static String getLogCounterUrl() {
        return stringTransform(Security.LOG_COUNTER_URL_XOR, 3);
    }

    public static String getReportURL() {
        // Decodes twice, first with key 5 and then with the default 3. Because XOR passes compose,
        // this equals one pass with key 6 (5 ^ 3 = 6).
        return stringTransform(stringTransform(Security.REPORT_URL_XOR, 5));
    }

    public static String getLikes1Url() {
        return stringTransform(Security.LIKES1_URL_XOR, 6);
    }

    public static String getLikes2Url() {
        return stringTransform(Security.LIKES2_URL_XOR, 5);
    }

    public static String getLNewName() {
        return stringTransform(Security.L_NEWNAME_XOR);
    }

    /**
     * Expects at least one signature and checks only the first. Its hashCode is turned into
     * decimal text, so -123 becomes "-123". That text is compared with the decoded HASH_XOR, the
     * same value getNewHashXor returns.
     */
    public static boolean hashFine(Signature[] sig) {
        return stringTransform(Security.HASH_XOR).equals(sig[0].hashCode() + "");
    }

    /**
     * XORs every char with 3 and returns a new string, so the same call both encodes and decodes.
     * For example, 'a' (97) becomes 'b' (98), and a second pass turns it back into 'a'.
     */
    static String stringTransform(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ 3);
        }
        return String.valueOf(chars);
    }

    /**
     * Works like the one-argument form but with a caller-chosen key, so a constant must be decoded
     * with the key it was encoded with.
     */
    static String stringTransform(String s, int key) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key);
        }
        return String.valueOf(chars);
    }

    public static String getRegisterUrl() {
        return stringTransform(Security.REGISTER_URL_XOR, 7);
    }

    public static String getRatingUrl() {
        return stringTransform(Security.RATING_URL_XOR, 4);
    }

    public static String getBase64PublicKey() {
        return stringTransform(LICENSE_KEY_XOR);
    }

    public static String getReadUrl() {
        return stringTransform(Security.READ_URL_XOR, 5);
    }

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData      the signed string (signed, not encrypted)
     * @param signature       the signature for the data, signed with the private key
     */
    public static boolean verifyPurchase(String ignored, String base64PublicKey, String signedData, String signature) {
        // Null or empty data, key or signature returns false before the key factory is touched. A
        // malformed key still throws from generatePublicKey instead of returning false.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
                TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Flag 0 is Base64.DEFAULT. The decoded bytes must form the X.509 SubjectPublicKeyInfo
            // structure that X509EncodedKeySpec expects.
            byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            // A key that decodes but is not a valid RSA X.509 key surfaces as
            // IllegalArgumentException, as the method's documentation states.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the data was signed with the given signature.
     *
     * @param publicKey public key to use for verifying.
     * @param signedData signed string (signed, not encrypted)
     * @param signature base64-encoded signature for the data, signed with the private key
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        java.security.Signature sig;
        try {
            // A failure anywhere in this block, from an unknown algorithm to a failed reflective
            // call, ends as false rather than an exception.
            sig = java.security.Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // getBytes uses the platform default charset, so signedData must match the bytes that
            // were originally signed.
            sig.update(signedData.getBytes());
            // The verify method of SignatureSpi is looked up by its encoded name and invoked reflectively.
            Method m = SignatureSpi.class.getDeclaredMethod(getV(), byte[].class);
            // setAccessible lets the call go through even if the looked-up method is not public.
            m.setAccessible(true);
            // The method is invoked on the Signature instance, which is a SignatureSpi subclass.
            // The signature text is Base64-decoded with default flags first, and the Boolean
            // result is unboxed.
            boolean verified = (Boolean) m.invoke(sig, Base64.decode(signature, 0));
            if (!verified) {
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            return false;
        } catch (InvalidKeyException | SignatureException e) {
            return false;
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            return false;
        }

        // Reached only when the reflective call reported true.
        return true;
    }
}
