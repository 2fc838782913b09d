import java.awt.*;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.*;
import javax.swing.text.JTextComponent;

import static org.junit.Assert.fail;

/** The shared test rig: starts the program against the controller stand-in and drives its windows. */
public class Rig
{
    /** One free port per JVM, also the system property sam.port the program reads. */
    public static int port;
    /** Configuration keys Rig.start puts under /Sam/System/Configuration (values as strings). */
    public static Map config = new HashMap();
    /** The stand-in Rig.start started on 127.0.0.1. */
    public static ControllerStandIn host;

    static
    {
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        catch (Exception e) { throw new RuntimeException(e); }
        System.setProperty("sam.port", Integer.toString(port));
    }

    /** Starts a stand-in on address:port with the data text (retries while the port is still taken). */
    public static ControllerStandIn standIn(String address, String dataText)
    {
        for (int attempt = 0; ; attempt++)
        {
            try { return new ControllerStandIn(address, port, dataText); }
            catch (Exception e) { if (attempt == 20) throw new RuntimeException(e); sleep(250); }
        }
    }

    /** Text of stubs/name. */
    public static String data(String name)
    {
        try { return Files.readString(Path.of("stubs", name)); }
        catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Clears /Sam, applies config, starts a stand-in (Rig.host) on 127.0.0.1 with dataText, runs main and
     * waits for the main window. With dataText null no stand-in starts and nothing is awaited.
     */
    public static StorageManagementUtility start(String dataText)
    {
        try
        {
            Preferences root = Preferences.userRoot();
            if (root.nodeExists("/Sam")) root.node("/Sam").removeNode();
            Preferences configuration = root.node("/Sam/System/Configuration");
            for (Object key : config.keySet()) configuration.put(key.toString(), config.get(key).toString());
            root.flush();
        }
        catch (Exception e) { throw new RuntimeException(e); }
        if (dataText != null) host = standIn("127.0.0.1", dataText);
        StorageManagementUtility.main(new String[0]);
        if (dataText != null) waitFor("the main window", Rig::mainWindowShowing);
        return StorageManagementUtility.storageManagementUtility;
    }

    static boolean mainWindowShowing()
    {
        StorageManagementUtility u = StorageManagementUtility.storageManagementUtility;
        return u != null && u.isShowing() && u.databaseManager != null && u.databaseManager.state == 3;
    }

    /** Polls condition (exceptions count as false) up to 20 s; fails with what. */
    public static void waitFor(String what, java.util.function.BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            try { if (condition.getAsBoolean()) return; } catch (RuntimeException e) { }
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            sleep(50);
        }
    }

    /** Runs r later on the Swing thread (to open a modal dialog). */
    public static void later(Runnable r)
    {
        SwingUtilities.invokeLater(r);
    }

    /** Runs r on the Swing thread and waits for it; its exceptions are rethrown. */
    public static void edt(Runnable r)
    {
        try { SwingUtilities.invokeAndWait(r); }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new RuntimeException(e.getCause());
        }
        catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Waits for a showing Window with that title. */
    public static Window window(String title)
    {
        Window[] found = new Window[1];
        waitFor("window " + title, () -> {
            for (Window w : Window.getWindows())
            {
                String t = w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
                if (w.isShowing() && title.equals(t)) found[0] = w;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * Finds the button with that text and clicks it on the Swing thread. Returns once the click has run,
     * or once it has opened a modal dialog (whose own loop then holds the click).
     */
    public static void click(Container c, String buttonText)
    {
        AbstractButton[] button = new AbstractButton[1];
        waitFor("button " + buttonText, () -> (button[0] = findButton(c, buttonText)) != null);
        int dialogs = showingDialogs();
        AtomicBoolean done = new AtomicBoolean();
        later(() -> { button[0].doClick(); done.set(true); });
        long end = System.currentTimeMillis() + 10000;
        while (!done.get() && System.currentTimeMillis() < end)
        {
            sleep(20);
            if (showingDialogs() > dialogs) { sleep(100); return; }
        }
    }

    static int showingDialogs()
    {
        int n = 0;
        for (Window w : Window.getWindows()) if (w instanceof Dialog && w.isShowing()) n++;
        return n;
    }

    static AbstractButton findButton(Component c, String text)
    {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
        for (Component child : children(c))
        {
            AbstractButton b = findButton(child, text);
            if (b != null) return b;
        }
        return null;
    }

    static Component[] children(Component c)
    {
        if (c instanceof JMenu) return ((JMenu) c).getMenuComponents();
        return c instanceof Container ? ((Container) c).getComponents() : new Component[0];
    }

    /** All JLabel, AbstractButton and JTextComponent texts and JTable cells under c, joined with \n. */
    public static String text(Container c)
    {
        StringBuilder b = new StringBuilder();
        collect(c, b);
        return b.toString();
    }

    static void collect(Component c, StringBuilder b)
    {
        if (c instanceof JLabel) b.append(((JLabel) c).getText()).append('\n');
        else if (c instanceof AbstractButton) b.append(((AbstractButton) c).getText()).append('\n');
        else if (c instanceof JTextComponent) b.append(((JTextComponent) c).getText()).append('\n');
        else if (c instanceof JTable)
        {
            JTable t = (JTable) c;
            for (int row = 0; row < t.getRowCount(); row++)
                for (int col = 0; col < t.getColumnCount(); col++) b.append(t.getValueAt(row, col)).append('\n');
        }
        for (Component child : children(c)) collect(child, b);
    }

    /** Waits for a JOptionPane dialog with that title and clicks the button. */
    public static void answer(String dialogTitle, String buttonText)
    {
        click(window(dialogTitle), buttonText);
    }

    /** Clicks the menu item later (it opens a modal dialog) and waits for the window of that title. */
    public static Window open(JMenuItem item, String title)
    {
        later(item::doClick);
        return window(title);
    }

    /** Waits until w no longer shows. */
    public static void waitClosed(Window w)
    {
        waitFor("dialog closed", () -> !w.isShowing());
    }

    /** Clicks Close and waits until w no longer shows. */
    public static void close(Window w)
    {
        click(w, "Close");
        waitClosed(w);
    }

    /**
     * Selects the row (none when rowPattern is null), clicks the button, answers "<title> Verification"
     * and waits until w no longer shows.
     */
    public static void confirm(Window w, String rowPattern, String button, String answer)
    {
        if (rowPattern != null) select(w, rowPattern);
        click(w, button);
        answer(((Dialog) w).getTitle() + " Verification", answer);
        waitClosed(w);
    }

    /** The components of that type under c, depth first. */
    public static ArrayList find(Container c, Class type)
    {
        ArrayList found = new ArrayList();
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child)) found.add(child);
            if (child instanceof Container) found.addAll(find((Container) child, type));
        }
        return found;
    }

    /** Selects the first row of c's first JTable whose cells, trimmed and joined with ",", match rowPattern. */
    public static void select(Container c, String rowPattern)
    {
        JTable table = (JTable) find(c, JTable.class).get(0);
        edt(() -> {
            for (int r = 0; r < table.getRowCount(); r++)
            {
                String row = "";
                for (int col = 0; col < table.getColumnCount(); col++) row += (col > 0 ? "," : "") + table.getValueAt(r, col).toString().trim();
                if (row.matches(rowPattern)) { table.setRowSelectionInterval(r, r); return; }
            }
            throw new AssertionError("no row " + rowPattern);
        });
    }

    /** The items of the JComboBox in w's field comboField. */
    public static ArrayList items(Window w, String comboField)
    {
        JComboBox box = (JComboBox) field(w, comboField);
        ArrayList items = new ArrayList();
        for (int i = 0; i < box.getItemCount(); i++) items.add(box.getItemAt(i));
        return items;
    }

    /**
     * Fills in CreateRaidGroupBox (or CreateLegacyRaidGroupBox), selects the segment rows, clicks
     * Create once the dialog enables it, and returns the group number it sent.
     */
    public static int createRaidGroup(Window w, String label, String configuration, String chunkSize, String capacity, int... rows)
    {
        edt(() -> {
            ((JComboBox) field(w, "configurationComboBox")).setSelectedItem(configuration);
            ((JComboBox) field(w, "chunkSizeComboBox")).setSelectedItem(chunkSize);
            ((JComboBox) field(w, "capacityComboBox")).setSelectedItem(capacity);
            if (label != null) ((JTextField) field(w, "raidGroupLabelField")).setText(label);
            JTable table = ((SegmentTable) field(w, "segmentTable")).segmentTable;
            table.clearSelection();
            for (int row : rows) table.addRowSelectionInterval(row, row);
        });
        waitFor("Create enabled", () -> ((JButton) field(w, "createButton")).isEnabled());
        int number = Integer.parseInt((String) ((JComboBox) field(w, "raidGroupNumberComboBox")).getSelectedItem());
        click(w, "Create");
        return number;
    }

    /** "device:startingPlbn" of each Member segment of the group, as the program's device database has them. */
    public static ArrayList members(int raidGroup)
    {
        ArrayList found = new ArrayList();
        DeviceDatabase devices = StorageManagementUtility.storageManagementUtility.databaseManager.deviceDatabase;
        for (Object o : devices.getSegmentList(new String[] {"Member"}))
        {
            SegmentDescriptor s = (SegmentDescriptor) o;
            if (s.raidGroup.equals(Integer.toString(raidGroup))) found.add(s.device + ":" + s.startingPlbn);
        }
        return found;
    }

    /** The Device, RAID Group and Legacy menu items MenuBar.update enabled, in this order. */
    public static String enabledItems()
    {
        Object menuBar = StorageManagementUtility.storageManagementUtility.menubar;
        String[] items = {"createSpare", "deleteSpare", "deleteMember", "deleteOrphan", "createRaidGroup",
            "rebuildRaidGroup", "deleteRaidGroup", "createLegacyRaidGroup", "createLegacySpare",
            "rebuildLegacyRaidGroup", "deleteLegacyRaidGroup", "convertLegacySpare"};
        String[] enabled = {""};
        // read on the Swing thread, where MenuBar.update runs
        edt(() -> {
            for (String item : items)
                if (((JMenuItem) field(menuBar, item + "MenuItem")).isEnabled()) enabled[0] += item + " ";
        });
        return enabled[0].trim();
    }

    /** The messages of the program's event database, each followed by \n. */
    public static String events()
    {
        String text = "";
        for (Object o : StorageManagementUtility.storageManagementUtility.databaseManager.eventDatabase.getEventList())
            text += ((EventDescriptor) o).EventMessage + "\n";
        return text;
    }

    /** Has the stand-in carry out an Execute of that type with the params, as another client would. */
    public static String execute(String type, String params)
    {
        return host.request(0, "Execute", "<si:Request><si:Type>" + type + "</si:Type>" + params + "</si:Request>");
    }

    /** Reads a (private) field of o, declared in its class or a superclass. */
    public static Object field(Object o, String name)
    {
        for (Class k = o.getClass(); k != null; k = k.getSuperclass())
        {
            try
            {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            }
            catch (NoSuchFieldException e) { }
            catch (IllegalAccessException e) { throw new RuntimeException(e); }
        }
        throw new IllegalArgumentException("No field " + name + " in " + o.getClass());
    }

    static void sleep(long ms)
    {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
}
