/*
 * Caches one descriptor per array controller, filled from ControllerInfo replies received over the
 * databaseManager's comm manager. initialize sizes the array from the controller count and asks
 * controller 0. Each reply goes through processNewData, which stores it and, while initializing,
 * asks the next controller, until the last one has answered and initialization is completed.
 * Capacity queries read the descriptor of the controller given by getNexusController. Getters hand
 * out clones, so callers cannot change the cached descriptors.
 */
import java.io.FileOutputStream;

public class ControllerDatabase extends AbstractDatabase {

  private ControllerDescriptor[] controllerArray;

  ControllerDatabase(DatabaseManager databaseManager) {
    super(databaseManager, "Controller");
    // The one-element placeholder gives nuke an array to reset before initialize has sized it.
    controllerArray = new ControllerDescriptor[] {new ControllerDescriptor(0)};  // nuke() may come before initialize() (no host at start)
  }

  public ControllerDescriptor getConnectedController() {
    // The index comes from the databaseManager, so it must be within the array built by
    // initialize.
    return (ControllerDescriptor) controllerArray[databaseManager.getNexusController()].clone();
  }

  public ControllerDescriptor getController(int controller) {
    return (ControllerDescriptor) controllerArray[controller].clone();
  }

  private void getControllerInfo(int controller) {
    String request = "<si:Request><si:Type>ControllerInfo</si:Type></si:Request>";

    databaseManager.commManager.sendMessage(controller, "Get", request, infoMessageHandler);
  }

  public synchronized int getMaxContRaidGrpsPerDev() {
    ControllerDescriptor controller = getConnectedController();
    return controller.maxContRaidGrpsPerDev;
  }

  public synchronized int getMaxMultiMemRaidGrps() {
    ControllerDescriptor controller = getConnectedController();
    return controller.maxMultiMemRaidGrps;
  }

  public synchronized int getMaxNumberContRaidGrps() {
    ControllerDescriptor controller = getConnectedController();
    // The product of path IDs, target IDs and groups per device: 2 paths, 16 targets and 4 groups
    // per device give 128.
    return controller.pathIdCount * controller.targetIdCount * controller.maxContRaidGrpsPerDev;
  }

  public int getMaxNumberPhysDevs() {
    ControllerDescriptor controller = getConnectedController();
    return controller.pathIdCount * controller.targetIdCount;
  }

  public void initialize() {
    super.initialize();

    // Replaces the array sized by the constructor; every slot gets a placeholder until its reply
    // arrives.
    controllerArray = new ControllerDescriptor[databaseManager.getControllerCount()];

    for (int controller = 0; controller < controllerArray.length; controller++)
      controllerArray[controller] = new ControllerDescriptor(controller);

    // Only controller 0 is asked here; processNewData asks each later controller in turn.
    getControllerInfo(0);
  }

  public synchronized void nuke() {
    super.nuke();

    for (int controller = 0; controller < controllerArray.length; controller++)
      controllerArray[controller] = new ControllerDescriptor(controller);

    // Listeners are told once, after every slot has been reset.
    notifyListeners();
  }

  protected synchronized void processNewData(Message message) {
    try {
      XmlData xmlData = new XmlData(message.response);

      // Only the first element of the reply is examined.
      if (xmlData.getNextElement()) {
        if (xmlData.element.equals("Fault"))
          new FaultDescriptor(xmlData.elementValue);
        else if (xmlData.element.equals("ControllerInfo")) {
          ControllerDescriptor controllerDescriptor = new ControllerDescriptor(message.controller,
              xmlData.elementValue);
          // The slot comes from the new descriptor's own controller field, not from the loop
          // index.
          controllerArray[controllerDescriptor.controller] = controllerDescriptor;
          // During initialization the per-controller notifications are held back.
          if (!initializing)
            notifyListeners();
        }
      }
    } catch (Exception exception) {
      // The exception is logged with the raw reply, and the chaining below still runs, so one bad
      // reply does not stop the remaining controllers from being queried.
      ErrorLog.put(exception, "Controller Database Exception\nMessage "+message.response);
    }
    // While initializing, query controllers one after another until the last has answered (a fault
    // or an unreadable reply leaves that controller's placeholder)
    if (initializing)
      if (message.controller < controllerArray.length - 1)
        getControllerInfo(message.controller + 1);
      else
        initializationComplete();
  }

  public void snapshot(FileOutputStream outputStream) {
  }
}
