/*
 * Builds a dialog that creates a legacy spare. The user picks a capacity and one available segment
 * from the table, and Create sends a CreateSpare request of type Legacy through commManager. The
 * controls stay locked until the reply arrives. A Runnable registered with the RAID group and
 * device databases counts Legacy Spare segments and turns the capacity box and Create off once two
 * exist. closeDialog unregisters that Runnable and disposes the table before disposing the dialog.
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

public class CreateLegacySpareBox extends KDialog {
  private JComboBox capacityComboBox;                  // capacity of the spare to create
  private SegmentTable spareTable;                     // lists available segments
  private String segmentFields = "Device,Capacity,Starting LBN"; // columns of the segment table
  private String[] segmentStatuses = {"Available"};    // segment statuses shown in the table
  private String[] metadataFormats = {"Old"};            // metadata format of legacy spares
  /**
   * Parallel to capacities: the label at each index maps to the block count at the same index, so
   * both arrays must keep the same length and order.
   */
  private String [] capacityStrings = {                // strings for creating comboBoxes
                  "128 MB", "256 MB", "512 MB",
                  "1 GB", "2 GB", "3 GB", "4 GB",
                  "5 GB", "6 GB", "7 GB", "8 GB",
                  "9 GB", "10 GB", "20 GB", "40 GB",
                  "60 GB", "80 GB", "100 GB",
                  "HALF", "MAX"};
  /**
   * Sizes in 512-byte blocks; for example, 128 MB = 134217728 bytes / 512 = 262144. The last two
   * labels map to negative values, which sendRequest passes into the request unchanged.
   */
  private int [] capacities = {                        // capacities in blocks
                  262144, 524288, 1048576,
                  2097152, 4194304, 6291456, 8388608,
                  10485760, 12582912, 14680064, 16777216,
                  18874368, 20971520, 41943040, 83886080,
                  125829120, 167772160, 209715200,
                  -2, -1};
  private JButton createButton;                        // create button
  private JPanel borderPanel;                          // the parameters panel with a border added
  private LegacySpareUpdateListener legacySpareUpdateListener;

  /**
   * Order matters. The panels must exist before run() is called, because run() reads and sets
   * capacityComboBox, borderPanel and createButton. Calling run() once here sets their starting
   * enabled state before completeDialogInit finishes the dialog.
   */
  public CreateLegacySpareBox(DatabaseManager databaseManager, String title) {
    beginDialogInit(databaseManager, title, true);

    getContentPane().add(buildParametersPanel(), BorderLayout.NORTH);
    getContentPane().add(buildSpareTablePanel(), BorderLayout.CENTER);
    getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);

    legacySpareUpdateListener = new LegacySpareUpdateListener();
    databaseManager.raidGroupDatabase.addUpdateListener(legacySpareUpdateListener);
    databaseManager.deviceDatabase.addUpdateListener(legacySpareUpdateListener);
    legacySpareUpdateListener.run();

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
    capacityComboBox = new JComboBox(capacityStrings);
    // This second, non-editable box is the one shown (sendRequest rests on that); it keeps the default.
    capacityComboBox.setSelectedIndex(1);

    // put the components in the parameters panel
    Utility.addComponent(new JLabel("Capacity:"), parametersPanel, gridbag, c, 0, 2, 9, 9, 8, 10, 0.0);
    Utility.addComponent(capacityComboBox, parametersPanel, gridbag, c, 1, 2, 9, 9, 4, 10, 1.0);

    // Set the preferred width of all of the combo boxes
    Dimension dimension = capacityComboBox.getPreferredSize();
    // width is an int, so the compound assignment truncates the doubled value back to an int; for
    // example, 93 becomes 186.
    dimension.width *= 2.0;
    capacityComboBox.setPreferredSize(dimension);

    // Add a border around everything
    parametersPanel.setBorder(BorderFactory.createTitledBorder(
                                BorderFactory.createEtchedBorder(), "Parameters"));

    // create a panel to hold the parameters panel
    borderPanel = new JPanel();
    borderPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
    borderPanel.add(parametersPanel);

    return borderPanel;
  }

  protected JPanel buildSpareTablePanel() {
    JPanel spareTablePanel = new JPanel();
    spareTablePanel.setLayout(new BoxLayout(spareTablePanel, BoxLayout.Y_AXIS));

    // table for segment availability
    spareTable = new SegmentTable(databaseManager, null, segmentFields, segmentStatuses,
                                  6, "Old");
    // Single selection, because sendRequest takes the device and starting PLBN from the first
    // selected segment only.
    spareTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    spareTablePanel.add(spareTable.getScrollPane());

    spareTablePanel.setBorder(BorderFactory.createEmptyBorder(8, 14, 4, 14));
    return spareTablePanel;
  }

  /**
   * Both listeners are removed before disposal so that later database updates no longer run
   * against this closed dialog's components.
   */
  protected void closeDialog() {
    System.out.println("closeDialog");
    databaseManager.raidGroupDatabase.removeUpdateListener(legacySpareUpdateListener);
    databaseManager.deviceDatabase.removeUpdateListener(legacySpareUpdateListener);
    spareTable.dispose();
    dispose();
  }

  private void sendRequest() {
    ArrayList segmentList = spareTable.getSelectedSegments();
    String capacityString = (String)capacityComboBox.getSelectedItem();
    int capacityIndex = 0;
    int capacityBlocks;

    // Linear search from the selected label to its index. For example, "1 GB" stops at index 3, so
    // capacities[3] gives 2097152 blocks.
    for(capacityIndex = 0; (capacityIndex < capacityStrings.length) &&
      (!capacityString.equals(capacityStrings[capacityIndex])); capacityIndex++) {}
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
                        "<si:SpareParams><si:Type>Legacy</si:Type>" +
                        "<si:Device>" + segmentDescriptor.device + "</si:Device>" +
                        "<si:StartingPlbn>" + segmentDescriptor.startingPlbn + "</si:StartingPlbn>" +
                        "<si:Capacity>" + capacityBlocks + "</si:Capacity>" +
                        "</si:SpareParams>" +
                        "</si:Request>";

    System.out.println(request);
    AbstractMessageHandler responseMessageHandler = 
      new AbstractMessageHandler() {
        // Runs when the reply arrives. It refreshes the databases and restores the cursor, panel
        // and Create button before looking at the reply, so the controls come back even when the
        // operation failed.
        public void handleMessage(Message message) {
          databaseManager.refresh();
          setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
          borderPanel.setEnabled(true);
          createButton.setEnabled(true);

          // check for the returning fault
          XmlData xmlData = new XmlData(message.response);
          // Only the reply's first element is examined. A Fault there opens an error box with its
          // reason; any other element needs no further action.
          if (xmlData.getNextElement()) {
            if(xmlData.element.equals("Fault")) {
              FaultDescriptor faultDescriptor = new FaultDescriptor(xmlData.elementValue);
              new ErrorMessageBox(CreateLegacySpareBox.this, "The Requested Operation Failed: " +
                  faultDescriptor.reason, "Create Spare Error");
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

// Classes ********************************************************************

  private class LegacySpareUpdateListener implements Runnable {
    /**
     * Recounts on each database update it is registered for, and is also run once by the
     * constructor.
     */
    public void run() {
      // Shadows the field of the same name. This query asks for Legacy Spare segments, not the
      // Available ones the table lists.
      String[] segmentStatuses = {"Legacy Spare"};
      ArrayList segmentList = databaseManager.deviceDatabase.getSegmentList(segmentStatuses);
      // Two or more legacy spare segments turn off the capacity box and the Create button; fewer
      // turn them back on.
      if (segmentList.size() >= 2) {
        capacityComboBox.setEnabled(false);
        borderPanel.setEnabled(false);
        createButton.setEnabled(false);
      } else if (!capacityComboBox.isEnabled()) {
        capacityComboBox.setEnabled(true);
        borderPanel.setEnabled(true);
        createButton.setEnabled(true);
      }
    }
  }
}
