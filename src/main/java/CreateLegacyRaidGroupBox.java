/*
 * Builds a modal dialog for creating a legacy RAID group: the user picks a free legacy number, a
 * configuration, a capacity, a chunk size, a rebuild priority and member segments, and Create
 * sends one CreateRaidGroup XML request. The RAID group database's update listener and each
 * successful create rebuild the number list and configuration choices through
 * initializeParameterPanel and updateConfigComboBoxAndSegmentTable. A background thread asks the
 * Swing thread every 500 ms to check the typed capacity and switch Create on or off.
 * sendCreateRequest parks the Swing thread until the reply handler sets replyHandled, then reads
 * responseOk. closeDialog stops the polling thread and removes the update listener.
 */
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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class CreateLegacyRaidGroupBox extends KDialog implements GlobalConstants 
{
	private JComboBox 		configurationComboBox;
	private String[]		configurationStrings = {"Contiguous", "Striped", "Mirrored", "Mirrored Striped", "Parity RAID"};
	private JComboBox 		chunkSizeComboBox;
	private String[]		chunkSizeStrings = {"8 KB", "16 KB", "32 KB", "64 KB", "128 KB"};
	/**
	 * Chunk sizes in blocks, in step with chunkSizeStrings by index: 8 KB is 16 blocks, so a block
	 * is 512 bytes.
	 */
	private int[]			chunkSizes = {16, 32, 64, 128, 256};
	private String[]		memberCountStrings = {"1", "2", "3", "4"};
	private String[]		priorityStrings = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
	private JComboBox 		capacityComboBox;
	private JComboBox 		rebuildPriorityComboBox;
	private JButton			createButton, closeButton;
	private String 			raidGroup;
	private String 			segmentFields = "Device,Capacity,Starting LBN";
	private String[]		segmentStatuses = {"Available"};
	private String[]		raidGroupStatuses = {"Online", "Reduced"};
	private SegmentTable 	segmentTable;

	private JPanel 			borderPanel;
	private JComboBox 		raidGroupNumberComboBox;
	private boolean 		responseOk;
	// Set by the create reply's handler on the comm link's thread, read by the waiting Swing thread.
	private volatile boolean replyHandled;
	private ConfigComboBoxListener configComboBoxListener;
	private LegacyRaidGroupUpdateListener legacyRaidGroupUpdateListener;
	/**
	 * Free legacy numbers shown in raidGroupNumberComboBox; initializeParameterPanel replaces the
	 * array with a copy that leaves out the just-created number.
	 */
	private String[]		availableLegacyNumbers = new String[RaidGroupDatabase.LEGACY_RAID_GROUPS];

	private String[] capacityStrings = {"1 GB", "2 GB", 
			 "3 GB", "4 GB", "5 GB", "6 GB", "7 GB", "8 GB", "9 GB", "10 GB", "20 GB", "40 GB", "60 GB", "80 GB", "100 GB", "HALF", "MAX"};
    /**
     * Block counts in step with capacityStrings by index (1 GB = 2097152 blocks of 512 bytes);
     * HALF and MAX map to -2 and -1 and are sent without rounding.
     */
    private int[] capacities = {2097152, 4194304, 6291456, 8388608, 10485760, 12582912, 14680064,
         16777216, 18874368, 20971520, 41943040, 83886080, 125829120, 167772160, 209715200, -2, -1};
	
	/**
	 * Volatile so the polling thread sees closeDialog clear it; a null value ends its loop.
	 */
	private volatile CapacityComboBoxPollingThread capacityComboBoxPollingThread;
	
	public CreateLegacyRaidGroupBox(DatabaseManager databaseManager, String title) 
	{
		beginDialogInit(databaseManager, title, true);
		
		getContentPane().add(buildParametersPanel(), BorderLayout.NORTH);
		getContentPane().add(buildSegmentTablePanel(), BorderLayout.CENTER);
		getContentPane().add(buildButtonPanel(), BorderLayout.SOUTH);
		
		// The listener must exist before initializeParameterPanel, because
		// updateConfigComboBoxAndSegmentTable detaches and reattaches it.
		configComboBoxListener = new ConfigComboBoxListener();
		
		legacyRaidGroupUpdateListener = new LegacyRaidGroupUpdateListener();
		this.databaseManager.raidGroupDatabase.addUpdateListener(legacyRaidGroupUpdateListener);
		availableLegacyNumbers = this.databaseManager.raidGroupDatabase.getAvailableLegacyRaidGroupNumbers();
		
		initializeParameterPanel(Integer.toString(RaidGroupDatabase.LEGACY_RAID_GROUPS));
		
		capacityComboBox.getEditor().getEditorComponent().addKeyListener(new CapacityComboKeyListener());
		capacityComboBox.setEditable(true);
		// Create stays off until the polling thread finds a valid capacity.
		createButton.setEnabled(false);
		capacityComboBoxPollingThread = new CapacityComboBoxPollingThread(this);
		capacityComboBoxPollingThread.start();
		
		completeDialogInit(true);
	}

	private JPanel buildButtonPanel() 
	{
		ButtonPanel buttonPanel = new ButtonPanel();
		
		createButton = new JButton("Create");
		closeButton = new JButton("Close");

		createButton.setMnemonic(KeyEvent.VK_E);
		closeButton.setMnemonic(KeyEvent.VK_X);

		createButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				sendCreateRequest();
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
	
	protected JPanel buildParametersPanel() 
	{
		JPanel						panel;
		GridBagLayout				layout;
		GridBagConstraints			constraints;
		
		panel = new JPanel();
		layout = new GridBagLayout();
		panel.setLayout(layout);
		constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;

		raidGroupNumberComboBox = new JComboBox(databaseManager.raidGroupDatabase.getAvailableLegacyRaidGroupNumbers());
		configurationComboBox = new JComboBox(configurationStrings);
		chunkSizeComboBox = new JComboBox(chunkSizeStrings);
		chunkSizeComboBox.setEnabled(false);
		capacityComboBox = new JComboBox(capacityStrings);
		
		rebuildPriorityComboBox = new JComboBox(priorityStrings);
		// The last entry, "10", is the default rebuild priority.
		rebuildPriorityComboBox.setSelectedIndex(priorityStrings.length-1);

		Utility.addComponent(new JLabel("RAID Group:"), panel, layout, constraints, 0, 0, 0, 0, 8, 8, 0.0);
		Utility.addComponent(raidGroupNumberComboBox, panel, layout, constraints, 1, 0, 0, 0, 4, 8, 1.0);		
		Utility.addComponent(new JLabel("Configuration:"), panel, layout, constraints, 0, 1, 9, 0, 8, 8, 0.0);
		Utility.addComponent(configurationComboBox, panel, layout, constraints, 1, 1, 9, 0, 4, 8, 1.0);
		Utility.addComponent(new JLabel("Capacity:"), panel, layout, constraints, 0, 2, 9, 0, 8, 8, 0.0);		
		Utility.addComponent(capacityComboBox, panel, layout, constraints, 1, 2, 9, 0, 4, 8, 1.0);
		Utility.addComponent(new JLabel("Chunk Size:"), panel, layout, constraints, 0, 3, 9, 0, 8, 8, 0.0);
		Utility.addComponent(chunkSizeComboBox, panel, layout, constraints, 1, 3, 9, 0, 4, 8, 1.0);
		Utility.addComponent(new JLabel("Rebuild Priority:"), panel, layout, constraints, 0, 4, 9, 9, 8, 8, 0.0);
		Utility.addComponent(rebuildPriorityComboBox, panel, layout, constraints, 1, 4, 9, 9, 4, 8, 1.0);
				
		// Every combo box gets the configuration box's preferred size, so the right-hand column
		// lines up.
		Dimension dimension = configurationComboBox.getPreferredSize();
		raidGroupNumberComboBox.setPreferredSize(dimension);
		capacityComboBox.setPreferredSize(dimension);
		chunkSizeComboBox.setPreferredSize(dimension);
		configurationComboBox.setPreferredSize(dimension);
		rebuildPriorityComboBox.setPreferredSize(dimension);
		
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Parameters"));
		
		borderPanel = new JPanel();
		borderPanel.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
		borderPanel.add(panel);
		
		return borderPanel;
	}
	
	private JPanel buildSegmentTablePanel() 
	{
		JPanel panel;
		
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		segmentTable = new SegmentTable(databaseManager, null, segmentFields, segmentStatuses, 6, "Old");
		panel.add(segmentTable.getScrollPane());
		panel.setBorder(BorderFactory.createEmptyBorder(8, 14, 4, 14));
		return panel;
	}
	
	/**
	 * Accepts MAX, HALF, or one to three digits, then a space, then MB or GB with nothing after:
	 * "120 GB" passes, while "1200 GB", "5GB" and "5 GB X" fail.
	 */
	private boolean checkCapacityValidity()
	{
		String input = capacityComboBox.getEditor().getItem().toString().toUpperCase().trim();
		
		// MAX and HALF are valid
		if (input.equals("MAX") == true || input.equals("HALF")== true)
		{
			return true;
		}

		// numbers in MB or GB
		int index = input.indexOf(" MB");
		if (index == -1)
		{
			index = input.indexOf(" GB");
			if (index == -1)
			{				
				return false;
			}
			else
			{
				// Anything after the unit makes this longer than " GB", so the input is rejected.
				String str = input.substring(index);
				if (str.length() > 3)
				{
					return false;
				}
			}
		}
		else
		{
			String str = input.substring(index, input.length());
			if (str.length() > 3)
			{
				return false;
			}
		}
		
		// The beginning characters should be digits
		String str = input.substring(0, index).trim();
		int strLength = str.length();
		if (strLength == 0 || strLength > 3)
		{
			return false;
		}
		else
		{
			for (int i = 0; i < str.length(); i++)
			{
				char ch = str.charAt(i);
				if (ch < 48 || ch > 57)
				{
					return false;
				}
			}
		}
		return true;
	}
	 
	/**
	 * Clearing the field ends the polling loop after its current sleep; the listener is removed so
	 * database updates stop reaching the closed dialog.
	 */
	protected void closeDialog()
	{		
		capacityComboBoxPollingThread = null;
		databaseManager.raidGroupDatabase.removeUpdateListener(legacyRaidGroupUpdateListener); 
		dispose();
	}

	/**
	 * Synchronized on the dialog, so the database update listener and the create path don't
	 * rebuild availableLegacyNumbers at the same time.
	 */
	private synchronized void initializeParameterPanel(String raidToSkip) 
	{
		String[]		newAvailableLegacyNumbers;
		int 			i, j;
		
		// The LEGACY_RAID_GROUPS string means nothing is skipped, so the copy keeps every entry;
		// otherwise it is one shorter. For example, {"0","1","2"} with "1" skipped becomes
		// {"0","2"}.
		j = availableLegacyNumbers.length - 1;
		if(raidToSkip.equals(Integer.toString(RaidGroupDatabase.LEGACY_RAID_GROUPS)))
		{
			j = j + 1;
		}
		
		newAvailableLegacyNumbers = new String[j];
		
		raidGroupNumberComboBox.removeAllItems();
		for (i=0, j=0; i<availableLegacyNumbers.length; i++)
		{
			if(!raidToSkip.equals(availableLegacyNumbers[i]))
			{
				raidGroupNumberComboBox.addItem(availableLegacyNumbers[i]);
				newAvailableLegacyNumbers[j++] = availableLegacyNumbers[i];
			}
		}
		
		availableLegacyNumbers = newAvailableLegacyNumbers;
		// With numbers left and legacy boot supported, the configurations and segments are
		// refreshed; otherwise every input and Create are turned off.
		if(availableLegacyNumbers.length !=0 && databaseManager.deviceDatabase.legacyBootSupportable() == true)
		{
			updateConfigComboBoxAndSegmentTable();
		}
		else
		{
			setControlCompoundPanel(false);
		}
	}

	private void sendCreateRequest() 
	{
		String						request;
		String						configuration = (String)configurationComboBox.getSelectedItem();
		String						capacityStr;
		String						writeCheckPointing;
		String						returnDirtyData;
		ArrayList					segmentList;	
		int							chunkSize;
		int        	     			index;
		int							capacity = 0;
		int							capacityPerMember;
		boolean						capacityInputFound = false;		
	
		raidGroup = (String)raidGroupNumberComboBox.getSelectedItem();
		configuration = (String)configurationComboBox.getSelectedItem();
		// Capacity comes from the selected item, either a list entry or typed text; the known
		// strings resolve through capacities, and the rest are parsed as MB (times 2048) or GB
		// (times 2097152).
		capacityStr = ((String)capacityComboBox.getSelectedItem()).toUpperCase().trim();
		segmentList = segmentTable.getSelectedSegments();
		// The chunk size is read even when its box is disabled for Contiguous or Mirrored, so the
		// rounding below still uses it (16 blocks by default).
		chunkSize = chunkSizes[chunkSizeComboBox.getSelectedIndex()];
		System.out.println("chunk size in blocks " + chunkSize);
		String rebuildPriority = (String)rebuildPriorityComboBox.getSelectedItem();

		for (index = 0; index < capacityStrings.length; index++)//convert capacity to blocks
		{
			if (capacityStr.equals(capacityStrings[index]))
			{
				capacityInputFound = true;
				break;
			}
		}
		
		if(capacityInputFound == true)
		{
			capacity = capacities[index];
		}
		else
		{
			index = capacityStr.indexOf(" MB");
			if (index == -1)
			{
				index = capacityStr.indexOf(" GB");
				if (index == -1)
				{
					// With no unit, the number is taken as MB.
					index = capacityStr.length();
					capacity = Integer.parseInt(capacityStr.substring(0, index)) * 2048;
				}
				else
				{
					capacity = Integer.parseInt(capacityStr.substring(0, index).trim()) * 2097152;
				}
			}
			else
			{
				capacity = Integer.parseInt(capacityStr.substring(0, index).trim()) * 2048;
			}
		}

		// Mirrored accepts at most two members, whatever the capacity; the request is abandoned
		// before anything is sent.
		if(configuration.equals("Mirrored") && segmentList.size() > 2)
		{
			new ErrorMessageBox(this, "Please retry by selecting 2 mirror members", "Create RAID Group Error");
			return;
		}

		// Fixed capacities are split over the data members and rounded up to a whole chunk per
		// member. For example, Striped with 3 members, 1 GB and 16-block chunks: 2097152 / 3 =
		// 699050, which rounds up to 699056, giving 2097168 blocks in all.
		if(!capacityStr.equals("MAX") && !capacityStr.equals("HALF"))
		{
			int memberCount = segmentList.size();
			int noOfDataDisk = 1;
			if(configuration.equals("Parity RAID"))
			{
				noOfDataDisk = memberCount - 1;
			}
			else if(configuration.equals("Mirrored"))
			{
				noOfDataDisk =1;
			}
			else if(configuration.equals("Mirrored Striped"))
			{
				noOfDataDisk = memberCount / 2;
			}
			else if(configuration.equals("Striped"))
			{
				noOfDataDisk = memberCount;
			}
			else if(configuration.equals("Contiguous"))
			{
				noOfDataDisk =1;
			}
			
			// Parity RAID with one member, or Mirrored Striped with one member, would give zero
			// data members; 1 is used so the division can't fail.
			if(noOfDataDisk == 0)
			{
				noOfDataDisk++;
			}
			
			capacityPerMember = capacity / noOfDataDisk;
			// chunkSize is a power of two, so the mask gives the remainder and the AND with its
			// complement rounds down after chunkSize is added.
			if((capacityPerMember & (chunkSize-1)) != 0)
			{
				capacityPerMember = capacityPerMember + chunkSize;
				capacityPerMember = capacityPerMember & (~(chunkSize - 1));
			}
			capacity = capacityPerMember * noOfDataDisk;
			
			System.out.println("capacity per member " +capacityPerMember);
			
		}
		System.out.println("capacity " +capacityStr + " "+ capacity);
		
		String memberInfo = "";
		for (int i = 0; i < segmentList.size(); i++) 
		{
			SegmentDescriptor segmentDescriptor;
			
			segmentDescriptor = (SegmentDescriptor)segmentList.get(i);
			memberInfo = memberInfo + "<si:RaidMemberInfo>" +
											"<si:Device>" + segmentDescriptor.device + "</si:Device>" +
											"<si:StartingPlbn>" + segmentDescriptor.startingPlbn + "</si:StartingPlbn>" +
										"</si:RaidMemberInfo>";
		}

		// Both flags are always sent as "Yes"; the dialog has no controls for them.
		writeCheckPointing = "Yes";
		returnDirtyData = "Yes";
		
		request = "<si:Request>" +
					"<si:Type>CreateRaidGroup</si:Type>" +
					"<si:RaidGroupParams>" +
						"<si:RaidGroup>" + raidGroup + "</si:RaidGroup>" +
						"<si:Label></si:Label>" +
						"<si:Configuration>" + configuration + "</si:Configuration>" +
						"<si:ChunkSize>" + chunkSize + "</si:ChunkSize>" +
						"<si:Capacity>" + capacity + "</si:Capacity>" +
						"<si:RebuildPriority>" + rebuildPriority + "</si:RebuildPriority>" +
						"<si:MetadataFormat>Old</si:MetadataFormat>" +
						"<si:WriteCheckPointing>" + writeCheckPointing + "</si:WriteCheckPointing>" +
						"<si:ReturnDirtyData>" + returnDirtyData + "</si:ReturnDirtyData>" +
						memberInfo +
					"</si:RaidGroupParams>" +
				"</si:Request>";
		
		System.out.println(request); 
		
		AbstractMessageHandler responseMessageHandler = new AbstractMessageHandler()
		{
			public void handleMessage(Message message)
			{
				// replyHandled is the signal that sendCreateRequest waits on before reading
				// responseOk, so it comes after the fault check.
				CreateLegacyRaidGroupBox.this.databaseManager.refresh();
				CreateLegacyRaidGroupBox.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				// Only the first element is examined: a Fault shows its reason and clears
				// responseOk, while any other reply leaves responseOk true.
				XmlData xmlData = new XmlData(message.response);
				// Successful response not handled
				if(xmlData.getNextElement() == true) 
				{
					if(xmlData.element.equals("Fault") == true)
					{
						FaultDescriptor faultDescriptor = new FaultDescriptor(xmlData.elementValue);
						new ErrorMessageBox(CreateLegacyRaidGroupBox.this, "The Requested Operation Failed: " 
								+ faultDescriptor.reason, "Create Legacy RAID Group Error");
						responseOk = false;
					}
				}
				borderPanel.setEnabled(true);
				replyHandled = true;
			}
		};
		
		// responseOk and replyHandled are reset before sending, because the handler may change
		// them as soon as the message goes out.
		responseOk = true;
		replyHandled = false;
		borderPanel.setEnabled(false);
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		databaseManager.commManager.sendMessage("Execute", request, responseMessageHandler);

		while(!replyHandled){LockSupport.parkNanos(1000000);};
		
		if(responseOk == true)
		{
			storageManagementUtility.createdRaidGroupCount++;
			// The created number is dropped from the choices, and Create is checked again against
			// the current capacity text.
			initializeParameterPanel(raidGroup);
			updateButtonState();
		}
	}
	
	/**
	 * Used when no legacy group can be made: every parameter box and the Create button follow
	 * control.
	 */
	private void setControlCompoundPanel(boolean control)
	{
		raidGroupNumberComboBox.setEnabled(control);
		configurationComboBox.setEnabled(control);
		chunkSizeComboBox.setEnabled(control);
		capacityComboBox.setEnabled(control);
		rebuildPriorityComboBox.setEnabled(control);
		borderPanel.setEnabled(control);
		updateCreateButtonState(control);
	}
	
	private void updateButtonState()
	{					
		// While the panel is disabled, the polling thread's checks must not turn Create back on.
		if(!capacityComboBox.isEnabled())
		{
			return;
		}
		
		if(checkCapacityValidity() == false)
		{
			updateCreateButtonState(false);
		}
		else
		{
			updateCreateButtonState(true);
		}
	}
	
	/**
	 * Rebuilds the configuration choices from the current group counts, then sets the chunk size
	 * box and the segment table to match the selected configuration.
	 */
	private void updateConfigComboBoxAndSegmentTable()
	{
		int selectedIndex;
		int numContRaidGrps;
		int legacyRaidGrps;
		int maxNumContRaidGrps;
		boolean control;
		String[] contConfiguration = new String[1];

		contConfiguration[0] = "Contiguous";
		
		// Detached while items change, because ConfigComboBoxListener calls back into this method
		// and would fire on every removal or addition.
		configurationComboBox.removeActionListener(configComboBoxListener);
		
		legacyRaidGrps = this.databaseManager.raidGroupDatabase.getLegacyRaidGroupCount();
		// Once two legacy RAID groups exist, only Contiguous is offered
		if(legacyRaidGrps >= 2)
		{
			configurationComboBox.setEnabled(false);
			configurationComboBox.removeAllItems();
			configurationComboBox.addItem(contConfiguration[0]);
			configurationComboBox.setSelectedIndex(0);
			configurationComboBox.setEnabled(true);
		}
		else
		{
			// Back under the legacy group limit, the whole list returns if Contiguous alone was left.
			if(configurationComboBox.getItemCount() == 1)
			{
				configurationComboBox.removeAllItems();
				for (int i = 0; i < configurationStrings.length; i++)
				{
					configurationComboBox.addItem(configurationStrings[i]);
				}
			}
			//check for Cont Raid Grps per controller count
			numContRaidGrps = databaseManager.raidGroupDatabase.getRaidGroupCount(contConfiguration);
			maxNumContRaidGrps = databaseManager.controllerDatabase.getMaxNumberContRaidGrps();
			// When the controller limit on Contiguous groups is reached, Contiguous is removed
			// from the choices, once: only while it is still item 0.
			if(numContRaidGrps >= maxNumContRaidGrps && "Contiguous".equals(configurationComboBox.getItemAt(0)))
			{
				selectedIndex = configurationComboBox.getSelectedIndex();
				// Item 0 is Contiguous. Decrementing the index keeps the same entry
				// selected after the list shifts left; if Contiguous itself was selected,
				// selection falls to the new first item.
				configurationComboBox.removeItemAt(0);
				// For example, with Striped selected at index 1, it is at index 0 once Contiguous
				// is removed.
				if (--selectedIndex < 0)
				{
					selectedIndex = 0;
				}
				configurationComboBox.setSelectedIndex(selectedIndex);
			}
		}
		
		configurationComboBox.addActionListener(configComboBoxListener);

		control = true;
		String configuration = (String)configurationComboBox.getSelectedItem();
		// Contiguous and Mirrored take no chunk size, so the box is disabled for them.
		if (configuration.equals("Contiguous") || configuration.equals("Mirrored"))
		{
			control = false;
		}
		if (chunkSizeComboBox.isEnabled() != control)
		{
			chunkSizeComboBox.setEnabled(control);
		}
		
		if(configuration.equals("Contiguous"))
		{
			// Contiguous groups are limited per device by the controller, so the table is filled
			// against that limit.
			segmentTable.segmentTableCreateUpdate(this.databaseManager.controllerDatabase.getMaxContRaidGrpsPerDev());
		}
		else
		{
			segmentTable.segmentTableUpdate();
		}
	}
	
	private void updateCreateButtonState(boolean newState) 
	{
		// setEnabled is only called when the state changes, since this runs every 500 ms from the
		// poll.
		if (createButton.isEnabled() != newState)
		{
			createButton.setEnabled(newState);
		}
	}
	
	/**
	 * Static so it holds the dialog only through its explicit field; it checks that field's
	 * polling reference to know when to stop.
	 */
	private static class CapacityComboBoxPollingThread extends Thread
	{
		private final CreateLegacyRaidGroupBox dialog;
 
		
		private CapacityComboBoxPollingThread(CreateLegacyRaidGroupBox dialog) 
		{
			this.dialog = dialog;
		}
		
		public void run() 
		{
			// Runs until closeDialog clears the field; every 500 ms it has the Swing thread
			// revalidate the typed capacity and enable or disable Create.
			while(dialog.capacityComboBoxPollingThread != null) 
		    {
				try
				{
					Thread.sleep(500);
					// The check runs on the Swing thread because it reads the editor and changes
					// the button.
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							dialog.updateButtonState();
						}
					});
				}
				catch(Exception exception)
				{}
		    }
		}
	}
	
	
	/**
	 * Fires on user selection: sets the chunk size box for the new configuration, then refreshes
	 * the list and the segment table.
	 */
	private class ConfigComboBoxListener implements ActionListener
	{
		public void actionPerformed(ActionEvent ae)
		{	
			boolean control;
			
			control = true;
			String configuration = (String)configurationComboBox.getSelectedItem();
			if (configuration.equals("Contiguous") || configuration.equals("Mirrored"))
			{
				control = false;
			}
			if (chunkSizeComboBox.isEnabled() != control)
			{
				chunkSizeComboBox.setEnabled(control);
			}
			
			updateConfigComboBoxAndSegmentTable();
		}
	}
	
	
	private class CapacityComboKeyListener implements KeyListener
	{
		public void keyPressed(KeyEvent e)
		{
			return;
		}
		
		public void keyReleased(KeyEvent e)
		{
			return;
		}
		
		/**
		 * Filters typed keys in the capacity editor; a consumed event never reaches the text.
		 */
		public void keyTyped(KeyEvent e)
		{
			char ch;
			ch = e.getKeyChar();
			String input = capacityComboBox.getEditor().getItem().toString().trim();
			
			// A fixed set of control characters and the G, B and M letters (either case) are let
			// through; anything else that is not a digit is consumed.
			if ((ch == 0x08) || (ch == 0x09) || (ch == 0x20) || (ch == 0x25)|| (ch == 0x27) ||
				(ch == 0xE2) || (ch == 0x47) || (ch == 0x42) || (ch == 0x67) || (ch == 0x62) ||
				(ch == 0x4D) || (ch == 0x6D))
			{
				// A second G or g is refused when either case of G is already present; the next
				// test does the same for B.
				if(ch == 0x47 && ((input.indexOf("G") != -1) || (input.indexOf("g") != -1)) ||
				   ch == 0x67 && ((input.indexOf("g") != -1) || (input.indexOf("G") != -1)))
				{
					e.consume();
					return;
				}
				if(ch == 0x42 && ((input.indexOf("B") != -1) || (input.indexOf("b") != -1)) ||
				   ch == 0x62 && ((input.indexOf("b") != -1) || (input.indexOf("B") != -1)))
				{
					e.consume();
					return;
				}
			}
			else if ((ch < 0x30) || (ch > 0x39)) 
			{
		        e.consume();
		        return;
		    }
			// Apart from the 0x08 character, no key is accepted once the trimmed text is longer
			// than five characters.
			if(ch != 0x08)
			{
				if(input.length() > 5)
				{
					e.consume();
					return;
				}
			}
		}
	}

	/**
	 * Registered with the RAID group database in the constructor; it refetches the free numbers
	 * and rebuilds the panel, or disables it when none can be used.
	 */
	private class LegacyRaidGroupUpdateListener implements Runnable
	{
		public void run()
		{
			availableLegacyNumbers = databaseManager.raidGroupDatabase.getAvailableLegacyRaidGroupNumbers();
			if(availableLegacyNumbers.length !=0 && databaseManager.deviceDatabase.legacyBootSupportable() == true)
			{
				// the number box and configurations follow the fetched list, with no number to skip
				initializeParameterPanel(Integer.toString(RaidGroupDatabase.LEGACY_RAID_GROUPS));
			}
			else
			{
				setControlCompoundPanel(false);
			}
		}
	}
}
