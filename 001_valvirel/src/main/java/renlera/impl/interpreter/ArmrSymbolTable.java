/*
 * Insertion-ordered map whose put throws InvalidArmrAppException on a repeated key, naming that
 * key and the first-inserted entry's value.
 */
package renlera.impl.interpreter;

import renlera.impl.core.InvalidArmrAppException;

import java.util.LinkedHashMap;

class ArmrSymbolTable<K,V> extends LinkedHashMap<K,V> {

	@Override
	public V put(K key, V value) {
		if(keySet().contains(key)) {
			V firstValue = get(keySet().iterator().next());
			throw new InvalidArmrAppException(
					"duplicate ARMR object \"" +
			key + "\" specified in rule: " + firstValue);
		}
		return super.put(key, value);
	}
}
