// Stand-in for the Babel framework, which no registry reachable here serves: own code written from Helper's calls.
package pt.unl.fct.di.novasys.babel.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pt.unl.fct.di.novasys.network.data.Host;

/**
 * A TCP listener on its Host. Each frame is the sender's listening Host, the source protocol id,
 * the message id and the payload, written on a connection to the target's listening address that
 * is opened on first use and then reused.
 */
class Channel {
    private static final Logger logger = LogManager.getLogger(Channel.class);

    final int id;
    private final GenericProtocol creator;
    private final Host self;
    final CopyOnWriteArrayList<GenericProtocol> protocols = new CopyOnWriteArrayList<>();
    private final Map<Host, DataOutputStream> connections = new HashMap<>();

    Channel(int id, GenericProtocol creator, Host self) throws IOException {
        this.id = id;
        this.creator = creator;
        this.self = self;
        protocols.add(creator);
        ServerSocket server = new ServerSocket(self.getPort(), 50, self.getAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    daemon(() -> receive(socket));
                }
            } catch (IOException e) {
                logger.error("Channel " + id + " stopped listening on " + self, e);
            }
        });
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /**
     * This stub sends on the caller's thread, blocking while it connects and writes, and only logs
     * a failure. Babel sends asynchronously and reports failures to a registered failure handler.
     */
    synchronized void send(short sourceProto, short msgId, byte[] payload, Host to) {
        try {
            DataOutputStream out = connections.get(to);
            if (out == null) {
                out = new DataOutputStream(new BufferedOutputStream(new Socket(to.getAddress(), to.getPort()).getOutputStream()));
                connections.put(to, out);
            }
            byte[] address = self.getAddress().getAddress();
            out.writeByte(address.length);
            out.write(address);
            out.writeInt(self.getPort());
            out.writeShort(sourceProto);
            out.writeShort(msgId);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            logger.warn("Message " + msgId + " to " + to + " not sent: " + e.getMessage());
            close(to);
        }
    }

    private synchronized void close(Host peer) {
        DataOutputStream out = connections.remove(peer);
        try {
            if (out != null)
                out.close();
        } catch (IOException ignored) {
        }
    }

    private void receive(Socket socket) {
        Host from = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            while (true) {
                byte[] address = new byte[in.readUnsignedByte()];
                in.readFully(address);
                from = new Host(InetAddress.getByAddress(address), in.readInt());
                short sourceProto = in.readShort();
                short msgId = in.readShort();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                boolean handled = false;
                for (GenericProtocol p : protocols)
                    handled |= p.deliver(id, msgId, payload, from, sourceProto);
                if (!handled)
                    logger.warn("No handler for message " + msgId + " from " + from + ": dropped");
            }
        } catch (IOException e) {
            if (from != null) {
                // The peer is gone: its outgoing connection goes too, so a restarted peer is reached anew
                close(from);
                Host peer = from;
                // Babel reports lost connections as channel events to handlers set with
                // registerChannelEventHandler. This stub calls onConnectionDown instead, on the
                // channel's creator only, and only for a peer that has sent at least one frame.
                creator.queue.add(() -> creator.onConnectionDown(peer, id));
            }
        }
    }
}
