package com.zalsalor;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The guest's and host's handling of capture, consent, commands, file transfer and the wake token,
 * driven through SwingClient.routeMessage with endpoint managers that are not started.
 */
class SwingClientSessionTasksTest {
    /** Keeps what the client sends, or hands it to a peer client as the relay would. */
    static class RecordingEndPointManager extends EndPointManager {
        final LinkedBlockingQueue<Object> sent = new LinkedBlockingQueue<Object>();
        SwingClient peer;

        @Override
        public void enqueueOutgoingMessage(Object message) {
            if (peer != null)
                peer.routeMessage(message);
            else
                sent.add(message);
        }

        @Override
        protected void run() {
        }
    }

    private final List<String> setProperties = new ArrayList<String>();

    @TempDir
    Path temp;

    @AfterEach
    void clearProperties() {
        for (String name : setProperties)
            System.clearProperty(name);
    }

    private void setProperty(String name, String value) {
        System.setProperty(name, value);
        setProperties.add(name);
    }

    private static SwingClient client(ProcessType processType, RecordingEndPointManager endPointManager) {
        ClientLaunchParameters parameters = new ClientLaunchParameters();
        parameters.processType = processType;
        return new SwingClient(parameters, endPointManager);
    }

    private static Messages.SessionConnectionInfo connection(UUID id, ProcessType processType, String name, Messages.SessionConnectionInfoAttribute... attributes) {
        Messages.SessionConnectionInfo connection = new Messages.SessionConnectionInfo();
        connection.connectionID = id;
        connection.processType = processType;
        connection.participantName = name;
        connection.attributes = attributes.length == 0 ? EnumSet.noneOf(Messages.SessionConnectionInfoAttribute.class) : EnumSet.of(attributes[0], attributes);
        return connection;
    }

    private static Messages.SessionInfoMessage sessionInfo(UUID currentConnectionID, Messages.SessionConnectionInfo... connections) {
        return sessionInfo(new Messages.SessionInfoMessage(), currentConnectionID, connections);
    }

    private static <T extends Messages.SessionInfoMessage> T sessionInfo(T message, UUID currentConnectionID, Messages.SessionConnectionInfo... connections) {
        message.currentConnectionID = currentConnectionID;
        message.connections = connections;
        return message;
    }

    private static Messages.EndPointStatusMessage status(EndPointStatus status) {
        Messages.EndPointStatusMessage message = new Messages.EndPointStatusMessage();
        message.status = status;
        return message;
    }

    /** Waits for a message of the type and returns it. */
    private static <T> T poll(RecordingEndPointManager endPointManager, Class<T> type) throws InterruptedException {
        for (Object message; (message = endPointManager.sent.poll(20, TimeUnit.SECONDS)) != null; )
            if (type.isInstance(message))
                return type.cast(message);
        return fail("no " + type.getSimpleName());
    }

    @Test
    void guestCaptureFollowsTheConnectionAndRestartsForAHostThatJoins() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        RecordingEndPointManager guestEndPointManager = new RecordingEndPointManager(), hostEndPointManager = new RecordingEndPointManager();
        SwingClient guest = client(ProcessType.Guest, guestEndPointManager), host = client(ProcessType.Host, hostEndPointManager);
        UUID guestID = UUID.randomUUID();
        Messages.EndPointStatusMessage inSession = sessionInfo(status(EndPointStatus.Connected), guestID, connection(guestID, ProcessType.Guest, "guest",
                Messages.SessionConnectionInfoAttribute.CAPTURE_SCREEN, Messages.SessionConnectionInfoAttribute.CAPTURE_MICROPHONE_SOUND),
                connection(UUID.randomUUID(), ProcessType.Host, "host"));
        inSession.screenCodecID = Messages.ScreenCodecID.TrueColor_ZStandard.getValue();
        try {
            guest.routeMessage(inSession);
            int firstStreamID = poll(guestEndPointManager, Messages.ScreenMessage.class).streamID;
            poll(guestEndPointManager, Messages.SoundDataMessage.class);

            // a host that reaches Connected asks once for a whole picture, which starts a new stream
            host.routeMessage(inSession);
            host.routeMessage(inSession);
            assertEquals(1, hostEndPointManager.sent.size());
            guest.routeMessage(hostEndPointManager.sent.poll());
            int secondStreamID = poll(guestEndPointManager, Messages.ScreenMessage.class).streamID;
            assertNotEquals(firstStreamID, secondStreamID);
            assertEquals(secondStreamID, poll(guestEndPointManager, Messages.ScreenRegionStartMessage.class).streamID);

            // a lost connection's status carries no session, so nothing more is captured
            guest.routeMessage(status(EndPointStatus.EncounteredError));
            Thread.sleep(1000);
            guestEndPointManager.sent.clear();
            Thread.sleep(2000);
            assertTrue(guestEndPointManager.sent.isEmpty(), guestEndPointManager.sent.toString());
        } finally {
            guest.routeMessage(status(EndPointStatus.Stopped));
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** The visible consent dialog whose text names the host, or null. */
    private static JDialog consentDialogFor(String hostName) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<JDialog>();
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isVisible() && find(window, JLabel.class, label -> label.getText().contains(hostName)) != null)
                    found.set((JDialog) window);
        });
        return found.get();
    }

    private static <T extends Component> T find(Container container, Class<T> type, java.util.function.Predicate<T> test) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && test.test(type.cast(component)))
                return type.cast(component);
            if (component instanceof Container) {
                T found = find((Container) component, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void click(Container container, String buttonText) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(container, AbstractButton.class, button -> button.getText().equals(buttonText)).doClick());
    }

    @Test
    void guestAsksEachHostForConsentAndClosesTheDialogWhenTheHostLeaves() throws Exception {
        RecordingEndPointManager endPointManager = new RecordingEndPointManager();
        SwingClient guest = client(ProcessType.Guest, endPointManager);
        UUID guestID = UUID.randomUUID(), annID = UUID.randomUUID(), bobID = UUID.randomUUID();
        Messages.SessionConnectionInfo self = connection(guestID, ProcessType.Guest, "guest");

        guest.routeMessage(sessionInfo(guestID, self,
                connection(annID, ProcessType.Host, "Ann", Messages.SessionConnectionInfoAttribute.NEEDS_CONSENT),
                connection(bobID, ProcessType.Host, "Bob", Messages.SessionConnectionInfoAttribute.NEEDS_CONSENT)));
        waitFor("both dialogs", () -> rethrowing(() -> consentDialogFor("Ann") != null && consentDialogFor("Bob") != null));
        click(consentDialogFor("Ann"), Constants.ConsentHostConsentButtonText);
        click(consentDialogFor("Bob"), Constants.ConsentHostRefuseButtonText);

        Messages.ConsentResponseMessage first = (Messages.ConsentResponseMessage) endPointManager.sent.poll(5, TimeUnit.SECONDS);
        Messages.ConsentResponseMessage second = (Messages.ConsentResponseMessage) endPointManager.sent.poll(5, TimeUnit.SECONDS);
        assertEquals(annID, first.connectionID);
        assertTrue(first.consentOrRefuse);
        assertEquals(bobID, second.connectionID);
        assertFalse(second.consentOrRefuse);
        assertNull(consentDialogFor("Ann"));

        UUID carolID = UUID.randomUUID();
        guest.routeMessage(sessionInfo(guestID, self, connection(carolID, ProcessType.Host, "Carol", Messages.SessionConnectionInfoAttribute.NEEDS_CONSENT)));
        waitFor("Carol's dialog", () -> rethrowing(() -> consentDialogFor("Carol") != null));
        guest.routeMessage(sessionInfo(guestID, self));
        waitFor("Carol's dialog to close", () -> rethrowing(() -> consentDialogFor("Carol") == null));
        assertTrue(endPointManager.sent.isEmpty());
    }

    interface ThrowingBooleanSupplier {
        boolean get() throws Exception;
    }

    private static boolean rethrowing(ThrowingBooleanSupplier supplier) {
        try {
            return supplier.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void drag(ScreenCanvas canvas) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            int[][] events = { { MouseEvent.MOUSE_PRESSED, 10, 10 }, { MouseEvent.MOUSE_DRAGGED, 20, 15 }, { MouseEvent.MOUSE_DRAGGED, 30, 20 }, { MouseEvent.MOUSE_RELEASED, 30, 20 } };
            for (int[] event : events)
                canvas.dispatchEvent(new MouseEvent(canvas, event[0], System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, event[1], event[2], 1, false, MouseEvent.BUTTON1));
        });
    }

    private static void assertAnnotations(RecordingEndPointManager endPointManager, Services.AnnotationStrokeThickness thickness, Object[][] expected) {
        assertEquals(expected.length, endPointManager.sent.size());
        for (Object[] operationShapeAndPoints : expected) {
            Messages.ClientAnnotationMessage message = (Messages.ClientAnnotationMessage) endPointManager.sent.poll();
            assertEquals(operationShapeAndPoints[0], message.operationType);
            assertEquals(operationShapeAndPoints[1], message.shape);
            assertEquals(thickness.getNumPixels(), message.strokeThickness);
            int[][] points = (int[][]) operationShapeAndPoints[2];
            assertEquals(points.length, message.points.length);
            for (int i = 0; i < points.length; i++)
                assertArrayEquals(points[i], new int[] { message.points[i].x, message.points[i].y });
        }
    }

    @Test
    void aDragInTheHostsWindowSendsAnnotationsOfTheToolAndWidthChosenInItsMenu() throws Exception {
        RecordingEndPointManager endPointManager = new RecordingEndPointManager();
        SwingClient host = client(ProcessType.Host, endPointManager);
        ScreenCanvas canvas = openHostWindow(host);
        Messages.AnnotationOperationType add = Messages.AnnotationOperationType.ADD, remove = Messages.AnnotationOperationType.REMOVE;
        Messages.AnnotationShape line = Messages.AnnotationShape.LINE, rectangle = Messages.AnnotationShape.RECTANGLE;
        try {
            drag(canvas);
            assertAnnotations(endPointManager, Services.AnnotationStrokeThickness.Medium, new Object[][] {
                { add, line, new int[][] { { 10, 10 } } }, { add, line, new int[][] { { 10, 10 }, { 20, 15 } } }, { add, line, new int[][] { { 20, 15 }, { 30, 20 } } } });

            JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(canvas);
            List<String> items = new ArrayList<String>();
            for (Component item : frame.getJMenuBar().getMenu(0).getMenuComponents())
                if (item instanceof AbstractButton)
                    items.add(((AbstractButton) item).getText());
            assertEquals(Arrays.asList("Pen", "Line", "Rectangle", "Ellipse", "Thin", "Medium", "Thick"), items);
            click(frame.getJMenuBar().getMenu(0).getPopupMenu(), "Rectangle");
            click(frame.getJMenuBar().getMenu(0).getPopupMenu(), "Thick");
            drag(canvas);
            assertAnnotations(endPointManager, Services.AnnotationStrokeThickness.Thick, new Object[][] {
                { add, rectangle, new int[][] { { 10, 10 } } }, { remove, rectangle, new int[][] { { 10, 10 } } }, { add, rectangle, new int[][] { { 10, 10 }, { 20, 15 } } },
                { remove, rectangle, new int[][] { { 10, 10 }, { 20, 15 } } }, { add, rectangle, new int[][] { { 10, 10 }, { 30, 20 } } } });
        } finally {
            closeHostWindow(host, canvas);
        }
    }

    @Test
    void hostWindowTakesItsTitleFromTheApplicationTitleResource() throws Exception {
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
            deflater.write("Support für Ann".getBytes("UTF-8"));
        }
        setProperty(Properties.ATTACHMENT_PROPERTY_NAME, Constants.ApplicationTitleResourceName + ",base64Deflated:" + Base64.encode(deflated.toByteArray()));
        SwingClient host = client(ProcessType.Host, new RecordingEndPointManager());
        ScreenCanvas canvas = openHostWindow(host);
        try {
            assertEquals("Support für Ann", ((JFrame) SwingUtilities.getWindowAncestor(canvas)).getTitle());
        } finally {
            closeHostWindow(host, canvas);
        }
    }

    /** Opens the host's window as the first screen message does, and finds its canvas. */
    private static ScreenCanvas openHostWindow(SwingClient host) throws Exception {
        host.getScreenRenderer();
        AtomicReference<ScreenCanvas> canvas = new AtomicReference<ScreenCanvas>();
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows())
                if (window.isVisible() && find(window, ScreenCanvas.class, c -> true) != null)
                    canvas.set(find(window, ScreenCanvas.class, c -> true));
        });
        return canvas.get();
    }

    private static void closeHostWindow(SwingClient host, ScreenCanvas canvas) throws Exception {
        host.getScreenRenderer().ensureRunState(false, false);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(canvas).dispose());
    }

    @Test
    void guestRunsACommandAndSendsBackItsOutput() throws Exception {
        RecordingEndPointManager endPointManager = new RecordingEndPointManager();
        Messages.CommandMessage2 command = new Messages.CommandMessage2("echo hello from $0");
        command.maxResultCharacterCount = 0L;
        command.runCommandKillAfterMilliseconds = 10000L;

        client(ProcessType.Guest, endPointManager).routeMessage(command);

        Messages.CommandMessage2 result = (Messages.CommandMessage2) endPointManager.sent.poll(20, TimeUnit.SECONDS);
        assertEquals("hello from /bin/sh\n", result.text);
    }

    /** A host and a guest whose messages pass straight to each other. */
    private SwingClient[] hostAndGuest() {
        RecordingEndPointManager hostEndPointManager = new RecordingEndPointManager(), guestEndPointManager = new RecordingEndPointManager();
        SwingClient host = client(ProcessType.Host, hostEndPointManager), guest = client(ProcessType.Guest, guestEndPointManager);
        hostEndPointManager.peer = guest;
        guestEndPointManager.peer = host;
        return new SwingClient[] { host, guest };
    }

    @Test
    void filesDroppedOnTheHostArriveWholeInTheGuestsFolder() throws Exception {
        Path received = temp.resolve("received"), sent = Files.createDirectories(temp.resolve("sent"));
        setProperty(Constants.FilesDirectoryKey, received.toString());
        byte[] big = new byte[(int) Constants.VirtualStreamRequestBytesAhead * 2 + 12345];
        new Random(1).nextBytes(big);
        Files.write(sent.resolve("big.bin"), big);
        Files.createDirectories(sent.resolve("folder/inner"));
        Files.write(sent.resolve("folder/inner/small.txt"), "small".getBytes("UTF-8"));
        Files.write(sent.resolve("empty.txt"), new byte[0]);
        SwingClient[] clients = hostAndGuest();
        ScreenCanvas window = openHostWindow(clients[0]);
        List<File> dropped = Arrays.asList(sent.resolve("big.bin").toFile(), sent.resolve("folder").toFile(), sent.resolve("empty.txt").toFile());
        Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] { DataFlavor.javaFileListFlavor };
            }

            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            public Object getTransferData(DataFlavor flavor) {
                return dropped;
            }
        };

        try {
            assertTrue(window.getTransferHandler().importData(new TransferHandler.TransferSupport(window, files)));
        } finally {
            closeHostWindow(clients[0], window);
        }

        waitFor("the files", () -> rethrowing(() -> Files.exists(received.resolve("empty.txt"))));
        assertArrayEquals(big, Files.readAllBytes(received.resolve("big.bin")));
        assertEquals("small", new String(Files.readAllBytes(received.resolve("folder/inner/small.txt")), "UTF-8"));
    }

    @Test
    void aPathThatClimbsOutOfTheGuestsFolderIsRefused() throws Exception {
        Path received = temp.resolve("in/received");
        setProperty(Constants.FilesDirectoryKey, received.toString());
        SwingClient[] clients = hostAndGuest();
        List<Messages.VirtualFileInfo> files = new ArrayList<Messages.VirtualFileInfo>();
        for (String path : new String[] { "../escaped.txt", "inner/../../escaped.txt", "kept.txt" }) {
            Messages.VirtualFileInfo file = new Messages.VirtualFileInfo();
            file.streamID = clients[0].virtualStreamSender.registerVirtualStream(Lazy.create(() -> new java.io.ByteArrayInputStream(new byte[] { 1, 2, 3 })));
            file.filePath = path;
            file.size = 3L;
            file.isDirectory = false;
            files.add(file);
        }

        clients[1].routeMessage(new Messages.TransferFilesMessage(FileAction.TRANSFER, files.toArray(new Messages.VirtualFileInfo[0])));

        waitFor("the kept file", () -> rethrowing(() -> Files.exists(received.resolve("kept.txt")) && Files.size(received.resolve("kept.txt")) == 3));
        assertFalse(Files.exists(temp.resolve("in/escaped.txt")));
        assertFalse(Files.exists(temp.resolve("escaped.txt")));
    }

    @Test
    void guestSendsTheWakeTokenToTheAddressOfItsSettings() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            socket.setSoTimeout(10000);
            setProperty("WakeTokenAddress", "127.0.0.1");
            setProperty("WakeTokenPort", Integer.toString(socket.getLocalPort()));
            SwingClient guest = client(ProcessType.Guest, new RecordingEndPointManager());
            Messages.EndPointStatusMessage status = new Messages.EndPointStatusMessage();
            status.localIPAddress = new ByteArraySegment(new byte[] { 127, 0, 0, 1 });
            guest.routeMessage(status);
            Messages.WakeTokenMessage wakeToken = new Messages.WakeTokenMessage();
            wakeToken.wakeToken = new ByteArraySegment(new byte[] { 9, 8, 7, 6, 5 });

            guest.routeMessage(wakeToken);

            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            socket.receive(packet);
            assertArrayEquals(new byte[] { 9, 8, 7, 6, 5 }, Arrays.copyOf(packet.getData(), packet.getLength()));
        }
    }
}
