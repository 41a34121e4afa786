package tardis.cfl.app.notifications;

import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;

/** Asks the helper to end its Python process and shut down. */
public class CleanUpNotification extends ProtoNotification {
    public static final short NOTIFICATION_ID = 6663;

    public CleanUpNotification() {
        super(NOTIFICATION_ID);
    }
}
