import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.concurrent.locks.LockSupport;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
  * The CreateRaidGroupBox class displays a dialog for creating raid groups. 
  */
public class CreateRaidGroupBox extends KDialog implements GlobalConstants
{
   // User Interface General Fields 
   private JPanel buttonPanel, restorePanel, parityPanel, advancedPanel,
                  advancedFeatures;
   private JButton createButton;
   private JRadioButton restoreMethodButton[], parityMethodButton[];
   private JTextField raidGroupLabelField;
   private JComboBox configurationComboBox, chunkSizeComboBox,
      capacityComboBox, rebuildPriorityComboBox, raidGroupNumberComboBox;
   private String chunkSizeStrings[] = {"8 KB", "16 KB", "32 KB", "64 KB", "128 KB"},
                  configurationStrings[] = {"Contiguous", "Striped", "Mirrored",
                  "Mirrored Striped", "Parity RAID"},
                  memberCountStrings[] = {"1", "2", "3", "4"},
                  priorityStrings[] = {"1", "2", "3", "4", "5", "6", "7", 
                  "8", "9", "10"},
                  segmentFields = "Device,Capacity,Starting LBN",
                  segmentStatuses[] = {"Available"},
                  raidGroupStatuses[] = {"Online", "Reduced"},
                  availableRaidGroupNumbers[] = new String[16];

    private String capacityStrings[] = {"1 GB", "2 GB", "3 GB",
                                         "4 GB", "5 GB", "6 GB",
                                         "7 GB", "8 GB", "9 GB",
                                         "10 GB", "20 GB", "40 GB",
                                         "60 GB", "80 GB", "100 GB", "HALF", "MAX" };

    /**
     * Parallel to chunkSizeStrings, in 512-byte blocks (8 KB = 16). Each entry must be a power of
     * two because the capacity rounding masks with chunkSize - 1.
     */
    private int chunkSizes[] = {16, 32, 64, 128, 256};
    
    /**
     * Parallel to capacityStrings, so both arrays must have the same length and order. Values are
     * 512-byte blocks (1 GB = 2097152). -2 and -1 stand for "HALF" and "MAX" and are sent as they
     * are, with no chunk rounding.
     */
    private int capacities[] = {2*1024*1024, 4*1024*1024, 6*1024*1024,
                                8*1024*1024, 10*1024*1024, 12*1024*1024,
                                14*1024*1024, 16*1024*1024, 18*1024*1024,
                                20*1024*1024, 40*1024*1024, 80*1024*1024,
                                120*1024*1024, 160*1024*1024, 200*1024*1024,
                                -2, -1};

    private JPanel parameterPanel, compoundPanel, borderPanel, raidGroupPanel,
                   segmentPanel;
    private SegmentTable segmentTable;
    private RaidGroupUpdateListener raidGroupUpdateListener;
    private ConfigComboBoxListener configComboBoxListener;

        private volatile CapacityComboBoxPollingThread capacityComboBoxPollingThread;
        private static class CapacityComboBoxPollingThread extends Thread
        {
                private final CreateRaidGroupBox dialog;

                private CapacityComboBoxPollingThread(CreateRaidGroupBox dialog)
                {
                        this.dialog = dialog;
                }

                /**
                 * Every 500 ms the thread has the Swing thread re-check whether Create may be enabled.
                 * Text typed into the editable capacity editor does not reach the label field's caret
                 * listener, so polling picks it up. Exceptions are swallowed so the loop keeps running.
                 */
                public void run()
                {
                        // The loop ends once closeDialog sets this field to null, within about one
                        // sleep period.
                        while (dialog.capacityComboBoxPollingThread != null)
                        {
                                try
                                {
                                        Thread.sleep(500);
                                        SwingUtilities.invokeLater(new Runnable()
                                        {
                                                public void run()
                                                {
                                                        dialog.updateButtonState();
                                                }
                                        });
                                }
                                catch (Exception exc)
                                {
                                }
                        }
                }
        }
    
  // Miscellaneous Fields
    private String raidGroup;
    private boolean responseOk, improperShutdownBoxVisible;
    // Set by the create reply's handler on the comm link's thread, read by the waiting Swing thread.
    private volatile boolean replyHandled;
    
    /**
      * Creates and displays a CreateRaidGroupBox window to send create raid
      * group request.
      */
    public CreateRaidGroupBox(DatabaseManager databaseManager, String title)
    {
        beginDialogInit(databaseManager, title, true);
        raidGroupPanel = buildRaidGroupPanel();
        segmentPanel = buildSegmentTablePanel();
        buttonPanel = buildButtonPanel();

        getContentPane().add(raidGroupPanel, BorderLayout.NORTH);
        getContentPane().add(segmentPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        // This listener must exist before initializeParameterPanel, because
        // updateConfigComboBoxAndSegmentTable removes and re-adds it.
        configComboBoxListener = new ConfigComboBoxListener();
        
        raidGroupLabelField.addCaretListener(new LabelFieldCaretListener());

        raidGroupUpdateListener = new RaidGroupUpdateListener();                               
        databaseManager.raidGroupDatabase.addUpdateListener(
            raidGroupUpdateListener);
        // The list is loaded before initializeParameterPanel, which filters and replaces it.
        availableRaidGroupNumbers
            = databaseManager.raidGroupDatabase.getAvailableRaidGroupNumbers();
        initializeParameterPanel(Integer.toString(
            databaseManager.maximumRaidGroups));


	// The key filter goes on the editor component, because typed keys reach the editor, not the
	// combo box itself.
	capacityComboBox.getEditor().getEditorComponent().addKeyListener(new     CapacityComboKeyListener());  
	capacityComboBox.setEditable(true);
	createButton.setEnabled(false);

	capacityComboBoxPollingThread = new CapacityComboBoxPollingThread(this);
	capacityComboBoxPollingThread.start();

        // The created-group count is reset for each new dialog and incremented after each
        // successful create.
        storageManagementUtility.createdRaidGroupCount = 0;
        completeDialogInit(true);
    }

    
  /**
    * Builds a panel that contains JRadioButtons for selection of improper
    * shutdown policy method.
    */
    protected JPanel buildAdvancedFeaturesPanel()
    {
        JPanel returnPanel;
        
        // The button arrays must exist before the two builders below fill them.
        initializeAdvancedPanel();
        restorePanel = buildRestoreMethodPanel();
        parityPanel = buildParityMethodPanel();
        
        advancedPanel = new JPanel();
        advancedPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Improper Shutdown Policy"));
        advancedPanel.setLayout(new BoxLayout(advancedPanel, BoxLayout.X_AXIS));
        
        advancedPanel.add(restorePanel);
        advancedPanel.add(parityPanel);
        
        returnPanel = new JPanel();
        returnPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        returnPanel.add(advancedPanel);
        
            // set the preferred width of compoundPanel to match that of
            // advancedPanel so that both panels line up
        Dimension dimA = advancedPanel.getPreferredSize();
        Dimension dimB = compoundPanel.getPreferredSize();
        
        dimB.width = dimA.width;
        compoundPanel.setPreferredSize(dimB);        
        
        return returnPanel;
    }
    
  /**
    * Builds a panel with buttons for sending create requests and closing the
    * dialog. 
    */
    private JPanel buildButtonPanel()
    {
        ButtonPanel buttonPanel = new ButtonPanel();
        
        createButton = new JButton("Create");
        JButton closeButton = new JButton("Close");
        createButton.setMnemonic('E');
        closeButton.setMnemonic('X');
        
        createButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
               sendCreateRequest();
            }
        });

        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                closeDialog();
            }
        });
        
        buttonPanel.add(createButton);
        buttonPanel.add(closeButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        return buttonPanel;
    }
    
  /**
    * Builds a panel that contains components for indicating parameters of the 
    * raid group to create.
    */
    protected JPanel buildParametersPanel()
    {
        compoundPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        compoundPanel.setLayout(layout);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;

            // create and initialize the JComponents that will be displayed
        raidGroupLabelField = new LengthTextField("", 10, 8);
        raidGroupNumberComboBox = new JComboBox(
            databaseManager.raidGroupDatabase.getAvailableRaidGroupNumbers());
        configurationComboBox = new JComboBox(configurationStrings);
        chunkSizeComboBox = new JComboBox(chunkSizeStrings);
	chunkSizeComboBox.setEnabled(false);
        capacityComboBox = new JComboBox(capacityStrings);
        rebuildPriorityComboBox = new JComboBox(priorityStrings);
        // The last priority ("10") is selected by default.
        rebuildPriorityComboBox.setSelectedIndex(priorityStrings.length - 1);
        
        int gap = 30;
        Utility.addComponent(new JLabel("RAID Group Label:"), compoundPanel, layout,
                             constraints, 0, 0, 0, 0, 8, 8, 0.0);
        Utility.addComponent(raidGroupLabelField, compoundPanel, layout,
                             constraints, 1, 0, 0, 0, gap, 8, 1.0);
        
        Utility.addComponent(new JLabel("RAID Group:"), compoundPanel,
                             layout, constraints, 0, 1, 9, 0, 8, 8, 0.0);
        Utility.addComponent(raidGroupNumberComboBox, compoundPanel,
                             layout, constraints, 1, 1, 9, 0, gap, 8, 
                             1.0);

        Utility.addComponent(new JLabel("Configuration:"), compoundPanel,
                             layout, constraints, 0, 2, 9, 0, 8, 8, 0.0);
        Utility.addComponent(configurationComboBox, compoundPanel,
                             layout, constraints, 1, 2, 9, 0, gap, 8, 
                             1.0);

        Utility.addComponent(new JLabel("Capacity:"), compoundPanel,
                             layout, constraints, 0, 3, 9, 0, 8, 8, 0.0);
        Utility.addComponent(capacityComboBox, compoundPanel,
                             layout, constraints, 1, 3, 9, 0, gap, 8, 
                             1.0);

        Utility.addComponent(new JLabel("Chunk Size:"), compoundPanel,
                             layout, constraints, 0, 4, 9, 0, 8, 8, 0.0);
        Utility.addComponent(chunkSizeComboBox, compoundPanel,
                             layout, constraints, 1, 4, 9, 0, gap, 8, 
                             1.0);
                             
        Utility.addComponent(new JLabel("Rebuild Priority:"), compoundPanel,
                             layout, constraints, 0, 5, 9, 9, 8, 8, 0.0);
        Utility.addComponent(rebuildPriorityComboBox, compoundPanel,
                             layout, constraints, 1, 5, 9, 9,
                             gap, 8, 1.0);
        
            // set the preferred sizes of the parameter JComponents
        Dimension dimension = configurationComboBox.getPreferredSize();
        raidGroupLabelField.setPreferredSize(dimension);
        raidGroupNumberComboBox.setPreferredSize(dimension);
        capacityComboBox.setPreferredSize(dimension);
        chunkSizeComboBox.setPreferredSize(dimension);
        configurationComboBox.setPreferredSize(dimension);
        rebuildPriorityComboBox.setPreferredSize(dimension);
                             
            // create the border with title for compound panel
        compoundPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Parameters"));

        
        borderPanel = new JPanel();
        borderPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        borderPanel.add(compoundPanel);
        
        raidGroupLabelField.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateButtonState();
            }
        });
        
        return borderPanel;
    }
    
  /**
    * Builds a panel containing a JRadioButtons for selecting the parity
    * method.
    */
    private JPanel buildParityMethodPanel()
    {
        String radioButtonTextArray[] = {"Return Dirty Data", "Offline Raid Grp"};
        JPanel radioPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        ButtonGroup buttonGroup = new ButtonGroup();
        int count;
        JPanel panel;
        
        radioPanel.setLayout(layout);
        
        // parityMethodButton has length 2, matching radioButtonTextArray.
        for (count = 0; count < parityMethodButton.length; count++)
        {
            parityMethodButton[count]
                = new JRadioButton(radioButtonTextArray[count]);
            buttonGroup.add(parityMethodButton[count]);
        }
        
        Utility.addComponent(parityMethodButton[0], radioPanel, layout,
                             constraints, 0, 0, 0, 0, 4, 0, 0.0);
        Utility.addComponent(new JLabel(""), radioPanel, layout, constraints,
                             1, 0, 0, 0, 0, 0, 1.0);
        Utility.addComponent(parityMethodButton[1], radioPanel, layout,
                             constraints, 0, 1, 0, 0, 4, 0, 0.0);
        Utility.addComponent(new JLabel(""), radioPanel, layout, constraints,
                             1, 1, 0, 0, 0, 0, 1.0);
        parityMethodButton[0].setSelected(true);
        
        radioPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Parity"));

        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(radioPanel);
        
        return panel;
    }
    
  /**
    * Builds a panel to contain the parameters panel and the advanced settings
    * for a raid group to be created.
    */
    protected JPanel buildRaidGroupPanel()
    {
        JPanel panel;
        
        // The parameters panel must be built first, because buildAdvancedFeaturesPanel reads
        // compoundPanel's preferred size.
        parameterPanel = buildParametersPanel();
        // advancedFeatures is built here but not added. updateAdvancedPanel adds it when a
        // configuration other than Contiguous or Striped is chosen.
        advancedFeatures = buildAdvancedFeaturesPanel();
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(parameterPanel);
        
        improperShutdownBoxVisible = false;
        
        return panel;
    }
    
  /**
    * Builds a panel containing a JRadioButtons for selecting the write check
    * pointing method.
    */
    private JPanel buildRestoreMethodPanel()
    {
        String radioButtonTextArray[]
            = {"On (Quick Restore)", "Off (Best I/O Perf)"};
        ButtonGroup buttonGroup = new ButtonGroup();
        JPanel radioPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        JPanel panel;
        int count;
        
        radioPanel.setLayout(layout);
        
        // restoreMethodButton has length 2, matching radioButtonTextArray.
        for (count = 0; count < restoreMethodButton.length; count++)
        {
            restoreMethodButton[count]
                = new JRadioButton(radioButtonTextArray[count]);
            buttonGroup.add(restoreMethodButton[count]);
        }
        
        Utility.addComponent(restoreMethodButton[0], radioPanel, layout,
                             constraints, 0, 0, 0, 0, 4, 0, 0.0);
        Utility.addComponent(new JLabel(""), radioPanel, layout, constraints,
                             1, 0, 0, 0, 0, 0, 1.0);
        Utility.addComponent(restoreMethodButton[1], radioPanel, layout,
                             constraints, 0, 1, 0, 0, 4, 0, 0.0);
        Utility.addComponent(new JLabel(""), radioPanel, layout, constraints,
                             1, 1, 0, 0, 0, 0, 1.0);
        restoreMethodButton[0].setSelected(true);
        radioPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createEtchedBorder(), "Check Pointing"));
        
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(radioPanel);
        
        return panel;
    }
    
  /**
    * Builds a panel that contains a scroll pane with a table for displaying
    * segments available for inclusion in raid groups.
    */
    private JPanel buildSegmentTablePanel()
    {
        JPanel tablePanel = new JPanel();
        
        tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));
        
        segmentTable = new SegmentTable(databaseManager, null, 
            segmentFields, segmentStatuses, 6, "New");
        tablePanel.add(segmentTable.getScrollPane());
        
        tablePanel.setBorder(BorderFactory.createEmptyBorder(8, 14, 4, 14));
        
        return tablePanel;
    }

  /**
   * Checks the capacity (as entered by the user) for valid string format.
   */
  private boolean checkCapacityValidity() {
    
    // extract the capacity string from the capacity combo box
    String capacityString = capacityComboBox.getEditor().getItem().toString().
      toUpperCase().trim();

    // "MAX" and "HALF" are accepted; after upper-casing, any letter case passes.
    if (capacityString.equals("MAX") || capacityString.equals("HALF")) {
      return true;
    }
    
    // determine the index of "MB" or "GB"
    int index = capacityString.indexOf(" MB");    
    if (index == -1) {
      index = capacityString.indexOf(" GB");
      if (index == -1) {
	return false;
      }
      
      // nothing may follow the " MB" or " GB" suffix
      String gbOrMb = capacityString.substring(index);
      // " GB" is three characters, so anything after the suffix makes this longer than 3.
      if (gbOrMb.length() > 3) {
	return false;
      }
    } else {
      String gbOrMb = capacityString.substring(index, capacityString.length());
      if (gbOrMb.length() > 3) {
	return false;
      }
    }
    
    String capacityDigits = capacityString.substring(0, index).trim();
    int len = capacityDigits.length();
    // One to three digits only, so the largest accepted value is 999. For example, "20 GB" passes;
    // "20GB" (no space) and "1000 GB" fail.
    if (len == 0 || len > 3){
	return false;
    }
    
    // number must be composed of digits
    for (int i=0; i < capacityDigits.length(); i++) {
      char c = capacityDigits.charAt(i);
      if (c < '0' || c > '9') {
	return false;
      }
    }
    
    return true;
  }

    /**
      * Closes the dialog, stops the capacity polling thread, removes the raid
      * group update listener and disposes the segment table.
      */
    protected void closeDialog()
    { 

        // Clearing this field is the stop signal for the polling thread's loop.
        capacityComboBoxPollingThread = null;

        
        // Removing the listener stops the database from calling back into a dialog that is being
        // disposed.
        databaseManager.raidGroupDatabase.removeUpdateListener(
            raidGroupUpdateListener);
            
        segmentTable.dispose();
        dispose();
    }

    /**
      * Initializes the JRadioButton arrays to be used in the advanced panel.
      */
    private void initializeAdvancedPanel()
    {
        restoreMethodButton = new JRadioButton[2];
        parityMethodButton = new JRadioButton[2];
    }
    
    /**
      * Initializes the parameter panel based on the available raid group
      * numbers. A raid group number just used for a created raid group is
      * skipped by using the raidToSkip parameter.
      */
    private void initializeParameterPanel(String raidToSkip)
    {
        // The new array is one shorter because raidToSkip is expected to appear exactly once
        // in availableRaidGroupNumbers. Example: {"0","1","2"} with "1" to avoid becomes
        // {"0","2"}. Passing maximumRaidGroups keeps the full length.
        int dimension = availableRaidGroupNumbers.length - 1, index = 0;
        String newAvailableRaidGroupNumbers[];
        
            // if raidToSkip equals the number of maximum supported raid
            // groups, there is no previously used raid group number to skip
        if (raidToSkip.equals(
            Integer.toString(databaseManager.maximumRaidGroups)))
        {
            dimension++;
        }
        
        newAvailableRaidGroupNumbers = new String[dimension];
        
        raidGroupNumberComboBox.removeAllItems();
        raidGroupLabelField.setText("");
        
            // add raid group numbers available to the raid group numbers combo
            // box excluding previously selected raid group number
        for (int i = 0; i < availableRaidGroupNumbers.length; i++)
        {
            if (!raidToSkip.equals(availableRaidGroupNumbers[i]))
            {
                raidGroupNumberComboBox.addItem(availableRaidGroupNumbers[i]);
                newAvailableRaidGroupNumbers[index++]
                    = availableRaidGroupNumbers[i];
            }
        }
        
        availableRaidGroupNumbers = newAvailableRaidGroupNumbers;
        
        if (availableRaidGroupNumbers.length == 0)
        {
            setControlCompoundPanel(false);
        }
        else
        {
            updateConfigComboBoxAndSegmentTable();
            raidGroupLabelField.setText(
                databaseManager.raidGroupDatabase.generateRaidGroupLabel(
                    raidGroupStatuses, availableRaidGroupNumbers));
        }        
    }
    
    /**
      * Packs parameter and prompt information into a create request message and
      * sends the request to create a raid group.
      */
    private void sendCreateRequest()
    {
        String  raidGroupLabel = raidGroupLabelField.getText(),
                configuration, capacityString, checkPointing,
                rebuildPriority, memberInfo, request, dirtyData;
        int chunkSize, count;
        ArrayList segmentList;
        
        // Labels are compared only against groups whose status is in raidGroupStatuses (Online,
        // Reduced).
        if (databaseManager.raidGroupDatabase.raidGroupLabelExists(
            raidGroupStatuses, raidGroupLabel))
        {
            JOptionPane.showMessageDialog(null,
                "Identical Label already exists. Please change the entry.",
                "Duplicate Label Alert", JOptionPane.ERROR_MESSAGE);
            
            return;
        }
        
        raidGroup = (String) raidGroupNumberComboBox.getSelectedItem();
        configuration = (String) configurationComboBox.getSelectedItem();
        // The item is upper-cased so entries like "20 gb" match the capacityStrings table.
        capacityString = ((String)capacityComboBox.getSelectedItem()).toUpperCase().trim();
        segmentList = segmentTable.getSelectedSegments();
        chunkSize = chunkSizes[chunkSizeComboBox.getSelectedIndex()];
	System.out.println("chunk size in blocks " + chunkSize);
        rebuildPriority = (String) rebuildPriorityComboBox.getSelectedItem();

	int capacity = 0;
	boolean found = false;
    
	// check if the capacity specified is exactly in the list

	int capIdx = 0;
	// If no entry matches, capIdx ends at capacityStrings.length and is not used; the text is
	// parsed below instead.
	for (capIdx=0; capIdx < capacityStrings.length; capIdx++) {
	  if (capacityString.equals(capacityStrings[capIdx])) {
	    found = true;
	    break;
	  }
	}


	if (found) {
	  capacity = capacities[capIdx];
	} else {

	  int index = capacityString.indexOf(" MB");    
	  if (index == -1) {
	    index = capacityString.indexOf(" GB");
	    
	    if (index == -1) {
	      // With no unit suffix, the whole string is parsed as a number of megabytes.
	      index = capacityString.length();
	      
	      capacity = Integer.parseInt(capacityString.substring(0, index)) * 1024 * 2;

	    } else {
	      // GB to 512-byte blocks: 1 GB is 1024 * 1024 * 2 = 2097152. The validity check allows at
	      // most 999, and 999 GB is 2095054848 blocks, which still fits in an int.
	      capacity = Integer.parseInt(capacityString.substring(0, index).trim()) * 1024 * 1024 * 2;
	    }

	  } else {
	    // MB to 512-byte blocks: 1 MB is 1024 * 2 = 2048.
	    capacity = Integer.parseInt(capacityString.substring(0, index).trim()) * 1024 * 2;
	  }
	}

	// if capacity is not max or half set blocks per member

	if (!capacityString.equals("MAX") && !capacityString.equals("HALF")) {
	  int numMembers = segmentList.size();
	  int dataMembers = 1;
	  if (configuration.equals("Parity RAID")) {
	    dataMembers = numMembers - 1;
	  } else if (configuration.equals("Mirrored")) {
	    dataMembers = 1;
	  } else if (configuration.equals("Mirrored Striped")) {
	    dataMembers = numMembers/2;
	  } else if (configuration.equals("Striped")) {
	    dataMembers = numMembers;
	  } else if (configuration.equals("Contiguous")) {
	    dataMembers = 1;
	  }

	  // A single member under "Mirrored Striped" (1/2) or "Parity RAID" (1-1), or an empty
	  // selection, gives 0 data members; bumping it to 1 avoids dividing by zero below.
	  if (dataMembers == 0) {
	    dataMembers++;
	  }

	  // adjust capacity to account for chunk size

	  int capPerMember = capacity/dataMembers;
	  if ((capPerMember & (chunkSize - 1)) != 0) {
	    capPerMember = (capPerMember + chunkSize) & (~(chunkSize-1));
	  }
	  capacity = capPerMember*dataMembers;
	  System.out.println("capacity per member " + capPerMember);
	}


	System.out.println("capacity " + capacityString + " "+capacity);
	

            // pack the raid group member information
        memberInfo = "";
        
        // Members are packed in the order getSelectedSegments returns them.
        for (count = 0; count < segmentList.size(); count++)
        {
            SegmentDescriptor segmentDescriptor
                = (SegmentDescriptor) segmentList.get(count);
            memberInfo += "<si:RaidMemberInfo><si:Device>"
                + segmentDescriptor.device + "</si:Device>"
                + "<si:StartingPlbn>" + segmentDescriptor.startingPlbn
                + "</si:StartingPlbn>" + "</si:RaidMemberInfo>";
        }

	checkPointing = restoreMethodButton[0].isSelected() ? "Yes" : "No";
	dirtyData = parityMethodButton[0].isSelected() ? "Yes" : "No";

            // pack and send the create raid group command
        request = "<si:Request><si:Type>CreateRaidGroup</si:Type>"
	    + "<si:RaidGroupParams><si:Label>" + raidGroupLabel.replace("&", "&amp;")
	      .replace("<", "&lt;").replace(">", "&gt;")
	    + "</si:Label>"
	    + "<si:RaidGroup>" + raidGroup + "</si:RaidGroup>"
	    + "<si:Configuration>" + configuration + "</si:Configuration>"
	    + "<si:ChunkSize>" + chunkSize + "</si:ChunkSize>"
	    + "<si:Capacity>" + capacity + "</si:Capacity>"
	    + "<si:RebuildPriority>" + rebuildPriority
	    + "</si:RebuildPriority>"
	    + "<si:MetadataFormat>New</si:MetadataFormat>"
	    + "<si:WriteCheckPointing>" + checkPointing + "</si:WriteCheckPointing>"
	    + "<si:ReturnDirtyData>" + dirtyData + "</si:ReturnDirtyData>"
	    + memberInfo
	    + "</si:RaidGroupParams>"
	    + "</si:Request>";	

        System.out.println(request);
        AbstractMessageHandler responseMessageHandler
            = new AbstractMessageHandler() {
                public void handleMessage(Message message)
                {
                    // replyHandled is set only after the fault check, so the waiting loop reads this
                    // reply's responseOk on both success and failure.
                    databaseManager.refresh();
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    
                        // determine if create RAID group request succeeded
                        // and notify the user if errors occurred
                    XmlData xmlData = new XmlData(message.response);
                    FaultDescriptor faultDescriptor;
                    
                    // Only the first element of the reply is checked; any reply whose first
                    // element is not a Fault counts as success.
                    if (xmlData.getNextElement()
                        && xmlData.element.equals("Fault"))
                    {
                        faultDescriptor
                            = new FaultDescriptor(xmlData.elementValue);
                        new ErrorMessageBox(CreateRaidGroupBox.this, "The"
                            + " Requested Operation Failed: "
                            + faultDescriptor.reason,
                            "Create RAID Group Error");
                        responseOk = false;
                    }
                    borderPanel.setEnabled(true);
                    replyHandled = true;
                }
            };
        
        // responseOk is set to true before sending so the handler can clear it on a Fault; setting
        // it after sendMessage could overwrite a failure reported by a fast reply.
        responseOk = true;
        replyHandled = false;
        
        borderPanel.setEnabled(false);
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
	
        databaseManager.commManager.sendMessage("Execute", request,
            responseMessageHandler);
        
            // wait to receive confirmation of create before updating RAID
            // groups information
       while (!replyHandled) LockSupport.parkNanos(1000000);
        
       if (responseOk) {          
	 storageManagementUtility.createdRaidGroupCount += 1;
            // The number just used is passed as the one to skip, so it leaves the combo box before
            // the database update arrives.
            initializeParameterPanel(raidGroup);
            updateButtonState();
       }

       // set focus to raidgrouplabelfield

       raidGroupLabelField.requestFocus();

    }
        
    /**
      * Sets the enabled status of all components in the compound panel.
      */
    private void setControlCompoundPanel(boolean control)
    {
        raidGroupLabelField.setEnabled(control);
        raidGroupNumberComboBox.setEnabled(control);
        configurationComboBox.setEnabled(control);
	chunkSizeComboBox.setEnabled(control);
        capacityComboBox.setEnabled(control);
        rebuildPriorityComboBox.setEnabled(control);
        borderPanel.setEnabled(control);
        updateCreateButtonState(control);
    }



    /**
      * Updates the advanced panel for improper shutdown policy based on entries
      * in the parameter panel.
      */
    private void updateAdvancedPanel()
    {        
        // Nothing changes unless the advanced RAID option is on; the shutdown policy panel never
        // appears otherwise.
        if (storageManagementUtility.advancedRaidOption)
        {
            String configuration
                = (String) configurationComboBox.getSelectedItem();
            
            if (configuration.equals("Contiguous")
                || configuration.equals("Striped"))
            {            
                // improperShutdownBoxVisible records which layout is showing, so the content pane
                // is rebuilt and packed only when the choice crosses between the two groups of
                // configurations.
                if (improperShutdownBoxVisible)
                {
                    getContentPane().removeAll();
                    raidGroupPanel.removeAll();
                    raidGroupPanel.add(parameterPanel);
                    getContentPane().add(raidGroupPanel, BorderLayout.NORTH);
                    getContentPane().add(segmentPanel, BorderLayout.CENTER);
                    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
                    pack();
                    setResizable(false);
                    setVisible(true);
                    improperShutdownBoxVisible = false;
                }
            }
            else
            {
                if (!improperShutdownBoxVisible)
                {            
                    getContentPane().removeAll();
                    raidGroupPanel.removeAll();
                    raidGroupPanel.add(parameterPanel);
                    raidGroupPanel.add(advancedFeatures);
                    getContentPane().add(raidGroupPanel, BorderLayout.NORTH);
                    getContentPane().add(segmentPanel, BorderLayout.CENTER);
                    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
                    pack();
                    setResizable(false);
                    setVisible(true);
                    improperShutdownBoxVisible = true;
                }
                
                // "Mirrored" and "Mirrored Striped" show the panel with Parity disabled; only
                // "Parity RAID" enables it.
                boolean control = false;
                
                if (configuration.equals("Parity RAID"))
                {
                    control = true;
                }
                
                Utility.enableContainer(parityPanel, control);
            }
        }
    }

    /**
      * Updates the enabled state of the create button by determining if the
      * label is non-empty and the capacity entry is valid.
      */
    private void updateButtonState()
    {
      // While the capacity box is disabled (no group numbers left), polling must not re-enable
      // Create behind setControlCompoundPanel(false).
      if (!capacityComboBox.isEnabled()) {
	return;
      }

       if ((raidGroupLabelField.getText().trim().length() == 0)
	   || !checkCapacityValidity()) {
            updateCreateButtonState(false);
       }
        else      
        {
            updateCreateButtonState(true);
        }  
    }
    
    /**
      * Restricts the configuration choices according to the controller's raid
      * group limits and refreshes the segment table for the selected
      * configuration.
      */
    private void updateConfigComboBoxAndSegmentTable()
    {
 
        String configurations[] = {"Contiguous"};
        // The listener is detached while the items are rebuilt. Otherwise removeAllItems, addItem
        // and setSelectedIndex would fire ConfigComboBoxListener, which calls this method again.
        configurationComboBox.removeActionListener(configComboBoxListener);
	// check total multi member raid groups has reached the limit 
	int numMultiMemRaidGrps = databaseManager.raidGroupDatabase.getMultiMemRaidGroupCount();

	if (numMultiMemRaidGrps >= databaseManager.controllerDatabase.
	    getMaxMultiMemRaidGrps()) {

	  configurationComboBox.setEnabled(false);
	  configurationComboBox.removeAllItems();
	  configurationComboBox.addItem(configurations[0]);
	  configurationComboBox.setSelectedIndex(0);
	  configurationComboBox.setEnabled(true);      
	} else {
            
	  // Back under the multi-member limit, the whole list returns if Contiguous alone was left.
	  if (configurationComboBox.getItemCount() == 1) {
	    configurationComboBox.removeAllItems();
	    for (int i = 0; i < configurationStrings.length; i++) {
	      configurationComboBox.addItem(configurationStrings[i]);
	    }
	  }
	  
	  // check if contiguous raidgrps have reached the limit 
	  
	  int numContRaidGrps = databaseManager.raidGroupDatabase.
	    getRaidGroupCount(configurations);

	  if (numContRaidGrps >= databaseManager.controllerDatabase.
	      getMaxNumberContRaidGrps() &&
	      "Contiguous".equals(configurationComboBox.getItemAt(0))) {
	    	    
	    // "Contiguous" is removed only while it is still item 0, since this method runs again on
	    // every update and choice. Removing it shifts every item down by one, so the index is
	    // decremented to keep the same configuration selected. For example, "Mirrored" moves from
	    // 2 to 1. If "Contiguous" itself was selected, the selection falls to the new first item.
	    int selectedIndex = configurationComboBox.getSelectedIndex();
	    configurationComboBox.removeItemAt(0);
	    
	    if (--selectedIndex < 0) {
	      selectedIndex = 0;
	    }
	    
	    configurationComboBox.setSelectedIndex(selectedIndex);

	  }     
	  
        }
        configurationComboBox.addActionListener(configComboBoxListener);

	// Chunk size has no meaning for Contiguous and Mirrored, so it is disabled for them.
	boolean control = true;
	String configuration =  (String)configurationComboBox.getSelectedItem();
	if (configuration.equals("Contiguous") || configuration.equals
	    ("Mirrored")) {
	  control = false;
	}

	if (chunkSizeComboBox.isEnabled() != control) {
	  chunkSizeComboBox.setEnabled(control);
	}


        // Only Contiguous passes a per-device limit to the segment table; other configurations use
        // the plain refresh.
        if (configuration.equals("Contiguous"))
        {
            updateAdvancedPanel();            
            segmentTable.segmentTableCreateUpdate(
                databaseManager.controllerDatabase.getMaxContRaidGrpsPerDev());
        }
        else
        {
            segmentTable.segmentTableUpdate();
        }
        
    }
    
      /**
      * Sets the enabled status of the create button.
      */
    private void updateCreateButtonState(boolean newState)
    {
        // setEnabled is called only on an actual change, because the polling thread calls this
        // path twice a second.
        if (createButton.isEnabled() != newState)
        {
            createButton.setEnabled(newState);
        }
    }
    
  /**
    * ConfigComboBoxListener is a class used to handle action events from 
    * configuration JComboBox.
    */        
    private class ConfigComboBoxListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
	  String configuration =  (String)configurationComboBox.getSelectedItem();
          boolean control = true;

	  if (configuration.equals("Contiguous") ||
	      configuration.equals("Mirrored")) {
	    control = false;
	  }


	  if (chunkSizeComboBox.isEnabled() != control) {
	    chunkSizeComboBox.setEnabled(control);
	  }
	  updateAdvancedPanel();
	  updateConfigComboBoxAndSegmentTable();
        }
    }
    
  /**
    * The CapacityComboKeyListener is used for performing validation checking on
    * the string indicating the capacity.
    */
  private class CapacityComboKeyListener implements KeyListener
  {
    public void keyPressed(KeyEvent e) {
    }
    
    public void keyReleased(KeyEvent e) {
            
    }
    
    public void keyTyped(KeyEvent e) {
      char ch = e.getKeyChar();
      System.out.println("keyTyped entered with '" + ch  + "'");
      String input = (capacityComboBox.getEditor().getItem()).toString().trim();
      
      // Only digits, control keys, space and the letters G, M and B (either case) are accepted as
      // typed; any other character is consumed. G and B may each appear only once, ignoring case.
      if (ch == '\b' || ch == '\t' || ch == ' ' || ch == '%' || ch == '\''
	  || ch == '\u00e2' || ch == '\u00e2' || ch == 'G' || ch == 'B' ||
	  ch == 'g' || ch == 'b' || ch == 'M' || ch == 'm')  {
	if ((ch == 'G' && (input.indexOf("G")!=-1 || input.indexOf("g")!=-1))||    (ch == 'g' && (input.indexOf("g")!=-1 || input.indexOf("G")!=-1)) )	{
	  e.consume();
	  return;
	} else if ((ch == 'B' && (input.indexOf("B")!=-1 || input.indexOf("b")!=-1))||
		   (ch == 'b' && (input.indexOf("b")!=-1 || input.indexOf("B")!=-1)) ) {
	  e.consume();
	  return;
	}
      }  else {
	
	if (ch < '0' || ch > '9') {
	  e.consume();
	  return;
	  
	}
      }
      
      
      // input is the text before this key, so once it holds more than five characters only
      // backspace goes through. For example, "100 G" (5 characters) still accepts 'B'.
      if ((ch != '\b') && input.length() >  5) {
	e.consume();
	return;
      }
      
    }
  }
  
  
   /**
    * LabelFieldCaretListener is a class used to handle caret events from the raid
    * group label JTextField.
    */        
    private class LabelFieldCaretListener implements CaretListener
    {
        public void caretUpdate(CaretEvent e)
        {
            updateButtonState();
        }
    }


  /**
    * RaidGroupUpdateListener is class used to handle commands from RaidGroupDatabase
    * for updating the available raid group numbers and segments available.
    */
  private class RaidGroupUpdateListener implements Runnable
  {
    public void run()
    {
      // The full list is fetched again, so a number skipped by initializeParameterPanel stays
      // hidden only as long as the database reports it unavailable.
      availableRaidGroupNumbers
	= databaseManager.raidGroupDatabase.getAvailableRaidGroupNumbers();
      
      // With no free group numbers, the inputs and Create are disabled rather than left with an
      // empty combo box.
      if (availableRaidGroupNumbers.length == 0)
        {
	  setControlCompoundPanel(false);
        }
      else
        {
	  // the number box, configurations and label follow the fetched list, with no number to skip
	  initializeParameterPanel(Integer.toString(databaseManager.maximumRaidGroups));
        }
    }
  }
         
}
