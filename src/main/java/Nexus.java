/**
 * The connection the program works on: the host (local or remote, by address) and the controller on it.
 */
public class Nexus
{
    public boolean local;
    public String ipAddress;
    public int controller;

    public Nexus(boolean local, String ipAddress, int controller)
    {
        this.local = local;
        this.ipAddress = ipAddress;
        this.controller = controller;
    }
}
