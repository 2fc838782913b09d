/*
 * Shows the connected controller's limits and ids as a two-column table. The table is a
 * DatabaseTable tied to the controller database, with getRows overridden to build the rows from
 * the connected ControllerDescriptor and two maxima worked out by the controller database. If a
 * Resources window is already open, the constructor returns before building anything.
 */
import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.JButton;

/**
 * Window | Resources: the connected controller's figures from its ControllerDescriptor, kept
 * current while the window is open.
 */
public class ResourceInfoDialog extends KFrame
{
  private static final String title = "Resources";
  private static final String[] columnNames = {"Resource", "Value"};
  /**
   * Sample text for each column, the longest label and a wide value, used to size the columns.
   */
  private static final String[] maxText = {"Contiguous RAID Groups per Device (max)", "RC0000 Controller"};
  private TaskManagerDialog.DatabaseTable resourceTable;

  public ResourceInfoDialog(StorageManagementUtility utility, DatabaseManager databaseManager)
  {
    // An open Resources window comes to the front instead of a second one.
    if (utility.alreadyOpen(title))
      return;
    beginFrameInit(databaseManager, utility, title);

    resourceTable = new TaskManagerDialog.DatabaseTable(databaseManager.controllerDatabase, columnNames, maxText, 9)
    {
      protected ArrayList getRows()
      {
        // Each call builds new rows from the current controller, and the rows show in the order
        // they are added here.
        ControllerDatabase controllerDatabase = databaseManager.controllerDatabase;
        ControllerDescriptor controller = controllerDatabase.getConnectedController();
        ArrayList rows = new ArrayList();
        rows.add(new String[] {"Controller", "" + controller.controller});
        rows.add(new String[] {"Chip Type", controller.chipType});
        rows.add(new String[] {"Path IDs", "" + controller.pathIdCount});
        rows.add(new String[] {"Target IDs", "" + controller.targetIdCount});
        // This maximum, like the Contiguous RAID Groups total below, comes from a
        // ControllerDatabase method, not from a descriptor field.
        rows.add(new String[] {"Physical Devices (max)", "" + controllerDatabase.getMaxNumberPhysDevs()});
        rows.add(new String[] {"RAID Groups (max)", "" + controller.maxRaidGroups});
        rows.add(new String[] {"Contiguous RAID Groups per Device (max)", "" + controller.maxContRaidGrpsPerDev});
        rows.add(new String[] {"Contiguous RAID Groups (max)", "" + controllerDatabase.getMaxNumberContRaidGrps()});
        rows.add(new String[] {"Multi-Member RAID Groups (max)", "" + controller.maxMultiMemRaidGrps});
        return rows;
      }
    };
    getContentPane().add(resourceTable, BorderLayout.CENTER);
    getContentPane().add(new ButtonPanel(this, "Close", new JButton[0]), BorderLayout.SOUTH);
    completeFrameInit();
  }

  protected void closeFrame()
  {
    // Disposing the table is the only cleanup this frame does when it closes.
    resourceTable.dispose();
  }
}
