import java.io.File;

/**
 * Constants shared by the classes that implement this interface. Every read is qualified, so the
 * interface holds only constants.
 */
public interface GlobalConstants
{
    // the user's home directory, where the event log and purge files go by default
    String userDirectory = System.getProperty("user.home");
    char separatorChar = File.separatorChar;

    /**
     * Indexed by EventDatabase.getEventLevelValue: Disabled 0, Error 1, Warning 2, Informational 3.
     */
    String[] popUpLevelStrings = {"Disabled", "Error", "Warning", "Informational"};
}
