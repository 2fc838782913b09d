import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The program's comm link to the stand-in on 127.0.0.1: up, down and up again, and its error paths. */
public class CommLinkTest
{
    static StorageManagementUtility utility;

    /** Keeps what a request's handler was given. */
    static class Recorder extends AbstractMessageHandler
    {
        /**
         * Volatile because a handler can run on another thread while the test thread polls these
         * fields through Rig.waitFor.
         */
        volatile Message reply;
        volatile Message error;

        public void handleMessage(Message message) { reply = message; }
        public void handleError(Message message) { error = message; }
    }

    @BeforeClass
    public static void startProgram()
    {
        utility = Rig.start(Rig.data("sample.txt"));
    }

    @Test
    public void windowShowsChipAndLinkStatusThroughHostStopAndRestart()
    {
        DatabaseManager databaseManager = utility.databaseManager;
        String text = Rig.text(utility);
        assertTrue(text, text.contains("RC 3124"));
        assertTrue(text, text.contains("Link Status: Connected"));

        Rig.host.stop();
        // suspended (state 2), not discarded; the change listeners run after the status bar's update
        Rig.waitFor("Disconnected", () -> Rig.text(utility).contains("Link Status: Disconnected") && databaseManager.state == 2);
        assertFalse(utility.commManager.commLink.enabled);

        Rig.host = Rig.standIn("127.0.0.1", Rig.data("sample.txt"));
        Rig.waitFor("Connected again", () -> Rig.text(utility).contains("Link Status: Connected") && databaseManager.state == 3);
        assertSame(databaseManager, utility.databaseManager);
        // After the reconnect the databases hold the sample.txt data again: device 2 is 80 GB and
        // device 3 is Empty.
        assertEquals("80 GB", databaseManager.deviceDatabase.getDevice(2).capacity);
        assertEquals("Empty", databaseManager.deviceDatabase.getDevice(3).status);
    }

    @Test
    public void faultReplyReachesTheHandlerWithItsReason()
    {
        Recorder recorder = new Recorder();
        utility.commManager.sendMessage("Execute", "<si:Request><si:Type>DeleteOrphan</si:Type><si:OrphanParams>"
            + "<si:Device>0</si:Device><si:StartingPlbn>0</si:StartingPlbn></si:OrphanParams></si:Request>", recorder);
        Rig.waitFor("the reply", () -> recorder.reply != null);
        XmlData xmlData = new XmlData(recorder.reply.response);
        assertTrue(xmlData.getNextElement());
        assertEquals("Fault", xmlData.element);
        assertEquals("Segment at device 0 LBN 0 is not an Orphan", new FaultDescriptor(xmlData.elementValue).reason);
        // The reply is tagged with controller 0, the index the request was answered for.
        assertEquals(0, recorder.reply.controller);
        assertNull(recorder.error);
    }

    /** A host on address that counts one controller, takes the next request and hangs up. */
    static void hostThatHangsUp(String address) throws Exception
    {
        ServerSocket server = new ServerSocket();
        // Each hang-up test binds its own loopback address, so this server can share Rig.port with
        // the host on 127.0.0.1.
        server.bind(new InetSocketAddress(address, Rig.port));
        Thread host = new Thread(() -> {
            try (Socket socket = server.accept())
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                OutputStream out = socket.getOutputStream();
                // Echoes the first tab-separated field of the first line received and reports one
                // controller, which is what lets open succeed with a count of 1.
                out.write((in.readLine().split("\t")[0] + "\t<ControllerCount>1</ControllerCount>\n").getBytes("UTF-8"));
                out.flush();
                // Reads the next request and closes the listening socket without replying; leaving
                // the try then closes the connection, so the pending request loses its link.
                in.readLine();
                server.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
        host.start();
    }

    @Test
    public void hostGoneMidRequestFailsThePendingHandlerAndTakesTheLinkDown() throws Exception
    {
        hostThatHangsUp("127.0.0.3");
        CommManager commManager = new CommManager();
        CommLinkChangeEvent[] down = new CommLinkChangeEvent[1];
        commManager.addChangeListener(new CommLinkChangeListener()
        {
            public void linkDown(CommLinkChangeEvent event) { down[0] = event; }
        });
        assertTrue(commManager.open(false, "127.0.0.3", 0));
        assertEquals(1, commManager.getControllerCount());

        Recorder recorder = new Recorder();
        commManager.sendMessage("Get", "<si:Request><si:Type>DeviceInfo</si:Type></si:Request>", recorder);
        Rig.waitFor("handleError", () -> recorder.error != null);
        assertNull(recorder.reply);
        assertTrue(recorder.error.response.startsWith("<Fault><Reason>"));
        Rig.waitFor("linkDown", () -> down[0] != null);
        // The link-down event must match one built from the same arguments as the open call below.
        assertTrue(down[0].same(new CommLinkChangeEvent(false, "127.0.0.3", 0)));
        assertFalse(commManager.commLink.enabled);
        assertEquals("Disconnected", commManager.commLink.upDownStatus);
        // Once the link is down, the controller count falls back to 0.
        assertEquals(0, commManager.getControllerCount());

        // While the link is down a request fails at once, on the caller's thread.
        Recorder late = new Recorder();
        commManager.sendMessage("Get", "<si:Request><si:Type>DeviceInfo</si:Type></si:Request>", late);
        // No wait is needed here: the error is already set when sendMessage returns.
        assertNotNull(late.error);
    }

    @Test
    public void hostGoneWhileLoadingLoadsAgainWhenItComesBack() throws Exception
    {
        DatabaseManager databaseManager = utility.databaseManager;
        hostThatHangsUp("127.0.0.4");
        // the switch starts a load; the host hangs up on its update-count request
        assertEquals(1, utility.commManager.switchTo(false, "127.0.0.4", 0));
        // State 0 is reached once the failed load has been discarded.
        Rig.waitFor("the load discarded", () -> databaseManager.state == 0);
        ControllerStandIn host = Rig.standIn("127.0.0.4", Rig.data("sample.txt"));
        Rig.waitFor("the load again", () -> databaseManager.state == 3 && databaseManager.getNexusIpAddress().equals("127.0.0.4")
            && databaseManager.deviceDatabase.getDevice(2).capacity.equals("80 GB"));

        assertEquals(1, utility.commManager.switchTo(true, "127.0.0.1", 0));
        Rig.waitFor("the local host", () -> databaseManager.state == 3 && databaseManager.isNexusLocal());
        host.stop();
    }
}
