import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JButton;

/**
 * Shows each device with its segments under it, and follows the device database while open.
 */
public class DeviceSummaryBox extends KDialog
{
  private static final String[] columnNames = {"Device", "Status", "Capacity", "Starting LBN", "RAID Group"};
  private static final String[] maxText = {"XDeviceX", "XDedicated SpareX", "X1000 GBX", "X0123456789X", "XRAID GroupX"};
  private TaskManagerDialog.DatabaseTable summaryTable;

  public DeviceSummaryBox(DatabaseManager databaseManager, String title)
  {
    beginDialogInit(databaseManager, title, true);

    // A row for each device (number, status, capacity), followed by a row for each of its segments
    // (status, capacity, starting LBN and, for members and dedicated spares, the RAID group).
    summaryTable = new TaskManagerDialog.DatabaseTable(databaseManager.deviceDatabase, columnNames, maxText, 12)
    {
      protected ArrayList getRows()
      {
        ArrayList rows = new ArrayList();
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
        return rows;
      }
    };
    getContentPane().add(summaryTable, BorderLayout.CENTER);
    getContentPane().add(new ButtonPanel(this, "Close", new JButton[0]), BorderLayout.SOUTH);
    completeDialogInit(true);
  }

  protected void closeDialog()
  {
    summaryTable.dispose();
    dispose();
  }
}
