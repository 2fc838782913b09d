import java.util.ArrayList;

/**
 * One RAID group, from a RaidGroupDescriptor element of a RaidGroupInfo reply, with a
 * MemberDescriptor for each member present. MetadataFormat "Old" is the legacy format.
 */
public class RaidGroupDescriptor extends AbstractDescriptor
{
    public int raidGroup;
    public String label;
    public String configuration;
    public String status;
    public String metadataFormat;
    public String capacity;
    public ArrayList memberArray;

    private String[] fieldNameLookUp = {
                                           "RaidGroup",            "raidGroup",
                                           "Label",                "label",
                                           "Configuration",        "configuration",
                                           "Status",               "status",
                                           "MetadataFormat",       "metadataFormat",
                                           "Capacity",             "capacity"
                                       };

    RaidGroupDescriptor(String xmlString)
    {
        nuke();
        XmlData xmlData = new XmlData(xmlString);

        while (xmlData.getNextElement())
        {
            if (xmlData.element.equals("RaidMemberInfo"))
            {
                memberArray.add(new MemberDescriptor(xmlData.elementValue));
            }
            else
            {
                parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
            }
        }
    }

    /**
     * A placeholder for a group number no reply has described yet.
     */
    RaidGroupDescriptor(int raidGroup)
    {
        nuke();
        this.raidGroup = raidGroup;
    }

    /**
     * The copy gets its own member list of copied members.
     */
    public Object clone()
    {
        RaidGroupDescriptor newDesc = (RaidGroupDescriptor)super.clone();

        newDesc.memberArray = new ArrayList();
        for (int i = 0; i < memberArray.size(); i++)
        {
            newDesc.memberArray.add(((MemberDescriptor)memberArray.get(i)).clone());
        }
        return(newDesc);
    }

    /**
     * The text the device panel draws for the group: the label and number, or "Legacy RG n"
     * for the Old format.
     */
    public String getTitle()
    {
        if (metadataFormat.equals("Old"))
        {
            return("Legacy RG " + raidGroup);
        }
        return(label + " (RG" + raidGroup + ")");
    }

    /**
     * True for the configurations that survive the loss of a member.
     */
    public boolean isRedundant()
    {
        return(configuration.equals("Mirrored") || configuration.equals("Mirrored Striped")
               || configuration.equals("Parity RAID"));
    }

    public void nuke()
    {
        raidGroup =             -1;
        label =                 "";
        configuration =         "Unknown";
        status =                "Unknown";
        metadataFormat =        "New";
        capacity =              "Unknown";
        memberArray =           new ArrayList();
    }
}
