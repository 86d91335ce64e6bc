// Stand-in for the outside ipu-basic library: throws the errors this server raises.
package com.ai.ipu.basic.util;

import java.util.Arrays;

public class IpuUtility {

    public static void errorCode(String code, String[] params) {
        throw new RuntimeException(code + " " + Arrays.toString(params));
    }

    public static void error(String message) {
        throw new RuntimeException(message);
    }
}
