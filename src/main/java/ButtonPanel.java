import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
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

    /**
     * The window's buttons followed by one closing button, such as Close or OK, that closes the
     * window as its close box does. The first letter of closeText is the mnemonic.
     */
    public ButtonPanel(final Window window, String closeText, JButton[] buttons)
    {
        this();
        JButton closeButton = new JButton(closeText);

        closeButton.setMnemonic(closeText.charAt(0));
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
            }
        });
        for (int i = 0; i < buttons.length; i++)
            add(buttons[i]);
        add(closeButton);
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    }
}
