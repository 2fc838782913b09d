import java.util.ArrayList;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

/**
 * Keeps the host connections: "Local" (this machine) first, then the Remote hosts the user added, which
 * are kept in Preferences node /Sam/System/Connections (key address, value alias). It opens the last
 * used host and controller at start and switches the comm link when another one is chosen.
 */
public class HostConnectionManager
{
    public CommManager commManager;
    private ArrayList hostConnectionList;
    private ArrayList updateListeners;
    private Nexus nexus;
    private Preferences systemPreferences;
    private Preferences connectionPreferences;

    public static final String LOCAL_ADDRESS = "127.0.0.1";

    public HostConnectionManager(StorageManagementUtility storageManagementUtility)
    {
        updateListeners = new ArrayList();
        systemPreferences = Preferences.userRoot().node("/Sam/System");
        connectionPreferences = Preferences.userRoot().node("/Sam/System/Connections");
        loadHostConnections();

        boolean local = systemPreferences.getBoolean("Connection Local", true);
        String ipAddress = local ? LOCAL_ADDRESS : systemPreferences.get("Connection Address", LOCAL_ADDRESS);
        int controller = systemPreferences.getInt("Connection Controller", 0);

        commManager = new CommManager();
        // The link opens before the DatabaseManager asks for the controller count. A Remote host that
        // does not answer gives way to Local, which retries until its host answers.
        if (!commManager.open(local, ipAddress, controller) && !local)
        {
            local = true;
            ipAddress = LOCAL_ADDRESS;
            controller = 0;
            commManager.open(local, ipAddress, controller);
        }
        CommLinkChangeEvent event = commManager.getLinkEvent();
        nexus = new Nexus(event.local, event.ipAddress, event.controller);
        updateControllerCount();

        // Once the link comes up the nexus host's controller count is known.
        commManager.addUpdateListener(new Runnable()
        {
            public void run()
            {
                updateControllerCount();
            }
        });
    }

    private void loadHostConnections()
    {
        hostConnectionList = new ArrayList();
        hostConnectionList.add(new HostConnectionDescriptor("Local", LOCAL_ADDRESS, ""));
        try
        {
            String[] addresses = connectionPreferences.keys();
            Arrays.sort(addresses);
            for (int i = 0; i < addresses.length; i++)
            {
                hostConnectionList.add(new HostConnectionDescriptor("Remote", addresses[i], connectionPreferences.get(addresses[i], "")));
            }
        }
        catch (BackingStoreException e)
        {
            ErrorLog.put(e, "HostConnectionManager: cannot read the host connections");
        }
    }

    private synchronized void updateControllerCount()
    {
        HostConnectionDescriptor descriptor = findHostConnection(nexus.local, nexus.ipAddress);
        if (descriptor != null && commManager.commLink.enabled)
        {
            descriptor.controllers = commManager.getControllerCount();
        }
    }

    private synchronized HostConnectionDescriptor findHostConnection(boolean local, String ipAddress)
    {
        for (int i = 0; i < hostConnectionList.size(); i++)
        {
            HostConnectionDescriptor descriptor = (HostConnectionDescriptor) hostConnectionList.get(i);
            if (descriptor.type.equals(local ? "Local" : "Remote") && descriptor.ipAddress.equals(ipAddress))
            {
                return descriptor;
            }
        }
        return null;
    }

    public CommManager getCommManager()
    {
        return commManager;
    }

    public synchronized Nexus getNexus()
    {
        return nexus;
    }

    public synchronized int getNexusController()
    {
        return nexus.controller;
    }

    public synchronized String getNexusIpAddress()
    {
        return nexus.ipAddress;
    }

    public synchronized boolean getNexusLocal()
    {
        return nexus.local;
    }

    /** Records the connection the databases now work on and remembers it for the next start. */
    public synchronized void setNexusToConnection(boolean local, String ipAddress, int controller)
    {
        nexus = new Nexus(local, ipAddress, controller);
        systemPreferences.putBoolean("Connection Local", local);
        systemPreferences.put("Connection Address", ipAddress);
        systemPreferences.putInt("Connection Controller", controller);
    }

    public synchronized int getHostConnectionCount()
    {
        return hostConnectionList.size();
    }

    public synchronized HostConnectionDescriptor getHostConnection(int index)
    {
        return (HostConnectionDescriptor) hostConnectionList.get(index);
    }

    /** A new list each call (the descriptors are shared), so a caller can compare two of them. */
    public synchronized ArrayList getHostConnectionList()
    {
        return new ArrayList(hostConnectionList);
    }

    /**
     * Adds a Remote host (or gives it the new alias when it is listed already) and keeps it in
     * Preferences. Returns its descriptor.
     */
    public HostConnectionDescriptor addHostConnection(String ipAddress, String alias)
    {
        HostConnectionDescriptor descriptor;

        synchronized (this)
        {
            descriptor = findHostConnection(false, ipAddress);
            if (descriptor != null && descriptor.alias.equals(alias))
            {
                return descriptor;
            }
            if (descriptor != null)
            {
                hostConnectionList.remove(descriptor);
            }
            descriptor = new HostConnectionDescriptor("Remote", ipAddress, alias);
            hostConnectionList.add(descriptor);
            connectionPreferences.put(ipAddress, alias);
        }
        notifyListeners();
        return descriptor;
    }

    /**
     * Switches the comm link to a host and controller. Returns 0 on success, with the host's controller
     * count in descriptor.controllers; the DatabaseManager, told through linkUp, has then made the new
     * connection the nexus and reloads. Any other value means the host did not answer (or lacks the
     * controller) and nothing changed.
     */
    public int openNewHostConnection(HostConnectionDescriptor descriptor, int controller)
    {
        int controllers = commManager.switchTo(descriptor.type.equals("Local"), descriptor.ipAddress, controller);

        if (controllers < 0)
        {
            return -1;
        }
        descriptor.controllers = controllers;
        return 0;
    }

    /** After a failed open: the link to the nexus was left as it was, so only make sure it is the nexus. */
    public void reconnectPreviousConnection()
    {
        Nexus previous = getNexus();
        if (!commManager.getLinkEvent().same(new CommLinkChangeEvent(previous.local, previous.ipAddress, previous.controller)))
        {
            commManager.switchTo(previous.local, previous.ipAddress, previous.controller);
        }
    }

    /** The listener runs on the Swing thread whenever the list of host connections changes. */
    public void addUpdateListener(AbstractListener listener)
    {
        synchronized (updateListeners)
        {
            updateListeners.add(listener);
        }
    }

    private void notifyListeners()
    {
        ArrayList listeners;
        synchronized (updateListeners)
        {
            listeners = new ArrayList(updateListeners);
        }
        for (int i = 0; i < listeners.size(); i++)
        {
            SwingUtilities.invokeLater((Runnable) listeners.get(i));
        }
    }
}
