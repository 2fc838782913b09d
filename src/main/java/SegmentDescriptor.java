/**
 * One segment of a device, from a SegmentDescriptor element of a DeviceInfo reply. StartingPlbn
 * is in 512-byte blocks, Capacity is display text such as "20 GB", and RaidGroup is -1 unless
 * the segment is a Member or a Dedicated Spare.
 */
public class SegmentDescriptor extends AbstractDescriptor
{
    public String device;
    public String startingPlbn;
    public String capacity;
    public String status;
    public String raidGroup;

    /**
     * Pairs of element name and field name, in the order of fieldNames, so column n reads its
     * field name at 2n+1.
     */
    private String[] fieldNameLookUp = {
                                           "Device",               "device",
                                           "Capacity",             "capacity",
                                           "StartingPlbn",         "startingPlbn",
                                           "Status",               "status",
                                           "RaidGroup",            "raidGroup"
                                       };

    public static final String [] fieldNames   = {"Device", "Capacity", "Starting LBN", "Status", "RAID Group"};
    public static final String [] maxFieldText = {"XDeviceX", "X0123456 MBX", "X0123456789X", "XDedicated SpareX", "XRAID GroupX"};

    SegmentDescriptor(String xmlString)
    {
        nuke();
        XmlData xmlData = new XmlData(xmlString);

        while (xmlData.getNextElement())
        {
            parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
        }
    }

    /**
     * An index past the last column gives "".
     */
    public String getFieldValue(int fieldIndicator)
    {
        String fieldValue = "";

        if (fieldIndicator < fieldNameLookUp.length/2)
        {
            fieldValue += getValue(fieldNameLookUp[fieldIndicator*2+1]);
        }
        return(fieldValue);
    }

    /**
     * The capacity in MB: "20 GB" gives 20480, "512 MB" 512, anything else 0.
     */
    public long getCapacityMB()
    {
        try
        {
            String[] parts = capacity.trim().split(" +");
            long value = Long.parseLong(parts[0]);

            if (parts.length > 1 && parts[1].equalsIgnoreCase("GB"))
            {
                return(value * 1024);
            }
            return(value);
        }
        catch (Exception e)
        {
            return(0);
        }
    }

    /**
     * Every field starts as "Unknown", except raidGroup, which starts as "-1" (no group).
     */
    public void nuke()
    {
        device =                "Unknown";
        startingPlbn =          "Unknown";
        capacity =              "Unknown";
        status =                "Unknown";
        raidGroup =             "-1";
    }
}
