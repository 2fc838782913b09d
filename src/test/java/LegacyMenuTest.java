import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Legacy Support menu's jobs, each dialog opened as the menu opens it, against the stand-in.
 * One controller's state carries from job to job, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LegacyMenuTest
{
  static StorageManagementUtility utility;
  static DatabaseManager db;

  // Old Mirrored group 0 is Reduced (disk 0), Old group 1 is Online (disk 1), a Legacy Spare on
  // disk 2, disk 3 free; everything from LBN 0. At most 2 Contiguous groups (1 path x 1 target x 2).
  static final String DATA = String.join("\n",
      "controller TestChip 1 1 8 2 8",
      "disk 0 2048", "disk 1 2048", "disk 2 2048", "disk 3 2048",
      "group 0 - Mirrored Old Reduced 16 5 0:0:512 -",
      "group 1 - Contiguous Old Online 16 5 1:0:512",
      "spare Legacy 2 0 512", "");

  @BeforeClass
  public static void start() throws Exception
  {
    Rig.config.put("legacySupportOption", "true");
    utility = Rig.start(DATA);
    db = utility.databaseManager;
  }

  /** Status of the segment at LBN 0 of the device. */
  static String lbn0(int device)
  {
    return ((SegmentDescriptor)db.deviceDatabase.getDevice(device).segmentArray.get(0)).status;
  }

  @Test
  public void a_rebuildLegacyRaidGroupFromLbn0()
  {
    Window w = Rig.open(utility.menubar.rebuildLegacyRaidGroupMenuItem, "Rebuild Legacy RAID Group");
    JTable segments = ((SegmentTable)Rig.field(w, "segmentTable")).segmentTable;
    // only disk 3 is Available from LBN 0
    assertEquals(1, segments.getRowCount());
    Rig.edt(() -> {
      ((JTable)Rig.field(w, "raidGroupTable")).setRowSelectionInterval(0, 0);
      segments.setRowSelectionInterval(0, 0);
    });
    Rig.click(w, "Rebuild");
    Rig.waitFor("group 0 Online on disks 0 and 3", () -> db.raidGroupDatabase.get(0).status.equals("Online") && lbn0(3).equals("Member"));
  }

  @Test
  public void b_convertLegacyRaidGroup()
  {
    Rig.confirm(Rig.open(utility.menubar.convertLegacyRaidGroupMenuItem, "Convert Legacy RAID Group"), "1,,Contiguous,.*,Old", "Convert", "Yes");
    Rig.waitFor("group 1 New", () -> db.raidGroupDatabase.get(1).metadataFormat.equals("New"));
    assertEquals("RaidGroup 1", db.raidGroupDatabase.get(1).label);
  }

  @Test
  public void c_convertLegacySpare()
  {
    Rig.confirm(Rig.open(utility.menubar.convertLegacySpareMenuItem, "Convert Legacy Spare"), "2,.*", "Convert", "Yes");
    Rig.waitFor("global spare on disk 2", () -> lbn0(2).equals("Global Spare"));
  }

  @Test
  public void d_deleteLegacyRaidGroup()
  {
    Rig.confirm(Rig.open(utility.menubar.deleteLegacyRaidGroupMenuItem, "Delete Legacy RAID Group"), "0,.*", "Delete", "Yes");
    // the device and RAID group updates come one after the other
    Rig.waitFor("disks 0 and 3 Available, no Old group", () -> lbn0(0).equals("Available") && lbn0(3).equals("Available")
        && db.raidGroupDatabase.getRaidGroupList(null, false, "Old").size() == 0);
  }

  @Test
  public void e_createLegacyRaidGroup()
  {
    Window w = Rig.open(utility.menubar.createLegacyRaidGroupMenuItem, "Create Legacy RAID Group");
    assertTrue(Rig.items(w, "raidGroupNumberComboBox").contains("0"));
    int number = Rig.createRaidGroup(w, null, "Contiguous", "8 KB", "1 GB", 0);
    Rig.waitFor("Old group on disk 0", () -> lbn0(0).equals("Member") && db.raidGroupDatabase.get(number).metadataFormat.equals("Old"));
    // the second Contiguous group reaches the limit: Contiguous goes, and choosing two configurations keeps the rest
    Rig.waitFor("Contiguous gone", () -> !Rig.items(w, "configurationComboBox").contains("Contiguous"));
    JComboBox configurations = (JComboBox)Rig.field(w, "configurationComboBox");
    Rig.edt(() -> { configurations.setSelectedItem("Mirrored"); configurations.setSelectedItem("Striped"); });
    assertEquals(Arrays.asList("Striped", "Mirrored", "Mirrored Striped", "Parity RAID"), Rig.items(w, "configurationComboBox"));
    Rig.close(w);
  }

  @Test
  public void f_createLegacySpare()
  {
    Window w = Rig.open(utility.menubar.createLegacySpareMenuItem, "Create Legacy Spare");
    // Create with no segment chosen sends nothing
    Rig.edt(((JButton)Rig.field(w, "createButton"))::doClick);
    Rig.edt(() -> ((JComboBox)Rig.field(w, "capacityComboBox")).setSelectedItem("512 MB"));
    Rig.select(w, "3,.*");
    Rig.click(w, "Create");
    Rig.waitFor("legacy spare on disk 3", () -> lbn0(3).equals("Legacy Spare"));
    Rig.close(w);
  }

  @Test
  public void g_deleteLegacySpare()
  {
    Rig.confirm(Rig.open(utility.menubar.deleteLegacySpareMenuItem, "Delete Legacy Spare"), "3,.*", "Delete", "Yes");
    Rig.waitFor("disk 3 Available", () -> lbn0(3).equals("Available"));
  }
}
