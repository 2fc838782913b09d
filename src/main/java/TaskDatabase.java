import java.util.ArrayList;

/**
 * The controller's running tasks (rebuilds), from TaskInfo replies.
 */
public class TaskDatabase extends AbstractDatabase
{
  private ArrayList taskList = new ArrayList();

  TaskDatabase(DatabaseManager databaseManager)
  {
    super(databaseManager, "Task");
  }

  public void initialize()
  {
    super.initialize();
    getNew();
  }

  public synchronized void nuke()
  {
    super.nuke();
    taskList = new ArrayList();
    notifyListeners();
  }

  protected synchronized void processNewData(Message message)
  {
    try
    {
      XmlData xmlData = new XmlData(message.response);

      if (xmlData.getNextElement())
      {
        if (xmlData.element.equals("Fault"))
          new FaultDescriptor(xmlData.elementValue);
        else if (xmlData.element.equals("TaskInfo"))
        {
          ArrayList newList = new ArrayList();

          xmlData = new XmlData(xmlData.elementValue);
          while (xmlData.getNextElement())
          {
            if (xmlData.element.equals("TaskDescriptor"))
              newList.add(new TaskDescriptor(xmlData.elementValue));
          }
          taskList = newList;
          if (initializing)
            initializationComplete();
          else
            notifyListeners();
        }
      }
    }
    catch (Exception exception)
    {
      ErrorLog.put(exception, "Task Database Exception\nMessage " + message.response);
    }
  }

  /**
   * Copies of the tasks, in the order the controller listed them.
   */
  public synchronized ArrayList getTaskList()
  {
    ArrayList list = new ArrayList();

    for (int i = 0; i < taskList.size(); i++)
      list.add(((TaskDescriptor)taskList.get(i)).clone());
    return list;
  }
}
