/*
 * Message 6674 holds two strings, a host text and a data line, each framed as a 4-byte UTF-8 byte
 * count followed by the bytes. serialize and deserialize must keep the same field order.
 */
package tardis.cfl.app.messages;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/** A helper's answer to a client: its client-server host and the Python answer line. */
public class TCPRegisterReplyMessage extends ProtoMessage {
    public static final short MSG_ID = 6674;

    private final String host;
    private final String data;

    public TCPRegisterReplyMessage(String host, String data) {
        super(MSG_ID);
        this.host = host;
        this.data = data;
    }

    public String getHost() {
        return host;
    }

    public String getData() {
        return data;
    }

    public static final ISerializer<TCPRegisterReplyMessage> serializer = new ISerializer<>() {
        public void serialize(TCPRegisterReplyMessage m, ByteBuf out) {
            out.writeInt(ByteBufUtil.utf8Bytes(m.host));
            out.writeCharSequence(m.host, StandardCharsets.UTF_8);
            out.writeInt(ByteBufUtil.utf8Bytes(m.data));
            out.writeCharSequence(m.data, StandardCharsets.UTF_8);
        }

        public TCPRegisterReplyMessage deserialize(ByteBuf in) {
            // The host is read into a local first because both fields come from the same buffer in
            // order. Reading the data first would put the host's text in its place.
            String host = in.readCharSequence(in.readInt(), StandardCharsets.UTF_8).toString();
            return new TCPRegisterReplyMessage(host, in.readCharSequence(in.readInt(), StandardCharsets.UTF_8).toString());
        }
    };
}
