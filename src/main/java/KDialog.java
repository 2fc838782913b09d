/*
 * Base for dialogs that restore and keep their size and position through java.util.prefs. A
 * subclass first calls beginDialogInit, which stores the shared managers, sets the title and
 * modality and opens the preference nodes. It then builds its content and calls
 * completeDialogInit, which sizes, places and shows the dialog. saveFrameBounds writes the values
 * that completeDialogInit reads back next time, and closing the window calls the subclass's
 * closeDialog.
 */
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.JDialog;

public abstract class KDialog extends JDialog implements GlobalConstants
{
    protected DatabaseManager databaseManager;
    protected StorageManagementUtility storageManagementUtility;
    protected CommManager commManager;
    protected Preferences systemPreferences;
    protected Preferences preferences;

    protected final String FRAME_WIDTH  = "Frame Width";
    protected final String FRAME_HEIGHT = "Frame Height";
    protected final String FRAME_X      = "Frame X";
    protected final String FRAME_Y      = "Frame Y";
    protected final String FRAME_OPEN   = "Frame Open";

    public KDialog()
    {
    }

    protected void completeDialogInit(boolean absoluteCenter)
    {
        // pack must run first so that the centered bounds are worked out from the laid-out
        // preferred size.
        pack();
        Rectangle bounds = Utility.getCenteredBounds(this);

        // Each saved value falls back to the centered one, so a dialog with no stored keys stays
        // centered. RememberLocations counts as true when it is unset.
        if ( (!absoluteCenter) && (systemPreferences.getBoolean("RememberLocations", true)) )
        {
            bounds.width  = preferences.getInt(FRAME_WIDTH,  bounds.width);
            bounds.height = preferences.getInt(FRAME_HEIGHT, bounds.height);
            bounds.x      = preferences.getInt(FRAME_X,      bounds.x);
            bounds.y      = preferences.getInt(FRAME_Y,      bounds.y);
        }

        this.addWindowListener(new WindowAdapter()
        {
          public void windowClosing(WindowEvent e) {closeDialog();}
        });

        setBounds(bounds);
        setResizable(false);
        // Showing comes last because setVisible(true) on a modal dialog blocks until the dialog is
        // hidden, so later steps would wait until then.
        setVisible(true);
    }

    protected void beginDialogInit(DatabaseManager databaseManager, String frameName, boolean modal)
    {
        this.databaseManager        = databaseManager;
        this.storageManagementUtility = databaseManager.storageManagementUtility;
        this.commManager            = databaseManager.commManager;

        setTitle(frameName);
        setModal(modal);

        systemPreferences   = Preferences.userRoot().node("/Sam/System");
        // Slashes in the title are replaced because '/' separates node names in a preferences
        // path. A title "A/B" uses node "A-B" rather than a child B under A.
        preferences         = Preferences.userRoot().node("/Sam/"+frameName.replace('/', '-'));
    }

    protected void saveFrameBounds()
    {
        Rectangle bounds  = this.getBounds();

        preferences.putInt(FRAME_WIDTH, bounds.width);
        preferences.putInt(FRAME_HEIGHT, bounds.height);
        preferences.putInt(FRAME_X, bounds.x);
        preferences.putInt(FRAME_Y, bounds.y);
    }

    protected abstract void closeDialog();
}
