/*
 * Shows host connections and their controllers as a Swing tree inside a scroll pane, and opens a
 * connection when the user selects a node. The constructor loads the icons, builds the tree from
 * the HostConnectionManager's list, and registers a listener so that updateHostConnectionNodes
 * runs on every database change and once at start-up. updateHostConnectionNodes compares the list
 * snapshot in hostConnectionList with a fresh list from the manager, removing and inserting host
 * nodes through the tree model. valueChanged calls openNewHostConnection for the selected host or
 * controller. On a zero result it turns the old node's icon yellow, turns the new one green and
 * updates the selection snapshots; otherwise it calls reconnectPreviousConnection.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The pane is its own TreeSelectionListener, so every selection change in the tree, including one
 * made by a right-button press through MouseTreeListener, ends up in valueChanged.
 */
public class HostConnectionTreePane extends JScrollPane implements GlobalConstants, TreeSelectionListener
{
    private StorageManagementUtility storageManagementUtility;
    private HostConnectionManager hostConnectionManager;
    /**
     * Value copies, filled by cloneTo, of the host and controller whose connection is open.
     * valueChanged compares a newly selected node against these with same() to skip reopening the
     * current connection.
     */
    private NodeInfo selectedHostNode;
    private NodeInfo selectedControllerNode;
    /**
     * Unlike the selected copies, these refer to the NodeInfo objects actually held by tree nodes.
     * Their icon is turned yellow in place when the selection moves elsewhere, and the renderer
     * then shows the change.
     */
    private NodeInfo previouslySelectedHostNode;
    private NodeInfo previouslySelectedControllerNode;
    private JMenuItem openConnectionMenuItem;
    private JMenuItem closeConnectionMenuItem;
    private DatabaseManager databaseManager;
    /**
     * The list last shown in the tree. updateHostConnectionNodes compares it with the manager's
     * current list to find hosts that were removed or added, then replaces it.
     */
    private ArrayList hostConnectionList;
    private JPopupMenu hostConnectionPopupMenu;
    private ImageIcon guiIcon;
    /**
     * Green marks the host or controller of the open connection; yellow marks every other host or
     * controller node.
     */
    private ImageIcon controllerGreenIcon;
    private ImageIcon controllerYellowIcon;
    private ImageIcon localConnectionGreenIcon;
    private ImageIcon localConnectionYellowIcon;
    private ImageIcon remoteConnectionGreenIcon;
    private ImageIcon remoteConnectionYellowIcon;
    private DefaultMutableTreeNode rootNode;
    private JTree tree;
    private DefaultTreeModel treeModel;
    private HostConnectionDescriptor selectedHostConnectionDescriptor;

//------------------------------------------------------------------------------
    public HostConnectionTreePane
    (
        StorageManagementUtility storageManagementUtility,
        DatabaseManager databaseManager
    )
    {
        // Each icon is loaded before buildTree runs, because buildTree stores these icon
        // references in the NodeInfo objects it creates.
        ImageIconLoader imageIconLoader;

        this.storageManagementUtility = storageManagementUtility;
        this.databaseManager = databaseManager;

        // Must be set before buildTree, which reads the connection list and the current nexus from
        // this manager.
        hostConnectionManager = databaseManager.hostConnectionManager;
        imageIconLoader = new ImageIconLoader();
        guiIcon = imageIconLoader.loadImageIcon("samIcon.gif");
        localConnectionGreenIcon = imageIconLoader.loadImageIcon("localSystem.gif");
        localConnectionYellowIcon = imageIconLoader.loadImageIcon("deviceYellow.gif");
        remoteConnectionGreenIcon = imageIconLoader.loadImageIcon("fibreGreen.gif");
        remoteConnectionYellowIcon = imageIconLoader.loadImageIcon("fibreYellow.gif");
        controllerGreenIcon = imageIconLoader.loadImageIcon("controllerGreen.gif");
        controllerYellowIcon = imageIconLoader.loadImageIcon("controllerYellow.gif");

        // These start with the NodeInfo defaults (nodeType -1, type "?"). The first real node
        // selected therefore never passes same() and always tries to open a connection.
        selectedHostNode = new NodeInfo();
        selectedControllerNode = new NodeInfo();
        // The tree and hostConnectionList must exist before the listener below runs, because
        // updateHostConnectionNodes reads both.
        buildTree();                 // build the host connection tree

        /* Install listener to handle database changes */
        AbstractListener hostConnectionDatabaseChangeHandler = new AbstractListener()
        {
            // Called by the host connection manager after its database changes, and once directly
            // at the end of the constructor.
            public void processChange()
            {
                // Here the list stored by buildTree is compared with a fresh copy. Nothing is
                // added or removed unless the lists differ, but the tree's preferred size is still
                // recomputed.
                updateHostConnectionNodes();
            }
        };
        /*
         * The host connection manager notifies this listener when the
         * host connection database changes.
         */
        hostConnectionManager.addUpdateListener(hostConnectionDatabaseChangeHandler);
        /* Run the handler one time to initialize the list */
        hostConnectionDatabaseChangeHandler.processChange();
    }

//------------------------------------------------------------------------------
    /**
     * Builds the tree of host connections and their controllers
     */
    private void buildTree()
    {
        // Builds a new root, model and JTree and fills them from the manager. It marks the open
        // connection in green and installs the tree as the scroll pane's view.
        DefaultMutableTreeNode hostNode;
        DefaultMutableTreeNode controllerNode;
        HostConnectionDescriptor hostConnectionDescriptor;
        NodeInfo nodeInfo;
        NodeInfo controllerNodeInfo;
        Nexus nexus;
        TreePath path;
        Dimension dimension;

        // The root's title "SAM" is what the renderer shows, because NodeInfo.toString returns the
        // title.
        nodeInfo = new NodeInfo();
        nodeInfo.title = "SAM";
        nodeInfo.nodeType = nodeInfo.ROOT_TYPE;
        nodeInfo.icon = guiIcon;

        rootNode = new DefaultMutableTreeNode(nodeInfo);

        // The tree is backed by a DefaultTreeModel, so insertNodeInto and removeNodeFromParent,
        // here and in updateHostConnectionNodes, notify the JTree of structural changes.
        treeModel = new DefaultTreeModel(rootNode);

        tree = new JTree(treeModel);

        // The nexus gives the connection that is currently open: a local flag, an IP address and a
        // controller index. It decides which host and which controller start out green.
        nexus = hostConnectionManager.getNexus();

        // Host nodes are appended in the manager's order. Only nodes added later by
        // updateHostConnectionNodes go through its sorted insertion.
        for ( int i = 0; i < hostConnectionManager.getHostConnectionCount(); i++ )
        {
            hostConnectionDescriptor = hostConnectionManager.getHostConnection(i);

            nodeInfo = new NodeInfo();
            nodeInfo.nodeType = nodeInfo.HOST_TYPE;
            // A count of -1 means no controller children are built here. valueChanged adds them
            // the first time this host is opened.
            nodeInfo.controllers = hostConnectionDescriptor.controllers;
            nodeInfo.controller = hostConnectionDescriptor.controller;
            nodeInfo.type = hostConnectionDescriptor.type;
            nodeInfo.ipAddress = hostConnectionDescriptor.ipAddress;
            nodeInfo.hostConnectionDescriptor = hostConnectionDescriptor;

            // Only the types "Local" and "Remote" set a title and icon. Any other type keeps title
            // "?" and a null icon, so the renderer keeps its default icon.
            if ( hostConnectionDescriptor.type.equals("Local") )
            {
                nodeInfo.title = "Local Host";
                nodeInfo.icon = localConnectionYellowIcon;
                // Recording the green node as previouslySelectedHostNode lets valueChanged turn it
                // yellow when another host is opened.
                if ( nexus.local == true )
                {
                    nodeInfo.icon = localConnectionGreenIcon;
                    previouslySelectedHostNode = nodeInfo;
                }
            }
            else if ( hostConnectionDescriptor.type.equals("Remote") )
            {
                nodeInfo.title = nodeInfo.ipAddress;
                if ( hostConnectionDescriptor.alias.equals("") == false )
                {
                    nodeInfo.title = hostConnectionDescriptor.alias;
                }
                nodeInfo.icon = remoteConnectionYellowIcon;
                // A remote host is green only when the nexus is not local and its IP address
                // matches the open connection's.
                if ( hostConnectionDescriptor.ipAddress.equals(nexus.ipAddress) == true &&
                     nexus.local == false )
                {
                    nodeInfo.icon = remoteConnectionGreenIcon;
                    previouslySelectedHostNode = nodeInfo;
                }
            }

            hostNode = new DefaultMutableTreeNode(nodeInfo);

            // With a count of -1 the loop is skipped and the host starts as a leaf. With a count
            // of 3 it gets "Controller 0" through "Controller 2".
            if ( hostConnectionDescriptor.controllers != -1 )
            {
                for ( int j = 0; j < hostConnectionDescriptor.controllers; j++  )
                {
                    controllerNodeInfo = new NodeInfo();
                    controllerNodeInfo.title = "Controller " + Integer.toString(j);
                    controllerNodeInfo.nodeType = controllerNodeInfo.CNTR_TYPE;
                    controllerNodeInfo.controllers = nodeInfo.controllers;
                    controllerNodeInfo.controller = j;
                    controllerNodeInfo.type = nodeInfo.type;
                    controllerNodeInfo.ipAddress = nodeInfo.ipAddress;
                    controllerNodeInfo.hostConnectionDescriptor = hostConnectionDescriptor;
                    controllerNodeInfo.icon = controllerYellowIcon;

                    // Matching checks the IP address and index but not the host type. For example,
                    // a nexus with controller 1 on this host's IP address makes "Controller 1"
                    // green and records it as previouslySelectedControllerNode.
                    if ( ( hostConnectionDescriptor.ipAddress.equals(nexus.ipAddress) == true ) &&
                         ( j == nexus.controller ) )
                    {
                        controllerNodeInfo.icon = controllerGreenIcon;
                        previouslySelectedControllerNode = controllerNodeInfo;
                    }

                    controllerNode = new DefaultMutableTreeNode(controllerNodeInfo);
                    hostNode.add(controllerNode);
                }
            }

            // Appending at getChildCount keeps the manager's order. Going through the model makes
            // the JTree register each host before scrollPathToVisible is called on it.
            treeModel.insertNodeInto(hostNode, rootNode, rootNode.getChildCount());
            path = new TreePath(hostNode.getPath());
            tree.scrollPathToVisible(path);

            // The host that matches the open connection's type and IP address is expanded so that
            // its controllers show from the start.
            if ( hostConnectionDescriptor.type.equals(nexus.local == true ? "Local" : "Remote") &&
                 hostConnectionDescriptor.ipAddress.equals(nexus.ipAddress) )
            {
                tree.expandPath(path);
            }
        }

        // This snapshot is the baseline that updateHostConnectionNodes compares against on each
        // change.
        hostConnectionList = hostConnectionManager.getHostConnectionList();

        /* setEditable is for cell editing not node editing. */
        tree.setEditable(false);
        // Single selection lets valueChanged rely on getLastSelectedPathComponent being the one
        // node the user picked.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(this);
        // Without this listener a right-button press would not change the selection, so no
        // connection would open.
        tree.addMouseListener(new MouseTreeListener());
        tree.setCellRenderer(new TreeCellRenderer());
        tree.setRowHeight(18);
        // The preferred size is fixed at 1.25 times the computed width; for example, 200 pixels
        // becomes 250. updateHostConnectionNodes clears it with setPreferredSize(null) before
        // measuring again.
        dimension = tree.getPreferredSize();

        dimension.width = (int) (dimension.width * 1.25);
        tree.setPreferredSize(dimension);

        setViewportView(tree);
    }

//------------------------------------------------------------------------------
    class NodeInfo
    {
        /**
         * Node kinds stored in nodeType. They are instance constants, so code reads them through a
         * NodeInfo reference, as in nodeInfo.HOST_TYPE.
         */
        final int CNTR_TYPE = 0;
        final int HOST_TYPE = 1;
        final int ROOT_TYPE = 2;

        /**
         * Starts at -1, which matches none of the three kinds, until a builder sets it.
         */
        int nodeType;
        /**
         * For a host, the number of controller children it has been given, or -1 if none have been
         * added yet. A controller node copies its host's value.
         */
        int controllers;
        /**
         * For a controller, its index under the host. For a host, the descriptor's controller
         * value. Either one is passed to openNewHostConnection.
         */
        int controller;
        String type;
        String ipAddress;
        String title;
        ImageIcon icon;
        HostConnectionDescriptor hostConnectionDescriptor;

        /**
         * Non-null defaults for type, ipAddress and title let same() and the equals calls
         * elsewhere run on a node that no builder has filled.
         */
        public NodeInfo()
        {
            nodeType = -1;
            controllers = -1;
            controller = -1;
            type = "?";
            ipAddress = "0.0.0.0";
            title = "?";
        }

        /**
         * Copies every field by hand rather than through Object.clone. The descriptor and icon
         * references are shared with the source, not duplicated.
         */
        public synchronized Object clone()
        {
            NodeInfo nodeInfo;

            nodeInfo = new NodeInfo();
            nodeInfo.nodeType = nodeType;
            nodeInfo.controllers = controllers;
            nodeInfo.controller = controller;
            nodeInfo.type = type;
            nodeInfo.ipAddress = ipAddress;
            nodeInfo.title = title;
            nodeInfo.hostConnectionDescriptor = hostConnectionDescriptor;
            nodeInfo.icon = icon;

            return nodeInfo;
        }

        /**
         * Writes this node's values into an existing object, so selectedHostNode and
         * selectedControllerNode stay the same objects while holding a snapshot of the chosen
         * node.
         */
        public synchronized void cloneTo(NodeInfo nodeInfo)
        {
            nodeInfo.nodeType = nodeType;
            nodeInfo.controllers = controllers;
            nodeInfo.controller = controller;
            nodeInfo.type = type;
            nodeInfo.ipAddress = ipAddress;
            nodeInfo.title = title;
            nodeInfo.hostConnectionDescriptor = hostConnectionDescriptor;
            nodeInfo.icon = icon;
        }

        /**
         * Compares every field except icon, so turning a node green or yellow does not make it
         * differ from its snapshot. The descriptor is compared by reference, so only the same
         * descriptor object counts as equal.
         */
        public synchronized boolean same(NodeInfo nodeInfo)
        {
            if ( nodeInfo.nodeType != nodeType )
            {
                return(false);
            }

            if ( nodeInfo.controllers != controllers )
            {
                return(false);
            }

            if ( nodeInfo.controller != controller )
            {
                return(false);
            }

            if ( nodeInfo.type.equals(type) == false )
            {
                return(false);
            }

            if ( nodeInfo.ipAddress.equals(ipAddress) == false )
            {
                return(false);
            }

            if ( nodeInfo.title.equals(title) == false )
            {
                return(false);
            }

            if ( nodeInfo.hostConnectionDescriptor != hostConnectionDescriptor )
            {
                return(false);
            }

            return(true);
        }

        /**
         * DefaultMutableTreeNode.toString returns its user object's toString, so the renderer
         * shows this title as the node text.
         */
        public String toString()
        {
            return(title);
        }
    }

//------------------------------------------------------------------------------
    private static class TreeCellRenderer extends DefaultTreeCellRenderer
    {
        /**
         * Lets the default renderer set the text, colours and default icon, then replaces the icon
         * with the node's own one when it has one. Every tree node must hold a NodeInfo, or the
         * cast fails.
         */
        public Component getTreeCellRendererComponent
            (JTree tree, Object value, boolean sel,
             boolean expanded, boolean leaf, int row,
             boolean hasFocus
             )
        {
            DefaultMutableTreeNode node;
            NodeInfo info;

            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            node = (DefaultMutableTreeNode) value;
            info = (NodeInfo) node.getUserObject();

            if ( info.icon != null )
            {
                setIcon(info.icon);
            }

            return(this);
        }
    }

//------------------------------------------------------------------------------
    private class MouseTreeListener extends MouseAdapter
    {
        /**
         * Left clicks are handled by the JTree itself. This covers only right-button presses,
         * selecting the row under the pointer so that valueChanged runs for it.
         */
        public void mousePressed(MouseEvent mouseEvent)
        {
            int selectedRow;

            selectedRow = tree.getRowForLocation(mouseEvent.getX(), mouseEvent.getY());

            // getRowForLocation returns -1 when no row is under the pointer. The mask test passes
            // only when the third mouse button is held.
            if ( selectedRow == -1 || ( mouseEvent.getModifiers() & InputEvent.BUTTON3_MASK ) == 0 )
            {
                return;
            }

            tree.setSelectionRow(selectedRow);
        }
    }

//------------------------------------------------------------------------------
    private HostConnectionDescriptor findHostConnectionFromNodeInfo(NodeInfo nodeInfo)
    {
        // Returns the first descriptor in the manager's current list with the same type and IP
        // address as the node, or null if there is none. The alias is not compared.
        HostConnectionDescriptor hostConnectionDescriptor;
        ArrayList hostConnectionList;

        hostConnectionList = hostConnectionManager.getHostConnectionList();

        for ( int i = 0; i < hostConnectionList.size(); i++ )
        {
            hostConnectionDescriptor = (HostConnectionDescriptor) hostConnectionList.get(i);

            if ( hostConnectionDescriptor.type.equals(nodeInfo.type) &&
                 hostConnectionDescriptor.ipAddress.equals(nodeInfo.ipAddress) )
            {
                return(hostConnectionDescriptor);
            }
        }

        return(null);
    }

//------------------------------------------------------------------------------
    synchronized private void updateHostConnectionNodes()
    {
        // Synchronized because it is entered both from the manager's change listener and from
        // valueChanged. It removes hosts that are no longer listed, inserts new ones in sorted
        // position, stores the new snapshot and resizes the tree.
        DefaultMutableTreeNode hostNode;
        DefaultMutableTreeNode parentNode;
        NodeInfo previousNodeInfo = null;
        NodeInfo nodeInfo;
        HostConnectionDescriptor hostConnectionDescriptor;
        HostConnectionDescriptor otherHostConnectionDescriptor;
        TreePath path;
        ArrayList newHostConnectionList;
        ArrayList deletedConnectionList;
        ArrayList addConnectionList;
        boolean found;
        boolean done;
        int controllers;
        Dimension dimension;

        // The fresh list is only read here. It becomes hostConnectionList at the end, once the
        // tree reflects it.
        newHostConnectionList = hostConnectionManager.getHostConnectionList();

        // A descriptor counts as the same one only if alias, type and IP address all match. For
        // example, old [A, B] and new [B, C] give deleted [A] and added [C]; a changed alias on
        // the same address shows up as one deletion plus one addition.
        deletedConnectionList = new ArrayList();

        /*
         * Find connections that have disappeared and add them to the
         * deleted list
         */
        for ( int i = 0; i < hostConnectionList.size(); i++ )
        {
            hostConnectionDescriptor = (HostConnectionDescriptor) hostConnectionList.get(i);

            found = false;
            for ( int j = 0; j < newHostConnectionList.size(); j++ )
            {
                otherHostConnectionDescriptor = (HostConnectionDescriptor) newHostConnectionList.get(j);
                if ( hostConnectionDescriptor.alias.equals(otherHostConnectionDescriptor.alias) &&
                     hostConnectionDescriptor.type.equals(otherHostConnectionDescriptor.type) &&
                     hostConnectionDescriptor.ipAddress.equals(otherHostConnectionDescriptor.ipAddress) )
                {
                    found = true;
                    break;
                }
            }
            if ( found == false )
            {
                deletedConnectionList.add(hostConnectionDescriptor);
            }
        }

        // This is the mirror of the deletion scan: each new descriptor with no matching entry in
        // the old snapshot is queued for insertion.
        addConnectionList = new ArrayList();

        /*
         * Find connections that have appeared and add them to the
         * add list
         */
        for ( int i = 0; i < newHostConnectionList.size(); i++ )
        {
            otherHostConnectionDescriptor = (HostConnectionDescriptor) newHostConnectionList.get(i);
            found = false;
            for ( int j = 0; j < hostConnectionList.size(); j++ )
            {
                hostConnectionDescriptor = (HostConnectionDescriptor) hostConnectionList.get(j);
                if ( hostConnectionDescriptor.alias.equals(otherHostConnectionDescriptor.alias) &&
                     hostConnectionDescriptor.type.equals(otherHostConnectionDescriptor.type) &&
                     hostConnectionDescriptor.ipAddress.equals(otherHostConnectionDescriptor.ipAddress) )
                {
                    found = true;
                    break;
                }
            }
            if ( found == false )
            {
                addConnectionList.add(otherHostConnectionDescriptor);
            }
        }

        /* Remove deleted host descriptors from the tree */
        for ( int i = 0; i < deletedConnectionList.size(); i++ )
        {
            // Removal goes in two passes: first clear the host's controller children, then remove
            // the host node, which by then is a leaf.
            hostConnectionDescriptor = (HostConnectionDescriptor) deletedConnectionList.get(i);

            /*
             * Remove controllers from the controller list for this
             * host descriptor entry. By using this mechanism we can
             * avoid search the tree for each controller node and removing
             * them individually.
             */
            controllers = hostConnectionDescriptor.controllers;
            // The controller pass runs only when the descriptor reports more than zero
            // controllers. It stops once one host has been cleared, because the count is set to 0.
            parentNode = rootNode;
            // getFirstLeaf returns the root itself when it has no children, which is why the loop
            // also stops on rootNode.
            hostNode = rootNode.getFirstLeaf();
            while ( hostNode != null &&
                    hostNode != rootNode &&
                    controllers > 0 )
            {
                // Controller nodes copy their host's type and IP address, so a leaf that matches
                // here lies under, or is, the host being deleted.
                nodeInfo = (NodeInfo) hostNode.getUserObject();
                if ( nodeInfo.type.equals(hostConnectionDescriptor.type) &&
                     nodeInfo.ipAddress.equals(hostConnectionDescriptor.ipAddress) )
                {
                    // getPreviousNode steps backwards in preorder. From "Controller 2" it passes
                    // "Controller 1" and "Controller 0" before reaching the HOST_TYPE node that
                    // owns them.
                    parentNode = hostNode.getPreviousNode();
                    done = false;
                    while ( done == false )
                    {
                        nodeInfo = (NodeInfo) parentNode.getUserObject();
                        if ( nodeInfo.nodeType == nodeInfo.HOST_TYPE )
                        {
                            done = true;
                            parentNode.removeAllChildren();
                            controllers = 0;            // break out of the leaf search
                        }
                        else
                        {
                            parentNode = parentNode.getPreviousNode();
                        }
                    }
                }
                // The walk advances only while no host has been cleared. After removeAllChildren
                // the current leaf is detached, so the walk ends instead of following it.
                if ( controllers > 0 )
                    hostNode = hostNode.getNextLeaf();
            }

            /* Find the host connection entry to delete */
            hostNode = rootNode.getFirstLeaf();
            // After its children are removed the host node is a leaf, so a walk over leaves
            // reaches it. Removing it through treeModel updates the JTree display.
            while ( hostNode != null &&
                    hostNode != rootNode )
            {
                nodeInfo = (NodeInfo) hostNode.getUserObject();
                if ( nodeInfo.type.equals(hostConnectionDescriptor.type) &&
                     nodeInfo.ipAddress.equals(hostConnectionDescriptor.ipAddress) )
                {
                    /* Delete the host entry, controller nodes should go away too */
                    treeModel.removeNodeFromParent(hostNode);
                    break;
                }
                hostNode = hostNode.getNextLeaf();
            }
        }

        /* Add new host connection options to the tree */
        for ( int i = 0; i < addConnectionList.size(); i++ )
        {
            // New hosts get the same title and yellow icon rules as in buildTree. None of them is
            // green, because none is open yet.
            nodeInfo = new NodeInfo();
            hostConnectionDescriptor = (HostConnectionDescriptor) addConnectionList.get(i);
            nodeInfo.nodeType = nodeInfo.HOST_TYPE;
            // No controller nodes are added here, so the count is -1 and selecting the host adds
            // them.
            nodeInfo.controllers = -1;
            nodeInfo.controller = hostConnectionDescriptor.controller;
            nodeInfo.type = hostConnectionDescriptor.type;
            nodeInfo.ipAddress = hostConnectionDescriptor.ipAddress;
            nodeInfo.hostConnectionDescriptor = hostConnectionDescriptor;

            if ( hostConnectionDescriptor.type.equals("Local") )
            {
                nodeInfo.title = "Local Host";
                nodeInfo.icon = localConnectionYellowIcon;
            }
            else if (  hostConnectionDescriptor.type.equals("Remote") )
            {
                nodeInfo.title = nodeInfo.ipAddress;
                if ( hostConnectionDescriptor.alias.equals("") == false )
                {
                    nodeInfo.title = hostConnectionDescriptor.alias;
                }
                nodeInfo.icon = remoteConnectionYellowIcon;
            }

            hostNode = new DefaultMutableTreeNode(nodeInfo);

            /* Add the new connection to the tree in its sorted order */
            parentNode = rootNode.getFirstLeaf();
            // getFirstLeaf equal to rootNode means the root has no children, so the else branch
            // inserts the new host at index 0.
            if ( parentNode != rootNode )                      // Does the root node have any children
            {
                done = false;
                int insertIndex = 0;
                // The walk goes through the root's children in order, with insertIndex always
                // holding the child position of parentNode.
                parentNode = (DefaultMutableTreeNode) rootNode.getFirstChild();  // walk the hosts
                while ( done == false )                         // Now find the correct spot to put it
                {
                    if ( parentNode == null )
                    {
                        done = true;
                    }
                    else
                    {
                        // Reaching a "Local" host stops the walk, and the new host is inserted
                        // just before it.
                        previousNodeInfo = (NodeInfo) parentNode.getUserObject();
                        /* A Local entry marks the insertion point */
                        if ( previousNodeInfo.type.equals("Local") )
                        {
                            treeModel.insertNodeInto(hostNode, rootNode, insertIndex);
                            path = new TreePath(hostNode.getPath());
                            tree.scrollPathToVisible(path);
                            hostNode = null;
                            done = true;
                        }
                        else
                        {
                            if ( previousNodeInfo.ipAddress.compareToIgnoreCase(hostConnectionDescriptor.ipAddress) >= 1 )
                            {
                                treeModel.insertNodeInto(hostNode, rootNode, insertIndex);
                                path = new TreePath(hostNode.getPath());
                                tree.scrollPathToVisible(path);
                                hostNode = null;
                                done = true;
                            }
                            else
                            {
                                parentNode = parentNode.getNextSibling();
                                // insertIndex counts the hosts passed, so it is a child position
                                // under the root.
                                insertIndex++;
                                // Once every existing host has been passed, the loop ends with
                                // hostNode still set, so the block below appends it at the end.
                                if ( insertIndex >= rootNode.getChildCount() )
                                {
                                    done = true;
                                }
                            }
                        }
                    }
                }
                // Setting hostNode to null marks that a sorted insert already happened. Only a
                // host that was not placed is appended.
                if ( hostNode != null )
                {
                    treeModel.insertNodeInto(hostNode, rootNode, rootNode.getChildCount());
                    path = new TreePath(hostNode.getPath());
                    tree.scrollPathToVisible(path);
                }
            }
            else    // It becomes the first node
            {
                // The first host added to an empty root goes at index 0.
                treeModel.insertNodeInto(hostNode, rootNode, 0);
                path = new TreePath(hostNode.getPath());
                tree.scrollPathToVisible(path);
            }
        }

        /* Repaint the tree to reflect new changes */
        hostConnectionList = newHostConnectionList;
        // The row height is set again before the tree is measured, so that the measured height
        // matches the rows.
        tree.setRowHeight(18);
        // Cleared so that the size is the tree's own again, with its current rows.
        tree.setPreferredSize(null);
        dimension = tree.getPreferredSize();

        // The same 1.25 width factor as in buildTree is applied to the freshly computed size.
        dimension.width = (int) (dimension.width * 1.25);
        tree.setPreferredSize(dimension);
        // Repainting shows icon changes that were made directly on NodeInfo objects, which the
        // model does not report as events.
        tree.repaint();
    }

//------------------------------------------------------------------------------
    public void valueChanged(TreeSelectionEvent treeSelectionEvent)
    {
        // Opens a connection for the selected host or controller, then moves the green icon and
        // the selection snapshots to it. On a non-zero result from openNewHostConnection it asks
        // the manager to reconnect the previous connection and changes nothing in the tree.
        DefaultMutableTreeNode node;
        DefaultMutableTreeNode parentNode;
        DefaultMutableTreeNode controllerNode;
        NodeInfo nodeInfo;
        NodeInfo controllerNodeInfo;
        TreePath path;
        boolean done;
        int controllers;

        // This is null when the selection is cleared, for example when a selected node is removed
        // from the tree.
        node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
        if ( node == null)
        {
            return;
        }
        nodeInfo = (NodeInfo) node.getUserObject();

        // Root selections fall through both branches and do nothing.
        if ( nodeInfo.nodeType == nodeInfo.HOST_TYPE )
        {
            /* If this is ourself don't do anything */
            if ( nodeInfo.same(selectedHostNode) == true )
            {
                // Reselecting the host whose snapshot is stored in selectedHostNode does not
                // reopen its connection.
                return;
            }

            /* Open a connection to this node */
            if ( hostConnectionManager.openNewHostConnection
                (
                    nodeInfo.hostConnectionDescriptor,
                    nodeInfo.controller
                ) == 0 )
            {
                /* The controllers have not been added to this host node yet */
                if ( nodeInfo.controllers == -1 )
                {
                    /* Add the controllers to the node */
                    controllers = nodeInfo.hostConnectionDescriptor.controllers;
                    // Controller children are added here only the first time a connection to this
                    // host opens. Afterwards the host's count is no longer -1, so this block is
                    // skipped. A descriptor count of 0 or less adds nothing and leaves the count
                    // at -1.
                    for ( int i = 0; i < controllers; i++ )
                    {
                        controllerNodeInfo = new NodeInfo();
                        controllerNodeInfo.title = "Controller " + Integer.toString(i);
                        controllerNodeInfo.nodeType = controllerNodeInfo.CNTR_TYPE;
                        controllerNodeInfo.controllers = nodeInfo.controllers;
                        controllerNodeInfo.controller = i;
                        controllerNodeInfo.type = nodeInfo.type;
                        controllerNodeInfo.ipAddress = nodeInfo.ipAddress;
                        controllerNodeInfo.hostConnectionDescriptor = nodeInfo.hostConnectionDescriptor;
                        controllerNodeInfo.icon = controllerYellowIcon;
                        // Controller 0 starts green, matching the first-leaf selection made
                        // further down.
                        if ( i == 0 )
                        {
                            controllerNodeInfo.icon = controllerGreenIcon;
                        }

                        controllerNode = new DefaultMutableTreeNode(controllerNodeInfo);

                        /* Add this node to the tree */
                        node.add(controllerNode);
                        /* Update the number of controllers attached to this host node */
                        nodeInfo.controllers = controllers;
                    }
                    /* Refresh the tree */
                    updateHostConnectionNodes();
                }
                /* Set the previous icon to yellow, if a controller matched the nexus */
                if ( previouslySelectedControllerNode != null )
                    previouslySelectedControllerNode.icon = controllerYellowIcon;
                // The previously green host's icon is turned yellow according to its type before
                // the new host is turned green.
                if ( previouslySelectedHostNode.type.equals("Local") )
                    previouslySelectedHostNode.icon = localConnectionYellowIcon;
                else
                    previouslySelectedHostNode.icon = remoteConnectionYellowIcon;

                /* Set the new icon to green */
                if ( nodeInfo.type.equals("Local") )
                    nodeInfo.icon = localConnectionGreenIcon;
                else
                    nodeInfo.icon = remoteConnectionGreenIcon;

                /* Remember the selected host */
                nodeInfo.cloneTo(selectedHostNode);
                /* Reset the previous node to match the current node */
                previouslySelectedHostNode = nodeInfo;
                // When the host has controllers, its first leaf ("Controller 0") becomes the
                // selected controller, and its snapshot is stored in selectedControllerNode.
                if ( node.getChildCount() > 0 )
                {
                    controllerNode = node.getFirstLeaf();
                    nodeInfo = (NodeInfo) controllerNode.getUserObject();
                    nodeInfo.icon = controllerGreenIcon;
                    nodeInfo.cloneTo(selectedControllerNode);
                    previouslySelectedControllerNode = nodeInfo;
                }
                // Expanding the host shows its controllers. The following
                // updateHostConnectionNodes call resizes the tree to include the new rows.
                path = new TreePath(node.getPath());
                tree.scrollPathToVisible(path);
                tree.expandPath(path);
                /* Refresh the tree */
                updateHostConnectionNodes();
            }
            else
            {
                /*
                 * The connection failed, so reconnect to the host that
                 * was previously open.
                 */
                hostConnectionManager.reconnectPreviousConnection();
            }
        }
        else if ( nodeInfo.nodeType == nodeInfo.CNTR_TYPE )
        {
            /* If this is ourself don't do anything */
            if ( nodeInfo.same(selectedControllerNode) == true )
            {
                return;
            }
            /* Open the connection to this controller */
            if ( hostConnectionManager.openNewHostConnection
                (
                    nodeInfo.hostConnectionDescriptor,
                    nodeInfo.controller
                ) == 0 )
            {
                // Walks back in preorder through earlier sibling controllers until it reaches the
                // HOST_TYPE node that owns the selected controller.
                parentNode = node.getPreviousNode();
                nodeInfo = (NodeInfo) parentNode.getUserObject();
                done = false;
                while ( done == false )
                {
                    // The host is switched only when it differs from the selected host snapshot.
                    // Choosing another controller on the open host just moves the green controller
                    // icon.
                    if ( nodeInfo.nodeType == nodeInfo.HOST_TYPE )
                    {
                        done = true;
                        if ( nodeInfo.same(selectedHostNode) == false )
                        {
                            if ( previouslySelectedHostNode.type.equals("Local") )
                            {
                                previouslySelectedHostNode.icon = localConnectionYellowIcon;
                            }
                            else
                            {
                                previouslySelectedHostNode.icon = remoteConnectionYellowIcon;
                            }

                            if ( nodeInfo.type.equals("Local") )
                            {
                                nodeInfo.icon = localConnectionGreenIcon;
                            }
                            else
                            {
                                nodeInfo.icon = remoteConnectionGreenIcon;
                            }
                            nodeInfo.cloneTo(selectedHostNode);
                            previouslySelectedHostNode = nodeInfo;
                        }
                        if ( previouslySelectedControllerNode != null )
                            previouslySelectedControllerNode.icon = controllerYellowIcon;

                        // nodeInfo was reused for the host during the walk, so the selected
                        // controller's own NodeInfo is read again before it is turned green and
                        // stored.
                        nodeInfo = (NodeInfo)node.getUserObject();
                        nodeInfo.icon = controllerGreenIcon;
                        nodeInfo.cloneTo(selectedControllerNode);
                        previouslySelectedControllerNode = nodeInfo;
                        /* Refresh the tree */
                        updateHostConnectionNodes();
                    }
                    else
                    {
                        // Each step moves to the previous node in preorder. A controller always
                        // has its host somewhere before it, so the walk reaches a host.
                        parentNode = parentNode.getPreviousNode();
                        nodeInfo = (NodeInfo) parentNode.getUserObject();
                    }
                }
            }
            else
            {
                /*
                 * The connection failed, so reconnect to the controller
                 * that was previously open.
                 */
                hostConnectionManager.reconnectPreviousConnection();
            }
        }
    }
}
