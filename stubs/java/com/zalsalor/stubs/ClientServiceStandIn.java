package com.zalsalor.stubs;

import com.zalsalor.Constants;
import com.zalsalor.EndPointManager;
import com.zalsalor.MessageSerializer;
import com.zalsalor.Messages;
import com.zalsalor.Services;
import com.zalsalor.SwingClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stands in for the product's local client service, which holds a guest's relay connection: it
 * makes the two named pipes at a base path (mkfifo), waits for the client to open them, runs the
 * project's own SocketEndPointManager with the launch parameters it is given, and passes every
 * message that manager routes into the client's "-in" pipe and every message from the "-out" pipe
 * to the relay. It ends when the client closes its pipe.
 * <p>
 * Run: {@code java -cp ... com.zalsalor.stubs.ClientServiceStandIn /tmp/zalsalor-client-service
 * 'LAUNCH_PARAMETERS'} (a query string or a relay:// URL, as CLIENT_LAUNCH_PARAMETERS takes).
 */
public class ClientServiceStandIn {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Arguments: <pipe base path> <launch parameters>");
            System.exit(1);
        }
        String basePath = args[0];
        for (String suffix : new String[] { Constants.ClientInPipeSuffix, Constants.ClientOutPipeSuffix }) {
            new File(basePath + suffix).delete();
            if (new ProcessBuilder("mkfifo", basePath + suffix).inheritIO().start().waitFor() != 0)
                throw new IOException("mkfifo " + basePath + suffix + " failed");
        }
        EndPointManager.SocketEndPointManager endPointManager = new EndPointManager.SocketEndPointManager(
                SwingClient.parseClientLaunchParameters(args[1]), new Messages.Version(Constants.DefaultVersion), Messages.ClientType.JAVA_SWING);
        System.out.println("Waiting for a client on " + basePath + Constants.ClientInPipeSuffix + " and " + basePath + Constants.ClientOutPipeSuffix);
        // the same order as the client's opens, so that neither waits for the other
        final DataOutputStream writer = new DataOutputStream(new FileOutputStream(basePath + Constants.ClientInPipeSuffix));
        DataInputStream reader = new DataInputStream(new FileInputStream(basePath + Constants.ClientOutPipeSuffix));
        System.out.println("Client connected");
        endPointManager.attachMessageRouter(new Services.MessageRouter<Object>() {
            public void routeMessage(Object message) {
                synchronized (writer) {
                    try {
                        MessageSerializer.getInstance().serialize(writer, message);
                        writer.flush();
                    } catch (IOException e) {
                        // the client is gone; its pipe's end stops this service below
                    }
                }
            }
        });
        endPointManager.ensureRunState(true, false);
        try {
            while (true)
                endPointManager.enqueueOutgoingMessage(MessageSerializer.getInstance().deserialize(reader, null));
        } catch (EOFException e) {
            System.out.println("Client left");
        } finally {
            endPointManager.ensureRunState(false, true);
            writer.close();
        }
        System.exit(0);
    }
}
