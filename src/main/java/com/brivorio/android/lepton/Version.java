package com.brivorio.android.lepton;

public class Version {
    public static String VERSION = "23.1.2";
    /**
     * The major number is compared, so "23.1.2" gives true.
     */
    public static boolean VERSION_10_OR_Later = Integer.parseInt(VERSION.split("\\.")[0]) >= 10;
}
