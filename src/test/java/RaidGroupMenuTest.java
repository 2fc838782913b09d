import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The RAID Group menu's jobs, each dialog opened as the menu opens it, against the stand-in. The
 * tests share one controller and build on each other, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaidGroupMenuTest
{
  static StorageManagementUtility utility;
  static DatabaseManager db;

  // Four 4 GB disks; Mirrored group 5 is Reduced, its second member missing.
  static final String DATA = String.join("\n",
      "controller TestChip 1 4 8 2 8",
      "disk 0 4096", "disk 1 4096", "disk 2 4096", "disk 3 4096",
      "group 5 Mirror5 Mirrored New Reduced 16 5 0:0:512 -", "");

  @BeforeClass
  public static void start() throws Exception
  {
    utility = Rig.start(DATA);
    db = utility.databaseManager;
  }

  /** "device:startingPlbn" of each segment of the group. */
  static ArrayList members(int raidGroup)
  {
    ArrayList found = new ArrayList();
    DeviceDatabase devices = StorageManagementUtility.storageManagementUtility.databaseManager.deviceDatabase;
    for (Object o : devices.getSegmentList(new String[] {"Member"}))
    {
      SegmentDescriptor s = (SegmentDescriptor)o;
      if (s.raidGroup.equals(Integer.toString(raidGroup))) found.add(s.device + ":" + s.startingPlbn);
    }
    return found;
  }

  /**
   * Fills in CreateRaidGroupBox (or CreateLegacyRaidGroupBox), selects the segment rows, clicks
   * Create once the dialog enables it, and returns the group number it sent.
   */
  static int create(Window w, String label, String configuration, String chunkSize, String capacity, int... rows)
  {
    Rig.edt(() -> {
      ((JComboBox)Rig.field(w, "configurationComboBox")).setSelectedItem(configuration);
      ((JComboBox)Rig.field(w, "chunkSizeComboBox")).setSelectedItem(chunkSize);
      ((JComboBox)Rig.field(w, "capacityComboBox")).setSelectedItem(capacity);
      if (label != null) ((JTextField)Rig.field(w, "raidGroupLabelField")).setText(label);
      JTable table = ((SegmentTable)Rig.field(w, "segmentTable")).getTable();
      table.clearSelection();
      for (int row : rows) table.addRowSelectionInterval(row, row);
    });
    Rig.waitFor("Create enabled", () -> ((JButton)Rig.field(w, "createButton")).isEnabled());
    int number = Integer.parseInt((String)((JComboBox)Rig.field(w, "raidGroupNumberComboBox")).getSelectedItem());
    Rig.click(w, "Create");
    return number;
  }

  static boolean offered(Window w, String comboField, String item)
  {
    JComboBox box = (JComboBox)Rig.field(w, comboField);
    for (int i = 0; i < box.getItemCount(); i++)
      if (box.getItemAt(i).equals(item)) return true;
    return false;
  }

  @Test
  public void a_createMirroredAndStripedAndParityRefused()
  {
    Window w = DeviceMenuTest.open(utility.menubar.createRaidGroupMenuItem, "Create RAID Group");
    int mirrored = create(w, "Mirror", "Mirrored", "8 KB", "1 GB", 0, 1);
    // the RAID group database's update also resets the label field, so the next label waits for it
    Rig.waitFor("Mirrored group on two disks", () -> members(mirrored).size() == 2 && db.raidGroupDatabase.get(mirrored).status.equals("Online"));
    Rig.waitFor("number " + mirrored + " no longer offered", () -> !offered(w, "raidGroupNumberComboBox", "" + mirrored));

    int striped = create(w, "Stripe", "Striped", "8 KB", "1 GB", 0, 1, 2);
    Rig.waitFor("Striped group on three disks", () -> members(striped).size() == 3 && db.raidGroupDatabase.get(striped).status.equals("Online"));
    assertEquals("Striped", db.raidGroupDatabase.get(striped).configuration);
    assertEquals("Stripe", db.raidGroupDatabase.get(striped).label);

    int parity = create(w, "Parity", "Parity RAID", "8 KB", "1 GB", 3);
    Window error = Rig.window("Create RAID Group Error");
    assertTrue(Rig.text(error), Rig.text(error).contains("The Requested Operation Failed: Parity RAID cannot have 1 member(s)"));
    Rig.click(error, "OK");
    assertEquals(0, members(parity).size());
    Rig.click(w, "Close");
    DeviceMenuTest.waitClosed(w);
  }

  @Test
  public void b_rebuildRunsToOnline()
  {
    Window w = DeviceMenuTest.open(utility.menubar.rebuildRaidGroupMenuItem, "Rebuild RAID Group");
    Rig.edt(() -> {
      ((JTable)Rig.field(w, "raidGroupTable")).setRowSelectionInterval(0, 0);
      JTable segments = ((SegmentTable)Rig.field(w, "segmentTable")).getTable();
      segments.setRowSelectionInterval(segments.getRowCount() - 1, segments.getRowCount() - 1);
    });
    Rig.click(w, "Rebuild");
    DeviceMenuTest.waitClosed(w);
    Rig.waitFor("group 5 Rebuilding", () -> db.raidGroupDatabase.get(5).status.equals("Rebuilding"));
    Rig.waitFor("a rebuild task", () -> progress() >= 0);
    int progress = progress();
    Rig.waitFor("rebuild progress rises", () -> progress() > progress);
    Rig.waitFor("group 5 Online", () -> db.raidGroupDatabase.get(5).status.equals("Online"));
    assertEquals(2, members(5).size());
  }

  static int progress()
  {
    ArrayList tasks = db.taskDatabase.getTaskList();
    return tasks.size() == 0 ? -1 : Integer.parseInt(((TaskDescriptor)tasks.get(0)).progress);
  }

  @Test
  public void c_summaryShowsAndFollows()
  {
    Window w = DeviceMenuTest.open(utility.menubar.raidGroupSummaryMenuItem, "RAID Group Summary");
    String text = Rig.text(w);
    assertTrue(text, text.contains("Mirror5") && text.contains("Stripe"));
    // RAID Group, Member, Status, Device, Starting LBN of group 5's rebuilt member on device 3
    assertTrue(text, text.contains("5\n1\nOnline\n3\n0"));

    // another client deletes the Striped group
    String reply = Rig.host.request(0, "Execute", "<si:Request><si:Type>DeleteRaidGroup</si:Type>"
        + "<si:RaidGroupParams><si:RaidGroup>1</si:RaidGroup></si:RaidGroupParams></si:Request>");
    assertTrue(reply, reply.startsWith("<Success"));
    Rig.waitFor("Striped group gone from the summary", () -> !Rig.text(w).contains("Stripe"));
    Rig.click(w, "Close");
    DeviceMenuTest.waitClosed(w);
  }

  @Test
  public void d_deleteFreesSegments()
  {
    Window w = DeviceMenuTest.open(utility.menubar.deleteRaidGroupMenuItem, "Delete RAID Group");
    DeviceMenuTest.select(w, "0,Mirror,.*");
    Rig.click(w, "Delete");
    Rig.answer("Delete RAID Group Verification", "Yes");
    Rig.waitFor("group 0 gone", () -> members(0).size() == 0 && db.raidGroupDatabase.getRaidGroupList((String[])null).size() == 1);
    // device 1 is whole again
    assertEquals(1, db.deviceDatabase.getDevice(1).segmentArray.size());
    assertEquals("Available", ((SegmentDescriptor)db.deviceDatabase.getDevice(1).segmentArray.get(0)).status);
    DeviceMenuTest.waitClosed(w);
  }
}
