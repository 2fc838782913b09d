import java.util.ArrayList;

/**
 * The device slots of the connected controller and their segments, from DeviceInfo replies.
 * The queries answer from the last reply; lists hold copies, so callers cannot change the
 * stored descriptors.
 */
public class DeviceDatabase extends DescriptorListDatabase
{
  DeviceDatabase(DatabaseManager databaseManager)
  {
    super(databaseManager, "Device", "Device");
  }

  protected AbstractDescriptor newDescriptor(String xml)
  {
    return new DeviceDescriptor(xml);
  }

  /**
   * Answers for every slot: a slot no reply has described gives an "Empty" descriptor with no
   * segments.
   */
  public synchronized DeviceDescriptor getDevice(int device)
  {
    for (int i = 0; i < descriptorList.size(); i++)
    {
      DeviceDescriptor deviceDescriptor = (DeviceDescriptor)descriptorList.get(i);

      if (deviceDescriptor.device == device)
        return (DeviceDescriptor)deviceDescriptor.clone();
    }
    return new DeviceDescriptor(device);
  }

  public ArrayList getDeviceList()
  {
    return copyList();
  }

  /**
   * The segments whose status is one of statuses, by device and then LBN.
   */
  public synchronized ArrayList getSegmentList(String[] statuses)
  {
    ArrayList list = new ArrayList();

    for (int d = 0; d < descriptorList.size(); d++)
    {
      ArrayList segmentArray = ((DeviceDescriptor)descriptorList.get(d)).segmentArray;

      for (int s = 0; s < segmentArray.size(); s++)
      {
        SegmentDescriptor segmentDescriptor = (SegmentDescriptor)segmentArray.get(s);

        if (contains(statuses, segmentDescriptor.status))
          list.add(segmentDescriptor.clone());
      }
    }
    return list;
  }

  private int countSegments(String status, boolean lbn0Only)
  {
    ArrayList list = getSegmentList(new String[] {status});
    int count = 0;

    for (int i = 0; i < list.size(); i++)
    {
      if (!lbn0Only || ((SegmentDescriptor)list.get(i)).startingPlbn.equals("0"))
        count++;
    }
    return count;
  }

  /**
   * Global and Dedicated spares; Legacy spares are not counted.
   */
  public synchronized int getNumberOfNewSpares()
  {
    return countSegments("Global Spare", false) + countSegments("Dedicated Spare", false);
  }

  /**
   * Available segments starting at LBN 0, where a legacy (boot-compatible) group or spare may go.
   */
  public synchronized int getBootableSegmentCount()
  {
    return countSegments("Available", true);
  }

  public synchronized boolean orphanedSegmentExists()
  {
    return countSegments("Orphan", false) > 0;
  }

  public synchronized boolean availableSegmentExists()
  {
    return countSegments("Available", false) > 0;
  }

  public synchronized boolean newSpareExists()
  {
    return getNumberOfNewSpares() > 0;
  }

  /**
   * A legacy group needs its members from LBN 0, so it can be made only while such a segment is
   * Available.
   */
  public synchronized boolean legacyBootSupportable()
  {
    return getBootableSegmentCount() > 0;
  }

  public synchronized boolean availableLbn0SegmentExists()
  {
    return getBootableSegmentCount() > 0;
  }

  public synchronized boolean legacySpareExists()
  {
    return countSegments("Legacy Spare", false) > 0;
  }
}
