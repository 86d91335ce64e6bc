// Stand-in for the outside ipu-basic library: only the members this server calls.
package com.ai.ipu.basic.string;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
