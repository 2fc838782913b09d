/**
 * One controller task, from a TaskDescriptor element of a TaskInfo reply, e.g. a Rebuild of a
 * RAID group with its progress in percent.
 */
public class TaskDescriptor extends AbstractDescriptor
{
    public String task;
    public String type;
    public String raidGroup;
    public String progress;
    public String status;

    private String[] fieldNameLookUp = {
                                           "Task",                 "task",
                                           "Type",                 "type",
                                           "RaidGroup",            "raidGroup",
                                           "Progress",             "progress",
                                           "Status",               "status"
                                       };

    TaskDescriptor(String xmlString)
    {
        task = type = raidGroup = progress = status = "Unknown";
        XmlData xmlData = new XmlData(xmlString);

        while (xmlData.getNextElement())
        {
            parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
        }
    }
}
