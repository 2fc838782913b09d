import java.util.ArrayList;

/**
 * An ordered table of values, read back by position. The key callers pass is not kept: nothing
 * looks entries up by it.
 */
public class ListTable
{
    private ArrayList values = new ArrayList();

    /**
     * Inserts the value at index; index size() appends.
     */
    public synchronized void put(int index, String key, Object value)
    {
        values.add(index, value);
    }

    public synchronized Object get(int index)
    {
        return(values.get(index));
    }

    public synchronized int size()
    {
        return(values.size());
    }

    public synchronized void clear()
    {
        values.clear();
    }
}
