import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules CreateRaidGroupBox holds, opened as the menu opens it: the capacity text it accepts,
 * the per-member blocks it asks for per configuration (read back from where the controller put the
 * next segment), and the configurations it offers at the controller's limits. Name order: the
 * creates of the second test reach the limits the third one checks.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreateRaidGroupRulesTest
{
  static StorageManagementUtility utility;
  static DatabaseManager db;

  // At most 4 Contiguous groups (1 path x 4 targets x 1 per device) and 4 multi-member groups;
  // three Contiguous groups leave device 3 the only one a Contiguous group may use.
  static final String DATA = String.join("\n",
      "controller TestChip 1 4 16 1 4",
      "disk 0 4096", "disk 1 4096", "disk 2 4096", "disk 3 4096",
      "group 10 C10 Contiguous New Online 16 5 0:0:64",
      "group 11 C11 Contiguous New Online 16 5 1:0:64",
      "group 12 C12 Contiguous New Online 16 5 2:0:64", "");

  @BeforeClass
  public static void start() throws Exception
  {
    utility = Rig.start(DATA);
    db = utility.databaseManager;
  }

  static Window open()
  {
    return Rig.open(utility.menubar.createRaidGroupMenuItem, "Create RAID Group");
  }

  @Test
  public void a_capacityText()
  {
    Window w = open();
    JComboBox capacity = (JComboBox)Rig.field(w, "capacityComboBox");
    JButton create = (JButton)Rig.field(w, "createButton");
    // each case flips Create, so a stale state cannot pass
    String[] texts = {"20 GB", "20GB", "512 mb", "1000 GB", "half", "20 GB x"};
    for (int i = 0; i < texts.length; i++)
    {
      String text = texts[i];
      boolean valid = i % 2 == 0;
      Rig.edt(() -> capacity.getEditor().setItem(text));
      Rig.waitFor("'" + text + "' valid " + valid, () -> create.isEnabled() == valid);
    }
    Rig.close(w);
  }

  /** The blocks of the group's first member: where the next segment on its device starts. */
  static long memberBlocks(int raidGroup)
  {
    for (Object d : db.deviceDatabase.getDeviceList())
    {
      java.util.ArrayList segments = ((DeviceDescriptor)d).segmentArray;
      for (int i = 0; i + 1 < segments.size(); i++)
      {
        SegmentDescriptor s = (SegmentDescriptor)segments.get(i);
        if (s.status.equals("Member") && s.raidGroup.equals("" + raidGroup))
          return Long.parseLong(((SegmentDescriptor)segments.get(i + 1)).startingPlbn) - Long.parseLong(s.startingPlbn);
      }
    }
    return -1;
  }

  @Test
  public void b_blocksPerConfiguration()
  {
    // configuration, chunk size, rows chosen, blocks per member for "100 MB" (204800 blocks)
    Object[][] cases = {
      {"Striped", "64 KB", new int[] {0, 1, 2}, 68352L},         // 68266 rounded up to 128 blocks
      {"Mirrored", "8 KB", new int[] {0, 1}, 204800L},
      {"Mirrored Striped", "8 KB", new int[] {0, 1, 2, 3}, 102400L},
      {"Parity RAID", "8 KB", new int[] {0, 1, 2}, 102400L},
      // last: with the multi-member limit reached the dialog offers Contiguous alone, on device 3
      {"Contiguous", "8 KB", new int[] {0}, 204800L}};
    Window w = open();
    for (int i = 0; i < cases.length; i++)
    {
      Object[] c = cases[i];
      int number = Rig.createRaidGroup(w, "B" + i, (String)c[0], (String)c[1], "100 MB", (int[])c[2]);
      Rig.waitFor(c[0] + " group " + number, () -> db.raidGroupDatabase.get(number).status.equals("Online") && memberBlocks(number) > 0);
      assertEquals((String)c[0], c[3], memberBlocks(number));
      assertEquals(((int[])c[2]).length, Rig.members(number).size());
    }
    Rig.close(w);
  }

  @Test
  public void c_configurationsAtLimits()
  {
    // four multi-member groups: only Contiguous
    Window left = open();
    assertEquals(Arrays.asList("Contiguous"), Rig.items(left, "configurationComboBox"));

    // one fewer multi-member group, but four Contiguous groups: all but Contiguous
    int parity = -1;
    for (Object g : db.raidGroupDatabase.getRaidGroupList((String[])null))
      if (((RaidGroupDescriptor)g).configuration.equals("Parity RAID")) parity = ((RaidGroupDescriptor)g).raidGroup;
    String reply = Rig.execute("DeleteRaidGroup", "<si:RaidGroupParams><si:RaidGroup>" + parity + "</si:RaidGroup></si:RaidGroupParams>");
    assertTrue(reply, reply.startsWith("<Success"));
    Rig.waitFor("Parity RAID group gone", () -> db.raidGroupDatabase.getRaidGroupList((String[])null).size() == 7);
    // the dialog left open follows: it offers the freed number and the configurations
    String freed = "" + parity;
    Rig.waitFor("number " + freed + " offered", () -> Rig.items(left, "raidGroupNumberComboBox").contains(freed));
    assertEquals(Arrays.asList("Striped", "Mirrored", "Mirrored Striped", "Parity RAID"), Rig.items(left, "configurationComboBox"));
    Rig.close(left);
    Window w = open();
    JComboBox configurations = (JComboBox)Rig.field(w, "configurationComboBox");
    // choosing two configurations keeps every other configuration
    Rig.edt(() -> { configurations.setSelectedItem("Mirrored"); configurations.setSelectedItem("Striped"); });
    assertEquals(Arrays.asList("Striped", "Mirrored", "Mirrored Striped", "Parity RAID"), Rig.items(w, "configurationComboBox"));
    Rig.close(w);
  }
}
