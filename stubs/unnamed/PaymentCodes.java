/*
 * Stand-in for the billing provider's SDK: answers every order with one message to a
 * placeholder service number, which the sms:// stand-in then refuses to send.
 */
package unnamed;

public final class PaymentCodes {

    public static final String SERVICE_NUMBER = "10000000";

    public static SmsOrderInfo createPayment(String channel, String activity, String slot, String feepoint, String price) {
        String order = channel + "#" + activity + "#" + (slot == null ? "" : slot) + "#" + feepoint;
        SmsOrderInfo info = new SmsOrderInfo();
        info.codeA = SERVICE_NUMBER;
        info.codeB = order;
        info.messageLimit = 1;
        info.price = Integer.parseInt(price);
        info.backupCodeA = SERVICE_NUMBER;
        info.backupCodeB = order;
        info.serviceNotice = "";
        return info;
    }
}
