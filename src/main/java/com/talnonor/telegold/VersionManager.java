/*
 * Supplies the fixed version code that UpdateChecker compares with the remote one.
 */
package com.talnonor.telegold;

public class VersionManager {
    public static int getCustomVersionCode() {
        return 2;
    }
}
