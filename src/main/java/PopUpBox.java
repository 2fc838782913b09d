import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Non-modal notice of the events at or above the pop-up level, from the one that opened it to the
 * newest. EventDatabase builds it on the comm link's reader thread while holding its own lock, so
 * the box marks itself open at once and is filled and shown later on the Swing thread.
 */
public class PopUpBox extends JDialog implements GlobalConstants
{
  private DatabaseManager databaseManager;
  private EventDatabase eventDatabase;
  private int firstEvent;
  private volatile boolean closed;
  private JTextArea eventTextArea;
  private Runnable eventUpdateListener;

  public PopUpBox(DatabaseManager databaseManager, EventDatabase eventDatabase, String title)
  {
    super(databaseManager.storageManagementUtility, title, false);
    this.databaseManager = databaseManager;
    this.eventDatabase = eventDatabase;
    eventDatabase.setPopBoxState(true);
    // The event that opened the box is the newest one in the list.
    firstEvent = eventDatabase.getEventList().size() - 1;

    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        buildPopUpBox();
      }
    });
  }

  private void buildPopUpBox()
  {
    // closePopUpBox may come before the box was ever shown.
    if (closed)
      return;
    eventTextArea = new JTextArea(4, 50);
    eventTextArea.setEditable(false);
    JScrollPane scrollPane = new JScrollPane(eventTextArea);
    scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8),
        scrollPane.getBorder()));


    getContentPane().add(scrollPane, BorderLayout.CENTER);
    getContentPane().add(new ButtonPanel(this, "OK", new JButton[0]), BorderLayout.SOUTH);
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        closePopUpBox();
      }
    });

    eventUpdateListener = new Runnable()
    {
      public void run()
      {
        showEvents();
      }
    };
    eventDatabase.addUpdateListener(eventUpdateListener);
    showEvents();

    pack();
    setLocationRelativeTo(getOwner());
    setVisible(true);
  }

  /**
   * One line an event, for each event since the box opened that is at or above the pop-up level.
   */
  private void showEvents()
  {
    int popUpLevel = eventDatabase.getEventLevelValue(databaseManager.storageManagementUtility.popUpLevel);
    ArrayList eventList = eventDatabase.getEventList();
    String text = "";

    for (int i = Math.max(firstEvent, 0); i < eventList.size(); i++)
    {
      EventDescriptor event = (EventDescriptor)eventList.get(i);
      if (eventDatabase.getEventLevelValue(event.EventLevel) <= popUpLevel)
        text += (text.equals("") ? "" : "\n") + event.EventDate + " " + event.EventTime + "  " +
            event.EventLevel + "  " + event.EventType + ": " + event.EventMessage;
    }
    eventTextArea.setText(text);
  }

  /**
   * Closes the box from any thread; EventDatabase may open a new one at once.
   */
  public void closePopUpBox()
  {
    closed = true;
    eventDatabase.setPopBoxState(false);
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if (eventUpdateListener != null)
          eventDatabase.removeUpdateListener(eventUpdateListener);
        dispose();
      }
    });
  }
}
