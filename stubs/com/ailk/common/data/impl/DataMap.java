// Stand-in for the outside ailk common-data library: IData over a HashMap.
package com.ailk.common.data.impl;

import com.ailk.common.data.IData;

import java.util.HashMap;

public class DataMap extends HashMap<String, Object> implements IData {

    @Override
    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }
}
