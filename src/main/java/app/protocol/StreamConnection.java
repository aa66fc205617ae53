package app.protocol;

import java.io.IOException;
import java.io.InputStream;

/**
 * A connection whose incoming bytes are read as a stream.
 */
public interface StreamConnection {
    InputStream openInputStream() throws IOException;
    void close() throws IOException;
}
