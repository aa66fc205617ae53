package app.encoding;

import E0.g_2;

import java.io.IOException;

/**
 * Accepts exactly one value per reset; a second write throws until reset is called again.
 */
class ValueEncoderContext implements g_2 {
    private final StreamEncoderContext encoder;
    private E0.c_2 currentField;
    private boolean hasValue = false;
    private boolean inline = false;

    ValueEncoderContext(StreamEncoderContext encoder) {
        this.encoder = encoder;
    }

    private void checkNotUsed() {
        if (hasValue) {
            throw new E0.b_2(
                    "Cannot encode a second value in the ValueEncoderContext");
        }
        // Set before writing, so a write that fails still counts as used.
        hasValue = true;
    }

    @Override
    public g_2 a(String str) throws IOException {
        checkNotUsed();
        encoder.writeString(currentField, str, inline);
        return this;
    }

    @Override
    public g_2 b(boolean value) throws IOException {
        checkNotUsed();
        encoder.writeBoolean(currentField, value, inline);
        return this;
    }

    /**
     * Must be called before each value to pick the target field and clear the used flag.
     */
    void reset(E0.c_2 field, boolean inline) {
        hasValue = false;
        currentField = field;
        this.inline = inline;
    }
}
