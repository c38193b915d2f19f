/*
 * Runs a SafetyNet device attestation and shows a warning screen when the response fails its
 * checks or reports no basic integrity. start stores the API key. If the rootCheckEnabled resource
 * is on and SdkCore is not in debug mode, it either sends the request at once or registers a
 * connectivity receiver that sends it once a network appears. Before each request the object
 * records a fresh nonce, the request time, the app's signing-cert digests and its APK digest. The
 * success listener later checks the signed payload against exactly those fields, so they must be
 * set before a response can arrive. Unavailable services, null responses and API failures are only
 * reported through SdkCore.listener.logScreen.
 */
package app.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;

import com.gardafen.members.sdk.MainActivity;
import com.gardafen.members.sdk.SdkCore;
import com.gardafen.members.sdk.data.Field2;
import com.gardafen.members.sdk.data.Screen;
import com.gardafen.members.sdk.views.ClickActionListener;

import app.ui.AppUtils;
import app.ui.DebugLog;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import app.db.BoolIds;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;

/**
 * One instance serves one activity. The nonce, request time and digest fields are overwritten by
 * every request, so a response is always checked against the most recently sent request.
 */
public final class RootCheck {

	/**
	 * Used only by verifyJws to match the attestation certificate's common name or DNS subject
	 * alternative names against the expected host.
	 */
	private static final HostnameMatcher hostnameMatcher = new HostnameMatcher();
	/**
	 * Two minutes, that is 120000 ms. validatePayload rejects a payload whose timestamp is more
	 * than this after requestTimeMillis.
	 */
	private static int maxResponseDurationMs = 2 * 60 * 1000;
	/**
	 * SecureRandom supplies the 24 random bytes at the start of every nonce.
	 */
	private final Random random = new SecureRandom();
	private MainActivity activity;

	private BroadcastReceiver attestationReceiver;
	/**
	 * Drops any pending connectivity receiver before validating, so a later network change cannot
	 * start a second request.
	 */
	private OnSuccessListener<SafetyNetApi.AttestationResponse> successListener = new OnSuccessListener<SafetyNetApi.AttestationResponse>() {

		@Override
		public void onSuccess(SafetyNetApi.AttestationResponse response) {
			DebugLog.info(this, "onSuccess");

			unregisterReceiver();

			handleResponse(response);
		}
	};
	/**
	 * Only logs the failure and drops the receiver. No warning screen is shown, and SdkCore.rooted
	 * is left unchanged.
	 */
	private OnFailureListener failureListener = new OnFailureListener() {
		@Override
		public void onFailure(Exception e) {
			DebugLog.error(this, "onFailure");

			String rootCheckFailureDescription = e.getMessage();

			// An ApiException is described by its status-code name and status message rather than
			// getMessage(). For example, it would read "NETWORK_ERROR: ..." if that were the
			// status code.
			if (e instanceof ApiException) {
				ApiException apiException = (ApiException) e;
				String RootCheckErrorText = CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()) + ": " + apiException.getStatusMessage();
				DebugLog.error(this, "Root check ApiException: " + RootCheckErrorText);
				rootCheckFailureDescription = RootCheckErrorText;
			} else {
				DebugLog.error(this, "Root check Exception: " + rootCheckFailureDescription);
			}

			// The report path joins the Play services version, the device description and the
			// failure text with slashes.
			SdkCore.listener.logScreen("notifications/root_check_failure/" + getPlayServicesVersion() + "/" + getDeviceDescription() + "/" + rootCheckFailureDescription );
			SdkCore.flushTracker();

			unregisterReceiver();
		}
	};
	/**
	 * A null key makes startAttestation return without doing anything.
	 */
	private String apiKey;
	/**
	 * Holds the nonce bytes sent with the latest request. validatePayload compares their no-wrap
	 * Base64 form with the payload's nonce.
	 */
	private byte[] nonce;
	/**
	 * Taken just before attest() is called. It is the start point for the maxResponseDurationMs
	 * check.
	 */
	private long requestTimeMillis;
	/**
	 * Holds the signing-cert digests in package order. Arrays.equals in validatePayload requires
	 * the payload's list to have the same count and order.
	 */
	private List<String> apkCertDigests;
	private String apkDigest;
	/**
	 * Set by verifyJws or validatePayload when a check fails. It is appended to the rooted-device
	 * report.
	 */
	private String errorReason;

	public RootCheck(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Returns a list of SHA-256 digests of the APK signing certs.
	 */
	private static List<String> getSigningCertDigests(Context context, String pakageName) {
		List<String> certDigests = new ArrayList<>();
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(pakageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return certDigests;
		}
		for (Signature signature : packageInfo.signatures) {
			byte[] cert = signature.toByteArray();
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("SHA-256");
				md.update(cert);
				String digest = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
				certDigests.add(digest);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return certDigests;
	}

	/**
	 * Returns the no-wrap Base64 form of the APK's SHA-256 digest. validatePayload compares it as
	 * a string with the payload's APK digest.
	 */
	private static String getApkDigest(Context context) {
		byte[] apk = readApkBytes(context);
		String apkBase64 = Base64.encodeToString(apk, Base64.NO_WRAP);
		return apkBase64;
	}

	/**
	 * Computes the SHA-256 digest of the APK.
	 */
	private static byte[] readApkBytes(Context context) {
		String apkPath = context.getPackageCodePath();
		try {
			return digestStream(new FileInputStream(apkPath), "SHA-256");
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Computes a digest of the given InputStream based on the supplied algorithm.
	 */
	private static byte[] digestStream(InputStream in, String algo) throws Throwable {
		// Reading the stream to its end through DigestInputStream feeds every byte into md. The
		// finally block closes the source stream even if a read throws.
		MessageDigest md = MessageDigest.getInstance(algo);
		try {
			DigestInputStream dis = new DigestInputStream(in, md);
			byte[] buffer = new byte[2048];
			int count = 0;
			// The loop ends only when read returns -1 at end of stream. The buffer contents are
			// not used.
			while (count != -1) {
				count = dis.read(buffer);
			}
			dis.close();
		} finally {
			in.close();
		}
		return md.digest();
	}

	/**
	 * Returns the version name of the Play services package, or a fixed explanatory text. The
	 * result only appears in log paths.
	 */
	private String getPlayServicesVersion() {
		PackageManager packageManager = activity.getPackageManager();
		if (packageManager == null) {
			return "no package manager";
		}
		try {
			GoogleApiAvailability.getInstance();
			PackageInfo packageInfo = packageManager.getPackageInfo("com.google.android.gms", 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "play services package not found";
		}
	}

	/**
	 * Nonce layout is 24 random bytes followed by the string's bytes in the default charset. For a
	 * 13-digit time plus a 36-character UUID, that is 24 + 49 = 73 bytes.
	 */
	private byte[] buildNonce(String stringData) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] randomBytes = new byte[24];
		random.nextBytes(randomBytes);
		try {
			baos.write(randomBytes);
			baos.write(stringData.getBytes());
		} catch (IOException e) {
			// ByteArrayOutputStream inherits the checked IOException from OutputStream.write, so a
			// null nonce is returned on that path.
			return null;
		}
		return baos.toByteArray();
	}

	private void startAttestation() {
		Resources res = activity.getResources();
		boolean shouldCheck = res.getBoolean(BoolIds.rootCheckEnabled) && !SdkCore.debugMode;

		// When the check is disabled, in debug mode or without a key, nothing is registered or
		// sent.
		if (!shouldCheck || apiKey == null) {
			return;
		}

		// check whether the attestation API client is available
		boolean isAttestationAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
		if (!isAttestationAvailable) {
			DebugLog.error(this, "Error: SafetyNet Attestation API is not available");
			SdkCore.listener.logScreen("notifications/root_check_not_available/" + getPlayServicesVersion() + "/" + getDeviceDescription());
			SdkCore.flushTracker();
			return;
		}

		// Only send a request to the Attestation API if there is an available network
		// connection. If there isn't, register for changes in the network state so
		// attestation can be started once the network is back.
		boolean isNetworkAvailable = AppUtils.isNetworkAvailable(activity);

		DebugLog.info(this, "initializing, isNetworkAvailable " + isNetworkAvailable);

		if (isNetworkAvailable) {
			sendAttestationRequest();
		} else {
			// Only one receiver is kept. It is unregistered when connectivity returns, so
			// later connectivity events do not send another request.
			attestationReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// If connectivity has been regained, run the attestation
					boolean isConnected = AppUtils.isNetworkAvailable(context);
					DebugLog.info(this, "connectivity change event, isNetworkAvailable " + isConnected);
					if (isConnected) {
						unregisterReceiver();
						sendAttestationRequest();
					}
				}
			};

			// Registered on the activity. It is removed by unregisterReceiver from onReceive,
			// either listener, or stop.
			activity.registerReceiver(attestationReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/**
	 * Sets SdkCore.rooted and sends the report before looking up the screen. The flag stays set
	 * even when the screen is missing or marked do_not_show.
	 */
	private void showRootedDeviceWarning() {
		SdkCore.rooted = true;
		String rootedDeviceDetails = getDeviceDescription();
		if (errorReason != null) {
			rootedDeviceDetails += ", " + errorReason;
		}
		SdkCore.listener.logScreen("notifications/rooted_device/" + rootedDeviceDetails);
		SdkCore.flushTracker();

		Screen rootedWarningScreen = SdkCore.eventSink.findScreenByName("RootedDeviceWarning");

		if (rootedWarningScreen == null) {
			SdkCore.listener.logScreen("notifications/root_check_no_warning_screen/" +  "RootedDeviceWarning screen not found");
			SdkCore.flushTracker();
			return;
		}

		String alertTitle = "";
		String alertMessage = "";

		Object screenDataObj = rootedWarningScreen.data.get("screen_data");

		// The alert texts come only from a JSONObject under screen_data. optString gives "" for
		// missing keys, and do_not_show true suppresses the alert after the report was sent.
		if (rootedWarningScreen.data.containsKey("screen_data") && screenDataObj instanceof JSONObject) {
			JSONObject screenData = (JSONObject) screenDataObj;

			alertTitle = screenData.optString("alert_title");
			alertMessage = screenData.optString("alert_message");

			boolean doNotShow = screenData.optBoolean("do_not_show");
			if (doNotShow) {
				return;
			}
		}

		// Handlers are attached by field name. Continue clears pendingRootWarning and resumes the
		// launch, Exit finishes the activity, and other fields keep their own actions.
		for (Field2 field : rootedWarningScreen.fields) {
			if (field.name.equals("continueButton")) {
				field.clickActionListener = new ClickActionListener() {
					@Override
					public void onClick(Field2 field2) {
						SdkCore.listener.trackEvent("Continue Button Pressed", "rooted_device_notification", "");
						SdkCore.flushTracker();
						activity.pendingRootWarning = false;
						activity.continueLaunch(true);
					}
				};
			} else if (field.name.equals("exitButton")) {
				field.clickActionListener = new ClickActionListener() {
					@Override
					public void onClick(Field2 field2) {
						SdkCore.listener.trackEvent("Exit Button Pressed", "rooted_device_notification", "");
						SdkCore.flushTracker();
						activity.finish();
					}
				};
			}
		}

		activity.showAlertScreen(null, alertTitle, rootedWarningScreen.title, alertMessage, null, rootedWarningScreen.fields, false, null, true);
	}

	/**
	 * Accepts exactly three dot-separated parts and decodes the middle one as URL-safe Base64. Any
	 * other shape gives null, which validatePayload rejects.
	 */
	private AttestationPayload parsePayload(String jwsResult) {
		if (jwsResult == null) {
			return null;
		}
		String[] jwsParts = jwsResult.split("\\.");
		if (jwsParts.length == 3) { // header, payload, signature
			String payloadString = jwsParts[1];
			byte[] payload = Base64.decode(payloadString, Base64.URL_SAFE);
			return AttestationPayload.parse(new String(payload));
		}
		return null;
	}

	/**
	 * Sets nonce, apkCertDigests and apkDigest before calling attest, because the success listener
	 * reads them when the response arrives.
	 */
	private void sendAttestationRequest() {

		DebugLog.info(this, "sending SafetyNet attestation request...");

		// Create a nonce from random bytes, the current time and a random UUID
		String nonceData = System.currentTimeMillis() + UUID.randomUUID().toString();
		// The nonce string is the current millis followed directly by a random UUID, for example
		// thirteen digits then 36 characters.
		nonce = buildNonce(nonceData);

		apkCertDigests = getSigningCertDigests(activity, activity.getPackageName());
		apkDigest = getApkDigest(activity);

		SafetyNetClient client = SafetyNet.getClient(this.activity);
		requestTimeMillis = System.currentTimeMillis();
		Task<SafetyNetApi.AttestationResponse> task = client.attest(nonce, apiKey);
		task.addOnSuccessListener(successListener);
		task.addOnFailureListener(failureListener);
	}

	/**
	 * Runs four checks in order: JWS parsing, signature verification yielding the signing
	 * certificate, that certificate's validity period, and its host name. The first failure sets
	 * errorReason and returns false.
	 */
	private boolean verifyJws(String jwsResult) {
		JsonWebSignature jwsData;
		try {
			jwsData = JsonWebSignature.parser(GsonFactory.getDefaultInstance()).parse(jwsResult);
		} catch (IOException e) {
			errorReason = "Failure: " + jwsResult + " is not valid JWS format.";
			return false;
		}

		// Verifies that the signature in jwsData is valid.
		X509Certificate attestationCert;
		try {
			attestationCert = jwsData.verifySignature();
			if (attestationCert == null) {
				errorReason = "Failure: Signature verification failed.";
				return false;
			}
		} catch (GeneralSecurityException e) {
			errorReason = "Failure: Error during cryptographic verification of the JWS signature.";
			return false;
		}

		try {
			attestationCert.checkValidity();
		} catch (CertificateExpiredException e) {
			errorReason = "CertificateExpiredException: " + e.getMessage();
			return false;
		} catch (CertificateNotYetValidException e) {
			errorReason = "CertificateNotYetValidException: " + e.getMessage();
			return false;
		}

		// Verifies that the leaf certificate is issued to the hostname
		// attest.android.com.
		String attestationCertDnsName = "attest.android.com";
		// HostnameMatcher accepts the certificate if its CN or a DNS subject alternative name
		// equals this host or is a wildcard covering it.
		if (!hostnameMatcher.verifyHostname(attestationCertDnsName, attestationCert)) {
			errorReason = "Hostname validation failed";
			return false;
		}
		return true;
	}

	/**
	 * A null payload returns false without setting errorReason. Otherwise the checks run in this
	 * order: nonce, package name (ignoring case), response time, cert digests, then APK digest.
	 */
	private boolean validatePayload(AttestationPayload payload) {
		if (payload == null) {
			return false;
		}
		if (!Base64.encodeToString(nonce, Base64.NO_WRAP).trim().equals(payload.getNonce())) {
			errorReason = "nonce did not match";
			return false;
		}
		if (!activity.getPackageName().equalsIgnoreCase(payload.getApkPackageName())) {
			errorReason = "package name in response: " + payload.getApkPackageName() + " does not match application package name";
			return false;
		}

		// For example, with a request at 1000 and a payload timestamp of 121001, the difference is
		// 120001. That exceeds 120000, so the payload is rejected.
		long timeDifference = payload.getTimestampMs() - requestTimeMillis;
		if (timeDifference > maxResponseDurationMs) {
			errorReason = "duration response " + timeDifference + " exceeds permitted duration of " + maxResponseDurationMs;
			return false;
		}

		Object[] apkCerts = apkCertDigests.toArray();
		Object[] apkPackageCertDigestSha256 = payload.getApkCertificateDigestSha256();
		if (!Arrays.equals(apkCerts, apkPackageCertDigestSha256)) {
			errorReason = "invalid apkCertificateDigest";
			return false;
		}

		if (!apkDigest.equals(payload.getApkDigestSha256())) {
			errorReason = "invalid ApkDigest";
			return false;
		}
		return true;
	}

	/**
	 * A null response or null JWS is only logged. A failed signature or payload check shows the
	 * warning.
	 */
	private void handleResponse(SafetyNetApi.AttestationResponse response) {
		if (response == null) {
			DebugLog.error(this, "Error: SafetyNet response null");
			SdkCore.listener.logScreen("notifications/root_check_response_null/" + getPlayServicesVersion() + "/" + getDeviceDescription());
			SdkCore.flushTracker();
			return;
		}

		String jwsResult = response.getJwsResult();

		if (jwsResult == null) {
			DebugLog.error(this, "Error: SafetyNet getJwsResult() null");
			SdkCore.listener.logScreen("notifications/root_check_jws_result_null/" + getPlayServicesVersion() + "/" + getDeviceDescription());
			SdkCore.flushTracker();
			return;
		}

		// The resulting JWS consists of three dot-separated, base64-encoded parts:
		// header, payload and signature. The payload is only trusted after the
		// signature has been verified and its contents match the request.
		if (!verifyJws(jwsResult)) {
			DebugLog.error(this, "Error: response validation failed");
			showRootedDeviceWarning();
			return;
		}

		AttestationPayload payload = parsePayload(jwsResult);
		if (!validatePayload(payload)) {
			DebugLog.error(this, "Error: payload validation failed");
			showRootedDeviceWarning();
			return;
		}

		// Warn when the payload reports that the device failed the integrity check.
		if (!payload.hasBasicIntegrity()) {
			showRootedDeviceWarning();
		}
	}

	/**
	 * Does nothing unless a connectivity receiver was created.
	 */
	public void stop() {
		if (attestationReceiver != null) {
			unregisterReceiver();
		}
	}

	/**
	 * The key is stored before startAttestation checks it, so passing null leaves nothing started.
	 */
	public void start(String apiKey) {
		this.apiKey = apiKey;
		startAttestation();
	}

	/**
	 * Gives manufacturer, model, "Android" plus release, and build ID, separated by commas. It is
	 * used in every report path.
	 */
	public static String getDeviceDescription() {
		return android.os.Build.MANUFACTURER
				+ ", "
				+ android.os.Build.MODEL
				+ ", "
				+ "Android "
				+ Build.VERSION.RELEASE
				+ ", "
				+ Build.ID
				;
	}

	/**
	 * Every exception is swallowed, so the listeners can call this whether or not a receiver was
	 * ever registered.
	 */
	private void unregisterReceiver() {
		try {
			activity.unregisterReceiver(attestationReceiver);
		} catch (Exception e) {
			// receiver was not registered
		}
	}

}
