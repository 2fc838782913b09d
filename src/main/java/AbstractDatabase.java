import java.util.ArrayList;

import javax.swing.SwingUtilities;

/**
 * Base of the five local databases. Each one loads its part of the controller state with a Get
 * of "<name>Info" and fetches it anew when DatabaseManager hands it a changed update count.
 * Replies arrive on the comm link's reader thread; update listeners are run on the Swing thread.
 */
public class AbstractDatabase
{
  protected DatabaseManager databaseManager;
  protected AbstractMessageHandler infoMessageHandler;
  protected boolean initializing;
  protected long updateCount;
  protected String name;
  /**
   * True for the Event database, whose count is the number of events not read yet rather than a
   * change counter.
   */
  protected boolean unreadCount;
  protected boolean suspended;
  // Get requests sent by getNew and not answered yet.
  protected int pendingRequests;
  private ArrayList listeners = new ArrayList();

  public AbstractDatabase(DatabaseManager databaseManager, String name)
  {
    this.databaseManager = databaseManager;
    this.name = name;
    unreadCount = name.equals("Event");
    infoMessageHandler = new InfoMessageHandler();
  }

  public void addUpdateListener(Runnable listener)
  {
    synchronized (listeners)
    {
      if (!listeners.contains(listener))
        listeners.add(listener);
    }
  }

  public void removeUpdateListener(Runnable listener)
  {
    synchronized (listeners)
    {
      listeners.remove(listener);
    }
  }

  /**
   * Hands every listener to the Swing thread. A listener removed before its turn comes is
   * skipped, so a closed dialog is not called back.
   */
  public void notifyListeners()
  {
    Object[] listenerArray;

    synchronized (listeners)
    {
      listenerArray = listeners.toArray();
    }
    for (int i = 0; i < listenerArray.length; i++)
    {
      final Runnable listener = (Runnable)listenerArray[i];

      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          boolean registered;

          synchronized (listeners)
          {
            registered = listeners.contains(listener);
          }
          if (registered)
            listener.run();
        }
      });
    }
  }

  /**
   * Starts a load. Subclasses call this first, then fetch their data with getNew().
   */
  public void initialize()
  {
    initializing = true;
    suspended = false;
    pendingRequests = 0;
  }

  /**
   * Forgets the loaded state. Subclasses clear their data after calling this.
   */
  public synchronized void nuke()
  {
    initializing = false;
    suspended = false;
    updateCount = 0;
    pendingRequests = 0;
  }

  /**
   * The link went down while loaded: the data is kept as it is.
   */
  public synchronized void suspend()
  {
    suspended = true;
  }

  /**
   * The link came back with the same connection. Changes made meanwhile are fetched at once,
   * because a restarted controller may report the same counts for other data. Events are left
   * to the update counts.
   */
  public synchronized void resume()
  {
    if (!suspended)
      return;
    suspended = false;
    if (!unreadCount && !initializing)
      getNew();
  }

  public synchronized void setInitialUpdateCount(long count)
  {
    updateCount = count;
  }

  /**
   * Fetches anew when the count changes. The Event count is the number of unread events, so the
   * Event database fetches whenever it is above 0 and no fetch is under way; EventDatabase then
   * reads updateCount events, one reply each.
   */
  public synchronized void processUpdateCount(long count)
  {
    if (initializing)
      return;
    if (unreadCount)
    {
      if (pendingRequests == 0)
      {
        updateCount = count;
        if (count > 0)
          getNew();
      }
    }
    else if (count != updateCount)
    {
      updateCount = count;
      getNew();
    }
  }

  /**
   * Asks the connected controller for this database's data; the reply goes to processNewData.
   */
  public synchronized void getNew()
  {
    String request = "<si:Request><si:Type>" + name + "Info</si:Type></si:Request>";

    pendingRequests++;
    databaseManager.commManager.sendMessage(databaseManager.getNexusController(), "Get", request, infoMessageHandler);
  }

  protected synchronized void processNewData(Message message)
  {
  }

  /**
   * Ends a load: listeners learn of the loaded data and DatabaseManager starts the next database.
   */
  public void initializationComplete()
  {
    initializing = false;
    notifyListeners();
    databaseManager.initializationComplete(name + "Database");
  }

  private class InfoMessageHandler extends AbstractMessageHandler
  {
    public void handleMessage(Message message)
    {
      try
      {
        processNewData(message);
      }
      finally
      {
        synchronized (AbstractDatabase.this)
        {
          if (pendingRequests > 0)
            pendingRequests--;
        }
      }
    }
  }
}
