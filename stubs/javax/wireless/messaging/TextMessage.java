/*
 * Stand-in for the JSR 120 Wireless Messaging API, which MicroEmulator lacks:
 * only the members the game calls. Belongs on MicroEmulator's own classpath.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    public void setPayloadText(String data);
}
