package com.zaltevio.entityspeed.util;

/**
 * Two values kept together, such as a vehicle's block X and Z.
 */
public class Pair<K, V> {
    private final K key;
    private final V value;
    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }
    public K getKey() {
        return key;
    }
    public V getValue() {
        return value;
    }
}
