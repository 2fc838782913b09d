/*
 * Keeps five entity databases (controller, device, RAID group, task, event) in step with the host
 * by polling a MasterUpdateCounts request and passing each returned count to the matching
 * database. Startup loads them as a chain: initializationComplete receives the name of the stage
 * just finished and starts the next one. A comm-link listener moves the shared state field between
 * 0 (discarded), 1 (loading), 2 (suspended) and 3 (loaded), and suspends, discards, resumes or
 * reloads depending on that state and on whether the link event matches the cached one. Only one
 * count request is in flight at a time, and a poll asked for meanwhile is queued by a flag.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class DatabaseManager implements GlobalConstants
{
  /**
   * Set when a poll is asked for while one is in flight; the reply handler clears it and sends one
   * more poll, so any number of such requests collapse into a single follow-up.
   */
  private boolean pendingUpdateCountRequest;
  /**
   * True from sending a count request until its reply or error handler runs.
   */
  private boolean outstandingUpdateCountRequest;
  private Timer updateCountPollTimer;
  /**
   * Order matters: index i must match updateCountNames[i] in UpdateCountMessageHandler, or counts
   * from the reply reach the wrong database.
   */
  private AbstractDatabase[] databaseArray;
  public ControllerDatabase controllerDatabase;
  public DeviceDatabase deviceDatabase;
  public RaidGroupDatabase raidGroupDatabase;
  public TaskDatabase taskDatabase;
  public EventDatabase eventDatabase;
  public static boolean RemoteAccessWanted = false;
  public static boolean RemoteAccessAllowed = false;
  public StorageManagementUtility storageManagementUtility;
  public HostConnectionManager hostConnectionManager;
  public CommManager commManager;
  /**
   * 0 discarded, 1 loading, 2 suspended, 3 loaded; the poll timer sends requests only in state 3.
   */
  public int state;
  /**
   * Last link event seen, shared across instances; linkUp compares each new event against it to
   * choose between resuming and a full reload.
   */
  static CommLinkChangeEvent localEvent;
  public boolean snapshot;
  /**
   * Copied from the connected controller on each controller update and reset to 0 by nukeDatabase.
   */
  public int maximumRaidGroups;
  public int selectedController;

  public DatabaseManager(StorageManagementUtility managementUtility, HostConnectionManager connectionManager)
  {
    this.storageManagementUtility = managementUtility;
    this.hostConnectionManager = connectionManager;
    commManager = connectionManager.commManager;
    maximumRaidGroups = 0;

    controllerDatabase = new ControllerDatabase(this);
    deviceDatabase = new DeviceDatabase(this);
    raidGroupDatabase = new RaidGroupDatabase(this);
    taskDatabase = new TaskDatabase(this);
    eventDatabase = new EventDatabase(this);

    databaseArray = new AbstractDatabase[5];
    databaseArray[0] = controllerDatabase;
    databaseArray[1] = deviceDatabase;
    databaseArray[2] = raidGroupDatabase;
    databaseArray[3] = taskDatabase;
    databaseArray[4] = eventDatabase;

    localEvent = new CommLinkChangeEvent();

    // create a separate listener for comm link changes
    LinkChangeListener linkChangeListener = new LinkChangeListener();
    commManager.addChangeListener(linkChangeListener);

    // register for update notifications
    ControllerUpdateListener controllerUpdateListener = new ControllerUpdateListener();
    controllerDatabase.addUpdateListener(controllerUpdateListener);

    // Polls every 5000 ms; the Swing timer fires on the event dispatch thread.
    updateCountPollTimer = new Timer(5000,new TimerActionListener());

    // Runs last because it starts the timer and sends the first request, both of which need the
    // listeners and timer built above.
    startUpInitialization();
  }
  public int getControllerCount()
  {
    return commManager.getControllerCount();
  }
  public Nexus getNexus()
  {
    return hostConnectionManager.getNexus();
  }
  public int getNexusController()
  {
    return hostConnectionManager.getNexusController();
  }
  public String getNexusIpAddress()
  {
    return hostConnectionManager.getNexusIpAddress();
  }
  public ControllerDescriptor getSelectedController()
  {
    return controllerDatabase.getConnectedController(); 
  }
  private void getUpdateCounts(boolean firstTime)
  {
    String requestMessage = "<si:Request><si:Type>MasterUpdateCounts</si:Type></si:Request>";
    // one poll at a time: a later one is sent when the reply comes (the first one always goes)
    if (outstandingUpdateCountRequest && !firstTime)
    {
      pendingUpdateCountRequest = true;
      return;
    }
    outstandingUpdateCountRequest = true;
    // The handler carries firstTime so that its reply seeds the starting counts instead of
    // reporting changes.
    commManager.sendMessage("Get", requestMessage, new UpdateCountMessageHandler(firstTime));
  }
  /**
   * Chain order is UpdateCounts, controller, device, RAID group, task, event; after EventDatabase
   * the manager is marked loaded (3) and the utility is told. An unknown type string does nothing.
   * Synchronized so stage completions are handled one at a time.
   */
  synchronized public void initializationComplete(String type)
  {
    if (type.equals("UpdateCounts"))
      controllerDatabase.initialize();
    else if (type.equals("ControllerDatabase"))
      deviceDatabase.initialize();
    else if (type.equals("DeviceDatabase"))
      raidGroupDatabase.initialize();
    else if (type.equals("RaidGroupDatabase"))
      taskDatabase.initialize();
    else if (type.equals("TaskDatabase"))
      eventDatabase.initialize();
    else if (type.equals("EventDatabase"))
    {
      state = 3;
      storageManagementUtility.databaseInitialized();
      eventDatabase.UpdateApplicationEvents("Informational", "Database initialized..");
    }
  }
  public boolean isNexusLocal()
  {
    return hostConnectionManager.getNexusLocal();
  }

  /**
   * Resetting state to 0 lets a later linkUp with the same event load from scratch instead of
   * resuming empty databases.
   */
  public void nukeDatabase()
  {
    System.out.println("nukeDatabase() entered");

    updateCountPollTimer.stop();
    for(int i = 0; i < databaseArray.length; i++)
    {
      databaseArray[i].nuke();
    }
    maximumRaidGroups = 0;
    state = 0;
  }

  public void refresh()
  {
    getUpdateCounts(false);
  }

  /**
   * A poll goes out before the timer restarts so changes made while the link was down are picked
   * up at once.
   */
  private void resumeDatabase()
  {
    System.out.println("resumeDatabase() entered");
    getUpdateCounts(false);
    for(int i = 0; i < databaseArray.length; i++)
    {
      databaseArray[i].resume();
    }
    updateCountPollTimer.start();
    state = 3;
  }

  /**
   * With no controllers, remote access is flagged as wanted but not yet allowed. State 1 makes the
   * timer skip polls until the load chain sets state 3.
   */
  private void startUpInitialization()
  {
    // if there are no controllers then request remote access
    if (getControllerCount()==0)
    {
      RemoteAccessAllowed = false;
      RemoteAccessWanted = true;
    }
    state = 1;
    updateCountPollTimer.start();
    getUpdateCounts(true);
  }

  /**
   * State 2 keeps database contents, so linkUp with the same cached event resumes instead of
   * reloading.
   */
  private void suspendDatabase()
  {
    System.out.println("suspendDatabase() entered");
    updateCountPollTimer.stop();
    for(int i = 0; i < databaseArray.length; i++)
    {
      databaseArray[i].suspend();
    }
    state = 2;
  }

  private class LinkChangeListener extends CommLinkChangeListener
  {
    public LinkChangeListener()
    {
    }

    public void linkDown(CommLinkChangeEvent event)
    {
      System.out.println("LinkChangeListener(): linkDown() entered");
      // suspend a loaded database, discard one still starting up
    if (state == 3)
        suspendDatabase();
      else if (state == 1)
        nukeDatabase();
      // The event is cached in every state, so a later linkUp with the same event resumes rather
      // than reloads (a discarded database loads again).
      event.copyTo(localEvent);
    }
    public void linkUp(CommLinkChangeEvent event)
    {
      // if link goes up with a link change event different from any we've seen ...
      System.out.println("LinkChangeListener(): linkUp() entered");
      if ( !localEvent.same(event) )
      {
        // cache the event (prevents needless reprocessing when this event comes up again)
        event.copyTo(localEvent);
        // nuke the database (if it had one)
        nukeDatabase();
        // tell the host connection manager what it needs to know to handle this connection
        hostConnectionManager.setNexusToConnection(event.local, event.ipAddress, event.controller);
        // and begin loading the database from scratch
        startUpInitialization();
      }
      // else if suspended, resume database
      else if (state == 2)
      {
        resumeDatabase();
      }
      // else if discarded while loading, load again
      else if (state == 0)
        startUpInitialization();
    }
  }
  private class ControllerUpdateListener extends AbstractListener
  {
    public ControllerUpdateListener()
    {
    }
    public void processChange()
    {
      System.out.println("ControllerUpdateListener(): processChange() entered");
      ControllerDescriptor connectedController = controllerDatabase.getConnectedController();
      // Relies on getConnectedController returning a descriptor whenever the controller database
      // reports an update.
      maximumRaidGroups = connectedController.maxRaidGroups;
    }
  }
  private class TimerActionListener implements ActionListener
  {
    public TimerActionListener()
    {
    }
    public void actionPerformed(ActionEvent event)
    {
      // skip this poll cycle if no link
      if (state == 3)
      {
        getUpdateCounts(false);
      }
    }
  }
  private class UpdateCountMessageHandler extends AbstractMessageHandler
  {
    /**
     * One slot per name in updateCountNames; a name missing from the reply leaves its slot at 0.
     */
    long[] updateCounts;
    boolean firstTime;
    final String[] updateCountNames = {"Controller", "Device", "RaidGroup", "Task", "Event"};
    public UpdateCountMessageHandler(boolean firstTime)
    {
      this.firstTime = firstTime;
      updateCounts = new long[updateCountNames.length];
    }
    /**
     * Clears the in-flight flag so later polls can go out; a pending poll stays queued until a
     * later reply arrives.
     */
    public void handleError(Message message)
    {
      outstandingUpdateCountRequest = false;
    }
    public void handleMessage(Message message)
    {
      outstandingUpdateCountRequest = false;
      try
      {
        XmlData dataReader = new XmlData(message.response);

        if (dataReader.getNextElement())
        {
          if (dataReader.element.equals("Fault"))
          {
            new FaultDescriptor(dataReader.elementValue);
          }
          else if (dataReader.element.equals("MasterUpdateCounts"))
          {
            dataReader = new XmlData(dataReader.elementValue);
            while (dataReader.getNextElement())
            {
              for (int i = 0 ; i < updateCountNames.length ; i++)
              {
                // Names match case-insensitively and unknown elements are skipped. Example: a
                // child element Device with value 12 stores 12 in updateCounts[1], which later
                // reaches deviceDatabase.
                if (dataReader.element.equalsIgnoreCase(updateCountNames[i]))
                {
                  updateCounts[i] = Long.parseLong(dataReader.elementValue);
                  break;
                }
              }
            }
            if (firstTime)
            {
              // The first reply starts the load chain and then gives each database its starting
              // count; later replies let each database act on the new count.
              initializationComplete("UpdateCounts");
              for(int i = 0; i < databaseArray.length; i++)
              {
                databaseArray[i].setInitialUpdateCount(updateCounts[i]);
              }
            }
            else
            {
              for(int i = 0; i < databaseArray.length; i++)
              {
                databaseArray[i].processUpdateCount(updateCounts[i]);
              }
            }
          }
        }
        // Checked after fault or count handling, so a queued poll is sent even when the reply was
        // a fault.
        if (pendingUpdateCountRequest)
        {
          pendingUpdateCountRequest = false;
          getUpdateCounts(false);
        }
      }
      catch (Exception e)
      {
        // A non-numeric count lands here before any database is updated, and the queued poll is
        // not sent.
        ErrorLog.put(e, "DatabaseManager Exception\n" + "Message " + message.response);
      }
    }
  }
}
