import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Lists the spares of one metadata format, Global and Dedicated for "New" and Legacy for "Old",
 * and sends one DeleteSpare request for each selected row once the user confirms. The buttons,
 * the confirmation and the replies are DeleteRaidGroupBox's; ConvertLegacySpareBox sends
 * ConvertSpare for the same rows.
 */
public class DeleteSpareBox extends DeleteRaidGroupBox
{
  private static final String[] newSpareStatuses = {"Global Spare", "Dedicated Spare"};
  private static final String[] oldSpareStatuses = {"Legacy Spare"};

  // No initializer: buildChoicePanel sets it while the super constructor runs.
  private SegmentTable spareTable;

  public DeleteSpareBox(DatabaseManager databaseManager, String title, String metadataFormat)
  {
    this(databaseManager, title, metadataFormat, "Delete", "DeleteSpare");
  }

  protected DeleteSpareBox(DatabaseManager databaseManager, String title, String metadataFormat,
                           String action, String requestType)
  {
    super(databaseManager, title, metadataFormat, action, requestType);
  }

  protected JPanel buildChoicePanel()
  {
    choiceName = "Spare(s)";
    spareTable = new SegmentTable(databaseManager, null, "Device,Capacity,Starting LBN",
                                  metadataFormat.equals("Old") ? oldSpareStatuses : newSpareStatuses, 6, metadataFormat);
    return buildChoicePanel(spareTable.getScrollPane());
  }

  protected void closeDialog()
  {
    spareTable.dispose();
    dispose();
  }

  /**
   * A spare is named by its device and starting LBN alone.
   */
  protected ArrayList getSelectedParams()
  {
    ArrayList paramsList = new ArrayList();
    ArrayList spares = spareTable.getSelectedSegments();

    for (int i = 0; i < spares.size(); i++)
    {
      SegmentDescriptor spare = (SegmentDescriptor)spares.get(i);
      paramsList.add("<si:SpareParams><si:Device>" + spare.device + "</si:Device><si:StartingPlbn>"
        + spare.startingPlbn + "</si:StartingPlbn></si:SpareParams>");
    }
    return paramsList;
  }
}
