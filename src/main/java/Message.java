/**
 * One reply from the host: the controller the request went to and the reply XML.
 */
public class Message
{
    public int controller;
    public String response;

    public Message(int controller, String response)
    {
        this.controller = controller;
        this.response = response;
    }
}
