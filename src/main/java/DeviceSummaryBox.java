import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;

/**
 * Shows each device with its segments under it, and follows the device database while open.
 */
public class DeviceSummaryBox extends KDialog
{
  private SummaryTableModel summaryTableModel;
  private Runnable deviceUpdateListener;

  public DeviceSummaryBox(DatabaseManager databaseManager, String title)
  {
    beginDialogInit(databaseManager, title, true);

    summaryTableModel = new SummaryTableModel();
    KTable summaryTable = new KTable(summaryTableModel, 12);
    JScrollPane scrollPane = new JScrollPane(summaryTable);
    scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14), scrollPane.getBorder()));
    getContentPane().add(scrollPane, BorderLayout.CENTER);

    getContentPane().add(new ButtonPanel(this, "Close", new JButton[0]), BorderLayout.SOUTH);

    deviceUpdateListener = new Runnable()
    {
      public void run()
      {
        summaryTableModel.load();
      }
    };
    databaseManager.deviceDatabase.addUpdateListener(deviceUpdateListener);
    summaryTableModel.load();
    completeDialogInit(true);
  }

  protected void closeDialog()
  {
    databaseManager.deviceDatabase.removeUpdateListener(deviceUpdateListener);
    dispose();
  }

  /**
   * A row for each device (number, status, capacity), followed by a row for each of its segments
   * (status, capacity, starting LBN and, for members and dedicated spares, the RAID group).
   */
  class SummaryTableModel extends KTableModel
  {
    private ArrayList rows = new ArrayList();

    SummaryTableModel()
    {
      setColumns(new String[] {"Device", "Status", "Capacity", "Starting LBN", "RAID Group"},
                 new String[] {"XDeviceX", "XDedicated SpareX", "X1000 GBX", "X0123456789X", "XRAID GroupX"});
    }

    void load()
    {
      rows.clear();
      ArrayList deviceList = databaseManager.deviceDatabase.getDeviceList();

      for (int d = 0; d < deviceList.size(); d++)
      {
        DeviceDescriptor device = (DeviceDescriptor)deviceList.get(d);

        rows.add(new String[] {Integer.toString(device.device), device.status, device.capacity, "", ""});
        for (int s = 0; s < device.segmentArray.size(); s++)
        {
          SegmentDescriptor segment = (SegmentDescriptor)device.segmentArray.get(s);

          rows.add(new String[] {"", segment.status, segment.capacity, segment.startingPlbn,
                                 segment.raidGroup.equals("-1") ? "" : segment.raidGroup});
        }
      }
      fireTableDataChanged();
    }

    public int getRowCount()
    {
      return(rows.size());
    }

    public Object getValueAt(int row, int col)
    {
      return(" " + ((String[])rows.get(row))[col]);
    }
  }
}
