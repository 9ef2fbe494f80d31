/*
 * Tests the Protocol serializer. Every supported value type is written and read back, both alone
 * and nested in maps and arrays. Typed maps, vectors and nested responses must keep their runtime
 * form, and broken input must raise its own errors. A custom type is registered for the whole run,
 * read from hand-made bytes and sent through GameServerStandIn. norm turns results into plain
 * lists and maps so that arrays and message objects compare by content.
 */
package de.telbelix.client.photon;

import static de.telbelix.client.photon.TestPeer.params;
import static org.junit.jupiter.api.Assertions.*;

import de.telbelix.client.photon.enums.ConnectionProtocol;
import de.telbelix.standin.GameServerStandIn;

import java.lang.reflect.Array;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ProtocolTest
{
	/** A custom type as a caller registers one. */
	record Point(int x, int y)
	{
		/**
		 * Both methods are public and static with these parameter types, as registerType receives
		 * them as reflected Methods: serialize takes the instance as Object and deserialize takes
		 * the bytes.
		 */
		public static byte[] serialize(Object point)
		{
			// Eight bytes: x, then y, as big-endian ints.
			return ByteBuffer.allocate(8).putInt(((Point) point).x).putInt(((Point) point).y).array();
		}

		public static Point deserialize(byte[] bytes)
		{
			ByteBuffer buffer = ByteBuffer.wrap(bytes);
			return new Point(buffer.getInt(), buffer.getInt());
		}
	}

	/** Makes values comparable: arrays to lists, requests, responses and events to lists of their fields. */
	static Object norm(Object value)
	{
		// Primitive and object arrays alike become lists, recursing into the elements, so int[][]
		// and Object[] compare by content.
		if (value != null && value.getClass().isArray())
		{
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++)
				list.add(norm(Array.get(value, i)));
			return list;
		}
		// Every Map becomes a HashMap of normalized keys and values, so the map's own class is not
		// compared here.
		if (value instanceof Map)
		{
			Map<Object, Object> map = new HashMap<>();
			((Map<?, ?>) value).forEach((k, v) -> map.put(norm(k), norm(v)));
			return map;
		}
		if (value instanceof OperationRequest r)
			return List.of("q", r.OperationCode, norm(r.Parameters));
		if (value instanceof OperationResponse r)
			return Arrays.asList("p", r.OperationCode, r.ReturnCode, r.DebugMessage, norm(r.Parameters));
		if (value instanceof EventData e)
			return List.of("e", e.Code, norm(e.Parameters));
		return value;
	}

	static Object[] everyType()
	{
		HashMap<Object, Object> hashMap = new HashMap<>();
		hashMap.put("key", 1);
		hashMap.put(2, new String[] { "a", "b" });
		TypedHashMap<String, Integer> typed = new TypedHashMap<>(String.class, Integer.class);
		typed.put("one", 1);
		TypedHashMap<Object, Object> untyped = new TypedHashMap<>(Object.class, Object.class);
		untyped.put((short) 3, "three");
		Vector<Object> vector = new Vector<>(List.of("v1", "v2"));
		OperationResponse response = new OperationResponse();
		response.OperationCode = 7;
		response.ReturnCode = 300;
		response.DebugMessage = "why";
		response.Parameters = params((byte) 1, 1.5);
		EventData event = new EventData();
		event.Code = 8;
		event.Parameters = params((byte) 2, "e");
		// Positions matter: the next test takes index 17 as the TypedHashMap, 19 as the Vector and
		// 21 as the response. The text includes non-ASCII characters.
		return new Object[] { null, "tëxt €", (byte) 1, (short) 2, 3, 4L, 5.5f, 6.5d, true,
			new byte[] { 1, 2 }, new Byte[] { 3, 4 }, new int[] { 5, 6 }, new String[] { "s" }, new int[][] { { 7 }, { 8, 9 } },
			new byte[][] { { 1 } }, new Object[] { 1, "o", null }, hashMap, typed, untyped, vector,
			new OperationRequest((byte) 6, params((byte) 1, "q")), response, event, new int[0][] };
	}

	@Test
	void everyTypeReadsBackEqualAloneAndNested()
	{
		Object[] values = everyType();
		TypedHashMap<Byte, Object> parameters = params();
		HashMap<Object, Object> inHashMap = new HashMap<>();
		TypedHashMap<Byte, Object> inTypedHashMap = params();
		for (int i = 0; i < values.length; i++)
		{
			// Each value goes under its index in a parameter map, a plain HashMap with int keys
			// and a TypedHashMap with byte keys. The containers then go under 100 to 103, and 103
			// holds the same map twice.
			parameters.put((byte) i, values[i]);
			inHashMap.put(i, values[i]);
			inTypedHashMap.put((byte) i, values[i]);
		}
		parameters.put((byte) 100, inHashMap);
		parameters.put((byte) 101, inTypedHashMap);
		parameters.put((byte) 102, values);
		parameters.put((byte) 103, new HashMap[] { inHashMap, inHashMap });

		byte[] bytes = Protocol.serializeOperationRequest(parameters, (byte) 9);
		OperationRequest request = Protocol.deserializeOperationRequest(ByteBuffer.wrap(bytes));
		assertEquals(9, request.OperationCode);
		// Compared after norm, so the contents must match even where a value comes back as a
		// different array or map class.
		assertEquals(norm(parameters), norm(request.Parameters));

		HashMap<Object, Object> data = new HashMap<>(inHashMap);
		// The same values also make a round trip through SupportClass.serializeData and
		// DeserializeData.
		assertEquals(norm(data), norm(SupportClass.DeserializeData(SupportClass.serializeData(data))));
	}

	@Test
	void typedMapsVectorsAndNestedResponsesKeepTheirForm()
	{
		Object[] values = everyType();
		TypedHashMap<Byte, Object> back = Protocol.deserializeOperationRequest(ByteBuffer.wrap(
			Protocol.serializeOperationRequest(params((byte) 1, values[17], (byte) 2, values[19], (byte) 3, values[21]), (byte) 0))).Parameters;

		// The typed map's key and value types must survive the round trip.
		TypedHashMap<?, ?> typed = (TypedHashMap<?, ?>) back.get((byte) 1);
		assertEquals(String.class, typed.keyType());
		assertEquals(Integer.class, typed.valueType());
		assertEquals(Vector.class, back.get((byte) 2).getClass());
		OperationResponse response = (OperationResponse) back.get((byte) 3);
		assertEquals(300, response.ReturnCode);
		assertEquals("why", response.DebugMessage);
	}

	@Test
	void brokenInputFailsWithItsOwnErrors()
	{
		// '!' is no type code, so the error message must start with "Unsupported value type". The
		// other three inputs are cut short and must throw BufferUnderflowException.
		RuntimeException unknown = assertThrows(RuntimeException.class, () -> Protocol.deserialize(ByteBuffer.wrap(new byte[] { '!' })));
		assertTrue(unknown.getMessage().startsWith("Unsupported value type"));
		assertThrows(BufferUnderflowException.class, () -> Protocol.deserialize(ByteBuffer.wrap(new byte[] { 's', 3, (byte) 0xE8, 'a' })));
		assertThrows(BufferUnderflowException.class, () -> Protocol.deserialize(ByteBuffer.wrap(new byte[] { 'x', 0x7F, -1, -1, -1, 1 })));
		assertThrows(BufferUnderflowException.class, () -> Protocol.deserialize(ByteBuffer.wrap(new byte[] { 'y', 0x7F, -1, 'i', 0 })));
	}

	@Test
	@Timeout(60)
	void registeredCustomTypeTravelsThroughTheServer() throws Exception
	{
		// Registration is static, so it lasts for the rest of the run and must come before the
		// reads and the server call below.
		assertTrue(PhotonPeer.registerType(Point.class, (byte) 'P', Point.class.getMethod("serialize", Object.class),
			Point.class.getMethod("deserialize", byte[].class)));
		assertFalse(PhotonPeer.registerType(Point.class, (byte) 'Q', null, null), "same class");
		assertFalse(Protocol.tryRegisterType(String.class, (byte) 'P', null, null), "same code");
		// A null element in a Point[] cannot be serialized and must throw.
		assertThrows(RuntimeException.class, () -> Protocol.serializeOperationRequest(params((byte) 1, new Point[] { null }), (byte) 0));
		// an element that fails to read and an array of an unregistered type are null; the values after them are read
		TypedHashMap<Byte, Object> read = Protocol.deserializeParameters(ByteBuffer.wrap(new byte[] { 0, 3, 1, 'y', 0, 2, 'c', 'P', 0, 1, 9,
			0, 8, 0, 0, 0, 7, 0, 0, 0, 8, 2, 'y', 0, 1, 'c', 'U', 0, 1, 9, 3, 's', 0, 1, 'a' }));
		// Arrays.asList is used because it accepts the null element.
		assertEquals(Arrays.asList(null, new Point(7, 8)), Arrays.asList((Point[]) read.get((byte) 1)));
		assertNull(read.get((byte) 2));
		assertEquals("a", read.get((byte) 3));

		GameServerStandIn server = new GameServerStandIn(0, 0, (byte) 1);
		TestPeer peer = new TestPeer(ConnectionProtocol.Udp).connectTo(server);
		try
		{
			Point[] points = { new Point(1, 2), new Point(-3, 4) };
			// Points, alone and in an array, must come back from the server equal to what was
			// sent.
			OperationResponse response = peer.call((byte) 3, params((byte) 1, new Point(5, 6), (byte) 2, points), true, (byte) 0);
			assertEquals(new Point(5, 6), response.get((byte) 1));
			assertArrayEquals(points, (Point[]) response.get((byte) 2));
		}
		finally
		{
			// Cleanup runs even when an assertion fails.
			peer.disconnectAndWait();
			server.stop();
		}
	}
}
