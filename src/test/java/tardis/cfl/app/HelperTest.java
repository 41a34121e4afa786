/*
 * Integration tests launch helper JVMs with this JVM's java binary and class path, drive them
 * through stdin and their merged output, and talk to them over Babel as a client. Node wraps one
 * process and scans its output forward. Client is a protocol in this JVM that sends one request
 * and blocks for the answer. Every Node started is recorded so stopNodes can destroy and reap it
 * after each test.
 */
package tardis.cfl.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.network.data.Host;

import tardis.cfl.app.messages.TCPRegisterMessage;
import tardis.cfl.app.messages.TCPRegisterReplyMessage;

/** Starts helper nodes as users do, from the repo root inside the test namespace (see test.sh). */
class HelperTest {
    /**
     * Resolved once when the class loads. getIPAddressByInterface throws a RuntimeException for an
     * interface that does not exist, as startupErrors checks, so without eth0 no test in this
     * class can run.
     */
    private static final InetAddress ADDRESS = Helper.getIPAddressByInterface("eth0");
    private static final String IP = ADDRESS.getHostAddress();
    private final List<Node> nodes = new ArrayList<>();

    /** A helper JVM whose stdout (log and console) is collected and whose stdin takes commands. */
    static class Node {
        final Process process;
        final StringBuffer out = new StringBuffer();
        /**
         * Offset just past the last match. Each await searches only from here, so texts must
         * appear in the order they are awaited, and the same text can be awaited twice.
         */
        private int seen = 0;

        Node(Process process) {
            this.process = process;
            Thread reader = new Thread(() -> {
                try (Reader r = process.inputReader()) {
                    for (int c; (c = r.read()) >= 0; )
                        out.append((char) c);
                } catch (IOException ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        /** Waits for text to appear after what the previous wait found. */
        void await(String text) throws InterruptedException {
            // At most 200 sleeps of 100 ms, about 20 seconds.
            for (int i = 0; i < 200 && out.indexOf(text, seen) < 0; i++)
                Thread.sleep(100);
            int at = out.indexOf(text, seen);
            assertTrue(at >= 0, "no '" + text + "' in:\n" + out.substring(seen));
            seen = at + text.length();
        }

        void type(String command) {
            new PrintStream(process.getOutputStream(), true).println(command);
        }
    }

    /** A client protocol on this JVM's Babel that sends a helper requests and waits for answers. */
    static class Client extends GenericProtocol {
        final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        int channel;

        Client() {
            super("TestClient", (short) 900);
        }

        @Override
        public void init(Properties props) throws HandlerRegistrationException, IOException {
            int port;
            // Binding port 0 makes the OS pick a free port. The socket is then closed so the
            // channel can listen on that port.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            channel = createChannel(new Host(ADDRESS, port));
            registerMessageSerializer(channel, TCPRegisterMessage.MSG_ID, TCPRegisterMessage.serializer);
            registerMessageSerializer(channel, TCPRegisterReplyMessage.MSG_ID, TCPRegisterReplyMessage.serializer);
            registerMessageHandler(channel, TCPRegisterReplyMessage.MSG_ID, this::uponReply);
        }

        private void uponReply(TCPRegisterReplyMessage m, Host from, short proto, int channelId) {
            answers.add(m.getData());
        }

        String ask(Host helper, String line) throws InterruptedException {
            sendMessage(channel, new TCPRegisterMessage(line), helper);
            // Returns null after 20 seconds without a reply. Answers are matched to requests only
            // by arrival order, so each call expects the next reply to be its own.
            return answers.poll(20, TimeUnit.SECONDS);
        }
    }

    private Node start(Path dir, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Helper.class.getName()));
        command.addAll(List.of(args));
        // Stderr is merged into stdout so startup errors reach await too. dir sets the working
        // directory that relative paths in the arguments resolve from.
        Node node = new Node(new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start());
        nodes.add(node);
        return node;
    }

    private Node start(String... args) throws IOException {
        return start(Path.of("").toAbsolutePath(), args);
    }

    @AfterEach
    void stopNodes() throws InterruptedException {
        for (Node node : nodes) {
            node.process.destroy();
            node.process.waitFor();
        }
    }

    @Test
    void clientRequestsGetTheSampleWeightedAverage() throws Exception {
        Node node = start("babel.conf", "babel.port=7555");
        node.await("TCP handlers registered");
        Client client = new Client();
        // init creates the channel and registers handlers before start launches the event thread,
        // so no reply arrives unhandled. Babel has one instance per JVM, and a second registration
        // of id 900 would throw.
        client.init(new Properties());
        Babel.getInstance().registerProtocol(client);
        Babel.getInstance().start();
        Host helper = new Host(ADDRESS, 7557);

        // The first answer is ignored. Each client's vector is weighted by its samples. With a at
        // 1×[1,2] and b at 3×[5,6], (1+15)/4=4 and (2+18)/4=5.
        client.ask(helper, "{\"client\":\"a\",\"samples\":1,\"weights\":[1,2]}");
        assertEquals("{\"clients\": 2, \"weights\": [4.0, 5.0]}", client.ask(helper, "{\"client\":\"b\",\"samples\":3,\"weights\":[5,6]}"));
        // A client that sends again replaces its earlier entry rather than adding one. a and b now
        // both hold 3×[5,6], giving [5,6], still with 2 clients.
        assertEquals("{\"clients\": 2, \"weights\": [5.0, 6.0]}", client.ask(helper, "{\"client\":\"a\",\"samples\":3,\"weights\":[5,6]}"));
        // Rejected in turn: text that is not JSON, a missing samples field, zero samples, and a
        // weights list of the wrong length. Each one gets an error reply.
        for (String bad : List.of("hello", "{\"client\":\"c\",\"weights\":[1,2]}", "{\"client\":\"c\",\"samples\":0,\"weights\":[1,2]}",
                "{\"client\":\"c\",\"samples\":1,\"weights\":[1]}"))
            assertTrue(client.ask(helper, bad).startsWith("{\"error\": "), bad);
        // With c at 6×[2,3], the averages are (15+15+12)/12=3.5 and (18+18+18)/12=4.5, over 3
        // clients.
        assertEquals("{\"clients\": 3, \"weights\": [3.5, 4.5]}", client.ask(helper, "{\"client\":\"c\",\"samples\":6,\"weights\":[2,3]}"));
    }

    @Test
    void consoleCommands() throws Exception {
        Node node = start("babel.conf");
        node.await("TCP handlers registered");
        node.type("monitor");
        node.await("Activity Monitor");
        node.await("cmd> ");
        node.type("bogus");
        node.await("Command [bogus] not found");
        node.type("test");
        node.await("!!! uponReceiveTCPRegisterREPLYMessage !!!");
        // The helper's first child process is taken as its Python process. It is captured before
        // exit, while it can still be listed, and orElseThrow fails the test if there is none.
        ProcessHandle python = node.process.children().findFirst().orElseThrow();
        node.type("exit");
        node.await("All processes terminated. Exiting...");
        assertEquals(0, node.process.waitFor());
        assertFalse(python.isAlive());
    }

    @Test
    void neighborsGreetEachOtherAndLossIsSeen() throws Exception {
        Node first = start("babel.conf", "babel.port=8555");
        first.await("Registered HyperView Protocol");
        Node second = start("babel.conf", "babel.port=8655", "contact=" + IP + ":8555");
        // Both sides must see each other, since each node answers a new peer's join with its own.
        // The reported neighbour and register target are the other node's babel.port plus 2, and
        // the loss below is reported at plus 1.
        first.await("New neighbor: " + IP + ":8657");
        second.await("New neighbor: " + IP + ":8557");
        first.await("Sending delayed RegisterMessage to: " + IP + ":8657");
        second.await("Sending delayed RegisterMessage to: " + IP + ":8557");
        second.process.destroy();
        first.await("Neighbor lost: " + IP + ":8656");
    }

    @Test
    void readableOutputKeepsShortMessagesAndDigestsLongOnes() throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        String digest = HexFormat.of().formatHex(sha256.digest("model::node-1".getBytes(StandardCharsets.UTF_8)));
        // Several parts are joined with "::" and digested even though "model::node-1" is only 13
        // chars. The result is the hex SHA-256 of the UTF-8 text.
        assertEquals(digest, Helper.readableOutput("model", "node-1"));
        // A single string of up to 32 chars comes back unchanged, and at 33 chars it is digested.
        assertEquals("x".repeat(32), Helper.readableOutput("x".repeat(32)));
        assertEquals(HexFormat.of().formatHex(sha256.digest("x".repeat(33).getBytes(StandardCharsets.UTF_8))), Helper.readableOutput("x".repeat(33)));
    }

    @Test
    void startupErrors() throws Exception {
        RuntimeException e = assertThrows(RuntimeException.class, () -> Helper.getIPAddressByInterface("nosuch"));
        assertEquals("Interface nosuch not found.", e.getMessage());

        // An empty temporary directory and no arguments means the helper finds no configuration
        // and exits with 1. Its message is still found after exit because the reader thread has
        // kept the output.
        Node node = start(Files.createTempDirectory("noconf"));
        assertEquals(1, node.process.waitFor());
        node.await("Error loading babel configuration");

        Node noPython = start("babel.conf", "babel.port=9555", "DecentralizedFL.pythonCommand=nosuchcmd");
        assertTrue(noPython.process.waitFor(20, TimeUnit.SECONDS));
        assertEquals(1, noPython.process.exitValue());
    }

    @Test
    void serializersReadBackLongUnicodeLines() {
        // The line is about 65,000 chars. "é" and "€" take 2 and 3 bytes, so the UTF-8 count,
        // 65,009, is 3 more than the char count, 65,006.
        String line = "[" + "0.123456789, ".repeat(5000) + "\"é€\"]";
        ByteBuf buf = Unpooled.buffer();
        // Both frames go into one buffer back to back. Each deserialize must consume exactly its
        // own frame for the next read and the final empty check to pass.
        TCPRegisterReplyMessage.serializer.serialize(new TCPRegisterReplyMessage("10.0.0.1:5557", line), buf);
        TCPRegisterMessage.serializer.serialize(new TCPRegisterMessage(line), buf);
        TCPRegisterReplyMessage reply = TCPRegisterReplyMessage.serializer.deserialize(buf);
        assertEquals("10.0.0.1:5557", reply.getHost());
        assertEquals(line, reply.getData());
        assertEquals(line, TCPRegisterMessage.serializer.deserialize(buf).getData());
        assertEquals(0, buf.readableBytes());
    }
}
