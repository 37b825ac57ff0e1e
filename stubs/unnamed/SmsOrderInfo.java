/*
 * Stand-in for the billing provider's order record (part of its SDK, not of the game).
 */
package unnamed;

public final class SmsOrderInfo {

    public String codeA;
    public String codeB;
    public int messageLimit;
    public int price;
    public String backupCodeA;
    public String backupCodeB;
    public String serviceNotice;
}
