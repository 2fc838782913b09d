import java.awt.BorderLayout;
import java.awt.Component;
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
 * Lists the RAID groups of one metadata format and, once the user confirms, sends one request per
 * selected group: DeleteRaidGroup here, ConvertRaidGroup for ConvertLegacyRaidGroupBox.
 * DeleteSpareBox (and so ConvertLegacySpareBox) and DeleteMemberBox list spares and members
 * instead by overriding buildChoicePanel, getSelectedParams and closeDialog.
 */
public class DeleteRaidGroupBox extends KDialog
{
  String metadataFormat;
  /** The button text; in lower case it is the verb of the confirmation question. */
  private String action;
  private String requestType;
  /** Named in the label over the table and in the confirmation question. */
  protected String choiceName;
  private RaidGroupSummaryBox.RaidGroupTableModel raidGroupTableModel;
  private KTable raidGroupTable;
  private Runnable raidGroupUpdateListener;

  public DeleteRaidGroupBox(DatabaseManager databaseManager, String title, String metadataFormat)
  {
    this(databaseManager, title, metadataFormat, "Delete", "DeleteRaidGroup");
  }

  /**
   * The dialog is modal, so this returns only when it closes; subclass fields with initializers
   * are not yet set while buildChoicePanel runs.
   */
  protected DeleteRaidGroupBox(DatabaseManager databaseManager, String title, String metadataFormat,
                               String action, String requestType)
  {
    this.metadataFormat = metadataFormat;
    this.action = action;
    this.requestType = requestType;
    beginDialogInit(databaseManager, title, true);
    getContentPane().add(buildChoicePanel(), BorderLayout.CENTER);
    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
    completeDialogInit(true);
  }

  private JPanel buildButtonPanel()
  {
    ButtonPanel panel = new ButtonPanel();
    JButton actionButton = new JButton(action);
    JButton cancelButton = new JButton("Cancel");

    // Convert would share C with Cancel, so it takes V.
    actionButton.setMnemonic(action.equals("Convert") ? KeyEvent.VK_V : action.charAt(0));
    cancelButton.setMnemonic(KeyEvent.VK_C);

    actionButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        ArrayList paramsList = getSelectedParams();
        // Nothing chosen: nothing to ask, and the dialog stays open.
        if (paramsList.size() == 0)
        {
          return;
        }
        // As in DeleteOrphanBox, the dialog closes whether or not the user confirms.
        int choice = JOptionPane.showConfirmDialog(DeleteRaidGroupBox.this, "Are you sure you want to " + action.toLowerCase()
          + " specified " + choiceName + "?", getTitle() + " Verification", JOptionPane.YES_NO_OPTION);
        if (choice == JOptionPane.YES_OPTION)
        {
          for (int i = 0; i < paramsList.size(); i++)
          {
            execute(DeleteRaidGroupBox.this, "<si:Request><si:Type>" + requestType + "</si:Type>" + paramsList.get(i) + "</si:Request>");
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

    panel.add(actionButton);
    panel.add(cancelButton);
    panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    return panel;
  }

  /**
   * The groups of metadataFormat in any status, kept current while the dialog is open.
   */
  protected JPanel buildChoicePanel()
  {
    choiceName = "RAID Group(s)";
    raidGroupTableModel = new RaidGroupSummaryBox.RaidGroupTableModel(databaseManager, null, metadataFormat);
    raidGroupTable = new KTable(raidGroupTableModel, 6);
    raidGroupUpdateListener = new Runnable()
    {
      public void run()
      {
        raidGroupTableModel.load(raidGroupTable);
      }
    };
    databaseManager.raidGroupDatabase.addUpdateListener(raidGroupUpdateListener);
    return buildChoicePanel(new JScrollPane(raidGroupTable));
  }

  /**
   * Puts "Select <choiceName>:" over the table's scroll pane.
   */
  protected JPanel buildChoicePanel(Component scrollPane)
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(new JLabel("Select " + choiceName + ":"));
    panel.add(Box.createRigidArea(new Dimension(0, 3)));
    panel.add(scrollPane);
    panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
    return panel;
  }

  protected void closeDialog()
  {
    databaseManager.raidGroupDatabase.removeUpdateListener(raidGroupUpdateListener);
    dispose();
  }

  /**
   * The request parameters of each selected group, one entry per request.
   */
  protected ArrayList getSelectedParams()
  {
    ArrayList paramsList = new ArrayList();
    ArrayList raidGroups = raidGroupTableModel.getRaidGroups(raidGroupTable.getSelectedRows());

    for (int i = 0; i < raidGroups.size(); i++)
    {
      RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)raidGroups.get(i);
      paramsList.add("<si:RaidGroupParams><si:RaidGroup>" + raidGroupDescriptor.raidGroup + "</si:RaidGroup></si:RaidGroupParams>");
    }
    return paramsList;
  }

  /**
   * Sends one Execute request for owner with the wait cursor on. The reply refreshes the
   * databases, clears the wait cursor and shows a Fault's reason titled "<owner's title> Error".
   */
  static void execute(final KDialog owner, String request)
  {
    final String errorTitle = owner.getTitle() + " Error";

    System.out.println(request);
    AbstractMessageHandler responseMessageHandler = new AbstractMessageHandler()
    {
      public void handleMessage(Message message)
      {
        owner.databaseManager.refresh();
        owner.storageManagementUtility.clearWait();

        XmlData dataReader = new XmlData(message.response);
        // Only the first element is checked; anything but a Fault counts as success.
        if (dataReader.getNextElement() && dataReader.element.equals("Fault"))
        {
          FaultDescriptor fault = new FaultDescriptor(dataReader.elementValue);
          new ErrorMessageBox(owner, "The Requested Operation Failed: " + fault.reason, errorTitle);
        }
      }
    };
    owner.storageManagementUtility.setWait();
    owner.commManager.sendMessage("Execute", request, responseMessageHandler);
  }
}
