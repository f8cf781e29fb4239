/*
 * Searches for a Bluetooth device named "easymap" and bonds with it or connects to it. openDevice
 * registers the receiver for found, discovery-finished and bond-state broadcasts and starts
 * discovery. When the receiver sees a matching device, it cancels discovery and either starts
 * bonding through a reflective createBond call or connects, and connects once a bond completes.
 * connect runs a ConnectThread, which connects a socket and starts a reader thread; its socket,
 * streams and device are static, so all instances share them.
 */
package com.pelredor.whatson.easymindmap.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.pelredor.whatson.easymindmap.R;
import com.pelredor.whatson.easymindmap.dataObj.Constant;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;

public class BluetoothWork {
	/**
	 * Created on the first getInstance call; later calls return this instance and ignore their ctx
	 * argument.
	 */
	private static BluetoothWork btw;
	BluetoothAdapter bAdapter;
	private Context ctx;
	private boolean registered;
	private boolean deviceFound;

	public BluetoothWork(Context ctx) {
		this.ctx = ctx;
	}

	public static BluetoothWork getInstance(Context ctx) {
		if (btw == null){
			btw = new BluetoothWork(ctx);
		}
		return btw;
	}

	public void cancelReceiver() {
		// Unregisters only when openDevice has registered the receiver.
		if (receiver != null && registered) {
			ctx.unregisterReceiver(receiver);
			registered = false;
		}
	}

	public void openDevice(BluetoothAdapter bAdapter) {
		this.bAdapter = bAdapter;
		// A null adapter means the device has no Bluetooth, so a toast is shown instead.
		if (bAdapter == null) {
			// device doesn't support bluetooth
			Utils.getInstance().makeToast(R.string.feedback_no_bluetooth_device);
		} else {
			// Discovery is set up only when isEnabled returns true; with a disabled adapter this
			// method does nothing.
			if (bAdapter.isEnabled()) {
				Set<BluetoothDevice> devices = bAdapter.getBondedDevices();
				for (int i = 0; i < devices.size(); i++) {
					BluetoothDevice bonded = devices.iterator().next();
					Log.e("", bonded.getName());
				}

				// The same receiver is registered three times, once per action, so all three
				// broadcasts reach onReceive.
				IntentFilter filter = new IntentFilter(
				        BluetoothDevice.ACTION_FOUND);
				ctx.registerReceiver(receiver, filter);
				filter = new IntentFilter(
				        BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				ctx.registerReceiver(receiver, filter);
				filter = new IntentFilter(
				        BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				ctx.registerReceiver(receiver, filter);
				registered = true;
				deviceFound = false;

				// Discovery runs asynchronously; each found device arrives later as an
				// ACTION_FOUND broadcast to the receiver.
				bAdapter.startDiscovery();
			}
		}
	}

	/**
	 * start to connect a bluetooth device.
	 */
	private void connect(BluetoothDevice device) throws IOException {
		// Uses Constant.MY_UUID as the service record. The ConnectThread connects off the main
		// thread and keeps the socket, which its cancel closes.
		new ConnectThread(device).start();
		Log.e("", "bluetooth connect-------------------");
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any other action, that is ACTION_DISCOVERY_FINISHED, falls to the final else and
			// shows the no-device toast unless the device was found.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
				        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.e("", "find device=" + device.getName());
				// The name is compared case-insensitively; a null name simply fails the check.
				if (Constant.BLUETOOTH_CONNECT_NAME.equalsIgnoreCase(device.getName())) {
					deviceFound = true;
					// Discovery is stopped before bonding or connecting.
					bAdapter.cancelDiscovery();
					int connectState = device.getBondState();
					switch (connectState) {
					// not paired yet
					case BluetoothDevice.BOND_NONE:
						try {
							// createBond is looked up and invoked by reflection, and any failure
							// is printed and ignored, so no bond starts.
							Method creMethod = BluetoothDevice.class
							        .getMethod("createBond");
							creMethod.invoke(device);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					// already paired
					case BluetoothDevice.BOND_BONDED:
						try {
							connect(device);
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
			        .equals(action)) {
				BluetoothDevice bondDevice = intent
				        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (Constant.BLUETOOTH_CONNECT_NAME.equalsIgnoreCase(bondDevice.getName())) {
					bondDevice.getBondState();
					switch (bondDevice.getBondState()) {
					// binding
					case BluetoothDevice.BOND_BONDING:
						break;
					// bind successfully
					case BluetoothDevice.BOND_BONDED:
						try {
							connect(bondDevice);
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			} else if (!deviceFound) {
				Utils.getInstance().makeToast(R.string.feedback_no_bluetooth_device_detected);
			}
		}
	};
	
	/**
	 * Obtains its adapter from getDefaultAdapter, independently of the outer class.
	 */
	private static class ConnectThread extends Thread{
		BluetoothAdapter bAdapter = BluetoothAdapter.getDefaultAdapter();
		/**
		 * Static fields, so constructing another ConnectThread replaces the device and socket used
		 * by every instance.
		 */
		private static InputStream mmInStream;
	    private static OutputStream mmOutStream;
	    private static BluetoothSocket mmSocket;
	    private static BluetoothDevice mmDevice;
		public ConnectThread(BluetoothDevice device){
			BluetoothSocket tmp = null;
			mmDevice = device;

			// Get a BluetoothSocket to connect with the given BluetoothDevice
			try {
				// An IOException here is swallowed, leaving mmSocket null.
				tmp = device.createRfcommSocketToServiceRecord(Constant.MY_UUID);
			} catch (IOException e) { }
			mmSocket = tmp;
		}
		
		@Override
		public void run() {
			super.run();
			// Cancel discovery before connecting
	        bAdapter.cancelDiscovery();
	        
	        try {
	            // Connect the device through the socket. This will block
	            // until it succeeds or throws an exception
	            mmSocket.connect();
	        } catch (IOException connectException) {
	            // Unable to connect; close the socket
	            try {
	                mmSocket.close();
	            } catch (IOException closeException) { 
	            	closeException.printStackTrace();
	            }
	            return;
	        }
			
	        // Opens the socket's streams and starts the background reader.
	        manageDataTransfer();
		}
		
		public void manageDataTransfer(){
	        InputStream tmpIn = null;
	        OutputStream tmpOut = null;
	        try {
	            tmpIn = mmSocket.getInputStream();
	            tmpOut = mmSocket.getOutputStream();
	        } catch (IOException e) { 
	        	e.printStackTrace();
	        }
	 
	        // Streams are published to the static fields only after both getters have been tried;
	        // on failure they stay null.
	        mmInStream = tmpIn;
	        mmOutStream = tmpOut;
			
			// ready to read thread
			Thread read = new Thread(){
	        	@Override
	            public void run() {
					super.run();
					byte[] buffer = new byte[1024];  // buffer store for the stream
			        
			        // Keep listening to the InputStream while isRun is set and the socket is open
			        while (isRun) {
			            try {
			                // Read from the InputStream
			                mmInStream.read(buffer);
			            } catch (IOException e) {
			            	e.printStackTrace();
			            	break;
			            }
			        }
				}
			};
			read.start();
		}
		
		/**
		 * Static flag read by every reader thread's loop; it starts true.
		 */
		private static boolean isRun = true;
		/** Shuts down the connection */
	    public void cancel() {
	        try {
	            // Closes the shared static socket, which affects whichever ConnectThread last
	            // assigned it.
	            mmSocket.close();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	    }
	}
}
