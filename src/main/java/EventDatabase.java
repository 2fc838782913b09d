/*
 * Keeps an in-memory table of event records, filled from three sources: events the application
 * raises itself, events that arrive as XML messages, and records parsed back from the event log
 * file at start-up or on reload. Raised and received events go into the table under a running
 * string key, and they are appended to the log file as delimited text when logging is on.
 * Listeners are notified after each change. initialize() rebuilds the table from the log, then
 * requests new events through getNew() one at a time until updateCount of them have arrived. The
 * purge methods rearrange the log and saved-event files, then clear the table through nuke().
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

public class EventDatabase
extends AbstractDatabase
{
	private DatabaseManager	databaseManager;
	private PopUpBox		popUpBox;
	private boolean			popUpBoxActive;

	/**
	 * ASCII unit separator, placed on both sides of every field in a log record; readLogFile()
	 * finds fields by searching for it.
	 */
	final char				unitSeparator	= 0x1f;

	public static int		Event			= 0;
	public static int		EventsReceived	= 0;
	public static int		EventsExpected	= 0;
	public static int		CurrentEvent	= 0;
	/**
	 * Running key for table entries, shared by all three insertion paths; nuke() resets it so the
	 * next entry gets key "0".
	 */
	public static int		EventTableIndex	= 0;

	private static EventDatabase eventDatabase;

	private ListTable eventTable;

	Runnable eventDatabaseChangeHandler;

	EventDatabase( DatabaseManager databaseManager )
	{
		super( databaseManager, "Event" );
		this.databaseManager = databaseManager;
		eventTable = new ListTable();	// nuke() may come before initialize() (no host at start)
	}

	/**
	 * Builds a timestamp from the local clock, stores an "Application" event, logs it and notifies
	 * listeners. Every number is padded to two digits, so month index 2 becomes 3 and then "03",
	 * and a year ending in 05 becomes 5 and then "05".
	 */
	public void UpdateApplicationEvents( String EventLevel, String EventMessage )
	{
		String dateSeparator = "/";

		GregorianCalendar gc = new GregorianCalendar(); 
		Date currentDate = new Date();
		gc.setTime( currentDate );

		String filler = "";
		int temp = gc.get( Calendar.MONTH );
		temp++;
		if (temp < 10)
			filler = "0";
		String month = filler + Integer.toString( temp );

		filler = "";
		temp = gc.get( Calendar.DAY_OF_MONTH );
		if (temp < 10)
			filler = "0";
		String day   = filler + Integer.toString( temp );

		filler = "";
		temp = gc.get( Calendar.YEAR );
		temp = temp%100;
		if (temp < 10)
			filler = "0";
		String year  = filler + Integer.toString( temp );

		String date = month + dateSeparator + day + dateSeparator + year;

		filler = "";
		// Calendar.HOUR runs from 0 to 11, so noon prints as "00" with PM.
		temp = gc.get( Calendar.HOUR );
		if (temp < 10)
			filler = "0";
		String hour   = filler + Integer.toString( temp );

		filler = "";
		temp = gc.get( Calendar.MINUTE );
		if (temp < 10)
			filler = "0";
		String minute = filler + Integer.toString( temp );

		filler = "";
		temp = gc.get( Calendar.SECOND );
		if (temp < 10)
			filler = "0";
		String second = filler + Integer.toString( temp );

		String amPm;

		if (gc.get( Calendar.AM_PM ) == Calendar.AM)
			amPm = "AM";
		else
			amPm = "PM";

		String time = hour + ":" + minute + "." + second + " " + amPm;

		EventDescriptor eventDescriptor = new EventDescriptor();

		eventDescriptor.EventDate    = date;
		eventDescriptor.EventTime    = time;
		eventDescriptor.EventType    = "Application";
		eventDescriptor.EventLevel   = EventLevel;
		eventDescriptor.EventMessage = EventMessage;
		eventTable.put(eventTable.size(), Integer.toString( EventTableIndex++ ), eventDescriptor );

		// One record per line: each field is wrapped in separators, fields are split by tabs, and
		// the record ends with a newline; readLogFile() depends on exactly this layout.
		String eventData =
			unitSeparator +
			eventDescriptor.EventDate          + unitSeparator + '\t' + unitSeparator +
			eventDescriptor.EventTime          + unitSeparator + '\t' + unitSeparator +
			eventDescriptor.EventType          + unitSeparator + '\t' + unitSeparator +
			eventDescriptor.EventLevel         + unitSeparator + '\t' + unitSeparator +
			eventDescriptor.EventMessage       + unitSeparator + '\n';

		appendLogFile( eventData );

		notifyListeners();

	}

	/**
	 * Does nothing when logging is disabled; I/O failures are printed and not passed to the
	 * caller.
	 */
	private void appendLogFile( String eventData )
	{
		System.out.println( "EventDatabase: appendLogFile() entered" );

		if (!databaseManager.storageManagementUtility.logFileGen)
			return; // logging disabled

		File eventLogFile = new File( databaseManager.storageManagementUtility.logFilePath );

		try
		{
			if (!eventLogFile.exists())
			{
				// file doesn't exist

				eventLogFile.createNewFile();
			}

			// Opening the stream in append mode adds each record to the end of the existing log.
			try (FileOutputStream eventLogFileOutputStream = new FileOutputStream( eventLogFile, true ))
			{
				eventLogFileOutputStream.write( eventData.getBytes() );
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns a clone, not the stored object.
	 */
	public		synchronized EventDescriptor getEvent( int i )
	{
		return (EventDescriptor)((EventDescriptor)(eventTable.get(i))).clone();
	}

	// Disabled = 0, Error = 1, Warning = 2, anything else = 3
	protected int getEventLevelValue( String s )
	{
		// s must not be null, because equals is called on it. The value grows by one for each name
		// that fails to match, which gives the ordering that processNewData() compares against.
		int i = 0;

		if (!s.equals( "Disabled" ))
		{
			i++;
			if (!s.equals( "Error" ))
			{
				i++;
				if (!s.equals( "Warning" ))
					i++;
			}
		}

		return i;
	}

	/**
	 * Clones every entry in table order into a new list.
	 */
	public synchronized ArrayList getEventList()
	{
		ArrayList requestedEventList = new ArrayList();
		int size = eventTable.size();

		for (int i = 0; i < size; i++)
		{
			EventDescriptor eventDescriptor = (EventDescriptor)(eventTable.get(i));
			requestedEventList.add(eventDescriptor.clone());
		}

		return requestedEventList;
	}

	/**
	 * The table is replaced before the log is read, so entries from the log always come first and
	 * are never appended twice.
	 */
	public void initialize()
	{
		super.initialize();
		eventTable      = new ListTable();

		popUpBoxActive = false;

		if (databaseManager.storageManagementUtility.logFileGen)
			readLogFile();

		// With updateCount of zero nothing is requested, and initialization ends at once.
		if (updateCount > 0)
			getNew();
		else
			initializationComplete();
	}

	/**
	 * Clears entries only; log files are left as they are.
	 */
	public synchronized void nuke()
	{
		System.out.println( "EventDatabase: nuke() entered" );

		eventTable.clear();

		if (popUpBoxActive)
			popUpBox.closePopUpBox();

		EventTableIndex = 0;

		notifyListeners();
	}

	protected int popUpDamagedFileWarning()
	{
		int answer = JOptionPane.showConfirmDialog( null, 
			  "File holding the saved events appears to be damaged.\n"
			+ "If you choose to continue, the rest of the event log file will be skipped.\n"
			+ "If you choose not to continue, the application will exit back to the system.\n"
			+ "Are you sure you want to continue?",
			"Event File Damage Warning",
			JOptionPane.YES_NO_OPTION );

		return answer;
	}

	protected synchronized void processNewData( Message message )
	{
		XmlData xmlData;
		EventDescriptor eventDescriptor;
		String eventData;
		int eventLevel;

		int appEventLevel =
			getEventLevelValue( databaseManager.storageManagementUtility.popUpLevel );

		// Messages are dropped unless the manager state is 3 or this database is still
		// initializing.
		if ((databaseManager.state != 3) && (!initializing ))
			return;

		try
		{
			xmlData = new XmlData( message.response );

			if (xmlData.getNextElement())
			{
				if (xmlData.element.equals( "Fault" ))
				{
					// A Fault reply closes the current batch just as a last event would, so
					// initialization can still finish.
					new FaultDescriptor( xmlData.elementValue );
					// no event to read: the batch ends here, as after its last event
					if (initializing)
						initializationComplete();
					EventsReceived = 0;
					notifyListeners();
				}
				else if (xmlData.element.equals( "EventInfo" ))
				{
					// Events received here are written to the log before they are stored, so the
					// next readLogFile() brings them back.
					eventDescriptor = new EventDescriptor( xmlData.elementValue );

					eventData =
						unitSeparator +
						eventDescriptor.EventDate          + unitSeparator + '\t' + unitSeparator +
						eventDescriptor.EventTime          + unitSeparator + '\t' + unitSeparator +
						eventDescriptor.EventType          + unitSeparator + '\t' + unitSeparator +
						eventDescriptor.EventLevel         + unitSeparator + '\t' + unitSeparator +
						eventDescriptor.EventMessage       + unitSeparator + '\n';
			
					appendLogFile( eventData );

					eventTable.put( eventTable.size(), Integer.toString( EventTableIndex++ ), eventDescriptor );

					eventLevel = getEventLevelValue( eventDescriptor.EventLevel );

					// A popup appears when the event's level value is at or below the configured
					// one. With popUpLevel "Warning" (2), "Error" (1) and "Warning" (2) events
					// show one, and any other level (3) does not.
					if (eventLevel <= appEventLevel)
					{
						// popUpBoxActive changes only through setPopBoxState() or initialize(), so
						// a new box is created until that flag is set to true.
						if (!popUpBoxActive)
							popUpBox = new PopUpBox( 
								databaseManager,
								this,
								GlobalConstants.popUpLevelStrings[eventLevel] + " Event Notification" );
						else
							popUpBox.toFront();
					}

					EventsReceived++;
					// Events are pulled one request at a time. With updateCount 3, the first and
					// second arrivals each trigger getNew(), and the third resets the counter and
					// notifies listeners.
					if (EventsReceived < updateCount)
						getNew();
					else
					{
						if (initializing)
							initializationComplete();

						EventsReceived = 0;
						notifyListeners();
					}
				}
			}
		}
		catch(Exception exception)
		{
			// The failure is also recorded as an application "Error" event, which logs it and
			// notifies listeners.
			UpdateApplicationEvents( "Error", "EventDatabase Process New Event Exception" );
			ErrorLog.put(
				exception,
				"EventDatabase Process New Event Exception\nMessage " + message.response );
		}
	}

	protected void processUpdateCountsMessage( Message message )
	{
		String  data = message.response;

		try
		{
			XmlData xmlData = new XmlData( data );

			// Element contents are not read; each element only triggers a getNew() call while
			// updateCount is positive.
			while (xmlData.getNextElement())
			{
				if (updateCount > 0)
					getNew();
			}
		}
		catch( Exception exception )
		{
			UpdateApplicationEvents( "Error", "Event Database Process Update Counts Exception " + data );
			ErrorLog.put(
				exception,
				"Event Database Process Update Counts Exception\nController " + data );
		}

	}

	/**
	 * Appends the whole current log to the saved file, empties the log, and clears the table. Only
	 * IOException is caught.
	 */
	public void purgeWithAppendSave( String eventLogFileName, String savedEventsFileName )
	{
		System.out.println( "EventDatabase: purgeWithAppendSave() entered" );

		boolean append = true;

		try
		{
			File eventLogFile   = new File( eventLogFileName ); 
			File savedLogFile   = new File( savedEventsFileName ); 

			int byteCount = 0;
			// The length is taken before createNewFile(), so a missing log yields a zero-length
			// array and nothing is appended.
			int fileSize  = (int)eventLogFile.length();
			char[] logFileArray = new char[fileSize];

			eventLogFile.createNewFile();	// an empty log when none exists yet
			try (FileReader fileReader = new FileReader( eventLogFile );
				FileWriter savedFileWriter = new FileWriter( savedLogFile, append ))
			{
				// byteCount advances by each read's result, so a later read continues where the
				// earlier one stopped.
				while( fileReader.ready() )
					byteCount += 
						fileReader.read( logFileArray, byteCount, fileSize - byteCount );

				// The whole log (the characters read) is appended to the saved file before the log is
				// deleted and recreated empty.
				savedFileWriter.write( logFileArray, 0, byteCount );
			}

			// Deleting and recreating the file leaves an empty log at the same path for later
			// appends.
			eventLogFile.delete();
			eventLogFile.createNewFile();

			nuke();
		}
		catch (IOException e)
		{
			System.out.println( "EventDatabase: purgeWithAppendSave() exception caught" );
		}

	}

	/**
	 * The old saved file is deleted first so that the rename can take its name; the return values
	 * of delete and renameTo are not checked.
	 */
	public void purgeWithDeleteAndSave( String eventLogFileName, String savedEventsFileName )
	{
		System.out.println( "EventDatabase: purgeWithDeleteAndSave() entered" );

		File saveFile = new File( savedEventsFileName );
		File eventFile = new File( eventLogFileName );

		try
		{
			saveFile.delete();
			eventFile.renameTo( saveFile );
			eventFile.createNewFile();
			nuke();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same as purgeWithDeleteAndSave() except that any existing saved file is not removed first.
	 */
	public void purgeWithSave( String eventLogFileName, String savedEventsFileName )
	{
		System.out.println( "EventDatabase: purgeWithSave() entered" );

		File saveFile    = new File( savedEventsFileName );
		File eventFile   = new File( eventLogFileName );

		try
		{
			eventFile.renameTo( saveFile );
			eventFile.createNewFile();
			nuke();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Discards the log contents, leaves an empty file, and clears the table.
	 */
	public void purgeWithoutSave( String eventLogFileName )
	{
		System.out.println( "EventDatabase: purgeWithoutSave() entered" );

		File eventFile   = new File( eventLogFileName );

		try
		{
			eventFile.delete();
			eventFile.createNewFile();
			nuke();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Parses records written by UpdateApplicationEvents() or processNewData() back into the table.
	 * It neither writes to the log nor notifies listeners.
	 */
	private void readLogFile()
	{
		System.out.println( "EventDatabase: readLogFile() entered" );

		EventDescriptor logFileEventDescriptor;
		int previousIndex = 0;
		int currentIndex = 0;

		try
		{
			System.out.println( "readLogFile(): logFileName = '" + databaseManager.storageManagementUtility.logFilePath + "'" );
			File eventLogFile   = new File( databaseManager.storageManagementUtility.logFilePath ); 
			int fileSize        = (int)eventLogFile.length();
			char[] logFileArray = new char[fileSize];

			int byteCount = 0;

			/* Read in EventLog File */
			try (FileReader fileReader = new FileReader( eventLogFile ))
			{
				while( fileReader.ready() )
					byteCount += fileReader.read( logFileArray, byteCount, fileSize - byteCount );
			}
	
			String anEventList = new String( logFileArray, 0, fileSize );

			while(currentIndex <= fileSize) 
			{
				logFileEventDescriptor = new EventDescriptor();

				previousIndex = anEventList.indexOf( unitSeparator, previousIndex );
				currentIndex = anEventList.indexOf( unitSeparator, previousIndex+1 );

				// No further opening separator means the end of the data, which ends the loop
				// normally.
				if (previousIndex < 0)
					break;

				if((previousIndex)<0 || (currentIndex)<0)
				{
					// An opening separator with no closing one counts as damage. OK_OPTION equals
					// YES_OPTION, so "Yes" keeps the events parsed so far and skips the rest,
					// while "No" exits the JVM.
					if (popUpDamagedFileWarning() == JOptionPane.OK_OPTION)
						return;
					else
						System.exit( 0 );
				}

				logFileEventDescriptor.EventDate = 
					anEventList.substring( previousIndex+1, currentIndex );

				// Stepping one past the closing separator skips it, so the next search passes over
				// the tab and reaches the next field's opening separator (index 4 in the example
				// above).
				previousIndex = currentIndex+1;

				/***********Reading in Time*****************/

				previousIndex = anEventList.indexOf( unitSeparator, previousIndex );
				currentIndex = anEventList.indexOf( unitSeparator, previousIndex+1 );

				if((previousIndex)<0 || (currentIndex)<0)
				{
					if (popUpDamagedFileWarning() == JOptionPane.OK_OPTION)
						return;
					else
						System.exit( 0 );
				}

				logFileEventDescriptor.EventTime = 
					anEventList.substring( previousIndex+1, currentIndex );

				previousIndex = currentIndex+1;

				/***********Reading in Type*****************/

				previousIndex = anEventList.indexOf( unitSeparator, previousIndex );
				currentIndex = anEventList.indexOf( unitSeparator, previousIndex+1 );

				if((previousIndex)<0 || (currentIndex)<0)
				{
					if (popUpDamagedFileWarning() == JOptionPane.OK_OPTION)
						return;
					else
						System.exit( 0 );
				}

				logFileEventDescriptor.EventType = 
					anEventList.substring( previousIndex+1, currentIndex );

				previousIndex = currentIndex+1;

				/***********Reading in Level*****************/

				previousIndex = anEventList.indexOf( unitSeparator, previousIndex );
				currentIndex = anEventList.indexOf( unitSeparator, previousIndex+1 );

				if((previousIndex)<0 || (currentIndex)<0)
				{
					if (popUpDamagedFileWarning() == JOptionPane.OK_OPTION)
						return;
					else
						System.exit( 0 );
				}

				logFileEventDescriptor.EventLevel = 
					anEventList.substring( previousIndex+1, currentIndex );

				previousIndex = currentIndex+1;

				/***********Reading in Message*****************/

				previousIndex = anEventList.indexOf( unitSeparator, previousIndex );
				currentIndex = anEventList.indexOf( unitSeparator, previousIndex+1 );

				if((previousIndex)<0 || (currentIndex)<0)
				{
					if (popUpDamagedFileWarning() == JOptionPane.OK_OPTION)
						return;
					else
						System.exit( 0 );
				}

				logFileEventDescriptor.EventMessage = 
					anEventList.substring( previousIndex+1, currentIndex );

				// After the message field, previousIndex points past the record's last separator,
				// so the next pass starts at the following line.
				previousIndex = currentIndex+1;

				/***********Adding Event to eventTable*****************/

				eventTable.put( eventTable.size(), Integer.toString( EventTableIndex++ ), logFileEventDescriptor );
			}

		}
		catch( IOException ioe )
		{ }
	}

	/**
	 * Brings an existing popup to the front and does nothing when none is active.
	 */
	public synchronized void refreshPopUpBox()
	{
		if (popUpBoxActive)
			popUpBox.toFront();
	}

	/**
	 * The table is cleared before the log is reread so that entries are not duplicated; the second
	 * notification reports the reloaded contents.
	 */
	public synchronized void reloadLogFile()
	{
		System.out.println( "EventDatabase: reloadLogFile() entered" );

		nuke();
		readLogFile();
		notifyListeners();
	}

	/**
	 * The popup flag, consulted by processNewData(), nuke() and refreshPopUpBox().
	 */
	public synchronized void setPopBoxState(boolean b)
	{
		popUpBoxActive = b;
	}

}
