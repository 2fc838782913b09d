/**
 * One sort key: the column index into the descriptor's field names and the direction (1 for
 * Ascending, 0 for Descending).
 */
public class SortDescriptor
{
    public int field;
    public int direction;

    public SortDescriptor(int field, int direction)
    {
        this.field = field;
        this.direction = direction;
    }
}
