package com.zalsalor;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The Java Swing client: it joins its session through an endpoint manager and acts on what the
 * session sends, as guest or as host.
 */
public class SwingClient extends Client implements Services.MessageRouter<Object>, Services.MessagePreparerListener {
    protected final ClientLaunchParameters clientLaunchParameters;
    protected final EndPointManager endPointManager;
    protected final SessionVirtualStreamReceiver virtualStreamReceiver = new SessionVirtualStreamReceiver(this);
    protected final SessionVirtualStreamSender virtualStreamSender = new SessionVirtualStreamSender(this);
    protected SoundCapturer soundCapturer;
    protected ScreenCapturer screenCapturer;
    protected ScreenRenderer screenRenderer;

    public SwingClient(ClientLaunchParameters clientLaunchParameters, EndPointManager endPointManager) {
        this.clientLaunchParameters = clientLaunchParameters;
        this.endPointManager = endPointManager;
    }

    public static void main(String[] args) throws Exception {
        // has_service is the one bare argument; all others are NAME=value
        List<String> argumentTexts = new ArrayList<String>(Arrays.asList(args));
        boolean hasService = argumentTexts.remove(Constants.ClientArgumentHasService);
        List<Tuple.TuplePair<Services.ProgramArgumentType, String>> arguments = Extensions.tryGetProgramArgumentTypeAndValueList(argumentTexts.toArray(new String[0]));
        if (arguments == null) {
            System.err.println(Constants.InvalidProgramArgumentsMessage);
            System.exit(1);
        }

        String launchParametersText = null;
        for (Tuple.TuplePair<Services.ProgramArgumentType, String> argument : arguments) {
            if (argument.getItem1() == Services.ProgramArgumentType.CLIENT_LAUNCH_PARAMETERS)
                launchParametersText = argument.getItem2();
            else if (argument.getItem1() == Services.ProgramArgumentType.ENABLE_TRACE)
                TraceSource.setTracingEnabled(Boolean.parseBoolean(argument.getItem2()));
            else if (argument.getItem1() == Services.ProgramArgumentType.JNLP_ATTACHMENTS)
                System.setProperty(Properties.ATTACHMENT_PROPERTY_NAME, argument.getItem2());
        }
        if (launchParametersText == null)
            launchParametersText = Properties.getUserProperty(Properties.CLIENT_LAUNCH_PARAMETERS);
        if (launchParametersText == null && Properties.isUserPropertySet(Properties.CLIENT_LAUNCH_PARAMETERS_FILE))
            launchParametersText = new String(Files.readAllBytes(Paths.get(Properties.getUserProperty(Properties.CLIENT_LAUNCH_PARAMETERS_FILE))), Constants.CharsetUTF8).trim();
        if (launchParametersText == null) {
            System.err.println(Constants.InvalidProgramArgumentsMessage);
            System.exit(1);
        }

        ClientLaunchParameters clientLaunchParameters = parseClientLaunchParameters(launchParametersText);
        ClientLaunchParameters.ClientLaunchParametersConstraint constraint = ClientLaunchParameters.ClientLaunchParametersConstraint.constraintFromQueryString(
                ConfigurationSettingsProvider.getConfigurationSettingValue(Constants.ClientLaunchParametersConstraintKey));
        if (constraint != null && !constraint.matches(clientLaunchParameters)) {
            System.err.println("The launch parameters do not match this client's " + Constants.ClientLaunchParametersConstraintKey + " setting.");
            System.exit(2);
        }

        start(clientLaunchParameters, hasService);
    }

    /**
     * Reads a relay:// URL or a query string.
     */
    public static ClientLaunchParameters parseClientLaunchParameters(String text) throws Exception {
        if (text.startsWith(Constants.RelayUriScheme + "://")) {
            URI uri = new URI(text);
            return ClientLaunchParameters.fromUrl(uri.getHost(), uri.getPort(), uri.getRawPath());
        }
        return ClientLaunchParameters.fromQueryString(text);
    }

    /**
     * Makes the client and its connection to the relay, or to the client service that holds it,
     * and starts it.
     */
    public static SwingClient start(ClientLaunchParameters clientLaunchParameters, boolean hasService) throws Exception {
        Messages.Version version = new Messages.Version(Constants.DefaultVersion);
        EndPointManager endPointManager = hasService ? new EndPointManager.ServiceBasedClientStreamEndPointManager() :
                clientLaunchParameters.processType == ProcessType.Guest ?
                new EndPointManager.SocketEndPointManager(clientLaunchParameters, version, Messages.ClientType.JAVA_SWING, new Delegates.Supplier<EndPointManager.GuestConfiguration>() {
                    public EndPointManager.GuestConfiguration get() {
                        String userName = System.getProperty("user.name");
                        return new EndPointManager.GuestConfiguration(new Messages.LogonSessionInfo2[] {
                            new Messages.LogonSessionInfo2(userName, userName, EnumSet.of(Messages.LogonSessionAttributes.USER_LOGON_SESSION, Messages.LogonSessionAttributes.DEFAULT_LOGON_SESSION))
                        });
                    }
                }) :
                new EndPointManager.SocketEndPointManager(clientLaunchParameters, version, Messages.ClientType.JAVA_SWING);
        SwingClient client = new SwingClient(clientLaunchParameters, endPointManager);
        endPointManager.attachMessageRouter(client);
        endPointManager.ensureRunState(true, false);
        return client;
    }

    public void routeMessage(Object message) {
        Object previousMessage;
        synchronized (messageMap) {
            previousMessage = messageMap.put(message.getClass(), message);
        }
        if (message instanceof Messages.EndPointStatusMessage) {
            Messages.EndPointStatusMessage statusMessage = (Messages.EndPointStatusMessage) message;
            System.out.println(statusMessage.status + (statusMessage.latestErrorMessage == null ? "" : ": " + statusMessage.latestErrorMessage));
            onSessionInfo(statusMessage);
            // a host that joins asks for a whole picture
            if (clientLaunchParameters.processType == ProcessType.Host && statusMessage.status == EndPointStatus.Connected
                    && (previousMessage == null || ((Messages.EndPointStatusMessage) previousMessage).status != EndPointStatus.Connected))
                messageReady(new Messages.ResetCaptureStateMessage());
        } else if (message instanceof Messages.SessionInvalidMessage) {
            // the relay refused or ended the session; the connection's error status follows
            System.out.println(message.getClass().getSimpleName());
        } else if (message instanceof Messages.SessionInfoMessage && clientLaunchParameters.processType == ProcessType.Guest) {
            synchronized (messageMap) {
                refreshConsentDialogs(SwingConsentDialog.creator(this), null);
            }
        } else if (message instanceof Messages.ResetCaptureStateMessage) {
            restartCaptureStreams();
        } else if (message instanceof Messages.CommandMessage2) {
            onCommand((Messages.CommandMessage2) message);
        } else if (message instanceof Messages.TransferFilesMessage) {
            Extensions.tryTransferFilesOnThread(new ConsoleFileTransferHandler(), virtualStreamReceiver, ((Messages.TransferFilesMessage) message).files, ((Messages.TransferFilesMessage) message).action);
        } else if (message instanceof Messages.VirtualStreamDataMessage) {
            virtualStreamReceiver.receiveData((Messages.VirtualStreamDataMessage) message);
        } else if (message instanceof Messages.VirtualStreamControlMessage) {
            virtualStreamSender.serve((Messages.VirtualStreamControlMessage) message);
        } else if (message instanceof Messages.WakeTokenMessage) {
            onWakeToken((Messages.WakeTokenMessage) message);
        } else if (message instanceof Messages.ScreenMessage && clientLaunchParameters.processType == ProcessType.Host) {
            getScreenRenderer().enqueueItem((Messages.ScreenMessage) message);
        }
    }

    /**
     * A guest starts or stops its capture by its own connection's attributes in the session info
     * of each status message, which holds no connections while it is out of session.
     */
    protected void onSessionInfo(Messages.SessionInfoMessage sessionInfoMessage) {
        EnumSet<Messages.SessionConnectionInfoAttribute> attributes = EnumSet.noneOf(Messages.SessionConnectionInfoAttribute.class);
        for (Messages.SessionConnectionInfo connection : sessionInfoMessage.connections) {
            if (connection.connectionID.equals(sessionInfoMessage.currentConnectionID))
                attributes = connection.attributes;
        }
        if (clientLaunchParameters.processType == ProcessType.Guest) {
            setSoundCaptureRunning(attributes.contains(Messages.SessionConnectionInfoAttribute.CAPTURE_MICROPHONE_SOUND));
            setScreenCaptureCodecIDs(attributes.contains(Messages.SessionConnectionInfoAttribute.CAPTURE_SCREEN) ?
                    Messages.ScreenCodecID.getScreenCodecIDs(sessionInfoMessage.screenCodecID, sessionInfoMessage.alternateScreenCodecID) : null);
        }
    }

    /**
     * The guest's sound capture runs while its connection carries CAPTURE_MICROPHONE_SOUND; the
     * console shows its device and when it starts and stops sending.
     */
    protected synchronized void setSoundCaptureRunning(boolean run) {
        if (run && soundCapturer == null) {
            final SoundCapturer[] capturer = new SoundCapturer[1];
            capturer[0] = new JavaSoundCapturer(new SoundFormat(), true, this, new SoundCapturer.Listener() {
                public void runningDeviceChanged() {
                    System.out.println("Sound device: " + capturer[0].getRunningDeviceID());
                }

                public void sendingStartedOrStopped() {
                    Services.SoundCaptureInfo info = capturer[0].getLatestCaptureInfo();
                    System.out.println(info != null && info.isCurrentlySending() ? "Sending sound" : "Sound sending stopped");
                }
            });
            soundCapturer = capturer[0];
            soundCapturer.ensureRunState(true, false);
        } else if (!run && soundCapturer != null) {
            soundCapturer.ensureRunState(false, false);
            soundCapturer = null;
        }
    }

    /**
     * The guest's screen capture runs with these codecs (null: it stops); a change of codecs starts
     * a new capture stream.
     */
    protected synchronized void setScreenCaptureCodecIDs(Messages.ScreenCodecID[] codecIDs) {
        if (codecIDs != null && screenCapturer == null) {
            screenCapturer = new RobotScreenCapturer(this, new ScreenCapturer.WaitChecker() {
                public int getOutgoingQueueDepth() {
                    return endPointManager.getOutgoingQueueDepth();
                }
            });
            screenCapturer.setCodecIDs(codecIDs);
            screenCapturer.ensureRunState(true, false);
        } else if (codecIDs != null && !Arrays.equals(codecIDs, screenCapturer.getCodecIDs())) {
            screenCapturer.setCodecIDs(codecIDs);
            screenCapturer.restartCaptureStreams();
        } else if (codecIDs == null && screenCapturer != null) {
            screenCapturer.ensureRunState(false, false);
            screenCapturer = null;
        }
    }

    /**
     * The guest's running capturers start new capture streams.
     */
    protected synchronized void restartCaptureStreams() {
        if (screenCapturer != null)
            screenCapturer.restartCaptureStreams();
        if (soundCapturer != null)
            soundCapturer.restartCaptureStreams();
    }

    /**
     * The host's renderer, which opens the window that shows the guest's screen when first needed.
     */
    protected synchronized ScreenRenderer getScreenRenderer() {
        if (screenRenderer == null) {
            final ScreenCanvas screenCanvas;
            try {
                AnnotationMouseHandler annotationMouseHandler = new AnnotationMouseHandler(this);
                screenCanvas = ScreenCanvas.showInWindow(getApplicationTitle(), annotationMouseHandler.createMenu());
                annotationMouseHandler.attachTo(screenCanvas);
                screenCanvas.setTransferHandler(new FileDropSender(virtualStreamSender, this));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            screenRenderer = new ScreenRenderer(new Delegates.Consumer<Messages.MonitorInfo[]>() {
                public void accept(Messages.MonitorInfo[] monitorInfos) {
                    screenCanvas.setMonitorInfos(monitorInfos);
                }
            }, new Delegates.Supplier<Blittable[]>() {
                public Blittable[] get() {
                    return new Blittable[] { screenCanvas };
                }
            });
            screenRenderer.ensureRunState(true, false);
        }
        return screenRenderer;
    }

    /**
     * The text of the ApplicationTitle resource when one is given, else Constants.ApplicationTitle.
     */
    protected static String getApplicationTitle() throws IOException {
        InputStream stream = Properties.openResourceStream(Constants.ApplicationTitleResourceName);
        return stream == null ? Constants.ApplicationTitle : Extensions.readEntireStream(stream, Constants.CharsetUTF8);
    }

    /**
     * A guest runs a command off the incoming thread and sends back the message with its output; a
     * host prints the output that comes back.
     */
    protected void onCommand(final Messages.CommandMessage2 commandMessage) {
        if (clientLaunchParameters.processType == ProcessType.Guest)
            Extensions.createThread(new Runnable() {
                public void run() {
                    messageReady(Extensions.runCommandMessage(commandMessage));
                }
            }, "RunCommand", Thread.NORM_PRIORITY).start();
        else
            System.out.println(commandMessage.text);
    }

    /**
     * Sends the wake token from the local address of the connection to the relay.
     */
    protected void onWakeToken(Messages.WakeTokenMessage wakeTokenMessage) {
        ByteArraySegment localIPAddress;
        synchronized (messageMap) {
            localIPAddress = Extensions.getFromMessageMapOrDefaultMessage(messageMap, Messages.EndPointStatusMessage.class).localIPAddress;
        }
        try {
            Extensions.sendWakeToken(wakeTokenMessage.wakeToken.toArray(), localIPAddress == null ? null : InetAddress.getByAddress(localIPAddress.toArray()));
        } catch (UnknownHostException e) {
            Constants.ExceptionTraceSource.traceException(e);
        }
    }

    /**
     * Capturers and tools hand their messages here, to go to the session.
     */
    public void messageReady(Object message) {
        endPointManager.enqueueOutgoingMessage(message);
    }
}
