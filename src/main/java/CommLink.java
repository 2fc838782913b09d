import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One TCP link to a host. A request goes out as one line "id TAB controller TAB command TAB xml" and the
 * host answers "id TAB xml". The link's reader thread runs the reply handlers. When the link breaks every
 * pending handler gets handleError, and a retry thread reconnects once a second until the host answers.
 */
public class CommLink
{
    public volatile boolean enabled;
    public volatile String upDownStatus;
    public int controllerCount;
    String ipAddress;
    int port;
    private CommManager commManager;
    private Socket socket;
    private Writer writer;
    private HashMap pendingMap;          // Integer id -> Pending
    private int nextId;
    private volatile boolean closed;
    private boolean retrying;

    private static final String CONTROLLER_COUNT_REQUEST = "<si:Request><si:Type>ControllerCount</si:Type></si:Request>";
    private static final int CONNECT_TIMEOUT = 2000;
    private static final int RETRY_INTERVAL = 1000;

    /** A request waiting for its reply. */
    private static class Pending
    {
        AbstractMessageHandler handler;
        int controller;

        Pending(AbstractMessageHandler handler, int controller)
        {
            this.handler = handler;
            this.controller = controller;
        }
    }

    CommLink(CommManager commManager, String ipAddress, int port)
    {
        this.commManager = commManager;
        this.ipAddress = ipAddress;
        this.port = port;
        pendingMap = new HashMap();
        nextId = 1;
        enabled = false;
        upDownStatus = "Disconnected";
    }

    /**
     * Opens the socket and asks the host for its controller count. True when the host answered; the
     * link is then enabled and its reader thread runs.
     */
    boolean connect()
    {
        Socket newSocket = new Socket();
        try
        {
            newSocket.connect(new InetSocketAddress(ipAddress, port), CONNECT_TIMEOUT);
            newSocket.setSoTimeout(5000);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(newSocket.getInputStream(), StandardCharsets.UTF_8));
            Writer newWriter = new OutputStreamWriter(newSocket.getOutputStream(), StandardCharsets.UTF_8);
            newWriter.write("0\t-1\tGet\t" + CONTROLLER_COUNT_REQUEST + "\n");
            newWriter.flush();
            String line = reader.readLine();
            int count = -1;
            XmlData xmlData = new XmlData(line == null ? "" : line.substring(line.indexOf('\t') + 1));
            if (xmlData.getNextElement() && xmlData.element.equals("ControllerCount"))
            {
                count = Integer.parseInt(xmlData.elementValue.trim());
            }
            if (count < 0)
            {
                throw new IOException("No controller count from " + ipAddress);
            }
            newSocket.setSoTimeout(0);
            synchronized (this)
            {
                if (closed)
                {
                    throw new IOException("Link closed");
                }
                socket = newSocket;
                writer = newWriter;
                controllerCount = count;
                enabled = true;
                upDownStatus = "Connected";
                // Cleared here, before the reader runs, so that a break right away starts a new retry.
                retrying = false;
            }
            Thread thread = new Thread(new Runnable()
            {
                public void run()
                {
                    read(newSocket, reader);
                }
            }, "CommLink reader " + ipAddress);
            thread.start();
            return true;
        }
        catch (Exception e)
        {
            try
            {
                newSocket.close();
            }
            catch (IOException ignored)
            {
            }
            return false;
        }
    }

    /** Sends a request; while the link is down the handler gets handleError at once. */
    void send(int controller, String command, String xml, AbstractMessageHandler handler)
    {
        int id;
        synchronized (this)
        {
            id = nextId++;
            if (enabled)
            {
                try
                {
                    pendingMap.put(Integer.valueOf(id), new Pending(handler, controller));
                    writer.write(id + "\t" + controller + "\t" + command + "\t" + xml.replace('\n', ' ').replace('\r', ' ') + "\n");
                    writer.flush();
                    return;
                }
                catch (IOException e)
                {
                    // The reader sees the broken socket and takes the link down.
                    pendingMap.remove(Integer.valueOf(id));
                }
            }
        }
        handler.handleError(faultMessage(id, controller));
    }

    /** Reads replies until the socket ends, then takes the link down. */
    private void read(Socket readSocket, BufferedReader reader)
    {
        String line;
        try
        {
            while ((line = reader.readLine()) != null)
            {
                int tab = line.indexOf('\t');
                Pending pending;
                int id;
                try
                {
                    id = Integer.parseInt(line.substring(0, tab).trim());
                }
                catch (RuntimeException e)
                {
                    ErrorLog.put(e, "CommLink: bad reply " + line);
                    continue;
                }
                synchronized (this)
                {
                    pending = (Pending) pendingMap.remove(Integer.valueOf(id));
                }
                if (pending == null)
                {
                    continue;
                }
                try
                {
                    pending.handler.handleMessage(new Message(pending.controller, line.substring(tab + 1)));
                }
                catch (RuntimeException e)
                {
                    ErrorLog.put(e, "CommLink: reply handler failed for " + line);
                }
            }
        }
        catch (IOException e)
        {
        }
        broken(readSocket);
    }

    /** The socket ended: fail the pending requests and, unless the link was closed, go down and retry. */
    private void broken(Socket brokenSocket)
    {
        synchronized (this)
        {
            if (socket != brokenSocket)
            {
                return;
            }
            socket = null;
            enabled = false;
            upDownStatus = "Disconnected";
        }
        failPending();
        if (!closed)
        {
            commManager.linkDown(this);
            startRetry();
        }
    }

    /** Reconnects once a second until the host answers, then reports the link up. */
    synchronized void startRetry()
    {
        if (retrying || closed)
        {
            return;
        }
        retrying = true;
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                while (!closed)
                {
                    try
                    {
                        Thread.sleep(RETRY_INTERVAL);
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                    if (!closed && connect())
                    {
                        commManager.linkUp(CommLink.this);
                        return;
                    }
                }
                synchronized (CommLink.this)
                {
                    retrying = false;
                }
            }
        }, "CommLink retry " + ipAddress);
        thread.start();
    }

    /** Ends the link for good: no retry; pending handlers get handleError on the calling thread. */
    void close()
    {
        Socket oldSocket;
        synchronized (this)
        {
            closed = true;
            enabled = false;
            upDownStatus = "Disconnected";
            oldSocket = socket;
            socket = null;
        }
        failPending();
        if (oldSocket != null)
        {
            try
            {
                oldSocket.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private void failPending()
    {
        ArrayList pendingIds;
        ArrayList pendingList;
        synchronized (this)
        {
            pendingIds = new ArrayList(pendingMap.keySet());
            pendingList = new ArrayList(pendingMap.values());
            pendingMap.clear();
        }
        for (int i = 0; i < pendingList.size(); i++)
        {
            Pending pending = (Pending) pendingList.get(i);
            try
            {
                pending.handler.handleError(faultMessage(((Integer) pendingIds.get(i)).intValue(), pending.controller));
            }
            catch (RuntimeException e)
            {
                ErrorLog.put(e, "CommLink: error handler failed");
            }
        }
    }

    private Message faultMessage(int id, int controller)
    {
        return new Message(controller, "<Fault><Reason>No connection to host " + ipAddress + "</Reason></Fault>");
    }
}
