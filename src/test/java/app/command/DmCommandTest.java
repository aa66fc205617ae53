/*
 * Checks DmCommand's wire format end to end. MessageWriter writes the commands. Each packet read
 * back goes through DmCommand.parse, and BigCommandManager keeps the fragments of a split command,
 * per sender, until the last fragment completes it. The tests split a long text, a long parameter
 * list, and fragments of two senders mixed together. They also check that malformed packets throw
 * ProtocolException.
 */
package app.command;

import app.protocol.MessageWriter;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

public class DmCommandTest {

    /**
     * params are name and value pairs; an odd count throws ArrayIndexOutOfBoundsException. extra
     * may be null.
     */
    private static DmCommand command(String extra, String... params) {
        DmCommand cmd = new DmCommand();
        cmd.setCommand("CHAT_MSG");
        for (int i = 0; i < params.length; i += 2) cmd.addParameter(params[i], params[i + 1]);
        cmd.setExtraInfo(extra);
        return cmd;
    }

    /**
     * Each step appends four characters, one of them non-ASCII, so the length is n rounded up to a
     * multiple of four. The same n always gives the same string, so a test can compare text(100)
     * with a second call.
     */
    private static String text(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append("x\u00e8 ").append(b.length() % 10);
        return b.toString();
    }

    /** Reads packets the way the controller does: each through parse; null while fragments are pending. */
    private static List<DmCommand> readAll(InputStream in, String sender, BigCommandManager bcm) throws Exception {
        List<DmCommand> out = new ArrayList<>();
        byte[] packet;
        // The loop ends when readPacket returns null.
        while ((packet = MessageWriter.readPacket(in)) != null) {
            DmCommand cmd = DmCommand.parse(sender, packet, bcm);
            // parse returns null while it holds a fragment and the command is still incomplete.
            if (cmd != null) out.add(cmd);
        }
        return out;
    }

    /** Written by MessageWriter, read back packet by packet, small and big commands come out whole. */
    @Test
    public void commandsRoundTripThroughTheWireAndBigOnesAreReassembled() throws Exception {
        String big = text(3500);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        MessageWriter writer = new MessageWriter(wire);
        writer.write(command("ciao, \u00e8 qui", "To", "anna@opr"));
        DmCommand bigCmd = command(big, "To", "mario@user");
        // The 3500-character text must need at least three packets, so reassembly is really
        // tested.
        assertTrue(bigCmd.toPackets().size() >= 3);
        writer.write(bigCmd);
        // A parameter that leaves no room in its packet for the text: the text follows in its own.
        String longTo = text(1356);
        writer.write(command(text(100), "To", longTo));

        List<DmCommand> got = readAll(new ByteArrayInputStream(wire.toByteArray()), "marco", new BigCommandManager());
        // Three commands come out, however many packets were read.
        assertEquals(3, got.size());
        assertEquals(longTo, got.get(2).getParameter("To"));
        assertEquals(text(100), got.get(2).getExtraInfo());
        assertEquals("anna@opr", got.get(0).getParameter("To"));
        assertEquals("ciao, \u00e8 qui", got.get(0).getExtraInfo());
        // The sender is the one passed to parse, not one read from the wire.
        assertEquals("marco", got.get(0).getSender());
        assertFalse(got.get(0).isMultiPart());
        assertEquals("mario@user", got.get(1).getParameter("To"));
        assertEquals(big, got.get(1).getExtraInfo());
    }

    /** Too many parameters split the list itself; fragments are kept per sender until the last one. */
    @Test
    public void parameterFragmentsOfTwoSendersInterleaved() throws Exception {
        DmCommand many = command(null);
        for (int i = 0; i < 120; i++) many.addParameter("Nick" + i, "operator" + i);
        List<Object> a = new ArrayList<>(many.toPackets());
        List<Object> b = new ArrayList<>(command(text(2000), "To", "b@opr").toPackets());
        assertTrue(a.size() >= 2 && b.size() >= 2);

        BigCommandManager bcm = new BigCommandManager();
        DmCommand doneA = null, doneB = null;
        // Packets of "a" and "b" alternate into the same manager, which must keep the two senders'
        // fragments apart.
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            if (i < a.size()) {
                doneA = DmCommand.parse("a", ((String) a.get(i)).getBytes("ISO-8859-1"), bcm);
                // parse must return the command on the last packet of a sender and null on every
                // earlier one.
                assertEquals(i == a.size() - 1, doneA != null);
            }
            if (i < b.size()) {
                doneB = DmCommand.parse("b", ((String) b.get(i)).getBytes("ISO-8859-1"), bcm);
                assertEquals(i == b.size() - 1, doneB != null);
            }
        }
        for (int i = 0; i < 120; i++) assertEquals("operator" + i, doneA.getParameter("Nick" + i));
        // A command written without extra info still has none after reassembly.
        assertNull(doneA.getExtraInfo());
        assertEquals(text(2000), doneB.getExtraInfo());
        // Finished commands no longer stay in the manager.
        assertNull(bcm.getCommand("a"));
        assertNull(bcm.getCommand("b"));
    }

    /** Malformed packets: no ": " in a parameter, sizes that disagree with the body, a line without end. */
    @Test
    public void malformedPacketsAreRejected() {
        // The packet is passed as the message of fail, so a packet that parses without an error is
        // named in the failure.
        String[] bad = {"CMD\n20\nTo anna\n\n", "CMD\n5\nTo: abcdef\n\n", "CMD\n3\n\nhello", "CMD\n9\nTo: x"};
        for (String packet : bad) {
            try {
                DmCommand.parse("s", packet.getBytes(), new BigCommandManager());
                fail(packet);
            } catch (ProtocolException expected) {
            }
        }
    }
}
