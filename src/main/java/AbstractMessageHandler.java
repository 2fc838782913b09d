/**
 * Receives the reply to one request. handleMessage runs on the comm link's reader thread.
 * handleError runs where the link learns no reply can come: the reader thread when the link
 * breaks, the sending thread (the Swing thread for a dialog) while the link is down, or the thread
 * that closes the link.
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
