import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Lists the Legacy Spares and sends ConvertSpare for each one chosen and confirmed; the controller
 * then keeps the segment as a Global Spare. The rest of the dialog is DeleteRaidGroupBox's.
 */
public class ConvertLegacySpareBox extends DeleteRaidGroupBox
{
  static final String[] segmentStatuses = {"Legacy Spare"};

  // No initializer: buildChoicePanel sets it while the super constructor runs.
  private SegmentTable spareTable;

  public ConvertLegacySpareBox(DatabaseManager databaseManager, String title)
  {
    super(databaseManager, title, "Old", "Convert", "ConvertSpare");
  }

  protected JPanel buildChoicePanel()
  {
    choiceName = "Legacy Spare(s)";
    spareTable = new SegmentTable(databaseManager, null, "Device,Capacity,Starting LBN", segmentStatuses, 6, metadataFormat);
    return buildChoicePanel(spareTable.getScrollPane());
  }

  protected void closeDialog()
  {
    spareTable.dispose();
    dispose();
  }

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
