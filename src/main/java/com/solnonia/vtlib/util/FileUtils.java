package com.solnonia.vtlib.util;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.solnonia.model.IDriverDaily;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.model.impl.Dvir;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileUtils {
	/**
	 * Computed once, when the class loads, under the public Pictures directory.
	 */
	public static final String dvirSignatureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Roadlog" + File.separator + File.separator + "DvirSignatures";
	public static final String workOrderSignatureDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + "Roadlog" + File.separator + File.separator + "WorkOrderSignatures";

	/**
	 * Built from the driver name and the log date's toString(). The name is used exactly as given.
	 */
	public static String getDotFileName(IDriverDaily driverDaily) {
		return driverDaily.getDriverName() + "_DOT_" + driverDaily.getLogDate().toString() + ".pdf";
	}

	public static String getDvirFileName(Account account, Dvir dvir){
		return buildDvirFileName(account.name, dvir);
	}

	public static String buildDvirFileName(String accountName, Dvir dvir){
		// The timestamp pattern uses dashes and an underscore instead of colons and spaces.
		return accountName + "_DVIR_" + dvir.getStartTime().toString("yyyy-MM-dd_HH-mm-ss") + ".pdf";
	}

	/**
	 * Creates the storage directory if it does not exist yet and returns it.
	 *
	 * @return the storage directory
	 */
	public static File getStorageDir(Context context){
		// Check if the dir is already created, if not, create it.
		File dir = new File(Environment.getExternalStorageDirectory(),
				context.getResources().getString(R.string.app_name));

		// mkdirs runs only when the directory is missing. If it fails, the error is only logged
		// and the directory is still returned, so callers must handle a directory that does not
		// exist.
		if (!dir.exists() && !dir.mkdirs())
			Log.e("VtFileUtils", "failed to create storage directory");

		return dir;
	}

	/**
	 * Closes a stream, logging any error instead of throwing it.
	 *
	 * @param closeable The stream to close.
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (IOException e) {
			Log.e("VtFileUtils", "Could not close stream", e);
		}
	}

	/**
	 * Returns a file Uri before Android N on apps that are not Knox-enabled, otherwise a FileProvider content Uri.
	 */
	public static Uri getFileUri(Context context, File file){
		// The else branch needs the authority string to match the FileProvider declared for the
		// app, or getUriForFile throws.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N
				&& !context.getResources().getBoolean(R.bool.is_knox_enabled_app))
			return Uri.fromFile(file);
		else
			return FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), file);
	}
}
