package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/** Asks the helper to print its Activity Monitor. */
public class ShowNodeStats extends ProtoNotification {
    public static final short NOTIFICATION_ID = 6670;

    public ShowNodeStats() {
        super(NOTIFICATION_ID);
    }
}
