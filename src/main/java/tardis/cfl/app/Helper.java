/*
 * Runs a Babel protocol node that joins a HyParView overlay, serves a TCP channel through
 * ServerProtocol, and relays request lines between peers and a child Python process. main picks an
 * optional config file. The constructor loads properties and builds a console thread. setup
 * registers HyParView, ServerProtocol, the Python process and this protocol, and start launches
 * Babel and the console. A TCPRegisterMessage's data is written as one line to the process's
 * stdin, and the next stdout line goes back as a TCPRegisterReplyMessage. The console and the
 * notification handlers coordinate through the controlThread monitor and through interrupts, and
 * shutdown stops the threads and the process before exiting the JVM.
 */
package tardis.cfl.app;

import com.datastax.oss.driver.shaded.guava.common.hash.Hashing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;

import pt.unl.fct.di.novasys.babel.core.Babel;
import pt.unl.fct.di.novasys.babel.core.GenericProtocol;
import pt.unl.fct.di.novasys.babel.exceptions.HandlerRegistrationException;
import pt.unl.fct.di.novasys.babel.exceptions.ProtocolAlreadyExistsException;
import pt.unl.fct.di.novasys.babel.protocols.general.notifications.ChannelAvailableNotification;
import pt.unl.fct.di.novasys.babel.protocols.hyparview.HyParView;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborDown;
import pt.unl.fct.di.novasys.babel.protocols.membership.notifications.NeighborUp;
import pt.unl.fct.di.novasys.babel.protocols.server.ServerProtocol;
import pt.unl.fct.di.novasys.network.data.Host;

import tardis.cfl.app.data.ClientData;
import tardis.cfl.app.data.ClientTimes;
import tardis.cfl.app.messages.RegisterMessage;
import tardis.cfl.app.messages.TCPRegisterMessage;
import tardis.cfl.app.messages.TCPRegisterReplyMessage;
import tardis.cfl.app.notifications.CleanUpNotification;
import tardis.cfl.app.notifications.ShowNodeStats;

/**
 * Holds per-node state: three host addresses derived from one base port, client registries keyed
 * three ways, and the Python process streams that several handlers share.
 */
public class Helper extends GenericProtocol{
    private static final Logger logger = LogManager.getLogger(Helper.class);
    //Default parameter potentially changed by command line arguments
    public static String configFileName = "babel.conf";
    public static final short PROTO_ID = 666;
    public static final String PROTO_NAME = "DecentralizedFLSupport";

    // Python Execution Variables and Messages
    public static final String PYTHON_SCRIPT = "DecentralizedFL.pythonScript";
    /**
     * The command and script values become the two-element argv of the ProcessBuilder in
     * initalizeHelperPythonEnvironment.
     */
    public static final String DEFAULT_PYTHON_SCRIPT = "helper_multi_client.py";
    public static final String PYTHON_COMMAND = "DecentralizedFL.pythonCommand";
    public static final String DEFAULT_PYTHON_COMMAND = "python3";

    // Babel Properties
    public static final String BABEL_PORT = "babel.port";
    /**
     * Base port for the HyParView host; setup derives the EPG port as base+1 and the client-server
     * port as base+2, so the default 5555 gives 5556 and 5557.
     */
    public static final String DEFAULT_BABEL_PORT = "5555";
    public static final String BABEL_INTERFACE = "babel.interface";
    /**
     * Interface name passed to getIPAddressByInterface to pick this node's IPv4 address.
     */
    public static final String DEFAULT_BABEL_INTERFACE = "eth0";

    public static final String PAR_FL_DATA_LOCATION = "DecentralizedFL.Data";
    public static final String DEFAULT_FL_DATA_LOCATION = "./cifar10_data";

    public static final String PAR_SPLIT_LEARNING = "DecentralizedFL.SplitLearning";
    public static final String DEFAULT_SPLIT_LEARNING = "False";

    public static final long DEFAULT_MIN_TIME_TO_PROCEED = 3;
    public static final double DEFAULT_MIN_PERCENTAGE_TO_PROCEED = 0.75;

    //Python Commands
    public static final String SL_WORK_DONE="SL_WORK_DONE";
    public static final String SEND_TO_HELPER="SEND_TO_HELPER";

    // Peerland Commands - Notifications are triggered by the specified command
    public static final String START="START";
    /**
     * MONITOR and EXIT are matched by the console switch against the upper-cased first word typed.
     */
    public static final String MONITOR="MONITOR";
    public static final String TIMES="TIMES";
    public static final String CLIENTS="CLIENTS";
    public static final String EXIT="EXIT";

    public static final String HELPERS="HELPERS";

    /**
     * ServerProtocol created in setup; the channel it announces becomes tcpChannel and the default
     * channel.
     */
    private ServerProtocol sp;
    /**
     * Set only when ServerProtocol's ChannelAvailableNotification arrives; until then it holds 0,
     * and every send through it targets that value.
     */
    private int tcpChannel;
    private final Semaphore weightsSemaphore = new Semaphore(1);

    private Babel babel;

    private Properties props;
    /**
     * Next index handed out by addMyHostAsClient; setup resets it to 0, so the first registration
     * gets index 0.
     */
    private int nextIndexToAtribute;
    private int nextIndexToAtributeToHelpers;



    /**
     * clientIndexes, clientData and clients point at the same ClientData objects, keyed by
     * identifier string, by index and by EPG host; addMyHostAsClient fills all three together.
     */
    private final HashMap<String, ClientData> clientIndexes;
    private final HashMap<Integer, ClientData> clientData;
    private final HashMap<Host, ClientData> clients;

    private final HashMap<Integer, List<ClientTimes>> roundTimes;

    /**
     * All three hosts share one IP and differ only in port (base, base+1, base+2).
     */
    Host myHostHV; //HyParView Channel
    Host myHostEPG; //EPG Channel
    Host myHostClientServer; //TCP Channel

    /**
     * Name-based UUID built from the EPG host string, so the same address and port yield the same
     * identifier on every run.
     */
    private UUID myIdentifier;

    /**
     * stdout of the Python process, read line by line both by the TCP register handler and by the
     * clean-up handler.
     */
    private Scanner pythonReader;
    /**
     * stdin of the Python process; each request is one println followed by flush.
     */
    private PrintStream  pythonWriter;
    /**
     * stderr of the Python process, drained by the pythonErrorLog thread.
     */
    private BufferedReader pythonError;
    private Process pythonProcess;
    /**
     * Console thread; its object is also the monitor for the MONITOR wait/notify handshake, and
     * handlers interrupt it so it reprints the prompt.
     */
    private final Thread controlThread;
    private Thread pythonErrorLog;
    private Thread trainingThread = null;
    private boolean timeoutScheduled = false;

    private int currentRound;

    /**
     * Loop flag for the console and stderr threads; shutdown clears it.
     */
    private boolean keepExecuting = true;
    private  int trainsetLenght;
    private volatile long startTime = 0;
    private String train_id = "";

    /**
     * Exits with status 1 if the configuration or the handler subscription fails, so props is set
     * once construction returns.
     */
    public Helper(String[] args) {
        super(Helper.PROTO_NAME, Helper.PROTO_ID);
        try {
            props = Babel.loadConfig(args, configFileName);
        } catch (Exception e) {
            System.err.println("Error loading babel configuration");
            e.printStackTrace();
            System.exit(1);
        }

        babel = Babel.getInstance();

        try {
            subscribeNotification(ChannelAvailableNotification.NOTIFICATION_ID, this::uponChannelAvailableNotification);
        } catch (HandlerRegistrationException e) {
            e.printStackTrace();
            System.exit(1);
        }

        // Polls stdin readiness every 600 ms instead of blocking in readLine, so the loop can
        // notice keepExecuting and react to interrupts.
        this.controlThread=new Thread(new Runnable() {
            public void run() {
                BufferedReader prompt=new BufferedReader(new InputStreamReader(System.in));
                while (keepExecuting) {
                    String cmd;
                    String[] parts;
                    try {
                        System.out.print("Type 'monitor', 'exit' to proceed\ncmd> ");
                        // An interrupt during this sleep throws InterruptedException, caught
                        // below; the loop then restarts and prints the prompt again.
                        while (!prompt.ready()) {
                            Thread.sleep(600);
                        }
                        cmd = prompt.readLine().trim();
                        parts = cmd.split(" ");
                        // Only the first space-separated word selects the command, upper-cased, so
                        // "monitor" and "Monitor" both match.
                        switch (parts[0].toUpperCase()) {
                            case MONITOR -> {
                                // Triggers ShowNodeStats and waits on controlThread; wait releases
                                // the monitor so uponShowNodeStatus can enter it and call notify,
                                // which resumes the loop.
                                synchronized (controlThread) {
                                    Helper.this.triggerNotification(new ShowNodeStats());
                                    controlThread.wait();
                                }
                            }
                            case "TEST" -> {
                                synchronized (controlThread) {
                                    InetAddress localIP = getIPAddressByInterface(props.getProperty(BABEL_INTERFACE, DEFAULT_BABEL_INTERFACE));
                                    // Port 5557 is the client-server port that setup derives from
                                    // the default base port 5555.
                                    Host host = new Host(localIP, 5557);


                                    sendMessage(2, new TCPRegisterReplyMessage(localIP.toString(), " "), host);
                                }
                            }

                            
                            case EXIT -> {
                                System.out.println("Shutting down...");
                        	    // shutdown ends in System.exit, so the loop does not run again
                        	    // after this case.
                        	    shutdown();
                            }
                            default -> System.out.println("Command [" + cmd + "] not found");
                        }
                    } catch (InterruptedException | IOException ignored) {
                    }
                }

                try {
                    prompt.close();
                }catch (Exception ignored){}
            }
        });

        this.clientIndexes=new HashMap<>();
        this.clientData=new HashMap<>();
        this.clients=new HashMap<>();
        this.roundTimes=new HashMap<>();

        // Destroys the Python child on JVM exits that bypass shutdown, such as a termination
        // signal; after shutdown the process is already dead, so isAlive skips it.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (pythonProcess != null && pythonProcess.isAlive()) {
                logger.warn("Shutdown hook: terminating Python process...");
                pythonProcess.destroy();
                try {
                    pythonProcess.waitFor();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }));

    }

    /**
     * Clears the loop flag, interrupts the training and console threads with a bounded 1 s join
     * each, destroys the Python process and waits for it, then exits with status 0. When called
     * from the console thread itself (EXIT), the self-interrupt makes its join throw at once; the
     * exception is caught and the interrupt status is restored.
     */
    private void shutdown() {
        keepExecuting = false;

        //Interrupt the trainingThread
        if(trainingThread !=null && trainingThread.isAlive()) {
            trainingThread.interrupt();
            try {
                trainingThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Interrupt the controlThread
        if(controlThread!=null && controlThread.isAlive()) {
            controlThread.interrupt();
            try {
                controlThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        if (pythonProcess != null && pythonProcess.isAlive()) {
            pythonProcess.destroy();
            try {
                // Waits without a timeout for the process to exit after destroy.
                pythonProcess.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        System.out.println("All processes terminated. Exiting...");
        System.exit(0);
    }

    @Override
    public void init(Properties props) throws HandlerRegistrationException {
        subscribeNotification(NeighborUp.NOTIFICATION_ID, this::uponNeighborUP);
        subscribeNotification(NeighborDown.NOTIFICATION_ID, this::uponNeighborDOWN);
        subscribeNotification(ShowNodeStats.NOTIFICATION_ID, this::uponShowNodeStatus);
        subscribeNotification(CleanUpNotification.NOTIFICATION_ID, this::uponCleanUpNotification);
    }

    /**
     * Order matters: handlers are subscribed first, HyParView and ServerProtocol are registered
     * next, and the Python streams are created before this protocol is registered. pythonWriter
     * and pythonReader therefore exist once its handlers can be invoked.
     */
    public void setup() throws ProtocolAlreadyExistsException, HandlerRegistrationException, IOException {

        init(props);

        // START HYPERVIEW
        InetAddress localIP = getIPAddressByInterface(props.getProperty(BABEL_INTERFACE, DEFAULT_BABEL_INTERFACE));

        int hostPortHV = Integer.parseInt(props.getProperty(BABEL_PORT, DEFAULT_BABEL_PORT));
        int hostPortEPG = hostPortHV + 1;
        int hostPortClientServer = hostPortHV + 2;

        myHostHV = new Host(localIP, hostPortHV);
        myHostEPG = new Host(localIP, hostPortEPG);
        myHostClientServer = new Host(localIP, hostPortClientServer);
        logger.info("Host (HV): "+myHostHV.toString());
        logger.info("Host (C-S): "+myHostClientServer.toString());
        this.nextIndexToAtribute=0;
        // Derived from the EPG host, not the HyParView or client-server host.
        this.myIdentifier = UUID.nameUUIDFromBytes(myHostEPG.toString().getBytes(StandardCharsets.UTF_8));


        // Start and register HyParView
        HyParView hv = new HyParView("Hyperview",props,myHostHV);
        hv.init(props);
        babel.registerProtocol(hv);
        logger.info("Registered HyperView Protocol");

        //Start and register ServerProtocol
        sp = new ServerProtocol(myHostClientServer);
        // ServerProtocol gets its own Properties with only the channel port and interface, not the
        // full configuration.
        Properties spProps = new Properties();
        spProps.setProperty("ServerProtocol.Channel.Port", String.valueOf(hostPortClientServer));
        spProps.setProperty(BABEL_INTERFACE, props.getProperty(BABEL_INTERFACE, DEFAULT_BABEL_INTERFACE));
        sp.init(spProps);
        babel.registerProtocol(sp);
        logger.info("Registered Server Protocol");

        try {
            // A failure to start the Python process ends the JVM with status 1.
            this.initalizeHelperPythonEnvironment();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }

        babel.registerProtocol(this);
        logger.info("Registered Application Protocol");
    }

    /**
     * Takes the next index and registers this node under its identifier, index and EPG host. For
     * example, the first call stores index 0 and leaves the counter at 1.
     */
    private void addMyHostAsClient() {
        int clientIndex = this.nextIndexToAtribute;
        this.nextIndexToAtribute++;

        ClientData cd = new ClientData(this.myHostEPG,this.myIdentifier,clientIndex);

        this.clientIndexes.put(this.myIdentifier.toString(),cd);
        this.clientData.put(clientIndex,cd);
        this.clients.put(this.myHostEPG,cd);
    }

    /**
     * Returns the first IPv4, non-loopback address on the interface that answers isReachable
     * within 1000 ms. A missing interface throws a RuntimeException that propagates unchanged.
     * Socket and I/O errors are printed and then end in the final RuntimeException, as does an
     * interface without a qualifying address.
     */
    public static InetAddress getIPAddressByInterface(String interfaceName) {
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
            if (networkInterface == null)
                throw new RuntimeException("Interface " + interfaceName + " not found.");

            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                InetAddress inetAddress = inetAddresses.nextElement();
                if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress() && inetAddress.isReachable(1000))
                    return inetAddress;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        throw new RuntimeException("An IP IPv4 was not found - interface: " + interfaceName);
    }

    private void startProcessingPythonErrorlog() {
        // Polls stderr every 500 ms, prints every ready line prefixed with "[PYTHON]", and then
        // interrupts the console so its prompt appears after the output. It stops once
        // keepExecuting is false or the process has died.
        pythonErrorLog = new Thread( () -> {
            while (keepExecuting && pythonProcess.isAlive()) {
                try {
                    while (!pythonError.ready())
                        Thread.sleep(500);

                    do {
                        System.err.println("[PYTHON] " + this.pythonError.readLine());
                    } while (pythonError.ready());
                    if(controlThread!=null) {
                        controlThread.interrupt();
                    }
                } catch (IOException | InterruptedException ignored) {
                }
            }
        });
        pythonErrorLog.start();
    }


    private void initalizeHelperPythonEnvironment() throws IOException, InterruptedException {
        System.out.println("Initializing Python Peerland");
        // No working directory is set, so the script path resolves against the JVM's current
        // directory.
        ProcessBuilder processBuilder = new ProcessBuilder(props.getProperty(PYTHON_COMMAND,DEFAULT_PYTHON_COMMAND), props.getProperty(PYTHON_SCRIPT, DEFAULT_PYTHON_SCRIPT));
        pythonProcess = processBuilder.start();

        pythonWriter = new PrintStream(pythonProcess.getOutputStream());
        // These readers use the platform default charset, since none is given.
        pythonReader = new Scanner(new InputStreamReader(pythonProcess.getInputStream()));
        pythonError = new BufferedReader(new InputStreamReader(pythonProcess.getErrorStream()));

        startProcessingPythonErrorlog();
    }

    /**
     * CPU load is the fraction of busy ticks between two samples 500 ms apart, times 100. RAM
     * usage is 1 − available/total, so 16 GB total with 4 GB available gives 75%. The calling
     * thread blocks for those 500 ms.
     */
    public void uponShowNodeStatus(ShowNodeStats not, short protoID) {
        try {
            SystemInfo systemInfo = new SystemInfo();
            CentralProcessor processor = systemInfo.getHardware().getProcessor();
            GlobalMemory memory = systemInfo.getHardware().getMemory();

            long[] prevTicks = processor.getSystemCpuLoadTicks();
            Thread.sleep(500); // Wait a bit to get accurate CPU load
            double cpuLoad = processor.getSystemCpuLoadBetweenTicks(prevTicks) * 100;

            long totalMem = memory.getTotal();
            long availableMem = memory.getAvailable();
            double ramUsage = (1.0 - (double) availableMem / totalMem) * 100.0;

            System.out.println("\nActivity Monitor \n---------------------\n");

            System.out.printf("Total RAM: %.2f GB\n", totalMem / (1024.0 * 1024.0 * 1024.0));
            System.out.printf("Available RAM: %.2f GB\n", availableMem / (1024.0 * 1024.0 * 1024.0));
            System.out.printf("CPU Usage: %.2f%% | RAM Usage: %.2f%%\n\n", cpuLoad, ramUsage);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when gathering the stats failed, so a console waiting in MONITOR is always
        // woken.
        synchronized (controlThread){
            controlThread.notify();
        }
    }

    public void uponCleanUpNotification(CleanUpNotification not, short protoID) {
        String line;

        // Consumes Python stdout on the calling thread until a "TERMINATED" line, or shuts down
        // at once if stdout ends first. Other lines are discarded. shutdown() ends in System.exit,
        // so the loop never runs past that line.
        while(true) { // wait for writer termination
            if (!pythonReader.hasNextLine())
                this.shutdown();
            line = pythonReader.nextLine();
            if (line.equalsIgnoreCase("TERMINATED")) {
                System.out.println(line);

                pythonErrorLog.interrupt();
                // Closing stdin gives the Python process end-of-input, and the one-second pause
                // lets it exit before shutdown destroys it.
                pythonWriter.close();
                try {
                    pythonError.close();
                }catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    Thread.sleep(Duration.ofSeconds(1));
                } catch (InterruptedException ignored) { }

                this.shutdown();
            }
        }
    }

    /**
     * Returns the 64-character lowercase hex SHA-256 of msg + "::" + attachName, encoded as UTF-8.
     */
    public static String readableOutput(String msg, String attachName) {
        return Hashing.sha256()
        		.hashString(msg + "::" + attachName, StandardCharsets.UTF_8)
        		.toString();
    }    
    
    public static String readableOutput(String msg) {
    	
    	// Strings of up to 32 characters come back unchanged; longer ones become their
    	// 64-character SHA-256 hex, so a 33-character message grows to 64 characters.
    	if (msg.length() > 32) {
    		return Hashing.sha256()
            		.hashString(msg, StandardCharsets.UTF_8)
            		.toString();    		    		
    	}
    	else {
    	    return msg;
    	}
    }       
    
    private void terminate() {
    	this.keepExecuting = true;
    }

    ////////////////// Messsages Handlers ///////////////////

    public void uponChannelAvailableNotification(ChannelAvailableNotification not, short protoID) {
        logger.info("Channel available for protocol ID: " + protoID);

        // Every announced channel is shared with this protocol so it can send on it; only
        // ServerProtocol's channel gets the setup below.
        registerSharedChannel(not.getChannelID());

            // Only the channel announced by ServerProtocol becomes the default channel and gets the
            // TCP handlers. Every available channel is still registered as shared.
            if (protoID == ServerProtocol.PROTO_ID) {
                try {
                    setDefaultChannel(not.getChannelID());
                    logger.info("Channel Server Protocol: "+not.getChannelID());
                    this.tcpChannel = not.getChannelID();

                    // RegisterMessage gets only a serializer here: this protocol sends it in
                    // uponNeighborUP but registers no handler for it.
                    registerMessageHandler(not.getChannelID(), TCPRegisterMessage.MSG_ID, this::uponReceiveTCPRegisterMessage);
                    registerMessageHandler(not.getChannelID(), TCPRegisterReplyMessage.MSG_ID, this::uponReceiveTCPRegisterReplyMessage);

                    registerMessageSerializer(not.getChannelID(), RegisterMessage.MSG_ID, RegisterMessage.serializer);

                    registerMessageSerializer(not.getChannelID(), TCPRegisterMessage.MSG_ID, TCPRegisterMessage.serializer);

                    registerMessageSerializer(not.getChannelID(), TCPRegisterReplyMessage.MSG_ID, TCPRegisterReplyMessage.serializer);

                    logger.info("TCP handlers registered on channel " + not.getChannelID() + " for protocol ID " + protoID);
                } catch (HandlerRegistrationException e) {
                    logger.error("Erro ao registar TCP handlers", e);
                }
            }

    }
    
    @SuppressWarnings("deprecation")
    public void uponReceiveTCPRegisterMessage(TCPRegisterMessage m, Host from, short protoId, int channel) {
            String data = m.getData();
            // Forward the client's data to the Python process and relay its answer back
            pythonWriter.println(data);
            pythonWriter.flush();
            logger.info("Waiting for python response....");

            // Blocks this handler until Python prints a full line; if stdout has ended,
            // Scanner.nextLine throws NoSuchElementException.
            String gen_data = pythonReader.nextLine();

            logger.info("Replying to " + from.toString());
            sendMessage(tcpChannel, new TCPRegisterReplyMessage(myHostClientServer.toString(), gen_data), from);
    }

    /**
     * Only logs; the reply's contents are not read.
     */
    public void uponReceiveTCPRegisterReplyMessage(TCPRegisterReplyMessage m, Host from, short protoId, int channel) {
        logger.info("!!! uponReceiveTCPRegisterREPLYMessage !!!");
    }

    public void uponNeighborUP(NeighborUp not, short protoID) {
        // Maps the peer's HyParView port to its client-server port, assuming peers use the same
        // port layout; a peer at 5555 is contacted on 5557.
        Host h = new Host(not.getPeer().getAddress(), not.getPeer().getPort()+2);
        logger.info("New neighbor: " + h);

        if(controlThread!=null) {
            controlThread.interrupt();
        }
        // Create new thread to send message after delay
        new Thread(() -> {
            try {
                Thread.sleep(3000); // Wait
                logger.info("Sending delayed RegisterMessage to: " + h);
                sendMessage(tcpChannel, new RegisterMessage(this.myIdentifier.toString()), h);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // Restore interrupted status
            }
        }).start();
    }

    public void uponNeighborDOWN(NeighborDown not, short protoID) {
        // Maps the peer's HyParView port to its EPG port (base+1), the key used in clients; a peer
        // lost at 5555 is looked up as 5556. Unknown peers are only logged.
        Host h = new Host(not.getPeer().getAddress(), not.getPeer().getPort()+1);
        logger.info("Neighbor lost: " + h);

        ClientData cd = this.clients.get(h);
        if(cd!=null){
            logger.info("Neighbor lost: "+h + " Old state: "+cd.getStateText());
            cd.setOffline();
        }

        if(controlThread!=null) {
            controlThread.interrupt();
        }
    }

    ////////////////// Start Application ///////////////////

    public void start() {

        // Must follow setup, since all protocols have to be registered before Babel starts; the
        // console starts only after Babel.
        babel.start();
        logger.info("Babel is started");
        if(controlThread!=null) {
            controlThread.start();
        }
    }

    /**
     * When the first argument names an existing path, it becomes the config file and is removed;
     * the rest go to Babel.loadConfig. With args ["my.conf","babel.port=6000"] and my.conf
     * present, the constructor receives ["babel.port=6000"].
     */
    public static void main(String[] args) throws ProtocolAlreadyExistsException, HandlerRegistrationException, IOException {
        boolean hasConfigFile=false;
        if(args.length>=1) {
            // NOFOLLOW_LINKS checks the link itself, so a symbolic link counts as existing even
            // when its target is missing.
            if (Files.exists(Path.of(args[0]), LinkOption.NOFOLLOW_LINKS)) {
                configFileName = args[0];
                hasConfigFile=true;
            }
        }

        args = Arrays.copyOfRange(args, hasConfigFile ? 1 : 0, args.length);
        Helper helper = new Helper(args);
        helper.setup();
        helper.start();
    }
}
