package de.telbelix.client.photon;

import java.util.HashMap;

/**
 * A HashMap that also keeps the key and value types it was created for.
 * @param <K> type of the keys
 * @param <V> type of the values
 */
public class TypedHashMap<K,V> extends HashMap<K,V> 
{
	private static final long serialVersionUID = 1L;
	/**
	 * The stored types are not checked on put; they only record what the map was created for.
	 */
	Class<?> keyType;
	Class<?> valueType;
	
	public TypedHashMap(Class<?> keyType, Class<?> valueType, int capacity)
	{
		// The capacity goes to HashMap, which rounds it up to a power of two.
		super(capacity);
		this.keyType = keyType;
		this.valueType = valueType;
	}
	public TypedHashMap(Class<?> keyType, Class<?> valueType)
	{
		this.keyType = keyType;
		this.valueType = valueType;
	}
	
	public Class<?> keyType()
	{
		return keyType;
	}
	public Class<?> valueType()
	{
		return valueType;
	}
}
