/**
 * Reports exceptions caught by reply handlers and databases.
 */
public class ErrorLog
{
    public static void put(Exception exception, String text)
    {
        System.err.println(text);
        exception.printStackTrace();
    }
}
