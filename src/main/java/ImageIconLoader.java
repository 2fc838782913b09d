import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Loads the images kept in the classpath root (src/main/resources).
 */
public class ImageIconLoader
{
    /**
     * Returns the named image, or an empty icon when there is no such resource.
     */
    public ImageIcon loadImageIcon(String name)
    {
        URL url = getClass().getResource("/" + name);

        if (url == null)
        {
            System.err.println("ImageIconLoader: no image " + name);
            return(new ImageIcon());
        }
        return(new ImageIcon(url));
    }
}
