package unnamed;

// receives the action a dialog item fires
public interface EventSink {
    void handleAction(byte action, int[] params);
}
