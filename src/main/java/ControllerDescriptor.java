/**
 * One controller's figures, from a ControllerInfo reply. controller is its index on the host.
 */
public class ControllerDescriptor extends AbstractDescriptor
{
    public int controller;
    public String chipType;
    public int pathIdCount;
    public int targetIdCount;
    public int maxRaidGroups;
    public int maxContRaidGrpsPerDev;
    public int maxMultiMemRaidGrps;

    /**
     * Read as pairs: each element name of the reply is followed by the field it fills. The whole
     * table is passed to parseElement for every element. controller has no entry, so it comes only
     * from the constructor argument.
     */
    private String[] fieldNameLookUp = {
                                           "ChipType",             "chipType",
                                           "PathIdCount",          "pathIdCount",
                                           "TargetIdCount",        "targetIdCount",
                                           "MaxRaidGroups",        "maxRaidGroups",
                                           "MaxContRaidGrpsPerDev", "maxContRaidGrpsPerDev",
                                           "MaxMultiMemRaidGrps",  "maxMultiMemRaidGrps"
                                       };

    /**
     * A placeholder until the controller has answered: chip type "Unknown", every limit 0.
     */
    ControllerDescriptor(int controller)
    {
        this.controller = controller;
        // The int limits are left at Java's default 0, and chipType stays "Unknown" when a reply
        // has no ChipType element.
        chipType = "Unknown";
    }

    ControllerDescriptor(int controller, String xmlString)
    {
        // The placeholder values are set first, so any element the reply leaves out keeps its
        // default.
        this(controller);
        XmlData xmlData = new XmlData(xmlString);

        while (xmlData.getNextElement())
        {
            // Elements are handled in the order the reply lists them.
            parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
        }
    }
}
