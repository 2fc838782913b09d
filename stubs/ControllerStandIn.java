// This program stands in for the RAID controller and its host; it is not part of the product.
// It listens on one address and port, loads its starting state from a data file, keeps that state and
// answers every request from it (the wire: request "id TAB controller TAB command TAB xml",
// reply "id TAB xml", one line each, UTF-8).
//
// Data file, one item per line, '#' starts a comment, '_' stands for a space inside a name:
//   controller <ChipType> <PathIdCount> <TargetIdCount> <MaxRaidGroups> <MaxContRaidGrpsPerDev> <MaxMultiMemRaidGrps>
//   disk <slot 0-3> <sizeMB>
//   group <number> <label or -> <Configuration> <New|Old> <Online|Reduced> <chunkBlocks> <priority> <slot:startMB:sizeMB or -> ...
//   spare <Global|Dedicated|Legacy> <slot> <startMB> <sizeMB> [raidGroup]
//   orphan <slot> <startMB> <sizeMB>
// Lines after a controller line belong to it. A "-" member of a group is a missing member (the group is Reduced).
// Disk space no segment covers is Available.
//
// Run: java -cp target/classes ControllerStandIn <address> <port> <dataFile>

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.*;

public class ControllerStandIn
{
    static final long GB = 2097152, MB = 2048;

    static class Seg { int slot; long start, size; String status = "Available"; int group = -1; boolean rebuilding; }
    static class Group { int number, chunk, priority; String label, configuration, status, format; long perMember; Seg[] members; }
    static class Task { int id, group, progress; }
    static class Controller
    {
        String chip; int paths, targets, maxGroups, maxCont, maxMulti;
        long[] diskSize = new long[4];
        ArrayList<ArrayList<Seg>> disks = new ArrayList<>();
        TreeMap<Integer, Group> groups = new TreeMap<>();
        ArrayList<Task> tasks = new ArrayList<>();
        ArrayList<String> events = new ArrayList<>();
        long controllerCount = 1, deviceCount = 1, groupCount = 1, taskCount = 1;
    }
    /** A client's read cursor into each controller's event history. */
    class Client
    {
        int[] cursor = new int[controllers.size()];
        Client() { for (int i = 0; i < cursor.length; i++) cursor[i] = controllers.get(i).events.size(); }
    }

    final ArrayList<Controller> controllers = new ArrayList<>();
    private final ServerSocket serverSocket;
    private final ArrayList<Socket> sockets = new ArrayList<>();
    private Client own;
    private int nextTask = 1;
    private volatile boolean stopped;

    public ControllerStandIn(String address, int port, String dataText) throws IOException
    {
        load(dataText);
        own = new Client();
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
        daemon(this::accept);
        daemon(this::tick);
    }

    public static void main(String[] args) throws Exception
    {
        new ControllerStandIn(args[0], Integer.parseInt(args[1]), Files.readString(Path.of(args[2])));
        System.out.println("ControllerStandIn on " + args[0] + ":" + args[1] + " with " + args[2]);
        Thread.currentThread().join();
    }

    /** Closes the port and every connection. */
    public void stop()
    {
        stopped = true;
        try { serverSocket.close(); } catch (IOException e) { }
        synchronized (sockets) { for (Socket s : sockets) try { s.close(); } catch (IOException e) { } }
    }

    /** Carries out one request as a wire client would (with its own event cursor). */
    public String request(int controller, String command, String xml)
    {
        return handle(own, controller, command, xml);
    }

    static void daemon(Runnable r) { Thread t = new Thread(r); t.setDaemon(true); t.start(); }

    private void accept()
    {
        while (!stopped)
        {
            try
            {
                Socket s = serverSocket.accept();
                synchronized (sockets) { sockets.add(s); }
                daemon(() -> serve(s));
            }
            catch (IOException e) { }
        }
    }

    private void serve(Socket socket)
    {
        Client client;
        synchronized (this) { client = new Client(); }
        try (socket)
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null)
            {
                String[] f = line.split("\t", 4);
                if (f.length < 4) continue;
                String reply;
                try { reply = handle(client, Integer.parseInt(f[1].trim()), f[2], f[3]); }
                catch (NumberFormatException e) { reply = fault("Bad controller " + f[1]); }
                out.write(f[0] + "\t" + reply + "\n");
                out.flush();
            }
        }
        catch (IOException e) { }
        synchronized (sockets) { sockets.remove(socket); }
    }

    // ---------------------------------------------------------------- data file
    private void load(String text)
    {
        Controller c = null;
        for (String raw : text.split("\n"))
        {
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String[] w = line.split("\\s+");
            for (int i = 0; i < w.length; i++) w[i] = w[i].replace('_', ' ');
            switch (w[0])
            {
                case "controller":
                    c = new Controller();
                    c.chip = w[1]; c.paths = num(w[2]); c.targets = num(w[3]);
                    c.maxGroups = num(w[4]); c.maxCont = num(w[5]); c.maxMulti = num(w[6]);
                    for (int i = 0; i < 4; i++) c.disks.add(null);
                    controllers.add(c);
                    break;
                case "disk":
                {
                    int slot = num(w[1]);
                    Seg s = new Seg(); s.slot = slot; s.size = num(w[2]) * MB;
                    c.diskSize[slot] = s.size;
                    c.disks.set(slot, new ArrayList<>(List.of(s)));
                    break;
                }
                case "group":
                {
                    Group g = new Group();
                    g.number = num(w[1]); g.label = w[2].equals("-") ? "" : w[2]; g.configuration = w[3];
                    g.format = w[4]; g.status = w[5]; g.chunk = num(w[6]); g.priority = num(w[7]);
                    g.members = new Seg[w.length - 8];
                    for (int i = 8; i < w.length; i++)
                    {
                        if (w[i].equals("-")) continue;
                        String[] m = w[i].split(":");
                        Seg s = carve(c, num(m[0]), num(m[1]) * MB, num(m[2]) * MB, "Member", g.number);
                        g.members[i - 8] = s;
                        g.perMember = s.size;
                    }
                    c.groups.put(g.number, g);
                    break;
                }
                case "spare":
                    carve(c, num(w[2]), num(w[3]) * MB, num(w[4]) * MB, w[1] + " Spare", w.length > 5 ? num(w[5]) : -1);
                    break;
                case "orphan":
                    carve(c, num(w[1]), num(w[2]) * MB, num(w[3]) * MB, "Orphan", -1);
                    break;
                default:
                    throw new IllegalArgumentException("Bad data line: " + raw);
            }
        }
    }

    static int num(String s) { return Integer.parseInt(s.trim()); }
    static long lng(String s) { return Long.parseLong(s.trim()); }

    // ---------------------------------------------------------------- segments
    /** The segment of a disk that starts at start, or a refusal. */
    static Seg segment(Controller c, int slot, long start)
    {
        if (slot >= 0 && slot < 4 && c.disks.get(slot) != null)
            for (Seg s : c.disks.get(slot))
                if (s.start == start) return s;
        throw new IllegalStateException("No segment at device " + slot + " LBN " + start);
    }

    /** Refuses a request whose segment is not what it must be. */
    static void check(Seg s, boolean ok, String what)
    {
        if (!ok) throw new IllegalStateException("Segment at device " + s.slot + " LBN " + s.start + " is not " + what);
    }

    /** Takes [start, start+size) out of the Available segment that holds it. */
    static Seg carve(Controller c, int slot, long start, long size, String status, int group)
    {
        ArrayList<Seg> list = c.disks.get(slot);
        if (list == null) throw new IllegalStateException("No disk in slot " + slot);
        for (int i = 0; i < list.size(); i++)
        {
            Seg a = list.get(i);
            if (!a.status.equals("Available") || start < a.start || start + size > a.start + a.size) continue;
            Seg s = new Seg(); s.slot = slot; s.start = start; s.size = size; s.status = status; s.group = group;
            long end = a.start + a.size;
            list.remove(i);
            int at = i;
            if (start > a.start) { Seg before = new Seg(); before.slot = slot; before.start = a.start; before.size = start - a.start; list.add(at++, before); }
            list.add(at++, s);
            if (start + size < end) { Seg after = new Seg(); after.slot = slot; after.start = start + size; after.size = end - start - size; list.add(at, after); }
            return s;
        }
        throw new IllegalStateException("Device " + slot + " has no Available space at LBN " + start);
    }

    /** Makes a segment Available and merges it with Available neighbours. */
    static void free(Controller c, Seg s)
    {
        s.status = "Available"; s.group = -1; s.rebuilding = false;
        ArrayList<Seg> list = c.disks.get(s.slot);
        for (int i = 0; i + 1 < list.size(); )
        {
            Seg a = list.get(i), b = list.get(i + 1);
            if (a.status.equals("Available") && b.status.equals("Available")) { a.size += b.size; list.remove(i + 1); }
            else i++;
        }
    }

    static String capacity(long blocks) { return blocks > 0 && blocks % GB == 0 ? blocks / GB + " GB" : blocks / MB + " MB"; }

    static int dataMembers(String configuration, int n)
    {
        switch (configuration)
        {
            case "Parity RAID": return n - 1;
            case "Mirrored": case "Contiguous": return 1;
            case "Mirrored Striped": return n / 2;
            default: return n;
        }
    }

    static boolean redundant(String configuration)
    {
        return configuration.equals("Mirrored") || configuration.equals("Mirrored Striped") || configuration.equals("Parity RAID");
    }

    // ---------------------------------------------------------------- xml
    static String tag(String xml, String name)
    {
        Matcher m = Pattern.compile("<(\\w+:)?" + name + ">(.*?)</(\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(2) : null;
    }

    static String need(String xml, String name)
    {
        String v = xml == null ? null : tag(xml, name);
        if (v == null) throw new IllegalArgumentException("Missing " + name);
        return v.trim();
    }

    static String el(String name, Object value) { return "<" + name + ">" + value + "</" + name + ">"; }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static String fault(String reason) { return "<Fault>" + el("Reason", esc(reason)) + "</Fault>"; }

    void event(Controller c, String level, String message)
    {
        Date now = new Date();
        c.events.add("<EventInfo>" + el("EventDate", new SimpleDateFormat("MM/dd/yy").format(now))
            + el("EventTime", new SimpleDateFormat("hh:mm.ss a", Locale.US).format(now))
            + el("EventType", "Controller") + el("EventLevel", level) + el("EventMessage", esc(message)) + "</EventInfo>");
    }

    // ---------------------------------------------------------------- requests
    synchronized String handle(Client client, int index, String command, String xml)
    {
        String type = tag(xml, "Type");
        if (type == null) return fault("Missing request type");
        if (type.equals("ControllerCount")) return el("ControllerCount", controllers.size());
        if (index < 0 || index >= controllers.size()) return fault("No controller " + index);
        Controller c = controllers.get(index);
        if (command.equals("Get")) return get(client, index, c, type);
        if (!command.equals("Execute")) return fault("Unknown command " + command);
        try
        {
            return execute(c, type, xml);
        }
        catch (RuntimeException e)
        {
            String reason = e instanceof NumberFormatException ? "Bad number: " + e.getMessage() : e.getMessage();
            event(c, "Error", reason);
            return fault(reason);
        }
    }

    private String get(Client client, int index, Controller c, String type)
    {
        StringBuilder b = new StringBuilder();
        switch (type)
        {
            case "ControllerInfo":
                return "<ControllerInfo>" + el("ChipType", esc(c.chip)) + el("PathIdCount", c.paths) + el("TargetIdCount", c.targets)
                    + el("MaxRaidGroups", c.maxGroups) + el("MaxContRaidGrpsPerDev", c.maxCont)
                    + el("MaxMultiMemRaidGrps", c.maxMulti) + "</ControllerInfo>";
            case "MasterUpdateCounts":
                return "<MasterUpdateCounts>" + el("Controller", c.controllerCount) + el("Device", c.deviceCount)
                    + el("RaidGroup", c.groupCount) + el("Task", c.taskCount)
                    + el("Event", c.events.size() - client.cursor[index]) + "</MasterUpdateCounts>";
            case "DeviceInfo":
                b.append("<DeviceInfo>");
                for (int slot = 0; slot < 4; slot++)
                {
                    ArrayList<Seg> list = c.disks.get(slot);
                    b.append("<DeviceDescriptor>").append(el("Device", slot)).append(el("PathId", slot / c.targets))
                     .append(el("TargetId", slot % c.targets)).append(el("Status", list == null ? "Empty" : "Online"))
                     .append(el("Capacity", capacity(c.diskSize[slot])));
                    if (list != null)
                        for (Seg s : list)
                            b.append("<SegmentDescriptor>").append(el("Device", slot)).append(el("StartingPlbn", s.start))
                             .append(el("Capacity", capacity(s.size))).append(el("Status", s.status))
                             .append(el("RaidGroup", s.group)).append("</SegmentDescriptor>");
                    b.append("</DeviceDescriptor>");
                }
                return b.append("</DeviceInfo>").toString();
            case "RaidGroupInfo":
                b.append("<RaidGroupInfo>");
                for (Group g : c.groups.values())
                {
                    b.append("<RaidGroupDescriptor>").append(el("RaidGroup", g.number)).append(el("Label", esc(g.label)))
                     .append(el("Configuration", g.configuration)).append(el("Status", g.status))
                     .append(el("MetadataFormat", g.format))
                     .append(el("Capacity", capacity(g.perMember * dataMembers(g.configuration, g.members.length))))
                     .append(el("ChunkSize", g.chunk)).append(el("RebuildPriority", g.priority));
                    for (int i = 0; i < g.members.length; i++)
                    {
                        Seg s = g.members[i];
                        if (s == null) continue;
                        b.append("<RaidMemberInfo>").append(el("Member", i)).append(el("Status", s.rebuilding ? "Rebuilding" : "Online"))
                         .append(el("PathId", s.slot / c.targets)).append(el("TargetId", s.slot % c.targets))
                         .append(el("StartingPlbn", s.start)).append("</RaidMemberInfo>");
                    }
                    b.append("</RaidGroupDescriptor>");
                }
                return b.append("</RaidGroupInfo>").toString();
            case "TaskInfo":
                b.append("<TaskInfo>");
                for (Task t : c.tasks)
                    b.append("<TaskDescriptor>").append(el("Task", t.id)).append(el("Type", "Rebuild")).append(el("RaidGroup", t.group))
                     .append(el("Progress", t.progress)).append(el("Status", "Running")).append("</TaskDescriptor>");
                return b.append("</TaskInfo>").toString();
            case "EventInfo":
                if (client.cursor[index] >= c.events.size()) return fault("No new event");
                return c.events.get(client.cursor[index]++);
            default:
                return fault("Unknown request " + type);
        }
    }

    private Group group(Controller c, String params)
    {
        Group g = c.groups.get(num(need(params, "RaidGroup")));
        if (g == null) throw new IllegalStateException("RAID group " + need(params, "RaidGroup") + " does not exist");
        return g;
    }

    private Seg segmentOf(Controller c, String params)
    {
        return segment(c, num(need(params, "Device")), lng(need(params, "StartingPlbn")));
    }

    private String execute(Controller c, String type, String xml)
    {
        String p;
        Group g;
        Seg s;
        switch (type)
        {
            case "CreateRaidGroup":
            {
                p = need(xml, "RaidGroupParams");
                int number = num(need(p, "RaidGroup"));
                String configuration = need(p, "Configuration"), format = tag(p, "MetadataFormat") == null ? "New" : need(p, "MetadataFormat");
                String label = tag(p, "Label") == null ? "" : need(p, "Label").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
                long capacity = lng(need(p, "Capacity"));
                ArrayList<Seg> chosen = new ArrayList<>();
                Matcher m = Pattern.compile("<(\\w+:)?RaidMemberInfo>(.*?)</(\\w+:)?RaidMemberInfo>", Pattern.DOTALL).matcher(p);
                while (m.find())
                {
                    s = segmentOf(c, m.group(2));
                    check(s, s.status.equals("Available"), "Available");
                    if (chosen.contains(s)) throw new IllegalStateException("Segment at device " + s.slot + " chosen twice");
                    if (format.equals("Old") && s.start != 0) throw new IllegalStateException("Legacy members must start at LBN 0");
                    chosen.add(s);
                }
                int n = chosen.size();
                boolean countOk;
                switch (configuration)
                {
                    case "Contiguous": countOk = n >= 1; break;
                    case "Striped": countOk = n >= 2; break;
                    case "Mirrored": countOk = n == 2; break;
                    case "Mirrored Striped": countOk = n >= 4 && n % 2 == 0; break;
                    case "Parity RAID": countOk = n >= 3; break;
                    default: throw new IllegalArgumentException("Unknown configuration " + configuration);
                }
                if (!countOk) throw new IllegalStateException(configuration + " cannot have " + n + " member(s)");
                if (c.groups.containsKey(number) || number < 0 || number >= (format.equals("Old") ? Math.min(4, c.maxGroups) : c.maxGroups))
                    throw new IllegalStateException("RAID group number " + number + " is not available");
                long smallest = Long.MAX_VALUE;
                for (Seg x : chosen) smallest = Math.min(smallest, x.size);
                long per = capacity == -1 ? smallest : capacity == -2 ? smallest / 2 : capacity / dataMembers(configuration, n);
                if (per <= 0) throw new IllegalArgumentException("Bad capacity " + capacity);
                if (per > smallest) throw new IllegalStateException("Segments are too small for " + capacity(per * dataMembers(configuration, n)));
                g = new Group();
                g.number = number; g.label = label; g.configuration = configuration; g.format = format; g.status = "Online";
                g.chunk = num(need(p, "ChunkSize")); g.priority = num(need(p, "RebuildPriority")); g.perMember = per;
                g.members = new Seg[n];
                for (int i = 0; i < n; i++) g.members[i] = carve(c, chosen.get(i).slot, chosen.get(i).start, per, "Member", number);
                c.groups.put(number, g);
                return done(c, true, true, false, "RAID group " + number + " created (" + configuration + ")");
            }
            case "CreateSpare":
            {
                p = need(xml, "SpareParams");
                String spareType = need(p, "Type");
                s = segmentOf(c, p);
                check(s, s.status.equals("Available"), "Available");
                int group = -1;
                if (spareType.equals("Dedicated")) { group = group(c, p).number; }
                else if (!spareType.equals("Global") && !spareType.equals("Legacy")) throw new IllegalArgumentException("Unknown spare type " + spareType);
                long capacity = lng(need(p, "Capacity"));
                long size = capacity == -1 ? s.size : capacity == -2 ? s.size / 2 : capacity;
                if (size <= 0 || size > s.size) throw new IllegalStateException("Segment is too small for " + capacity(Math.max(size, 0)));
                carve(c, s.slot, s.start, size, spareType + " Spare", group);
                return done(c, true, false, false, spareType + " spare created on device " + s.slot);
            }
            case "DeleteOrphan":
                s = segmentOf(c, need(xml, "OrphanParams"));
                check(s, s.status.equals("Orphan"), "an Orphan");
                free(c, s);
                return done(c, true, false, false, "Orphan deleted on device " + s.slot);
            case "DeleteRaidGroup":
                g = group(c, need(xml, "RaidGroupParams"));
                for (ArrayList<Seg> list : c.disks)
                    if (list != null)
                        for (Seg x : new ArrayList<>(list))
                            if (x.group == g.number && (x.status.equals("Member") || x.status.equals("Dedicated Spare"))) free(c, x);
                c.groups.remove(g.number);
                final int number = g.number;
                boolean hadTask = c.tasks.removeIf(t -> t.group == number);
                return done(c, true, true, hadTask, "RAID group " + g.number + " deleted");
            case "RebuildRaidGroup":
            {
                p = need(xml, "RaidGroupParams");
                g = group(c, p);
                if (!g.status.equals("Reduced")) throw new IllegalStateException("RAID group " + g.number + " is not Reduced");
                s = segmentOf(c, p);
                check(s, s.status.equals("Available"), "Available");
                if (s.size < g.perMember) throw new IllegalStateException("Segment is smaller than " + capacity(g.perMember));
                if (g.format.equals("Old") && s.start != 0) throw new IllegalStateException("Legacy members must start at LBN 0");
                int missing = Arrays.asList(g.members).indexOf(null);
                Seg x = carve(c, s.slot, s.start, g.perMember, "Member", g.number);
                x.rebuilding = true;
                g.members[missing] = x;
                g.status = "Rebuilding";
                Task t = new Task(); t.id = nextTask++; t.group = g.number;
                c.tasks.add(t);
                return done(c, true, true, true, "Rebuild of RAID group " + g.number + " started");
            }
            case "ConvertRaidGroup":
                g = group(c, need(xml, "RaidGroupParams"));
                if (!g.format.equals("Old")) throw new IllegalStateException("RAID group " + g.number + " is not a legacy group");
                g.format = "New";
                if (g.label.isEmpty()) g.label = "RaidGroup " + g.number;
                return done(c, false, true, false, "Legacy RAID group " + g.number + " converted");
            case "DeleteSpare":
                s = segmentOf(c, need(xml, "SpareParams"));
                check(s, s.status.endsWith("Spare"), "a spare");
                free(c, s);
                return done(c, true, false, false, "Spare deleted on device " + s.slot);
            case "ConvertSpare":
                s = segmentOf(c, need(xml, "SpareParams"));
                check(s, s.status.equals("Legacy Spare"), "a Legacy Spare");
                s.status = "Global Spare";
                return done(c, true, false, false, "Legacy spare on device " + s.slot + " converted");
            case "DeleteMember":
            {
                p = need(xml, "MemberParams");
                g = group(c, p);
                s = segmentOf(c, p);
                int i = Arrays.asList(g.members).indexOf(s);
                if (i < 0) throw new IllegalStateException("Segment is not a member of RAID group " + g.number);
                if (!redundant(g.configuration)) throw new IllegalStateException(g.configuration + " RAID group " + g.number + " has no redundancy");
                if (!g.status.equals("Online")) throw new IllegalStateException("RAID group " + g.number + " is not Online");
                g.members[i] = null;
                free(c, s);
                g.status = "Reduced";
                event(c, "Warning", "RAID group " + g.number + " is Reduced");
                return done(c, true, true, false, "Member deleted from RAID group " + g.number);
            }
            case "NukeMetadata":
                for (ArrayList<Seg> list : c.disks)
                    if (list != null)
                        for (Seg x : new ArrayList<>(list)) free(c, x);
                c.groups.clear();
                c.tasks.clear();
                return done(c, true, true, true, "Metadata cleared");
            default:
                throw new IllegalArgumentException("Unknown request " + type);
        }
    }

    private String done(Controller c, boolean devices, boolean groups, boolean tasks, String message)
    {
        if (devices) c.deviceCount++;
        if (groups) c.groupCount++;
        if (tasks) c.taskCount++;
        event(c, "Informational", message);
        return "<Success></Success>";
    }

    /** Every second each rebuild task gains 10; at 100 the task goes and its group is Online. */
    private void tick()
    {
        while (!stopped)
        {
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            synchronized (this)
            {
                for (Controller c : controllers)
                {
                    if (c.tasks.isEmpty()) continue;
                    c.taskCount++;
                    for (Iterator<Task> i = c.tasks.iterator(); i.hasNext(); )
                    {
                        Task t = i.next();
                        t.progress = Math.min(100, t.progress + 10);
                        if (t.progress < 100) continue;
                        i.remove();
                        Group g = c.groups.get(t.group);
                        if (g == null) continue;
                        g.status = "Online";
                        for (Seg s : g.members) if (s != null) s.rebuilding = false;
                        c.groupCount++;
                        event(c, "Informational", "Rebuild of RAID group " + g.number + " complete");
                    }
                }
            }
        }
    }
}
