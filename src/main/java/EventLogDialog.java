/*
 * Shows the event database in a table, newest first, with a file panel above it and a purge panel
 * below it. The constructor returns at once when an Event Log is already open, and then builds
 * nothing. Change and Browse... both end in changeFile. That method saves the path through
 * StorageManagementUtility and, for the log file, reloads the events. Purge uses the paths the
 * utility holds, not the text in the fields, so a path typed but not applied with Change does not
 * decide which files are purged.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Window | Event Log: the events, newest first, kept current while the window is open; purging the
 * log in the four ways EventDatabase offers, and choosing the log and purge files.
 */
public class EventLogDialog extends KFrame
{
  private static final String title = "Event Log";
  private static final String[] columnNames = {"Date", "Time", "Type", "Level", "Message"};
  /**
   * One sample string for each entry of columnNames, in the same order, handed to the table with
   * the column names.
   */
  private static final String[] maxText = {"00/00/00", "00:00.00 AM", "Application", "Informational",
      "RAID Group 0 (Mirrored Striped) created, 100 GB"};
  // Kept parallel: each choice names the EventDatabase purge it runs.
  private static final String[] purgeStrings = {
      "Without Save (the events are dropped)",
      "With Save (the log becomes the purge file)",
      "With Append Save (the log is added to the purge file)",
      "With Delete And Save (the purge file is deleted first)"};
  /**
   * Built in the constructor and disposed in closeFrame.
   */
  private TaskManagerDialog.DatabaseTable eventTable;
  private JComboBox purgeComboBox;
  private JTextField logFileField;
  private JTextField purgeFileField;

  public EventLogDialog(StorageManagementUtility utility, DatabaseManager databaseManager)
  {
    // An open Event Log comes to the front instead of a second one.
    if (utility.alreadyOpen(title))
      return;
    // The panels below read the storageManagementUtility and databaseManager fields, and this
    // constructor sets them only through beginFrameInit, so it has to run first.
    beginFrameInit(databaseManager, utility, title);

    eventTable = new TaskManagerDialog.DatabaseTable(databaseManager.eventDatabase, columnNames, maxText, 10)
    {
      protected ArrayList getRows()
      {
        ArrayList rows = new ArrayList();
        ArrayList eventList = databaseManager.eventDatabase.getEventList();
        // Walks the list from its end, so the last stored event becomes the first row. With events
        // stored as A, B and C, the rows read C, B, A.
        for (int i = eventList.size() - 1; i >= 0; i--)
        {
          EventDescriptor event = (EventDescriptor)eventList.get(i);
          // The values follow the order of columnNames: date, time, type, level, message.
          rows.add(new String[] {event.EventDate, event.EventTime, event.EventType, event.EventLevel, event.EventMessage});
        }
        return rows;
      }
    };
    getContentPane().add(buildFilePanel(), BorderLayout.NORTH);
    getContentPane().add(eventTable, BorderLayout.CENTER);
    getContentPane().add(buildPurgePanel(), BorderLayout.SOUTH);
    completeFrameInit();
  }

  protected void closeFrame()
  {
    eventTable.dispose();
  }

  /**
   * The log and purge file paths; Change takes the typed path, Browse... picks one.
   */
  private JPanel buildFilePanel()
  {
    JPanel filePanel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    filePanel.setLayout(gridbag);

    // Both fields start from the paths the utility holds when the window opens.
    logFileField = new JTextField(storageManagementUtility.logFilePath, 30);
    purgeFileField = new JTextField(storageManagementUtility.purgeFilePath, 30);
    // The log file takes grid row 0 and the purge file row 1. Each row gets its own pair of
    // buttons bound to its own field.
    addFileRow(filePanel, gridbag, c, 0, "Log File:", logFileField);
    addFileRow(filePanel, gridbag, c, 1, "Purge File:", purgeFileField);

    filePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8),
        BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Files")));
    return filePanel;
  }

  private void addFileRow(JPanel filePanel, GridBagLayout gridbag, GridBagConstraints c, int row, String label,
      final JTextField field)
  {
    JButton changeButton = new JButton("Change");
    JButton browseButton = new JButton("Browse...");

    changeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Applies whatever text is in the field at the moment.
        changeFile(field);
      }
    });
    browseButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        JFileChooser fileChooser = new JFileChooser();
        // The chooser opens at the path now in the field.
        fileChooser.setSelectedFile(new java.io.File(field.getText()));
        if (fileChooser.showDialog(EventLogDialog.this, "Select") == JFileChooser.APPROVE_OPTION)
        {
          field.setText(fileChooser.getSelectedFile().getPath());
          // A chosen file is written into the field and then applied as Change would apply it.
          // Cancelling the chooser leaves both the field and the saved path unchanged.
          changeFile(field);
        }
      }
    });

    // Grid columns 0 to 3 hold the label, the field, Change and Browse..., the same for both rows.
    Utility.addComponent(new JLabel(label), filePanel, gridbag, c, 0, row, 4, 4, 8, 4, 0.0);
    Utility.addComponent(field, filePanel, gridbag, c, 1, row, 4, 4, 4, 4, 1.0);
    Utility.addComponent(changeButton, filePanel, gridbag, c, 2, row, 4, 4, 4, 4, 0.0);
    Utility.addComponent(browseButton, filePanel, gridbag, c, 3, row, 4, 4, 4, 8, 0.0);
  }

  /**
   * A new log file is saved and its events are read in place of the old ones; a new purge file is
   * only saved.
   */
  private void changeFile(JTextField field)
  {
    // The path is trimmed, and a blank one is ignored, so the saved path stays as it was.
    String path = field.getText().trim();
    if (path.equals(""))
      return;
    // The field is told apart by identity: only logFileField takes this branch, and purgeFileField
    // goes to the else.
    if (field == logFileField)
    {
      storageManagementUtility.saveLogFilePathConfiguration(path);
      // reloadLogFile is given no path, so the new path is saved before it runs.
      databaseManager.eventDatabase.reloadLogFile();
    }
    else
      storageManagementUtility.savePurgeFilePathConfiguration(path);
  }

  private JPanel buildPurgePanel()
  {
    JPanel purgePanel = new JPanel(new BorderLayout());
    JPanel choicePanel = new JPanel();
    JButton purgeButton = new JButton("Purge");

    // The selected index chooses one of purgeStrings and, in purge, one of the four EventDatabase
    // calls.
    purgeComboBox = new JComboBox(purgeStrings);
    purgeButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        purge();
      }
    });

    choicePanel.add(new JLabel("Purge:"));
    choicePanel.add(purgeComboBox);
    choicePanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 0, 8));
    purgePanel.add(choicePanel, BorderLayout.NORTH);
    // The button row holds Close and Purge.
    purgePanel.add(new ButtonPanel(this, "Close", new JButton[] {purgeButton}),
        BorderLayout.SOUTH);
    return purgePanel;
  }

  private void purge()
  {
    String logFile = storageManagementUtility.logFilePath;
    String purgeFile = storageManagementUtility.purgeFilePath;
    // The index runs from 0 to 3, matching purgeStrings. For example, index 2 runs
    // purgeWithAppendSave.
    int choice = purgeComboBox.getSelectedIndex();

    // The question quotes the chosen line. For index 0 it reads "...purge the event log Without
    // Save (the events are dropped)?". Any answer but Yes returns without purging.
    if (JOptionPane.showConfirmDialog(this, "Are you sure you want to purge the event log " +
        purgeStrings[choice] + "?", "Purge Event Log Verification", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
      return;

    // Each purge empties the log file and the event list; the table follows through its listener.
    if (choice == 0)
      databaseManager.eventDatabase.purgeWithoutSave(logFile);
    else if (choice == 1)
      databaseManager.eventDatabase.purgeWithSave(logFile, purgeFile);
    else if (choice == 2)
      databaseManager.eventDatabase.purgeWithAppendSave(logFile, purgeFile);
    else
      databaseManager.eventDatabase.purgeWithDeleteAndSave(logFile, purgeFile);
  }
}
