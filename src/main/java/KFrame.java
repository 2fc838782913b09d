import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.JFrame;

/**
 * Base of the main window and of the Window menu's windows. beginFrameInit and completeFrameInit
 * do for a frame what KDialog's beginDialogInit and completeDialogInit do for a dialog, with the
 * same Preferences nodes and keys.
 */
public class KFrame extends JFrame implements GlobalConstants
{
    protected DatabaseManager databaseManager;
    protected StorageManagementUtility storageManagementUtility;
    protected Preferences systemPreferences;
    protected Preferences preferences;

    protected final String FRAME_WIDTH  = "Frame Width";
    protected final String FRAME_HEIGHT = "Frame Height";
    protected final String FRAME_X      = "Frame X";
    protected final String FRAME_Y      = "Frame Y";

    public KFrame()
    {
    }

    /**
     * databaseManager is null for the main window, which calls this before it has one. Any other
     * frame joins storageManagementUtility.openWindows here, so alreadyOpen finds it, and leaves it
     * through closeNotification when it is closed (the close box disposes it).
     */
    protected void beginFrameInit(DatabaseManager databaseManager,
                                  StorageManagementUtility storageManagementUtility, String frameName)
    {
        this.databaseManager          = databaseManager;
        this.storageManagementUtility = storageManagementUtility;

        setTitle(frameName);

        systemPreferences   = Preferences.userRoot().node("/Sam/System");
        // as in KDialog, '/' in the name becomes '-' so the node is not nested
        preferences         = Preferences.userRoot().node("/Sam/"+frameName.replace('/', '-'));

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                saveFrameBounds();
            }

            public void windowClosed(WindowEvent e)
            {
                closeFrame();
                KFrame.this.storageManagementUtility.closeNotification(KFrame.this);
            }
        });

        if (storageManagementUtility != this)
        {
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            storageManagementUtility.openWindows.add(this);
        }
    }

    /**
     * Runs after beginFrameInit and after the content is added. A frame not packed yet is packed.
     * It opens centered, or at its stored bounds while RememberLocations is on (the default).
     */
    protected void completeFrameInit()
    {
        if (!isDisplayable())
        {
            pack();
        }
        Rectangle bounds = Utility.getCenteredBounds(this);

        if (systemPreferences.getBoolean("RememberLocations", true))
        {
            bounds.width  = preferences.getInt(FRAME_WIDTH,  bounds.width);
            bounds.height = preferences.getInt(FRAME_HEIGHT, bounds.height);
            bounds.x      = preferences.getInt(FRAME_X,      bounds.x);
            bounds.y      = preferences.getInt(FRAME_Y,      bounds.y);
        }

        setBounds(bounds);
        setVisible(true);
    }

    /**
     * Writes the four keys that completeFrameInit reads back under this frame name.
     */
    protected void saveFrameBounds()
    {
        Rectangle bounds  = this.getBounds();

        preferences.putInt(FRAME_WIDTH, bounds.width);
        preferences.putInt(FRAME_HEIGHT, bounds.height);
        preferences.putInt(FRAME_X, bounds.x);
        preferences.putInt(FRAME_Y, bounds.y);
    }

    /**
     * Called once when the frame has closed. Subclasses remove their database listeners here.
     */
    protected void closeFrame()
    {
    }
}
