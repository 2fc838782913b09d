/**
 * Told when the comm link goes down and when it comes up. Both methods do nothing here; subclasses
 * override the ones they need. They run on the link's own threads or on the thread that switched the
 * connection, never through the Swing queue.
 */
public class CommLinkChangeListener
{
    public void linkDown(CommLinkChangeEvent event)
    {
    }

    public void linkUp(CommLinkChangeEvent event)
    {
    }
}
