/*
 * A mutable Map.Entry with no constructor, so key and value start as null and key can never be
 * set; setValue returns the new value, not the old one.
 */
package com.elrivik.image_editor.font;

import java.util.Map;

public class SimpleEntry<K,V> implements Map.Entry<K,V> {

	private K key;
	private V value;

	@Override
	public K getKey() {
		return key;
	}

	@Override
	public V getValue() {
		return value;
	}

	@Override
	public V setValue(V value) {
		this.value = value;
		return this.value;
	}

}
