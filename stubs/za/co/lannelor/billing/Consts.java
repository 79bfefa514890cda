/* Stand-in for the in-app billing constants: the purchase states and response codes the Store handles. */
package za.co.lannelor.billing;

public class Consts {
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
