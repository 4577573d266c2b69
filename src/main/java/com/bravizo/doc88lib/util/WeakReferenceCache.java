package com.bravizo.doc88lib.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide map from string keys to weakly held values. An entry may outlive its value after
 * garbage collection.
 */
public class WeakReferenceCache {
    Map<String, WeakReference<Object>> data = new HashMap<>();

    public static WeakReferenceCache getInstance(){
        return holder;
    }

    private static final WeakReferenceCache holder = new WeakReferenceCache();

    public void save(String key, Object value){
        data.put(key, new WeakReference<>(value));
    }

    /**
     * Returns null once the value has been collected. A key never saved also returns null.
     */
    public Object retrieve(String key){
        WeakReference<Object> ref = data.get(key);
        return ref == null ? null : ref.get();
    }

}
