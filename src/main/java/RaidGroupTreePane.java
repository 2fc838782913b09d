/*
 * Builds a Swing tree in which every group node, and every detail node under it, carries its RAID
 * group number, so any selected node maps back to one group. A listener on the RAID group database
 * throws away all group nodes and builds them again from copies of the groups. Because the nodes
 * are new each time, expansion and selection are carried across by group number, not by node. The
 * selection listener is taken off during a rebuild, so the rebuild sends a highlight to the device
 * channel panel only when the selected group has gone.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The tree of the main window's left pane: one node per RAID group, with its configuration,
 * status, capacity and members below it. It follows the RAID group database. Selecting a group,
 * or anything under it, outlines that group in the device panel.
 */
public class RaidGroupTreePane extends JPanel implements GlobalConstants, TreeSelectionListener
{
    /**
     * getPreferredSize never reports less than this, so a tree with short titles or no groups
     * still gets a usable width.
     */
    private static final int MINIMUM_WIDTH = 180;

    private StorageManagementUtility storageManagementUtility;
    private DatabaseManager databaseManager;
    private DefaultMutableTreeNode rootNode;
    private DefaultTreeModel treeModel;
    private JTree tree;
    private Runnable raidGroupDatabaseChangeHandler;

    public RaidGroupTreePane(StorageManagementUtility storageManagementUtility, DatabaseManager databaseManager)
    {
        this.storageManagementUtility = storageManagementUtility;
        this.databaseManager = databaseManager;

        // The root carries -1, so selecting it reads as no group and clears the outline.
        rootNode = new DefaultMutableTreeNode(new NodeInfo("RAID Groups", -1));
        treeModel = new DefaultTreeModel(rootNode);
        tree = new JTree(treeModel);
        // With single selection, getSelectionPath gives the one chosen node, so there is only one
        // group to outline.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(this);

        setLayout(new BorderLayout());
        setBackground(Color.white);
        add(tree, BorderLayout.CENTER);

        raidGroupDatabaseChangeHandler = new Runnable()
        {
            public void run()
            {
                updateRaidGroupNodes();
            }
        };
        databaseManager.raidGroupDatabase.addUpdateListener(raidGroupDatabaseChangeHandler);
        // Run once so the tree shows the groups already loaded.
        updateRaidGroupNodes();
    }

    public Dimension getPreferredSize()
    {
        Dimension dimension = super.getPreferredSize();

        dimension.width = Math.max(dimension.width, MINIMUM_WIDTH);
        return dimension;
    }

    /**
     * Rebuilds the group nodes from the database. Groups that were expanded stay expanded, and a
     * selected group that still exists stays selected.
     */
    private void updateRaidGroupNodes()
    {
        ArrayList expanded = new ArrayList();
        // Read before removeAllChildren, because the nodes that hold the selection are about to be
        // discarded.
        int selectedGroup = getSelectedRaidGroup();

        for (int i = 0; i < rootNode.getChildCount(); i++)
        {
            DefaultMutableTreeNode groupNode = (DefaultMutableTreeNode)rootNode.getChildAt(i);

            // Expansion is stored as a group number because TreePaths to the old nodes will not
            // match the new ones.
            if (tree.isExpanded(new TreePath(groupNode.getPath())))
            {
                expanded.add(Integer.valueOf(((NodeInfo)groupNode.getUserObject()).raidGroup));
            }
        }

        // Clearing the children and reloading drops the selection; without detaching, each step
        // would call valueChanged and highlight.
        tree.removeTreeSelectionListener(this);
        rootNode.removeAllChildren();

        // false asks for every group, redundant or not, as copies, so the nodes never share
        // objects with the database.
        ArrayList raidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList(false);
        DefaultMutableTreeNode selectedNode = null;

        for (int i = 0; i < raidGroupList.size(); i++)
        {
            RaidGroupDescriptor raidGroupDescriptor = (RaidGroupDescriptor)raidGroupList.get(i);
            int raidGroup = raidGroupDescriptor.raidGroup;
            // The title is "Legacy RG n" for the Old format and "label (RGn)" otherwise, so both
            // formats share this tree.
            DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(new NodeInfo(raidGroupDescriptor.getTitle(), raidGroup));

            groupNode.add(new DefaultMutableTreeNode(new NodeInfo("Configuration: " + raidGroupDescriptor.configuration, raidGroup)));
            groupNode.add(new DefaultMutableTreeNode(new NodeInfo("Status: " + raidGroupDescriptor.status, raidGroup)));
            groupNode.add(new DefaultMutableTreeNode(new NodeInfo("Capacity: " + raidGroupDescriptor.capacity, raidGroup)));
            for (int m = 0; m < raidGroupDescriptor.memberArray.size(); m++)
            {
                MemberDescriptor memberDescriptor = (MemberDescriptor)raidGroupDescriptor.memberArray.get(m);

                groupNode.add(new DefaultMutableTreeNode(new NodeInfo("Member " + memberDescriptor.member
                    + ": Device " + memberDescriptor.getDevice(databaseManager), raidGroup)));
            }
            rootNode.add(groupNode);
            // Even if a child such as "Status: ..." was selected before, the match is on the group
            // number, so the group node itself becomes selected.
            if (raidGroup == selectedGroup)
            {
                selectedNode = groupNode;
            }
        }
        // reload makes the JTree forget all expansion, which is why the root and the saved groups
        // are expanded again afterwards.
        treeModel.reload();
        // Row 0 is the root; opening it makes the group nodes visible.
        tree.expandRow(0);
        for (int i = 0; i < rootNode.getChildCount(); i++)
        {
            DefaultMutableTreeNode groupNode = (DefaultMutableTreeNode)rootNode.getChildAt(i);

            if (expanded.contains(Integer.valueOf(((NodeInfo)groupNode.getUserObject()).raidGroup)))
            {
                tree.expandPath(new TreePath(groupNode.getPath()));
            }
        }
        if (selectedNode != null)
        {
            tree.setSelectionPath(new TreePath(selectedNode.getPath()));
        }
        tree.addTreeSelectionListener(this);

        // A selected group that went away is no longer outlined.
        if (selectedNode == null && selectedGroup != -1)
        {
            highlight(-1);
        }
        // New titles can be wider, so the layout is asked to measure the pane again.
        revalidate();
    }

    /**
     * The group of the selected node, or -1 for none (or the root).
     */
    private int getSelectedRaidGroup()
    {
        TreePath path = tree.getSelectionPath();

        if (path == null)
        {
            return -1;
        }
        // Every node's user object is a NodeInfo, so this cast holds for the root and for detail
        // nodes as well.
        return ((NodeInfo)((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject()).raidGroup;
    }

    /**
     * This is also called when the selection is cleared, and then -1 removes the outline.
     */
    public void valueChanged(TreeSelectionEvent event)
    {
        highlight(getSelectedRaidGroup());
    }

    private void highlight(int raidGroup)
    {
        // Skipped while the utility has no device channel panel.
        if (storageManagementUtility.deviceChannelPanel != null)
        {
            storageManagementUtility.deviceChannelPanel.highlightRaidGroupHandler(raidGroup);
        }
    }

    /**
     * The text of a node and the group it belongs to (-1 for the root).
     */
    private static class NodeInfo
    {
        String title;
        int raidGroup;

        NodeInfo(String title, int raidGroup)
        {
            this.title = title;
            this.raidGroup = raidGroup;
        }

        /**
         * JTree's default renderer draws this text for each node.
         */
        public String toString()
        {
            return title;
        }
    }
}
