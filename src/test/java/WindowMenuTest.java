/*
 * Starts the program once with legacy.txt, pointing the log and purge file paths at a fresh
 * temporary directory through Rig.config. It then exercises the Configuration dialog and the
 * Window menu's windows. Each Window-menu window is opened through its item and clicked a second
 * time to show that only one copy appears. It is closed with Close, and the test waits until the
 * program no longer counts it as open. Controller changes are made with Rig.execute, and the tests
 * wait, sometimes calling refresh directly, until the windows or the event database show the
 * result.
 */
import static org.junit.Assert.*;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JMenuItem;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Through the menus: Configuration, the Window menu's windows, and the event pop-up. */
public class WindowMenuTest
{
    static StorageManagementUtility smu;

    @BeforeClass
    public static void start() throws Exception
    {
        java.io.File dir = java.nio.file.Files.createTempDirectory("windows").toFile();
        // Rig.start clears /Sam and then writes Rig.config, so these paths are the ones the
        // program reads at launch, and any log file the Configuration test turns on lands in the
        // temporary directory.
        Rig.config.put("logfilepath", new java.io.File(dir, "events.evl").getPath());
        Rig.config.put("purgefilepath", new java.io.File(dir, "events.bak").getPath());
        smu = Rig.start(Rig.data("legacy.txt"));
    }

    static boolean lastEventIs(String message)
    {
        // Refreshes first so the event list is current before its last entry is compared.
        smu.databaseManager.refresh();
        ArrayList events = smu.databaseManager.eventDatabase.getEventList();
        return message.equals(((EventDescriptor) events.get(events.size() - 1)).EventMessage);
    }

    static int showing(String title)
    {
        int n = 0;
        for (Window w : Window.getWindows())
            if (w.isShowing() && title.equals(w instanceof Frame ? ((Frame) w).getTitle() : ((Dialog) w).getTitle())) n++;
        return n;
    }

    /** Opens a Window-menu window through its item, checks a second click only raises it. */
    static Window open(JMenuItem item, String title)
    {
        Window w = Rig.open(item, title);
        // The second click runs on the Swing thread and must not open another window with the same
        // title.
        Rig.edt(item::doClick);
        assertEquals(1, showing(title));
        return w;
    }

    static void close(Window w, String title)
    {
        Rig.close(w);
        // alreadyOpen is the program's own record of open windows; it can change after the window
        // hides, so the test polls for it.
        Rig.waitFor(title + " closed", () -> !smu.alreadyOpen(title));
    }

    @Test
    public void configurationTakesEffectInTheMenusAtOnceAndIsReadBack()
    {
        JMenuItem configuration = smu.menubar.fileMenu.getItem(1);
        assertEquals("Configuration...", configuration.getText());
        Window w = Rig.open(configuration, "Configuration");
        // Each click toggles a check box; the assertions below expect all four options to be on
        // afterwards.
        for (String box : new String[] {"Legacy Support", "Delete Member", "Resource Info", "Log File Generation"})
            Rig.click(w, box);
        Rig.click(w, "OK");
        // Legacy Support adds the Legacy menu to the bar, Resource Info adds an item to the Window
        // menu, and Delete Member adds one to the Device menu.
        assertTrue(Arrays.asList(smu.menubar.getComponents()).contains(smu.menubar.legacyMenu));
        assertTrue(Arrays.asList(smu.menubar.windowMenu.getMenuComponents()).contains(smu.menubar.resourceInfoMenuItem));
        assertTrue(Arrays.asList(smu.menubar.deviceMenu.getMenuComponents()).contains(smu.menubar.deleteMemberMenuItem));

        // Cancel leaves everything as it was.
        w = Rig.open(configuration, "Configuration");
        Rig.click(w, "Legacy Support");
        Rig.click(w, "Cancel");
        assertTrue(smu.legacySupportOption);

        // What a restart reads back.
        smu.legacySupportOption = smu.logFileGen = smu.resourceInfoOption = false;
        smu.loadConfigurationPreferences();
        assertTrue(smu.legacySupportOption && smu.deleteMemberOption && smu.resourceInfoOption && smu.logFileGen);
        assertFalse(smu.advancedRaidOption);
        assertEquals("Error", smu.popUpLevel);
        // Turns log file generation off again and saves that setting.
        smu.logFileGen = false;
        smu.saveConfigurationPreferences();
    }

    @Test
    public void taskManagerOpensOnceAndShowsARebuildsProgressRise()
    {
        Window w = open(smu.menubar.taskManagerMenuItem, "Task Manager");
        JTable table = (JTable) Rig.field(Rig.field(w, "taskTable"), "table");
        // The Execute reply is expected to be just the Success element, so removing it must leave
        // an empty string.
        assertEquals("", Rig.execute("RebuildRaidGroup", "<si:RaidGroupParams><si:RaidGroup>1</si:RaidGroup>"
            + "<si:Device>2</si:Device><si:StartingPlbn>0</si:StartingPlbn></si:RaidGroupParams>").replace("<Success></Success>", ""));
        int[] progress = new int[1];
        Rig.waitFor("a rebuild row", () -> {
            smu.databaseManager.refresh();
            // Progress cells carry a percent sign and padding, which are stripped before parsing;
            // the first value read becomes the baseline for the next wait.
            progress[0] = Integer.parseInt(((String) table.getValueAt(0, 3)).replace("%", "").trim());
            return table.getValueAt(0, 1).equals(" Rebuild") && table.getValueAt(0, 2).equals(" 1");
        });
        Rig.waitFor("progress rising", () -> {
            smu.databaseManager.refresh();
            return Integer.parseInt(((String) table.getValueAt(0, 3)).replace("%", "").trim()) > progress[0];
        });
        // A finished task drops out of the table, so the table empties once the rebuild ends.
        Rig.waitFor("the finished task gone", () -> table.getRowCount() == 0);
        close(w, "Task Manager");
    }

    @Test
    public void eventLogOpensOnceAndShowsANewGroupsEvent()
    {
        Window w = open(smu.menubar.eventLogMenuItem, "Event Log");
        Rig.execute("CreateRaidGroup", "<si:RaidGroupParams><si:Label>Logged</si:Label><si:RaidGroup>2</si:RaidGroup>"
            + "<si:Configuration>Mirrored</si:Configuration><si:ChunkSize>128</si:ChunkSize><si:Capacity>2097152</si:Capacity>"
            + "<si:RebuildPriority>5</si:RebuildPriority><si:MetadataFormat>New</si:MetadataFormat>"
            + "<si:RaidMemberInfo><si:Device>2</si:Device><si:StartingPlbn>52428800</si:StartingPlbn></si:RaidMemberInfo>"
            + "<si:RaidMemberInfo><si:Device>3</si:Device><si:StartingPlbn>41943040</si:StartingPlbn></si:RaidMemberInfo>"
            + "</si:RaidGroupParams>");
        // Rig.text joins table cells row by row, so the source, severity and message of one row
        // appear on consecutive lines.
        Rig.waitFor("the new group's event on top", () ->
            Rig.text(w).contains(" Controller\n Informational\n RAID group 2 created (Mirrored)\n"));
        close(w, "Event Log");
    }

    @Test
    public void resourcesShowTheConnectedControllersFigures()
    {
        Window w = open(smu.menubar.resourceInfoMenuItem, "Resources");
        String text = Rig.text(w);
        assertTrue(text, text.contains(" Chip Type\n RC 3124\n"));
        assertTrue(text, text.contains(" Physical Devices (max)\n 4\n RAID Groups (max)\n 8\n"));
        close(w, "Resources");
    }

    @Test
    public void anErrorEventOpensThePopUpAndAWarningDoesNot()
    {
        EventDatabase events = smu.databaseManager.eventDatabase;
        Rig.execute("DeleteMember", "<si:MemberParams><si:RaidGroup>0</si:RaidGroup><si:Device>0</si:Device>"
            + "<si:StartingPlbn>0</si:StartingPlbn></si:MemberParams>");
        Rig.waitFor("the warning", () -> lastEventIs("Member deleted from RAID group 0"));
        // An empty task run on the Swing thread lets any pop-up already queued there show before
        // the windows are counted.
        Rig.edt(() -> { });
        assertEquals(0, showing("Warning Event Notification") + showing("Error Event Notification"));
        assertEquals(false, Rig.field(events, "popUpBoxActive"));

        // Group 7 does not exist, so the controller logs an error event, and that event opens the
        // notification pop-up.
        Rig.execute("DeleteRaidGroup", "<si:RaidGroupParams><si:RaidGroup>7</si:RaidGroup></si:RaidGroupParams>");
        Window w = Rig.window("Error Event Notification");
        assertEquals(true, Rig.field(events, "popUpBoxActive"));
        assertTrue(Rig.text(w), Rig.text(w).contains("Error  Controller: RAID group 7 does not exist"));
        Rig.click(w, "OK");
        Rig.waitFor("the pop-up closed", () -> !w.isShowing());
        assertEquals(false, Rig.field(events, "popUpBoxActive"));
    }
}
