import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/**
 * The program's end of the wire to the host. It holds the one comm link in use, sends requests over it
 * to the nexus controller (or a given one), and tells its listeners when the link goes down or up.
 * The port is the system property sam.port, else the key "Port" under /Sam/System, else 7070.
 */
public class CommManager
{
    public volatile CommLink commLink;
    private volatile CommLinkChangeEvent event;
    private ArrayList updateListeners;
    private ArrayList changeListeners;
    private DatabaseManager databaseManager;
    private int port;

    public static final int DEFAULT_PORT = 7070;

    public CommManager()
    {
        updateListeners = new ArrayList();
        changeListeners = new ArrayList();
        port = getPort();
        event = new CommLinkChangeEvent();
        // Until open() runs the link is a down one that does not retry.
        commLink = new CommLink(this, "127.0.0.1", port);
    }

    public static int getPort()
    {
        int preferredPort = Preferences.userRoot().node("/Sam/System").getInt("Port", DEFAULT_PORT);
        return Integer.getInteger("sam.port", preferredPort).intValue();
    }

    /**
     * Opens the link to a host for good: when the host does not answer the link stays down and retries
     * until it does, then reports linkUp. True when the host answered now.
     */
    boolean open(boolean local, String ipAddress, int controller)
    {
        CommLink link = new CommLink(this, ipAddress, port);
        boolean up = link.connect();

        if (up && controller >= link.controllerCount)
        {
            controller = 0;
        }
        install(link, new CommLinkChangeEvent(local, ipAddress, controller));
        if (!up)
        {
            link.startRetry();
        }
        notifyUpdateListeners();
        return up;
    }

    /**
     * Switches to another host or controller, only if that host answers and has the controller. The
     * change listeners then get linkUp with the new connection's event. Returns the host's controller
     * count, or -1 when nothing changed.
     */
    int switchTo(boolean local, String ipAddress, int controller)
    {
        CommLinkChangeEvent newEvent = new CommLinkChangeEvent(local, ipAddress, controller);
        CommLink link = commLink;

        if (link.enabled && event.same(newEvent))
        {
            return link.controllerCount;
        }
        // A new link even for another controller of the same host, so that replies still due for the
        // old controller cannot reach the new load.
        link = new CommLink(this, ipAddress, port);
        if (!link.connect())
        {
            return -1;
        }
        if (controller < 0 || controller >= link.controllerCount)
        {
            link.close();
            return -1;
        }
        install(link, newEvent);
        notifyUpdateListeners();
        fireLinkUp(newEvent);
        return link.controllerCount;
    }

    private void install(CommLink link, CommLinkChangeEvent newEvent)
    {
        CommLink oldLink;

        synchronized (this)
        {
            oldLink = commLink;
            commLink = link;
            event = newEvent;
        }
        oldLink.close();
    }

    /** The connection the link serves. */
    CommLinkChangeEvent getLinkEvent()
    {
        return event;
    }

    /** Called by a link whose host stopped answering. */
    void linkDown(CommLink link)
    {
        if (link != commLink)
        {
            return;
        }
        notifyUpdateListeners();
        CommLinkChangeEvent currentEvent = event;
        ArrayList listeners = copy(changeListeners);
        for (int i = 0; i < listeners.size(); i++)
        {
            ((CommLinkChangeListener) listeners.get(i)).linkDown(currentEvent);
        }
    }

    /**
     * Called by a link whose host answers again. A host that now has fewer controllers than the one
     * asked for serves its first, as open() does.
     */
    void linkUp(CommLink link)
    {
        CommLinkChangeEvent upEvent;

        synchronized (this)
        {
            if (link != commLink)
            {
                return;
            }
            if (event.controller >= link.controllerCount)
            {
                event = new CommLinkChangeEvent(event.local, event.ipAddress, 0);
            }
            upEvent = event;
        }
        notifyUpdateListeners();
        fireLinkUp(upEvent);
    }

    private void fireLinkUp(CommLinkChangeEvent linkEvent)
    {
        ArrayList listeners = copy(changeListeners);
        for (int i = 0; i < listeners.size(); i++)
        {
            ((CommLinkChangeListener) listeners.get(i)).linkUp(linkEvent);
        }
    }

    /** Sends a request to the nexus controller. */
    public void sendMessage(String command, String request, AbstractMessageHandler messageHandler)
    {
        sendMessage(event.controller, command, request, messageHandler);
    }

    /** Sends a request to a controller of the connected host; the reply goes to messageHandler on the link's thread. */
    public void sendMessage(int controller, String command, String request, AbstractMessageHandler messageHandler)
    {
        commLink.send(controller, command, request, messageHandler);
    }

    /** The connected host's controller count; 0 while no host answers. */
    public int getControllerCount()
    {
        CommLink link = commLink;
        return link.enabled ? link.controllerCount : 0;
    }

    /** Adds a Runnable run on the Swing thread on every link change. */
    public void addUpdateListener(Runnable listener)
    {
        synchronized (updateListeners)
        {
            updateListeners.add(listener);
        }
    }

    public void addChangeListener(CommLinkChangeListener listener)
    {
        synchronized (changeListeners)
        {
            changeListeners.add(listener);
        }
    }

    public void addDatabaseManager(DatabaseManager databaseManager)
    {
        this.databaseManager = databaseManager;
    }

    /** Clears every segment, group and task of the nexus controller (Debug menu). */
    public void issueNukeMetadataCmd()
    {
        sendMessage("Execute", "<si:Request><si:Type>NukeMetadata</si:Type></si:Request>", new AbstractMessageHandler()
        {
            public void handleMessage(Message message)
            {
                if (databaseManager != null)
                {
                    databaseManager.refresh();
                }
            }
        });
    }

    private void notifyUpdateListeners()
    {
        ArrayList listeners = copy(updateListeners);
        for (int i = 0; i < listeners.size(); i++)
        {
            SwingUtilities.invokeLater((Runnable) listeners.get(i));
        }
    }

    private static ArrayList copy(ArrayList list)
    {
        synchronized (list)
        {
            return new ArrayList(list);
        }
    }
}
