/*
 * Throws away every byte written and keeps only a running total, which getBytesWritten reads.
 */
package app.encoding;

import java.io.OutputStream;

final class CountingOutputStream extends OutputStream {
    private long bytesWritten = 0;

    long getBytesWritten() {
        return bytesWritten;
    }

    @Override
    public void write(int b) {
        bytesWritten++;
    }

    @Override
    public void write(byte[] b) {
        bytesWritten += b.length;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        // These are the same bounds checks as OutputStream.write. The off + len < 0 test catches
        // int overflow, for example off 1 with len Integer.MAX_VALUE.
        if ((off < 0) || (off > b.length) || (len < 0) ||
                ((off + len) > b.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        bytesWritten += len;
    }

}
