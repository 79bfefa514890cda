/* Stand-in for the in-app billing response dispatcher: hands answers to the registered observer on its Handler. */
package za.co.lannelor.billing;

public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	private static synchronized PurchaseObserver getObserver() {
		return sPurchaseObserver;
	}

	static void checkBillingSupportedResponse(final boolean supported, final String type) {
		final PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				@Override
				public void run() {
					observer.onBillingSupported(supported, type);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				@Override
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request, final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				@Override
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}

	/**
	 * Delivers a purchase state change to the registered observer. The billing stand-in never calls
	 * this: only a test's own call completes a purchase.
	 */
	public static void purchaseResponse(final Consts.PurchaseState purchaseState, final String itemId,
			final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = getObserver();
		if (observer != null) {
			observer.mHandler.post(new Runnable() {
				@Override
				public void run() {
					observer.onPurchaseStateChange(purchaseState, itemId, purchaseTime, developerPayload);
				}
			});
		}
	}
}
