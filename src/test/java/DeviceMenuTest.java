import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Device menu's jobs and the rules of its dialogs, each opened as the menu opens it, against
 * the stand-in. The tests share one controller; createSpare counts on the two seeded spares, so
 * the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceMenuTest
{
  static StorageManagementUtility utility;
  static DatabaseManager db;

  // Three New groups on four 40 GB disks: 0 and 1 Mirrored, 2 Striped; group 1 has a dedicated spare.
  static final String DATA = String.join("\n",
      "controller TestChip 1 4 5 4 4",
      "disk 0 40960", "disk 1 40960", "disk 2 40960", "disk 3 40960",
      "group 0 Mirror0 Mirrored New Online 128 5 0:0:10240 1:0:10240",
      "group 1 Mirror1 Mirrored New Online 128 5 0:10240:10240 1:10240:10240",
      "group 2 Stripe2 Striped New Online 128 5 2:0:10240 3:0:10240",
      "spare Global 2 10240 1024",
      "spare Dedicated 2 11264 1024 1",
      "orphan 3 10240 1024",
      "orphan 1 20480 1024", "");

  @BeforeClass
  public static void start() throws Exception
  {
    Rig.config.put("deleteMemberOption", "true");
    utility = Rig.start(DATA);
    db = utility.databaseManager;
  }

  static int count(String status)
  {
    return db.deviceDatabase.getSegmentList(new String[] {status}).size();
  }

  static String groupStatus(int raidGroup)
  {
    return db.raidGroupDatabase.get(raidGroup).status;
  }

  /** Opens a Delete dialog through its menu item, chooses the row (if any), deletes and answers. */
  static void delete(javax.swing.JMenuItem item, String title, String rowPattern, String answer)
  {
    Rig.confirm(Rig.open(item, title), rowPattern, "Delete", answer);
  }

  @Test
  public void createSpareGlobalAndDedicatedUpToTheLimit()
  {
    Window w = Rig.open(utility.menubar.createSpareMenuItem, "Create Spare");
    ArrayList boxes = Rig.find(w, JComboBox.class);
    JComboBox type = (JComboBox)boxes.get(0), group = (JComboBox)boxes.get(1);
    // Group 1 has its dedicated spare and Striped group 2 cannot rebuild: only 0 is offered.
    assertEquals(1, group.getItemCount());
    assertEquals("0", group.getItemAt(0));
    // Create with no segment chosen sends nothing
    Rig.edt(((JButton)Rig.field(w, "createButton"))::doClick);

    Rig.select(w, "0,.*");
    Rig.click(w, "Create");
    Rig.waitFor("a second global spare", () -> count("Global Spare") == 2);

    Rig.edt(() -> type.setSelectedItem("Dedicated"));
    Rig.select(w, ".*");
    Rig.click(w, "Create");
    Rig.waitFor("a dedicated spare for group 0", () -> count("Dedicated Spare") == 2);
    // group 0 now has one: no group is left, so Dedicated goes from the spare types
    Rig.waitFor("Dedicated gone", () -> group.getItemCount() == 0 && type.getItemCount() == 1);

    // another client deletes that spare: Dedicated returns with group 0 to choose, and makes it again
    String spare = "";
    for (Object o : db.deviceDatabase.getSegmentList(new String[] {"Dedicated Spare"}))
      if (((SegmentDescriptor)o).raidGroup.equals("0"))
        spare = "<si:Device>" + ((SegmentDescriptor)o).device + "</si:Device><si:StartingPlbn>" + ((SegmentDescriptor)o).startingPlbn + "</si:StartingPlbn>";
    String reply = Rig.execute("DeleteSpare", "<si:SpareParams>" + spare + "</si:SpareParams>");
    assertTrue(reply, reply.startsWith("<Success"));
    Rig.waitFor("Dedicated back", () -> type.getItemCount() == 2);
    Rig.edt(() -> type.setSelectedItem("Dedicated"));
    assertEquals("0", group.getSelectedItem());
    Rig.select(w, ".*");
    Rig.click(w, "Create");
    Rig.waitFor("Dedicated gone again", () -> count("Dedicated Spare") == 2 && group.getItemCount() == 0 && type.getItemCount() == 1);

    // A reply that finds the database at four New spares (maximum RAID groups 5, less one)
    // turns Create off; five spares turn the menu item off.
    Rig.select(w, ".*");
    Rig.click(w, "Create");
    Rig.waitFor("a third global spare", () -> count("Global Spare") == 3);
    JButton create = (JButton)Rig.find(w, JButton.class).get(0);
    Rig.waitFor("Create turned off", () -> !create.isEnabled());
    Rig.waitFor("menu item off", () -> !utility.menubar.createSpareMenuItem.isEnabled());
    Rig.close(w);
  }

  @Test
  public void deleteMemberMakesMirroredGroupReduced()
  {
    // group 0's member on device 0 at LBN 0: Member, Status, PathId, TargetId, Starting LBN
    delete(utility.menubar.deleteMemberMenuItem, "Delete Member", "0,Online,0,0,0", "Yes");
    Rig.waitFor("group 0 Reduced", () -> groupStatus(0).equals("Reduced"));
    assertEquals("Online", groupStatus(1));
  }

  @Test
  public void deleteMemberSortedAnewKeepsTheSelectionOnShownRows()
  {
    Window w = Rig.open(utility.menubar.deleteMemberMenuItem, "Delete Member");
    MemberTable members = (MemberTable)Rig.field(w, "memberTable");
    Rig.select(w, ".*");
    // sorted by descending member number while a row is selected
    Rig.edt(() -> members.setSortDescriptors(new SortDescriptor[] {new SortDescriptor(0, 0), null, null}));
    KTable table = members.getTable();
    Rig.edt(() -> assertTrue(table.getSelectionModel().getMaxSelectionIndex() < table.getRowCount()));
    Rig.click(w, "Cancel");
    Rig.waitClosed(w);
  }

  @Test
  public void deleteOrphan()
  {
    delete(utility.menubar.deleteOrphanMenuItem, "Delete Orphan", "3,.*", "Yes");
    Rig.waitFor("orphan on device 3 gone", () -> count("Orphan") == 1);
  }

  @Test
  public void deleteSpare()
  {
    int global = count("Global Spare");
    // the seeded global spare: device 2 at 10 GB
    delete(utility.menubar.deleteSpareMenuItem, "Delete Spare", "2,1 GB,20971520", "Yes");
    Rig.waitFor("global spare gone", () -> count("Global Spare") == global - 1);
  }

  @Test
  public void deviceSummaryFollowsChanges() throws Exception
  {
    Window w = Rig.open(utility.menubar.deviceSummaryMenuItem, "Device Summary");
    String text = Rig.text(w);
    assertTrue(text, text.contains(" Member") && text.contains(" 40 GB") && text.contains(" 20971520"));
    int spares = text.split(" Global Spare").length;

    // another client makes a global spare at the start of device 3's free space
    String start = "";
    for (Object o : db.deviceDatabase.getDevice(3).segmentArray)
      if (((SegmentDescriptor)o).status.equals("Available")) start = ((SegmentDescriptor)o).startingPlbn;
    String reply = Rig.execute("CreateSpare", "<si:SpareParams><si:Type>Global</si:Type><si:Device>3</si:Device>"
        + "<si:StartingPlbn>" + start + "</si:StartingPlbn><si:Capacity>262144</si:Capacity></si:SpareParams>");
    assertTrue(reply, reply.startsWith("<Success"));
    Rig.waitFor("the new spare listed", () -> Rig.text(w).split(" Global Spare").length == spares + 1);
    Rig.close(w);
  }

  @Test
  public void rulesNoAndNothingChosenLeaveStateAndRefusalShowsReason() throws Exception
  {
    // No at the confirmation sends nothing
    delete(utility.menubar.deleteMemberMenuItem, "Delete Member", "1,Online,0,1,20971520", "No");

    // Delete Orphan with nothing chosen asks, and Yes sends nothing
    int orphans = count("Orphan");
    delete(utility.menubar.deleteOrphanMenuItem, "Delete Orphan", null, "Yes");

    // The controller refuses to take a member from Striped group 2
    delete(utility.menubar.deleteMemberMenuItem, "Delete Member", "0,Online,0,2,0", "Yes");
    Window error = Rig.window("Delete Member Error");
    assertTrue(Rig.text(error), Rig.text(error).contains("The Requested Operation Failed: Striped RAID group 2 has no redundancy"));
    Rig.click(error, "OK");

    // the stand-in itself, after the refusal's reply: group 1 still Online, the orphans kept
    String groups = Rig.host.request(0, "Get", "<si:Request><si:Type>RaidGroupInfo</si:Type></si:Request>");
    assertTrue(groups, groups.contains("<RaidGroup>1</RaidGroup><Label>Mirror1</Label><Configuration>Mirrored</Configuration><Status>Online"));
    String devices = Rig.host.request(0, "Get", "<si:Request><si:Type>DeviceInfo</si:Type></si:Request>");
    assertEquals(orphans, devices.split("<Status>Orphan<").length - 1);
  }
}
