import java.util.ArrayList;

import javax.swing.JScrollPane;

/**
 * A table of the device segments whose status is in the list given, for one metadata format:
 * "New" takes any segment, "Old" (legacy, boot-compatible) only segments that start at LBN 0.
 * The rows follow the device database until dispose(), with the filter of the last update call.
 */
public class SegmentTable
{
    // update modes: the last update call, applied again on device database changes
    private static final int PLAIN_UPDATE  = 0;
    private static final int CREATE_UPDATE = 1;
    private static final int SPARE_UPDATE  = 2;

    DatabaseManager       databaseManager;
    SegmentTableModel     segmentTableModel;
    KTable                segmentTable;
    JScrollPane           scrollPane;
    String[]              statuses;
    String                metadataFormat;
    int[]                 columnFields;
    ArrayList             segmentList = new ArrayList();
    int                   updateMode = PLAIN_UPDATE;
    int                   updateArgument;
    Runnable              deviceUpdateListener;

    /**
     * segmentFields names the columns, comma separated, from SegmentDescriptor.fieldNames; names
     * it lacks are skipped, and with none left every field is a column.
     */
    public SegmentTable(
                         DatabaseManager       databaseManager,
                         Object                unused,
                         String                segmentFields,
                         String[]              statuses,
                         int                   rowCount,
                         String                metadataFormat
                       )
    {
        this.databaseManager = databaseManager;
        this.statuses        = statuses;
        this.metadataFormat  = metadataFormat;

        ArrayList fieldList = new ArrayList();
        String[] names = segmentFields.split(",");

        for (int n = 0; n < names.length; n++)
        {
            for (int i = 0; i < SegmentDescriptor.fieldNames.length; i++)
            {
                if (SegmentDescriptor.fieldNames[i].equals(names[n].trim()))
                {
                    fieldList.add(Integer.valueOf(i));
                }
            }
        }
        if (fieldList.size() == 0)
        {
            for (int i = 0; i < SegmentDescriptor.fieldNames.length; i++)
            {
                fieldList.add(Integer.valueOf(i));
            }
        }
        columnFields = new int[fieldList.size()];
        for (int i = 0; i < columnFields.length; i++)
        {
            columnFields[i] = ((Integer)fieldList.get(i)).intValue();
        }

        segmentList        = getSegmentList();
        segmentTableModel  = new SegmentTableModel(this);
        segmentTable       = new KTable(segmentTableModel, rowCount);
        scrollPane         = new JScrollPane(segmentTable);
        scrollPane.getViewport().setBackground(segmentTable.getBackground());

        deviceUpdateListener = new Runnable()
        {
            public void run()
            {
                refresh();
            }
        };
        databaseManager.deviceDatabase.addUpdateListener(deviceUpdateListener);
    }

    /**
     * Stops following the device database.
     */
    public void dispose()
    {
        databaseManager.deviceDatabase.removeUpdateListener(deviceUpdateListener);
    }

    public JScrollPane getScrollPane()
    {
        return(scrollPane);
    }

    /**
     * Copies of the segments of the selected rows, in table order.
     */
    public ArrayList getSelectedSegments()
    {
        ArrayList selectedList = new ArrayList();
        int [] selectedRows = segmentTable.getSelectedRows();

        for (int i = 0; i < selectedRows.length; i++)
        {
            if (selectedRows[i] < segmentList.size())
            {
                selectedList.add(segmentList.get(selectedRows[i]));
            }
        }
        return(selectedList);
    }

    public void setSelectionMode(int selectionMode)
    {
        segmentTable.setSelectionMode(selectionMode);
    }

    /**
     * Every segment of the statuses and the format.
     */
    public void segmentTableUpdate()
    {
        updateMode = PLAIN_UPDATE;
        refresh();
    }

    /**
     * As segmentTableUpdate, leaving out the devices that already hold
     * maxContiguousGroupsPerDevice Contiguous groups.
     */
    public void segmentTableCreateUpdate(int maxContiguousGroupsPerDevice)
    {
        updateMode = CREATE_UPDATE;
        updateArgument = maxContiguousGroupsPerDevice;
        refresh();
    }

    /**
     * The segments that can be a dedicated spare of raidGroup: as large as its smallest member,
     * and on a device holding none of its members.
     */
    public void segmentTableSpareUpdate(int raidGroup)
    {
        updateMode = SPARE_UPDATE;
        updateArgument = raidGroup;
        refresh();
    }

    /**
     * Rebuilds the rows with the current filter; rows that stay keep their selection.
     */
    private void refresh()
    {
        ArrayList selected = getSelectedSegments();

        segmentList = getSegmentList();
        segmentTableModel.fireTableDataChanged();
        for (int r = 0; r < segmentList.size(); r++)
        {
            SegmentDescriptor segmentDescriptor = (SegmentDescriptor)segmentList.get(r);

            for (int s = 0; s < selected.size(); s++)
            {
                SegmentDescriptor old = (SegmentDescriptor)selected.get(s);

                if (old.device.equals(segmentDescriptor.device) && old.startingPlbn.equals(segmentDescriptor.startingPlbn))
                {
                    segmentTable.addRowSelectionInterval(r, r);
                }
            }
        }
    }

    /**
     * The rows for the current filter, by device and then LBN.
     */
    private ArrayList getSegmentList()
    {
        ArrayList list = new ArrayList();
        ArrayList candidates = databaseManager.deviceDatabase.getSegmentList(statuses);
        ArrayList members = databaseManager.deviceDatabase.getSegmentList(new String[] {"Member"});
        long smallestMember = 0;

        if (updateMode == SPARE_UPDATE)
        {
            for (int m = 0; m < members.size(); m++)
            {
                SegmentDescriptor member = (SegmentDescriptor)members.get(m);

                if (member.raidGroup.equals(Integer.toString(updateArgument))
                    && (smallestMember == 0 || member.getCapacityMB() < smallestMember))
                {
                    smallestMember = member.getCapacityMB();
                }
            }
        }

        for (int i = 0; i < candidates.size(); i++)
        {
            SegmentDescriptor segmentDescriptor = (SegmentDescriptor)candidates.get(i);

            if (metadataFormat.equals("Old") && !segmentDescriptor.startingPlbn.equals("0"))
            {
                continue;
            }
            if (updateMode == CREATE_UPDATE
                && countContiguousGroups(members, segmentDescriptor.device) >= updateArgument)
            {
                continue;
            }
            if (updateMode == SPARE_UPDATE
                && (segmentDescriptor.getCapacityMB() < smallestMember
                    || holdsMember(members, segmentDescriptor.device, updateArgument)))
            {
                continue;
            }
            list.add(segmentDescriptor);
        }
        return(list);
    }

    /**
     * The number of Contiguous groups with a member on device.
     */
    private int countContiguousGroups(ArrayList members, String device)
    {
        ArrayList groups = new ArrayList();

        for (int m = 0; m < members.size(); m++)
        {
            SegmentDescriptor member = (SegmentDescriptor)members.get(m);

            if (member.device.equals(device) && !groups.contains(member.raidGroup)
                && databaseManager.raidGroupDatabase.get(Integer.parseInt(member.raidGroup)).configuration.equals("Contiguous"))
            {
                groups.add(member.raidGroup);
            }
        }
        return(groups.size());
    }

    private boolean holdsMember(ArrayList members, String device, int raidGroup)
    {
        for (int m = 0; m < members.size(); m++)
        {
            SegmentDescriptor member = (SegmentDescriptor)members.get(m);

            if (member.device.equals(device) && member.raidGroup.equals(Integer.toString(raidGroup)))
            {
                return(true);
            }
        }
        return(false);
    }

    static class SegmentTableModel extends KTableModel
    {
        private final SegmentTable owner;

        public SegmentTableModel(SegmentTable owner)
        {
            this.owner = owner;

            String[] names = new String[owner.columnFields.length];
            String[] maxText = new String[owner.columnFields.length];

            for (int i = 0; i < names.length; i++)
            {
                names[i] = SegmentDescriptor.fieldNames[owner.columnFields[i]];
                maxText[i] = SegmentDescriptor.maxFieldText[owner.columnFields[i]];
            }
            setColumns(names, maxText);
        }

        public int getRowCount()
        {
            return(owner.segmentList.size());
        }

        /**
         * A leading space pads every cell, as in MemberTable.
         */
        public Object getValueAt(int row, int col)
        {
            if (row >= owner.segmentList.size())
            {
                return(" ");
            }
            return(" " + ((SegmentDescriptor)owner.segmentList.get(row)).getFieldValue(owner.columnFields[col]));
        }
    } // end of class SegmentTableModel
}
