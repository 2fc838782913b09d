/*
 * Holds one RAID member as five strings filled from XML. Tables use it to sort members, show
 * fields by column index and look the member up in the device and RAID group databases. Every
 * field starts as "Unknown", and parseXml overwrites only the elements it finds. Column index c
 * maps to the field name at slot c*2+1 of fieldNameLookUp, in the same order as fieldNames and
 * maxFieldText. getCapacity chains getRaidGroup and getDevice, which both match this descriptor
 * against database entries.
 */
import java.util.ArrayList;

public class MemberDescriptor extends AbstractDescriptor
{
    public String member;
    public String status;
    public String pathId;
    public String targetId;
    public String startingPlbn;

    /**
     * Pairs of element name and field name. parseElement reads it for XML, and compare and
     * getFieldValue read its odd slots.
     */
    private String[] fieldNameLookUp = {
                                           "Member",               "member",
                                           "Status",               "status",
                                           "PathId",               "pathId",
                                           "TargetId",             "targetId",
                                           "StartingPlbn",         "startingPlbn"
                                       };

    public static final String [] fieldNames   = {"Member", "Status", "PathId", "TargetId", "Starting LBN"};
    /**
     * Sample text for each column, passed with fieldNames to the table model's setColumns.
     */
    public static final String [] maxFieldText = {"XMember", "X0123456789X", "X01234567X", "X01234567X", "X0123456789X"};

    MemberDescriptor(String xmlString)
    {
        // nuke runs before parsing so fields missing from the XML hold "Unknown" rather than null,
        // which same needs for its equals calls.
        nuke();
        parseXml(xmlString);
    }

    MemberDescriptor()
    {
        nuke();
    }

    public Object clone()
    {
        // The copy is built with the no-argument constructor rather than Object.clone. Strings are
        // immutable, so sharing them gives an independent copy.
        MemberDescriptor newDesc = new MemberDescriptor();

        newDesc.member = member;
        newDesc.status = status;
        newDesc.pathId = pathId;
        newDesc.targetId = targetId;
        newDesc.startingPlbn = startingPlbn;

        return (newDesc);
    }

    /**
     * Always returns -1, 0 or 1. Direction 1 reverses the sign of the compareFields result, and
     * any other direction keeps it. A null descriptor or sort slot counts as equal.
     */
    public int compare(MemberDescriptor desc, SortDescriptor sortDescriptor)
    {
        long   k;

        if ((desc == null) || (sortDescriptor == null))
        {
            return(0);
        }

        // sortDescriptor.field is a column index from 0 to 4. For example, field 2 reads slot 5,
        // "pathId".
        k = compareFields(fieldNameLookUp[sortDescriptor.field*2+1], desc);

        if (sortDescriptor.direction == 1)
        {
            if (k >= 1)
            {
                 return(-1);
            }
            else if (k == 0)
            {
                 return(0);
            }
            else
            {
                 return(1);
            }
        }
        else
        {
            if (k >= 1)
            {
                 return(1);
            }
            else if (k == 0)
            {
                 return(0);
            }
            else
            {
                 return(-1);
            }
        }
    }

    public String getCapacity(DatabaseManager databaseManager)
    {
        int  raidGroup;
        int  device;

        raidGroup = getRaidGroup(databaseManager);
        device = getDevice(databaseManager);
        DeviceDescriptor deviceDescriptor = databaseManager.deviceDatabase.getDevice(device);

        // A segment matches when its raidGroup string equals this member's group number and its
        // startingPlbn equals this one. The first match gives the capacity; otherwise "N/A" is
        // returned, which the member table shows as blank.
        for (int i = 0; i < deviceDescriptor.segmentArray.size(); i++)
        {
            SegmentDescriptor segDesc = (SegmentDescriptor)deviceDescriptor.segmentArray.get(i);

            if (segDesc.raidGroup.equals(Integer.toString(raidGroup)))
            {
                if (startingPlbn.equals(segDesc.startingPlbn))
                {
                    return(segDesc.capacity);
                }
            }
        }
        return("N/A");
    }

    public int getDevice(DatabaseManager databaseManager)
    {
        DeviceDescriptor deviceDescriptor;  

        ArrayList deviceList = databaseManager.deviceDatabase.getDeviceList();

        for (int i = 0; i < deviceList.size(); i++)
        {
            deviceDescriptor = (DeviceDescriptor)deviceList.get(i);

            // pathId and targetId must hold decimal integers here: Integer.parseInt throws
            // NumberFormatException on "Unknown" or other text once the device list is non-empty.
            // Returns the first device whose two numbers both match, or -1.
            if ((deviceDescriptor.pathId ==  Integer.parseInt(pathId)) &&
                (deviceDescriptor.targetId ==  Integer.parseInt(targetId)))
            {
                return(deviceDescriptor.device);
            }
        }
        return(-1);
    }

    public String getFieldValue(int fieldIndicator)
    {
        String fieldValue = "";

        // An index past the field count yields an empty string.
        if (fieldIndicator < fieldNameLookUp.length/2)
        {
            fieldValue += getValue(fieldNameLookUp[fieldIndicator*2+1]);
        }

        return(fieldValue);
    }

    public int getRaidGroup(DatabaseManager databaseManager, String status)
    {
        RaidGroupDescriptor raidGroupDescriptor;
        MemberDescriptor    memberDescriptor;

        // Searches only the raid groups the database returns for this status. The result is the
        // first group holding a member equal to this one under same, or -1.
        ArrayList raidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList(status);

        for (int i = 0; i < raidGroupList.size(); i++)
        {
            raidGroupDescriptor = (RaidGroupDescriptor)raidGroupList.get(i);
            for (int j = 0; j < raidGroupDescriptor.memberArray.size(); j++)
            {
                memberDescriptor = (MemberDescriptor)raidGroupDescriptor.memberArray.get(j);

                if (same(memberDescriptor))
                {
                    return(raidGroupDescriptor.raidGroup);
                }
            }
        }
        return(-1);
    }

    public int getRaidGroup(DatabaseManager databaseManager)
    {
        RaidGroupDescriptor raidGroupDescriptor;
        MemberDescriptor    memberDescriptor;

        // Same search as the status overload, but over the list that getRaidGroupList(false)
        // returns.
        ArrayList raidGroupList = databaseManager.raidGroupDatabase.getRaidGroupList(false);

        for (int i = 0; i < raidGroupList.size(); i++)
        {
            raidGroupDescriptor = (RaidGroupDescriptor)raidGroupList.get(i);
            for (int j = 0; j < raidGroupDescriptor.memberArray.size(); j++)
            {
                memberDescriptor = (MemberDescriptor)raidGroupDescriptor.memberArray.get(j);

                if (same(memberDescriptor))
                {
                    return(raidGroupDescriptor.raidGroup);
                }
            }
        }
        return(-1);
    }


    public void nuke()
    {
        // Every field is reset to "Unknown", the state parseXml starts from.
        member =                "Unknown";
        status =                "Unknown";
        pathId =                "Unknown";
        targetId =              "Unknown";
        startingPlbn =          "Unknown";
    }
    
    public void parseXml(String xmlString)
    {
        XmlData   xmlData;

        xmlData = new XmlData(xmlString);

        // Elements are read one at a time until getNextElement reports none left. Each is handed
        // to parseElement with the lookup table.
        while (xmlData.getNextElement())
        {
            parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
        }
    }

    /**
     * Equal only when all five strings match exactly, case included. The argument and its fields
     * must be non-null, and only this object is locked, not the argument.
     */
    public synchronized boolean same(MemberDescriptor descriptor)
    {
        if (!descriptor.member.equals(member))
        {
            return(false);
        }
        else if (!descriptor.status.equals(status))
        {
            return(false);
        }
        else if (!descriptor.pathId.equals(pathId))
        {
            return(false);
        }
        else if (!descriptor.targetId.equals(targetId))
        {
            return(false);
        }
        else if (!descriptor.startingPlbn.equals(startingPlbn))
        {
            return(false);
        }
        return(true);
    }
}
