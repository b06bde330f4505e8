package com.solnonia.hvat.message.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.solnonia.format.TimeUtils;
import com.solnonia.hvat.message.Message2;
import com.solnonia.hvat.dao.HvatDatabase;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.app.VtApplication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * An assortment of helper methods and database access.
 */
public class MessageHelper {

	/**
	 * Sends an SMS to the desired phone number.
	 *
	 * @param phoneNumber A string representing the phone number to be sent to.
	 * @param message     A string representing the message to send.
	 */
	private static void sendSms(String phoneNumber, String message) {
		if (!TextUtils.isEmpty(phoneNumber)) {
			SmsManager sms = SmsManager.getDefault();
			ArrayList<String> parts = sms.divideMessage(message);
			sms.sendMultipartTextMessage(phoneNumber, null, parts, null, null);
		}
	}

	/**
	 * Returns the device's phone number.
	 *
	 * @param context The context within which to ask for the phone number.
	 * @return Returns the device's phone number if it's available. null otherwise.
	 */
	private static String getPhoneNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	/**
	 * Returns a string representing the address for which this device is located.
	 *
	 * @param address The address to format.
	 * @return A string representing as many details as are available from the object.
	 */
	public static String formatAddress(Address address) {
		// Gets the essential details, avoiding null exceptions
		String formattedAddress =
				(address != null ?
						(address.getAddressLine(0) == null ? "" : address.getAddressLine(0))
								+ (address.getLocality() == null ? "" : ", " + address.getLocality() + ", ") + "\n"
								+ (address.getAdminArea() == null ? "" : address.getAdminArea())
								+ (address.getCountryName() == null ? "" : ", " + address.getCountryName())
								+ (address.getPostalCode() == null ? "" : ", " + address.getPostalCode())
								: VtApplication.instance.getString(R.string.unknown_address));
		return formattedAddress;
	}

	/**
	 * Formats the given locations longitude and latitude into a string spaced for readability and
	 * correct decimal places.
	 *
	 * @return A formatted string representing the given location's longitude and latitude,
	 * or if the location is null, then the unknown latitude/longitude text is returned.
	 */
	public static String formatLocation(Location location) {
		String formattedLocation =
				(location != null ?
						" ("
								+ String.format(Locale.US, "%6.3f", location.getLatitude())
								+ ","
								+ String.format(Locale.US, "%6.3f", location.getLongitude())
								+ " )"
						: VtApplication.instance.getString(R.string.unknown_latitude_longitude));

		return formattedLocation;
	}

	/**
	 * Returns message string associated with myMessage key stored with the shared preferences for
	 * this application. If no message is stored, then the empty_string resource is returned.
	 *
	 * @param context
	 * @return The Message that would be sent if the message button was pushed.
	 * @see com.solnonia.hvat.message.main.MessageHelper#setMessage(android.content.Context, java.lang.String)
	 */
	public static String getMessage(Context context) {
		final SharedPreferences sharedPref = context.getSharedPreferences("com.solnonia.messageapp", Context.MODE_PRIVATE);
		String defaultMessage = context.getResources().getString(R.string.empty_string);
		String myMessage = sharedPref.getString("myMessage", defaultMessage);
		return myMessage;
	}

	/**
	 * Persists the user's message into shared preferences for the application.
	 *
	 * @param context
	 * @param message The message to be persisted.
	 * @see com.solnonia.hvat.message.main.MessageHelper#getMessage(android.content.Context)
	 */
	public static void setMessage(Context context, String message) {
		final SharedPreferences sharedPref = context.getSharedPreferences("com.solnonia.messageapp", Context.MODE_PRIVATE);
		final SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
		sharedPrefEdit.putString("myMessage", message);
		sharedPrefEdit.commit();
	}

	/**
	 * Get's the User's name from shared preferences.
	 *
	 * @param context
	 * @return My name, if it exists. Otherwise an empty string.
	 * @see com.solnonia.hvat.message.main.MessageHelper#setName(android.content.Context, java.lang.String)
	 */
	public static String getName(Context context) {
		final SharedPreferences sharedPref = context.getSharedPreferences("com.solnonia.messageapp", Context.MODE_PRIVATE);
		return sharedPref.getString("myName", "");
	}

	/**
	 * Persists the user's name into shared preferences for the application.
	 *
	 * @param context
	 * @param name    The name provided by the user.
	 * @see com.solnonia.hvat.message.main.MessageHelper#getName(android.content.Context)
	 */
	public static void setName(Context context, String name) {
		final SharedPreferences sharedPref = context.getSharedPreferences("com.solnonia.messageapp", Context.MODE_PRIVATE);
		final SharedPreferences.Editor sharedPrefEdit = sharedPref.edit();
		sharedPrefEdit.putString("myName", name);
		sharedPrefEdit.commit();
	}

	/**
	 * Sends the message as SMS to all the stored contacts.
	 *
	 * @param context
	 * @param message
	 */
	public static void sendToContacts(Context context, String message) {
		HvatDatabase vtDatabase = HvatDatabase.getInstance(context);
		List<Message2> messageList = vtDatabase.messageDao.getAll();
		String contactList = "";
		for (Message2 thisMessage : messageList) {
			sendSms(thisMessage.getPhoneNumber(), message);
			contactList = thisMessage.getEmail() + ", " + contactList;
		}
	}

	/**
	 * Sends a message describing the sender's current location to all the stored contacts. If the
	 * location is null, the map link is replaced by a "not available" text. If the name, message
	 * or contacts are missing, an error toast is shown instead.
	 *
	 * @param context
	 * @param location
	 * @param address
	 */
	public static void sendLocationMessage(Context context, Location location, Address address) {
		HvatDatabase vtDatabase = HvatDatabase.getInstance(context);
		List<Message2> messageList = vtDatabase.messageDao.getAll();
		DateTime current = DateTime.now();
		String pushedAt = TimeUtils.instance.formatDateYy(current, DateFormat.is24HourFormat(context));
		String mapsLink;

		String myName = getName(context);

		String myPhone = getPhoneNumber(context);
		if (myPhone == null) myPhone = "";

		String myMessage = getMessage(context);

		String lonlat = formatLocation(location);
		String myAddrLine1 = formatAddress(address);

		if (location != null) {
			Uri mapsLinkUri = Uri.parse("http://maps.google.com/maps?q="
					+ location.getLatitude() + ","
					+ location.getLongitude());
			mapsLink = mapsLinkUri.toString();
			mapsLink = String.format(context.getString(R.string.click_link_to_view_map_format), mapsLink);
		} else {
			mapsLink = context.getString(R.string.map_location_not_available);
		}

		if ("".equals(myMessage) || "".equals(myName) || messageList.size() <= 0) {
			Toast.makeText(context, context.getString(R.string.error_configure_first), Toast.LENGTH_LONG).show();
		} else {
			String message = myName
					+ String.format(context.getString(R.string.send_message_pushed_at_format), pushedAt)
					+ "\n"
					+ "\n" + String.format(context.getString(R.string.send_message_phone_format), myPhone)
					+ "\n"
					+ "\n" + String.format(context.getString(R.string.send_message_content_format), myMessage)
					+ "\n"
					+ "\n" + myAddrLine1
					+ "\n"
					+ "\n" + String.format(context.getString(R.string.send_message_location_format), lonlat)
					+ "\n"
					+ "\n" + mapsLink;

			String toastMessage = String.format(context.getString(R.string.sending_sms_format), message);
			Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
			sendToContacts(context, message);
		}
	}

	/**
	 * Gathers the various validations and makes them accessible externally just by calling this
	 * method.
	 */
	public static Collection<String> getValidationErrors(Context context) {
		Collection<String> errors = new ArrayList<String>();

		if (TextUtils.isEmpty(getName(context))) {
			errors.add(context.getString(R.string.error_required_name));
		}

		if (TextUtils.isEmpty(getMessage(context))) {
			errors.add(context.getString(R.string.error_required_message));
		}

		Message2 message = HvatDatabase.getInstance(context).messageDao.getFirst();

		if (message == null) {
			errors.add(context.getString(R.string.error_enter_contact));
		}

		return errors;
	}

	// The same settings and actions under the names the configure screen uses.

	public static String getMessageName(Context context) {
		return getName(context);
	}

	public static void setMessageName(Context context, String name) {
		setName(context, name);
	}

	public static String getMessageContent(Context context) {
		return getMessage(context);
	}

	public static void setMessageContent(Context context, String message) {
		setMessage(context, message);
	}

	public static void sendMessage(Context context, String message) {
		sendToContacts(context, message);
	}

	public static Collection<String> getConfigurationWarnings(Context context) {
		return getValidationErrors(context);
	}
}
