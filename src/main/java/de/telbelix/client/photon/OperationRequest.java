/*
 * Holds an operation code with its byte-keyed parameter map as public mutable fields.
 */
package de.telbelix.client.photon;

public class OperationRequest
{
	public byte OperationCode;
	public TypedHashMap<Byte,Object> Parameters;

	public OperationRequest(byte oc, TypedHashMap<Byte,Object> p)
	{
		this.OperationCode = oc;
		this.Parameters = p;
	}

	public OperationRequest(){};
}
