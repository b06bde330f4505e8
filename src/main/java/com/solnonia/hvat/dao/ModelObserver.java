/*
 * Watches one model row and calls the listener whenever the provider reports a version newer than
 * the last one seen. register checks once right away, then listens on the provider's URI. Each
 * change notification repeats the check and advances the stored timestamp, so each newer version
 * is reported once. Listening continues until unregister is called.
 */
package com.solnonia.hvat.dao;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.solnonia.model.IModel;
import com.solnonia.vtlib.provider.adapters.ModelAdapter;

public class ModelObserver<T extends IModel> {
	
	
	public static interface Listener {
		void onValueChanged(long id, long version);
	}

	private ContentResolver resolver;
	private ModelAdapter<T> provider;
	private long modelId;
	private long timestamp;
	private Listener listener;
	
	private ContentObserver observer = new ContentObserver(new Handler()) {
		
		@Override
		public void onChange(boolean selfChange) {
			onChange(selfChange, null);
		}
		
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			notifyIfChanged();
		}
	};

	public ModelObserver(ContentResolver resolver, ModelAdapter<T> provider, long modelId, long timestamp, Listener listener) {
		this.resolver = resolver;
		this.provider = provider;
		this.modelId = modelId;
		this.timestamp = timestamp;
		this.listener = listener;
	}

	public ModelObserver(ContentResolver resolver, ModelAdapter<T> provider, T model, Listener listener) {
		if (model == null) {
			this.modelId = 0;
			this.timestamp = 0;
		} else {
			// The model's created millis serve as the watched id and its deleted millis as the
			// starting timestamp; a null model gives id 0, which register ignores.
			this.modelId = model.getCreatedMillis();
			this.timestamp = model.getDeletedMillis();
		}
		this.resolver = resolver;
		this.provider = provider;
		this.listener = listener;
	}
	
	public void register() {
		// A non-positive id leaves nothing to watch, so neither the first check nor the
		// registration happens.
		if (modelId > 0) {
			notifyIfChanged();
			resolver.registerContentObserver(provider.getUri(), false, observer);
		}
	}
	
	public void unregister() {
		resolver.unregisterContentObserver(observer);
	}
	
	private void notifyIfChanged() {
		// A non-null result is taken as the new version and becomes the baseline for the next
		// comparison.
		Long lastUpdate = provider.getVersionIfNewer(modelId, timestamp);
		if (lastUpdate != null) {
			timestamp = lastUpdate;
			if (listener != null) {
				listener.onValueChanged(modelId, timestamp);
			}
		}
	}
	
}
