/*
 * Draws four device slots as columns, each split into 50-pixel bands, one per segment on that
 * device. Bands are colored by role: a RAID group member is green, or yellow when its group is
 * Reduced; a spare is dark green; any other status is light gray. The panel repaints whenever the
 * device, RAID group or controller database reports an update, and when highlightRaidGroupHandler
 * picks a group, whose member bands are then outlined. Mouse events are received but ignored.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

public class DeviceChannelPanel extends JPanel implements MouseListener, GlobalConstants 
{
  int COLUMN_OFFSET = 48;
  int TITLE_WIDTH = 30;
  int ROW_OFFSET = 36;
  int COLUMN_WIDTH = 50;
  int ROW_HEIGHT = 30;
  /**
   * Set to 102 in the constructor.
   */
  int SLOT_WIDTH;
  /**
   * Set to 500 in the constructor.
   */
  int SLOT_HEIGHT;
  /**
   * -1 matches no group, so nothing is outlined until highlightRaidGroupHandler sets an id.
   */
  int raidGroupInFocus = -1;
  final int SLOT_BORDER_WIDTH = 4;
  StorageManagementUtility storageManagementUtility;
  DatabaseManager databaseManager;
  final int VERTICAL_OFFSET = 30;
  final int HORIZONTAL_OFFSET = 20;
  final String emptyString = "Empty";
  boolean popupEnabled;
  Runnable deviceDatabaseChangeHandler;
  Color textColor = Color.black;
  JTree jTree1 = new JTree();

  public DeviceChannelPanel(StorageManagementUtility storageManagementUtility, DatabaseManager databaseManager)
  {
    this.storageManagementUtility = storageManagementUtility;
    this.databaseManager = databaseManager;

    SLOT_WIDTH = 102;
    SLOT_HEIGHT = 500;
    popupEnabled = true;

    // The device database gets this handler and the ControllerUpdateListener below; both repaint,
    // but finalize removes only this one.
    deviceDatabaseChangeHandler = new DeviceDatabaseChangeHandler();
    databaseManager.deviceDatabase.addUpdateListener(deviceDatabaseChangeHandler);

    Dimension dimension = new Dimension(getPreferredWidth(), getPreferredHeight());
    setPreferredSize(dimension);
    setBackground(Color.white);
    setBorder(BorderFactory.createLoweredBevelBorder());

    addMouseListener(this);
    // repaint on device, raid group and controller changes
    ControllerUpdateListener controllerUpdateListener = new ControllerUpdateListener();
    databaseManager.deviceDatabase.addUpdateListener(controllerUpdateListener);
    databaseManager.raidGroupDatabase.addUpdateListener(controllerUpdateListener);
    databaseManager.controllerDatabase.addUpdateListener(controllerUpdateListener);
  }
  public void finalize()
  {
    databaseManager.deviceDatabase.removeUpdateListener(deviceDatabaseChangeHandler);
  }

  public int getHorizontalScrollUnitIncrement()
  {
    return SLOT_WIDTH;
  }
  // Room for the four slots at their offsets, with a 20 pixel margin below and to the right.
  public int getPreferredHeight()
  {
    // 30 + 500 + 20 = 550 pixels.
    return VERTICAL_OFFSET + SLOT_HEIGHT + HORIZONTAL_OFFSET;
  }
  public int getPreferredWidth()
  {
    // 20 + 4 * (102 + 20) = 508 pixels.
    return HORIZONTAL_OFFSET + 4 * (SLOT_WIDTH + 20);
  }
  public int getVerticalScrollUnitIncrement()
  {
    return SLOT_HEIGHT;
  }
  public void highlightRaidGroupHandler(int id)
  {
    raidGroupInFocus = id;
    // The repaint is queued on the event dispatch thread through the change handler instead of
    // being called directly.
    SwingUtilities.invokeLater(deviceDatabaseChangeHandler);
  }
  public void mouseClicked(MouseEvent e) 
  {
  }
  public void mouseEntered(MouseEvent e) 
  {
  }
  public void mouseExited(MouseEvent e) 
  {
  }
  public void mousePressed(MouseEvent me) 
  {
  }
  public void mouseReleased(MouseEvent e) 
  {
  }
  public void paintComponent(Graphics g) 
  {
    super.paintComponent(g);

    int verticalOffset = VERTICAL_OFFSET;
    int horizontalOffset = HORIZONTAL_OFFSET;
    // With SLOT_HEIGHT 500, ten 50-pixel bands fill a slot.
    int segmentHeight = 50;
    Point drawPoint;
    Font f = new Font("Dialog", Font.PLAIN, 12);
    g.getFontMetrics(f);
    g.setFont(f);

    drawPoint = new Point(horizontalOffset, verticalOffset);

    // Always four devices, so getDevice must return a descriptor for indexes 0 to 3.
    for (int deviceIndex = 0 ; deviceIndex < 4; deviceIndex++)
    {
    // Each band is filled from its top down to the bottom of the slot; the next band paints over
    // the lower part, so the last segment extends to the slot bottom. Example: segment 2 starts at
    // y + 100 with height 500 - 100 = 400.
    int segmentRemainingHeight = SLOT_HEIGHT;
    DeviceDescriptor device = databaseManager.deviceDatabase.getDevice(deviceIndex);


    // An empty slot gets a white backdrop; an occupied one gets light gray, which shows below the
    // last segment only if it has none.
    if (device.status.equals(emptyString))
    {
      g.setColor(Color.white);
    }
    else
    {
      g.setColor(Color.lightGray);
    }
    g.fillRect(drawPoint.x, drawPoint.y, SLOT_WIDTH, SLOT_HEIGHT);
    g.setColor(Color.black);
    g.drawRect(drawPoint.x, drawPoint.y, SLOT_WIDTH, SLOT_HEIGHT);
    // Drawn 5 pixels above the slot; the 30-pixel vertical offset leaves room for it.
    g.drawString("Device " + deviceIndex , drawPoint.x , drawPoint.y - 5);

    RaidGroupDescriptor rgd;
          for (int segmentIndex = 0; segmentIndex < device.segmentArray.size(); segmentIndex++)
          {
            SegmentDescriptor sd = (SegmentDescriptor)device.segmentArray.get(segmentIndex);
            if (sd.status.equals("Member"))
            {
              // raidGroup is held as a string and parsed here; a non-numeric value throws during
              // painting.
              rgd = databaseManager.raidGroupDatabase.get(Integer.parseInt(sd.raidGroup));
              g.setColor(Color.green);
              if (rgd.status.equals("Reduced"))
              {
                g.setColor(Color.yellow);
              }
              g.fillRect(drawPoint.x, drawPoint.y + (segmentHeight * segmentIndex), SLOT_WIDTH, segmentRemainingHeight);
              g.setColor(textColor);
              // Old-format groups show a Legacy RG caption instead of their label.
              if (rgd.metadataFormat.equals("Old"))
              {
                g.drawString("Legacy RG " + sd.raidGroup, drawPoint.x + 6, drawPoint.y + 16 + (segmentHeight * segmentIndex));
              }
              else
              {
                g.drawString(rgd.label + " (RG" + rgd.raidGroup + ")", drawPoint.x + 6, drawPoint.y + 16 + (segmentHeight * segmentIndex));
              }

              g.drawString(rgd.configuration, drawPoint.x + 6, drawPoint.y + 44 + (segmentHeight * segmentIndex));
              // Two nested rectangles mark the focused group; legacy members are outlined down to
              // the slot bottom, others only for their own 50-pixel band.
              if (rgd.raidGroup == raidGroupInFocus)
              {
                if (rgd.metadataFormat.equals("Old"))
                {
                  g.drawRect(drawPoint.x + 1, drawPoint.y + (segmentHeight * segmentIndex) - 1, SLOT_WIDTH - 2, segmentRemainingHeight);
                  g.drawRect(drawPoint.x + 2, drawPoint.y + (segmentHeight * segmentIndex) - 2, SLOT_WIDTH - 4, segmentRemainingHeight);
                }
                else
                {
                  g.drawRect(drawPoint.x + 1, drawPoint.y + (segmentHeight * segmentIndex) - 1, SLOT_WIDTH - 2, segmentHeight);
                  g.drawRect(drawPoint.x + 2, drawPoint.y + (segmentHeight * segmentIndex) - 2, SLOT_WIDTH - 4, segmentHeight);
                }
              }
            }
            else if (sd.status.endsWith("Spare"))
            {
              g.setColor(Color.green.darker());
              // Dedicated spares also name their owning group; other spares show only status and
              // capacity.
              if (sd.status.startsWith("Dedicated"))
              {
                rgd = databaseManager.raidGroupDatabase.get(Integer.parseInt(sd.raidGroup));
                g.fillRect(drawPoint.x, drawPoint.y + (segmentHeight * segmentIndex), SLOT_WIDTH, segmentRemainingHeight);
                g.setColor(textColor);
                if (rgd.metadataFormat.equals("Old"))
                {
                  g.drawString("Legacy RG " + sd.raidGroup, drawPoint.x + 6, drawPoint.y + 16 + (segmentHeight * segmentIndex));
                }
                else
                {
                  g.drawString(rgd.label + " (RG" + rgd.raidGroup + ")", drawPoint.x + 6, drawPoint.y + 16 + (segmentHeight * segmentIndex));
                }

                g.setColor(Color.white);
              }
              else
              {
                g.fillRect(drawPoint.x, drawPoint.y + (segmentHeight * segmentIndex), SLOT_WIDTH, segmentRemainingHeight);
                g.setColor(textColor);
              }
              g.setColor(textColor);
              g.drawString(sd.status, drawPoint.x + 6, drawPoint.y + 44 + (segmentHeight * segmentIndex));
            }
            else
            {
              g.setColor(Color.lightGray);
              g.fillRect(drawPoint.x, drawPoint.y + (segmentHeight * segmentIndex), SLOT_WIDTH, segmentRemainingHeight);
              g.setColor(textColor);
              g.drawString(sd.status, drawPoint.x + 6, drawPoint.y + 44 + (segmentHeight * segmentIndex));
            }
            g.setColor(textColor);
            g.drawRect(drawPoint.x, drawPoint.y + (segmentHeight * segmentIndex), SLOT_WIDTH, segmentRemainingHeight);
            // Capacity sits at y + 30, between the group line at 16 and the status line at 44.
            g.drawString(sd.capacity, drawPoint.x + 6, drawPoint.y + 30 + (segmentHeight * segmentIndex));
            // Band i therefore has height 500 - 50 * i, ending at the slot bottom.
            segmentRemainingHeight -= segmentHeight;
          }
          // Slots are 122 pixels apart: 102 wide plus a 20-pixel gap.
          drawPoint.x +=(SLOT_WIDTH + 20);
    }
  }

  public void setPopupEnabled(boolean enabled)
  {
    popupEnabled = enabled;
  }
  public void setSelected(int row)
  {
  }
  /**
   * Registered on the device, RAID group and controller databases.
   */
  private class ControllerUpdateListener implements Runnable
  {
    public void run()
    {
      repaint();
    }
  }
  private class DeviceDatabaseChangeHandler implements Runnable
  {
    public void run()
    {
      repaint();
    }
  }
}
