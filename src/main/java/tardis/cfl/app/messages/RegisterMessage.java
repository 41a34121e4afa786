/*
 * Message 6661 holds one identifier string. Its serializer writes the string as a length-prefixed
 * UTF-8 field, and deserialize reads one such field back into a new message.
 */
package tardis.cfl.app.messages;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/** Sent by a helper to a new neighbour's client-server host, carrying the sender's identifier. */
public class RegisterMessage extends ProtoMessage {
    public static final short MSG_ID = 6661;

    private final String identifier;

    public RegisterMessage(String identifier) {
        super(MSG_ID);
        this.identifier = identifier;
    }

    public static final ISerializer<RegisterMessage> serializer = new ISerializer<>() {
        public void serialize(RegisterMessage m, ByteBuf out) {
            // The prefix counts encoded bytes, not chars. "é" is one char but two bytes, so a char
            // count would make the reader stop one byte short.
            out.writeInt(ByteBufUtil.utf8Bytes(m.identifier));
            out.writeCharSequence(m.identifier, StandardCharsets.UTF_8);
        }

        public RegisterMessage deserialize(ByteBuf in) {
            return new RegisterMessage(in.readCharSequence(in.readInt(), StandardCharsets.UTF_8).toString());
        }
    };
}
