import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Shows an error message with an OK button. Built on the Swing thread it is modal and the
 * constructor returns when it is closed. Built on any other thread (reply handlers run on the comm
 * link's reader thread) it is shown through invokeLater and the constructor returns at once.
 */
public class ErrorMessageBox extends JDialog
{
    private final String message;

    public ErrorMessageBox(Component owner, String message, String title)
    {
        super(windowOf(owner), title, ModalityType.APPLICATION_MODAL);
        this.message = message;

        if (SwingUtilities.isEventDispatchThread())
        {
            showBox();
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    showBox();
                }
            });
        }
    }

    // the window that holds owner, or owner itself when it is a window
    private static Window windowOf(Component owner)
    {
        if ((owner == null) || (owner instanceof Window))
        {
            return((Window)owner);
        }
        return(SwingUtilities.getWindowAncestor(owner));
    }

    private void showBox()
    {
        JLabel label = new JLabel(message, UIManager.getIcon("OptionPane.errorIcon"), JLabel.LEFT);
        label.setIconTextGap(12);
        label.setBorder(BorderFactory.createEmptyBorder(16, 16, 12, 16));

        JButton okButton = new JButton("OK");
        okButton.setMnemonic(KeyEvent.VK_O);
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });

        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.add(okButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));

        getContentPane().add(label, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);

        // centered on the screen, as KDialog places the dialogs
        pack();
        setBounds(Utility.getCenteredBounds(this));
        setVisible(true);
    }
}
