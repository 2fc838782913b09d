import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

/**
 * A JTable whose columns are as wide as the model's maxText (or the header, if wider) and whose
 * scrolled view shows rowCount rows.
 */
public class KTable extends JTable
{
    public KTable(KTableModel model, int rowCount)
    {
        super(model);

        FontMetrics cellMetrics = getFontMetrics(getFont());
        FontMetrics headerMetrics = getFontMetrics(getTableHeader().getFont());
        int totalWidth = 0;

        for (int i = 0; i < getColumnModel().getColumnCount(); i++)
        {
            TableColumn column = getColumnModel().getColumn(i);
            int index = column.getModelIndex();
            int width = headerMetrics.stringWidth(model.getColumnName(index));

            if (index < model.maxText.length)
            {
                width = Math.max(width, cellMetrics.stringWidth(model.maxText[index]));
            }
            width += 16;
            column.setPreferredWidth(width);
            totalWidth += width;
        }

        setPreferredScrollableViewportSize(new Dimension(totalWidth, rowCount * getRowHeight()));
    }
}
