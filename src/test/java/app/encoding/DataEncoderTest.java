/*
 * Tests DataEncoder, a protobuf writer driven by the Firebase encoder interfaces. ObjectEncoders
 * add tagged fields and ValueEncoders write one bare value; the builder registers both, including
 * through configure. Output is parsed back by the small wire reader below into a map from field
 * number to its values, so each assertion checks a decoded value rather than raw bytes. The tests
 * cover every value kind and nesting, skipping of default values, integer encodings, and the
 * errors for unknown types, a second value, untagged fields and nested calls.
 */
package app.encoding;

import static org.junit.Assert.*;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.Protobuf.IntEncoding;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.junit.Test;

public class DataEncoderTest {
    /**
     * Self-nesting message: field 1 holds n and field 2 the optional child, which is null in the
     * leaf.
     */
    static class Inner { final int n; final Inner child; Inner(int n, Inner child) { this.n = n; this.child = child; } }
    static class Money { final long cents; Money(long cents) { this.cents = cents; } }
    static class Outer {
        String s = "hé"; int i = 150; long l = 1L << 40; double d = 2.5; float f = -1.5f; boolean b = true;
        byte[] bytes = {1, 2}; Inner inner = new Inner(1, new Inner(2, null));
        List<Inner> list = List.of(new Inner(3, null), new Inner(4, null)); Money money = new Money(99);
    }
    static class Rules {}

    /**
     * Builds a field named f plus the tag, carrying the protobuf tag and integer encoding that the
     * encoder reads from the descriptor.
     */
    static FieldDescriptor f(int tag) { return f(tag, IntEncoding.DEFAULT); }
    static FieldDescriptor f(int tag, IntEncoding enc) {
        return FieldDescriptor.builder("f" + tag).withProperty(AtProtobuf.builder().tag(tag).intEncoding(enc).build()).build();
    }

    private static DataEncoder encoder(ObjectEncoder<Rules> rules, ValueEncoder<Money> money) {
        ObjectEncoder<Inner> inner = (o, c) -> c.add(f(1), o.n).add(f(2), o.child);
        ObjectEncoder<Outer> outer = (o, c) -> c.add(f(1), o.s).add(f(2), o.i).add(f(3), o.l).add(f(4), o.d)
                .add(f(5), o.f).add(f(6), o.b).add(f(7), o.bytes).add(f(8), o.inner).add(f(9), o.list).add(f(10), o.money);
        return DataEncoder.builder().configure(cfg -> cfg.registerEncoder(Inner.class, inner))
                .registerEncoder(Outer.class, outer).registerEncoder(Rules.class, rules)
                .registerEncoder(Money.class, money).build();
    }

    /**
     * Writes Money as its bare cents value, so field 10 decodes as a plain varint and not as a
     * nested message.
     */
    private static final ValueEncoder<Money> MONEY = (m, c) -> c.add(m.cents);

    /** Tiny protobuf reader: field number to its values (Long for varint/fixed64, Integer for fixed32, byte[]). */
    static Map<Integer, List<Object>> read(byte[] b) {
        Map<Integer, List<Object>> fields = new TreeMap<>();
        // The position sits in a one-element array so that varint can advance it for the caller.
        int[] p = {0};
        while (p[0] < b.length) {
            long tag = varint(b, p);
            Object v;
            // Little-endian view from the current position, used only by the fixed 64- and 32-bit
            // wire types.
            ByteBuffer buf = ByteBuffer.wrap(b, p[0], b.length - p[0]).order(ByteOrder.LITTLE_ENDIAN);
            // The low three bits of the key give the wire type and the rest the field number: 0
            // varint, 1 fixed64, 5 fixed32, 2 length-delimited.
            switch ((int) (tag & 7)) {
                case 0: v = varint(b, p); break;
                case 1: v = buf.getLong(); p[0] += 8; break;
                case 5: v = buf.getInt(); p[0] += 4; break;
                case 2: int n = (int) varint(b, p); v = Arrays.copyOfRange(b, p[0], p[0] + n); p[0] += n; break;
                default: throw new AssertionError("wire type " + (tag & 7));
            }
            // Values append in order, so a repeated field such as a list gives several entries
            // under one number.
            fields.computeIfAbsent((int) (tag >>> 3), k -> new ArrayList<>()).add(v);
        }
        return fields;
    }

    /**
     * Reads seven bits per byte, least significant first, and stops at a byte whose top bit is
     * clear, which is non-negative as a Java byte. For example, 150 arrives as 0x96 0x01: 0x16 is
     * 22, plus 1 shifted by 7 is 128, giving 150.
     */
    static long varint(byte[] b, int[] p) {
        long v = 0;
        for (int shift = 0; ; shift += 7) {
            byte x = b[p[0]++];
            v |= (long) (x & 0x7F) << shift;
            if (x >= 0) return v;
        }
    }

    /**
     * Returns the single value of a field and fails if it repeats; a field that is absent throws
     * on the null list.
     */
    static Object one(Map<Integer, List<Object>> m, int field) {
        assertEquals("field " + field, 1, m.get(field).size());
        return m.get(field).get(0);
    }

    @Test
    public void encodesEachValueKindAndNestedMessages() {
        Map<Integer, List<Object>> m = read(encoder(null, MONEY).encodeToBytes(new Outer()));
        // Every field is present because none of Outer's values is a default.
        assertEquals(Set.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), m.keySet());
        assertEquals("hé", new String((byte[]) one(m, 1), StandardCharsets.UTF_8));
        assertEquals(150L, one(m, 2));
        assertEquals(1L << 40, one(m, 3));
        // Doubles and floats go out as fixed64 and fixed32 bits, so they are rebuilt from the raw
        // bits.
        assertEquals(2.5, Double.longBitsToDouble((Long) one(m, 4)), 0);
        assertEquals(-1.5f, Float.intBitsToFloat((Integer) one(m, 5)), 0);
        assertEquals(1L, one(m, 6));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) one(m, 7));
        Map<Integer, List<Object>> inner = read((byte[]) one(m, 8));
        assertEquals(1L, one(inner, 1));
        // The grandchild holds only n = 2, because its null child writes nothing.
        assertEquals(Map.of(1, List.of(2L)), read((byte[]) one(inner, 2)));
        assertEquals(2, m.get(9).size());
        // Each list element is its own length-delimited entry under field 9.
        assertEquals(Map.of(1, List.of(4L)), read((byte[]) m.get(9).get(1)));
        assertEquals(99L, one(m, 10));
    }

    @Test
    public void defaultsSkippedExceptInRepeatedFieldsAndIntEncodings() {
        // Rules writes 0, an empty string, an Inner with n 0 and no child, and Money 0, all of
        // which are dropped as defaults. The list keeps its 0 and an empty Inner, because repeated
        // entries are written anyway. The int -1 goes out as a ten-byte varint, SIGNED -1 zigzags
        // to 1, FIXED 5L goes out as fixed64, and SIGNED -2 zigzags to 3.
        byte[] bytes = encoder((o, c) -> c.add(f(1), 0).add(f(2), "").add(f(3), new Inner(0, null)).add(f(4), new Money(0))
                .add(f(5), List.of(0, new Inner(0, null))).add(f(6), -1).add(f(7, IntEncoding.SIGNED), -1)
                .add(f(8, IntEncoding.FIXED), 5L).add(f(9, IntEncoding.SIGNED), -2L), MONEY).encodeToBytes(new Rules());
        Map<Integer, List<Object>> m = read(bytes);
        assertEquals(Set.of(5, 6, 7, 8, 9), m.keySet());
        assertEquals(0L, m.get(5).get(0));
        assertArrayEquals(new byte[0], (byte[]) m.get(5).get(1));
        assertEquals(-1L, one(m, 6));
        assertEquals(1L, one(m, 7));
        assertEquals(5L, one(m, 8));
        assertEquals(3L, one(m, 9));
        // By field: 5 has two entries of key plus one byte, 6 has key plus ten, 7 has key plus
        // one, 8 has key plus eight fixed bytes, and 9 has key plus one.
        assertEquals(4 + 11 + 2 + 9 + 2, bytes.length); // -1 as a plain varint takes ten bytes
    }

    @Test
    public void encodingErrors() {
        // Rules adds a bare Object, which has no registered encoder, and this Money encoder writes
        // two values.
        DataEncoder plain = encoder((o, c) -> c.add(f(1), new Object()), (m, c) -> c.add(1L).add(2L));
        EncodingException e = assertThrows(EncodingException.class, () -> plain.encodeToBytes(new Object()));
        assertEquals("Couldn't find encoder for type java.lang.Object", e.getMessage());
        // An unknown type found inside a field gives the same message as encoding it at the top
        // level.
        e = assertThrows(EncodingException.class, () -> plain.encodeToBytes(new Rules()));
        assertEquals("Couldn't find encoder for type java.lang.Object", e.getMessage());
        // Outer reaches Money at field 10, where the Money encoder's second add is refused.
        e = assertThrows(EncodingException.class, () -> plain.encodeToBytes(new Outer()));
        assertEquals("Cannot encode a second value in the ValueEncoderContext", e.getMessage());
        e = assertThrows(EncodingException.class,
                () -> encoder((o, c) -> c.add("plain", 5), MONEY).encodeToBytes(new Rules()));
        assertEquals("Field has no @Protobuf config", e.getMessage());
        // Calling nested with a descriptor also ends in an EncodingException.
        assertThrows(EncodingException.class, () -> encoder((o, c) -> c.nested(f(1)), MONEY).encodeToBytes(new Rules()));
    }
}
