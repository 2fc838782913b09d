/*
 * Starts the program with no controller host listening and checks that it reports zero
 * controllers, a Disconnected link and no window after a pause. It then starts a host on the same
 * port with sample.txt and waits for the window.
 */
import org.junit.Test;

import static org.junit.Assert.*;

/** The program started with no host up shows its window once the host starts. */
public class NoHostAtStartTest
{
    @Test
    public void windowAppearsWhenTheHostStarts()
    {
        StorageManagementUtility utility = Rig.start(null);
        assertEquals(0, utility.commManager.getControllerCount());
        assertEquals("Disconnected", utility.commManager.commLink.upDownStatus);
        Rig.sleep(1500);
        assertFalse(utility.isShowing());

        Rig.host = Rig.standIn("127.0.0.1", Rig.data("sample.txt"));
        Rig.waitFor("the main window", Rig::mainWindowShowing);
        assertTrue(Rig.text(utility).contains("Link Status: Connected"));
        assertEquals("40 GB", utility.databaseManager.deviceDatabase.getDevice(0).capacity);
    }
}
