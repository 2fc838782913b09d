/*
 * Checks EventDatabase's event log file through the program's startup and its Event Log window.
 * Records are written as fields wrapped in the 0x1f character and separated by tabs, one record
 * per line. start seeds a log with one record, points the configuration at temporary log and purge
 * files, and captures the events and log text right after loading. The other tests switch to a
 * damaged log and back, then run each purge choice against marked file contents.
 */
import static org.junit.Assert.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** EventDatabase's log file rules, driven through the Event Log window where it offers them. */
public class EventLogFileTest
{
    static final char US = 0x1f;
    static StorageManagementUtility smu;
    static File dir, log, purge;
    static String startLog;
    static ArrayList startEvents;

    /**
     * Builds one log record in the same layout the program writes, with a fixed time, source and
     * level.
     */
    static String record(String date, String message)
    {
        return US + date + US + "\t" + US + "10:00.00 AM" + US + "\t" + US + "Application" + US + "\t" + US
            + "Informational" + US + "\t" + US + message + US + "\n";
    }

    /**
     * Returns "(unreadable)" on failure, so a wait on a missing file keeps polling instead of
     * throwing.
     */
    static String read(File file)
    {
        try
        {
            return Files.readString(file.toPath());
        }
        catch (java.io.IOException e)
        {
            return "(unreadable)";
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        dir = Files.createTempDirectory("eventlog").toFile();
        log = new File(dir, "events.evl");
        purge = new File(dir, "events.bak");
        Files.writeString(log.toPath(), record("01/02/04", "Saved before the start"));
        // The paths are set before Rig.start so that the program reads them when it starts.
        Rig.config.put("logfilegen", "true");
        Rig.config.put("logfilepath", log.getPath());
        Rig.config.put("purgefilepath", purge.getPath());
        smu = Rig.start(Rig.data("sample.txt"));
        // the event is listed before it is written to the log file
        Rig.waitFor("the start's event", () -> Rig.events().endsWith("Database initialized..\n")
            && read(log).endsWith("Database initialized.." + US + "\n"));
        startEvents = smu.databaseManager.eventDatabase.getEventList();
        startLog = read(log);
    }

    @Test
    public void eventsAreReadBackAtTheStartAndAppended()
    {
        assertEquals("Saved before the start", ((EventDescriptor) startEvents.get(0)).EventMessage);
        // The seeded record plus the start's own event.
        assertEquals(2, startEvents.size());
        // The seeded record comes first, followed by the leading separator of the next one.
        assertTrue(startLog, startLog.startsWith(record("01/02/04", "Saved before the start") + US));
        assertTrue(startLog, startLog.endsWith(US + "Application" + US + "\t" + US + "Informational" + US + "\t" + US
            + "Database initialized.." + US + "\n"));
    }

    @Test
    public void anotherLogFileWithADamagedRecordBringsTheWarningAndKeepsTheWholeRecords() throws Exception
    {
        File damaged = new File(dir, "damaged.evl");
        // A whole record followed by a second one cut off inside its time field.
        Files.writeString(damaged.toPath(), record("01/03/04", "Whole record") + US + "01/04/04" + US + "\t" + US + "10:0");
        Window w = Rig.open(smu.menubar.eventLogMenuItem, "Event Log");
        JTextField logFileField = (JTextField) Rig.field(w, "logFileField");
        Rig.edt(() -> logFileField.setText(damaged.getPath()));
        Rig.click(w, "Change");
        Rig.answer("Event File Damage Warning", "Yes");
        // After Yes, only the whole record is loaded and shown.
        Rig.waitFor("the whole record only", () -> Rig.events().equals("Whole record\n") && Rig.text(w).contains(" Whole record\n"));
        // The new path is kept in the user preferences.
        assertEquals(damaged.getPath(), Preferences.userRoot().node("/Sam/System/Configuration").get("logfilepath", ""));

        Rig.edt(() -> logFileField.setText(log.getPath()));
        Rig.click(w, "Change");
        // Switching back leaves the later tests on the first log.
        Rig.waitFor("the first log again", () -> smu.logFilePath.equals(log.getPath()));
        Rig.click(w, "Close");
    }

    @Test
    public void eachPurgeLeavesTheLogAndPurgeFilesAsItsNameSays() throws Exception
    {
        Window w = Rig.open(smu.menubar.eventLogMenuItem, "Event Log");
        JComboBox purgeChoices = (JComboBox) Rig.field(w, "purgeComboBox");
        // Without Save, With Save, With Append Save, With Delete And Save
        String[] purged = {"purge", "log", "purgelog", "log"};
        for (int i = 0; i < purged.length; i++)
        {
            int choice = i;
            // Each file gets a distinct marker, so the result shows which content ended up where.
            Files.writeString(log.toPath(), "log");
            Files.writeString(purge.toPath(), "purge");
            Rig.edt(() -> purgeChoices.setSelectedIndex(choice));
            Rig.click(w, "Purge");
            Rig.answer("Purge Event Log Verification", "Yes");
            // Every choice empties the log and clears the listed events.
            Rig.waitFor("purge " + purgeChoices.getItemAt(i), () -> read(log).equals("") && read(purge).equals(purged[choice])
                && Rig.events().equals("") && !Rig.text(w).contains("Informational"));
        }
        // With Append Save and no log file, an empty log is appended and the events go all the same
        Rig.execute("CreateSpare", "<si:SpareParams><si:Type>Global</si:Type><si:Device>0</si:Device>"
            + "<si:StartingPlbn>0</si:StartingPlbn><si:Capacity>-1</si:Capacity></si:SpareParams>");
        Rig.waitFor("an event", () -> !Rig.events().equals(""));
        // The log is deleted before purging.
        log.delete();
        Rig.edt(() -> purgeChoices.setSelectedIndex(2));
        Rig.click(w, "Purge");
        Rig.answer("Purge Event Log Verification", "Yes");
        // "log" is left in the purge file from the loop's last choice, and an empty read means the
        // log file exists again, since a missing file reads as "(unreadable)".
        Rig.waitFor("the events gone", () -> Rig.events().equals("") && read(log).equals("") && read(purge).equals("log"));
        Rig.click(w, "Close");
    }
}
