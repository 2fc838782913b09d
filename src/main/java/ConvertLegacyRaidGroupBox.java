/**
 * Lists the legacy (Old format) RAID groups and sends ConvertRaidGroup for each one chosen and
 * confirmed; the controller then keeps the group in the New format.
 */
public class ConvertLegacyRaidGroupBox extends DeleteRaidGroupBox
{
  public ConvertLegacyRaidGroupBox(DatabaseManager databaseManager, String title)
  {
    super(databaseManager, title, "Old", "Convert", "ConvertRaidGroup");
  }
}
