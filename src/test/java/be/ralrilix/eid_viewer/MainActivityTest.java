/*
 * Robolectric tests of MainActivity that go through the helpers in Start: attach a simulated USB
 * reader, answer the permission request, tap the read button, then compare what the app showed,
 * what it wrote to DataCarte.txt and the code it exited with. The card's contents come from the
 * folder named by the system property eid.card. A few tests clear that property or point it
 * elsewhere to simulate a missing card or an empty one.
 */
package be.ralrilix.eid_viewer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.hardware.usb.*;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.widget.*;
import java.io.File;
import java.nio.file.Files;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void sampleCard() {
		// System properties live for the whole JVM, so this reset before every test stops a
		// cleared or redirected eid.card from leaking into the next test.
		System.setProperty("eid.card", "stubs/card");
	}

	@Test
	public void withoutReaderSaysSo() {
		// No device is added to the shadow UsbManager here, so the app is expected to report the
		// reader as absent.
		Robolectric.setupActivity(MainActivity.class);
		assertEquals("eID-Viewer - Smolinfo: Le lecteur n'est pas présent\n", Start.shown());
	}

	@Test
	public void deniedPermissionIsShown() {
		UsbDevice reader = Start.attachReader();
		Robolectric.setupActivity(MainActivity.class);
		// With false, the shadow UsbManager keeps the permission refused and the broadcast carries
		// EXTRA_PERMISSION_GRANTED false.
		Start.answer(reader, false);
		assertEquals("PERMISSION: Permission Denied\n", Start.shown());
	}

	@Test
	public void cardComesAndGoesWithTheReader() {
		UsbDevice reader = Start.attachReader();
		Start.launch(reader);
		// Granting permission lets the stub open the stubs/card folder, which fires
		// onCardInserted.
		assertEquals("Card Inserted...\n", Start.shown());
		Start.send(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
		// shown() lists every toast since the test began, so the removal toast follows the
		// insertion toast; the stub's close fires onCardRemoved only because a card was open.
		assertEquals("Card Inserted...\nCard Removed...\n", Start.shown());
	}

	@Test
	public void readingWritesDataCarteAndExits() throws Exception {
		// The cast makes assertEquals compare two Integer objects; 0 is the code the app passed to
		// System.exit.
		assertEquals((Integer) 0, Start.tap(Start.launch(Start.attachReader())));
		// The fields are joined by "%%%"; the chip number is the stub's 16 bytes printed as 32
		// uppercase hex digits.
		assertEquals("Peeters%%%Anne Marie%%%90021512345%%%15.02.1990%%%F%%%592123456789%%%A1B2C3D4E5F60718293A4B5C6D7E8F90"
				+ "%%%1%%%Bruxelles%%%Rue de la Loi 16%%%1000%%%15.03.2031", Start.dataCarte());
	}

	@Test
	public void readingWithoutCardShowsTheError() throws Exception {
		// With the property cleared, the stub opens File(""), which is not a directory, so no card
		// is set and every read fails with "No card in an open reader".
		System.clearProperty("eid.card");
		assertNull(Start.tap(Start.launch(Start.attachReader())));
		assertEquals("Lecture des données: be.ralrilix.eidsdk.EidReaderException: No card in an open reader\n", Start.shown());
		assertNull(Start.dataCarte());
	}

	@Test
	public void writeErrorIsShownAndTheAppStays() throws Exception {
		// A directory already named DataCarte.txt makes writing the file fail, so tap returns null
		// because the app never exits.
		new File(Environment.getExternalStorageDirectory(), "DataCarte.txt").mkdir();
		assertNull(Start.tap(Start.launch(Start.attachReader())));
		assertTrue(Start.shown().contains("eID Viewer - Smolinfo: java.io.FileNotFoundException"));
	}

	@Test
	public void insertedCardShowsPhotoAndCertificate() {
		MainActivity app = Start.launch(Start.attachReader());
		assertEquals("CN=Anne Peeters (Authentication),C=BE",
				((TextView) app.findViewById(R.id.certData)).getText());
		// 24 is the pixel width of the photo.jpg in stubs/card.
		assertEquals(24, ((BitmapDrawable) ((ImageView) app.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void cardWithoutPhotoShowsTheError() throws Exception {
		// An empty folder still counts as an inserted card, but reading photo.jpg throws
		// NoSuchFileException, which the stub wraps through toString().
		System.setProperty("eid.card", Files.createTempDirectory("card").toString());
		Start.launch(Start.attachReader());
		assertTrue(Start.shown().contains("READ: be.ralrilix.eidsdk.EidReaderException: java.nio.file.NoSuchFileException"));
	}

	@Test
	public void menuHoldsSettings() {
		MainActivity app = Robolectric.setupActivity(MainActivity.class);
		// The PopupMenu only supplies an empty Menu to inflate into; its null anchor is never
		// shown.
		Menu menu = new PopupMenu(app, null).getMenu();
		assertTrue(app.onCreateOptionsMenu(menu));
		assertEquals("Paramètres", menu.findItem(R.id.action_settings).getTitle());
	}
}
