/**
 * Names the connection a comm link serves: the host (local or remote, by address) and the controller
 * on it. A link that comes back up reports an equal event, so a loaded database resumes instead of
 * reloading.
 */
public class CommLinkChangeEvent
{
    public boolean local;
    public String ipAddress;
    public int controller;

    /** An event that matches no connection. */
    public CommLinkChangeEvent()
    {
        local = false;
        ipAddress = "";
        controller = -1;
    }

    public CommLinkChangeEvent(boolean local, String ipAddress, int controller)
    {
        this.local = local;
        this.ipAddress = ipAddress;
        this.controller = controller;
    }

    public synchronized void copyTo(CommLinkChangeEvent event)
    {
        event.local = local;
        event.ipAddress = ipAddress;
        event.controller = controller;
    }

    public synchronized boolean same(CommLinkChangeEvent event)
    {
        return event.local == local && event.ipAddress.equals(ipAddress) && event.controller == controller;
    }
}
