package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信发送：在自己的线程里向 address 发送 count 条内容为 text 的短信。
 * result：0 已发送，1 用户拒绝，其它为失败。
 */
public final class SmsSender implements Runnable {

    public volatile boolean busy = false;
    public volatile int result = -1;
    private final String text;
    private final String address;
    private final int count;

    public SmsSender(String text, String address, int count) {
        this.text = text;
        this.address = address;
        this.count = count;
    }

    public final void start2() {
        // Set before the thread starts, so a caller checking busy right after start2 never sees
        // false before run has begun.
        busy = true;
        new Thread(this).start();
    }

    public final void run() {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + address);
            for (int i = 0; i < count; i++) {
                TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                msg.setPayloadText(text);
                conn.send(msg);
            }
            result = 0;
        } catch (SecurityException e) {
            result = 1;
        } catch (Exception e) {
            e.printStackTrace();
            result = 2;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Cleared last, after result is written, so busy reading false means result is final.
            busy = false;
        }
    }
}
