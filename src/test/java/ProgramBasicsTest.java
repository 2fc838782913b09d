/*
 * Starts the program once with sample.txt and tests pieces it joins, feeding them hand-built XML
 * replies instead of going through the GUI. XmlData walks elements in order, and first() leaves it
 * on the first element so that elementValue holds its inner text. Two nested first() calls reach
 * the RaidGroupDescriptor inside RaidGroupInfo. The last test opens Help > About through the menu
 * and checks the dialog text against the running JVM.
 */
import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Constructor;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** Reply parsing, the update-count and controller reply handlers and Help > About, as the program joins them. */
public class ProgramBasicsTest
{
    static StorageManagementUtility smu;

    @BeforeClass
    public static void start()
    {
        smu = Rig.start(Rig.data("sample.txt"));
    }

    /**
     * Fails the test if the text holds no element at all.
     */
    static XmlData first(String xml)
    {
        XmlData data = new XmlData(xml);
        assertTrue(data.getNextElement());
        return data;
    }

    @Test
    public void memberDescriptorReadsTheRaidMemberInfoOfARaidGroupReply()
    {
        String reply = "<RaidGroupInfo><RaidGroupDescriptor><RaidGroup>2</RaidGroup><Label/>"
            + "<RaidMemberInfo><si:Member>0</si:Member><Status>Online</Status><PathId>0</PathId>"
            + "<TargetId>1</TargetId><StartingPlbn>10</StartingPlbn></RaidMemberInfo>\n"
            + "<RaidMemberInfo><Member>1</Member><Status>Rebuilding</Status><PathId>1</PathId>"
            + "<TargetId>0</TargetId><StartingPlbn>9</StartingPlbn><Extra>x</Extra></RaidMemberInfo>"
            + "</RaidGroupDescriptor></RaidGroupInfo>";
        // as RaidGroupDatabase reads each RaidGroupDescriptor of the reply
        RaidGroupDescriptor group = new RaidGroupDescriptor(first(first(reply).elementValue).elementValue);
        // An empty Label element reads as an empty string, not null.
        assertEquals("", group.label);
        // Both RaidMemberInfo elements become members, even though the first tags Member with a
        // si: prefix and the second carries an unknown Extra element.
        assertEquals(2, group.memberArray.size());
        MemberDescriptor m = (MemberDescriptor)group.memberArray.get(0);
        MemberDescriptor m1 = (MemberDescriptor)group.memberArray.get(1);
        assertEquals("0 Online 0 1 10", m.member + " " + m.status + " " + m.pathId + " " + m.targetId + " " + m.startingPlbn);
        assertEquals("Rebuilding", m1.status);
        // Starting LBN (column 4) compares as numbers: ascending (direction 1) puts 9 before 10
        assertEquals(1, m1.compare(m, new SortDescriptor(4, 1)));
        // With direction 0 the same pair gives the opposite sign.
        assertEquals(-1, m1.compare(m, new SortDescriptor(4, 0)));
        // A clone compares equal on column 1.
        assertEquals(0, m.compare((MemberDescriptor)m.clone(), new SortDescriptor(1, 1)));
    }

    @Test
    public void updateCountReplyWithAFaultOrANonNumericCountChangesNoDatabase() throws Exception
    {
        // The handler is a private inner class, so its constructor is looked up by name and made
        // accessible; the boolean argument is passed as false.
        Class<?> type = Class.forName("DatabaseManager$UpdateCountMessageHandler");
        Constructor<?> c = type.getDeclaredConstructor(DatabaseManager.class, boolean.class);
        c.setAccessible(true);
        AbstractMessageHandler handler = (AbstractMessageHandler)c.newInstance(smu.databaseManager, false);
        String[] names = {"controller", "device", "raidGroup", "task", "event"};
        long[] counts = new long[5];
        String xml = "";
        for (int i = 0; i < 5; i++)
        {
            // Records each database's current updateCount. The XML built below repeats these
            // counts with only the controller count raised by 7; for example, a count of 12 is
            // sent as 19.
            counts[i] = (Long)Rig.field(Rig.field(smu.databaseManager, names[i] + "Database"), "updateCount");
            xml += "<" + names[i] + ">" + (counts[i] + ((i == 0) ? 7 : 0)) + "</" + names[i] + ">";
        }

        // A Fault reply and a reply whose Device count is not a number must both leave the counts
        // untouched, as checked on the controller and device databases.
        handler.handleMessage(new Message(0, "<Fault><Reason>Busy</Reason></Fault>"));
        handler.handleMessage(new Message(0, "<MasterUpdateCounts><Controller>" + (counts[0] + 7)
            + "</Controller><Device>many</Device></MasterUpdateCounts>"));
        assertEquals(counts[0], Rig.field(smu.databaseManager.controllerDatabase, "updateCount"));
        assertEquals(counts[1], Rig.field(smu.databaseManager.deviceDatabase, "updateCount"));

        // names match in any case; only the changed controller count is taken
        handler.handleMessage(new Message(0, "<si:MasterUpdateCounts>" + xml + "</si:MasterUpdateCounts>"));
        assertEquals(counts[0] + 7, Rig.field(smu.databaseManager.controllerDatabase, "updateCount"));
        assertEquals(counts[1], Rig.field(smu.databaseManager.deviceDatabase, "updateCount"));
    }

    @Test
    public void controllerInfoFaultOrUnreadableReplyWhileLoadingStillEndsTheLoad()
    {
        DatabaseManager dm = smu.databaseManager;
        AbstractDatabase[] databases = {dm.controllerDatabase, dm.deviceDatabase, dm.raidGroupDatabase, dm.taskDatabase, dm.eventDatabase};
        for (String reply : new String[] {"<Fault><Reason>Busy</Reason></Fault>", "<ControllerInfo><PathIdCount>two</PathIdCount></ControllerInfo>"})
        {
            // Marks the controller database as loading, so the handler treats the reply as part of
            // the initial load.
            dm.controllerDatabase.initializing = true;
            dm.controllerDatabase.infoMessageHandler.handleMessage(new Message(0, reply));
            // the only controller has answered: the device database loads next, and so on to the end
            assertFalse(reply, dm.controllerDatabase.initializing);
            // The rest of the load runs on other threads, so the test polls until none of the five
            // databases is still initializing.
            Rig.waitFor("the load's end", () -> Arrays.stream(databases).noneMatch(d -> d.initializing));
        }
    }

    @Test
    public void helpAboutShowsTheLogoAndTheJavaAndOsLines()
    {
        // The Help menu's component at index 2 is expected to be About.
        JMenuItem about = (JMenuItem)smu.menubar.helpMenu.getMenuComponent(2);
        assertEquals("About", about.getText());
        Window box = Rig.open(about, "About SAM (Acme Array Manager)");
        String text = Rig.text(box);
        assertTrue(text, text.contains("Running under " + System.getProperty("os.name")));
        assertTrue(text, text.contains("Using Java, Version " + System.getProperty("java.version")));
        Container iconPanel = (Container)((JDialog)box).getContentPane().getComponent(0);
        // The dialog's first content component holds the logo label; an icon 64 pixels wide shows
        // the image was loaded.
        assertEquals(64, ((JLabel)iconPanel.getComponent(0)).getIcon().getIconWidth());
        Rig.click(box, "OK");
    }
}
