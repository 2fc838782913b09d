/*
 * Pairs a single-selection group table, reused from RaidGroupSummaryBox and filtered to status
 * Reduced and the given format, with a SegmentTable of Available segments of the same format. On
 * each RAID group database update the group table is reloaded with its selection kept, while the
 * segment table follows device changes on its own and is disposed on close. Rebuild takes the
 * first selected group and segment, builds a RebuildRaidGroup request from them and passes it to
 * DeleteRaidGroupBox.execute with this dialog.
 */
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Lists the Reduced RAID groups and the Available segments of one metadata format ("Old" segments
 * start at LBN 0) and sends RebuildRaidGroup for the chosen group onto the chosen segment.
 */
public class RebuildRaidGroupBox extends KDialog
{
  /**
   * Both tables are filtered by this format, so only a segment that suits the group's format can
   * be chosen.
   */
  String metadataFormat;
  private String[] raidGroupStatuses = {"Reduced"};
  private String[] segmentStatuses = {"Available"};
  private RaidGroupSummaryBox.RaidGroupTableModel raidGroupTableModel;
  private KTable raidGroupTable;
  private SegmentTable segmentTable;
  private Runnable raidGroupUpdateListener;

  public RebuildRaidGroupBox(DatabaseManager databaseManager, String title, String metadataFormat)
  {
    // Set before beginDialogInit, because buildTablePanel reads it when the tables are created.
    this.metadataFormat = metadataFormat;
    beginDialogInit(databaseManager, title, true);
    getContentPane().add(buildTablePanel(), BorderLayout.CENTER);
    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

    // The segment table follows the device database itself.
    raidGroupUpdateListener = new Runnable()
    {
      public void run()
      {
        // Passing the table, not null, keeps a chosen group selected while it is still Reduced; a
        // group that has left Reduced drops out of the list.
        raidGroupTableModel.load(raidGroupTable);
      }
    };
    databaseManager.raidGroupDatabase.addUpdateListener(raidGroupUpdateListener);
    completeDialogInit(true);
  }

  private JPanel buildButtonPanel()
  {
    ButtonPanel panel = new ButtonPanel();
    JButton rebuildButton = new JButton("Rebuild");
    JButton cancelButton = new JButton("Cancel");

    rebuildButton.setMnemonic(KeyEvent.VK_R);
    cancelButton.setMnemonic(KeyEvent.VK_C);

    rebuildButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        sendRequest();
      }
    });
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        closeDialog();
      }
    });

    panel.add(rebuildButton);
    panel.add(cancelButton);
    panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    return panel;
  }

  private JPanel buildTablePanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    raidGroupTableModel = new RaidGroupSummaryBox.RaidGroupTableModel(databaseManager, raidGroupStatuses, metadataFormat);
    raidGroupTable = new KTable(raidGroupTableModel, 4);
    // Single selection makes get(0) in sendRequest the only group chosen.
    raidGroupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    segmentTable = new SegmentTable(databaseManager, null, "Device,Capacity,Starting LBN", segmentStatuses, 6, metadataFormat);
    segmentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    panel.add(new JLabel("Select RAID Group:"));
    panel.add(Box.createRigidArea(new Dimension(0, 3)));
    panel.add(new JScrollPane(raidGroupTable));
    panel.add(Box.createRigidArea(new Dimension(0, 10)));
    panel.add(new JLabel("Select Segment:"));
    panel.add(Box.createRigidArea(new Dimension(0, 3)));
    panel.add(segmentTable.getScrollPane());
    panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
    return panel;
  }

  protected void closeDialog()
  {
    // Without this, the listener would keep reloading the model of a closed dialog on every
    // update.
    databaseManager.raidGroupDatabase.removeUpdateListener(raidGroupUpdateListener);
    segmentTable.dispose();
    dispose();
  }

  /**
   * Sends nothing and keeps the dialog open until both a group and a segment are chosen;
   * otherwise sends the request and closes.
   */
  private void sendRequest()
  {
    ArrayList raidGroups = raidGroupTableModel.getRaidGroups(raidGroupTable.getSelectedRows());
    ArrayList segments = segmentTable.getSelectedSegments();

    // Returning here leaves the dialog open, so the user can finish choosing.
    if ((raidGroups.size() == 0) || (segments.size() == 0))
    {
      return;
    }
    RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)raidGroups.get(0);
    SegmentDescriptor segment = (SegmentDescriptor)segments.get(0);

    // For group 2 on device 5 starting at LBN 0, the body reads
    // <si:RaidGroup>2</si:RaidGroup><si:Device>5</si:Device><si:StartingPlbn>0</si:StartingPlbn>.
    DeleteRaidGroupBox.execute(this, new StringBuffer()
      .append("<si:Request><si:Type>RebuildRaidGroup</si:Type><si:RaidGroupParams>")
      .append("<si:RaidGroup>").append(raidGroupDescriptor.raidGroup).append("</si:RaidGroup>")
      .append("<si:Device>").append(segment.device).append("</si:Device>")
      .append("<si:StartingPlbn>").append(segment.startingPlbn).append("</si:StartingPlbn>")
      .append("</si:RaidGroupParams></si:Request>")
      .toString());
    closeDialog();
  }
}
