import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;

/**
 * Window | Task Manager: the controller's tasks, kept current while the window is open.
 */
public class TaskManagerDialog extends KFrame
{
  private static final String title = "Task Manager";
  private static final String[] columnNames = {"Task", "Type", "RAID Group", "Progress", "Status"};
  private static final String[] maxText = {"Task", "Rebuild", "RAID Group", "Progress", "Running"};
  private DatabaseTable taskTable;

  public TaskManagerDialog(StorageManagementUtility utility, DatabaseManager databaseManager)
  {
    // An open Task Manager comes to the front instead of a second one.
    if (utility.alreadyOpen(title))
      return;
    beginFrameInit(databaseManager, utility, title);

    taskTable = new DatabaseTable(databaseManager.taskDatabase, columnNames, maxText, 6)
    {
      protected ArrayList getRows()
      {
        ArrayList rows = new ArrayList();
        ArrayList taskList = databaseManager.taskDatabase.getTaskList();
        for (int i = 0; i < taskList.size(); i++)
        {
          TaskDescriptor task = (TaskDescriptor)taskList.get(i);
          rows.add(new String[] {task.task, task.type, task.raidGroup, task.progress + " %", task.status});
        }
        return rows;
      }
    };
    getContentPane().add(taskTable, BorderLayout.CENTER);
    getContentPane().add(new ButtonPanel(this, "Close", new JButton[0]), BorderLayout.SOUTH);
    completeFrameInit();
  }

  protected void closeFrame()
  {
    taskTable.dispose();
  }

  /**
   * A KTable of the rows getRows() builds (one String[] a row) from the data of one database,
   * rebuilt on every update of that database until dispose(). The Window menu's windows and
   * DeviceSummaryBox share it.
   */
  abstract static class DatabaseTable extends JScrollPane
  {
    private AbstractDatabase database;
    private ArrayList rows = new ArrayList();
    private RowTableModel tableModel;
    private Runnable updateListener;
    KTable table;

    DatabaseTable(AbstractDatabase database, String[] columnNames, String[] maxText, int rowCount)
    {
      this.database = database;
      tableModel = new RowTableModel(columnNames, maxText);
      table = new KTable(tableModel, rowCount);
      setViewportView(table);
      getViewport().setBackground(table.getBackground());
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8), getBorder()));

      updateListener = new Runnable()
      {
        public void run()
        {
          rows = getRows();
          tableModel.fireTableDataChanged();
        }
      };
      database.addUpdateListener(updateListener);
      updateListener.run();
    }

    protected abstract ArrayList getRows();

    void dispose()
    {
      database.removeUpdateListener(updateListener);
    }

    private class RowTableModel extends KTableModel
    {
      RowTableModel(String[] columnNames, String[] maxText)
      {
        setColumns(columnNames, maxText);
      }

      public int getRowCount()
      {
        return rows.size();
      }

      public Object getValueAt(int row, int col)
      {
        // The leading space pads every cell, as in MemberTable.
        return " " + ((String[])rows.get(row))[col];
      }
    }
  }
}
