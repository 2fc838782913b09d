/**
 * Receives the reply to one request. Both methods run on the comm link's reader thread, never on
 * the Swing thread.
 */
public abstract class AbstractMessageHandler
{
    public abstract void handleMessage(Message message);

    /**
     * Called when no reply can come (link down or broken). The message holds a
     * <Fault><Reason>...</Reason></Fault> response, so a handler that only overrides handleMessage
     * shows the error and restores its dialog.
     */
    public void handleError(Message message)
    {
        handleMessage(message);
    }
}
