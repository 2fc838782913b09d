import java.util.ArrayList;

/**
 * One device slot, from a DeviceDescriptor element of a DeviceInfo reply, with its segments in
 * LBN order. A slot without a disk has status "Empty" and no segments.
 */
public class DeviceDescriptor extends AbstractDescriptor
{
    public int device;
    public int pathId;
    public int targetId;
    public String status;
    public String capacity;
    public ArrayList segmentArray;

    private String[] fieldNameLookUp = {
                                           "Device",               "device",
                                           "PathId",               "pathId",
                                           "TargetId",             "targetId",
                                           "Status",               "status",
                                           "Capacity",             "capacity"
                                       };

    DeviceDescriptor(String xmlString)
    {
        nuke();
        XmlData xmlData = new XmlData(xmlString);

        while (xmlData.getNextElement())
        {
            if (xmlData.element.equals("SegmentDescriptor"))
            {
                segmentArray.add(new SegmentDescriptor(xmlData.elementValue));
            }
            else
            {
                parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
            }
        }
    }

    /**
     * An empty slot: the placeholder for a slot no reply has described.
     */
    DeviceDescriptor(int device)
    {
        nuke();
        this.device = device;
    }

    /**
     * The copy gets its own segment list of copied segments.
     */
    public Object clone()
    {
        DeviceDescriptor newDesc = (DeviceDescriptor)super.clone();

        newDesc.segmentArray = new ArrayList();
        for (int i = 0; i < segmentArray.size(); i++)
        {
            newDesc.segmentArray.add(((SegmentDescriptor)segmentArray.get(i)).clone());
        }
        return(newDesc);
    }

    public void nuke()
    {
        device =                -1;
        pathId =                -1;
        targetId =              -1;
        status =                "Empty";
        capacity =              "0 MB";
        segmentArray =          new ArrayList();
    }
}
