import java.util.ArrayList;

/**
 * Base of the Device, RaidGroup and Task databases: each holds the descriptors of its last
 * "<name>Info" reply, one for each "<name>Descriptor" element, in the order the controller
 * listed them. A reply replaces the whole list.
 */
public abstract class DescriptorListDatabase extends AbstractDatabase
{
  protected ArrayList descriptorList = new ArrayList();
  // The name ErrorLog reports, e.g. "RAID Group".
  private String logName;

  public DescriptorListDatabase(DatabaseManager databaseManager, String name, String logName)
  {
    super(databaseManager, name);
    this.logName = logName;
  }

  /**
   * The descriptor for one "<name>Descriptor" element.
   */
  protected abstract AbstractDescriptor newDescriptor(String xml);

  public void initialize()
  {
    super.initialize();
    getNew();
  }

  public synchronized void nuke()
  {
    super.nuke();
    descriptorList = new ArrayList();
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
        else if (xmlData.element.equals(name + "Info"))
        {
          ArrayList newList = new ArrayList();

          xmlData = new XmlData(xmlData.elementValue);
          while (xmlData.getNextElement())
          {
            if (xmlData.element.equals(name + "Descriptor"))
              newList.add(newDescriptor(xmlData.elementValue));
          }
          descriptorList = newList;
          if (initializing)
            initializationComplete();
          else
            notifyListeners();
        }
      }
    }
    catch (Exception exception)
    {
      ErrorLog.put(exception, logName + " Database Exception\nMessage " + message.response);
    }
  }

  /**
   * True when string is one of strings, e.g. a status in the list a query was given.
   */
  protected static boolean contains(String[] strings, String string)
  {
    for (int i = 0; i < strings.length; i++)
    {
      if (strings[i].equals(string))
        return true;
    }
    return false;
  }

  /**
   * Copies of every descriptor, so callers cannot change the stored ones.
   */
  protected synchronized ArrayList copyList()
  {
    ArrayList list = new ArrayList();

    for (int i = 0; i < descriptorList.size(); i++)
      list.add(((AbstractDescriptor)descriptorList.get(i)).clone());
    return list;
  }
}
