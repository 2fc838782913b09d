/*
 * Builds a settings dialog whose controls start from the utility's current values and are kept in
 * fields so OK can read them back. The constructor stacks the event log panel, the options panel
 * and the OK/Cancel row in the content pane between beginDialogInit and completeDialogInit. OK
 * copies every control into the utility, saves and reloads the preferences, then rebuilds the menu
 * bar. Cancel and OK both end in closeDialog, which only disposes the window.
 */
import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * File | Configuration: event log settings, the pop-up level and the four options. OK stores them
 * and rebuilds the menu bar at once; Cancel leaves everything as it was.
 */
public class ConfigurationDialog extends KDialog
{
  private JCheckBox logFileGenCheckBox;
  private JTextField logFilePathField;
  private JTextField purgeFilePathField;
  private JComboBox popUpLevelComboBox;
  private JCheckBox legacySupportCheckBox;
  private JCheckBox deleteMemberCheckBox;
  private JCheckBox resourceInfoCheckBox;
  private JCheckBox advancedRaidCheckBox;

  public ConfigurationDialog(StorageManagementUtility utility)
  {
    beginDialogInit(utility.databaseManager, "Configuration", true);
    getContentPane().add(buildEventLogPanel(), BorderLayout.NORTH);
    getContentPane().add(buildOptionsPanel(), BorderLayout.CENTER);
    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
    completeDialogInit(true);
  }

  private JPanel buildEventLogPanel()
  {
    JPanel eventLogPanel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    // Every cell is anchored west, so the labels and fields line up at the left edge of their
    // cells instead of being centered.
    c.anchor = GridBagConstraints.WEST;
    eventLogPanel.setLayout(gridbag);

    logFileGenCheckBox = new JCheckBox("Log File Generation", storageManagementUtility.logFileGen);
    logFilePathField = new JTextField(storageManagementUtility.logFilePath, 30);
    purgeFilePathField = new JTextField(storageManagementUtility.purgeFilePath, 30);
    popUpLevelComboBox = new JComboBox(popUpLevelStrings);
    // The combo box is not editable, so a stored level that is not among popUpLevelStrings leaves
    // the selection where it was.
    popUpLevelComboBox.setSelectedItem(storageManagementUtility.popUpLevel);

    Utility.addComponent(logFileGenCheckBox, eventLogPanel, gridbag, c, 1, 0, 0, 0, 4, 10, 1.0);
    Utility.addComponent(new JLabel("Event Log File:"), eventLogPanel, gridbag, c, 0, 1, 9, 0, 8, 10, 0.0);
    Utility.addComponent(logFilePathField, eventLogPanel, gridbag, c, 1, 1, 9, 0, 4, 10, 1.0);
    Utility.addComponent(new JLabel("Purge File:"), eventLogPanel, gridbag, c, 0, 2, 9, 0, 8, 10, 0.0);
    Utility.addComponent(purgeFilePathField, eventLogPanel, gridbag, c, 1, 2, 9, 0, 4, 10, 1.0);
    Utility.addComponent(new JLabel("Pop-Up Level:"), eventLogPanel, gridbag, c, 0, 3, 9, 9, 8, 10, 0.0);
    Utility.addComponent(popUpLevelComboBox, eventLogPanel, gridbag, c, 1, 3, 9, 9, 4, 10, 1.0);

    eventLogPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Event Log"));
    return borderPanel(eventLogPanel);
  }

  private JPanel buildOptionsPanel()
  {
    JPanel optionsPanel = new JPanel();
    optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));

    legacySupportCheckBox = new JCheckBox("Legacy Support", storageManagementUtility.legacySupportOption);
    deleteMemberCheckBox = new JCheckBox("Delete Member", storageManagementUtility.deleteMemberOption);
    resourceInfoCheckBox = new JCheckBox("Resource Info", storageManagementUtility.resourceInfoOption);
    advancedRaidCheckBox = new JCheckBox("Advanced RAID", storageManagementUtility.advancedRaidOption);
    optionsPanel.add(legacySupportCheckBox);
    optionsPanel.add(deleteMemberCheckBox);
    optionsPanel.add(resourceInfoCheckBox);
    optionsPanel.add(advancedRaidCheckBox);

    optionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Options"));
    return borderPanel(optionsPanel);
  }

  // The titled panels fill the dialog's width inside an 8-pixel margin.
  private JPanel borderPanel(JPanel panel)
  {
    JPanel borderPanel = new JPanel(new BorderLayout());
    borderPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
    borderPanel.add(panel);
    return borderPanel;
  }

  private JPanel buildButtonPanel()
  {
    ButtonPanel buttonPanel = new ButtonPanel();
    JButton okButton = new JButton("OK");
    JButton cancelButton = new JButton("Cancel");

    okButton.setMnemonic(KeyEvent.VK_O);
    cancelButton.setMnemonic(KeyEvent.VK_C);
    okButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Saving comes before closing, so the menus are rebuilt while the dialog is still up. If
        // saving throws, closeDialog is never reached and the dialog stays open.
        saveConfiguration();
        closeDialog();
      }
    });
    cancelButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Nothing is copied into the utility here, so the edits are dropped with the window.
        closeDialog();
      }
    });

    // Unlike ButtonPanel's window constructor, no extra closing button is added. Both buttons
    // close through closeDialog rather than a window-closing event.
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    return buttonPanel;
  }

  /**
   * Stores the settings, reads them back (an emptied path reads back as its default) and rebuilds
   * the menus, so Legacy Support, Delete Member and Resources show or go at once.
   */
  private void saveConfiguration()
  {
    StorageManagementUtility utility = storageManagementUtility;

    utility.logFileGen = logFileGenCheckBox.isSelected();
    // The paths are trimmed, so surrounding blanks are never stored, and a field holding only
    // blanks is stored as an empty path.
    utility.logFilePath = logFilePathField.getText().trim();
    utility.purgeFilePath = purgeFilePathField.getText().trim();
    utility.popUpLevel = (String)popUpLevelComboBox.getSelectedItem();
    utility.legacySupportOption = legacySupportCheckBox.isSelected();
    utility.deleteMemberOption = deleteMemberCheckBox.isSelected();
    utility.resourceInfoOption = resourceInfoCheckBox.isSelected();
    utility.advancedRaidOption = advancedRaidCheckBox.isSelected();
    utility.saveConfigurationPreferences();
    // Reading back right after writing leaves the utility's fields equal to what the preferences
    // kept. The menu bar below is therefore built from the stored values, not the raw field text.
    utility.loadConfigurationPreferences();

    utility.menubar.updateMenuBar();
    // The rebuilt menu bar is laid out and redrawn now. Without this, the added or removed menus
    // could show only after some later unrelated change.
    utility.menubar.revalidate();
    utility.menubar.repaint();
  }

  protected void closeDialog()
  {
    // Both OK and Cancel close through this method, which only releases the window and stores
    // nothing.
    dispose();
  }
}
