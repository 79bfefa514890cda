/* Stand-in for the in-app billing service: billing is supported, but it answers unpaid; no purchase completes by itself. */
package za.co.lannelor.billing;

import android.content.Context;

public class BillingService {
	private Context mContext;

	public static class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Returns false once unbound (no service to ask); otherwise reports in-app billing as supported.
	 */
	public boolean checkBillingSupported() {
		return checkBillingSupported(null);
	}

	public boolean checkBillingSupported(String itemType) {
		if (mContext == null) {
			return false;
		}
		ResponseHandler.checkBillingSupportedResponse(true, itemType);
		return true;
	}

	/**
	 * The purchase dialog is never completed: the request is answered as cancelled by the user and
	 * no purchase state follows.
	 */
	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		if (mContext == null) {
			return false;
		}
		// The item type and developer payload are ignored; every request is answered as cancelled.
		ResponseHandler.responseCodeReceived(new RequestPurchase(productId), Consts.ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	/**
	 * Nothing was ever purchased, so the restore succeeds without any purchase state.
	 */
	public boolean restoreTransactions() {
		if (mContext == null) {
			return false;
		}
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
		mContext = null;
	}
}
