// Stand-in for the Babel framework, which no registry reachable here serves: own code written from Helper's calls.
package pt.unl.fct.di.novasys.babel.core;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.generic.ProtoMessage;
import pt.unl.fct.di.novasys.babel.generic.ProtoNotification;
import pt.unl.fct.di.novasys.network.ISerializer;
import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A protocol runs its handlers one at a time on its own event thread, fed by a queue, never on the
 * thread that triggers or receives the event.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class GenericProtocol {
    private static final Logger logger = LogManager.getLogger(GenericProtocol.class);

    public interface NotificationHandler<T extends ProtoNotification> {
        void uponNotification(T notification, short sourceProto);
    }

    public interface MessageInHandler<T extends ProtoMessage> {
        void receive(T msg, Host from, short sourceProto, int channelId);
    }

    final short id;
    private final Babel babel = Babel.getInstance();
    final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Thread eventThread;
    private final Map<Short, NotificationHandler> notificationHandlers = new ConcurrentHashMap<>();
    // Keyed by List.of(channel, message id)
    private final Map<List<Integer>, MessageInHandler> messageHandlers = new ConcurrentHashMap<>();
    private final Map<List<Integer>, ISerializer> serializers = new ConcurrentHashMap<>();
    private int defaultChannel = -1;

    public GenericProtocol(String name, short id) {
        this.id = id;
        eventThread = new Thread(() -> {
            while (true) {
                try {
                    queue.take().run();
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    logger.error("Handler of " + name + " failed", e);
                }
            }
        }, name);
        eventThread.setDaemon(true);
    }

    public abstract void init(Properties props) throws HandlerRegistrationException, IOException;

    void startEventThread() {
        if (eventThread.getState() == Thread.State.NEW)
            eventThread.start();
    }

    protected <T extends ProtoNotification> void subscribeNotification(short notificationId, NotificationHandler<T> handler)
            throws HandlerRegistrationException {
        if (notificationHandlers.putIfAbsent(notificationId, handler) != null)
            throw new HandlerRegistrationException("Notification " + notificationId + " is already subscribed");
        babel.subscribers.computeIfAbsent(notificationId, k -> new CopyOnWriteArrayList<>()).add(this);
    }

    protected void triggerNotification(ProtoNotification notification) {
        for (GenericProtocol p : babel.subscribers.getOrDefault(notification.getId(), List.of()))
            p.queue.add(() -> p.notificationHandlers.get(notification.getId()).uponNotification(notification, id));
    }

    /** Creates a channel listening on self, with this protocol as its creator, and returns its id. */
    protected int createChannel(Host self) throws IOException {
        // Babel's createChannel takes a channel type name and Properties. This stub takes only the
        // Host to listen on and always opens its own TCP listener.
        return babel.createChannel(this, self);
    }

    protected void registerSharedChannel(int channelId) {
        babel.channel(channelId).protocols.addIfAbsent(this);
    }

    protected void setDefaultChannel(int channelId) {
        defaultChannel = channelId;
    }

    // Babel also lets a failure handler be registered with the message handler. This stub has no
    // such overload, so failed sends reach no handler.
    protected <T extends ProtoMessage> void registerMessageHandler(int channelId, short msgId, MessageInHandler<T> handler)
            throws HandlerRegistrationException {
        if (messageHandlers.putIfAbsent(List.of(channelId, (int) msgId), handler) != null)
            throw new HandlerRegistrationException("Message " + msgId + " already has a handler on channel " + channelId);
    }

    protected <T extends ProtoMessage> void registerMessageSerializer(int channelId, short msgId, ISerializer<T> serializer) {
        serializers.put(List.of(channelId, (int) msgId), serializer);
    }

    protected void sendMessage(int channelId, ProtoMessage msg, Host to) {
        ISerializer serializer = serializers.get(List.of(channelId, (int) msg.getId()));
        if (serializer == null) {
            logger.error("No serializer for message " + msg.getId() + " on channel " + channelId);
            return;
        }
        ByteBuf buf = Unpooled.buffer();
        serializer.serialize(msg, buf);
        babel.channel(channelId).send(id, msg.getId(), ByteBufUtil.getBytes(buf), to);
    }

    /** Called on the event thread of a channel's creator when a connection with peer closes. */
    protected void onConnectionDown(Host peer, int channelId) {
    }

    /** Queues the message to its handler; false when this protocol has none for it on that channel. */
    boolean deliver(int channelId, short msgId, byte[] payload, Host from, short sourceProto) {
        List<Integer> key = List.of(channelId, (int) msgId);
        MessageInHandler handler = messageHandlers.get(key);
        ISerializer serializer = serializers.get(key);
        if (handler == null || serializer == null)
            return false;
        ProtoMessage msg = (ProtoMessage) serializer.deserialize(Unpooled.wrappedBuffer(payload));
        queue.add(() -> handler.receive(msg, from, sourceProto, channelId));
        return true;
    }
}
