package com.brivorio.android.lepton;

public class Version {
    public static String VERSION = "23.1.2";
    /**
     * Only the first character is tested, so "23.1.2" gives false.
     */
    public static boolean VERSION_10_OR_Later = VERSION.startsWith("1");
}
