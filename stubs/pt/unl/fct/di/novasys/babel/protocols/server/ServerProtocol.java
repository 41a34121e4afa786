// Stand-in for the Babel framework, which no registry reachable here serves: own code written from Helper's calls.
package pt.unl.fct.di.novasys.babel.protocols.server;

import java.io.IOException;
import java.util.Properties;

import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.network.data.Host;

/** Opens the client-server channel on its Host; the protocols that share it answer the clients. */
public class ServerProtocol extends GenericProtocol {
    public static final short PROTO_ID = 6602;
    private final Host self;

    public ServerProtocol(Host self) {
        super("ServerProtocol", PROTO_ID);
        this.self = self;
    }

    @Override
    public void init(Properties props) throws IOException {
        triggerNotification(new ChannelAvailableNotification(createChannel(self)));
    }
}
