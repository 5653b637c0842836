/*
 * Runs a Bluetooth RFCOMM server that accepts one device, passes its incoming bytes to a Handler
 * as read messages, and lets write() send bytes back. start() drops any earlier threads, then
 * opens a listening socket served by AcceptThread. When accept returns, connected() hands the
 * socket to a ConnectedThread. Both threads report back through synchronized callbacks that
 * compare the calling thread with the current fields, so a thread dropped by stop() or start() is
 * ignored. A lost connection restarts listening; a failed accept leaves the service idle.
 */
package com.BELTENIX;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

public class BluetoothService {
	// Dial-up networking service class
	private static final UUID DUN_UUID = UUID.fromString("00001103-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter mAdapter;
	private final Handler mHandler;
	/**
	 * Guarded by this object's monitor; after any synchronized method at most one of the two is
	 * non-null.
	 */
	private AcceptThread mAcceptThread;
	private ConnectedThread mConnectedThread;

	public BluetoothService(Context context, Handler handler)
	{
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	// Drops what runs and listens for one device
	public synchronized void start()
	{
		// Closing the old sockets makes their blocked accept or read throw; since the fields are
		// reset first, those threads' failed() calls then find themselves stale and are ignored.
		stop();
		try {
			mAcceptThread = new AcceptThread(mAdapter.listenUsingRfcommWithServiceRecord("DUN", DUN_UUID));
			mAcceptThread.start();
			mHandler.obtainMessage(DUNService.MESSAGE_STATE_CHANGE, 1, -1).sendToTarget();
		} catch (IOException e) {
			// mAcceptThread stays null here, as stop() left it.
			send(DUNService.MESSAGE_TOAST, DUNService.TOAST, "Unable to listen for a device");
		}
	}

	public synchronized void stop()
	{
		if (mAcceptThread != null) close(mAcceptThread.mServerSocket);
		if (mConnectedThread != null) close(mConnectedThread.mSocket);
		mAcceptThread = null;
		mConnectedThread = null;
	}

	public void write(byte[] out)
	{
		write(out, out.length);
	}

	public void write(byte[] out, int len)
	{
		ConnectedThread connected;
		// Only the reference is read under the lock, so a slow blocking write cannot hold up
		// start(), stop() or the thread callbacks.
		synchronized (this) {
			connected = mConnectedThread;
		}
		// With no connection the bytes are discarded without notice.
		if (connected == null) return;
		try {
			connected.mSocket.getOutputStream().write(out, 0, len);
		} catch (IOException e) {
		}
	}

	private synchronized void connected(AcceptThread from, BluetoothSocket socket)
	{
		// An accept thread replaced by start() or cleared by stop() may still return a socket; it
		// is closed instead of being served.
		if (from != mAcceptThread) {
			close(socket);
			return;
		}
		mAcceptThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();
		send(DUNService.MESSAGE_DEVICE_NAME, DUNService.DEVICE_NAME, socket.getRemoteDevice().getName());
		mHandler.obtainMessage(DUNService.MESSAGE_STATE_CHANGE, 3, -1).sendToTarget();
	}

	// A thread that ends on its own reports it, unless stop() or start() dropped it
	private synchronized void failed(Thread from, String text)
	{
		if (from != mAcceptThread && from != mConnectedThread) return;
		send(DUNService.MESSAGE_TOAST, DUNService.TOAST, text);
		if (from == mConnectedThread) {
			start();
		} else {
			// Accept failed, so no retry: state goes to arg1 0 and the service waits for another
			// start().
			mAcceptThread = null;
			mHandler.obtainMessage(DUNService.MESSAGE_STATE_CHANGE, 0, -1).sendToTarget();
		}
	}

	private void send(int what, String key, String value)
	{
		Message msg = mHandler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private static void close(Closeable c)
	{
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	private class AcceptThread extends Thread {
		private final BluetoothServerSocket mServerSocket;

		AcceptThread(BluetoothServerSocket serverSocket)
		{
			mServerSocket = serverSocket;
		}

		public void run()
		{
			try {
				BluetoothSocket socket = mServerSocket.accept();
				// The server socket closes right after the first accept, so only one device is
				// served at a time.
				close(mServerSocket);
				connected(this, socket);
			} catch (IOException e) {
				failed(this, "Unable to connect device");
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;

		ConnectedThread(BluetoothSocket socket)
		{
			mSocket = socket;
		}

		public void run()
		{
			byte[] buffer = new byte[4096];
			try {
				InputStream in = mSocket.getInputStream();
				int len;
				while ((len = in.read(buffer)) >= 0) {
					// The buffer is reused on the next read, so each chunk is copied to exactly
					// len bytes; a 5-byte read sends a 5-byte array with arg1 5.
					mHandler.obtainMessage(DUNService.MESSAGE_READ, len, -1, Arrays.copyOf(buffer, len)).sendToTarget();
				}
			} catch (IOException e) {
			}
			close(mSocket);
			// Reached on end of stream (read returns -1) and on error alike; if still current,
			// failed() calls start() to listen again.
			failed(this, "Device connection was lost");
		}
	}
}
