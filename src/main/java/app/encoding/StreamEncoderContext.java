/*
 * Serializes objects into protobuf bytes on an OutputStream. encode runs the root encoder, which
 * calls back into the add methods. Each add funnels into one write method that checks skipDefault,
 * writes a tag built from the field's @Protobuf number and the wire type, and then writes the
 * payload. writeObject picks the write method from the runtime type. writeMessage sizes a nested
 * message by swapping the shared output field for a counter before writing the length prefix.
 */
package app.encoding;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.ProtoEnum;
import com.google.firebase.encoders.proto.Protobuf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;

/**
 * Writes objects to a stream in the protobuf wire format. Each field's number and integer encoding
 * come from the @Protobuf property of its FieldDescriptor. A nested message is written with its
 * length first; the length is found by encoding the message once into a CountingOutputStream.
 * With skipDefault set, a field holding its default (zero, false, empty) is not written.
 */
final class StreamEncoderContext implements ObjectEncoderContext {
    /**
     * Used by writeString: protobuf strings travel as UTF-8 bytes under a length prefix.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Wire types, the low three bits of every tag: varint, eight little-endian bytes,
     * length-prefixed bytes, four little-endian bytes.
     */
    private static final int WIRE_VARINT = 0;
    private static final int WIRE_FIXED64 = 1;
    private static final int WIRE_LENGTH_DELIMITED = 2;
    private static final int WIRE_FIXED32 = 5;

    /** A map entry is a message with the key in field 1 and the value in field 2. */
    private static final FieldDescriptor MAP_KEY =
            FieldDescriptor.builder("key").withProperty(AtProtobuf.builder().tag(1).build()).build();
    private static final FieldDescriptor MAP_VALUE =
            FieldDescriptor.builder("value").withProperty(AtProtobuf.builder().tag(2).build()).build();
    /**
     * Goes through add, so skipDefault is on inside each entry: an entry whose key is 0 or empty
     * writes only its value field.
     */
    private static final ObjectEncoder MAP_ENTRY_ENCODER = (o, e) -> {
        Map.Entry entry = (Map.Entry) o;
        ((ObjectEncoderContext) e).add(MAP_KEY, entry.getKey());
        ((ObjectEncoderContext) e).add(MAP_VALUE, entry.getValue());
    };

    /**
     * Not final, because measure points it at a counter while a nested message is sized and then
     * restores it.
     */
    private OutputStream output;
    /**
     * Both maps are looked up by exact runtime class; value encoders write a single value for the
     * field instead of a nested message.
     */
    private final Map objectEncoders;
    private final Map valueEncoders;
    private final ObjectEncoder fallbackEncoder;
    /**
     * One shared instance, pointed at the current field by reset before each value encoder call.
     */
    private final ValueEncoderContext valueEncoderContext = new ValueEncoderContext(this);

    StreamEncoderContext(OutputStream output, Map objectEncoders, Map valueEncoders, ObjectEncoder fallbackEncoder) {
        this.output = output;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * Writes the fields of o as the top-level message; a type with no object encoder goes to the
     * fallback encoder.
     */
    StreamEncoderContext encode(Object o) throws IOException {
        // A null root writes nothing, so the output stays empty.
        if (o == null) {
            return this;
        }
        // Lookup uses getClass(), so a subclass of a registered type falls to the fallback
        // encoder.
        ObjectEncoder encoder = (ObjectEncoder) objectEncoders.get(o.getClass());
        if (encoder == null) {
            encoder = fallbackEncoder;
        }
        // The root message gets no tag or length; its fields go straight to output.
        encoder.encode(o, this);
        return this;
    }

    @Override
    public ObjectEncoderContext add(String name, Object obj) throws IOException {
        // Unless the descriptor built from the name carries a @Protobuf property, writing a
        // non-default value ends in the EncodingException from getProtobuf.
        return add(FieldDescriptor.of(name), obj);
    }

    @Override
    public ObjectEncoderContext add(String name, double value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, int value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, long value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(String name, boolean value) throws IOException {
        return add(FieldDescriptor.of(name), value);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, Object obj) throws IOException {
        // Every public add passes skipDefault true, so fields holding zero, false, empty or null
        // leave no bytes.
        return writeObject(field, obj, true);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, float value) throws IOException {
        return writeFloat(field, value, true);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, double value) throws IOException {
        return writeDouble(field, value, true);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, int value) throws IOException {
        return writeInt(field, value, true);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
        return writeLong(field, value, true);
    }

    @Override
    public ObjectEncoderContext add(FieldDescriptor field, boolean value) throws IOException {
        return writeBoolean(field, value, true);
    }

    /** The fields of obj are written into the current message. */
    @Override
    public ObjectEncoderContext inline(Object obj) throws IOException {
        // Reuses encode, so the fields land in the current message with no tag or length of their
        // own; null adds nothing.
        return encode(obj);
    }

    @Override
    public ObjectEncoderContext nested(String name) throws IOException {
        return nested(FieldDescriptor.of(name));
    }

    /** A protobuf message needs its length before its fields, so an open nested context can't be had. */
    @Override
    public ObjectEncoderContext nested(FieldDescriptor field) throws IOException {
        throw new EncodingException("nested() is not implemented for protobuf encoding.");
    }

    /**
     * Strings, byte arrays, numbers and booleans are written directly; a collection is a repeated
     * field, a map a repeated entry message; other types go to their object encoder (a nested
     * message), their value encoder, their enum number, or the fallback encoder.
     */
    StreamEncoderContext writeObject(FieldDescriptor field, Object obj, boolean skipDefault) throws IOException {
        // Null is dropped even when skipDefault is false, so a null element of a collection leaves
        // no trace.
        if (obj == null) {
            return this;
        }
        // Checked first, so any CharSequence, a StringBuilder for instance, is written as its
        // string text.
        if (obj instanceof CharSequence) {
            return writeString(field, obj.toString(), skipDefault);
        }
        if (obj instanceof Collection) {
            // Each element goes under the same field number with skipDefault false, so a 0 or
            // empty element still keeps its place; an empty collection writes nothing.
            for (Object element : (Collection) obj) {
                writeObject(field, element, false);
            }
            return this;
        }
        if (obj instanceof Map) {
            // Each entry becomes a length-prefixed message under this field and is written even
            // when both key and value are defaults.
            for (Object entry : ((Map) obj).entrySet()) {
                writeMessage(MAP_ENTRY_ENCODER, field, entry, false);
            }
            return this;
        }
        if (obj instanceof Double) {
            return writeDouble(field, (Double) obj, skipDefault);
        }
        if (obj instanceof Float) {
            return writeFloat(field, (Float) obj, skipDefault);
        }
        // Integer, Short and Byte follow the 32-bit rules; every other Number goes through
        // longValue and the 64-bit rules.
        if (obj instanceof Integer || obj instanceof Short || obj instanceof Byte) {
            return writeInt(field, ((Number) obj).intValue(), skipDefault);
        }
        if (obj instanceof Number) {
            return writeLong(field, ((Number) obj).longValue(), skipDefault);
        }
        if (obj instanceof Boolean) {
            return writeBoolean(field, (Boolean) obj, skipDefault);
        }
        if (obj instanceof byte[]) {
            return writeBytes(field, (byte[]) obj, skipDefault);
        }
        // Registered encoders are tried before the enum cases, so a registered enum type uses its
        // encoder, not its number.
        ObjectEncoder objectEncoder = (ObjectEncoder) objectEncoders.get(obj.getClass());
        if (objectEncoder != null) {
            return writeMessage(objectEncoder, field, obj, skipDefault);
        }
        ValueEncoder valueEncoder = (ValueEncoder) valueEncoders.get(obj.getClass());
        if (valueEncoder != null) {
            valueEncoderContext.reset(field, skipDefault);
            valueEncoder.encode(obj, valueEncoderContext);
            return this;
        }
        // ProtoEnum comes before Enum, so its declared number wins over the ordinal; a plain
        // enum's first constant, ordinal 0, is dropped when skipDefault is set.
        if (obj instanceof ProtoEnum) {
            return writeInt(field, ((ProtoEnum) obj).getNumber(), skipDefault);
        }
        if (obj instanceof Enum) {
            return writeInt(field, ((Enum) obj).ordinal(), skipDefault);
        }
        // Any other type becomes a nested message built by the fallback encoder.
        return writeMessage(fallbackEncoder, field, obj, skipDefault);
    }

    StreamEncoderContext writeString(FieldDescriptor field, String value, boolean skipDefault) throws IOException {
        if (value == null) {
            return this;
        }
        // An empty string becomes an empty array and so is skipped under skipDefault.
        return writeBytes(field, value.getBytes(UTF_8), skipDefault);
    }

    StreamEncoderContext writeBytes(FieldDescriptor field, byte[] value, boolean skipDefault) throws IOException {
        if (value == null || (skipDefault && value.length == 0)) {
            return this;
        }
        // Tag, varint length, then the raw bytes; for example tag 1 and "hi" give 0x0A 0x02 'h'
        // 'i'.
        writeTag(field, WIRE_LENGTH_DELIMITED);
        writeVarInt64(value.length);
        output.write(value);
        return this;
    }

    StreamEncoderContext writeBoolean(FieldDescriptor field, boolean value, boolean skipDefault) throws IOException {
        // true is written as varint 1; false is the default that skipDefault drops.
        return writeInt(field, value ? 1 : 0, skipDefault);
    }

    StreamEncoderContext writeFloat(FieldDescriptor field, float value, boolean skipDefault) throws IOException {
        // -0.0f compares equal to 0, so it is skipped too; NaN never equals 0 and is always
        // written.
        if (skipDefault && value == 0) {
            return this;
        }
        writeTag(field, WIRE_FIXED32);
        output.write(littleEndian(4).putFloat(value).array());
        return this;
    }

    StreamEncoderContext writeDouble(FieldDescriptor field, double value, boolean skipDefault) throws IOException {
        if (skipDefault && value == 0) {
            return this;
        }
        writeTag(field, WIRE_FIXED64);
        output.write(littleEndian(8).putDouble(value).array());
        return this;
    }

    /** DEFAULT: varint (a negative value takes ten bytes); SIGNED: zigzag varint; FIXED: four bytes. */
    StreamEncoderContext writeInt(FieldDescriptor field, int value, boolean skipDefault) throws IOException {
        // Returning here before getProtobuf means a skipped field needs no @Protobuf config.
        if (skipDefault && value == 0) {
            return this;
        }
        switch (getProtobuf(field).intEncoding()) {
            case SIGNED:
                writeTag(field, WIRE_VARINT);
                // Zigzag gives small magnitudes small codes: 0→0, -1→1, 1→2, -2→3. The mask keeps
                // the result an unsigned 32-bit value, so no sign extension reaches the varint.
                writeVarInt64(((value << 1) ^ (value >> 31)) & 0xFFFFFFFFL);
                break;
            case FIXED:
                writeTag(field, WIRE_FIXED32);
                output.write(littleEndian(4).putInt(value).array());
                break;
            default:
                writeTag(field, WIRE_VARINT);
                // The int widens to long with its sign, so it gets the same bytes as the equal
                // long value.
                writeVarInt64(value);
                break;
        }
        return this;
    }

    /** DEFAULT: varint; SIGNED: zigzag varint; FIXED: eight bytes. */
    StreamEncoderContext writeLong(FieldDescriptor field, long value, boolean skipDefault) throws IOException {
        if (skipDefault && value == 0) {
            return this;
        }
        switch (getProtobuf(field).intEncoding()) {
            case SIGNED:
                writeTag(field, WIRE_VARINT);
                // 64-bit zigzag with an arithmetic shift; for example -3 gives (-6) ^ (-1) = 5.
                writeVarInt64((value << 1) ^ (value >> 63));
                break;
            case FIXED:
                writeTag(field, WIRE_FIXED64);
                output.write(littleEndian(8).putLong(value).array());
                break;
            default:
                writeTag(field, WIRE_VARINT);
                writeVarInt64(value);
                break;
        }
        return this;
    }

    /** A nested message: its size, measured by encoding it into a CountingOutputStream, then its fields. */
    private StreamEncoderContext writeMessage(ObjectEncoder encoder, FieldDescriptor field, Object obj, boolean skipDefault)
            throws IOException {
        // The encoder runs twice, once here to count and once below to write, so a message nested
        // k levels deep is encoded 2^k times.
        long size = measure(encoder, obj);
        // An all-default message measures 0 bytes and is left out, just as a default scalar would
        // be.
        if (skipDefault && size == 0) {
            return this;
        }
        writeTag(field, WIRE_LENGTH_DELIMITED);
        writeVarInt64(size);
        encoder.encode(obj, this);
        return this;
    }

    private long measure(ObjectEncoder encoder, Object obj) throws IOException {
        CountingOutputStream counter = new CountingOutputStream();
        OutputStream original = output;
        output = counter;
        try {
            // The counter sees every byte written through this context, so the tags and lengths of
            // deeper messages are included.
            encoder.encode(obj, this);
        } finally {
            // Restored in finally, so an exception from the encoder doesn't leave output pointing
            // at the counter.
            output = original;
        }
        return counter.getBytesWritten();
    }

    private static Protobuf getProtobuf(FieldDescriptor field) {
        // A missing config only fails when a value is actually written, since defaults return
        // before this point.
        Protobuf protobuf = field.getProperty(Protobuf.class);
        if (protobuf == null) {
            throw new EncodingException("Field has no @Protobuf config");
        }
        return protobuf;
    }

    private void writeTag(FieldDescriptor field, int wireType) throws IOException {
        // The field number is shifted past the three wire-type bits; for example tag 3 with
        // WIRE_FIXED64 gives (3<<3)|1 = 25.
        writeVarInt64(((long) getProtobuf(field).tag() << 3) | wireType);
    }

    private void writeVarInt64(long value) throws IOException {
        // Seven bits per byte, lowest first, with the high bit set on all but the last byte; 300
        // writes 0xAC 0x02. The unsigned shift lets a negative value end after ten bytes.
        while ((value & ~0x7FL) != 0) {
            output.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        output.write((int) value);
    }

    private static ByteBuffer littleEndian(int size) {
        // Protobuf fixed-width values are little-endian, while a new ByteBuffer defaults to
        // big-endian.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
