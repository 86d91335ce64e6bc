// Stand-in for the outside ailk common-data library: a map with a string getter.
package com.ailk.common.data;

import java.util.Map;

public interface IData extends Map<String, Object> {

    String getString(String name);
}
