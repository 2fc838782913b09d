/**
 * One event, from an EventInfo reply, or made by the program itself (EventType "Application").
 * EventLevel is Informational, Warning or Error.
 */
public class EventDescriptor extends AbstractDescriptor
{
    public String EventDate;
    public String EventTime;
    public String EventType;
    public String EventLevel;
    public String EventMessage;

    /**
     * Each element name is the same as the field it fills, letter for letter.
     */
    private String[] fieldNameLookUp = {
                                           "EventDate",            "EventDate",
                                           "EventTime",            "EventTime",
                                           "EventType",            "EventType",
                                           "EventLevel",           "EventLevel",
                                           "EventMessage",         "EventMessage"
                                       };

    EventDescriptor()
    {
        // Empty strings rather than null, so a field that a reply or the program never sets reads
        // as "" wherever it is shown.
        EventDate = EventTime = EventType = EventLevel = EventMessage = "";
    }

    EventDescriptor(String xmlString)
    {
        // The empty defaults are set before parsing, so an element the reply leaves out stays "".
        this();
        XmlData xmlData = new XmlData(xmlString);

        while (xmlData.getNextElement())
        {
            // Elements are handled one at a time, in the order the reply lists them.
            parseElement(fieldNameLookUp, xmlData.element, xmlData.elementValue);
        }
    }
}
