package com.talnonor.telegold;

/**
 * The helper library's decoder of hidden addresses is not part of this project: no address is
 * decoded, so the update check always ends as on a failed request.
 */
public class CryptoUtils {

    /**
     * Returns no address.
     */
    public static String decryptUrl(String encrypted) {
        return null;
    }
}
