/**
 * One reply from the host: the request id it answers, the controller the request went to, and the
 * reply XML.
 */
public class Message
{
    public int id;
    public int controller;
    public String response;

    public Message(int id, int controller, String response)
    {
        this.id = id;
        this.controller = controller;
        this.response = response;
    }
}
