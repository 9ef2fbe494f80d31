package de.telbelix.client.photon;

/**
 * Holds the server's response to an operation: its code, the return code (0 is ok), an optional
 * debug message and the parameters keyed by byte codes; all fields are public and set directly.
 */
public class OperationResponse
{
	public byte OperationCode;
	public short ReturnCode;
	public String DebugMessage;
	public TypedHashMap<Byte,Object> Parameters;

	/**
	 * Leaves Parameters null until it is assigned.
	 */
	public OperationResponse(){};

	/**
	 * Returns the value of the given parameter, or null if there is none.
	 */
	public Object get(byte parameterCode)
	{
		// A null result means either that there is no such parameter or that it is stored as null.
		return Parameters == null ? null : Parameters.get(parameterCode);
	}

	public String ToStringFull()
	{
		// A null DebugMessage prints as "null" and is not left out.
		return "OperationResponse " + OperationCode + ": ReturnCode: " + ReturnCode + " (" + DebugMessage + "). Parameters: "
			+ SupportClass.HashMapToString(Parameters);
	}
}
