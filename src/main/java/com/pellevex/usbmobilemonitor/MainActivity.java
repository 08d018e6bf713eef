/*
 * Drives a remote-screen session over an Android USB accessory connection and turns local input
 * into command packets. When an accessory attaches, startCommunication opens it, wraps one file
 * descriptor in input and output streams and starts reader, writer and processing threads. Key
 * presses, menu choices, settings results and monitor selection become Packet objects put on the
 * static commandQueue. Static fields (accessory, monitorConfig, frameSize, streams, flags) hold
 * state shared with other classes and threads. onCreate must set instance before a connection
 * starts, and stopCommunication interrupts the threads before closing the streams.
 */
package com.pellevex.usbmobilemonitor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pellevex.usbmobilemonitor.controls.DrawnSurface;
import com.pellevex.usbmobilemonitor.controls.TouchGestureDetector;
import com.pellevex.usbmobilemonitor.protocol.HeartbeatPacket;
import com.pellevex.usbmobilemonitor.protocol.IntPairPacket;
import com.pellevex.usbmobilemonitor.protocol.KeyCodeMapper;
import com.pellevex.usbmobilemonitor.protocol.LicenseInfoPacket;
import com.pellevex.usbmobilemonitor.protocol.Packet;
import com.pellevex.usbmobilemonitor.protocol.PointPacket;
import com.pellevex.usbmobilemonitor.protocol.RegionPacket;
import com.pellevex.usbmobilemonitor.protocol.ShortIntPacket;
import com.pellevex.usbmobilemonitor.protocol.StatusPacket;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class MainActivity extends Activity 
{
	/**
	 * Set from the attach intent in handleUsbAttached and cleared in stopCommunication;
	 * startCommunication does nothing while it is null. Volatile so worker threads see the change
	 * at once.
	 */
	public static volatile UsbAccessory accessory = null;

	/**
	 * The descriptor and both streams share one file descriptor opened in startCommunication;
	 * stopCommunication closes output, then input, then the descriptor.
	 */
	private static ParcelFileDescriptor accessoryDescriptor;
	static FileInputStream accessoryInput;
	static FileOutputStream accessoryOutput;

	/**
	 * Assigned first thing in onCreate; startCommunication and onActivityResult call methods
	 * through it, so it must be non-null before any connection is started.
	 */
	static volatile MainActivity instance = null;
	/**
	 * Stays null until assigned outside this class; applyMonitorOffset, setMonitor,
	 * updateMonitorMenu and onActivityResult each check it for null before use.
	 */
	public static LicenseInfoPacket monitorConfig = null;
    static DrawnSurface surfaceView = null;

	//this will keep the actual screen resolution
	static Point frameSize = new Point (1024, 768);

	/**
	 * jpegQuality and pngFormat always travel together in one IntPairPacket; pngFormat is 0 or 1
	 * and is stored in preferences as a boolean.
	 */
	private static int jpegQuality = 75;
	private static int pngFormat = 0;
	/**
	 * These flags are reloaded from default shared preferences in onCreate with false as the
	 * fallback, so the true initializers of showActionBar and showAdvert hold only until then.
	 */
	public static boolean sendGestureEvents = false;
    public static boolean showActionBar = true;
    public static boolean showAdvert = true;
    
	/**
	 * The queue is created without a capacity bound, so put does not wait for space; it can still
	 * throw when interrupted, which every caller here catches and logs.
	 */
	public static LinkedBlockingQueue<Packet> commandQueue = new LinkedBlockingQueue<Packet> ();
	
	private static Thread readerThread;
	private static Thread processThread;
	private static Thread writerThread;
	/**
	 * Not started in this file; stopCommunication interrupts it when it is set.
	 */
	static Thread controlThread;

	/**
	 * One Runnable of each kind is shared by every session; startCommunication wraps them in fresh
	 * Thread objects on each connect.
	 */
	private static Runnable readRunnable = new InputReaderWorker ();
	private static Runnable processRunnable = new QueuePullWorker ();
	private static Runnable writeRunnable = new OutputThreadWorker ();
	
	/**
	 * Saved by onCreateOptionsMenu; updateMonitorMenu returns early while it is null.
	 */
	private Menu optionsMenu = null;
	
	//this is to handle USB connect/disconnect
	private final BroadcastReceiver usbEventReceiver = new UsbAccessoryReceiver (this);
	private LinearLayout.LayoutParams layoutParams = null;
	private FrameLayout keyboardHolder = null;

	/**
	 * Each entry must be "width x height" without spaces, because findResolutionIndex splits on
	 * "x" and parses both halves as integers.
	 */
	private CharSequence[] resolutionNames = new CharSequence [] {"800x600", "1024x768"};

	/**
	 * Queues a PointPacket only when the size differs; for example at 1024x768 a request for
	 * 800x600 queues (800, 600) and frameSize becomes 800x600, while asking for 1024x768 again
	 * queues nothing. frameSize changes only after put succeeds, so a failed put keeps the old
	 * size.
	 */
	private void changeScreenResolution (int newWidth, int newHeight) 
	{
		try 
		{
			//do I need to set a new resolution?
			if (frameSize.x != newWidth || frameSize.y != newHeight) 
			{
				PointPacket newChannelSize = new PointPacket (newWidth, newHeight);
				commandQueue.put (newChannelSize); //do not block UI thread!
				frameSize = new Point (newWidth, newHeight);
			}
		}
		catch (Exception ex)
		{
			Log.e ("USBMobileMonitor", "changeScreenResolution " + ex.getMessage ());
		}
	}
	
	/**
	 * Takes the accessory from the intent extra before connecting, since startCommunication
	 * returns without action while accessory is null.
	 */
	void handleUsbAttached (final Intent intent) 
	{
		Log.d ("USBMobileMonitor", "USB connected");
		
		accessory = intent.getParcelableExtra (UsbManager.EXTRA_ACCESSORY);
		
		startCommunication ();
	}

	/**
	 * Shifts a point from the selected monitor into full desktop coordinates; selectedMonitor is
	 * 1-based. Example: monitor 2 with left 1920, top 0 turns (100, 50) into
	 * (2020, 50). Points are left unchanged when no valid selection exists.
	 */
	public static void applyMonitorOffset (Point point)
	{
        if (monitorConfig != null && monitorConfig.monitors != null && monitorConfig.selectedMonitor > 0 && monitorConfig.selectedMonitor <= monitorConfig.monitors.length)
        {
    		point.x += monitorConfig.monitors [monitorConfig.selectedMonitor - 1].left;
    		point.y += monitorConfig.monitors [monitorConfig.selectedMonitor - 1].top;
        }
	}

	/**
	 * Both directions use the window token of the content view. Showing returns true after the
	 * forced toggle; hiding returns whatever the input method manager reports, and any exception
	 * gives false.
	 */
	private boolean showHideKeyboard (boolean show)
	{
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);

			if (show)
			{
				imm.toggleSoftInputFromWindow (findViewById(android.R.id.content).getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				return true;
			}

			return imm.hideSoftInputFromWindow (findViewById(android.R.id.content).getWindowToken(), 0);
		}
		catch (Exception ex)
		{
			Log.e ("USBMobileMonitor", "showHideKeyboard " + ex.getMessage ());
		}

		return false;
	}

	/**
	 * Blocks the calling thread; a failed sleep is logged and the interrupt status is set again
	 * instead of being lost.
	 */
	static void sleepMillis (int milliSecs)
	{
		try
		{
			Thread.sleep (milliSecs, 0);
		}
		catch (Exception ex1)
		{
			Log.e ("USBMobileMonitor", "MainActivity::Sleep " + ex1.getMessage ());
			// The interrupt is kept, so the worker loops that pause here still see it and end.
			Thread.currentThread ().interrupt ();
		}
	}

	/**
	 * newMonitor is 1-based. With no configuration it sends a 1024x768 region at the origin.
	 * Otherwise the total width is the right edge of the last monitor and the total height the
	 * tallest monitor. Example: monitors 1920x1080 at 0 and 1280x1024 at 1920, choosing 2, sends
	 * (2, 1920, 0, 1280, 1024, 3200, 1080).
	 */
	private void setMonitor (int newMonitor)
	{		
		try
		{
			int left = 0;
			int top = 0;

			int scaledWidth = 1024;
			int scaledHeight = 768;
			
			int totalWidth = 1024;
			int totalHeight = 768;
				
			if (MainActivity.monitorConfig != null)
			{
				// An index outside the array throws here, which is caught below, so no region is
				// queued and selectedMonitor keeps its value.
				left = monitorConfig.monitors [newMonitor - 1].left;
				top = monitorConfig.monitors [newMonitor - 1].top;
				scaledWidth = monitorConfig.monitors [newMonitor - 1].width ();
				scaledHeight = monitorConfig.monitors [newMonitor - 1].height ();

				totalWidth = monitorConfig.monitors [monitorConfig.monitors.length - 1].right;
				totalHeight = 0;
				for (int counter = 0; counter < monitorConfig.monitors.length; ++counter)
				{
					totalHeight = Math.max (totalHeight, monitorConfig.monitors [counter].height ());
				}

				// The selection is recorded before the packet is queued, so applyMonitorOffset
				// uses the new offsets even if put then fails.
				monitorConfig.selectedMonitor = newMonitor; 
			}

			RegionPacket newRegion = new RegionPacket (newMonitor, left, top, scaledWidth, scaledHeight, 
														totalWidth, totalHeight);
			commandQueue.put (newRegion);
		}
		catch (Exception ex)
		{
			Log.e ("USBMobileMonitor", "setMonitor " + ex.getMessage ());
		}
	}
	
	/**
	 * One-millisecond pause through sleepMillis, so an interrupt during it is kept for the
	 * caller's loop.
	 */
	static void pauseBriefly ()
	{
		sleepMillis (1);
	}
	
	/**
	 * Each step needs the one before: the accessory, the USB service, an opened descriptor and its
	 * file descriptor; a null at any step leaves no connection and no threads. The three threads
	 * start before the monitor-list and quality packets are queued, and those calls go through
	 * instance, so onCreate must already have run.
	 */
	final void startCommunication () 
	{
		if (accessory != null) 
		{
			UsbManager usbManager = (UsbManager) getSystemService (Context.USB_SERVICE);
			if (usbManager != null) 
			{
				accessoryDescriptor = usbManager.openAccessory (accessory);
			
				if (accessoryDescriptor != null) 
				{
					FileDescriptor fileDescriptor = accessoryDescriptor.getFileDescriptor ();
					
					if (fileDescriptor != null) 
					{
						accessoryInput = new FileInputStream (fileDescriptor);
						accessoryOutput = new FileOutputStream (fileDescriptor);

						readerThread = new Thread (readRunnable);
						readerThread.start ();
						
						writerThread = new Thread (writeRunnable);
						writerThread.start ();
						
						processThread = new Thread (processRunnable);
						processThread.start ();

						Log.d ("USBMobileMonitor", "Communication started");

						instance.listMonitors ();
						instance.sendJpegQuality ();
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds the monitor submenu from monitorConfig and disables the entry when no monitors are
	 * known.
	 */
	final void updateMonitorMenu ()
	{
        if (optionsMenu == null) return;
		
		MenuItem optionsMenuItem = optionsMenu.findItem (R.id.miMonitors);
        if (optionsMenuItem == null) return;
	
		SubMenu subMenu = optionsMenuItem.getSubMenu();
		
		subMenu.clear ();
			
		if (monitorConfig != null && monitorConfig.monitors != null && monitorConfig.monitors.length > 0)
		{
			optionsMenuItem.setEnabled (true);
		
			// At most four entries, because only ids monitor1 to monitor4 are handled in
			// onOptionsItemSelected, which maps an id back by subtracting monitor1.
			for (int counter = 0; counter < Math.min (monitorConfig.monitors.length, 4); ++counter)
			{
				// The label shows right minus left by bottom minus top; a monitor spanning 1920 to
				// 3200 and 0 to 1024 reads "Monitor 2 (1280 x 1024)".
				MenuItem menuItem = subMenu.add (R.id.miMonitors, R.id.monitor1 + counter, 0, 
												"Monitor " + (counter + 1) + 
												" (" + (monitorConfig.monitors [counter].right - monitorConfig.monitors [counter].left) + 
												" x " + (monitorConfig.monitors [counter].bottom - monitorConfig.monitors [counter].top) + ")");
        		if (monitorConfig.selectedMonitor == counter + 1) 
					menuItem.setChecked (true);
			}
	        
	        // Exclusive checkable group, so checking one monitor unchecks the others.
	        subMenu.setGroupCheckable (R.id.miMonitors, true, true);
		}
		else
			optionsMenuItem.setEnabled (false);
	}

	/**
	 * Needs surfaceView to be set already, so onCreate calls it only after finding the surface.
	 * The display metrics give the gesture listener the screen density.
	 */
	private void setupTouchListener ()
	{
		//retrieve the DPI of the screen for this device
		DisplayMetrics metrics = new DisplayMetrics ();
		getWindowManager().getDefaultDisplay().getMetrics (metrics); 

		//determine which motion was in progress
		TouchGestureListener gestureListener = new TouchGestureListener (this, metrics);
		TouchGestureDetector gestureDetector = new TouchGestureDetector (this, gestureListener);

		ScaleListener scaleListener = new ScaleListener (this);
		ScaleGestureDetector scaleDetector = new ScaleGestureDetector (this, scaleListener);
		
	    surfaceView.setOnTouchListener (new TouchListener (this, scaleDetector, gestureDetector));
	}
	
	/**
	 * Each step sits in its own try block, so a failure in one still lets the later threads be
	 * interrupted and the streams closed. Threads are interrupted before the streams close, and
	 * output is flushed before closing.
	 */
	final void stopCommunication () 
	{
		//hide keyboard if it's visible!
		try
		{
			showHideKeyboard (false);
			accessory = null;
		} catch (Exception ex) { }

		try
		{
			if (controlThread != null)
			{
				controlThread.interrupt ();
				controlThread = null;
			}
		} catch (Exception ex) { }
		
		try
		{
			if (readerThread != null)
			{
				readerThread.interrupt ();
				readerThread = null;
			}
		} catch (Exception ex) { }

		try
		{
			if (writerThread != null)
			{
				writerThread.interrupt ();
				writerThread = null;
			}
		} catch (Exception ex) { }

		try
		{
			if (processThread != null)
			{
				processThread.interrupt ();
				processThread = null;
			}
		} catch (Exception ex) { }

		try
		{
			if (accessoryOutput != null)
			{
				accessoryOutput.flush ();
				accessoryOutput.close ();
			}
		} catch (Exception ex) { }
		
		try
		{
			if (accessoryInput != null)
			{
				accessoryInput.close ();
			}
		} catch (Exception ex) { }
		
		try
		{
			if (accessoryDescriptor != null) 
			{
				accessoryDescriptor.close ();
			}
		} catch (Exception ex) { }
	}

	/**
	 * Returns the index of the entry equal to frameSize, or resolutionNames.length when none
	 * matches; 1024x768 gives 1, while 1280x720 gives 2.
	 */
	private int findResolutionIndex ()
	{
		//set the current values...
		int counter = 0;
		for (CharSequence resolution: resolutionNames)
		{
			String [] parts = resolution.toString ().split ("x");
			int width = Integer.parseInt (parts [0]);
			int height = Integer.parseInt (parts [1]);
			if (width == frameSize.x && height == frameSize.y)
				break;

			++counter;
		}

		return counter;
	}

	/**
	 * Like listMonitors and sendJpegQuality, it only queues a packet; failures are logged and the
	 * call returns normally.
	 */
	final void checkLicense ()
	{
		try
		{
			StatusPacket statusPacket = new StatusPacket ();
			MainActivity.commandQueue.put (statusPacket);
		} catch (Exception ex) { Log.e ("USBMobileMonitor", "checkLicense " + ex.getMessage ()); } 
	}
	
	final void listMonitors ()
	{
		try
		{
			HeartbeatPacket monitorPacket =  new HeartbeatPacket ();
			MainActivity.commandQueue.put (monitorPacket);
		} catch (Exception ex) { Log.e ("USBMobileMonitor", "listMonitors " + ex.getMessage ()); } 
	}
	
	private void sendJpegQuality ()
	{
		try
		{
			IntPairPacket jPegQualityPacket = new IntPairPacket (jpegQuality, pngFormat);
			MainActivity.commandQueue.put (jPegQualityPacket);
		} catch (Exception ex) { Log.e ("USBMobileMonitor", "setJPegQuality " + ex.getMessage ()); } 
	}

	/**
	 * Returns the orientation the device is in now, so onCreate can lock it. Rotation alone is not
	 * enough because natural orientation differs: a phone at ROTATION_90 with width above height
	 * gives LANDSCAPE and at 270 REVERSE_LANDSCAPE, while a device whose screen is taller than
	 * wide at ROTATION_90 gives REVERSE_PORTRAIT.
	 */
	public int computeOrientation (int configurationOrientation)
	{
	    //lock the orientation the device currently has, taking its natural orientation into account
	    Display windowDisplay = getWindowManager().getDefaultDisplay();
	    int deviceRotation = windowDisplay.getRotation();
	    Point sizePoint = new Point ();
	    
	    try
	    {
	    	// Platforms without getSize throw NoSuchMethodError, so the older width and height
	    	// getters fill the point instead.
	    	windowDisplay.getSize (sizePoint);
	    }
	    catch (NoSuchMethodError ex)
	    {
	    	sizePoint.x = windowDisplay.getWidth ();
	    	sizePoint.y = windowDisplay.getHeight ();
	    }
	    
	    int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    
	    if (deviceRotation != Surface.ROTATION_0 && deviceRotation != Surface.ROTATION_180)
	    {
	    	if (sizePoint.x > sizePoint.y)
	    	{
	    		if (deviceRotation != Surface.ROTATION_90)
	    			orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	    	}
	    	else
	    	{
	    		orientation = (deviceRotation == Surface.ROTATION_90) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT 
	    															  : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    	}
	    }
	    else if (sizePoint.x > sizePoint.y)
	    {
	    	if (deviceRotation != Surface.ROTATION_0)
	    		orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	    }
	    else
	    {
	    	orientation = (deviceRotation == Surface.ROTATION_0) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT 
	    														 : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	    }
	    
	    return orientation;
	}

	/**
	 * Key events go to the remote side as packets rather than to the default handling. A
	 * multi-character event is sent character by character. For other events Menu opens the
	 * options menu, Back returns false without queuing, and every other key is mapped and queued
	 * with its press or release state.
	 */
	@Override
	public boolean dispatchKeyEvent (KeyEvent keyEvent)
	{
		boolean result = false;
		
		try
		{
			// ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a whole string in getCharacters; the
			// same action with any other key code queues nothing and returns false.
			if (keyEvent.getAction () == KeyEvent.ACTION_MULTIPLE)
			{
				if (keyEvent.getKeyCode () == KeyEvent.KEYCODE_UNKNOWN)
				{
					// Every character becomes a press and a release, wrapped in a shift press and
					// release when the mapper asks for shift; "A" with shift gives four packets:
					// shift down, A down, A up, shift up.
					for (int counter = 0; counter < keyEvent.getCharacters ().length (); ++counter)
					{
						//we need to do the translation!
						KeyCodeMapper android2JavaMapping = new KeyCodeMapper (keyEvent.getCharacters ().charAt (counter));
						
						//do we need to send a shift key?
						if (android2JavaMapping.isShift ())
						{
							ShortIntPacket packet = new ShortIntPacket ();
							// In every key packet, keyUp 0 is a press and 1 is a release;
							// keyCode 16 is the shift code sent around shifted characters.
							packet.reserved = 0;
							packet.keyCode = 16;
							packet.keyUp = 0;
							commandQueue.put (packet);
						}
						
						//down packet!
						ShortIntPacket packet = new ShortIntPacket ();
						packet.reserved = 0;
						packet.keyCode = (short) android2JavaMapping.getKeyCode();
						packet.keyUp = 0;
						commandQueue.put (packet);

						//up packet
						packet = new ShortIntPacket ();
						packet.reserved = 0;
						packet.keyCode = (short) android2JavaMapping.getKeyCode ();
						packet.keyUp = 1;
						commandQueue.put (packet);
						
						//do we need to release a shift key?
						if (android2JavaMapping.isShift ())
						{
							ShortIntPacket packet2 = new ShortIntPacket ();
							packet2.reserved = 0;
							packet2.keyCode = 16;
							packet2.keyUp = 1;
							commandQueue.put (packet2);
						}
						
					}
					
					//you never know for sure how many characters came in this event packet, but we assume it could be more than one and larger than 0
					result = true;
				}
			}
			else
			{
				//translate the code and send it
				int keyCode = keyEvent.getKeyCode();
				boolean keyDown = (keyEvent.getAction () == KeyEvent.ACTION_DOWN);

				switch (keyCode)
				{
					case KeyEvent.KEYCODE_MENU: //menu
		                openOptionsMenu ();
		                result = true;
						break;
						
					case KeyEvent.KEYCODE_BACK:
						break;
						
					default:
					{
						//we need to do the translation!
						KeyCodeMapper android2JavaMapping = new KeyCodeMapper (keyCode, keyEvent.getUnicodeChar(), keyEvent.isShiftPressed(), keyDown);

						ShortIntPacket packet = new ShortIntPacket ();
						packet.reserved = 0;
						packet.keyCode = (short) android2JavaMapping.getKeyCode ();
						packet.keyUp = keyDown ? 0 : 1;
						
						// A mapped code of zero or below is dropped, yet result is still set to
						// true, so the event is reported as consumed.
						if (packet.keyCode > 0)
						{
							if (android2JavaMapping.isShift ())
							{
								//shift goes down before the key and comes up after it
								ShortIntPacket packet2 = new ShortIntPacket ();
								packet2.reserved = 0;
								packet2.keyCode = 16;
								packet2.keyUp = keyDown ? 0 : 1;
								
								// Shift is pressed before the key and released after it, so the
								// key is never seen without its modifier.
								if (keyDown)
								{
									commandQueue.put (packet2);
									commandQueue.put (packet);
								}
								else 
								{
									commandQueue.put (packet);
									commandQueue.put (packet2);
								}
							}
							else commandQueue.put (packet);
						}

						result = true;
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.e ("USBMobileMonitor", "processKeyboardEvent " + ex.getMessage ());
		} 

		return result;
	}
	
	/**
	 * Request code 1 is the settings screen opened from the quality menu item; request code 23
	 * loads a picture into the surface. Whatever the request or result, an unlicensed session with
	 * ads enabled then clears demoMode and asks again for the monitor list and license status.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult (requestCode, resultCode, data);

		if (requestCode == 1) 
		{
			if (resultCode == RESULT_OK)
			{
				// A missing extra becomes the string "-100", which parses to the -100 sentinel and
				// skips the resize; an extra of 800 becomes 800.
				int width = Integer.valueOf (data.getExtras().get ("width") != null ? data.getExtras().get ("width").toString () : "-100");
				int height = Integer.valueOf (data.getExtras().get ("height") != null ? data.getExtras().get ("height").toString () : "-100");

				if (width != -100 && height != -100)
					changeScreenResolution (width, height);

				pngFormat = data.getExtras().getInt ("pngFormat");
				
				jpegQuality = data.getExtras().getInt ("gJpegQuality");
				// Quality and format are sent again after every accepted settings result, even
				// when they did not change.
				instance.sendJpegQuality ();
				
				sendGestureEvents = data.getExtras().getBoolean ("sendGestureEvents");

			    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (this);
			    SharedPreferences.Editor editor = prefs.edit ();

			    editor.putBoolean ("sendGestureEvents", sendGestureEvents);
			    editor.putBoolean ("pngFormat", (pngFormat == 1));
			    
			    // apply writes the preferences in the background, so the values reach onCreate of
			    // a later launch.
			    editor.apply ();
			}
		}
		else if (requestCode == 23)
		{
			 // The selected picture's file path is read from the first row of the media DATA
			 // column and decoded into a bitmap for the surface.
			 Uri selectedImage = data.getData ();

	         String [] filePath = { MediaStore.Images.Media.DATA };

	         Cursor c = getContentResolver().query (selectedImage, filePath, null, null, null);
	         c.moveToFirst ();

	         int columnIndex = c.getColumnIndex (filePath [0]);
	         String picturePath = c.getString (columnIndex);

	         surfaceView.setBitmap (BitmapFactory.decodeFile (picturePath));
		}
		
        if (MainActivity.showAdvert && MainActivity.monitorConfig != null && ! MainActivity.monitorConfig.licensed)
        {
        	//for now, make sure the demo mode boolean makes sense
        	monitorConfig.demoMode = false;
            listMonitors ();
            checkLicense ();
        }
	}
	
	/**
	 * Shows the soft keyboard when the configuration reports keyboardHidden as NO and hides it
	 * when YES; other values leave it alone.
	 */
	@Override
	public void onConfigurationChanged (Configuration newConfig) 
	{
		super.onConfigurationChanged (newConfig);

		try
		{
			if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) 
			{
			    showHideKeyboard (true);
			} 
			else if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) 
			{
			    showHideKeyboard (false);
			}
		}
		catch (Exception ex)
		{
			Log.e ("USBMobileMonitor", "onConfigurationChanged " + ex.getMessage ());
		}
	}
	
	/**
	 * instance is set first because later steps and USB callbacks use it. The window feature must
	 * be requested before setContentView, and the receiver is registered before the launch intent
	 * is handled. Everything sits in one catch of Throwable, so a failure part way leaves the
	 * remaining steps undone and only logs.
	 */
	@Override 
	protected void onCreate(Bundle savedInstanceState) 
	{ 
        super.onCreate(savedInstanceState);

		try 
		{
	        instance = this;
	        
	        //set the default crash handler
	        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this)); 
	        
		    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (this);
		    // With readAgain false, defaults from the preference file are only written for keys
		    // never set before, so saved choices are kept.
		    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		    try
		    {
		    	sendGestureEvents = prefs.getBoolean ("sendGestureEvents", false);
		    }
		    catch (Exception ex1)
		    {
		    	Log.d ("USBMobileMonitor", "sendGestureEvents missing!");
		    }

		    try
		    {
			    pngFormat = (prefs.getBoolean ("pngFormat", false) ? 1 : 0);
		    }
		    catch (Exception ex2)
		    {
		    	Log.d ("USBMobileMonitor", "pngFormat missing!");
		    }
	    	
		    try
		    {
			    showActionBar = prefs.getBoolean ("showActionBar", false);
		    }
		    catch (Exception ex2)
		    {
		    	Log.d ("USBMobileMonitor", "showActionBar missing!");
		    }

		    try
		    {
			    showAdvert = prefs.getBoolean ("showAdvert", false);
		    }
		    catch (Exception ex2)
		    {
		    	Log.d ("USBMobileMonitor", "showAdvert missing!");
		    }
		    
	        //avoid the app name on the action bar...
			setTitle ("");
			
	        //Set required screen orientation
        	setRequestedOrientation (computeOrientation (getResources().getConfiguration().orientation));
        	
        	//request the ActionBar feature
        	requestWindowFeature (Window.FEATURE_ACTION_BAR);
			
        	//hide the notification bar & full screen as soon as it is created
			getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
                      				  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	try 
        	{
        		View decorView = findViewById(android.R.id.content).getRootView();
        		decorView.setSystemUiVisibility (View.SYSTEM_UI_FLAG_VISIBLE);
        	}
        	catch (NoSuchMethodError e) 
        	{
        		//do nothing...
        	}

			//register onStateChange callback to deal with changes to accessory low level hardware
			IntentFilter filter = new IntentFilter ();
			filter.addAction (UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
			filter.addAction (UsbManager.ACTION_USB_ACCESSORY_DETACHED);
			filter.addAction ("com.pellevex.usbmobilemonitor.USBPERMISSION");
			// The custom permission action is registered here so the broadcast requested at the
			// end of onCreate reaches the same receiver.
			registerReceiver (usbEventReceiver, filter);
			
	        //if the application is waked up through the Android intent of an USB accessory being attached, get the accessory
			if (getIntent ().getAction ().equals (UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) 
	        {
	        	handleUsbAttached (getIntent ());
	        }
			else if (getIntent ().getAction ().equals (UsbManager.ACTION_USB_ACCESSORY_DETACHED)) 
	        {
				Log.d ("USBMobileMonitor", "USB disconnected");
	        }

			setContentView (R.layout.activity_main);

			//hide the ActionBar unless it is wanted and there is no menu key
			try
			{
	    		// The action bar is hidden when the user has not asked for it, or when a hardware
	    		// menu key exists, since that key opens the options menu through dispatchKeyEvent.
	    		if (getActionBar () != null)
	    		{
		    		if (!showActionBar || ViewConfiguration.get (getBaseContext ()).hasPermanentMenuKey())
		    		{
		    			getActionBar ().hide ();
		    		}
			    }
			}
			catch (NoSuchMethodError e) 
			{
				//do nothing
			}
	        
			// setZOrderOnTop places the surface above the window so the drawn screen is not
			// covered by other views.
			surfaceView = (DrawnSurface) findViewById (R.id.surface_frame);
			surfaceView.setZOrderOnTop (true);
			
            surfaceView.setConnectionStatus (getString (R.string.waiting_for_connection));
			
			keyboardHolder = (FrameLayout) findViewById (R.id.keyboard_holder);

		    SurfaceHolder holder = surfaceView.getHolder ();
		    holder.addCallback (new SurfaceCallback (this));
		    
		    //now, setup touch listener beast
		    setupTouchListener ();

            //when launched from the launcher, ask for permission on an accessory that is already attached
	        if (getIntent().getAction ().equals (Intent.ACTION_MAIN))
	        {
	            // When started from the launcher, no attach intent arrives, so the accessory list
	            // is searched and permission is requested for the first accessory from the
	            // expected manufacturer; the reply comes back as the broadcast registered above.
	            UsbManager manager = (UsbManager) this.getSystemService (Context.USB_SERVICE);
	            UsbAccessory [] accessoryList = manager.getAccessoryList ();

	            if (accessoryList != null)
	            {
	                for (UsbAccessory accessory1: accessoryList)
                    {
                        if (accessory1.getManufacturer ().equals ("Pellevex Technologies"))
                        {
                            manager.requestPermission (accessory1, PendingIntent.getBroadcast (this, 0, new Intent ("com.pellevex.usbmobilemonitor.USBPERMISSION"), 0));

                            break;
                        }
                    }
                }
            }
		}
		catch (Throwable ex)
		{
			Log.e ("USBMobileMonitor", "onCreate " + ex.getMessage ());
		}
	}
	 
	/**
	 * When connected it queues a monitor-list request and sleeps 100 ms before inflating the menu.
	 * The menu is saved for updateMonitorMenu.
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;
		
		try
		{
			//Send the listing command
			if (accessory != null)
			{
				listMonitors ();
				sleepMillis (100);
			}
			
			getMenuInflater().inflate (R.menu.main_activity_actions, menu);
			
			optionsMenu = menu;
			result = super.onCreateOptionsMenu (menu);
		}
		catch (Exception ex)
		{
			Log.e ("USBMobileMonitor", "onCreateOptionsMenu " + ex.getMessage ());
		}
		
		return result;
	}

	/**
	 * After stopping the connection and unregistering the receiver, the process is ended, so none
	 * of the static state carries over to the next start.
	 */
	@Override
	protected void onDestroy ()
	{
		try
		{
			stopCommunication ();

		    //unregister onStateChange callback to deal with changes to accessory low level hardware
			unregisterReceiver (usbEventReceiver);
			
			super.onDestroy ();
			android.os.Process.killProcess (android.os.Process.myPid ());
			System.exit (1);
		}
		catch (Exception ex)
		{
			Log.e ("USBMobileMonitor", "onDestroy " + ex.getMessage ());
		}
	}
	
	/**
	 * Returns true for handled items, the base class result for others, and false when an
	 * exception is caught.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean result = true;

		try
		{
			switch (item.getItemId ())
			{
				case R.id.miQuality:
				{
					int oldFrameWidth = frameSize.x;
					int oldFrameHeight = frameSize.y;
			
					// Current values travel as extras, and request code 1 matches the branch in
					// onActivityResult that reads them back.
					Intent intent = new Intent (this, SettingActivity.class);
					intent.putExtra ("mResolutions", resolutionNames);
					intent.putExtra ("currentResolutionIndex", findResolutionIndex ());
	
					intent.putExtra ("gJpegQuality", jpegQuality);
					intent.putExtra ("pngFormat", pngFormat);
					intent.putExtra ("oldFrameWidth", oldFrameWidth);
					intent.putExtra ("oldFrameHeight", oldFrameHeight);
					intent.putExtra ("sendGestureEvents", sendGestureEvents);
					startActivityForResult (intent, 1);
					break;
				}

				case R.id.miViewHideKeyboard:
					showHideKeyboard (true);
					break;

				case R.id.miSendCpApD:
				{
					// Queues a single press packet with key code 0xff and no matching release
					// packet.
					ShortIntPacket packet = new ShortIntPacket ();
					packet.reserved = 0;
					packet.keyCode = 0xff;
					packet.keyUp = 0;
					commandQueue.put (packet);
					break;
				}

				case R.id.miHideActionBar:
				{
					try
					{
			    		if (getActionBar () != null)
			    		{
			    			getActionBar ().hide ();
				        }

						// Newer platforms hide the navigation bar too; Honeycomb-level devices
						// only dim the system bar, and older ones get just the action bar hidden.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
						{
							// hide the navigation bar in immersive mode
							surfaceView.setSystemUiVisibility (View.SYSTEM_UI_FLAG_IMMERSIVE
							                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
						else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
						{
							surfaceView.setSystemUiVisibility (View.SYSTEM_UI_FLAG_LOW_PROFILE);
						}
				    }
					catch (NoSuchMethodError e) 
					{
						//do nothing
					}
					break;
				}
				
				// The four ids are consecutive, so subtracting monitor1 and adding 1 gives the
				// 1-based monitor number; monitor3 selects monitor 3.
				case R.id.monitor1:
				case R.id.monitor2:
				case R.id.monitor3:
				case R.id.monitor4:
				{
					//we select the new monitor...
					setMonitor (item.getItemId() - R.id.monitor1 + 1);
					
					//uncheck the previous monitor and check that one...
	                optionsMenu.findItem (item.getItemId ()).setChecked (true);
	                break;
				}
				
				case R.id.miAbout:
				{
					Intent about = new Intent (instance, AboutActivity.class);
					instance.startActivity (about);
					break;
				}
				
				default:
					result = super.onOptionsItemSelected (item);
					break;
			}
		}
		catch (Exception ex)
		{
			Log.e ("USBMobileMonitor", "onOptionsItemSelected " + ex.getMessage ());
			result = false;
		}
		
		return result;
	}
	
	/**
	 * The soft keyboard is hidden whenever the screen loses focus, and a failure is logged so
	 * super.onPause still runs.
	 */
	@Override 
	protected void onPause() 
	{ 
		try
		{
			//hide keyboard if it's visible!
			showHideKeyboard (false);
		}
		catch (Exception ex)
		{
			Log.e ("USBMobileMonitor", "onPause " + ex.getMessage ());
		}
		
		super.onPause();
	}
}
