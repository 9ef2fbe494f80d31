package de.telbelix.client.photon;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Diffie-Hellman key exchange over the 2048-bit MODP group of RFC 3526 (group 14, generator 2),
 * and AES-GCM encryption with a key that is the SHA-256 of the shared secret. Each encrypted
 * message carries its own random IV in front, so it decrypts on its own.
 */
public class DiffieHellmanCryptoProvider
{
	/**
	 * Both sides must use this same prime and generator, or they derive different keys.
	 */
	private static final BigInteger PRIME = new BigInteger(
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
		+ "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
		+ "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
		+ "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
		+ "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
		+ "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
	private static final BigInteger GENERATOR = BigInteger.valueOf(2);
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	/**
	 * One shared SecureRandom serves key generation and every IV.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private final KeyPair m_keyPair;
	private SecretKeySpec m_sharedKey;

	/** Makes a new key pair. */
	public DiffieHellmanCryptoProvider()
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			generator.initialize(new DHParameterSpec(PRIME, GENERATOR), RANDOM);
			m_keyPair = generator.generateKeyPair();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The public value as big-endian bytes, to be sent to the other side. */
	public byte[] publicKeyArray()
	{
		// toByteArray() may add a leading zero byte; deriveSharedKey reads its input as unsigned,
		// so that byte does no harm.
		return ((DHPublicKey) m_keyPair.getPublic()).getY().toByteArray();
	}

	/**
	 * Derives the shared key from the other side's public value.
	 *
	 * @throws IllegalArgumentException if the value is no valid public key of this group
	 */
	public void deriveSharedKey(byte[] otherPublicKey)
	{
		try
		{
			// Signum 1 reads the bytes as an unsigned number, so a value with its top bit set does
			// not turn negative.
			DHPublicKeySpec spec = new DHPublicKeySpec(new BigInteger(1, otherPublicKey), PRIME, GENERATOR);
			KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(m_keyPair.getPrivate());
			agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(spec), true);
			byte[] secret = agreement.generateSecret();
			// SHA-256 turns the secret into a 32-byte AES key; calling this again replaces the
			// key.
			m_sharedKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES");
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalArgumentException("Invalid public key: " + e.getMessage(), e);
		}
	}

	/** Returns the IV followed by the encrypted data and its tag. */
	public byte[] encrypt(byte[] data)
	{
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		// Every call draws a new IV, which GCM needs for each message under the same key.
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, iv, data, 0, data.length);
		// Five bytes of data give 12 IV bytes, 5 encrypted bytes and a 16-byte tag: 33 bytes in
		// all.
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return result;
	}

	/**
	 * Decrypts count bytes from offset on, as encrypt() made them.
	 *
	 * @throws IllegalArgumentException if they were not encrypted with the shared key
	 */
	public byte[] decrypt(byte[] data, int offset, int count)
	{
		// Fewer than 12 bytes cannot hold the IV; a rest that is too short or altered fails the
		// tag check in crypt().
		if (count < IV_LENGTH)
		{
			throw new IllegalArgumentException("Encrypted data too short: " + count);
		}
		byte[] iv = Arrays.copyOfRange(data, offset, offset + IV_LENGTH);
		return crypt(Cipher.DECRYPT_MODE, iv, data, offset + IV_LENGTH, count - IV_LENGTH);
	}

	private byte[] crypt(int mode, byte[] iv, byte[] data, int offset, int count)
	{
		if (m_sharedKey == null)
		{
			throw new IllegalStateException("No shared key yet. Exchange keys first.");
		}
		try
		{
			// Uses a new Cipher for each call, so no cipher state carries over between messages.
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(mode, m_sharedKey, new GCMParameterSpec(TAG_BITS, iv));
			return cipher.doFinal(data, offset, count);
		}
		catch (GeneralSecurityException e)
		{
			// Any failure, a wrong tag included, is reported as IllegalArgumentException, as
			// decrypt() documents.
			throw new IllegalArgumentException("Crypto failed: " + e, e);
		}
	}
}
