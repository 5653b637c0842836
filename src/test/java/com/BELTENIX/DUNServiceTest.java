/*
 * Robolectric tests that run DUNService against shadow Bluetooth sockets and follow its state
 * through the text and icon of the notification with id 1. They cover startup, the
 * missing-Bluetooth case and setup.sh installation. They also cover an AT-command session over a
 * simulated connection, shutdown on destroy, and the pty helpers. Background threads are awaited
 * by polling, with a short sleep followed by draining the main looper.
 */
package com.BELTENIX;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DUNServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ServiceController<DUNService> controller;

	private DUNService start() throws Exception
	{
		controller = Robolectric.buildService(DUNService.class).create();
		// Called directly with a null intent and start id 1; the service must first show
		// "Starting", then reach "Not connected." with the bt_ready icon.
		controller.get().onStartCommand(null, 0, 1);
		assertEquals("Starting", text(notification()));
		await("Not connected.");
		assertEquals(R.drawable.bt_ready, notification().getSmallIcon().getResId());
		return controller.get();
	}

	private Notification notification()
	{
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private static String text(Notification n)
	{
		// Null-safe because await polls before any notification may exist.
		return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static void idle() throws InterruptedException
	{
		// The sleep lets the service's background threads run; idling the main looper then
		// delivers the Handler messages they posted.
		Thread.sleep(10);
		ShadowLooper.idleMainLooper();
	}

	private void await(String text) throws InterruptedException
	{
		// At most 300 rounds of about 10 ms, roughly three seconds, before the assertion reports
		// the last text seen.
		for (int i = 0; i < 300 && !text.equals(text(notification())); i++) idle();
		assertEquals(text, text(notification()));
	}

	private BluetoothSocket connect(DUNService service) throws Exception
	{
		// Reaches private fields by reflection: mBTService inside DUNService, then its
		// mAcceptThread and that thread's server socket, so this only works while the service is
		// listening.
		BluetoothServerSocket server = getField(getField(getField(service, "mBTService"), "mAcceptThread"), "mServerSocket");
		BluetoothDevice laptop = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(laptop).setName("Laptop");
		// The shadow server socket hands back a connected socket for the device named "Laptop",
		// whose name must then appear in the notification.
		BluetoothSocket socket = shadowOf(server).deviceConnected(laptop);
		await("Connected to Laptop");
		assertEquals(R.drawable.bt_conn, notification().getSmallIcon().getResId());
		return socket;
	}

	private String reply(BluetoothSocket socket, String command) throws Exception
	{
		// Bytes fed here appear on the socket's input stream that ConnectedThread reads; the
		// output sink collects what BluetoothService.write sends.
		shadowOf(socket).getInputStreamFeeder().write(command.getBytes());
		shadowOf(socket).getInputStreamFeeder().flush();
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// Returns as soon as any bytes are available, so each reply is assumed to arrive in one
		// piece.
		for (int i = 0; i < 300 && sink.available() == 0; i++) idle();
		byte[] b = new byte[sink.available()];
		sink.read(b);
		return new String(b);
	}

	@Test
	public void startPostsNotificationAndListens() throws Exception
	{
		DUNService service = start();
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals("BT DUN Service", n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(DUNService.ServiceRunning);
	}

	@Test
	public void withoutBluetoothItSaysSoAndStops()
	{
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		DUNService service = Robolectric.buildService(DUNService.class).create().get();
		assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void setupShIsInstalledWhenMissingOrOlder() throws Exception
	{
		Path installed = context.getFilesDir().toPath().resolve("setup.sh");
		String asset = new String(context.getAssets().open("setup.sh").readAllBytes());
		Robolectric.buildService(DUNService.class).create();
		assertEquals(asset, Files.readString(installed));
		// Per these cases, an installed copy with an empty version or version 0 is overwritten by
		// the asset, while one with version 1 and extra content is left untouched.
		Files.writeString(installed, "# Version: \n");
		Robolectric.buildService(DUNService.class).create();
		assertEquals(asset, Files.readString(installed));
		Files.writeString(installed, "# Version: 0\n");
		Robolectric.buildService(DUNService.class).create();
		assertEquals(asset, Files.readString(installed));
		Files.writeString(installed, "# Version: 1\nkept\n");
		Robolectric.buildService(DUNService.class).create();
		assertEquals("# Version: 1\nkept\n", Files.readString(installed));
	}

	@Test
	public void dunSessionAnswersAtCommands() throws Exception
	{
		DUNService service = start();
		BluetoothSocket socket = connect(service);
		assertEquals("OK\r", reply(socket, "AT\r"));
		assertEquals("CONNECT\r", reply(socket, "ATDT*99#\r"));
		// After the CONNECT reply, the field named PPP must still be null.
		assertNull(getField(service, "PPP"));
	}

	@Test
	public void stopEndsSessionAndNotification() throws Exception
	{
		BluetoothSocket socket = connect(start());
		controller.destroy();
		// Gives the closed socket and the notification removal time to take effect before the
		// checks.
		idle();
		assertFalse(DUNService.ServiceRunning);
		assertFalse(socket.isConnected());
		assertNull(notification());
	}

	@Test
	public void ptyCarriesBytesBackToItsDescriptor() throws Exception
	{
		FileDescriptor fd = DUNService.openptymx();
		// Bytes written to the /dev/pts path built from ptymx(fd) must come back when fd is read.
		try (FileOutputStream slave = new FileOutputStream("/dev/pts/" + DUNService.ptymx(fd))) {
			slave.write("PPP".getBytes());
			byte[] b = new byte[3];
			assertEquals(3, new FileInputStream(fd).read(b));
			assertEquals("PPP", new String(b));
		}
		DUNService.closeptymx(fd);
		// closeptymx must leave the descriptor invalid.
		assertFalse(fd.valid());
	}
}
