/**
 * Marks a table that sorts its rows through SortDescriptor entries.
 */
public interface SortInterface
{
}
