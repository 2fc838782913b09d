import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Layout and window helpers shared by the dialogs and the main window.
 */
public class Utility
{
    /**
     * Adds component to container at cell (x, y) with the given insets and horizontal weight. The
     * caller's anchor, fill and weighty in constraints are kept. For example, a label at 0, 1 and
     * its field at 1, 1 with top 9 leave 9 pixels above the row.
     */
    public static void addComponent(Component component, Container container, GridBagLayout layout,
                                    GridBagConstraints constraints, int x, int y,
                                    int top, int bottom, int left, int right, double weightx)
    {
        constraints.gridx   = x;
        constraints.gridy   = y;
        constraints.insets  = new Insets(top, left, bottom, right);
        constraints.weightx = weightx;

        layout.setConstraints(component, constraints);
        container.add(component);
    }

    /**
     * Places a status bar label at column x of layout. ipadx widens the label, weightx shares the
     * bar's extra width and gap is the space to its right. The label gets a lowered border.
     */
    public static void setLabelAtrributes(JLabel label, int ipadx, int x, int weightx, int gap,
                                          GridBagLayout layout)
    {
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridx   = x;
        constraints.gridy   = 0;
        constraints.ipadx   = ipadx;
        constraints.weightx = weightx;
        constraints.fill    = GridBagConstraints.HORIZONTAL;
        constraints.anchor  = GridBagConstraints.WEST;
        constraints.insets  = new Insets(2, 0, 2, gap);

        label.setBorder(BorderFactory.createLoweredBevelBorder());
        layout.setConstraints(label, constraints);
    }

    /**
     * Returns the window's current size centered on the screen (never off its top left corner).
     */
    public static Rectangle getCenteredBounds(Window window)
    {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle bounds = window.getBounds();

        bounds.x = Math.max(0, (screen.width - bounds.width) / 2);
        bounds.y = Math.max(0, (screen.height - bounds.height) / 2);

        return(bounds);
    }

    /**
     * Enables or disables container and every component inside it, nested panels included.
     */
    public static void enableContainer(Container container, boolean enable)
    {
        container.setEnabled(enable);

        for (int i = 0; i < container.getComponentCount(); i++)
        {
            Component component = container.getComponent(i);

            if (component instanceof JPanel)
            {
                enableContainer((JPanel)component, enable);
            }
            else
            {
                component.setEnabled(enable);
            }
        }
    }
}
