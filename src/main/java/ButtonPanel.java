import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * The row of buttons at the bottom of a dialog, centered.
 */
public class ButtonPanel extends JPanel
{
    public ButtonPanel()
    {
        super(new FlowLayout(FlowLayout.CENTER, 8, 0));
    }
}
