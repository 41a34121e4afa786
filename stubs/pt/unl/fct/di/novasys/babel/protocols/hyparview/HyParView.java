// Stand-in for the Babel framework, which no registry reachable here serves: own code written from Helper's calls.
package pt.unl.fct.di.novasys.babel.protocols.hyparview;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import io.netty.buffer.ByteBuf;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A plain membership, not the partial-view algorithm: a node joins the one named by the property
 * contact=ADDRESS:PORT, each side answers a new peer's join with its own, and a neighbour is lost
 * when its connection closes.
 */
public class HyParView extends GenericProtocol {
    public static final short PROTO_ID = 400;
    private static final short JOIN_ID = 400;

    private static class Join extends ProtoMessage {
        static final ISerializer<Join> serializer = new ISerializer<>() {
            public void serialize(Join join, ByteBuf out) {
            }

            public Join deserialize(ByteBuf in) {
                return new Join();
            }
        };

        Join() {
            super(JOIN_ID);
        }
    }

    private final Host self;
    private final Set<Host> neighbors = new HashSet<>();
    private int channel;

    /**
     * This stub ignores props here and reads only contact, in init. The library's HyParView takes
     * its settings from props when it is constructed.
     */
    public HyParView(String name, Properties props, Host self) {
        super(name, PROTO_ID);
        this.self = self;
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException, IOException {
        channel = createChannel(self);
        registerMessageSerializer(channel, JOIN_ID, Join.serializer);
        registerMessageHandler(channel, JOIN_ID, this::uponJoin);
        triggerNotification(new ChannelAvailableNotification(channel));

        String contact = props.getProperty("contact");
        if (contact != null) {
            int colon = contact.lastIndexOf(':');
            Host host = new Host(InetAddress.getByName(contact.substring(0, colon)), Integer.parseInt(contact.substring(colon + 1)));
            if (!host.equals(self))
                sendMessage(channel, new Join(), host);
        }
    }

    private void uponJoin(Join join, Host from, short sourceProto, int channelId) {
        if (neighbors.add(from)) {
            triggerNotification(new NeighborUp(from));
            sendMessage(channel, new Join(), from);
        }
    }

    @Override
    protected void onConnectionDown(Host peer, int channelId) {
        if (neighbors.remove(peer))
            triggerNotification(new NeighborDown(peer));
    }
}
