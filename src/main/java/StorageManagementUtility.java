/*
 * Starts a Swing desktop tool for managing RAID groups, spares and devices. main() sets the look
 * and feel and builds the frame, whose constructor wires a HostConnectionManager, its CommManager
 * and a DatabaseManager together and loads option flags and file paths from user Preferences. The
 * first databaseInitialized() call builds the GUI on the event thread: a menu bar, a status bar,
 * and a split pane holding a RAID-group tree and a device panel. Later calls only refresh the
 * status bar. Listeners registered with the databases, the comm manager and the controller
 * database then re-run MenuBar.update(), which enables each menu action from the current database
 * state, or rewrite the link status label. The option flags decide which menus and items appear,
 * and updateMenuBar() reassembles the bar after they change.
 */
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.prefs.Preferences;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
*** The StorageManagementUtility application class
**/
public class StorageManagementUtility extends KFrame implements GlobalConstants {

   /**
    * Frames opened from this window, kept as raw objects. alreadyOpen casts each entry to JFrame,
    * so only JFrames may be stored here, and closeNotification removes entries by object identity.
    */
   ArrayList openWindows = new ArrayList();
   /**
    * Loaded from and saved to the "advancedRaidOption" preference; the legacySupportOption,
    * deleteMemberOption and resourceInfoOption flags below follow the same pattern under their own
    * names.
    */
   public boolean advancedRaidOption;
   CommLinkUpdateListener commLinkUpdateListener;
   CommManager commManager;
   /**
    * One static preferences node shared by the load and save methods; every key read in
    * loadConfigurationPreferences is written back under the same name in
    * saveConfigurationPreferences, so a renamed key must change in both places.
    */
   private static Preferences configPreferences = Preferences.userRoot().node("/Sam/System/Configuration");
   ControllerUpdateListener controllerUpdateListener;
   public int createdRaidGroupCount;
   DatabaseManager databaseManager;
   public boolean deleteMemberOption;
   DeviceChannelPanel deviceChannelPanel;
   /**
    * Static, so only the first databaseInitialized() run builds the GUI; it is read and cleared
    * only inside the runnable queued on the event thread.
    */
   static boolean firstTime = true;
   HostConnectionManager hostConnectionManager;
   public boolean legacySupportOption;
   JLabel link0Label;
   public boolean logFileGen;
   public String logFilePath;
   MenuBar menubar;
   public String popUpLevel;
   public String purgeFilePath;
   public boolean resourceInfoOption;
   /**
    * Holds the single instance created by main().
    */
   static StorageManagementUtility storageManagementUtility;
   JLabel subsystemStatusLabel;
   UpdateListener updateListener;
   /**
    * Depth of setWait() calls not yet matched by clearWait(); the wait cursor shows while it is
    * above zero. Both methods synchronize on this frame to update it.
    */
   int waitCount;

/**
*** Set up the connection and database managers and load the configuration
**/
   public StorageManagementUtility (String[] args) {

      // KFrame setup begins before any manager exists; completeFrameInit() is called only after
      // the GUI has been built in databaseInitialized().
      beginFrameInit (databaseManager, StorageManagementUtility.this, "SAM (SiI Array Manager)");

      // The CommManager is taken from the connection manager, the DatabaseManager is given both
      // this frame and the connection manager, and addDatabaseManager then links the comm side
      // back to the database, so these steps must run in this order.
      hostConnectionManager = new HostConnectionManager (StorageManagementUtility.this);
      commManager           = hostConnectionManager.getCommManager();
      databaseManager       = new DatabaseManager (StorageManagementUtility.this, hostConnectionManager);

commManager.addDatabaseManager (databaseManager);
      // The MenuBar reads deleteMemberOption, resourceInfoOption and legacySupportOption while
      // assembling its menus, so these flags must be loaded before the menu bar is built.
      loadConfigurationPreferences();

      waitCount = 0;
      // Window events must reach processWindowEvent so that WINDOW_CLOSING can end the process.
      enableEvents (AWTEvent.WINDOW_EVENT_MASK);

}

/**
*** Has window with title been opened?
***
*** @return    true = window of this title has been opened, otherwise false
**/
   final boolean alreadyOpen (String title) {

      JFrame frame;

      // Linear scan: the first frame whose title equals the argument exactly (case-sensitive) is
      // brought to the front and the scan stops, so a later frame with the same title is left
      // alone.
      for (int ii = 0; ii < openWindows.size(); ii++) {
         frame = (JFrame)openWindows.get (ii);
         if (frame.getTitle().equals (title)) {
            frame.toFront ();
            return true;
         }
      }

      return false;

}

/**
*** Build the status bar
**/
   private void buildStatusBar () {

      JPanel statusBar;

      statusBar = new JPanel();
      GridBagLayout gridbag = new GridBagLayout();
      statusBar.setLayout (gridbag);
      // The status bar takes the SOUTH region; the split pane added in databaseInitialized takes
      // CENTER.
      getContentPane().add (statusBar, BorderLayout.SOUTH);

      // Needs the controller database to be ready; updateStatusBar later rewrites this label from
      // the same source.
      ControllerDescriptor ctlrdesc = databaseManager.controllerDatabase.getConnectedController();
      subsystemStatusLabel = new JLabel (" Controller: " + ctlrdesc.chipType);
      Utility.setLabelAtrributes (subsystemStatusLabel, 10, 0, 1, 2, gridbag);
      statusBar.add (subsystemStatusLabel);

      // This initial text is replaced as soon as databaseInitialized runs CommLinkUpdateListener,
      // which copies the comm link's up/down status.
      link0Label = new JLabel (" Link Status: Connected");
      Utility.setLabelAtrributes (link0Label, 4, 1, 0, 0, gridbag);
      statusBar.add (link0Label);

}

/**
*** Called once the database is ready; builds the GUI the first time,
*** afterwards only refreshes the status bar
**/
   public void databaseInitialized () {

      // Build GUI from within event dispatcher thread
      SwingUtilities.invokeLater (
         new Runnable() {
            public void run() {
               JScrollPane modulePane;
               JScrollPane treePane;
               JSplitPane splitPane;
               Dimension dim;

               // if already initialized, update and return
               if (!firstTime) {
                  updateStatusBar ();
                  return;
               }

               // otherwise, build the GUI and update boolean
               menubar = new MenuBar (StorageManagementUtility.this);
               setJMenuBar (menubar);

               // buildStatusBar must run before updateStatusBar or CommLinkUpdateListener, which
               // write to the labels it creates.
               buildStatusBar();

               deviceChannelPanel = new DeviceChannelPanel (StorageManagementUtility.this, databaseManager);

               modulePane = new JScrollPane (deviceChannelPanel);
               // Horizontal scrolling is off and the preferred width is forced to the device
               // panel's own preferred width, so the right pane fits the panel and scrolls only
               // vertically, in the panel's unit increment.
               modulePane.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
               modulePane.getVerticalScrollBar().setUnitIncrement (deviceChannelPanel.getVerticalScrollUnitIncrement());
               dim = modulePane.getPreferredSize();
               dim.width = deviceChannelPanel.getPreferredWidth();
               modulePane.setPreferredSize (dim);

               RaidGroupTreePane raidPanel = new RaidGroupTreePane (StorageManagementUtility.this, databaseManager);

               treePane = new JScrollPane (raidPanel);

// The tree pane also scrolls only vertically.
treePane.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

               splitPane = new JSplitPane (JSplitPane.HORIZONTAL_SPLIT, treePane, modulePane);
               // On resize, extra width is split evenly between the tree and the device pane.
               splitPane.setResizeWeight (0.50);
               dim = splitPane.getPreferredSize();
               // Fixed height of 360, and a width of both panels' preferred widths plus 20; for
               // example, a 400-wide device panel and a 300-wide tree give 720.
               dim.height = 360;
               dim.width  = deviceChannelPanel.getPreferredWidth() + raidPanel.getPreferredSize().width + 20;
               splitPane.setPreferredSize (dim);
               getContentPane().add (splitPane, BorderLayout.CENTER);

               // pack() sizes the frame from these preferred sizes; it must come before the
               // divider is placed, because getBounds() is read next.
               pack();
               // Places the divider so that the right side gets the device panel's preferred
               // width; for example, a frame 740 wide with a 400-wide panel puts it at 340.
               splitPane.setDividerLocation (getBounds().width - deviceChannelPanel.getPreferredSize().width);

               completeFrameInit();

               // Listeners are added only after the GUI exists, because each of them writes to a
               // label or to the menu bar.
               updateListener = new UpdateListener();
               databaseManager.raidGroupDatabase.addUpdateListener (updateListener);
               databaseManager.deviceDatabase.addUpdateListener (updateListener);
               databaseManager.eventDatabase.addUpdateListener (updateListener);

               commLinkUpdateListener = new CommLinkUpdateListener();
               commManager.addUpdateListener (commLinkUpdateListener);
               // Runs once directly so that the link label shows the current state without waiting
               // for the first notification.
               commLinkUpdateListener.run();

               controllerUpdateListener = new ControllerUpdateListener();
               databaseManager.controllerDatabase.addUpdateListener (controllerUpdateListener);
               // The same direct run sets the initial enabled state of the menu items.
               controllerUpdateListener.run();

               // Set last, so that any later call takes the status-bar-only path above.
               firstTime = false;
            }
         }
      );

}

/**
*** File | Exit Action performed
*** 
**/
   public void fileExit_actionPerformed (ActionEvent e) {

      // Ends the JVM with status 0 and does not call saveConfigurationPreferences; settings
      // persist only through the save methods.
      System.exit (0);

}

/**
*** Load the configuration parameters from persistent store, using defaults where unset
**/
   public void loadConfigurationPreferences () {

      // Each read gives a default for an absent key. For the two paths and popUpLevel, an empty
      // stored string is also treated as unset.
      logFileGen    = configPreferences.getBoolean ("logfilegen", false);
      logFilePath   = configPreferences.get ("logfilepath", "");
      if (logFilePath.equals ("")) {
         // With no stored path, the log goes to userDirectory, then separatorChar, then
         // eventlog.evl. The purge file below uses the same directory with eventlog.bak.
         logFilePath = GlobalConstants.userDirectory + GlobalConstants.separatorChar + "eventlog.evl";
      }
      purgeFilePath = configPreferences.get ("purgefilepath", "");
      if (purgeFilePath.equals ("")) {
         purgeFilePath = GlobalConstants.userDirectory + GlobalConstants.separatorChar + "eventlog.bak";
      }
      System.out.println ("loadConfigurationPreferences(): logFileGen    = '" + logFileGen + "'");
      System.out.println ("loadConfigurationPreferences(): logFilePath   = '" + logFilePath + "'");
      System.out.println ("loadConfigurationPreferences(): purgeFilePath = '" + purgeFilePath + "'");

      popUpLevel = configPreferences.get ("popUpLevel", "");
      if (popUpLevel.equals ("")) {
         // An unset or empty pop-up level falls back to "Error".
         popUpLevel = "Error";
      }

      legacySupportOption   = configPreferences.getBoolean ("legacySupportOption", false);
      deleteMemberOption    = configPreferences.getBoolean ("deleteMemberOption", false);
      resourceInfoOption    = configPreferences.getBoolean ("resourceInfoOption", false);
      advancedRaidOption    = configPreferences.getBoolean ("advancedRaidOption", false);

}

/**
*** Main entrypoint for the StorageManagementUtility application
*** 
**/
   public static void main (String[] args) {

      try {
         // If any step of the look-and-feel setup throws, the message goes to stderr and the
         // application still starts with whatever look and feel is in effect.
         UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName());
         // The scroll track colour and font swap apply only when the system look and feel is the
         // Windows one.
         if (UIManager.getSystemLookAndFeelClassName().equals ("com.sun.java.swing.plaf.windows.WindowsLookAndFeel")) {
            UIManager.put ("ScrollBar.track", new Color(230, 230, 230));
            UIDefaults defaults = UIManager.getDefaults();
            Font newFont = new Font ("Dialog", Font.PLAIN, 12);
            // Walks every UI default. Any key ending in "font" whose value prints as the plain
            // 11-point MS Sans Serif font gets a plain 12-point Dialog font instead, wrapped in
            // FontUIResource so Swing treats it as a look-and-feel default.
            Enumeration enumerator = defaults.keys();
            while (enumerator.hasMoreElements()) {
               Object key = enumerator.nextElement();
               Object value = defaults.get (key);
               String keyStr = key.toString();
               if (keyStr.endsWith ("font") && value.toString().endsWith ("[family=sansserif,name=MS Sans Serif,style=plain,size=11]")) {
                  UIManager.put (keyStr, new FontUIResource (newFont));
               }
            }
         }
      } catch (Exception e) {
         System.err.println ("Error: unable to load application look and feel \nDetails: " + e);
      }

      // The instance is kept in the static field; the GUI itself is built later, in
      // databaseInitialized().
      storageManagementUtility = new StorageManagementUtility (args);

}

/**
*** Has window with title been previously opened?
***
*** @return    true = window of this title has been opened, otherwise false
**/
   private boolean previouslyOpen (String title) {

      Preferences preferences;

      // Each title has its own node under /Sam/; a missing node or key reads as false.
      preferences = Preferences.userRoot().node ("/Sam/" + title);
      return preferences.getBoolean ("Frame Open", false);

}

/**
*** Process window event generated for this window
*** 
**/
   protected void processWindowEvent (WindowEvent e) {

      // The superclass call comes first so that normal frame handling and registered
      // WindowListeners still run.
      super.processWindowEvent (e);

      if (e.getID() == WindowEvent.WINDOW_CLOSING) {
         // Closing the main window exits the whole application; null is passed because the exit
         // handler does not read its event.
         fileExit_actionPerformed (null);
      }

}

/**
*** Save the configuration parameters to persistent store 
*** 
**/
   public void saveConfigurationPreferences () {

      // Writes back every key that loadConfigurationPreferences reads, under the same names.
      // Preferences.put rejects null, so the three strings must be non-null; values set by
      // loadConfigurationPreferences always are.
      System.out.println ("saveConfigurationPreferences(): logFileGen    = '" + logFileGen + "'");
      System.out.println ("saveConfigurationPreferences(): logFilePath   = '" + logFilePath + "'");
      System.out.println ("saveConfigurationPreferences(): purgeFilePath = '" + purgeFilePath + "'");
      System.out.println ("saveConfigurationPreferences(): popUpLevel    = '" + popUpLevel + "'");
      configPreferences.putBoolean ("logfilegen", logFileGen);
      configPreferences.put ("logfilepath", logFilePath);
      configPreferences.put ("purgefilepath", purgeFilePath);
      configPreferences.put ("popUpLevel", popUpLevel);

      configPreferences.putBoolean ("legacySupportOption", legacySupportOption);
      configPreferences.putBoolean ("deleteMemberOption", deleteMemberOption);
      configPreferences.putBoolean ("resourceInfoOption", resourceInfoOption);
      configPreferences.putBoolean ("advancedRaidOption", advancedRaidOption);

}

/**
*** Set and persist the event log file path
**/
   public void saveLogFilePathConfiguration (String logFilePathSaved) {

      // Stores only this one key; the other settings stay as they were last saved.
      logFilePath = logFilePathSaved;
      configPreferences.put ("logfilepath", logFilePath);

}

/**
*** Set and persist the purge file path
**/
   public void savePurgeFilePathConfiguration (String purgeFilePathSaved) {

      // Same pattern as saveLogFilePathConfiguration, for the purge file key only.
      purgeFilePath = purgeFilePathSaved;
      configPreferences.put ("purgefilepath", purgeFilePath);

}

/**
*** Show the wait cursor; calls nest and are undone by clearWait()
**/
   public synchronized void setWait () {

      // Post-increment: only the step from 0 to 1 changes the cursor. So setWait, setWait,
      // clearWait leaves the wait cursor showing, and a second clearWait restores the default.
      if (waitCount++ == 0) {
         setCursor (new Cursor (Cursor.WAIT_CURSOR));
      }

}

   /**
    * Refreshes the controller label on later databaseInitialized() calls. It relies on
    * buildStatusBar having created subsystemStatusLabel, and it reads the same controller
    * descriptor that buildStatusBar used.
    */
   private void updateStatusBar () {

      ControllerDescriptor ctlrdesc = databaseManager.controllerDatabase.getConnectedController();
      subsystemStatusLabel.setText (" Controller: " + ctlrdesc.chipType);

}

/**
*** Restore the default cursor once every setWait() has been cleared
**/
   public synchronized void clearWait () {

      // Pre-decrement: the default cursor returns only when the count reaches exactly 0, that is,
      // when the outermost setWait has been matched.
      if (--waitCount == 0) {
         setCursor (new Cursor (Cursor.DEFAULT_CURSOR));
      }

}

/**
*** Close notification from window specified by closingObject
***
*** @param    closingObject the window that has been closed
**/
   public synchronized void closeNotification (Object closingObject) {

      // Removes only the first entry that is the same object (==, not equals); an object not in
      // the list leaves it unchanged. Locks this frame, like setWait and clearWait.
      for (int ii = 0; ii < openWindows.size(); ii++) {
         if (closingObject == openWindows.get (ii)) {
            openWindows.remove (ii);
            break;
         }
      }

}

   /**
    * Registered with the CommManager; each run copies the comm link's upDownStatus into the status
    * bar.
    */
   private class CommLinkUpdateListener implements Runnable {

      public void run() {

         link0Label.setText (" Link Status: " + commManager.commLink.upDownStatus); 

      }

   } // end of inner class CommLinkUpdateListener

   /**
    * Registered with the controller database; a controller change re-evaluates which menu items
    * are enabled.
    */
   private class ControllerUpdateListener implements Runnable {

      public void run() {

         menubar.update();

      }

   } // end of inner class ControllerUpdateListener

/**
*** The StorageManagementUtility pull-down menubar
*** 
**/
   static class MenuBar extends JMenuBar {

      /**
       * Owning frame; its option flags decide which items are added, and its managers are used by
       * the actions and by update().
       */
      final StorageManagementUtility utility;

      // File //
      JMenu fileMenu;

      // Device //
      JMenu deviceMenu;
      JMenuItem deviceSummaryMenuItem;
      JMenuItem createSpareMenuItem;
      JMenuItem deleteSpareMenuItem;
      JMenuItem deleteMemberMenuItem;
      JMenuItem deleteOrphanMenuItem;

      // RAID Group //
      JMenu raidGroupMenu;
      JMenuItem createRaidGroupMenuItem;
      JMenuItem deleteRaidGroupMenuItem;
      JMenuItem raidGroupParametersMenuItem;
      JMenuItem raidGroupSummaryMenuItem;
      JMenuItem rebuildRaidGroupMenuItem;
      JMenuItem reconfigureRaidSetMenuItem;
      JMenuItem checkRaidSetMenuItem;

      // Window //
      JMenu windowMenu;
     JMenuItem taskManagerMenuItem;
      JMenuItem eventLogMenuItem;
      JMenuItem resourceInfoMenuItem;
      JMenuItem performanceMenuItem;
      JMenuItem processInfoMenuItem;

      // Legacy Support //
      JMenu legacyMenu;
      JMenuItem createLegacyRaidGroupMenuItem;
      JMenuItem rebuildLegacyRaidGroupMenuItem;
      JMenuItem deleteLegacyRaidGroupMenuItem;
      JMenuItem convertLegacyRaidGroupMenuItem;
      JMenuItem createLegacySpareMenuItem;
      JMenuItem deleteLegacySpareMenuItem;
      JMenuItem convertLegacySpareMenuItem;

      // System //
      JMenu systemMenu;
      JMenuItem firmwareMenuItem;
      JMenuItem shutdownMenuItem;

      // Debug //
      JMenu debugMenu;
      JMenuItem breakpointMenuItem;
      JMenuItem nukeMetadataMenuItem;

      // Help //
      JMenu helpMenu;

      public MenuBar (StorageManagementUtility utility) {

         this.utility = utility;

         // These are in order of menu assembly
         fileMenu     = buildFileMenu();
         deviceMenu   = buildDeviceMenu();
         raidGroupMenu = buildRaidGroupMenu();
         windowMenu   = buildWindowMenu();
         legacyMenu   = buildLegacySupportMenu();
         debugMenu    = buildDebugMenu();
         // buildHelpMenu fills a local variable that hides this field, so this assignment is what
         // stores the Help menu.
         helpMenu     = buildHelpMenu();

         createMenuBar();
         // Runs after the menus are assembled, so the enabled states match the database from the
         // first display.
         update();

      }

      public JMenu buildDebugMenu () {

         debugMenu = new JMenu ("Debug");
         debugMenu.setMnemonic ('G');

         nukeMetadataMenuItem = new JMenuItem ("Nuke Metadata", 'N');

         debugMenu.add (nukeMetadataMenuItem);

         nukeMetadataMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
// Sends the command straight through the CommManager; this handler shows no confirmation step.
utility.commManager.issueNukeMetadataCmd();
               }
            }
         );

         return debugMenu;

      }

      public JMenu buildDeviceMenu () {

         deviceMenu = new JMenu ("Device");
         deviceMenu.setMnemonic ('D');

         createSpareMenuItem = new JMenuItem ("Create Spare", 'C');
         deleteSpareMenuItem = new JMenuItem ("Delete Spare", 'D');
         deleteMemberMenuItem = new JMenuItem ("Delete Member", 'M');
         deleteOrphanMenuItem = new JMenuItem ("Delete Orphan", 'O');
         deviceSummaryMenuItem = new JMenuItem ("Device Summary", 'V');

         createSpareMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  // Each click constructs a new dialog box on the shared DatabaseManager.
                  new CreateSpareBox (utility.databaseManager, "Create Spare");
               }
            }
         );

         deleteSpareMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  // The third argument is "New" here and in the RAID Group menu, and "Old" in the
                  // Legacy Support actions that reuse the same box classes.
                  new DeleteSpareBox (utility.databaseManager, "Delete Spare", "New");
               }
            }
         );

         deleteMemberMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new DeleteMemberBox (utility.databaseManager, "Delete Member");
               }
            }
         );

         deleteOrphanMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new DeleteOrphanBox (utility.databaseManager, "Delete Orphan", "New");
               }
            }
         );

         deviceSummaryMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new DeviceSummaryBox (utility.databaseManager, "Device Summary");
               }
            }
         );

         // This layout must match rebuildDeviceMenu. Delete Member is added only when
         // deleteMemberOption is set, but the item and its listener always exist, so update() and
         // a later rebuild can use them.
         deviceMenu.add (createSpareMenuItem);
         deviceMenu.add (deleteSpareMenuItem);
         if (utility.deleteMemberOption) {
            deviceMenu.add (deleteMemberMenuItem);
         }
         deviceMenu.addSeparator();
         deviceMenu.add (deleteOrphanMenuItem);
         deviceMenu.addSeparator();
         deviceMenu.add (deviceSummaryMenuItem);

         return deviceMenu;

      }

      public JMenu buildFileMenu () {

         fileMenu = new JMenu ("File");
         fileMenu.setMnemonic ('F');

         // These items are locals, so update() never changes their enabled state.
         JMenuItem connectionMenuItem = new JMenuItem ("Connections...", 'C');
         JMenuItem configurationMenuItem = new JMenuItem ("Configuration...", 'K');
         JMenuItem exitMenuItem = new JMenuItem ("Exit", 'X');

         fileMenu.add (connectionMenuItem);
         fileMenu.add (configurationMenuItem);

         fileMenu.addSeparator();
         fileMenu.add (exitMenuItem);

         connectionMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new LoginDialog();
               }
            }
         );

         configurationMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new ConfigurationDialog (utility);
               }
            }
         );

         exitMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  // Routes Exit through the same handler as closing the window.
                  utility.fileExit_actionPerformed (e);
               }
            }
         );

         return fileMenu;

      }

      public JMenu buildHelpMenu () {

         JMenu helpMenu;
         JMenuItem AboutMenuItem;
         JMenuItem helpTopicsMenuItem;

         helpMenu = new JMenu ("Help");
         helpMenu.setMnemonic ('H');

         helpTopicsMenuItem = new JMenuItem ("Help Topics", 'T');
         breakpointMenuItem = new JMenuItem ("Breakpoint", 'B');
         AboutMenuItem = new JMenuItem ("About", 'A');

         // Help Topics is created disabled, and this class never enables it.
         helpTopicsMenuItem.setEnabled (false);

         helpMenu.add (helpTopicsMenuItem);
         helpMenu.addSeparator();
         helpMenu.add (AboutMenuItem);

         AboutMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new AboutBox (utility.databaseManager);
               }
            }
         );

         return helpMenu;

      }

      public JMenu buildLegacySupportMenu () {

         // Built whether or not legacySupportOption is set; createMenuBar decides whether it is
         // shown, and update() sets its items either way.
         legacyMenu = new JMenu ("Legacy Support");
         legacyMenu.setMnemonic ('W');

         createLegacyRaidGroupMenuItem = new JMenuItem ("Create Legacy RAID Group", 'R');
         rebuildLegacyRaidGroupMenuItem = new JMenuItem ("Rebuild Legacy RAID Group", 'G');
         deleteLegacyRaidGroupMenuItem = new JMenuItem ("Delete Legacy RAID Group", 'E');
         convertLegacyRaidGroupMenuItem = new JMenuItem ("Convert Legacy RAID Group", 'C');
         createLegacySpareMenuItem = new JMenuItem ("Create Legacy Spare", 'A');
         deleteLegacySpareMenuItem = new JMenuItem ("Delete Legacy Spare", 'D');
         convertLegacySpareMenuItem = new JMenuItem ("Convert Legacy Spare", 'O');

         legacyMenu.add (createLegacyRaidGroupMenuItem);
         legacyMenu.add (rebuildLegacyRaidGroupMenuItem);
         legacyMenu.add (deleteLegacyRaidGroupMenuItem);
         legacyMenu.add (convertLegacyRaidGroupMenuItem);
         legacyMenu.addSeparator();
         legacyMenu.add (createLegacySpareMenuItem);
         legacyMenu.add (deleteLegacySpareMenuItem);
         legacyMenu.add (convertLegacySpareMenuItem);

         createLegacyRaidGroupMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new CreateLegacyRaidGroupBox (utility.databaseManager, "Create Legacy RAID Group");
               }
            }
         );

         rebuildLegacyRaidGroupMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  // Legacy actions pass "Old" to the same box classes that the non-legacy menus
                  // call with "New".
                  new RebuildRaidGroupBox (utility.databaseManager, "Rebuild Legacy RAID Group", "Old");
               }
            }
         );

         deleteLegacyRaidGroupMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new DeleteRaidGroupBox (utility.databaseManager, "Delete Legacy RAID Group", "Old");
               }
            }
         );

         convertLegacyRaidGroupMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new ConvertLegacyRaidGroupBox (utility.databaseManager, "Convert Legacy RAID Group");
               }
            }
         );

         createLegacySpareMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new CreateLegacySpareBox (utility.databaseManager, "Create Legacy Spare");
               }
            }
         );

         deleteLegacySpareMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new DeleteSpareBox (utility.databaseManager, "Delete Legacy Spare", "Old");
               }
            }
         );

         convertLegacySpareMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new ConvertLegacySpareBox (utility.databaseManager, "Convert Legacy Spare");
               }
            }
         );

         return legacyMenu;

      }

      public JMenu buildRaidGroupMenu () {

         raidGroupMenu = new JMenu ("RAID Group");
         raidGroupMenu.setMnemonic ('R');

         raidGroupParametersMenuItem = new JMenuItem ("RAID Group Parameters", 'P');
         createRaidGroupMenuItem = new JMenuItem ("Create RAID Group", 'C');
         reconfigureRaidSetMenuItem = new JMenuItem ("Reconfigure RAID Group", 'G');
         rebuildRaidGroupMenuItem = new JMenuItem ("Rebuild RAID Group", 'R');
         checkRaidSetMenuItem = new JMenuItem ("Check RAID Group", 'H');
         deleteRaidGroupMenuItem = new JMenuItem ("Delete RAID Group", 'D');
         raidGroupSummaryMenuItem = new JMenuItem ("RAID Group Summary", 'S');

         createRaidGroupMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new CreateRaidGroupBox (utility.databaseManager, "Create RAID Group");
               }
            }
         );

         rebuildRaidGroupMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new RebuildRaidGroupBox (utility.databaseManager, "Rebuild RAID Group", "New");
               }
            }
         );

         deleteRaidGroupMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new DeleteRaidGroupBox (utility.databaseManager, "Delete RAID Group", "New");
               }
            }
         );

         raidGroupSummaryMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new RaidGroupSummaryBox (utility.databaseManager, "RAID Group Summary");
               }
            }
         );

         // Menu order: create, rebuild and delete, then the summary after a separator.
         raidGroupMenu.add (createRaidGroupMenuItem);
         raidGroupMenu.add (rebuildRaidGroupMenuItem);
         raidGroupMenu.add (deleteRaidGroupMenuItem);
         raidGroupMenu.addSeparator();
         raidGroupMenu.add (raidGroupSummaryMenuItem);

         return raidGroupMenu;

      }

      /**
       * Builds a System menu of five items; no action listeners are attached to them in this
       * method.
       */
      public JMenu buildSystemMenu () {

         systemMenu = new JMenu ("System");
         systemMenu.setMnemonic ('S');

         JMenuItem parametersMenuItem = new JMenuItem ("System Parameters", 'P');
         JMenuItem deviceParametersMenuItem = new JMenuItem ("Device Parameters", 'D');
         JMenuItem flashMenuItem = new JMenuItem ("Flash Images", 'F');
         firmwareMenuItem = new JMenuItem ("Update Firmware", 'U');
         shutdownMenuItem = new JMenuItem ("Shutdown System", 'S');

         systemMenu.add (parametersMenuItem);
         systemMenu.add (deviceParametersMenuItem);
         systemMenu.add (flashMenuItem);
         systemMenu.add (firmwareMenuItem);
         systemMenu.add (shutdownMenuItem);

         return systemMenu;

      }

      public JMenu buildWindowMenu () {

         windowMenu = new JMenu ("Window");
         windowMenu.setMnemonic ('W');

         taskManagerMenuItem = new JMenuItem ("Task Manager", 'T');
         eventLogMenuItem = new JMenuItem ("Event Log", 'E');
         performanceMenuItem = new JMenuItem ("I/O Statistics", 'I');
         resourceInfoMenuItem = new JMenuItem ("Resources", 'R');
         processInfoMenuItem = new JMenuItem ("Processes", 'P');

         windowMenu.add (taskManagerMenuItem);
         windowMenu.add (eventLogMenuItem);
         // Resources appears only when resourceInfoOption is set; its listener is attached either
         // way, so rebuildWindowMenu can add the item later.
         if (utility.resourceInfoOption) {
            windowMenu.add (resourceInfoMenuItem);
         }

         taskManagerMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new TaskManagerDialog (utility, utility.databaseManager);
               }
            }
         );

         eventLogMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new EventLogDialog (utility, utility.databaseManager);
               }
            }
         );

         resourceInfoMenuItem.addActionListener (
            new ActionListener() {
               public void actionPerformed (ActionEvent e) {
                  new ResourceInfoDialog (utility, utility.databaseManager);
               }
            }
         );

         return windowMenu;

      }

      /**
       * Sets the left-to-right order of the bar; Legacy Support appears only when
       * legacySupportOption is set.
       */
      private void createMenuBar () {

         // Adding in order they should appear in the menu bar

         add (fileMenu);
         add (deviceMenu);
         add (raidGroupMenu);
         add (windowMenu);
         if (utility.legacySupportOption) {
            add (legacyMenu);
         }
         add (helpMenu);

      }

      /**
       * Clears the Device menu and re-adds the same item objects using the current
       * deleteMemberOption, keeping the layout of buildDeviceMenu; listeners are kept because the
       * items are reused.
       */
      private void rebuildDeviceMenu () {

         deviceMenu.removeAll();

         deviceMenu.add (createSpareMenuItem);
         deviceMenu.add (deleteSpareMenuItem);
         if (utility.deleteMemberOption) {
            deviceMenu.add (deleteMemberMenuItem);
         }
         deviceMenu.addSeparator();
         deviceMenu.add (deleteOrphanMenuItem);
         deviceMenu.addSeparator();
         deviceMenu.add (deviceSummaryMenuItem);

      }

      /**
       * Same approach as rebuildDeviceMenu for the Window menu, driven by resourceInfoOption.
       */
      private void rebuildWindowMenu () {

         windowMenu.removeAll();

         windowMenu.add (taskManagerMenuItem);
         windowMenu.add (eventLogMenuItem);
         if (utility.resourceInfoOption) {
            windowMenu.add (resourceInfoMenuItem);
         }

      }

/**
*** Enable or disable menu items according to the current database state
**/
      public void update () {

         // While the comm link is disabled, nothing changes and every item keeps its previous
         // enabled state.
         if (!utility.commManager.commLink.enabled) return;

         // Blindly disable items that have conditions for enabling
         reconfigureRaidSetMenuItem.setEnabled (false);
         checkRaidSetMenuItem.setEnabled (false);
         deleteRaidGroupMenuItem.setEnabled (false);

         deleteMemberMenuItem.setEnabled (false);
         if (utility.databaseManager.raidGroupDatabase.newRaidGroupExists()) {
            // This enabling of Rebuild does not last; the block below resets Rebuild to false and
            // re-enables it only for a reduced new group when a segment is available.
            rebuildRaidGroupMenuItem.setEnabled (true);
            deleteRaidGroupMenuItem.setEnabled (true);
            String[] raidGroupStatuses = {"Online"};
            // Delete Member is enabled only if at least one "New" RAID group with status Online is
            // returned.
            if (utility.databaseManager.raidGroupDatabase.getRaidGroupList (raidGroupStatuses, true, "New").size() > 0) {
               deleteMemberMenuItem.setEnabled (true);
            }
         }

         // Check device menu items and other dependences
         deleteOrphanMenuItem.setEnabled (false);
         if (utility.databaseManager.deviceDatabase.orphanedSegmentExists()) {
            deleteOrphanMenuItem.setEnabled (true);
         }

         // Check raid group menu items and other dependences
         rebuildRaidGroupMenuItem.setEnabled (false);
         if (utility.databaseManager.raidGroupDatabase.newReducedRaidGroupExists()) {
            if (utility.databaseManager.deviceDatabase.availableSegmentExists()) {
               rebuildRaidGroupMenuItem.setEnabled (true);
            }
         }

         // Check spare menu items and other dependences
         createRaidGroupMenuItem.setEnabled (false);
         createSpareMenuItem.setEnabled (false);
         if (utility.databaseManager.deviceDatabase.availableSegmentExists()) {
            // A spare can be created while the number of new spares is below maximumRaidGroups:
            // with a maximum of 4, three spares leave the item enabled and four disable it.
            if (utility.databaseManager.deviceDatabase.getNumberOfNewSpares() < utility.databaseManager.maximumRaidGroups) {
               createSpareMenuItem.setEnabled (true);
            }
            // A return of -1 from getNextAvailableRaidGroup disables Create RAID Group; any other
            // value enables it.
            if (utility.databaseManager.raidGroupDatabase.getNextAvailableRaidGroup() != -1) {
               createRaidGroupMenuItem.setEnabled (true);
            }
         }

         deleteSpareMenuItem.setEnabled (false);
         if (utility.databaseManager.deviceDatabase.newSpareExists()) {
            deleteSpareMenuItem.setEnabled (true);
         }

         // Check any legacy items and their dependences
         createLegacyRaidGroupMenuItem.setEnabled (false);
         // Create Legacy RAID Group needs both a device set that supports legacy boot and a legacy
         // group count below its maximum.
         if (utility.databaseManager.deviceDatabase.legacyBootSupportable()) {
            if (!utility.databaseManager.raidGroupDatabase.legacyRaidGroupMaxReached()) {
               createLegacyRaidGroupMenuItem.setEnabled (true);
            }
         }

         createLegacySpareMenuItem.setEnabled (false);
         if (utility.databaseManager.raidGroupDatabase.legacyRaidGroupExists()) {
            // A legacy spare needs an existing legacy RAID group and at least one bootable
            // segment.
            if (utility.databaseManager.deviceDatabase.getBootableSegmentCount() > 0) {
               createLegacySpareMenuItem.setEnabled (true);
            }
         }

         convertLegacyRaidGroupMenuItem.setEnabled (false);
         deleteLegacyRaidGroupMenuItem.setEnabled (false);
         if (utility.databaseManager.raidGroupDatabase.legacyRaidGroupExists()) {
            convertLegacyRaidGroupMenuItem.setEnabled (true);
            deleteLegacyRaidGroupMenuItem.setEnabled (true);
         }

         rebuildLegacyRaidGroupMenuItem.setEnabled (false);
         if (utility.databaseManager.raidGroupDatabase.legacyReducedRaidGroupExists()) {
            // Rebuild Legacy needs a reduced legacy group and a true result from
            // availableLbn0SegmentExists().
            if (utility.databaseManager.deviceDatabase.availableLbn0SegmentExists()) {
               rebuildLegacyRaidGroupMenuItem.setEnabled (true);
            }
         }

         convertLegacySpareMenuItem.setEnabled (false);
         deleteLegacySpareMenuItem.setEnabled (false);
         if (utility.databaseManager.deviceDatabase.legacySpareExists()) {
            convertLegacySpareMenuItem.setEnabled (true);
            deleteLegacySpareMenuItem.setEnabled (true);
         }

         // After the menus are set, the event database's pop-up box is refreshed; this happens on
         // every update, whichever listener triggered it.
         utility.databaseManager.eventDatabase.refreshPopUpBox();

      }

/**
*** Reassemble the menu bar after the configuration options have changed
**/
      final void updateMenuBar () {
         // Removes every top-level menu, rebuilds the Device and Window menus from the current
         // option flags, then re-adds the menus so that Legacy Support follows
         // legacySupportOption.
         removeAll();
         rebuildDeviceMenu();
         rebuildWindowMenu();
         createMenuBar();
      }

   } // end of class MenuBar

   /**
    * Registered with the RAID group, device and event databases; any change in them re-runs
    * menubar.update().
    */
   protected class UpdateListener implements Runnable {

      public void run() {

         menubar.update();

      }

   } // end of inner class UpdateListener

}
