package de.telbelix.client.photon;

import java.lang.reflect.Method;

/**
 * A type registered with Protocol.tryRegisterType: its class, its type code and the two static
 * methods that turn an instance into a byte[] and a byte[] back into an instance.
 */
public class CustomType
{
	public Class<?> Type;
	public byte Code;
	public Method SerializeFunction;
	public Method DeserializeFunction;

	/**
	 * Stores the four values as given and checks neither the methods' signatures nor whether the
	 * code is free.
	 */
	public CustomType(Class<?> type, byte code, Method serializeFunction, Method deserializeFunction)
	{
		this.Type = type;
		this.Code = code;
		this.SerializeFunction = serializeFunction;
		this.DeserializeFunction = deserializeFunction;
	}
}
