/*
 * Builds the Connections dialog: the host connection tree on top, and below it an address and
 * alias form with a Connect button, above a Close button. Connect, from the button or from Enter
 * in the address field, adds the remote host through HostConnectionManager. On a later Swing turn
 * it selects that host's node in the tree, and the tree's selection handling switches the
 * connection. If the nexus is then local or some other address, an error box reports that the host
 * could not be reached.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * File > Connections...: the host connection tree, where selecting a host or a controller switches the
 * connection, and fields to add a remote host by address (alias optional) and connect to it.
 */
public class LoginDialog extends KDialog
{
    private HostConnectionTreePane hostConnectionTreePane;
    private HostConnectionManager hostConnectionManager;
    private JTextField addressField;
    private JTextField aliasField;

    public LoginDialog()
    {
        // The next line reads the databaseManager field, so beginDialogInit has to run first.
        beginDialogInit(StorageManagementUtility.storageManagementUtility.databaseManager, "Connections", true);
        hostConnectionManager = databaseManager.hostConnectionManager;

        hostConnectionTreePane = new HostConnectionTreePane(storageManagementUtility, databaseManager);
        hostConnectionTreePane.setPreferredSize(new Dimension(280, 200));
        JPanel treePanel = new JPanel(new BorderLayout());
        treePanel.add(new JLabel("Select a host or controller:"), BorderLayout.NORTH);
        treePanel.add(hostConnectionTreePane, BorderLayout.CENTER);
        treePanel.setBorder(BorderFactory.createEmptyBorder(10, 14, 0, 14));

        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(buildAddPanel(), BorderLayout.NORTH);
        southPanel.add(new ButtonPanel(this, "Close", new JButton[0]), BorderLayout.SOUTH);

        getContentPane().add(treePanel, BorderLayout.CENTER);
        getContentPane().add(southPanel, BorderLayout.SOUTH);
        // Runs last, once the tree and the form are in the content pane.
        completeDialogInit(true);
    }

    private JPanel buildAddPanel()
    {
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        panel.setLayout(gridbag);
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;

        addressField = new JTextField("", 15);
        aliasField = new JTextField("", 15);
        JButton connectButton = new JButton("Connect");
        // Alt+N presses Connect.
        connectButton.setMnemonic(KeyEvent.VK_N);

        ActionListener connectListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                connect();
            }
        };
        connectButton.addActionListener(connectListener);
        // Enter in the address field does the same as clicking Connect.
        addressField.addActionListener(connectListener);

        Utility.addComponent(new JLabel("Remote Host Address:"), panel, gridbag, c, 0, 0, 0, 0, 8, 10, 0.0);
        Utility.addComponent(addressField, panel, gridbag, c, 1, 0, 0, 0, 4, 10, 1.0);
        Utility.addComponent(new JLabel("Alias (optional):"), panel, gridbag, c, 0, 1, 0, 0, 8, 10, 0.0);
        Utility.addComponent(aliasField, panel, gridbag, c, 1, 1, 0, 0, 4, 10, 1.0);
        Utility.addComponent(connectButton, panel, gridbag, c, 1, 2, 0, 0, 4, 10, 0.0);
        panel.setBorder(BorderFactory.createEmptyBorder(4, 14, 4, 14));
        return panel;
    }

    /** Adds the typed host to the list and selects its node, which opens the connection. */
    private void connect()
    {
        // Surrounding blanks are dropped, and an empty address does nothing.
        String address = addressField.getText().trim();
        if (address.equals(""))
        {
            return;
        }
        // An address already listed with the same alias gives back its existing descriptor and
        // fires no listener. With a new alias the old entry is replaced, and either way the alias
        // is stored in Preferences.
        final HostConnectionDescriptor descriptor = hostConnectionManager.addHostConnection(address, aliasField.getText().trim());
        // The tree gets the new host's node from the manager's listener, queued on the Swing thread
        // before this.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                selectHost(descriptor);
            }
        });
    }

    private void selectHost(HostConnectionDescriptor descriptor)
    {
        // The tree pane shows its JTree as the viewport's view.
        JTree tree = (JTree) hostConnectionTreePane.getViewport().getView();
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
        // A host node is matched by the text it shows: the alias, or the address when the alias is
        // empty.
        String title = descriptor.alias.equals("") ? descriptor.ipAddress : descriptor.alias;

        for (int i = 0; i < rootNode.getChildCount(); i++)
        {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) rootNode.getChildAt(i);
            if (node.getUserObject().toString().equals(title))
            {
                // Clearing first turns selecting an already selected node into a selection change,
                // so the switch is still attempted.
                tree.clearSelection();
                tree.setSelectionPath(new TreePath(node.getPath()));
                // The first node with a matching title wins.
                break;
            }
        }
        Nexus nexus = hostConnectionManager.getNexus();
        if (nexus.local || !nexus.ipAddress.equals(descriptor.ipAddress))
        {
            new ErrorMessageBox(this, "Unable to connect to host " + descriptor.ipAddress, "Connections Error");
        }
    }

    /**
     * Closing only disposes the dialog and leaves the current connection as it is.
     */
    protected void closeDialog()
    {
        dispose();
    }
}
