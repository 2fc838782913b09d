import static org.junit.Assert.*;

import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue 4 through the main window as main() builds it: panes, tree highlighting, menu rules, polling. */
public class MainWindowTest
{
    static final String DATA = "controller SiI_3124 1 4 8 4 4\ndisk 0 40960\ndisk 1 40960\ndisk 2 81920\n"
        + "group 0 Data Mirrored New Online 128 5 0:0:10240 1:0:10240\nspare Global 2 0 1024\n";
    static StorageManagementUtility smu;

    @BeforeClass
    public static void start()
    {
        smu = Rig.start(DATA);
    }

    /** The Device, RAID Group and Legacy menu items MenuBar.update enabled, in this order. */
    static String enabledItems(StorageManagementUtility smu)
    {
        Object menuBar = smu.menubar;
        String[] items = {"createSpare", "deleteSpare", "deleteMember", "deleteOrphan", "createRaidGroup",
            "rebuildRaidGroup", "deleteRaidGroup", "createLegacyRaidGroup", "createLegacySpare",
            "rebuildLegacyRaidGroup", "deleteLegacyRaidGroup", "convertLegacySpare"};
        String[] enabled = {""};
        // read on the Swing thread, where MenuBar.update runs
        Rig.edt(() -> {
            for (String item : items)
                if (((JMenuItem) Rig.field(menuBar, item + "MenuItem")).isEnabled()) enabled[0] += item + " ";
        });
        return enabled[0].trim();
    }

    @Test
    public void windowShowsStatusBarDevicePanelAndTreeAndATreeSelectionOutlinesTheGroup()
    {
        String text = Rig.text(smu.getContentPane());
        assertTrue(text, text.contains(" Controller: SiI 3124"));
        assertTrue(text, text.contains(" Link Status: Connected"));
        assertTrue(smu.deviceChannelPanel.isShowing());
        assertEquals("Empty", smu.databaseManager.deviceDatabase.getDevice(3).status);
        assertEquals(2, smu.databaseManager.deviceDatabase.getDevice(1).segmentArray.size());

        JTree tree = (JTree) Rig.field(findTreePane(), "tree");
        assertEquals("Data (RG0)", tree.getPathForRow(1).getLastPathComponent().toString());
        assertEquals(-1, smu.deviceChannelPanel.raidGroupInFocus);
        Rig.edt(() -> tree.setSelectionRow(1));
        assertEquals(0, smu.deviceChannelPanel.raidGroupInFocus);
        Rig.edt(() -> tree.setSelectionRow(0));
        assertEquals(-1, smu.deviceChannelPanel.raidGroupInFocus);
    }

    static RaidGroupTreePane findTreePane()
    {
        JSplitPane split = (JSplitPane) smu.getContentPane().getComponent(1);
        return (RaidGroupTreePane) ((JScrollPane) split.getLeftComponent()).getViewport().getView();
    }

    @Test
    public void menuItemsFollowTheStateAndAnotherClientsChangeShowsWithinOnePoll()
    {
        // a Mirrored New group, a Global Spare at LBN 0 of disk 2, Available space, nothing at LBN 0 free
        assertEquals("createSpare deleteSpare deleteMember createRaidGroup deleteRaidGroup", enabledItems(smu));

        long begin = System.currentTimeMillis();
        assertEquals("<Success></Success>", Rig.host.request(0, "Execute", "<si:Request><si:Type>DeleteSpare</si:Type>"
            + "<si:SpareParams><si:Device>2</si:Device><si:StartingPlbn>0</si:StartingPlbn></si:SpareParams></si:Request>"));
        assertEquals("<Success></Success>", Rig.host.request(0, "Execute", "<si:Request><si:Type>CreateRaidGroup</si:Type>"
            + "<si:RaidGroupParams><si:Label>Fast</si:Label><si:RaidGroup>1</si:RaidGroup><si:Configuration>Striped"
            + "</si:Configuration><si:ChunkSize>128</si:ChunkSize><si:Capacity>-1</si:Capacity><si:RebuildPriority>5"
            + "</si:RebuildPriority><si:MetadataFormat>New</si:MetadataFormat>"
            + "<si:RaidMemberInfo><si:Device>0</si:Device><si:StartingPlbn>20971520</si:StartingPlbn></si:RaidMemberInfo>"
            + "<si:RaidMemberInfo><si:Device>1</si:Device><si:StartingPlbn>20971520</si:StartingPlbn></si:RaidMemberInfo>"
            + "</si:RaidGroupParams></si:Request>"));
        JTree tree = (JTree) Rig.field(findTreePane(), "tree");
        Rig.waitFor("the new group in the tree", () -> tree.getRowCount() > 2
            && tree.getPathForRow(2).getLastPathComponent().toString().equals("Fast (RG1)"));
        // LBN 0 of disk 2 is Available now, so a legacy group may be created; no spare is left
        Rig.waitFor("the menu update", () -> enabledItems(smu).equals(
            "createSpare deleteMember createRaidGroup deleteRaidGroup createLegacyRaidGroup"));
        assertTrue("one poll", System.currentTimeMillis() - begin < 7000);
        assertEquals("Available", ((SegmentDescriptor) smu.databaseManager.deviceDatabase.getDevice(2).segmentArray.get(0)).status);
        // the stand-in's events for both changes were read as well (the Event count is the unread events)
        Rig.waitFor("the events", () -> eventText().contains("RAID group 1 created"));
    }

    static String eventText()
    {
        String text = "";
        for (Object o : smu.databaseManager.eventDatabase.getEventList())
            text += ((EventDescriptor) o).EventMessage + "\n";
        return text;
    }
}
