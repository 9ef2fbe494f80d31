/*
 * Converts values to and from a tagged binary format in which each value is normally preceded by a
 * one-character type code and multi-byte numbers are big-endian, as DataOutputStream writes them
 * and as a ByteBuffer reads them in its default order. Writing goes through serialize, which picks
 * a layout from the object's runtime class; reading goes through deserialize, which picks a layout
 * from the type code. Requests, responses and events are written as an operation or event code
 * followed by a parameter table of byte keys mapped to tagged values. Two static registries,
 * filled by tryRegisterType, hold the custom types. A type must be registered before its values
 * can be written; values whose code is not registered read back as null.
 */
package de.telbelix.client.photon;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Functions to serialize and deserialize values taken from a given or sent to a given ByteBuffer. See static methods in this class.
 * <p>
 * RegisterType("typeName", (byte) typeCode, &lt;serializeMethod&gt;, &lt;deserializeMethod&gt;
 * <p>
 * Example:<br/>
 * RegisterType("Voter", (byte) 97, SerializeVoter(object o), DeserializeVoter(byte[] b)
 */
public class Protocol {
    /**
     * Registry looked up by wire code when a 'c' value or a custom array is read; it always holds
     * the same CustomType objects as TypeDict.
     */
    static TypedHashMap<Byte, CustomType> CodeDict = new TypedHashMap<Byte, CustomType>(Byte.class, CustomType.class);
    /**
     * Registry looked up by exact runtime class (getClass()) when writing, so a subclass of a
     * registered type is not matched.
     */
    static TypedHashMap<Class<?>, CustomType> TypeDict = new TypedHashMap<Class<?>, CustomType>(Class.class, CustomType.class);

    /**
     * Register a type to be recognized by Photon. Needed before you serialize objects of this type.
     *
     * @param type        The type which shall be serialized.
     * @param typeCode    The value code for this type of object.
     * @param serializeMethod   The method linked to this type. It should return an array of bytes.
     * @param deserializeMethod The method linked to this type. takes in a byte[] and returns an object of this type
     * @return True if the type can be registered correctly (usually fails if a type is already registered).
     */
    public static boolean tryRegisterType(Class<?> type, byte typeCode, Method serializeMethod, Method deserializeMethod) {
        boolean result = false;

        // Both the code and the class must still be unused, so a second registration of either one
        // returns false and leaves the first in place. Both methods are later invoked with a null
        // receiver, so they have to be static; the serializer takes the object and returns byte[],
        // and the deserializer takes byte[].
        if (!CodeDict.containsKey(typeCode) && !TypeDict.containsKey(type)) {
            CustomType customType = new CustomType(type, typeCode, serializeMethod, deserializeMethod);

            CodeDict.put(typeCode, customType);
            TypeDict.put(type, customType);

            result = true;
        }

        return result;
    }

    /**
     * Writes a registered value as 'c', its one-byte custom code, a two-byte payload length, then
     * the payload, and returns whether that happened.
     */
    private static boolean serializeCustom(DataOutputStream dout, Object serObject) {
        if (TypeDict.containsKey(serObject.getClass())) {
            CustomType customType = TypeDict.get(serObject.getClass());
            try {

                // The user serializer runs before anything is written, so if it throws, the stream
                // is left untouched and the caller can report the failure.
                byte[] bytesOfCustomType = (byte[]) customType.SerializeFunction.invoke(null, serObject);
                dout.write('c');
                dout.write(customType.Code);

                // The payload length takes two bytes. For example, a 10-byte payload with code 97
                // gives 'c', 97, 00 0A and the 10 bytes, 14 bytes in all.
                serializeShort(dout, (short) bytesOfCustomType.length, false);
                dout.write(bytesOfCustomType);
                return true;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // False both for an unregistered class and for a failed invocation; serialize turns this
        // into a RuntimeException.
        return false;
    }

    private static Object deserializeCustom(ByteBuffer din, byte customTypeCode) {
        Object result = null;
        // The 'c' tag and the code byte have already been consumed by deserialize; only the length
        // and the payload remain.
        short length = din.getShort();

        // A length of zero or less yields null and consumes nothing more.
        if (length > 0) {
            // Checks that the buffer holds the whole payload before allocating, so a corrupt
            // length raises BufferUnderflowException instead of creating an oversized array.
            checkLength(din, length, 1);
            byte[] bytes = new byte[length];
            // The payload is consumed even when the code turns out to be unregistered, so the next
            // value still starts at the right position.
            din.get(bytes, 0, length);

            if (CodeDict.containsKey(customTypeCode)) {
                try {
                    CustomType customType = CodeDict.get(customTypeCode);
                    // The bytes are the single argument of the static deserializer; any reflection
                    // failure is printed and the result stays null.
                    result = customType.DeserializeFunction.invoke(null, new Object[]{bytes});
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Takes a Parameter Dictionary and creates an Operation Request to send to the server along with an operationCode.
     * Operation Request is then sent via a streamBuffer.
     *
     * @param parameters   A Parameter dictionary given to accompany the operation request to the server.
     * @param operationCode
     * @return A bytearray which can be sent via a streamBuffer.
     */
    public static byte[] serializeParameters(TypedHashMap<Byte, Object> parameters, byte operationCode) {
        // Stays null if writing throws an IOException.
        byte[] result = null;

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            // A null table is written as an empty one, so the count is 0 and no entries follow.
            if (parameters == null) {
                parameters = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
            }

            // The layout is the code byte, a two-byte entry count, then for each entry a raw key
            // byte and a tagged value. For example, code 5 with {1: Integer 7} gives 05 00 01 01
            // 'i' 00 00 00 07.
            dataStream.write(operationCode);
            serializeShort(dataStream, (short) parameters.size(), false);

            for (Enumeration<Byte> e = Collections.enumeration(parameters.keySet()); e.hasMoreElements(); ) {
                Byte param = e.nextElement();
                // Keys carry no type code; deserializeParameters always reads them as a single
                // byte.
                dataStream.write(param);

                Object serObject = parameters.get(param);
                serialize(dataStream, serObject, true);
            }

            dataStream.close();
            byteStream.close();
            // Closing a ByteArrayOutputStream has no effect on its contents, so the bytes can
            // still be taken after the close.
            result = byteStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Takes a Parameter Dictionary and creates an Operation Request to send to the server along with an operationCode.
     * Operation Request is then sent via a streamBuffer.
     *
     * @param opParameters A Parameter dictionary given to accompany the operation request to the server.
     * @param operationCode
     * @return A bytearray which can be sent via a streamBuffer.
     */
    public static byte[] serializeOperationRequest(TypedHashMap<Byte, Object> opParameters, byte operationCode) {
        // Produces the same layout as serializeParameters, but after an IOException it returns
        // whatever bytes were written so far instead of null.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);

        try {
            dout.write(operationCode);
            if (opParameters == null) {
                opParameters = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
            }

            serializeShort(dout, (short) opParameters.size(), false);

            for (Map.Entry<Byte, Object> pair : opParameters.entrySet()) {
                dout.write(pair.getKey());
                serialize(dout, pair.getValue(), true);
            }
            dout.close();
            bout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bout.toByteArray();
    }

    /**
     * Convert Operation Request to Stream and write to DataOutputStream
     *
     * @param dout
     * @param serObject
     * @param setType
     */
    private static void serializeOperationRequest(DataOutputStream dout, OperationRequest serObject, boolean setType) {
        try {
            if (setType) {
                // The 'q' tag is written only when the caller asks for it; the body that follows
                // is what deserializeOperationRequest reads back as a code and a parameter table.
                dout.write('q');
            }
            dout.write(serializeParameters(serObject.Parameters, serObject.OperationCode));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Convert Operation Response to Stream and write to DataOutputStream
     *
     * @param dout
     * @param serObject
     * @param setType
     * @throws FileNotFoundException
     */
    private static void serializeOperationResponse(DataOutputStream dout, OperationResponse serObject, boolean setType) throws FileNotFoundException {
        try {
            if (setType) {
                dout.write('p');
            }
            // The layout is the operation code byte, then the return code as two bytes, then the
            // tagged debug message, then the parameter table.
            dout.write(serObject.OperationCode);
            dout.writeShort(serObject.ReturnCode);

            // A null or empty message is written as the null tag '*', so an empty string arrives
            // at the reader as null.
            if (serObject.DebugMessage == null || serObject.DebugMessage.length() == 0) {
                dout.write('*');
            } else {
                serializeString(dout, serObject.DebugMessage, true);
            }

            if (serObject.Parameters == null) {
                // This replaces a null table on the response object itself, not only in the
                // output.
                serObject.Parameters = new TypedHashMap<Byte, Object>(Byte.class, Object.class);
            }

            serializeShort(dout, (short) serObject.Parameters.size(), false);

            for (Enumeration<Byte> e = Collections.enumeration(serObject.Parameters.keySet()); e.hasMoreElements(); ) {
                Byte param = e.nextElement();
                dout.write(param);

                Object valObj = serObject.Parameters.get(param);
                serialize(dout, valObj, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Convert EventData to Stream and write to DataOutputStream
     *
     * @param dout
     * @param serObject
     * @param setType
     */
    private static void serializeEventData(DataOutputStream dout, EventData serObject, boolean setType) {
        try {
            if (setType) {
                // The layout matches an operation request, with the event code in place of the
                // operation code.
                dout.write('e');
            }
            dout.write(serializeParameters(serObject.Parameters, serObject.Code));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks type of an object and calls Serialization methods for any supported object depending on type.
     * Unsupported object types cause RuntimeException.
     *
     * @param dataStream
     * @param object
     * @param setType
     * @throws IOException
     */
    private static void serialize(DataOutputStream dataStream, Object object, boolean setType) throws IOException {
        // Null is always written as '*', whatever setType says.
        if (object == null) {
            dataStream.writeByte('*');
        } else if (object instanceof String) {
            serializeString(dataStream, (String) object, setType);
        } else if (object instanceof TypedHashMap) {
            serializeTypedHashMap(dataStream, (TypedHashMap) object, setType);
        } else if (object instanceof HashMap) {
            serializeHashMap(dataStream, (HashMap) object, setType);
        } else if (object instanceof Boolean) {
            serializeBoolean(dataStream, (Boolean) object, setType);
        } else if (object instanceof Byte) {
            serializeByte(dataStream, (Byte) object, setType);
        } else if (object instanceof Short) {
            serializeShort(dataStream, (Short) object, setType);
        } else if (object instanceof Integer) {
            serializeInteger(dataStream, (Integer) object, setType);
        } else if (object instanceof Long) {
            serializeLong(dataStream, (Long) object, setType);
        } else if (object.getClass().isArray()) {
            if (object instanceof byte[]) {
                serializeByteArray(dataStream, (byte[]) object, setType);
            } else if (object.getClass().getComponentType().equals(Byte.class)) {
                serializeByteArray(dataStream, (Byte[]) object, setType);
            } else if (object.getClass().getComponentType().equals(Object.class)) {
                serializeObjectArray(dataStream, (Object[]) object, setType);
            } else {
                serializeArray(dataStream, object, setType);
            }
        } else if (object instanceof Float) {
            serializeFloat(dataStream, (Float) object, setType);
        } else if (object instanceof Double) {
            serializeDouble(dataStream, (Double) object, setType);
        } else if (object instanceof EventData) {
            serializeEventData(dataStream, (EventData) object, setType);
        } else if (object instanceof OperationRequest) {
            serializeOperationRequest(dataStream, (OperationRequest) object, setType);
        } else if (object instanceof OperationResponse) {
            serializeOperationResponse(dataStream, (OperationResponse) object, setType);
        } else if (object instanceof Vector) {
            serializeVector(dataStream, (Vector<Object>) object, setType);
        } else {
            // Built-in types are tested first, so registering a custom serializer for String or
            // Integer never takes effect here.
            if (!serializeCustom(dataStream, object)) {  // serializeCustom() returns true only if it was able to serialize the object
                throw new RuntimeException("Cannot serialize: " + object.getClass().toString());
            }
        }
    }

    private static void serializeString(DataOutputStream dataStream, String value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('s');
        }

        // writeUTF writes a two-byte length before the encoded bytes; deserializeString reads that
        // length back as a signed short.
        dataStream.writeUTF(value);
    }

    private static void serializeInteger(DataOutputStream dataStream, Integer value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('i');
        }

        dataStream.writeInt(value);
    }

    private static void serializeByteArray(DataOutputStream dataStream, byte[] value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('x');
        }

        // Byte arrays use a four-byte length, where most other containers here use two bytes.
        dataStream.writeInt(value.length);

        for (int i = 0; i < value.length; i++) {
            // Each element is written as one untagged byte.
            serializeByte(dataStream, value[i], false);
        }
    }

    private static void serializeByteArray(DataOutputStream dataStream, Byte[] value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('x');
        }

        dataStream.writeInt(value.length);

        for (Byte b : value) {
            if (b == null) {
                throw new UnsupportedOperationException("Null values allowed only for Object variables!");
            }

            dataStream.writeByte(b);
        }
    }

    public static void serializeHashMap(DataOutputStream dataStream, HashMap<Object, Object> value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('h');
        }

        // The count is written as two bytes; the keys and values that follow each carry their own
        // tag, so mixed types can share one map.
        dataStream.writeShort(value.size());

        for (Enumeration<Object> e = Collections.enumeration(value.keySet()); e.hasMoreElements(); ) {
            Object key = e.nextElement();

            if (key == null) {
                throw new UnsupportedOperationException("Null keys are now allowed for HashMap!");
            }

            serialize(dataStream, key, true);
            serialize(dataStream, value.get(key), true);
        }
    }

    private static void serializeTypedHashMap(DataOutputStream dataStream, TypedHashMap value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('D');
        }

        // A type code is written for each of the declared key and value types; when that code is
        // 0, each entry carries its own tag instead.
        if (value.keyType().equals(Object.class)) {
            dataStream.writeByte(0); // each key carries its own type code
        } else {
            dataStream.writeByte(getCodeOfType(value.keyType()));
        }

        if (value.valueType().equals(Object.class)) {
            dataStream.writeByte(0); // each value carries its own type code
        } else {
            dataStream.writeByte(getCodeOfType(value.valueType()));
        }

        dataStream.writeShort(value.size());

        for (Enumeration<Object> e = Collections.enumeration(value.keySet()); e.hasMoreElements(); ) {
            Object key = e.nextElement();

            if (key == null) {
                throw new UnsupportedOperationException("Null keys are now allowed for TypedHashMap!");
            }

            // The tag is written only when the declared type is Object. For example, a
            // TypedHashMap<Byte, String> holding {1: "a"} gives 'D' 'b' 's' 00 01 01 00 01 'a'.
            serialize(dataStream, key, value.keyType().equals(Object.class));
            serialize(dataStream, value.get(key), value.valueType().equals(Object.class));
        }
    }

    private static void serializeVector(DataOutputStream dataStream, Vector<Object> value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('v');
        }

        // The count takes two bytes and is followed by one type code shared by all elements.
        dataStream.writeShort(value.size());

        // Only the first element is written with its tag, which becomes the shared code. The
        // reader decodes every element with that code, so all elements must use the same wire type
        // as the first.
        boolean first = true;
        for (Enumeration<Object> e = value.elements(); e.hasMoreElements(); ) {
            serialize(dataStream, e.nextElement(), first);
            first = false;
        }
    }

    private static void serializeBoolean(DataOutputStream dataStream, Boolean value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('o');
        }

        // One byte, 1 or 0; the reader treats any nonzero byte as true.
        dataStream.writeBoolean(value);
    }

    private static void serializeByte(DataOutputStream dataStream, Byte value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('b');
        }

        dataStream.writeByte(value);
    }

    private static void serializeShort(DataOutputStream dataStream, Short value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('k');
        }

        dataStream.writeShort(value.shortValue());
    }

    private static void serializeLong(DataOutputStream dataStream, Long value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('l');
        }

        dataStream.writeLong(value.longValue());
    }

    private static void serializeFloat(DataOutputStream dataStream, Float value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('f');
        }

        dataStream.writeFloat(value.floatValue());
    }

    private static void serializeDouble(DataOutputStream dataStream, Double value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('d');
        }

        dataStream.writeDouble(value.doubleValue());
    }

    /**
     * Returns the code for a type, done as a method in case we want to remap type's to codes.
     *
     * @param cls
     * @return code of the type queried
     */
    private static char getCodeOfType(Class<?> cls) {
        // A result of 0 means there is no built-in code. TypedHashMap writes 0 as "tag each
        // entry", while serializeArray uses it to fall back to a registered custom type.
        char result = 0;

        // Primitive classes map to the same codes as their wrappers, so an int[] gets element code
        // 'i'.
        if (cls.equals(Byte.class) || cls.equals(Byte.TYPE)) {
            result = 'b';
        } else if (cls.equals(Short.class) || cls.equals(Short.TYPE)) {
            result = 'k';
        } else if (cls.equals(Integer.class) || cls.equals(Integer.TYPE)) {
            result = 'i';
        } else if (cls.equals(Long.class) || cls.equals(Long.TYPE)) {
            result = 'l';
        } else if (cls.equals(String.class)) {
            result = 's';
        } else if (cls.equals(Boolean.class) || cls.equals(Boolean.TYPE)) {
            result = 'o';
        } else if (cls.equals(Float.class) || cls.equals(Float.TYPE)) {
            result = 'f';
        } else if (cls.equals(Double.class) || cls.equals(Double.TYPE)) {
            result = 'd';
        } else if (cls.equals(HashMap.class)) {
            result = 'h';
        } else if (cls.isArray()) {
            Class<?> elemType = cls.getComponentType();

            if (elemType.equals(Byte.class) || elemType.equals(Byte.TYPE)) {
                result = 'x';
            } else {
                result = 'y'; // generic array
            }
        } else if (cls.equals(TypedHashMap.class)) {
            result = 'D';
        } else if (cls.equals(EventData.class)) {
            result = 'e';
        } else if (cls.equals(OperationRequest.class)) {
            result = 'q';
        } else if (cls.equals(OperationResponse.class)) {
            result = 'p';
        }

        return result;
    }

    private static void serializeArray(DataOutputStream dataStream, Object value, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('y');
        }

        // The length takes two bytes; it is followed by the element code and then the untagged
        // elements.
        final int length = Array.getLength(value);
        dataStream.writeShort(length);


        Class<?> type = value.getClass().getComponentType();
        byte typeCode = (byte) getCodeOfType(type);

        // For example, int[]{1, 2} gives 'y' 00 02 'i' 00 00 00 01 00 00 00 02, and the reader
        // returns it as Integer[]{1, 2}.
        if (typeCode != 0) {
            dataStream.writeByte(typeCode);

            for (int i = 0; i < length; i++) {
                if (Array.get(value, i) == null) {
                    throw new UnsupportedOperationException("Null values allowed only for Object variables!");
                }

                // Elements are written untagged. A nested array such as int[][] therefore writes
                // each inner array as its own length, element code and elements, without a leading
                // 'y', which is the form deserializeArray's 'y' branch reads.
                serialize(dataStream, Array.get(value, i), false);
            }
        } else {
            // The element class must be registered exactly, because TypeDict matches by class
            // equality.
            CustomType customType = TypeDict.get(type);

            if (customType == null) {
                throw new UnsupportedOperationException("cannot serialize array of type " + type);
            }

            // Custom arrays give the element code as 'c' plus the custom code, and each element as
            // a two-byte length plus payload.
            dataStream.write('c');
            dataStream.write(customType.Code);

            for (int i = 0; i < length; i++) {
                try {
                    byte[] custom = (byte[]) customType.SerializeFunction.invoke(null, Array.get(value, i));

                    serializeShort(dataStream, (short) custom.length, false);
                    dataStream.write(custom);
                } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    // Unlike a single custom value, a failed element aborts the whole write with
                    // an exception.
                    throw new RuntimeException("Cannot serialize: " + type, e);
                }
            }
        }
    }

    private static void serializeObjectArray(DataOutputStream dataStream, Object[] objects, boolean setType) throws IOException {
        if (setType) {
            dataStream.writeByte('z');
        }

        // Each element is tagged, so the array may mix types and hold nulls, which are written as
        // '*'.
        serializeShort(dataStream, (short) objects.length, false);

        for (int i = 0; i < objects.length; i++) {
            serialize(dataStream, objects[i], true);
        }
    }

    /**
     * Reads the body of a value whose type code the caller has already consumed or knows from
     * context. An unknown code throws a RuntimeException.
     */
    public static Object deserialize(ByteBuffer data, char type) {
        Object o;

        switch (type) {
            case '\0':
            case '*':
                o = null;
                break;
            case 'D':
                o = deserializeTypedHashMap(data);
                break;
            case 'b':
                o = data.get();
                break;
            case 'c': {
                // The custom code byte comes right after the 'c' tag; the length and payload are
                // read by deserializeCustom.
                byte typeCode = data.get();
                o = deserializeCustom(data, typeCode);
                break;
            }
            case 'd':
                o = data.getDouble();
                break;
            case 'e':
                o = deserializeEventData(data);
                break;
            case 'f':
                o = data.getFloat();
                break;
            case 'h':
                o = deserializeHashMap(data);
                break;
            case 'i':
                o = data.getInt();
                break;
            case 'k':
                o = data.getShort();
                break;
            case 'l':
                o = data.getLong();
                break;
            case 'o':
                // Any nonzero byte is read as true.
                o = data.get() != 0;
                break;
            case 'p':
                o = deserializeOperationResponse(data);
                break;
            case 'q':
                o = deserializeOperationRequest(data);
                break;
            case 's':
                o = deserializeString(data);
                break;
            case 'v':
                o = deserializeVector(data);
                break;
            case 'x':
                o = deserializeByteArray(data);
                break;
            case 'y':
                o = deserializeArray(data);
                break;
            case 'z':
                o = deserializeObjectArray(data);
                break;
            default:
                throw new RuntimeException("Unsupported value type: " + (byte) type);
        }

        return o;
    }

    public static Object deserialize(ByteBuffer data) {
        // Reads the one-byte tag, then the body it names.
        char type = (char) data.get();
        return deserialize(data, type);
    }

    public static OperationRequest deserializeOperationRequest(ByteBuffer din) {
        OperationRequest request = new OperationRequest();
        // The fields are read in the order the request writer emits them: the code byte, then the
        // parameter table.
        request.OperationCode = din.get();
        request.Parameters = deserializeParameters(din);
        return request;
    }

    public static OperationResponse deserializeOperationResponse(ByteBuffer din) {
        OperationResponse response = new OperationResponse();
        response.OperationCode = din.get();
        response.ReturnCode = din.getShort();
        // The message is tagged: '*' gives null and 's' gives a string.
        response.DebugMessage = (String) deserialize(din);
        response.Parameters = deserializeParameters(din);
        return response;
    }

    public static EventData deserializeEventData(ByteBuffer din) {
        EventData result = new EventData();
        result.Code = din.get();

        result.Parameters = deserializeParameters(din);

        return result;
    }

    private static int checkLength(ByteBuffer data, int length, int minElementSize) {
        // The product is computed as a long so that a large length times the element size cannot
        // overflow. For example, a length of 1000 with a minimum of 4 bytes each needs at least
        // 4000 remaining bytes. Negative lengths are rejected too.
        if (length < 0 || (long) length * minElementSize > data.remaining()) {
            throw new BufferUnderflowException();
        }
        // Returns the length it was given.
        return length;
    }

    private static String deserializeString(ByteBuffer data) {
        // The length is read as a signed short, so at most 32767 bytes are accepted, and the bytes
        // are decoded as UTF-8.
        short length = data.getShort();
        checkLength(data, length, 1);
        byte[] chars = new byte[length];
        data.get(chars);

        return new String(chars, StandardCharsets.UTF_8);
    }

    private static Byte[] deserializeByteArray(ByteBuffer data) {
        // The four-byte count mirrors serializeByteArray; each byte comes back boxed as a Byte.
        int length = data.getInt();
        checkLength(data, length, 1);
        Byte[] value = new Byte[length];
        for (int i = 0; i < length; i++) {
            value[i] = data.get();
        }

        return value;
    }

    private static Vector<?> deserializeVector(ByteBuffer data) {
        short size = data.getShort();
        // One type byte is shared by all elements.
        char type = (char) data.get();

        // Null codes consume no bytes per element, so the minimum element size is 0.
        checkLength(data, size, (type == '\0' || type == '*') ? 0 : 1);
        Vector<Object> value = new Vector<Object>(size);
        for (int i = 0; i < size; i++) {
            value.add(deserialize(data, type));
        }

        return value;
    }

    public static HashMap<?, ?> deserializeHashMap(ByteBuffer data) {
        // The count is not checked against the buffer; each entry reads a tagged key and a tagged
        // value, and a repeated key replaces the earlier value.
        short size = data.getShort();
        HashMap<Object, Object> value = new HashMap<Object, Object>();

        for (int i = 0; i < size; i++) {
            Object itemKey = deserialize(data);
            Object itemValue = deserialize(data);
            value.put(itemKey, itemValue);
        }

        return value;
    }

    private static TypedHashMap<Object, Object> deserializeTypedHashMap(ByteBuffer data) {
        byte keyType = data.get();
        byte valType = data.get();

        int size = data.getShort();
        // A code of 0 or '*' means the map is dynamic on that side, and each entry carries its own
        // tag.
        boolean readKeyType = (keyType == 0 || keyType == '*');
        boolean readValType = (valType == 0 || valType == '*');

        // The declared classes come from the codes; an unknown code throws here, before any entry
        // is read.
        TypedHashMap<Object, Object> value = new TypedHashMap<Object, Object>(getTypeOfCode(keyType), getTypeOfCode(valType));

        for (int i = 0; i < size; i++) {
            // The shared code is used unless the key side is dynamic, in which case one tag byte
            // is read per key; values are handled the same way on the next line.
            Object serKey = deserialize(data, (char) (readKeyType ? data.get() : keyType));
            Object serValue = deserialize(data, (char) (readValType ? data.get() : valType));
            value.put(serKey, serValue);
        }

        return value;
    }

    /**
     * Creates an array of the given type code.
     *
     * @param type
     * @param length
     * @return the new array.
     */
    public static Object constructArray(char type, short length) {
        // The element class comes from getTypeOfCode, so primitives come back as wrapper arrays;
        // for example, 'i' produces an Integer[].
        return Array.newInstance(getTypeOfCode((byte) type), length);
    }

    /**
     * Maps a wire code to the class used for declared map types and array elements. An unknown
     * code is printed and then raises a RuntimeException.
     */
    private static Class<?> getTypeOfCode(byte typeCode) {
        Class<?> c;
        switch (typeCode) {
            case 0:
            case '*':
                c = Object.class; // is for null values
                break;
            case 'a':
                c = String[].class;
                break;
            case 'b':
                c = Byte.class;
                break;
            case 'c':
                c = CustomType.class;
                break;
            case 'd':
                c = Double.class;
                break;
            case 'f':
                c = Float.class;
                break;
            case 'h':
                c = HashMap.class;
                break;
            case 'i':
                c = Integer.class;
                break;
            case 'k':
                c = Short.class;
                break;
            case 'l':
                c = Long.class;
                break;
            case 'n':
                c = Integer[].class;
                break;
            case 'o':
                c = Boolean.class;
                break;
            case 's':
                c = String.class;
                break;
            case 'x':
                c = Byte[].class;
                break;
            case 'y':
                // Code 'y' maps to java.lang.reflect.Array itself.
                c = Array.class;
                break;
            case 'z':
                c = Object[].class;
                break;
            case 'D':
                c = TypedHashMap.class;
                break;
            case 'e':
                c = EventData.class;
                break;
            case 'q':
                c = OperationRequest.class;
                break;
            case 'p':
                c = OperationResponse.class;
                break;
            default:
                System.out.println("missing type: " + typeCode);
                throw new RuntimeException("deserialize(): " + typeCode);
        }

        return c;
    }

    private static Object deserializeArray(ByteBuffer data) {
        // The two-byte length comes first, followed by the element code that selects the branch
        // below.
        short length = data.getShort();
        char type = (char) data.get();
        Object resultArray = null;

        if (type == 'y') {
            // Each inner array needs at least 3 bytes: its own two-byte length and its element
            // code.
            checkLength(data, length, 3);
            // The first inner array is read first to learn its runtime class. An empty outer array
            // uses the class of Object[], giving Object[][].
            Object innerArray = length > 0 ? deserializeArray(data) : new Object[0];
            Class<?> elementType = innerArray.getClass();

            // Later inner arrays are stored into an array of the first one's class, so they must
            // match it, or Array.set throws IllegalArgumentException.
            resultArray = Array.newInstance(elementType, length);
            if (length > 0) {
                Array.set(resultArray, 0, innerArray);
            }

            for (int i = 1; i < length; i++) {
                innerArray = deserializeArray(data);
                Array.set(resultArray, i, innerArray);
            }
        } else if (type == 'x') {
            // Each inner byte array needs at least its four-byte length.
            checkLength(data, length, 4);
            resultArray = Array.newInstance(Byte[].class, length);

            for (int i = 0; i < length; i++) {
                Byte[] innerArray = deserializeByteArray(data);
                Array.set(resultArray, i, innerArray);
            }
        } else if (type == 'c') {
            byte customTypeCode = data.get();
            // The bytes of every element are read even when the type is not registered or an
            // element fails, so the values after the array stay in place; like a single custom
            // value, such an array or element is null.
            CustomType customType = CodeDict.get(customTypeCode);

            // Each element needs at least its two-byte length.
            checkLength(data, length, 2);
            if (customType != null) {
                resultArray = Array.newInstance(customType.Type, length);
            }

            for (int i = 0; i < length; i++) {
                short objLen = data.getShort();
                checkLength(data, objLen, 1);
                byte[] bytes = new byte[objLen];
                data.get(bytes, 0, objLen);

                if (customType != null) {
                    try {
                        Array.set(resultArray, i, customType.DeserializeFunction.invoke(null, new Object[]{bytes}));
                    } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // The null codes '\0' and '*' read no bytes per element, so the minimum is 0 and the
            // result is an array of nulls.
            checkLength(data, length, (type == '\0' || type == '*') ? 0 : 1);
            resultArray = constructArray(type, length);

            for (int i = 0; i < length; i++) {
                Array.set(resultArray, i, deserialize(data, type));
            }
        }

        return resultArray;
    }

    private static Object[] deserializeObjectArray(ByteBuffer data) {
        short arrayLength = data.getShort();
        // Each element needs at least its one-byte tag.
        checkLength(data, arrayLength, 1);
        Object[] resultArray = new Object[arrayLength];

        for (int i = 0; i < arrayLength; i++) {
            // Each element carries its own tag, matching serializeObjectArray.
            byte typeCode = data.get();
            resultArray[i] = deserialize(data, (char) typeCode);
        }

        return resultArray;
    }

    /**
     * Deserializes byte-data into a TypedHashMap<Byte, Object> using the Deserialize() method.
     *
     * @param data
     * @return the deserialized parameters, keyed by parameter code
     */
    public static TypedHashMap<Byte, Object> deserializeParameters(ByteBuffer data) {
        TypedHashMap<Byte, Object> values = new TypedHashMap<Byte, Object>(Byte.class, Object.class);

        // The count is a signed short; a negative count yields an empty table.
        short paramCount = data.getShort();

        for (int i = 0; i < paramCount; i++) {
            // The key is one raw byte and the value is tagged; a repeated key replaces the earlier
            // value.
            byte paramCode = data.get();
            Object valueObj = deserialize(data);
            values.put(paramCode, valueObj);
        }

        return values;
    }
}
