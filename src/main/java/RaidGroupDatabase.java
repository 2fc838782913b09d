import java.util.ArrayList;

/**
 * The RAID groups of the connected controller, from RaidGroupInfo replies. New groups take the
 * numbers 0 to maximumRaidGroups-1, legacy (Old format) groups 0 to 3 of the same range. The
 * queries answer from the last reply; lists hold copies.
 */
public class RaidGroupDatabase extends DescriptorListDatabase
{
  // Legacy groups are numbered 0 to 3.
  static final int LEGACY_RAID_GROUPS = 4;

  RaidGroupDatabase(DatabaseManager databaseManager)
  {
    super(databaseManager, "RaidGroup", "RAID Group");
  }

  protected AbstractDescriptor newDescriptor(String xml)
  {
    return new RaidGroupDescriptor(xml);
  }

  /**
   * The group with this number. A number no reply has described yet (the device reply of a new
   * group can come first) gives a placeholder with status "Unknown".
   */
  public synchronized RaidGroupDescriptor get(int raidGroup)
  {
    for (int i = 0; i < descriptorList.size(); i++)
    {
      RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)descriptorList.get(i);

      if (raidGroupDescriptor.raidGroup == raidGroup)
        return (RaidGroupDescriptor)raidGroupDescriptor.clone();
    }
    return new RaidGroupDescriptor(raidGroup);
  }

  /**
   * The groups whose status is one of statuses (null: any), only redundant ones (Mirrored,
   * Mirrored Striped, Parity RAID) when redundantOnly, and of the format given (null: any).
   */
  public synchronized ArrayList getRaidGroupList(String[] statuses, boolean redundantOnly, String metadataFormat)
  {
    ArrayList list = new ArrayList();

    for (int i = 0; i < descriptorList.size(); i++)
    {
      RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)descriptorList.get(i);

      if ((statuses == null || contains(statuses, raidGroupDescriptor.status))
          && (!redundantOnly || raidGroupDescriptor.isRedundant())
          && (metadataFormat == null || raidGroupDescriptor.metadataFormat.equals(metadataFormat)))
        list.add(raidGroupDescriptor.clone());
    }
    return list;
  }

  public ArrayList getRaidGroupList(String[] statuses)
  {
    return getRaidGroupList(statuses, false, null);
  }

  public ArrayList getRaidGroupList(String status)
  {
    return getRaidGroupList(new String[] {status}, false, null);
  }

  /**
   * Every group, or only the redundant ones.
   */
  public ArrayList getRaidGroupList(boolean redundantOnly)
  {
    return getRaidGroupList(null, redundantOnly, null);
  }

  private synchronized boolean numberUsed(int raidGroup)
  {
    for (int i = 0; i < descriptorList.size(); i++)
    {
      if (((RaidGroupDescriptor)descriptorList.get(i)).raidGroup == raidGroup)
        return true;
    }
    return false;
  }

  private synchronized String[] getFreeNumbers(int limit)
  {
    ArrayList numbers = new ArrayList();

    for (int i = 0; i < limit; i++)
    {
      if (!numberUsed(i))
        numbers.add(Integer.toString(i));
    }
    return (String[])numbers.toArray(new String[numbers.size()]);
  }

  /**
   * The numbers 0 to maximumRaidGroups-1 that no group holds, in order.
   */
  public String[] getAvailableRaidGroupNumbers()
  {
    return getFreeNumbers(databaseManager.maximumRaidGroups);
  }

  /**
   * The numbers 0 to 3 (within the controller's maximum) that no group holds.
   */
  public String[] getAvailableLegacyRaidGroupNumbers()
  {
    return getFreeNumbers(Math.min(LEGACY_RAID_GROUPS, databaseManager.maximumRaidGroups));
  }

  /**
   * The numbers of the groups whose format is one of formats, only redundant ones when
   * redundantOnly (a dedicated spare serves only a group that can rebuild).
   */
  public synchronized String[] getUsedRaidGroupNumbers(String[] formats, boolean redundantOnly)
  {
    ArrayList numbers = new ArrayList();

    for (int i = 0; i < descriptorList.size(); i++)
    {
      RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)descriptorList.get(i);

      if (contains(formats, raidGroupDescriptor.metadataFormat)
          && (!redundantOnly || raidGroupDescriptor.isRedundant()))
        numbers.add(Integer.toString(raidGroupDescriptor.raidGroup));
    }
    return (String[])numbers.toArray(new String[numbers.size()]);
  }

  /**
   * A label for the next group: "Group n" for the first of numbers (the one the create dialog
   * offers first) that no group of these statuses already uses as its label; "" when numbers is
   * empty. At most 8 characters, the length the label field takes.
   */
  public synchronized String generateRaidGroupLabel(String[] statuses, String[] numbers)
  {
    for (int i = 0; i < numbers.length; i++)
    {
      String label = "Group " + numbers[i];

      if (label.length() > 8)
        label = "Group" + numbers[i];
      if (!raidGroupLabelExists(statuses, label))
        return label;
    }
    return "";
  }

  /**
   * True when a group whose status is one of statuses has this label (spaces around it ignored).
   */
  public synchronized boolean raidGroupLabelExists(String[] statuses, String label)
  {
    for (int i = 0; i < descriptorList.size(); i++)
    {
      RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)descriptorList.get(i);

      if (contains(statuses, raidGroupDescriptor.status)
          && raidGroupDescriptor.label.trim().equals(label.trim()))
        return true;
    }
    return false;
  }

  /**
   * Groups of every configuration but Contiguous, in either format; the controller limits these
   * to MaxMultiMemRaidGrps.
   */
  public synchronized int getMultiMemRaidGroupCount()
  {
    return descriptorList.size() - getRaidGroupCount(new String[] {"Contiguous"});
  }

  public synchronized int getRaidGroupCount(String[] configurations)
  {
    int count = 0;

    for (int i = 0; i < descriptorList.size(); i++)
    {
      if (contains(configurations, ((RaidGroupDescriptor)descriptorList.get(i)).configuration))
        count++;
    }
    return count;
  }

  public synchronized int getLegacyRaidGroupCount()
  {
    return getRaidGroupList(null, false, "Old").size();
  }

  /**
   * The lowest free group number, or -1 when every number is in use.
   */
  public int getNextAvailableRaidGroup()
  {
    String[] numbers = getAvailableRaidGroupNumbers();

    return (numbers.length == 0) ? -1 : Integer.parseInt(numbers[0]);
  }

  public boolean newRaidGroupExists()
  {
    return getRaidGroupList(null, false, "New").size() > 0;
  }

  public boolean newReducedRaidGroupExists()
  {
    return getRaidGroupList(new String[] {"Reduced"}, false, "New").size() > 0;
  }

  /**
   * True when no legacy group number is free.
   */
  public boolean legacyRaidGroupMaxReached()
  {
    return getAvailableLegacyRaidGroupNumbers().length == 0;
  }

  public boolean legacyRaidGroupExists()
  {
    return getLegacyRaidGroupCount() > 0;
  }

  public boolean legacyReducedRaidGroupExists()
  {
    return getRaidGroupList(new String[] {"Reduced"}, false, "Old").size() > 0;
  }
}
