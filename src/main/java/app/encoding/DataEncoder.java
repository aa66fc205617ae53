/*
 * Encodes objects to a stream or byte array with encoders registered per class through its
 * Builder, using the Firebase encoders library. Builder.registerEncoder calls, often made through
 * configure, fill an object-encoder map and a value-encoder map. build copies both maps, so later
 * registrations do not change a DataEncoder that is already built. Each encode call passes the
 * stream, both maps and the fallback to a new StreamEncoderContext, so no encoding state carries
 * over between calls.
 */
package app.encoding;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.config.Configurator;
import com.google.firebase.encoders.config.EncoderConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class DataEncoder {
    private final Map objectEncoders;
    private final Map valueEncoders;
    private final ObjectEncoder fallbackEncoder;

    DataEncoder(Map objectEncoders, Map valueEncoders, ObjectEncoder fallbackEncoder) {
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

    public byte[] encodeToBytes(Object o) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // ByteArrayOutputStream itself never throws IOException, so this catch only sees one
        // raised by an encoder; any bytes written before it are still returned.
        try {
            encode(o, byteArrayOutputStream);
        } catch (IOException ignored) {
        }
        return byteArrayOutputStream.toByteArray();
    }

    public static final class Builder implements EncoderConfig<Builder> {
        /**
         * With this default, a type that has no registered encoder ends here and fails with an
         * EncodingException naming its class.
         */
        private static final ObjectEncoder DEFAULT_FALLBACK_ENCODER =
                (o, e) -> throwNoEncoder(o, (ObjectEncoderContext) e);

        private final Map objectEncoders = new HashMap();
        private final Map valueEncoders = new HashMap();
        private ObjectEncoder fallbackEncoder = DEFAULT_FALLBACK_ENCODER;

        private static void throwNoEncoder(Object o, ObjectEncoderContext e) {
            throw new EncodingException(
                    "Couldn't find encoder for type "
                            + o.getClass().getCanonicalName());
        }

        public DataEncoder build() {
            return new DataEncoder(
                    new HashMap(objectEncoders),
                    new HashMap(valueEncoders),
                    fallbackEncoder);
        }

        public Builder configure(Configurator configurator) {
            // The configurator receives this builder and registers its encoders on it; returning
            // this allows further chained calls.
            configurator.configure(this);
            return this;
        }

        @Override
        public Builder registerEncoder(
                Class uClass, ObjectEncoder encoder) {
            objectEncoders.put(uClass, encoder);
            // Dropping the value encoder keeps each class in at most one map, so the latest
            // registration for a class wins.
            valueEncoders.remove(uClass);
            return this;
        }

        @Override
        public Builder registerEncoder(
                Class uClass, ValueEncoder encoder) {
            // Likewise a value encoder drops any object encoder for the same class.
            valueEncoders.put(uClass, encoder);
            objectEncoders.remove(uClass);
            return this;
        }
    }
}
