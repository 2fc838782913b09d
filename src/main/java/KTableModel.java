import javax.swing.table.AbstractTableModel;

/**
 * Table model whose columns are set once from a descriptor's field names. maxText holds, per
 * column, the longest text expected, which KTable uses for the column widths.
 */
public abstract class KTableModel extends AbstractTableModel
{
    protected String[] columnNames = new String[0];
    public String[] maxText = new String[0];

    public void setColumns(String[] names, String[] maxText)
    {
        columnNames  = names;
        this.maxText = maxText;
        fireTableStructureChanged();
    }

    public int getColumnCount()
    {
        return(columnNames.length);
    }

    public String getColumnName(int column)
    {
        return(columnNames[column]);
    }
}
