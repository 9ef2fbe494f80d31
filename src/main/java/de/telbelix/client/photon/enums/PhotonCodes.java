package de.telbelix.client.photon.enums;

/**
 * when setting up the public and private key for encrypted channel
 * establishing, operation codes and parameter codes are used.
 */
public class PhotonCodes {
	
	public static final byte OperationCodeInitEncryption = 0;
	public static final byte ParameterCodeServerKey = 1;
	/**
	 * The server key and client key share code 1, so they can only be told apart by direction.
	 */
	public static final byte ParameterCodeClientKey = 1;
	/** When the encryption keys are transmitted, the OK-Code returned
	 * must be this.
	 */
	public static final byte OperationResultCodeOk = 0;
}
