/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.peerconnector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.cesecore.authentication.tokens.AuthenticationToken;

/**
 * A message between two nodes: a type, a version and a payload of fields that the sender appends and the
 * receiver reads back in the same order. Strings and Integers may be null.
 */
public class PeerMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String messageType;
    private final int version;
    private byte[] payload;
    private transient ByteArrayOutputStream payloadOut;
    private transient DataOutputStream writer;
    private transient DataInputStream reader;
    private transient AuthenticationToken authenticationToken;

    private interface Write {
        void run() throws IOException;
    }

    private interface Read<T> {
        T run() throws IOException;
    }

    /** A message without payload. */
    public PeerMessage(final String messageType) {
        this(messageType, 1);
        appendFinished();
    }

    /** A message to send: append its fields, then call appendFinished(). */
    public PeerMessage(final String messageType, final int version) {
        this.messageType = messageType;
        this.version = version;
        this.payloadOut = new ByteArrayOutputStream();
        this.writer = new DataOutputStream(payloadOut);
    }

    /** A received message, read as the given type: its fields are read with the next... methods. */
    public PeerMessage(final String messageType, final PeerMessage received) {
        this.messageType = messageType;
        this.version = received.version;
        this.payload = received.payload;
        this.authenticationToken = received.authenticationToken;
        this.reader = new DataInputStream(new ByteArrayInputStream(payload));
    }

    private PeerMessage(final String messageType, final int version, final byte[] payload) {
        this.messageType = messageType;
        this.version = version;
        this.payload = payload;
    }

    public String getMessageType() {
        return messageType;
    }

    /** @return who sent the message, as the receiving node authenticated it. */
    public AuthenticationToken getAuthenticationToken() {
        return authenticationToken;
    }

    public void setAuthenticationToken(final AuthenticationToken authenticationToken) {
        this.authenticationToken = authenticationToken;
    }

    private void write(final Write write) {
        try {
            write.run();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private <T> T read(final Read<T> read) {
        try {
            return read.run();
        } catch (IOException e) {
            throw new IllegalStateException("Malformed " + messageType + " message", e);
        }
    }

    protected void appendObjectStringUtf8(final String value) {
        appendPrimitiveBoolean(value != null);
        if (value != null) {
            appendPrimitiveByteArray(value.getBytes(StandardCharsets.UTF_8));
        }
    }

    protected void appendObjectInteger(final Integer value) {
        appendPrimitiveBoolean(value != null);
        if (value != null) {
            appendPrimitiveInt(value);
        }
    }

    protected void appendPrimitiveInt(final int value) {
        write(() -> writer.writeInt(value));
    }

    protected void appendPrimitiveBoolean(final boolean value) {
        write(() -> writer.writeBoolean(value));
    }

    protected void appendPrimitiveByteArray(final byte[] value) {
        write(() -> {
            writer.writeInt(value.length);
            writer.write(value);
        });
    }

    /** Ends the payload. */
    protected void appendFinished() {
        write(() -> writer.flush());
        payload = payloadOut.toByteArray();
    }

    protected String nextObjectStringUtf8() {
        return nextPrimitiveBoolean() ? new String(nextPrimitiveByteArray(), StandardCharsets.UTF_8) : null;
    }

    protected Integer nextObjectInteger() {
        return nextPrimitiveBoolean() ? nextPrimitiveInt() : null;
    }

    protected int nextPrimitiveInt() {
        return read(() -> reader.readInt());
    }

    protected boolean nextPrimitiveBoolean() {
        return read(() -> reader.readBoolean());
    }

    protected byte[] nextPrimitiveByteArray() {
        return read(() -> {
            final byte[] value = new byte[reader.readInt()];
            reader.readFully(value);
            return value;
        });
    }

    /** @return the message as it goes over the wire. */
    public byte[] toBytes() {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        write(() -> {
            out.writeUTF(messageType);
            out.writeInt(version);
            out.writeInt(payload.length);
            out.write(payload);
        });
        return bytes.toByteArray();
    }

    /** @return the message that toBytes() gave. */
    public static PeerMessage fromBytes(final byte[] bytes) {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        try {
            final String messageType = in.readUTF();
            final int version = in.readInt();
            final byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            return new PeerMessage(messageType, version, payload);
        } catch (IOException e) {
            throw new IllegalStateException("Malformed peer message", e);
        }
    }
}
