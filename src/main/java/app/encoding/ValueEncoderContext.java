/*
 * Adapts the Firebase ValueEncoderContext interface to a StreamEncoderContext, so a value encoder
 * writes exactly one string, number, boolean or byte array for the current field. The owner calls
 * reset with the field and the inline flag before each use. One add call then forwards the value
 * to the matching write method. The instance is reused, and only reset clears hasValue, so a
 * second add before the next reset throws.
 */
package app.encoding;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.FieldDescriptor;

import java.io.IOException;

class ValueEncoderContext implements com.google.firebase.encoders.ValueEncoderContext {
    private final StreamEncoderContext encoder;
    private FieldDescriptor currentField;
    /**
     * Before the first reset, currentField is null and inline is false, yet one add call is still
     * accepted.
     */
    private boolean hasValue = false;
    private boolean inline = false;

    ValueEncoderContext(StreamEncoderContext encoder) {
        this.encoder = encoder;
    }

    private void checkNotUsed() {
        // Setting the flag after the check lets the first add through and makes any later one fail
        // until the next reset. For example, add(1) followed by add("x") throws on the string.
        if (hasValue) {
            throw new EncodingException(
                    "Cannot encode a second value in the ValueEncoderContext");
        }
        hasValue = true;
    }

    @Override
    public com.google.firebase.encoders.ValueEncoderContext add(String str) throws IOException {
        checkNotUsed();
        encoder.writeString(currentField, str, inline);
        return this;
    }

    @Override
    public com.google.firebase.encoders.ValueEncoderContext add(boolean value) throws IOException {
        checkNotUsed();
        encoder.writeBoolean(currentField, value, inline);
        return this;
    }

    @Override
    public com.google.firebase.encoders.ValueEncoderContext add(float value) throws IOException {
        checkNotUsed();
        encoder.writeFloat(currentField, value, inline);
        return this;
    }

    @Override
    public com.google.firebase.encoders.ValueEncoderContext add(double value) throws IOException {
        checkNotUsed();
        encoder.writeDouble(currentField, value, inline);
        return this;
    }

    @Override
    public com.google.firebase.encoders.ValueEncoderContext add(int value) throws IOException {
        checkNotUsed();
        encoder.writeInt(currentField, value, inline);
        return this;
    }

    @Override
    public com.google.firebase.encoders.ValueEncoderContext add(long value) throws IOException {
        checkNotUsed();
        encoder.writeLong(currentField, value, inline);
        return this;
    }

    @Override
    public com.google.firebase.encoders.ValueEncoderContext add(byte[] value) throws IOException {
        checkNotUsed();
        encoder.writeBytes(currentField, value, inline);
        return this;
    }

    void reset(FieldDescriptor field, boolean inline) {
        hasValue = false;
        currentField = field;
        this.inline = inline;
    }
}
