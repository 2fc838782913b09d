import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Lists the RAID groups of every metadata format and their members. Both tables are read again on
 * every RAID group or device database update while the dialog is open.
 */
public class RaidGroupSummaryBox extends KDialog
{
  private RaidGroupTableModel raidGroupTableModel;
  private MemberTableModel memberTableModel;
  private SummaryUpdateListener summaryUpdateListener;

  public RaidGroupSummaryBox(DatabaseManager databaseManager, String title)
  {
    beginDialogInit(databaseManager, title, true);
    raidGroupTableModel = new RaidGroupTableModel(databaseManager, null, null);
    memberTableModel = new MemberTableModel();
    memberTableModel.load();

    getContentPane().add(buildTablePanel(), BorderLayout.CENTER);
    getContentPane().add(new ButtonPanel(this, "Close", new JButton[0]), BorderLayout.SOUTH);

    summaryUpdateListener = new SummaryUpdateListener();
    databaseManager.raidGroupDatabase.addUpdateListener(summaryUpdateListener);
    databaseManager.deviceDatabase.addUpdateListener(summaryUpdateListener);
    completeDialogInit(true);
  }

  private JPanel buildTablePanel()
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(new JLabel("RAID Groups:"));
    panel.add(Box.createRigidArea(new Dimension(0, 3)));
    panel.add(new JScrollPane(new KTable(raidGroupTableModel, 6)));
    panel.add(Box.createRigidArea(new Dimension(0, 10)));
    panel.add(new JLabel("Members:"));
    panel.add(Box.createRigidArea(new Dimension(0, 3)));
    panel.add(new JScrollPane(new KTable(memberTableModel, 8)));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));
    return panel;
  }

  protected void closeDialog()
  {
    databaseManager.raidGroupDatabase.removeUpdateListener(summaryUpdateListener);
    databaseManager.deviceDatabase.removeUpdateListener(summaryUpdateListener);
    dispose();
  }

  /**
   * The RAID groups whose status is in statuses and whose format is metadataFormat, one row
   * each; null stands for any status or any format. RebuildRaidGroupBox and DeleteRaidGroupBox choose groups from it too.
   */
  static class RaidGroupTableModel extends KTableModel
  {
    static final String[] fieldNames   = {"RAID Group", "Label", "Configuration", "Capacity", "Status", "Format"};
    static final String[] maxFieldText = {"XRAID GroupX", "XRaidGroup 00X", "XMirrored StripedX", "X0000 MBX", "XRebuildingX", "XFormatX"};

    ArrayList raidGroupList = new ArrayList();
    private DatabaseManager databaseManager;
    private String[] statuses;
    private String metadataFormat;

    RaidGroupTableModel(DatabaseManager databaseManager, String[] statuses, String metadataFormat)
    {
      this.databaseManager = databaseManager;
      this.statuses = statuses;
      this.metadataFormat = metadataFormat;
      setColumns(fieldNames, maxFieldText);
      load(null);
    }

    /**
     * Reads the groups again from the RAID group database; rows of table (if any) whose group
     * stays keep their selection.
     */
    void load(JTable table)
    {
      ArrayList selected = (table == null) ? new ArrayList() : getRaidGroups(table.getSelectedRows());

      raidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList(statuses, false, metadataFormat);
      fireTableDataChanged();
      for (int r = 0; r < raidGroupList.size(); r++)
      {
        for (int s = 0; s < selected.size(); s++)
        {
          if (((RaidGroupDescriptor)raidGroupList.get(r)).raidGroup == ((RaidGroupDescriptor)selected.get(s)).raidGroup)
          {
            table.addRowSelectionInterval(r, r);
          }
        }
      }
    }

    /**
     * The groups in the given rows, in row order.
     */
    ArrayList getRaidGroups(int[] rows)
    {
      ArrayList list = new ArrayList();
      for (int i = 0; i < rows.length; i++)
      {
        list.add(raidGroupList.get(rows[i]));
      }
      return list;
    }

    public int getRowCount()
    {
      return raidGroupList.size();
    }

    public Object getValueAt(int row, int column)
    {
      RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)raidGroupList.get(row);
      String[] values = {Integer.toString(raidGroupDescriptor.raidGroup), raidGroupDescriptor.label,
                         raidGroupDescriptor.configuration, raidGroupDescriptor.capacity,
                         raidGroupDescriptor.status, raidGroupDescriptor.metadataFormat};
      return values[column];
    }
  }

  /**
   * One row per member of the groups in raidGroupTableModel, with the device found from the
   * member's path and target ids (-1 when no device matches).
   */
  private class MemberTableModel extends KTableModel
  {
    private ArrayList rows = new ArrayList();

    MemberTableModel()
    {
      String[] fieldNames   = {"RAID Group", "Member", "Status", "Device", "Starting LBN"};
      String[] maxFieldText = {"XRAID GroupX", "XMemberX", "XRebuildingX", "XDeviceX", "X0123456789X"};
      setColumns(fieldNames, maxFieldText);
    }

    void load()
    {
      ArrayList raidGroupList = raidGroupTableModel.raidGroupList;

      rows = new ArrayList();
      for (int r = 0; r < raidGroupList.size(); r++)
      {
        RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)raidGroupList.get(r);
        for (int m = 0; m < raidGroupDescriptor.memberArray.size(); m++)
        {
          MemberDescriptor member = (MemberDescriptor)raidGroupDescriptor.memberArray.get(m);
          String[] row = {Integer.toString(raidGroupDescriptor.raidGroup), member.member, member.status,
                          Integer.toString(member.getDevice(databaseManager)), member.startingPlbn};
          rows.add(row);
        }
      }
      fireTableDataChanged();
    }

    public int getRowCount()
    {
      return rows.size();
    }

    public Object getValueAt(int row, int column)
    {
      return ((String[])rows.get(row))[column];
    }
  }

  private class SummaryUpdateListener implements Runnable
  {
    public void run()
    {
      // The member rows are built from the group list, so the groups are read first.
      raidGroupTableModel.load(null);
      memberTableModel.load();
    }
  }
}
