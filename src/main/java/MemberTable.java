/*
 * Shows the members of the RAID groups whose status is in a given list as a sortable table inside
 * a scroll pane. The constructor must run loadPreferences, then buildTable, then savePreferences.
 * The first sets defaultColumns and sortDescriptors; the second builds memberList with those sort
 * keys and creates the model and table that read it; the third reads the table's columns.
 * MemberTableModel reads memberList and defaultColumns straight from its owner, and
 * setSortDescriptors rebuilds the list and refreshes the model. When memberFields is given,
 * columns and sort keys are fixed and nothing is written to preferences.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class MemberTable extends JPanel implements SortInterface, GlobalConstants
{
    DatabaseManager       databaseManager;
    MemberTableModel      memberTableModel;
    DeviceDatabase        deviceDatabase;
    KTable                memberTable;
    JScrollPane           scrollPane;
    AbstractMessageHandler messageHandler;
    Preferences           preferences;

    SortDescriptor[]      sortDescriptors;
    JLabel                deviceCountLabel;
    ArrayList             sortedList;
    Object[]              defaultColumns;

    /**
     * Row source for the model: row n shows memberList.get(n), as built by getMemberList.
     */
    ArrayList             memberList;
    /**
     * Comma-separated column names. When non-null, it overrides the saved column list and turns
     * off preference storage.
     */
    String                memberFields;
    String[]              statuses;


    public MemberTable(
                         DatabaseManager       databaseManager,
                         Preferences           preferences,
                         String                memberFields,
                         String[]              statuses,
                         int                   rowCount
                      )

    {
        this.preferences    = preferences;
        this.databaseManager= databaseManager;
        this.memberFields   = memberFields;
        this.statuses       = statuses;

        deviceDatabase      = databaseManager.deviceDatabase;

        System.out.println("member fields = \""+memberFields+"\"");
        loadPreferences();
        buildTable(rowCount);
        savePreferences();
    }

    private void buildTable(int rowCount)
    {
        // The list is built before the model so the model has rows to report as soon as the table
        // uses it.
        memberList              = getMemberList();
        memberTableModel        = new MemberTableModel(this);
        memberTable             = new KTable(memberTableModel, rowCount);
        // The listener is attached after KTable is built, so column additions during construction
        // do not reach savePreferences while memberTable is still unset.
        memberTable.getColumnModel().addColumnModelListener(new DeviceTableColumnModelListener());

        MouseAdapter listMouseListener = new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                TableColumnModel colModel = memberTable.getColumnModel();

                int raw = colModel.getColumnIndexAtX(e.getX());
                int modelIndex = (raw < 0) ? -1 : colModel.getColumn(raw).getModelIndex();

                if (modelIndex < 0)
                {
                    return;
                }
            }
        };

        JTableHeader th = memberTable.getTableHeader();
        th.addMouseListener(listMouseListener);
        scrollPane              = new JScrollPane(memberTable);
        // Giving the viewport the table's background makes the area below the last row look like
        // part of the table.
        scrollPane.getViewport().setBackground(memberTable.getBackground());
     }

     protected void closeFrame()
     {
     }

     public void dispose()
     {
     }

     /**
      * Clones every member of the raid groups matching statuses, so table rows are separate from
      * the database descriptors. This is an insertion sort. Each item goes before the first sorted
      * item it compares >= 1 against on key 0, or on key 1 when key 0 ties, or on key 2 when both
      * tie. Items that tie on all three keys go after the existing ones, which keeps input order.
      * A null sort slot counts as a tie.
      */
     public synchronized ArrayList getMemberList()
     {
         int                 r, m, i, k;
         RaidGroupDescriptor raidGroupDescriptor;
         MemberDescriptor    memberDescriptor;
         MemberDescriptor    memberDescriptor2;
         ArrayList           unsortedList = new ArrayList();
         ArrayList           sortedList = new ArrayList();

         ArrayList          raidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList(statuses);

         for (r = 0; r < raidGroupList.size(); r++)
         {
             raidGroupDescriptor = (RaidGroupDescriptor)raidGroupList.get(r);

             for (m = 0; m < raidGroupDescriptor.memberArray.size(); m++)
             {
                 memberDescriptor = (MemberDescriptor)raidGroupDescriptor.memberArray.get(m);

                 unsortedList.add(memberDescriptor.clone());
             }
         }
         // insertion sort on up to three sort keys
         for (r = 0; r < unsortedList.size(); r++)
         {
             memberDescriptor = (MemberDescriptor)unsortedList.get(r);

             for (i = 0; i < sortedList.size(); i++)
             {
                 memberDescriptor2 = (MemberDescriptor)sortedList.get(i);

                 // Example: with sorted list [A, B] and new item C, compare(C, A) of -1 keeps
                 // scanning and compare(C, B) of 1 breaks at i = 1, so C is inserted to give [A,
                 // C, B]. The three lookups need sortDescriptors to have at least three slots.
                 // Each insertion scans the sorted list, so the sort costs up to n squared
                 // compares.
                 k = memberDescriptor.compare(memberDescriptor2, sortDescriptors[0]);

                 if (k >= 1)
                 {
                      break;
                 }
                 else if (k == 0)
                 {
                     k = memberDescriptor.compare(memberDescriptor2, sortDescriptors[1]);

                     if (k >= 1)
                     {
                          break;
                     }
                     else if (k == 0)
                     {
                         k = memberDescriptor.compare(memberDescriptor2, sortDescriptors[2]);

                         if (k >= 1)
                         {
                              break;
                         }
                     }
                 }
             }
             // When no break happens, i equals the list size and the item is appended.
             sortedList.add(i, memberDescriptor);
         }

         return(sortedList);
     }


    public JScrollPane getScrollPane()
    {
        return(scrollPane);
    }

    public ArrayList getSelectedMembers()
    {
        ArrayList selectedMembers = new ArrayList();
        MemberDescriptor memberDescriptor;

        // Each selected row is used directly as an index into memberList, the same mapping
        // getValueAt uses. The descriptors returned are the copies made by getMemberList, not the
        // database's own.
        int [] selectedRows = memberTable.getSelectedRows();

        System.out.println("selected row count "+selectedRows.length);

        for (int i = 0; i < selectedRows.length; i++)
        {
            memberDescriptor = (MemberDescriptor)this.memberList.get(selectedRows[i]);
            selectedMembers.add(memberDescriptor);
           }
        return(selectedMembers);
    }

    public KTable getTable()
    {
        return(memberTable);
    }

    public MemberTableModel getTableModel()
    {
        return(memberTableModel);
    }

    private void loadPreferences()
    {
        int        i, m, p;
        String     columnName;
        String []  fields =  MemberDescriptor.fieldNames;
        ArrayList  fieldList = new ArrayList();

        while (true)
        {
            String columns;

            // Fixed fields win. Otherwise the stored list is read, with a default used when the
            // key is missing.
            if (memberFields != null)
            {
                columns = memberFields;
            }
            else
            {
                columns = preferences.get("Table Columns", "Member,Status,StartingPlbn");
            }

             System.out.println("columns = \""+columns+"\"");

            // Splits on commas. Example "Member,Status": p = 0 gives m = 6 and "Member"; then p =
            // 7 finds no comma, takes "Status", and stops because 14 >= 13. A trailing comma stops
            // the loop before an empty name is taken.
            for (p = 0; ; p = m+1)
            {
                m = columns.indexOf(",", p);
                if (m == -1)
                {
                    m = columns.length();
                }
                columnName = columns.substring(p, m);
                System.out.println("columnName = "+columnName);
                for (i = 0; i < fields.length; i++)
                {
                    // Names are compared after trimming but kept as written, so " Status" is
                    // stored with its leading space. Names not in fieldNames are dropped.
                    if (fields[i].trim().equals(columnName.trim()))
                    {
                        fieldList.add(columnName);
                    }
                }
                if (m+1 >= columns.length())
                {
                     System.out.println("done with column name extraction");
                    break;
                }
            }

            // With no matching names and no fixed fields, a fallback list is stored and the loop
            // reads it again. Member and Status from that list match, so the second pass ends.
            // With fixed fields that match nothing, the loop ends and defaultColumns stays null.
            if (fieldList.size() > 0)
            {
                System.out.println("fieldList size = "+fieldList.size());
                defaultColumns = new Object[fieldList.size()];

                for (i = 0; i < fieldList.size(); i++)
                {
                    defaultColumns[i] = fieldList.get(i);
                }
                break;
            }
            else if (memberFields == null)
            {
                preferences.put("Table Columns", "RAID Group,Member,Device,Status,Capacity");
            }
            else break;
        }

        String[]   defaultSortField         = {
                                                  "RAID Group",
                                                  "Member",
                                                  "Device"
                                              };
        String[]   defaultSortDirection     = {
                                                  "Ascending",
                                                  "Ascending",
                                                  "Ascending"
                                              };
       // One slot per default key. A slot whose field name is not in fieldNames stays null, and
       // compare treats a null slot as a tie. Of the defaults, only "Member" is in fieldNames.
       sortDescriptors = new SortDescriptor[defaultSortField.length];

       for (i = 0; i < sortDescriptors.length; i++)
        {
            String sortField = defaultSortField[i];
            String sortDirection = defaultSortDirection[i];

            if (memberFields == null)
            {
                sortField = preferences.get("Table Sort Field"+i, defaultSortField[i]);
                sortDirection = preferences.get("Table Sort Direction"+i, defaultSortDirection[i]);
            }

            for (int j = 0; j < fields.length; j++)
            {
                if (fields[j].equals(sortField))
                {
                    // "Ascending" gives direction 1, and any other stored text gives 0.
                    sortDescriptors[i] = new SortDescriptor(j, (sortDirection.equals("Ascending"))?1:0);
                    break;
                }
            }
        }
    }

    private void savePreferences()
    {
        // With fixed fields nothing is written, so the stored columns and sort keys stay as they
        // were.
        if (memberFields != null)
        {
            return;
        }

        TableColumnModel tableColumnModel = memberTable.getColumnModel();

        String columns = "";
        // Columns are joined in their current view order, so a moved column is saved in its new
        // place. Each column identifier must be a String.
        for (int i = 0; i < tableColumnModel.getColumnCount(); i++)
        {
            if (i != (tableColumnModel.getColumnCount()-1))
            {
                columns += ((String)tableColumnModel.getColumn(i).getIdentifier()).trim()+",";
            }
            else
            {
                columns += ((String)tableColumnModel.getColumn(i).getIdentifier()).trim();
            }
        }
        columns = columns.trim();
        preferences.put("Table Columns", columns);
        // Sort keys are stored by field name, with direction 1 as "Ascending" and anything else as
        // "Descending", in the form loadPreferences reads back.
        for (int i = 0; i < 3; i++)
        {
            preferences.put("Table Sort Field"+i,  MemberDescriptor.fieldNames[sortDescriptors[i].field]);
            preferences.put("Table Sort Direction"+i, (sortDescriptors[i].direction == 1)?"Ascending":"Descending");
        }
    }

    public void setSelectionMode(int selectionMode)
    {
        memberTable.setSelectionMode(selectionMode);
    }

    public synchronized void setSortDescriptors(SortDescriptor[] newSorterDescriptors)
    {
        // The list is rebuilt from the database with fresh copies, so the new order also picks up
        // database changes since the last build. The model is then told that every row may have
        // changed.
        sortDescriptors = newSorterDescriptors;
        memberList = getMemberList();
        memberTableModel.updateDisplay();

        savePreferences();
    }

    static class MemberTableModel extends KTableModel
    {
        private final MemberTable owner;

        public MemberTableModel(MemberTable owner)
        {
            this.owner = owner;
            // Columns follow fieldNames order, so model column c matches getFieldValue(c). For
            // example, column 1 reads "status".
            setColumns(MemberDescriptor.fieldNames, MemberDescriptor.maxFieldText);
        }

        public Object[] getDefaultColumns()
        {
            return(owner.defaultColumns);
        }

        public int getRowCount()
        {
            return(owner.memberList.size());
        }

        public Object getValueAt(int row, int col)
        {
            String          valueS;
            MemberDescriptor  segDesc;

            // Rows past the end of the list show blank. Every value, blank included, gets a
            // leading space, and "N/A" in any case shows as blank.
            if (row >= owner.memberList.size())
            {
                valueS = "";
            }
            else
            {
                segDesc = (MemberDescriptor)owner.memberList.get(row);
                valueS = segDesc.getFieldValue(col);

                if (valueS.equalsIgnoreCase("N/A"))
                {
                    valueS = "";
                }
            }
            return(" "+valueS);
        }

        /**
         * Signals that every row may have changed, as the rows are rebuilt and re-sorted.
         */
        public void updateDisplay()
        {
            fireTableDataChanged();
        }

    } // end of class MemberTableModel

    /**
     * Saves the column layout whenever a column is added or moved. Margin, removal and selection
     * changes are not saved.
     */
    class DeviceTableColumnModelListener implements TableColumnModelListener
    {
        public void columnAdded(TableColumnModelEvent e)
        {
            savePreferences();
        }

        public void columnMarginChanged(ChangeEvent e)
        {
        }

        public void columnMoved(TableColumnModelEvent e)
        {
            savePreferences();
        }

        public void columnRemoved(TableColumnModelEvent e)
        {
        }

        public void columnSelectionChanged(ListSelectionEvent e)
        {
        }

    } // end of class DeviceTableColumnModelListener
}
