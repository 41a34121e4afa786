// Stand-in for the Babel framework, which no registry reachable here serves: own code written from Helper's calls.
package pt.unl.fct.di.novasys.babel.protocols.membership.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.data.Host;

public class NeighborDown extends ProtoNotification {
    public static final short NOTIFICATION_ID = 402;
    private final Host peer;

    public NeighborDown(Host peer) {
        super(NOTIFICATION_ID);
        this.peer = peer;
    }

    public Host getPeer() {
        return peer;
    }
}
