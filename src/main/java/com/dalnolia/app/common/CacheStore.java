/*
 * Keeps a process-wide key-value map in one static ConcurrentHashMap, with typed getters that cast
 * to whatever type the caller expects and return null (or a supplied default) on a miss or
 * failure. init must run before any other call, because until then the map is null; each method's
 * catch turns the resulting exception into null or false instead of throwing. The weak variants
 * store a WeakReference wrapper in the same map, so a weak entry should be read back only through
 * getWeak or removeWeak.
 */
package com.dalnolia.app.common;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

public class CacheStore {
    private static ConcurrentHashMap<String, Object> mCacheStore = null;

    public static void init() {
        mCacheStore = new ConcurrentHashMap<String, Object>();
    }


    /**
     * The cast is unchecked, so a wrong expected type shows up as an exception where the caller
     * assigns the result, not here.
     */
    public static <T> T get(String key) {
        try {
            return (T)mCacheStore.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The default is used only when the stored value is null or missing; a stored value of another
     * type is still returned.
     */
    public static <T> T get(String key, T valueIfNull) {
        T ret =  get(key);
        if (ret == null) {
            return valueIfNull;
        } else {
            return ret;
        }
    }


    public static boolean set(String key, Object value) {
        boolean ret = false;

        try {
            mCacheStore.put(key, value);
            ret = true;
        } catch (Exception e) {}

        return ret;
    }

    public static <T> T remove(String key) {
        T ret = null;

        try {
            ret = (T)mCacheStore.remove(key);
        } catch (Exception e) {}

        return ret;
    }

    public static boolean contains(String key) {
        boolean ret = false;

        try {
            ret = mCacheStore.containsKey(key);
        } catch (Exception e) {
        }

        return ret;
    }


    public static <T> boolean contains(T value) {
        boolean ret = false;

        try {
            ret = mCacheStore.containsValue(value);
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * If a plain value is stored under the key, the cast fails and this returns null. A collected
     * referent also gives null, so null here does not tell a missing entry from a collected one.
     */
    public static <T> T getWeak(String key) {
        try {
            WeakReference<T> ref = (WeakReference<T>)mCacheStore.get(key);
            if (ref == null) {
                return null;
            } else {
                return ref.get();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T getWeak(String key, T valueIfNull) {
        T ret =  getWeak(key);
        if (ret == null) {
            return valueIfNull;
        } else {
            return ret;
        }
    }

    public static <T> boolean setWeak(String key, T value) {
        boolean ret = false;

        try {
            mCacheStore.put(key, new WeakReference<T>(value));
            ret = true;
        } catch (Exception e) {}

        return ret;
    }

    public static <T> T removeWeak(String key) {
        T ret = null;

        try {
            WeakReference<T> ref = (WeakReference<T>)mCacheStore.remove(key);
            if (ref == null) {
                ret = null;
            } else {
                ret = ref.get();

            }
        } catch (Exception e) {}

        return ret;
    }

}
