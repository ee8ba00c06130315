/*
 * Fetches the device's advertising ID off the main thread and caches it together with a
 * tracking-allowed flag. request starts an AsyncTask that queries Google Play services in the
 * background. On completion it writes id and status into this object, then clears processing.
 * Callers poll getProcessing until it is false, then read getId and getStatus.
 */
package jp.co.obnonix.DeltaApp;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdentifier {
	
	/**
	 * Stays empty until a lookup succeeds, and setId maps null to empty, so getId never returns
	 * null.
	 */
	private String id = "";
	/**
	 * True only after a successful lookup reports that limit-ad-tracking is off.
	 */
	private boolean status = false;
	private boolean processing = false;
	
	public void setId(String s){
		id = (s == null) ? "" : s;
	}
	
	public String getId(){
		return id;
	}
	
	public void setStatus(boolean bStatus){
		status = bStatus;
	}
	
	public boolean getStatus(){
		return status;
	}
	
	public void setProcessing(boolean bProcessing){
		processing = bProcessing;
	}
	
	public boolean getProcessing(){
		return processing;
	}
	
	/**
	 * Returns true whatever happens: a failed lookup shows only as id and status keeping their
	 * previous values. AsyncTask requires execute on the main thread and later runs onPostExecute
	 * there, so processing is set to true here before it can be cleared.
	 */
	public boolean request(Context context){
		AsyncAdvertisingIdentifier pr = new AsyncAdvertisingIdentifier(context, this);
		pr.execute();
		processing = true;
		
		return true;
	}
	
	private class AsyncAdvertisingIdentifier extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {
		private Context context = null;
		private AdvertisingIdentifier identifier = null;
		
		public AsyncAdvertisingIdentifier(Context cont, AdvertisingIdentifier ident){
			context = cont;
			identifier = ident;
		}

		@Override
		protected AdvertisingIdClient.Info doInBackground(Void... arg0) {
			AdvertisingIdClient.Info adInfo = null;
			try {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			}catch(IllegalStateException e){
			}catch(GooglePlayServicesRepairableException e){
			}catch(IOException e){
			}catch(GooglePlayServicesNotAvailableException e){
			}catch(NullPointerException e){
			}
			 
			return adInfo;
		}

		@Override
		protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
			 if (adInfo != null) {
				 identifier.setId(adInfo.getId());
				 identifier.setStatus(!adInfo.isLimitAdTrackingEnabled());
			 }
			 // Runs whether or not the lookup succeeded, so a poller on getProcessing always sees
			 // it end.
			 identifier.setProcessing(false);
		}
	}

}
