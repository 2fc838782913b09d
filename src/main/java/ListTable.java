import java.util.ArrayList;

/**
 * An ordered table of values, each stored with a key. Entries are read back by position.
 */
public class ListTable
{
    private ArrayList keys = new ArrayList();
    private ArrayList values = new ArrayList();

    /**
     * Inserts the value at index; index size() appends.
     */
    public synchronized void put(int index, String key, Object value)
    {
        keys.add(index, key);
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
        keys.clear();
        values.clear();
    }
}
