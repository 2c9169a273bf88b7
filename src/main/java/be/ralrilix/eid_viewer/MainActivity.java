/*
 * Reads an identity card through a USB card reader, showing some of its data and saving the rest
 * to a file. onCreate builds the reader from the USB service, registers a receiver for the
 * permission reply and for detach, then asks permission for the reader's device; the receiver
 * opens the reader once permission is granted. A card insertion starts a background task that
 * fetches the photo and authentication certificate and shows them on the UI thread. LireCarte,
 * bound to a view, reads the text fields, writes them to external storage, closes the reader and
 * ends the process. All these paths share the one reader, which is closed on detach, on read
 * failure and on exit.
 */
package be.ralrilix.eid_viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import be.ralrilix.eidsdk.EidReader;
import be.ralrilix.eidsdk.EidReaderException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

public class MainActivity extends Activity implements EidReader.OnCardEventListener {
	
	/**
	 * Used both for the PendingIntent and the IntentFilter, so the reply to requestPermission
	 * reaches mReceiver; both must use the same string.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private EidReader mReader;
	private UsbManager usbManager;
	private PendingIntent mPermissionIntent;
	/**
	 * Written by ReadTask on its background thread and read in onPostExecute; holds meaningful
	 * data only when that task returned null.
	 */
	private X509Certificate certData;
	private TextView mTextViewName;
	private TextView mTextViewFirstName;
	private TextView mTextViewLoc;
	private TextView mTextViewPoc;
	private TextView mTextViewAddress;
	private TextView mTextViewCertData;
	private ImageView mImageViewPic;
	
	private String DataPersonne;
	private String nomPersonne;
	private String prenomPersonne;
	private String nissPersonne;
	private String dateNaissPersonne;
	private String sexePersonne;
	private String NumeroCarte;
	private String ChipNumber;
	private String DocumentType;
	private String Localite;
	private String NumeroRue;
	private String CodePostal;
	private String DateFinValidite;
	
	private byte[] picData;
	
	/**
	 * Shows a one-button alert whose button only dismisses it. Every call here comes from the UI
	 * thread: activity methods, the receiver callback or onPostExecute.
	 */
	private void DisplayDialog(String titre, String message) {
			new AlertDialog.Builder(this).setTitle(titre).setMessage(message)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing.
					}
			}).setIcon(R.drawable.ic_launcher).show(); 
	 }
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_main);
		 mImageViewPic = findViewById(R.id.imageView);
		 mTextViewCertData = findViewById(R.id.certData);
		 
		 usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		 mReader = new EidReader(usbManager);
		 mReader.setOnCardEventListener(this);
		 
		 mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		 IntentFilter filter = new IntentFilter();
		 filter.addAction(ACTION_USB_PERMISSION);
		 filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		 
		 // Registered before requestPermission so the permission reply cannot arrive before a
		 // receiver exists.
		 registerReceiver(mReceiver, filter);
		 UsbDevice device = mReader.device();

		 if (device != null) {
			 usbManager.requestPermission(device, mPermissionIntent);
		 }
		 else
			 DisplayDialog("eID-Viewer - Smolinfo", "Le lecteur n'est pas présent");
	 }

	 @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Inflate the menu; this adds items to the action bar if it is present.
		 getMenuInflater().inflate(R.menu.main, menu);
		 return true;
	 }

	 @Override
	protected void onDestroy() {
		 // Pairs with the registration in onCreate.
		 unregisterReceiver(mReceiver);
		 super.onDestroy();
	 }
	 
	/**
	 * Any getter that throws aborts before the file is touched, so the file is written only when
	 * all twelve fields were read.
	 */
	public void LireCarte(View view) {
		 try {

			 nomPersonne = mReader.getName();
			 prenomPersonne = mReader.getFirstName();
			 nissPersonne = mReader.getNationalNumber();
			 dateNaissPersonne = mReader.getBirthDate();
			 sexePersonne = mReader.getSex();
			 NumeroCarte = mReader.getCardNumber();
			 ChipNumber = mReader.getChipNumber();
			 DocumentType = mReader.getDocumentType();
			 Localite = mReader.getMunicipality();
			 NumeroRue = mReader.getStreetNumber();
			 CodePostal = mReader.getZipCode();
			 DateFinValidite = mReader.getCardValidityDateEnd();

			 // Fields are joined in a fixed order with "%%%" between them; for a name "A" and
			 // first name "B" the text starts "A%%%B%%%". A null field appears as the text "null"
			 // through string concatenation.
			 DataPersonne = nomPersonne + "%%%" + prenomPersonne + "%%%"+ nissPersonne + "%%%"
					 + dateNaissPersonne + "%%%" + sexePersonne + "%%%" + NumeroCarte
					 + "%%%" + ChipNumber + "%%%" + DocumentType + "%%%" + Localite + "%%%" + NumeroRue
					 + "%%%" + CodePostal + "%%%" + DateFinValidite;

		 } catch (EidReaderException e) {
			 DisplayDialog("Lecture des données", e.toString());
			 return;
		 }

		// Ecriture du fichier à stocker
		 try {
			String Dossier = Environment.getExternalStorageDirectory().getAbsolutePath();
			String inNomfichier = "DataCarte.txt";
			File res = new File(Dossier + File.separator + inNomfichier);
			
			if(!res.exists()){
				res.createNewFile();}
			
			// Opened without append, so each read replaces the previous file content.
			FileOutputStream fOut = new FileOutputStream(res);
			try {
				// Convert the string to bytes
				byte[] contentInBytes = DataPersonne.getBytes(); 
				fOut.write(contentInBytes);
				fOut.flush();
			} finally {
				// Runs even when write fails; that IOException then reaches the outer catch and
				// shows a dialog.
				fOut.close();
			}
		 } catch (IOException e) {
			 DisplayDialog("eID Viewer - Smolinfo", e.toString());
			 return;
		 }
		
		 try {
		   	  mReader.close();
		   } catch (EidReaderException e) {
			   DisplayDialog("CLOSE", e.toString());
			   return;
		   }
		   finish();
		   // Ends the whole process right after finish, which is why the reader is closed first.
		   System.exit(0);
	 }
	 
	 /**
	  * Posts to the UI thread, so it can be called from any thread, including the card callbacks.
	  */
	 public void showToast(final String msg) {
         runOnUiThread(new Runnable() {
                 public void run() {
                         Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                 }
         });
	 }
	 @Override
	 public void onCardInserted() {
         showToast("Card Inserted...");
         // An AsyncTask instance runs only once, so each insertion needs a new one.
         new ReadTask().execute();
	 }
	 @Override
	 public void onCardRemoved() {
		 showToast("Card Removed...");
	 }
	 
	 private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		 public void onReceive(Context context, Intent intent) {
			 String action = intent.getAction();
			 if (ACTION_USB_PERMISSION.equals(action)) {
				 // Locks the receiver object, not the activity.
				 synchronized (this) {
					 UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					 // A missing permission extra counts as denied.
					 if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						 if(device != null){
							 try {
								mReader.open(device);
							} catch (EidReaderException e) {
								DisplayDialog("OPEN", e.toString());
							}
						 }
					 } else {
						 DisplayDialog("PERMISSION", "Permission Denied");
					 }
				 }
			 } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				 synchronized (this) {
					 try {
						mReader.close();
					} catch (EidReaderException e) {
						DisplayDialog("CLOSE", e.toString());
					}
				 }
			 }
		 }
	 };
	 
	 /**
	  * Returns the failure instead of throwing, so onPostExecute can report it on the UI thread.
	  */
	 private class ReadTask extends AsyncTask<Void, Void, Exception> {
		 @Override
		protected Exception doInBackground(Void ... params) {
			 Exception res = null;
			 try {
				 picData = mReader.getPicture();
				 certData = mReader.getAuthenticationCertificate();
			 }
			 catch(Exception e) {
				 // A close failure is ignored so the original read error is the one reported.
				 try {
					 mReader.close();
				 } catch (EidReaderException e1) {
				 }
				 res = e;
			 }
			 return res;
		 }
		 
		 @Override
		protected void onPostExecute(Exception result) {				
			 if(result != null)
				 DisplayDialog("READ", result.toString());
			 else {
				// Reached only on success, when both fields were set by doInBackground.
				mTextViewCertData.setText(certData.getSubjectDN().getName());
				// decodeByteArray returns null for bytes it cannot decode, which clears the image
				// view.
				Bitmap bitmap = BitmapFactory.decodeByteArray(picData, 0, picData.length);
				mImageViewPic.setImageBitmap(bitmap);
			 }
		 }
		 
	 }
}
