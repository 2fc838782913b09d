import java.awt.Window;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * File > Connections... adds a second host (the stand-in on 127.0.0.2 with two controllers);
 * selecting it, its Controller 1 and then Local Host each load that controller's disks. Then a third
 * host's place in the tree, and a switch while no controller matches the current host.
 */
public class HostConnectionsTest
{
    @Test
    public void connectionsDialogSwitchesHostsAndControllers()
    {
        StorageManagementUtility utility = Rig.start(Rig.data("sample.txt"));
        Rig.standIn("127.0.0.2", Rig.data("legacy.txt"));
        DatabaseManager databaseManager = utility.databaseManager;

        Rig.later(() -> new LoginDialog());
        Window dialog = Rig.window("Connections");
        Rig.edt(() -> ((JTextField) Rig.field(dialog, "addressField")).setText("127.0.0.2"));
        JTree tree = (JTree) ((HostConnectionTreePane) Rig.field(dialog, "hostConnectionTreePane")).getViewport().getView();
        Rig.click(dialog, "Connect");
        // the tree adds the host's two controllers on the Swing thread once the switch has started the load
        Rig.waitFor("the remote host's disks and controllers", () -> databaseManager.state == 3
            && databaseManager.getNexusIpAddress().equals("127.0.0.2")
            && databaseManager.deviceDatabase.getDevice(3).capacity.equals("80 GB")
            && child((TreeNode) tree.getModel().getRoot(), "127.0.0.2").getChildCount() == 2);
        assertFalse(databaseManager.isNexusLocal());
        // the tree's preferred height takes in the rows added since it was built
        Rig.edt(() -> assertTrue(tree.getPreferredSize().height >= tree.getRowCount() * tree.getRowHeight()));

        TreeNode remote = child((TreeNode) tree.getModel().getRoot(), "127.0.0.2");
        assertEquals("Controller 1", remote.getChildAt(1).toString());

        select(tree, remote.getChildAt(1));
        Rig.waitFor("controller 1's disks", () -> databaseManager.state == 3 && databaseManager.getNexusController() == 1
            && databaseManager.deviceDatabase.getDevice(0).capacity.equals("60 GB"));
        assertEquals("Empty", databaseManager.deviceDatabase.getDevice(1).status);

        select(tree, child((TreeNode) tree.getModel().getRoot(), "Local Host"));
        Rig.waitFor("the local host's disks", () -> databaseManager.state == 3 && databaseManager.isNexusLocal()
            && databaseManager.getNexusController() == 0
            && databaseManager.deviceDatabase.getDevice(2).capacity.equals("80 GB"));
        assertEquals("Empty", databaseManager.deviceDatabase.getDevice(3).status);

        // a third host goes after 127.0.0.2, whose controllers show, and before Local Host
        ControllerStandIn third = Rig.standIn("127.0.0.3", Rig.data("sample.txt"));
        connect(dialog, "127.0.0.3", "");
        Rig.waitFor("the third host", () -> databaseManager.state == 3 && databaseManager.getNexusIpAddress().equals("127.0.0.3"));
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        Rig.edt(() -> assertEquals("127.0.0.2,127.0.0.3,Local Host,", titles(root)));

        // it stops and is added again with an alias, so when the dialog opens anew the current host's
        // controllers are not counted and no controller matches; choosing Local Host still switches
        third.stop();
        Rig.waitFor("the link down", () -> !utility.commManager.commLink.enabled);
        connect(dialog, "127.0.0.3", "Third");
        Rig.close(dialog);
        Rig.later(() -> new LoginDialog());
        Window again = Rig.window("Connections");
        JTree newTree = (JTree) ((HostConnectionTreePane) Rig.field(again, "hostConnectionTreePane")).getViewport().getView();
        select(newTree, child((TreeNode) newTree.getModel().getRoot(), "Local Host"));
        Rig.waitFor("the local host again", () -> databaseManager.state == 3 && databaseManager.isNexusLocal());
        Rig.close(again);
    }

    static void connect(Window dialog, String address, String alias)
    {
        Rig.edt(() -> {
            ((JTextField) Rig.field(dialog, "addressField")).setText(address);
            ((JTextField) Rig.field(dialog, "aliasField")).setText(alias);
        });
        Rig.click(dialog, "Connect");
    }

    static String titles(TreeNode parent)
    {
        String titles = "";
        for (int i = 0; i < parent.getChildCount(); i++) titles += parent.getChildAt(i) + ",";
        return titles;
    }

    static TreeNode child(TreeNode parent, String title)
    {
        for (int i = 0; i < parent.getChildCount(); i++)
            if (parent.getChildAt(i).toString().equals(title)) return parent.getChildAt(i);
        throw new AssertionError("no tree node " + title);
    }

    static void select(JTree tree, TreeNode node)
    {
        Rig.edt(() -> tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) node).getPath())));
    }
}
