// Stand-in for the Babel framework, which no registry reachable here serves: own code written from Helper's calls.
package pt.unl.fct.di.novasys.babel.protocols.general.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/** Triggered by a protocol once a channel that it created exists. */
public class ChannelAvailableNotification extends ProtoNotification {
    public static final short NOTIFICATION_ID = 1;
    private final int channelID;

    public ChannelAvailableNotification(int channelID) {
        super(NOTIFICATION_ID);
        this.channelID = channelID;
    }

    public int getChannelID() {
        return channelID;
    }
}
