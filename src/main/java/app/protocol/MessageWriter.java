package app.protocol;

import app.command.DmCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes DmCommand packets to a signaling stream and reads them back. A packet is the command
 * line, a line with the decimal size N, then N-1 bytes (parameters, blank line, extra info).
 */
public class MessageWriter {

    /**
     * ISO-8859-1 maps each char 0-255 to one byte, so string lengths equal byte counts.
     */
    public static final String charsetName = "ISO-8859-1";

    private final OutputStream out;

    public MessageWriter(OutputStream out) {
        this.out = out;
    }

    public synchronized void write(DmCommand cmd) throws IOException {
        for (Object packet : cmd.toPackets()) {
            out.write(((String) packet).getBytes(charsetName));
        }
        // The flush comes after all packets so the command goes out in one piece.
        out.flush();
    }

    /**
     * One whole packet, both header lines included; null at the end of the stream.
     */
    public static byte[] readPacket(InputStream in) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        if (!readLine(in, packet)) return null;
        int sizeStart = packet.size();
        // A stream that ends between the two header lines is an error, not an end of stream.
        if (!readLine(in, packet)) throw new EOFException("packet cut after the command line");
        String size = new String(packet.toByteArray(), sizeStart, packet.size() - sizeStart, charsetName).trim();
        byte[] body;
        try {
            // The size counts one byte more than what follows the size line: "5" reads four bytes.
            body = new byte[Integer.parseInt(size) - 1];
        } catch (NumberFormatException e) {
            throw new IOException("bad packet size: " + size);
        }
        // readFully throws EOFException if the stream ends before the body is complete.
        new DataInputStream(in).readFully(body);
        packet.write(body);
        return packet.toByteArray();
    }

    private static boolean readLine(InputStream in, ByteArrayOutputStream to) throws IOException {
        int b;
        // The line is kept with its '\n'. On end of stream, false is returned and the partial line
        // stays in to.
        while ((b = in.read()) != -1) {
            to.write(b);
            if (b == '\n') return true;
        }
        return false;
    }
}
