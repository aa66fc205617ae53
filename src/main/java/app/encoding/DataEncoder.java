package app.encoding;

import E0.e_2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class DataEncoder {
    /**
     * Maps are copied by the builder on build, so later builder changes do not reach this encoder.
     */
    private final Map objectEncoders;
    private final Map valueEncoders;
    private final E0.d_2 fallbackEncoder;

    DataEncoder(Map objectEncoders, Map valueEncoders, E0.d_2 fallbackEncoder) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void encode(Object o, OutputStream outputStream) throws IOException {
        new StreamEncoderContext(outputStream, objectEncoders, valueEncoders, fallbackEncoder).encode(o);
    }

    /**
     * The in-memory stream does not throw IOException, so it is swallowed; a failed encode still
     * returns whatever bytes were written.
     */
    public byte[] encodeToBytes(Object o) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            encode(o, byteArrayOutputStream);
        } catch (IOException ignored) {
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static final class Builder implements F0.b_2 {
        /**
         * Used when no encoder is registered for a type; it throws naming the type's canonical
         * class name.
         */
        private static final E0.d_2 DEFAULT_FALLBACK_ENCODER =
                (o, e) -> throwNoEncoder(o, (e_2) e);

        private final Map objectEncoders = new HashMap();
        private final Map valueEncoders = new HashMap();
        private E0.d_2 fallbackEncoder = DEFAULT_FALLBACK_ENCODER;

        private static void throwNoEncoder(Object o, e_2 e) {
            throw new E0.b_2(
                    "Couldn't find encoder for type "
                            + o.getClass().getCanonicalName());
        }

        public DataEncoder build() {
            return new DataEncoder(
                    new HashMap(objectEncoders),
                    new HashMap(valueEncoders),
                    fallbackEncoder);
        }

        public Builder configure(F0.a_2 configurator) {
            configurator.a(this);
            return this;
        }

        @Override
        public Builder a(
                Class uClass, E0.d_2 encoder) {
            // Registering an object encoder drops any value encoder for the same class, so one
            // class has only one kind of encoder.
            objectEncoders.put(uClass, encoder);
            valueEncoders.remove(uClass);
            return this;
        }
    }
}
