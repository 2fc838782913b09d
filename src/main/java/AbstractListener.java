/**
 * An update listener. run() calls processChange(), so an instance can be handed to
 * SwingUtilities.invokeLater like any other Runnable.
 */
public abstract class AbstractListener implements Runnable
{
    public void run()
    {
        processChange();
    }

    public abstract void processChange();
}
