/*
 * Message 6673 holds one line of text, which its serializer frames as a 4-byte count of UTF-8
 * bytes followed by those bytes. getData hands the line to whoever handles the message.
 */
package tardis.cfl.app.messages;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.network.ISerializer;

/** A client's request to a helper: one line of data for the Python side. */
public class TCPRegisterMessage extends ProtoMessage {
    public static final short MSG_ID = 6673;

    private final String data;

    public TCPRegisterMessage(String data) {
        super(MSG_ID);
        this.data = data;
    }

    public String getData() {
        return data;
    }

    public static final ISerializer<TCPRegisterMessage> serializer = new ISerializer<>() {
        public void serialize(TCPRegisterMessage m, ByteBuf out) {
            out.writeInt(ByteBufUtil.utf8Bytes(m.data));
            out.writeCharSequence(m.data, StandardCharsets.UTF_8);
        }

        public TCPRegisterMessage deserialize(ByteBuf in) {
            // The count is read first, as the argument, so exactly one frame is consumed and any
            // bytes after it stay in the buffer for the next read.
            return new TCPRegisterMessage(in.readCharSequence(in.readInt(), StandardCharsets.UTF_8).toString());
        }
    };
}
