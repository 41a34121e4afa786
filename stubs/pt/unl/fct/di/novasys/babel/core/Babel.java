// Stand-in for the Babel framework, which no registry reachable here serves: own code written from Helper's calls.
package pt.unl.fct.di.novasys.babel.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.unl.fct.di.novasys.babel.exceptions.ProtocolAlreadyExistsException;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * Holds the registered protocols, the notification subscribers and the channels of this JVM.
 * Channel ids are handed out in creation order from 1.
 */
public class Babel {
    private static final Babel instance = new Babel();

    private final Map<Short, GenericProtocol> protocols = new ConcurrentHashMap<>();
    final Map<Short, List<GenericProtocol>> subscribers = new ConcurrentHashMap<>();
    private final List<Channel> channels = new CopyOnWriteArrayList<>();

    private Babel() {
    }

    public static Babel getInstance() {
        return instance;
    }

    /** Reads the properties file, then each key=value argument overrides it; other arguments are ignored. */
    public static Properties loadConfig(String[] args, String file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq >= 0)
                props.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
        }
        return props;
    }

    public void registerProtocol(GenericProtocol protocol) throws ProtocolAlreadyExistsException {
        if (protocols.putIfAbsent(protocol.id, protocol) != null)
            throw new ProtocolAlreadyExistsException("Protocol " + protocol.id + " is already registered");
    }

    public void start() {
        protocols.values().forEach(GenericProtocol::startEventThread);
    }

    synchronized int createChannel(GenericProtocol creator, Host self) throws IOException {
        Channel channel = new Channel(channels.size() + 1, creator, self);
        channels.add(channel);
        return channel.id;
    }

    Channel channel(int id) {
        return channels.get(id - 1);
    }
}
