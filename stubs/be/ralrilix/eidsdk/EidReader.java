// Stand-in for the eID SDK, the USB reader and its card: the folder that the property eid.card names.
package be.ralrilix.eidsdk;

import android.hardware.usb.*;
import java.io.*;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.*;
import java.util.Arrays;

public class EidReader {

	public interface OnCardEventListener {
		void onCardInserted();
		void onCardRemoved();
	}

	private final UsbManager usbManager;
	private OnCardEventListener listener;
	private File card;

	public EidReader(UsbManager usbManager) {
		this.usbManager = usbManager;
	}

	public void setOnCardEventListener(OnCardEventListener listener) {
		this.listener = listener;
	}

	public UsbDevice device() {
		return usbManager.getDeviceList().values().stream().findFirst().orElse(null);
	}

	public void open(UsbDevice device) throws EidReaderException {
		if (!usbManager.hasPermission(device))
			throw new EidReaderException("No permission for " + device.getDeviceName());
		File folder = new File(System.getProperty("eid.card", ""));
		if (folder.isDirectory()) {
			card = folder;
			listener.onCardInserted();
		}
	}

	public void close() throws EidReaderException {
		if (card != null)
			listener.onCardRemoved();
		card = null;
	}

	private byte[] file(String name) throws EidReaderException {
		if (card == null)
			throw new EidReaderException("No card in an open reader");
		try {
			return Files.readAllBytes(new File(card, name).toPath());
		} catch (IOException e) {
			throw new EidReaderException(e.toString());
		}
	}

	// A record holds fields of a tag byte, a length byte and the value.
	private byte[] field(String name, int tag) throws EidReaderException {
		byte[] record = file(name);
		for (int i = 0; i + 1 < record.length; i += 2 + (record[i + 1] & 0xff))
			if (record[i] == tag)
				return Arrays.copyOfRange(record, i + 2, i + 2 + (record[i + 1] & 0xff));
		throw new EidReaderException("No field " + tag + " in " + name);
	}

	private String text(String name, int tag) throws EidReaderException {
		return new String(field(name, tag), java.nio.charset.StandardCharsets.UTF_8);
	}

	public String getCardNumber() throws EidReaderException { return text("id", 1); }
	public String getCardValidityDateEnd() throws EidReaderException { return text("id", 4); }
	public String getNationalNumber() throws EidReaderException { return text("id", 6); }
	public String getName() throws EidReaderException { return text("id", 7); }
	public String getFirstName() throws EidReaderException { return text("id", 8); }
	public String getBirthDate() throws EidReaderException { return text("id", 12); }
	public String getSex() throws EidReaderException { return text("id", 13); }
	public String getDocumentType() throws EidReaderException { return text("id", 15); }
	public String getStreetNumber() throws EidReaderException { return text("address", 1); }
	public String getZipCode() throws EidReaderException { return text("address", 2); }
	public String getMunicipality() throws EidReaderException { return text("address", 3); }

	public String getChipNumber() throws EidReaderException {
		return String.format("%032X", new BigInteger(1, field("id", 2)));
	}

	public byte[] getPicture() throws EidReaderException {
		return file("photo.jpg");
	}

	public X509Certificate getAuthenticationCertificate() throws EidReaderException {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(file("authentication.der")));
		} catch (CertificateException e) {
			throw new EidReaderException(e.toString());
		}
	}
}
