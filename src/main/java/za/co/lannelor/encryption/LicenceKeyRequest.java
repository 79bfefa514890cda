/*
 * A plain bean for the fields of one licence key request: each field has a getter and a setter,
 * nothing is checked or derived, and each value goes out exactly as the caller set it, with unset
 * strings left null.
 */
package za.co.lannelor.encryption;

/**
 * The body of a licence key request, written as JSON by Jackson.
 */
public class LicenceKeyRequest {

	private String authToken;

	private String uuId;

	private String appId;

	private String assetId;

	/**
	 * A primitive int, so a request whose user id is never set carries 0 rather than null.
	 */
	private int userId;

	private String deviceId;

	private String publicKey;

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getUuId() {
		return uuId;
	}

	public void setUuId(String uuId) {
		this.uuId = uuId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAssetId() {
		return assetId;
	}

	public void setAssetId(String assetId) {
		this.assetId = assetId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
}
