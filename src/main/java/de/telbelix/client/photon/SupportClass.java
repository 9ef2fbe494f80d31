/*
 * Static helpers shared by the client. They print exceptions and maps as text, write numbers as
 * big-endian bytes into a caller's buffer, format byte arrays as hex, and convert a map to and
 * from bytes through Protocol. ThreadSafeRandom provides one shared random generator behind a
 * lock.
 */
package de.telbelix.client.photon;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Random;

public class SupportClass
{
	/**
	 * Writes the exception stack trace to the received stream
	 * 
	 * @param throwable Exception object
	 * @param stream    Output Stream
	 */
	public static void WriteStackTrace(Exception throwable, PrintStream stream)
	{
		stream.println(throwable.toString());
		throwable.printStackTrace(stream);
		stream.flush();
	}

	/**
	 * Nested map values are rendered recursively instead of through toString. A null map gives
	 * "null" and an empty one gives "{}". A map of a→1 and b→null yields {a=1, b=null}, in the
	 * order of the map's key set.
	 */
	public static String HashMapToString(HashMap hashmap)
	{
		String ret;
		if (hashmap == null)
		{
			ret = "null";
		} else
		{
            StringBuilder sb = new StringBuilder();

			sb.append("{");
			for (Object key : hashmap.keySet())
			{
				// The length exceeds 1 only once an entry has been added, so the separator goes
				// between entries and never before the first.
				if (sb.length() > 1)
				{
					sb.append(", ");
				}

				String value;
				if (hashmap.get(key) == null)
				{
					value = "null";
				} else
				{
					value = hashmap.get(key).toString();
				}

				if (hashmap.get(key) instanceof TypedHashMap || hashmap.get(key) instanceof HashMap)
				{
					value = HashMapToString((HashMap) hashmap.get(key));
				}

				sb.append(key + "=" + value);
			}
			sb.append("}");

			ret = sb.toString();
		}

		return ret;
	}

	/**
	 * Writes the value big-endian at index and index+1. For example, 0x0102 puts 0x01 at index and
	 * 0x02 after it. The buffer must have room, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public static void NumberToByteArray(byte[] buffer, int index, short number)
	{
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putShort(number);
		buffer[index] = buf.array()[0];
		buffer[index + 1] = buf.array()[1];
	}

	/**
	 * Uses the same big-endian layout over four bytes: 258 becomes 00 00 01 02, starting at index.
	 */
	public static void NumberToByteArray(byte[] buffer, int index, int number)
	{
		ByteBuffer buf = ByteBuffer.allocate(4);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putInt(number);
		for (byte b : buf.array())
		{
			buffer[index++] = b;
		}
	}

	/**
	 * Uses the same big-endian layout over eight bytes, from index to index+7.
	 */
	public static void NumberToByteArray(byte[] buffer, int index, long number)
	{
		ByteBuffer buf = ByteBuffer.allocate(8);
		buf.order(ByteOrder.BIG_ENDIAN);
		buf.putLong(number);
		for (byte b : buf.array())
		{
			buffer[index++] = b;
		}
	}

	final static String HEXES = "0123456789ABCDEF";

	static public String getHex(byte[] raw)
	{
		if (raw == null)
		{
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw)
		{
			// Writes the high nibble, then the low nibble, then a dash after each pair. The bytes
			// 0x1F and 0xA0 give "1F-A0-".
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
            hex.append('-');
		}
		return hex.toString();

	}

	static public String ByteArrayToString(byte[] list)
	{
		if (list == null)
		{
			// Unlike getHex, a null array yields an empty string rather than null.
			return "";
		}
		return getHex(list);
	}

	static public HashMap DeserializeData(byte[] dataBytes)
	{
		HashMap result = null;
		if (dataBytes != null)
		{
			ByteBuffer stream = ByteBuffer.wrap(dataBytes);
            result = Protocol.deserializeHashMap(stream);
		}
		return result;
	}

	static public byte[] serializeData(HashMap data)
	{
		byte[] result = null;
		if (data != null)
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			try
			{
                // If writing fails, the trace is printed and the bytes written so far are still
                // returned below.
                Protocol.serializeHashMap(dout, data, false);
			} catch (IOException e)
			{
				e.printStackTrace();
			}

			try
			{
				dout.close();
				bout.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			result = bout.toByteArray();
		}

		return result;
	}

	public static class ThreadSafeRandom
	{
		private static Random _r = new Random();

		public static int next()
		{
			// All callers share one Random, so the lock serializes concurrent calls on it.
			synchronized (_r)
			{
				return _r.nextInt();
			}
		}
	}
}
