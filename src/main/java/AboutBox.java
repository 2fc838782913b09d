/*
 * Shows a modal About dialog listing the program name, the operating system and the Java runtime
 * it runs on, beside an icon, with an OK button. The constructor builds three panels (icon west,
 * text centre, button south), packs, centres and shows the dialog. Because the dialog is modal and
 * made visible inside the constructor, creating an AboutBox blocks until the user closes it with
 * the OK button or the window's close control, both of which dispose it.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutBox extends JDialog implements GlobalConstants {

  public AboutBox(DatabaseManager databaseManager) {
    // The dialog's owner is the databaseManager's storageManagementUtility window, and true makes
    // it modal.
    super(databaseManager.storageManagementUtility, "About SAM (Acme Array Manager)", true);

    getContentPane().add(buildIconPanel(), BorderLayout.WEST);
    getContentPane().add(buildAboutPanel(databaseManager), BorderLayout.CENTER);
    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

    // pack must run before the centring below, since the bounds are only sized after packing.
    pack();

    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

    // Centres the packed dialog on the screen: on a 1280x1024 screen a 400x200 dialog is placed at
    // (440, 412).
    setLocation((screen.width - getBounds().width) / 2, (screen.height - getBounds().height) / 2);

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dispose();
      }
    });

    setResizable(false);
    // For a modal dialog this call does not return until the dialog is hidden or disposed.
    setVisible(true);
  }

  private JPanel buildAboutPanel(DatabaseManager databaseManager) {
    JPanel panel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.anchor = GridBagConstraints.WEST;
    panel.setLayout(layout);

    // Each text row goes one grid row lower (0 to 3) in column 0; the OS and Java details are read
    // from system properties when the dialog is built.
    Utility.addComponent(new JLabel("SAM (Acme Array Manager), Development 1.0.0.0"), panel, layout, constraints,
        0, 0, 0, 4, 12, 0, 0.0);
    Utility.addComponent(new JLabel("Copyright 2004 Acme Corp"), panel, layout, constraints,
        0, 1, 0, 4, 12, 0, 0.0);
    Utility.addComponent(new JLabel("Running under "+System.getProperty("os.name")+", Version "+
        System.getProperty("os.version")), panel, layout, constraints, 0, 2, 0, 4, 12, 0, 0.0);
    Utility.addComponent(new JLabel("Using Java, Version "+System.getProperty("java.version")+
        " from "+System.getProperty("java.vendor")), panel, layout, constraints, 0, 3, 0, 4, 12, 0,
        0.0);

    // The constraints object is shared by every addComponent call, so this weight applies only to
    // the empty filler label added next.
    constraints.weighty = 1.0;

    // The empty label in the last row takes the spare height, keeping the text rows pinned to the
    // top of the panel.
    Utility.addComponent(new JLabel(""), panel, layout, constraints,
        0, 4, 0, 0, 0, 0, 1.0);

    panel.setBorder(BorderFactory.createEmptyBorder(12, 4, 0, 16));

    return panel;
  }

  private JPanel buildButtonPanel() {
    JButton okButton = new JButton("OK");

    // Alt+O activates OK from the keyboard.
    okButton.setMnemonic(KeyEvent.VK_O);
    okButton.addActionListener(new ActionListener()
    {
	  public void actionPerformed(ActionEvent e) {
	    dispose();
	  }
	}
    );

    JPanel panel = new JPanel();

    panel.add(okButton);
    panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));

    return panel;
  }

  private JPanel buildIconPanel() {
    JPanel panel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.anchor = GridBagConstraints.WEST;
    panel.setLayout(layout);

    ImageIconLoader imageIconLoader = new ImageIconLoader();
    ImageIcon iconImage = imageIconLoader.loadImageIcon("silogo.gif");

    Utility.addComponent(new JLabel(iconImage), panel, layout, constraints,
        0, 0, 0, 4, 12, 0, 0.0);

    // As in the text panel, the empty label under the icon soaks up extra height so the icon stays
    // at the top.
    constraints.weighty = 1.0;

    Utility.addComponent(new JLabel(""), panel, layout, constraints,
        0, 1, 0, 4, 12, 0, 1.0);

    panel.setBorder(BorderFactory.createEmptyBorder(12, 4, 0, 0));

    return panel;
  }
}
