// Stand-in for the I/O SDK's separator codec: a character as "0x" plus 4 hex digits, and back.
package com.pb.spectrum.iosdk.datasource.util;

public final class SeparatorUtil {

    private SeparatorUtil() {
    }

    public static String charToHex(char c) {
        return String.format("0x%04X", (int) c);
    }

    public static char hexToChar(String hex) {
        String digits = hex.startsWith("0x") || hex.startsWith("0X") ? hex.substring(2) : hex;
        return (char) Integer.parseInt(digits, 16);
    }
}
