/*
 * Builds a dialog that creates a global or dedicated spare. The user picks the type, a RAID group
 * for dedicated spares, a capacity and one available segment, and Create sends a CreateSpare
 * request through commManager. The RAID group choices are the groups from the RAID group database
 * that have no Dedicated Spare segment: getRaidGroupNumbers computes them, usedRaidGroupNumbers
 * holds the current list, and initializeParameterPanel refills the group box from it and refreshes
 * the segment table. A Runnable registered with both databases recomputes the list on updates,
 * offering or withdrawing the Dedicated type, and each successful dedicated creation drops its
 * group from the list. Item rebuilds happen with the listener detached or the type box disabled,
 * so their own events trigger no table refresh.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

// dialog for creating global or dedicated spares
public class CreateSpareBox extends KDialog {
  // JComboBoxes
  private JComboBox spareTypeComboBox;                 // the type of spare to create
  private JComboBox raidGroupComboBox;                 // RaidGroups, for creating dedicated spares
  private JComboBox capacityComboBox;                  // capacity of the spare to create
  private JButton createButton;
  private JPanel borderPanel;                          // the parameters panel with a border added
  private SegmentTable segmentTable;                     // lists available segments
  private RaidGroupComboBoxListener raidGroupComboBoxListener;
  private SpareUpdateListener spareUpdateListener;
  private String[] spareTypeStrings = {"Global","Dedicated"}; // strings for creating comboBoxes
  private String segmentFields = "Device,Capacity,Starting LBN"; // columns of the segment table
  private String[] segmentStatuses = {"Available"};     // segment statuses shown in the table
  private String[] metadataFormats = {"New"};          // metadata format of the RAID groups
  private String[] raidGroupStrings;
  /**
   * Current RAID group choices. The constructor replaces this array with getRaidGroupNumbers'
   * result, initializeParameterPanel trims it, and SpareUpdateListener refills it.
   */
  private String[] usedRaidGroupNumbers = new String[16];
  /**
   * Parallel to capacities: each label maps to the block count at the same index, so both arrays
   * must stay the same length and order.
   */
  private String [] capacityStrings = {                // strings for creating comboBoxes
                  "128 MB", "256 MB", "512 MB",
                  "1 GB", "2 GB", "3 GB", "4 GB",
                  "5 GB", "6 GB", "7 GB", "8 GB",
                  "9 GB", "10 GB", "20 GB", "40 GB",
                  "60 GB", "80 GB", "100 GB",
                  "HALF", "MAX"};
  /**
   * Sizes in 512-byte blocks, e.g. 256 MB = 268435456 bytes / 512 = 524288. HALF and MAX map to
   * the negative values, which are sent as they are.
   */
  private int [] capacities = {                        // capacities in blocks
                  262144, 524288, 1048576,
                  2097152, 4194304, 6291456, 8388608,
                  10485760, 12582912, 14680064, 16777216,
                  18874368, 20971520, 41943040, 83886080,
                  125829120, 167772160, 209715200,
                  -2, -1};


  /**
   * Order matters. buildParametersPanel creates the combo boxes and buildSpareTablePanel the table
   * that updateSegmentTable refreshes, so both must run before initializeParameterPanel. The
   * RaidGroupComboBoxListener made here replaces the one made in buildParametersPanel, so the
   * field holds the listener actually added; initializeParameterPanel later removes and re-adds
   * that same one.
   */
  public CreateSpareBox(DatabaseManager databaseManager, String title) {
    beginDialogInit(databaseManager, title, true);
    getContentPane().add(buildParametersPanel(), BorderLayout.NORTH);
    getContentPane().add(buildSpareTablePanel(), BorderLayout.CENTER);
    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

    spareUpdateListener = new SpareUpdateListener();
    raidGroupComboBoxListener = new RaidGroupComboBoxListener();
    raidGroupComboBox.addActionListener(raidGroupComboBoxListener);
    databaseManager.raidGroupDatabase.addUpdateListener(spareUpdateListener);
    databaseManager.deviceDatabase.addUpdateListener(spareUpdateListener);
    usedRaidGroupNumbers = getRaidGroupNumbers();
    // Passing maximumRaidGroups as the group to skip keeps every listed group, since
    // initializeParameterPanel reads that value as skip none.
    initializeParameterPanel(Integer.toString(databaseManager.maximumRaidGroups));

    completeDialogInit(true);
  }

  private JPanel buildButtonPanel() {
    ButtonPanel buttonPanel = new ButtonPanel();
    JButton closeButton;

    createButton = new JButton("Create");
    closeButton = new JButton("Close");

    createButton.setMnemonic(KeyEvent.VK_E);
    closeButton.setMnemonic(KeyEvent.VK_X);

    createButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        sendRequest();
      }
    });
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeDialog();
      }
    });

    buttonPanel.add(createButton);
    buttonPanel.add(closeButton);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

    return buttonPanel;
  }

  protected JPanel buildParametersPanel() {
    JPanel parametersPanel = new JPanel();
    GridBagLayout gridbag = new GridBagLayout();
    parametersPanel.setLayout(gridbag);
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;

    capacityComboBox = new JComboBox(capacityStrings);
    capacityComboBox.setEditable(true);
    capacityComboBox.setSelectedIndex(1);

    // Create and populate the spareTypeComboBox
    spareTypeComboBox  = new JComboBox(spareTypeStrings);

    // put the components in the parameters panel
    Utility.addComponent(new JLabel("Spare Type:"), parametersPanel, gridbag, c, 0, 0, 0, 0, 8, 10, 0.0);
    Utility.addComponent(spareTypeComboBox, parametersPanel, gridbag, c, 1, 0, 0, 0, 4, 10, 1.0);

    // Create and populate the raidGroupComboBox
    raidGroupStrings = new String [databaseManager.maximumRaidGroups];
    // Starting choices only; the constructor's call to initializeParameterPanel rebuilds them from
    // usedRaidGroupNumbers.
    raidGroupComboBox  = new JComboBox(getRaidGroupNumbers());

    // put the components in the parameters panel
    Utility.addComponent(new JLabel("RAID Group:"), parametersPanel, gridbag, c, 0, 1, 9, 0, 8, 10, 0.0);
    Utility.addComponent(raidGroupComboBox, parametersPanel, gridbag, c, 1, 1, 9, 0, 4, 10, 1.0);

    // disable this raid group combo box until the spare type is selected
    raidGroupComboBox.setEnabled(false);

    // put the components in the parameters panel
    capacityComboBox = new JComboBox(capacityStrings);
    // This second, non-editable box is the one shown (sendRequest rests on that); it keeps the default.
    capacityComboBox.setSelectedIndex(1);
    Utility.addComponent(new JLabel("Capacity:"), parametersPanel, gridbag, c, 0, 2, 9, 9, 8, 10, 0.0);
    Utility.addComponent(capacityComboBox, parametersPanel, gridbag, c, 1, 2, 9, 9, 4, 10, 1.0);

    // Set the preferred width of all of the combo boxes
    Dimension dimension = spareTypeComboBox.getPreferredSize();
    // All three boxes get the type box's width times 1.5, truncated to an int; for example, 80
    // becomes 120.
    dimension.width *= 1.5;
    spareTypeComboBox.setPreferredSize(dimension);
    raidGroupComboBox.setPreferredSize(dimension);
    capacityComboBox.setPreferredSize(dimension);

    // Add a border around everything
    parametersPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Parameters"));

    // create a panel to hold the parameters panel
    borderPanel = new JPanel();
    borderPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
    borderPanel.add(parametersPanel);

    // enable the raid group choice only for dedicated spares
    spareTypeComboBox.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The isEnabled check ignores events fired while disableDedicatedOption or
        // SpareUpdateListener rebuild the items, since both do that with the box disabled.
        if (spareTypeComboBox.isEnabled()) {
          if (spareTypeComboBox.getSelectedItem().equals("Global")) {
            raidGroupComboBox.setEnabled(false);
          } else if (spareTypeComboBox.getSelectedItem().equals("Dedicated")) {
            raidGroupComboBox.setEnabled(true);
          }
          // Switching type changes what the table lists, because a dedicated spare depends on the
          // selected group.
          updateSegmentTable();
        }
      }
    });
    raidGroupComboBoxListener = new RaidGroupComboBoxListener();

    return borderPanel;
  }

  protected JPanel buildSpareTablePanel() {
    JPanel spareTablePanel = new JPanel();
    spareTablePanel.setLayout(new BoxLayout(spareTablePanel, BoxLayout.Y_AXIS));

    // table for segment availability
    segmentTable = new SegmentTable(databaseManager, null, segmentFields, segmentStatuses,
                                 6, "New");
    // Single selection, because sendRequest uses only the first selected segment.
    segmentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    spareTablePanel.add(segmentTable.getScrollPane());

    spareTablePanel.setBorder(BorderFactory.createEmptyBorder(8, 14, 4, 14));
    return spareTablePanel;
  }

  /**
   * Both listeners are removed before disposal so that later database updates no longer run
   * against this closed dialog's components.
   */
  protected void closeDialog() {
    System.out.println("closeDialog");
    databaseManager.raidGroupDatabase.removeUpdateListener(spareUpdateListener);
    databaseManager.deviceDatabase.removeUpdateListener(spareUpdateListener);
    segmentTable.dispose();
    dispose();
  }

  /**
   * Leaves Global as the only type and disables the group box. It does nothing while the panel is
   * disabled. The type box is off during the rebuild so its listener skips the removal and
   * addition events, then it is turned back on.
   */
  private void disableDedicatedOption() {
    if (!borderPanel.isEnabled()) {
      return;
    }
    spareTypeComboBox.setEnabled(false);
    spareTypeComboBox.removeAllItems();
    spareTypeComboBox.addItem("Global");
    spareTypeComboBox.setSelectedIndex(0);
    spareTypeComboBox.setEnabled(true);
    raidGroupComboBox.setEnabled(false);
  }

  /**
   * Two passes over the same data. The first counts used groups named by no Dedicated Spare
   * segment to size the result exactly, and the second fills it in order. For example, used groups
   * {"0","1","2"} with a dedicated spare in group "1" give a count of 2 and return {"0","2"}.
   */
  private String[] getRaidGroupNumbers() {
    boolean spareFound;
    String[] segmentStatuses = {"Dedicated Spare"};
    int foundCount = 0;
    String[] usedRaidGroups = new String[16];
    usedRaidGroups = databaseManager.raidGroupDatabase.getUsedRaidGroupNumbers(metadataFormats,true);
    ArrayList spareList = databaseManager.deviceDatabase.getSegmentList(segmentStatuses);
    for (int i = 0; i < usedRaidGroups.length; i++) {
      spareFound = false;
      for (int s = 0; s < spareList.size(); s++) {
        SegmentDescriptor segmentDescriptor = (SegmentDescriptor)spareList.get(s);
        // One Dedicated Spare segment naming the group is enough to mark it taken, so the inner
        // loop stops at the first match.
        if (segmentDescriptor.raidGroup.equals(usedRaidGroups[i])) {
          spareFound = true;
          break;
        }
      }
      if (!spareFound) {
        foundCount++;
      }
    }
    // No free group yields an empty array, never null; callers test its length to withdraw the
    // Dedicated type.
    if (foundCount == 0) {
      return new String[0];
    }

    String[] usedRaidGroupsNoSpare = new String[foundCount];
    foundCount = 0;
    for (int i = 0; i < usedRaidGroups.length; i++) {
      spareFound = false;
      for (int s = 0; s < spareList.size(); s++) {
        SegmentDescriptor segmentDescriptor = (SegmentDescriptor)spareList.get(s);
        if (segmentDescriptor.raidGroup.equals(usedRaidGroups[i])) {
          spareFound = true;
          break;
        }
      }
      if (spareFound) {
        continue;
      } else {
        usedRaidGroupsNoSpare[foundCount] = usedRaidGroups[i];
        foundCount++;
      }
    }
    return usedRaidGroupsNoSpare;
  } // end getRaidGroupNumbers

  /**
   * Rebuilds the group box and usedRaidGroupNumbers without raidToSkip. The new array is one
   * shorter unless raidToSkip equals maximumRaidGroups as a string, which means skip none, so
   * raidToSkip must be that value or a group in the list. For example, {"0","2","5"} skipping "2"
   * gives {"0","5"}; with a maximum of 16, skipping "16" keeps all three.
   */
  private void initializeParameterPanel(String raidToSkip) {
    int dimension = usedRaidGroupNumbers.length - 1;
    if (raidToSkip.equals(Integer.toString(databaseManager.maximumRaidGroups))) {
      dimension++;
    }
    String[] newUsedRaidGroupNumbersArray = new String[dimension];
    // Detached because removeAllItems and addItem fire action events, which would otherwise call
    // updateSegmentTable on a half-built list.
    raidGroupComboBox.removeActionListener(raidGroupComboBoxListener);
    raidGroupComboBox.removeAllItems();
    int index = 0;
    for (int i = 0; i < usedRaidGroupNumbers.length; i++) {
      if (!raidToSkip.equals(usedRaidGroupNumbers[i])) {
        raidGroupComboBox.addItem(usedRaidGroupNumbers[i]);
        newUsedRaidGroupNumbersArray[index] = usedRaidGroupNumbers[i];
        index++;
      }
    }
    usedRaidGroupNumbers = newUsedRaidGroupNumbersArray;
    raidGroupComboBox.addActionListener(raidGroupComboBoxListener);
    // With no groups left, disableDedicatedOption withdraws the Dedicated type before the table
    // refresh below.
    if (usedRaidGroupNumbers.length == 0) {
      disableDedicatedOption();
    }
    updateSegmentTable();
  } // end initializeParameterPanel

  private void sendRequest() {
    ArrayList segmentList = segmentTable.getSelectedSegments();
    String spareType = (String)spareTypeComboBox.getSelectedItem();
    // the group the request names, for the reply to drop from the choices
    String raidGroup = (String)raidGroupComboBox.getSelectedItem();
    String capacityString = (String)capacityComboBox.getSelectedItem();
    int capacityIndex = 0;
    int capacityBlocks;

    // Linear search from the selected label to its index; "1 GB" stops at index 3 and gives
    // 2097152 blocks.
    for(capacityIndex = 0; (capacityIndex < capacityStrings.length) && (!capacityString.equals(capacityStrings[capacityIndex])); capacityIndex++) {
      }
    capacityBlocks = capacities[capacityIndex];

    // Nothing chosen: nothing is sent.
    if (segmentList.size() == 0) {
      return;
    }
    // get device and starting plbn of the spare
    SegmentDescriptor segmentDescriptor = (SegmentDescriptor)segmentList.get(0);
    // construct the request
    String request = "<si:Request>" +
                     "<si:Type>CreateSpare</si:Type>" +
                     "<si:SpareParams><si:Type>" +
                     spareType +
                     "</si:Type>" +
                     "<si:Device>" + segmentDescriptor.device + "</si:Device>" +
                     "<si:StartingPlbn>" + segmentDescriptor.startingPlbn + "</si:StartingPlbn>" +
                     "<si:Capacity>" + capacityBlocks + "</si:Capacity>";
    // Only dedicated spares carry a RaidGroup element; a global request closes right after
    // Capacity.
    if (spareType.equals("Dedicated")) {
      request = request + "<si:RaidGroup>" + raidGroup + "</si:RaidGroup>";
    }
    request = request + "</si:SpareParams>";
    request = request + "</si:Request>";

    System.out.println(request);
    AbstractMessageHandler responseMessageHandler =
         new AbstractMessageHandler() {
            // Runs when the reply arrives. It refreshes the databases and restores the cursor,
            // panel and Create before looking at the reply, so the controls come back even after a
            // fault.
            public void handleMessage(Message message) {
              databaseManager.refresh();
              setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
              borderPanel.setEnabled(true);
              createButton.setEnabled(true);

              // check for the returning fault
              XmlData xmlData = new XmlData(message.response);
              // Only the reply's first element is examined. A Fault opens an error box; otherwise
              // the spare count decides what stays enabled.
              if (xmlData.getNextElement()) {
                if(xmlData.element.equals("Fault")){
                  FaultDescriptor faultDescriptor = new FaultDescriptor(xmlData.elementValue);
                  new ErrorMessageBox(CreateSpareBox.this,"The Requested Operation Failed: " +
                      faultDescriptor.reason, "Create Spare Error");
                } else if (databaseManager.deviceDatabase.getNumberOfNewSpares() >= (databaseManager.maximumRaidGroups - 1) ) {
                  // Once the device database counts maximumRaidGroups - 1 new spares (15 when the
                  // maximum is 16), all parameter controls and Create are turned off, overriding
                  // the re-enable done at the top of the handler.
                  setControlCompoundPanel(false);
                  createButton.setEnabled(false);
                } else {
                  // Otherwise the group that just got a dedicated spare is dropped from the
                  // choices: the type and group the request was sent with, not the current selection.
                  if (spareType.equals("Dedicated")) {
                    // Skipping the group just used relies on it being in the list, which holds
                    // because the box offered only listed groups.
                    initializeParameterPanel(raidGroup);
                  }
                }
              }
            }
         };

    // The panel and Create stay disabled with a wait cursor until the response handler restores them.
    borderPanel.setEnabled(false);
    createButton.setEnabled(false);
    setCursor(new Cursor(Cursor.WAIT_CURSOR));
    commManager.sendMessage("Execute", request, responseMessageHandler);
  }

  /**
   * Switches all three boxes and the panel together; the reply handler uses it to lock the form
   * once the spare limit is reached.
   */
  private void setControlCompoundPanel(boolean control){
    spareTypeComboBox.setEnabled(control);
    raidGroupComboBox.setEnabled(control);
    capacityComboBox.setEnabled(control);
    borderPanel.setEnabled(control);
  }

  /**
   * Dedicated parses the selected group as an int, so the group box must hold a numeric selection
   * whenever Dedicated is chosen. Global refreshes the plain table.
   */
  private void updateSegmentTable() {
    if(spareTypeComboBox.getSelectedItem().equals("Dedicated")) {
      int raidGroup = Integer.parseInt((String)raidGroupComboBox.getSelectedItem());
      segmentTable.segmentTableSpareUpdate(raidGroup);
    }
    else {
      segmentTable.segmentTableUpdate();
    }
  }

// Classes ********************************************************************

  // raidGroupComboBox listener
  private class RaidGroupComboBoxListener implements ActionListener {
    /**
     * Each change of RAID group refreshes the table for the newly selected group.
     */
    public void actionPerformed(ActionEvent e) {
      updateSegmentTable();
    }
  }

  // update listener for spares -- updates the spare type choices and the segment table
  private class SpareUpdateListener implements Runnable {
    /**
     * Recomputes the free groups on each database update it is registered for. No free group
     * withdraws Dedicated. Otherwise, a type box reduced to Global alone gets both types back,
     * reset to Global, and the group list is replaced and refilled with no group skipped.
     */
    public void run() {
      String[] usedRaidGroupNumberStrings = getRaidGroupNumbers();
      String[] segmentStatuses = {"Dedicated Spare"};
      databaseManager.deviceDatabase.getSegmentList(segmentStatuses);
      spareTypeComboBox.getSelectedIndex();
      if (usedRaidGroupNumberStrings.length == 0) {
        disableDedicatedOption();
      } else {
        // A count of one means disableDedicatedOption ran earlier. The rebuild is done with the
        // box disabled so its listener ignores the events.
        if (spareTypeComboBox.getItemCount() == 1) {
          spareTypeComboBox.setEnabled(false);
          spareTypeComboBox.removeAllItems();
          spareTypeComboBox.addItem("Global");
          spareTypeComboBox.addItem("Dedicated");
          spareTypeComboBox.setSelectedIndex(0);
          spareTypeComboBox.setEnabled(true);
        }
        // Stored, and the RAID group box refilled from it, so Dedicated never has an empty box.
        usedRaidGroupNumbers = usedRaidGroupNumberStrings;
        initializeParameterPanel(Integer.toString(databaseManager.maximumRaidGroups));
      }
      // The table is refreshed here whichever branch ran, even though initializeParameterPanel has
      // already done so in the else branch.
      updateSegmentTable();
    }
  } // end SpareUpdateListener
}
