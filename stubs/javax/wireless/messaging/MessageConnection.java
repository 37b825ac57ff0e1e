/*
 * Stand-in for the JSR 120 Wireless Messaging API, which MicroEmulator lacks:
 * only the members the game calls. Belongs on MicroEmulator's own classpath.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Lacks JSR 120's receive, BINARY_MESSAGE and other members.
 */
public interface MessageConnection extends Connection {

    public static final String TEXT_MESSAGE = "text";

    public Message newMessage(String type);

    public void send(Message msg) throws IOException;
}
