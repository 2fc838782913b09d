/**
 * One host the program can connect to. type is "Local" or "Remote"; alias is "" when the host has none;
 * controllers is -1 until a connection to the host has counted them.
 */
public class HostConnectionDescriptor
{
    public String type;
    public String ipAddress;
    public String alias;
    public int controllers;
    public int controller;

    public HostConnectionDescriptor(String type, String ipAddress, String alias)
    {
        this.type = type;
        this.ipAddress = ipAddress;
        this.alias = alias;
        controllers = -1;
        controller = 0;
    }
}
