import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the database queries rest on, over loaded data as the program loads it (the last test changes it). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseRulesTest
{
    // 4 group numbers, 1 Contiguous group per device, 2 multi-member groups
    static final String DATA = "controller RC_3124 1 4 4 1 2\ndisk 0 25600\ndisk 1 40960\ndisk 2 40960\ndisk 3 40960\n"
        + "group 0 - Mirrored Old Online 128 5 0:0:20480 1:0:20480\n"
        + "group 2 Data Mirrored New Reduced 128 5 2:10240:10240 -\n"
        + "group 3 Cont Contiguous New Online 128 5 3:0:5120\n"
        + "spare Dedicated 3 5120 10240 2\nspare Global 1 20480 1024\nspare Legacy 2 0 5120\norphan 2 20480 1024\n";
    /**
     * Shared by all tests; it is filled once by start and never reset between tests.
     */
    static DatabaseManager dm;

    @BeforeClass
    public static void start()
    {
        dm = Rig.start(DATA).databaseManager;
    }

    static String join(String[] strings)
    {
        return String.join(",", strings);
    }

    @Test
    public void groupNumbersAndLabelsOfferedAreTheFreeOnes()
    {
        RaidGroupDatabase r = dm.raidGroupDatabase;
        assertEquals(4, dm.maximumRaidGroups);
        // Numbers 0, 2 and 3 are used out of 4, so 1 is the only free one.
        assertEquals("1", join(r.getAvailableRaidGroupNumbers()));
        assertEquals("1", join(r.getAvailableLegacyRaidGroupNumbers()));
        assertEquals(1, r.getNextAvailableRaidGroup());
        assertFalse(r.legacyRaidGroupMaxReached());
        // dedicated spares serve the redundant New groups only
        assertEquals("2", join(r.getUsedRaidGroupNumbers(new String[] {"New"}, true)));
        // Without the redundancy filter, Contiguous group 3 is listed too.
        assertEquals("2,3", join(r.getUsedRaidGroupNumbers(new String[] {"New"}, false)));
        String[] live = {"Online", "Reduced"};
        // The free number "1" gives the label "Group 1".
        assertEquals("Group 1", r.generateRaidGroupLabel(live, new String[] {"1"}));
        // Data is found only while Reduced is among the statuses searched, as the next check
        // shows.
        assertTrue(r.raidGroupLabelExists(live, "Data"));
        assertFalse(r.raidGroupLabelExists(new String[] {"Online"}, "Data"));
        // A free number still has an entry, with status "Unknown".
        assertEquals("Unknown", r.get(1).status);
    }

    @Test
    public void reducedLegacyAndConfigurationCounts()
    {
        RaidGroupDatabase r = dm.raidGroupDatabase;
        assertTrue(r.newReducedRaidGroupExists());
        assertFalse(r.legacyReducedRaidGroupExists());
        assertTrue(r.legacyRaidGroupExists());
        // Only group 0 is Old; it is Online, so no legacy group is Reduced.
        assertEquals(1, r.getLegacyRaidGroupCount());
        // Groups 0 and 2 each list two members, while Contiguous group 3 has one.
        assertEquals(2, r.getMultiMemRaidGroupCount());
        assertEquals(1, r.getRaidGroupCount(new String[] {"Contiguous"}));
        // Delete Member needs an Online redundant New group: Data is Reduced
        assertEquals(0, r.getRaidGroupList(new String[] {"Online"}, true, "New").size());
        // The "-" in group 2's data adds no member.
        assertEquals(1, r.get(2).memberArray.size());
        assertEquals("createSpare deleteSpare deleteOrphan createRaidGroup rebuildRaidGroup deleteRaidGroup "
            + "deleteLegacyRaidGroup convertLegacySpare", Rig.enabledItems());
    }

    @Test
    public void spareCountsAndBootableSegments()
    {
        DeviceDatabase d = dm.deviceDatabase;
        // The Dedicated and the Global spare; the Legacy Spare is not counted.
        assertEquals(2, d.getNumberOfNewSpares());
        assertTrue(d.newSpareExists());
        assertTrue(d.legacySpareExists());
        assertTrue(d.orphanedSegmentExists());
        // LBN 0 of every disk is taken (the Legacy Spare holds disk 2's)
        assertEquals(0, d.getBootableSegmentCount());
        assertFalse(d.legacyBootSupportable());
        assertFalse(d.availableLbn0SegmentExists());
    }

    /**
     * Joins the device and Starting LBN columns of each shown row, for example "2:10485760".
     */
    static String rows(SegmentTable table)
    {
        String rows = "";
        for (int i = 0; i < table.segmentTable.getRowCount(); i++)
            rows += table.segmentTable.getValueAt(i, 0).toString().trim() + ":" + table.segmentTable.getValueAt(i, 2).toString().trim() + " ";
        return rows.trim();
    }

    @Test
    public void tablesFilterByFormatContiguousLimitAndSpareSizeAndFollowChanges()
    {
        String[] available = {"Available"};
        SegmentTable[] t = new SegmentTable[3];
        // The tables are built on the Swing thread.
        Rig.edt(() -> {
            t[0] = new SegmentTable(dm, null, "Device,Capacity,Starting LBN", available, 6, "New");
            t[1] = new SegmentTable(dm, null, "Device,Capacity,Starting LBN", available, 6, "Old");
            t[2] = new SegmentTable(dm, null, "Device,Capacity,Starting LBN", new String[] {"Orphan"}, 6, "New");
        });
        // Each LBN is the MB offset in DATA times 2048: disk 0 is free after its 20480 MB member
        // (41943040), disk 1 after the 1024 MB global spare at 20480 (21504, 44040192), and disk 3
        // after the dedicated spare ending at 15360 (31457280).
        assertEquals("0:41943040 1:44040192 2:10485760 2:44040192 3:31457280", rows(t[0]));
        // Nothing is free from LBN 0, so the Old table is empty.
        assertEquals("", rows(t[1]));
        assertEquals("2:41943040", rows(t[2]));
        // disk 3 already holds the one Contiguous group a device may hold
        Rig.edt(() -> t[0].segmentTableCreateUpdate(1));
        assertEquals("0:41943040 1:44040192 2:10485760 2:44040192", rows(t[0]));
        // a spare of group 2 (10 GB members on disk 2): not on disk 2, not smaller (disk 0 has 5 GB)
        Rig.edt(() -> t[0].segmentTableSpareUpdate(2));
        // Disk 0 is left with 25600 - 20480 = 5120 MB, less than the 10240 MB member, while disk 1
        // has 19456 and disk 3 has 25600.
        assertEquals("1:44040192 3:31457280", rows(t[0]));
        Rig.edt(() -> t[0].segmentTable.setRowSelectionInterval(1, 1));
        // Row 1 of the filtered table is disk 3, so the selection follows the shown rows.
        assertEquals("3", ((SegmentDescriptor) t[0].getSelectedSegments().get(0)).device);

        // the Legacy Spare deleted by another client frees LBN 0 of disk 2; the tables follow
        Rig.execute("DeleteSpare", "<si:SpareParams><si:Device>2</si:Device><si:StartingPlbn>0</si:StartingPlbn></si:SpareParams>");
        Rig.waitFor("LBN 0 of disk 2 in the Old table", () -> rows(t[1]).equals("2:0"));
        assertEquals(1, dm.deviceDatabase.getBootableSegmentCount());
        assertTrue(dm.deviceDatabase.legacyBootSupportable());
        // convertLegacySpare is gone now that the Legacy Spare is deleted.
        Rig.waitFor("the legacy create items", () -> Rig.enabledItems()
            .endsWith("createLegacyRaidGroup createLegacySpare deleteLegacyRaidGroup"));
        // the spare filter and its selection stay
        assertEquals("1:44040192 3:31457280", rows(t[0]));
        assertEquals(1, t[0].getSelectedSegments().size());
        // Disposed on the Swing thread.
        Rig.edt(() -> { for (SegmentTable table : t) table.dispose(); });
    }

    @Test
    public void updatedAfterTheLinkComesBackEvenWhenTheCountsAreTheSame()
    {
        // a restarted controller counts from 1 again: resume fetches anew rather than trust the counts
        Rig.host.stop();
        Rig.waitFor("the link down", () -> dm.state == 2);
        Rig.host = Rig.standIn("127.0.0.1", "controller RC_3124 1 4 4 1 2\ndisk 0 10240\n");
        Rig.waitFor("the new disks", () -> dm.state == 3 && dm.deviceDatabase.getDevice(0).capacity.equals("10 GB")
            && dm.deviceDatabase.getDevice(1).status.equals("Empty") && dm.raidGroupDatabase.getRaidGroupList(false).isEmpty());
        Rig.waitFor("the menu update", () -> Rig.enabledItems()
            .equals("createSpare createRaidGroup createLegacyRaidGroup"));
    }
}
