import java.util.ArrayList;

/**
 * The controller's running tasks (rebuilds), from TaskInfo replies.
 */
public class TaskDatabase extends DescriptorListDatabase
{
  TaskDatabase(DatabaseManager databaseManager)
  {
    super(databaseManager, "Task", "Task");
  }

  protected AbstractDescriptor newDescriptor(String xml)
  {
    return new TaskDescriptor(xml);
  }

  /**
   * Copies of the tasks, in the order the controller listed them.
   */
  public ArrayList getTaskList()
  {
    return copyList();
  }
}
