/*
 * Starts the program once, before all tests, against a controller host fed with DATA, then checks
 * the main window as built: the status bar text, the device panel, the RAID group tree, and how
 * selecting a tree row sets the panel's raidGroupInFocus. The second test changes the controller
 * through Rig.execute, outside the GUI. It then waits for the program's polling to show the new
 * group in the tree, a new set of enabled menu items and the new events. Both tests share the one
 * program in smu, so the second sees whatever the first leaves.
 */
import static org.junit.Assert.*;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main window as main() builds it: panes, tree highlighting, menu rules, polling. */
public class MainWindowTest
{
    /**
     * Group 0 is Mirrored and Online, and a Global spare sits on disk 2; the menu assertions in
     * the second test depend on both.
     */
    static final String DATA = "controller RC_3124 1 4 8 4 4\ndisk 0 40960\ndisk 1 40960\ndisk 2 81920\n"
        + "group 0 Data Mirrored New Online 128 5 0:0:10240 1:0:10240\nspare Global 2 0 1024\n";
    static StorageManagementUtility smu;

    @BeforeClass
    public static void start()
    {
        smu = Rig.start(DATA);
    }

    @Test
    public void windowShowsStatusBarDevicePanelAndTreeAndATreeSelectionOutlinesTheGroup()
    {
        String text = Rig.text(smu.getContentPane());
        assertTrue(text, text.contains(" Controller: RC 3124"));
        assertTrue(text, text.contains(" Link Status: Connected"));
        assertTrue(smu.deviceChannelPanel.isShowing());
        // No disk line names device 3, yet the device database holds a device 3 with status Empty.
        assertEquals("Empty", smu.databaseManager.deviceDatabase.getDevice(3).status);
        assertEquals(2, smu.databaseManager.deviceDatabase.getDevice(1).segmentArray.size());

        JTree tree = (JTree) Rig.field(findTreePane(), "tree");
        assertEquals("Data (RG0)", tree.getPathForRow(1).getLastPathComponent().toString());
        // A value of -1 means no group is outlined. Row 1 is group 0's node, so selecting it gives
        // 0, and selecting the root row 0 clears it again.
        assertEquals(-1, smu.deviceChannelPanel.raidGroupInFocus);
        Rig.edt(() -> tree.setSelectionRow(1));
        assertEquals(0, smu.deviceChannelPanel.raidGroupInFocus);
        Rig.edt(() -> tree.setSelectionRow(0));
        assertEquals(-1, smu.deviceChannelPanel.raidGroupInFocus);
    }

    static RaidGroupTreePane findTreePane()
    {
        // The second component of the content pane is expected to be the split pane; its left side
        // is a scroll pane whose view is the tree pane.
        JSplitPane split = (JSplitPane) smu.getContentPane().getComponent(1);
        return (RaidGroupTreePane) ((JScrollPane) split.getLeftComponent()).getViewport().getView();
    }

    @Test
    public void menuItemsFollowTheStateAndAnotherClientsChangeShowsWithinOnePoll()
    {
        // a Mirrored New group, a Global Spare at LBN 0 of disk 2, Available space, nothing at LBN 0 free
        assertEquals("createSpare deleteSpare deleteMember createRaidGroup deleteRaidGroup", Rig.enabledItems());

        assertEquals("<Success></Success>", Rig.execute("DeleteSpare",
            "<si:SpareParams><si:Device>2</si:Device><si:StartingPlbn>0</si:StartingPlbn></si:SpareParams>"));
        assertEquals("<Success></Success>", Rig.execute("CreateRaidGroup",
            "<si:RaidGroupParams><si:Label>Fast</si:Label><si:RaidGroup>1</si:RaidGroup><si:Configuration>Striped"
            + "</si:Configuration><si:ChunkSize>128</si:ChunkSize><si:Capacity>-1</si:Capacity><si:RebuildPriority>5"
            + "</si:RebuildPriority><si:MetadataFormat>New</si:MetadataFormat>"
            + "<si:RaidMemberInfo><si:Device>0</si:Device><si:StartingPlbn>20971520</si:StartingPlbn></si:RaidMemberInfo>"
            + "<si:RaidMemberInfo><si:Device>1</si:Device><si:StartingPlbn>20971520</si:StartingPlbn></si:RaidMemberInfo>"
            + "</si:RaidGroupParams>"));
        JTree tree = (JTree) Rig.field(findTreePane(), "tree");
        // Rows 0 and 1 hold the root and Data (RG0), so the new group shows as row 2 once a poll
        // has rebuilt the tree.
        Rig.waitFor("the new group in the tree", () -> tree.getRowCount() > 2
            && tree.getPathForRow(2).getLastPathComponent().toString().equals("Fast (RG1)"));
        // LBN 0 of disk 2 is Available now, so a legacy group may be created; no spare is left
        Rig.waitFor("the menu update", () -> Rig.enabledItems().equals(
            "createSpare deleteMember createRaidGroup deleteRaidGroup createLegacyRaidGroup"));
        assertEquals("Available", ((SegmentDescriptor) smu.databaseManager.deviceDatabase.getDevice(2).segmentArray.get(0)).status);
        // the stand-in's events for both changes were read as well (the Event count is the unread events)
        Rig.waitFor("the events", () -> Rig.events().contains("RAID group 1 created"));
    }
}
