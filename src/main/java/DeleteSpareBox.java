import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Lists the spares of one metadata format, Global and Dedicated for "New" and Legacy for "Old",
 * and sends one DeleteSpare request for each selected row once the user confirms. DeleteMemberBox
 * reuses the dialog with its own table and requests.
 */
public class DeleteSpareBox extends KDialog
{
  private SegmentTable spareTable;
  private String[] newSpareStatuses = {"Global Spare", "Dedicated Spare"};
  private String[] oldSpareStatuses = {"Legacy Spare"};

  public DeleteSpareBox(DatabaseManager databaseManager, String title, String metadataFormat)
  {
    beginDialogInit(databaseManager, title, true);
    spareTable = new SegmentTable(databaseManager, null, "Device,Capacity,Starting LBN",
                                  metadataFormat.equals("Old") ? oldSpareStatuses : newSpareStatuses, 6, metadataFormat);
    buildDialog("Spare(s)", spareTable.getScrollPane());
  }

  /**
   * For DeleteMemberBox, which runs beginDialogInit and builds its table before buildDialog.
   */
  protected DeleteSpareBox()
  {
  }

  /**
   * Lays out the table under "Select items:" and the Delete and Cancel buttons, then shows the
   * dialog, which is modal, so this returns when the dialog closes.
   */
  protected void buildDialog(final String items, JScrollPane table)
  {
    JPanel tablePanel = new JPanel();
    tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));
    tablePanel.add(new JLabel("Select " + items + ":"));
    tablePanel.add(Box.createRigidArea(new Dimension(0, 3)));
    tablePanel.add(table);
    tablePanel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));

    ButtonPanel buttonPanel = new ButtonPanel();
    JButton deleteButton = new JButton("Delete");
    JButton cancelButton = new JButton("Cancel");
    deleteButton.setMnemonic(KeyEvent.VK_D);
    cancelButton.setMnemonic(KeyEvent.VK_C);

    deleteButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        ArrayList selected = getSelected();

        // With nothing selected the dialog stays open and asks nothing.
        if (selected.size() == 0)
        {
          return;
        }
        // The dialog closes whether or not the user confirms. Only Yes sends requests.
        int choice = JOptionPane.showConfirmDialog(DeleteSpareBox.this, "Are you sure you want to delete specified " + items + "?", getTitle() + " Verification", JOptionPane.YES_NO_OPTION);
        if (choice == JOptionPane.YES_OPTION)
        {
          for (int i = 0; i < selected.size(); i++)
          {
            sendRequest(getRequest(selected.get(i)));
          }
        }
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
    buttonPanel.add(deleteButton);
    buttonPanel.add(cancelButton);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

    getContentPane().add(tablePanel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    completeDialogInit(true);
  }

  /**
   * The chosen rows; DeleteMemberBox overrides this and getRequest.
   */
  protected ArrayList getSelected()
  {
    return spareTable.getSelectedSegments();
  }

  /**
   * The DeleteSpare request for a selected spare, which only its device and starting LBN
   * identify.
   */
  protected String getRequest(Object selected)
  {
    SegmentDescriptor spare = (SegmentDescriptor)selected;

    return "<si:Request><si:Type>DeleteSpare</si:Type><si:SpareParams>" +
           "<si:Device>" + spare.device + "</si:Device>" +
           "<si:StartingPlbn>" + spare.startingPlbn + "</si:StartingPlbn>" +
           "</si:SpareParams></si:Request>";
  }

  /**
   * Sets the wait cursor, which the reply clears. The reply refreshes the databases, and a Fault
   * shows its reason.
   */
  private void sendRequest(String request)
  {
    AbstractMessageHandler responseMessageHandler = new AbstractMessageHandler()
    {
      public void handleMessage(Message message)
      {
        databaseManager.refresh();
        storageManagementUtility.clearWait();

        XmlData dataReader = new XmlData(message.response);
        if (dataReader.getNextElement() && dataReader.element.equals("Fault"))
        {
          FaultDescriptor fault = new FaultDescriptor(dataReader.elementValue);
          new ErrorMessageBox(DeleteSpareBox.this, "The Requested Operation Failed: " + fault.reason, getTitle() + " Error");
        }
      }
    };
    storageManagementUtility.setWait();
    commManager.sendMessage("Execute", request, responseMessageHandler);
  }

  protected void closeDialog()
  {
    spareTable.dispose();
    dispose();
  }
}
