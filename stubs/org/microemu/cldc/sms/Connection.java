/*
 * Stand-in sms:// handler for MicroEmulator (found by ConnectorImpl as
 * org.microemu.cldc.<scheme>.Connection). Nothing is paid here: every send fails
 * with an IOException unless a test has called setSendAllowed(true).
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private static boolean sendAllowed = false;

    private String address;

    public Connection() {
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection conn = new Connection();
        conn.address = name;
        return conn;
    }

    /**
     * Ignores type and always returns a text message, whereas in JSR 120 a binary type gives a
     * binary message.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (!sendAllowed) {
            throw new IOException("message to " + address + " not sent");
        }
    }

    public void close() throws IOException {
    }

    public static void setSendAllowed(boolean allowed) {
        sendAllowed = allowed;
    }

    private static class Text implements TextMessage {

        private String payload;

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
