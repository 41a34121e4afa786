package tardis.cfl.app.data;

import java.util.UUID;

import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A client known to this helper: its host, identifier and index, and whether it is still online.
 */
public class ClientData {
    private final Host host;
    private final UUID id;
    private final int index;
    private boolean online = true;

    public ClientData(Host host, UUID id, int index) {
        this.host = host;
        this.id = id;
        this.index = index;
    }

    public String getStateText() {
        return online ? "ONLINE" : "OFFLINE";
    }

    public void setOffline() {
        this.online = false;
    }
}
