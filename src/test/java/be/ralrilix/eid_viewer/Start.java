/*
 * Drives MainActivity under Robolectric the way a device would. First a reader is attached to the
 * shadow UsbManager without permission. Then the activity is created and given a granting
 * permission broadcast, the read button is tapped with System.exit intercepted, and the dialogs,
 * toasts and DataCarte.txt are collected. Each broadcast is followed by idling the main looper, so
 * the receivers, and the card reading they start, have finished before the helper returns.
 */
package be.ralrilix.eid_viewer;

import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.hardware.usb.*;
import android.os.*;
import android.widget.*;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

// The app's start: Robolectric hosts MainActivity with the reader of stubs/ attached, as a device would.
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Keeps an eid.card given on the command line and falls back to stubs/card otherwise.
		System.setProperty("eid.card", System.getProperty("eid.card", "stubs/card"));
		MainActivity app = launch(attachReader());
		Integer status = tap(app);
		System.out.print(shown() + "Certificate: " + ((TextView) app.findViewById(R.id.certData)).getText()
				+ "\nDataCarte.txt: " + dataCarte() + "\nExit status: " + status + "\n");
	}

	static UsbDevice attachReader() {
		// The UsbDevice is made without its constructor, so its name is set through reflection;
		// the stub's permission error reads it back through getDeviceName.
		UsbDevice reader = Shadow.newInstanceOf(UsbDevice.class);
		ReflectionHelpers.setField(reader, "mName", "/dev/bus/usb/001/002");
		// false: the device has no permission until answer grants it.
		shadowOf(getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(reader, false);
		return reader;
	}

	static MainActivity launch(UsbDevice reader) {
		MainActivity app = Robolectric.setupActivity(MainActivity.class);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the card's reading ends before answer idles
		answer(reader, true);
		return app;
	}

	// The system's answer to the app's USB permission request.
	static void answer(UsbDevice reader, boolean granted) {
		// The permission is updated before the broadcast, so that when the receiver opens the
		// reader, the stub's hasPermission check agrees with granted.
		shadowOf(getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(reader, granted);
		send(new Intent("com.android.example.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, reader)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
	}

	static void send(Intent intent) {
		getApplication().sendBroadcast(intent);
		// Under Robolectric's paused looper, sendBroadcast only queues the delivery; idle runs the
		// receivers before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Taps "Lire la carte": the exit status, or null when the app did not exit.
	static Integer tap(MainActivity app) {
		// An array, so the anonymous SecurityManager can record the exit code.
		Integer[] status = {null};
		// This manager allows every permission, which includes removing it again in finally, and
		// turns System.exit into a SecurityException after storing the code.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission permission) {}
			@Override public void checkExit(int code) { status[0] = code; throw new SecurityException(); }
		});
		try {
			app.findViewById(R.id.button).performClick();
		} catch (RuntimeException e) {
			if (status[0] == null)
				throw e;
		} finally {
			// Removed in every case, so later tests and the JVM itself can exit normally.
			System.setSecurityManager(null);
		}
		return status[0];
	}

	// The DataCarte.txt that the app wrote, or null.
	static String dataCarte() throws Exception {
		File data = new File(Environment.getExternalStorageDirectory(), "DataCarte.txt");
		// Read with the platform's default charset.
		return data.exists() ? new String(Files.readAllBytes(data.toPath())) : null;
	}

	// What the app showed: dialogs (title: message) and toasts.
	static String shown() {
		String shown = "";
		// Dialogs come first and then toasts, each in the order shown; every dialog is read as an
		// AlertDialog for its message.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			shown += shadowOf(dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage() + "\n";
		for (Toast toast : shadowOf(getApplication()).getShownToasts())
			shown += ReflectionHelpers.getField(Shadow.extract(toast), "text") + "\n";
		return shown;
	}
}
