/*
 * Lists segments in a SegmentTable and, after a yes/no confirmation, sends one DeleteOrphan
 * request for each selected segment. Each reply triggers a database refresh, clears the utility's
 * wait state and shows any fault in an error box. Every close path, whether Delete, Cancel or the
 * window close button, goes through closeDialog, which disposes the table before the dialog.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DeleteOrphanBox extends KDialog
{
  String metadataFormat;
  private ArrayList spareList;
  private SegmentTable orphanTable;
  /**
   * Column headings given to the table.
   */
  private String segmentFields = "Device,Capacity,Starting LBN";
  /**
   * Status list given to the table together with the field list.
   */
  private String[] segmentStatuses =
  {
    "Orphan"
  };

  public DeleteOrphanBox(DatabaseManager databaseManager, String title, String metadataFormat)
  {
    this.metadataFormat = metadataFormat;
    // Base dialog setup runs before the panels are added and before completeDialogInit packs and
    // shows the window.
    this.beginDialogInit(databaseManager, title, true);
    getContentPane().add(buildSegmentTablePanel(), BorderLayout.CENTER);
    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
    completeDialogInit(true);
  }
  private JPanel buildButtonPanel()
  {
    ButtonPanel panel = new ButtonPanel();
    JButton deleteButton = new JButton("Delete");
    JButton cancelButton = new JButton("Cancel");

    deleteButton.setMnemonic(KeyEvent.VK_D);
    cancelButton.setMnemonic(KeyEvent.VK_C);

    // add action listeners
    deleteButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        int choice = JOptionPane.showConfirmDialog(DeleteOrphanBox.this, "Are you sure you want to delete specified Orphan(s)?", "Delete Orphan Verification", JOptionPane.YES_NO_OPTION);
        if (choice == JOptionPane.YES_OPTION)
        {
          sendRequest();
        }
        // The dialog closes whether or not the user confirmed; replies to requests already sent
        // still reach their handlers.
        closeDialog();
      }
    });
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        closeDialog();
      }
    });

    panel.add(deleteButton);
    panel.add(cancelButton);
    panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    return panel;
  }
  protected JPanel buildSegmentTablePanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    orphanTable = new SegmentTable(databaseManager, null, segmentFields, segmentStatuses, 6, metadataFormat);
    panel.add(new JLabel("Select Orphan(s):"));
    panel.add(Box.createRigidArea(new Dimension(0, 3)));
    panel.add(orphanTable.getScrollPane());
    panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
    return panel;
  }
  protected void closeDialog()
  {
    orphanTable.dispose();
    dispose();
  }
  /**
   * With initialize true, the only value passed in this class, the dialog is centered. Otherwise,
   * when location memory is on, saved size and position override the centered bounds.
   */
  protected void completeDialogInit(boolean initialize)
  {
    pack();

    Rectangle bounds;
    bounds = Utility.getCenteredBounds(this);

    if (!initialize && systemPreferences.getBoolean("RememberLocations", true))
    {
      bounds.width = preferences.getInt("Frame Width", bounds.width);
      bounds.height = preferences.getInt("Frame Height", bounds.height);
      bounds.x = preferences.getInt("Frame X", bounds.x);
      bounds.y = preferences.getInt("Frame Y", bounds.y);
    }

    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent evt)
      {
        closeDialog();
      }
    });
    setBounds(bounds);
    setResizable(false);
    // Shown last, after the bounds and close listener are in place.
    setVisible(true);
  }
  /**
   * Each selection gets its own request and handler, so N selected orphans give N requests, N
   * refreshes and N setWait and clearWait pairs; an empty selection sends nothing.
   */
  private void sendRequest()
  {
  ArrayList selectedSegments;
  String requestMessage;

    selectedSegments = orphanTable.getSelectedSegments();
    for (int i = 0; i < selectedSegments.size(); i++)
    {
      SegmentDescriptor orphan = (SegmentDescriptor)selectedSegments.get(i);

      // Each request identifies the orphan by its device and starting PLBN.
      requestMessage = new StringBuffer()
        .append("<si:Request><si:Type>DeleteOrphan</si:Type><si:OrphanParams>")
        .append("<si:Device>").append(orphan.device).append("</si:Device>")
        .append("<si:StartingPlbn>").append(orphan.startingPlbn).append("</si:StartingPlbn>")
        .append("</si:OrphanParams>")
        .append("</si:Request>")
        .toString();
      System.out.println(requestMessage);

      AbstractMessageHandler responseMessageHandler = new AbstractMessageHandler()
      {
        public void handleMessage(Message message)
        {
          // refresh queues a count poll so the databases pick up the deletion.
          databaseManager.refresh();

          storageManagementUtility.clearWait();

          // parse and display the result
          XmlData dataReader = new XmlData(message.response);

          // if fault response
          if (dataReader.getNextElement())
          {
            if (dataReader.element.equals("Fault"))
            {
              FaultDescriptor fault = new FaultDescriptor(dataReader.elementValue);
              new ErrorMessageBox(DeleteOrphanBox.this, "The Requested Operation Failed: " + fault.reason, "Delete Orphan Error");
            }
          }

        }
      };
      // The wait state is set before sending and cleared first thing in the reply handler.
      storageManagementUtility.setWait();
      commManager.sendMessage("Execute", requestMessage, responseMessageHandler);
    }
  }
}
