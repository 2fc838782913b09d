import java.util.ArrayList;

/**
 * Lists the members of the Online RAID groups of the "New" format and sends one DeleteMember
 * request for each selected row once the user confirms. The controller takes members only from
 * redundant groups, which it leaves Reduced.
 */
public class DeleteMemberBox extends DeleteSpareBox
{
  private MemberTable memberTable;
  private String[] raidGroupStatuses = {"Online"};

  public DeleteMemberBox(DatabaseManager databaseManager, String title)
  {
    beginDialogInit(databaseManager, title, true);
    // A non-null field list fixes the columns and the sort, so the preferences are neither read
    // nor written.
    memberTable = new MemberTable(databaseManager, preferences, "Member,Status,PathId,TargetId,Starting LBN", raidGroupStatuses, 6);

    // MemberTable lists the members of every Online group, so those of Old groups are dropped.
    for (int i = memberTable.memberList.size() - 1; i >= 0; i--)
    {
      MemberDescriptor member = (MemberDescriptor)memberTable.memberList.get(i);

      if (!databaseManager.raidGroupDatabase.get(member.getRaidGroup(databaseManager)).metadataFormat.equals("New"))
      {
        memberTable.memberList.remove(i);
      }
    }
    memberTable.getTableModel().fireTableDataChanged();
    buildDialog("Member(s)", memberTable.getScrollPane());
  }

  protected ArrayList getSelected()
  {
    return memberTable.getSelectedMembers();
  }

  /**
   * The DeleteMember request for a selected member, named by its group, device and starting LBN.
   */
  protected String getRequest(Object selected)
  {
    MemberDescriptor member = (MemberDescriptor)selected;

    return "<si:Request><si:Type>DeleteMember</si:Type><si:MemberParams>" +
           "<si:RaidGroup>" + member.getRaidGroup(databaseManager) + "</si:RaidGroup>" +
           "<si:Device>" + member.getDevice(databaseManager) + "</si:Device>" +
           "<si:StartingPlbn>" + member.startingPlbn + "</si:StartingPlbn>" +
           "</si:MemberParams></si:Request>";
  }

  protected void closeDialog()
  {
    memberTable.dispose();
    dispose();
  }
}
