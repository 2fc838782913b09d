/*
 * Opens the RAID Group menu's dialogs through their menu items, drives them with Rig, and checks
 * the results in the program's databases once polling catches up. The tests create groups, rebuild
 * group 5, show the summary and delete, in that order. Each test relies on what the earlier ones
 * left: the Mirrored group made first is deleted last as group 0, and the summary reads group 5's
 * rebuilt member.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JTable;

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

  @Test
  public void a_createMirroredAndStripedAndParityRefused()
  {
    Window w = Rig.open(utility.menubar.createRaidGroupMenuItem, "Create RAID Group");
    // createRaidGroup returns the number the dialog had selected; the last test expects this
    // Mirrored group to be number 0.
    int mirrored = Rig.createRaidGroup(w, "Mirror", "Mirrored", "8 KB", "1 GB", 0, 1);
    // the RAID group database's update also resets the label field, so the next label waits for it
    Rig.waitFor("Mirrored group on two disks", () -> Rig.members(mirrored).size() == 2 && db.raidGroupDatabase.get(mirrored).status.equals("Online"));
    // The dialog stays open between creates, so the next create must wait until the used number
    // leaves the number list.
    Rig.waitFor("number " + mirrored + " no longer offered", () -> !Rig.items(w, "raidGroupNumberComboBox").contains("" + mirrored));

    int striped = Rig.createRaidGroup(w, "Stripe", "Striped", "8 KB", "1 GB", 0, 1, 2);
    Rig.waitFor("Striped group on three disks", () -> Rig.members(striped).size() == 3 && db.raidGroupDatabase.get(striped).status.equals("Online"));
    assertEquals("Striped", db.raidGroupDatabase.get(striped).configuration);
    assertEquals("Stripe", db.raidGroupDatabase.get(striped).label);

    // Only row 3 is selected, so the Parity request has one member, and the controller refuses it
    // with an error dialog.
    int parity = Rig.createRaidGroup(w, "Parity", "Parity RAID", "8 KB", "1 GB", 3);
    Window error = Rig.window("Create RAID Group Error");
    assertTrue(Rig.text(error), Rig.text(error).contains("The Requested Operation Failed: Parity RAID cannot have 1 member(s)"));
    Rig.click(error, "OK");
    // No Member segments carry the refused group's number.
    assertEquals(0, Rig.members(parity).size());
    Rig.close(w);
  }

  @Test
  public void b_rebuildRunsToOnline()
  {
    Window w = Rig.open(utility.menubar.rebuildRaidGroupMenuItem, "Rebuild RAID Group");
    Rig.edt(() -> {
      ((JTable)Rig.field(w, "raidGroupTable")).setRowSelectionInterval(0, 0);
      JTable segments = ((SegmentTable)Rig.field(w, "segmentTable")).segmentTable;
      segments.setRowSelectionInterval(segments.getRowCount() - 1, segments.getRowCount() - 1);
    });
    Rig.click(w, "Rebuild");
    Rig.waitClosed(w);
    Rig.waitFor("group 5 Rebuilding", () -> db.raidGroupDatabase.get(5).status.equals("Rebuilding"));
    // progress() is -1 until a task exists, so the test first waits for any task and then for its
    // progress to exceed the first value read.
    Rig.waitFor("a rebuild task", () -> progress() >= 0);
    int progress = progress();
    Rig.waitFor("rebuild progress rises", () -> progress() > progress);
    Rig.waitFor("group 5 Online", () -> db.raidGroupDatabase.get(5).status.equals("Online"));
    assertEquals(2, Rig.members(5).size());
  }

  static int progress()
  {
    ArrayList tasks = db.taskDatabase.getTaskList();
    // Parses the first task's progress string as an integer, and returns -1 for an empty task
    // list.
    return tasks.size() == 0 ? -1 : Integer.parseInt(((TaskDescriptor)tasks.get(0)).progress);
  }

  @Test
  public void c_summaryShowsAndFollows()
  {
    Window w = Rig.open(utility.menubar.raidGroupSummaryMenuItem, "RAID Group Summary");
    String text = Rig.text(w);
    assertTrue(text, text.contains("Mirror5") && text.contains("Stripe"));
    // RAID Group, Member, Status, Device, Starting LBN of group 5's rebuilt member on device 3
    assertTrue(text, text.contains("5\n1\nOnline\n3\n0"));

    // another client deletes the Striped group
    String reply = Rig.execute("DeleteRaidGroup", "<si:RaidGroupParams><si:RaidGroup>1</si:RaidGroup></si:RaidGroupParams>");
    assertTrue(reply, reply.startsWith("<Success"));
    // The open summary follows database updates, so the Striped label disappears without reopening
    // the dialog.
    Rig.waitFor("Striped group gone from the summary", () -> !Rig.text(w).contains("Stripe"));
    Rig.close(w);
  }

  @Test
  public void d_deleteFreesSegments()
  {
    // Selects the row that begins 0,Mirror, clicks Delete and answers Yes in the Delete RAID Group
    // Verification dialog.
    Rig.confirm(Rig.open(utility.menubar.deleteRaidGroupMenuItem, "Delete RAID Group"), "0,Mirror,.*", "Delete", "Yes");
    // Only group 5 remains, since group 1 was deleted in the summary test.
    Rig.waitFor("group 0 gone", () -> Rig.members(0).size() == 0 && db.raidGroupDatabase.getRaidGroupList((String[])null).size() == 1);
    // device 1 is whole again
    assertEquals(1, db.deviceDatabase.getDevice(1).segmentArray.size());
    assertEquals("Available", ((SegmentDescriptor)db.deviceDatabase.getDevice(1).segmentArray.get(0)).status);
  }
}
