import java.awt.Component;

import javax.swing.JPanel;

/**
 * Lists the Legacy Spares and sends ConvertSpare for each one chosen and confirmed; the controller
 * then keeps the segment as a Global Spare. The rest of the dialog is DeleteSpareBox's.
 */
public class ConvertLegacySpareBox extends DeleteSpareBox
{
  public ConvertLegacySpareBox(DatabaseManager databaseManager, String title)
  {
    super(databaseManager, title, "Old", "Convert", "ConvertSpare");
  }

  /**
   * DeleteSpareBox calls this once its table is built; the spares are named "Legacy Spare(s)"
   * over the table and in the confirmation question.
   */
  protected JPanel buildChoicePanel(Component scrollPane)
  {
    choiceName = "Legacy Spare(s)";
    return super.buildChoicePanel(scrollPane);
  }
}
