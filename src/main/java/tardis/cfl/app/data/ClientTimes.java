package tardis.cfl.app.data;

/** The times of one client in a round. */
public class ClientTimes {
}
