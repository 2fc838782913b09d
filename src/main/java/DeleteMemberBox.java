import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Lists the members of the Online RAID groups of the "New" format and sends one DeleteMember
 * request for each selected row once the user confirms. The controller takes members only from
 * redundant groups, which it leaves Reduced. The rest of the dialog is DeleteRaidGroupBox's.
 */
public class DeleteMemberBox extends DeleteRaidGroupBox
{
  private static final String[] raidGroupStatuses = {"Online"};

  // No initializer: buildChoicePanel sets it while the super constructor runs.
  private MemberTable memberTable;

  public DeleteMemberBox(DatabaseManager databaseManager, String title)
  {
    super(databaseManager, title, "New", "Delete", "DeleteMember");
  }

  protected JPanel buildChoicePanel()
  {
    choiceName = "Member(s)";
    // A non-null field list fixes the columns and the sort, so the preferences are neither read
    // nor written.
    memberTable = new MemberTable(databaseManager, preferences, "Member,Status,PathId,TargetId,Starting LBN", raidGroupStatuses, 6);

    // MemberTable lists the members of every Online group, so those of Old groups are dropped.
    for (int i = memberTable.memberList.size() - 1; i >= 0; i--)
    {
      MemberDescriptor member = (MemberDescriptor)memberTable.memberList.get(i);

      if (!databaseManager.raidGroupDatabase.get(member.getRaidGroup(databaseManager)).metadataFormat.equals(metadataFormat))
      {
        memberTable.memberList.remove(i);
      }
    }
    memberTable.getTableModel().fireTableDataChanged();
    return buildChoicePanel(memberTable.getScrollPane());
  }

  protected void closeDialog()
  {
    memberTable.dispose();
    dispose();
  }

  /**
   * A member is named by its group, device and starting LBN.
   */
  protected ArrayList getSelectedParams()
  {
    ArrayList paramsList = new ArrayList();
    ArrayList members = memberTable.getSelectedMembers();

    for (int i = 0; i < members.size(); i++)
    {
      MemberDescriptor member = (MemberDescriptor)members.get(i);
      paramsList.add("<si:MemberParams><si:RaidGroup>" + member.getRaidGroup(databaseManager) + "</si:RaidGroup><si:Device>"
        + member.getDevice(databaseManager) + "</si:Device><si:StartingPlbn>" + member.startingPlbn + "</si:StartingPlbn></si:MemberParams>");
    }
    return paramsList;
  }
}
