/**
 * The reason of a Fault reply. The argument is the content of the Fault element, e.g.
 * "<Reason>No new event</Reason>".
 */
public class FaultDescriptor extends AbstractDescriptor
{
    public String reason = "Unknown";

    private String[] fieldNameLookUp = {"Reason", "reason"};

    public FaultDescriptor(String faultXml)
    {
        XmlData xmlData = new XmlData(faultXml);

        while (xmlData.getNextElement())
        {
            parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
        }
    }
}
