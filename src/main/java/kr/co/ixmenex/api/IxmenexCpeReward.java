/*
 * Runs a two-request reward claim against a remote service, tracking progress as an integer step
 * that StepManager stores for the context. start and action read that step, and the step-200 path
 * schedules the network work on a single-thread executor. EncryptAsyncTask gathers device
 * parameters and posts them to an encrypt endpoint; on success it adds the returned RESULT_MESSAGE
 * as "key". RewardAsyncTask then posts the same map to a reward endpoint and sets step 300 on
 * success. Every outcome goes to the callback as a success flag, the current step and a result
 * code string, so a callback must be set before start or action.
 */
package kr.co.ixmenex.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IxmenexCpeReward {

	/**
	 * Shared by all instances. runEncrypt shuts it down after each submission and replaces it only
	 * once it has terminated.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	private Context context;
	/**
	 * Filled when EncryptAsyncTask builds its parameters, then read and extended by both tasks; it
	 * is null before the first run.
	 */
	private Map<String, String> deviceParams;
	/**
	 * Placeholder that throws on any result, so any branch that reports fails until a real
	 * callback is set.
	 */
	private IxmenexCpeRewardCallback callback = new IxmenexCpeRewardCallback() {
		@Override
		public void onResult(boolean isSuccessful, Integer stepInfo, String resultCode) {
			throw new RuntimeException("setIxmenexCpeRewardCallback should be called before start()");
		}
	};

	public void setIxmenexCpeRewardCallback(IxmenexCpeRewardCallback cb) {
		callback = cb;
	}

	public IxmenexCpeReward(Context context) {
		this.context = context;
	}

	/**
	 * Step 0 moves to 100 and reports success with code 1, with no network call. Step 200 resumes
	 * the claim. Step 300 reports failure with -20200. Any other step, such as a negative one left
	 * by an earlier failure, reports failure with -1.
	 */
	public void start() {
		int step = StepManager.getStep(context);
		switch (step) {
		case 200:
			runEncrypt();
			break;
		case 0:
			StepManager.setStep(context, 100);
			
			callback.onResult(true, step, String.valueOf(1));

			break;

		case 300:
			callback.onResult(false, step, String.valueOf(-20200));
			break;
		default:
			callback.onResult(false, step, String.valueOf(-1));
			break;
		}
	}
	
	/**
	 * For steps 0, 100 and 200 it stores 200 before running, so a later start resumes the claim.
	 * Unlike start, it reports true with -20200 for step 300 and with -1 for other steps.
	 */
	public void action() {
		int step = StepManager.getStep(context);
		switch (step) {
		case 0:
			StepManager.setStep(context, 100);
			// falls through
		case 100:
		case 200:
			StepManager.setStep(context, 200);
			
			runEncrypt();
			break;
		case 300:
			callback.onResult(true, step, String.valueOf(-20200));
			break;
		default:
			callback.onResult(true, step, String.valueOf(-1));
			break;
		}
	}
	
	/**
	 * The lock is per instance, while executor is static. If an earlier task is still running, the
	 * executor is shut down but not terminated, so this call schedules nothing. After that task
	 * ends, the next call creates a new executor.
	 */
	private synchronized void runEncrypt() {
		if (executor.isTerminated()) {
			executor = Executors.newSingleThreadExecutor();
		}
		if (!executor.isShutdown()) {
			executor.execute(new EncryptAsyncTask().future());
			executor.shutdown();
		}
	}

	/**
	 * Builds the encrypt request map from the first Google account name (emailAdress), the package
	 * name (sch) and the encrypted telephony device id (DEVICE_ID). what names the current stage,
	 * so on any exception the callback receives that label, for example CPE_DEVICE_INFOMATION_0003
	 * if reading or encrypting the device id fails, before the exception is rethrown.
	 */
	private Map<String, String> buildDeviceParams() throws PackageManager.NameNotFoundException, InvalidKeyException, NoSuchAlgorithmException, InvalidParameterSpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
		String what = "";
		Map<String, String> deviceParams = null;
		try {
			deviceParams = new HashMap<String, String>();

			what = "CPE_DEVICE_INFOMATION_0001";

			AccountManager manager = AccountManager.get(context);
			Account[] accounts = manager.getAccounts();
			for (Account account : accounts) {
				// Only the first com.google account is used; with none, the map has no emailAdress
				// entry.
				if (account.type.equals("com.google")) {
					deviceParams.put("emailAdress", account.name);
					break;
				}
			}

			what = "CPE_DEVICE_INFOMATION_0002";

			String packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
			deviceParams.put("sch", packageName);

			what = "CPE_DEVICE_INFOMATION_0003";

			String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			deviceParams.put("DEVICE_ID", AESUtil.encrypt(deviceId, 1, 10).getString("Value"));
		} catch (Exception e) {
			callback.onResult(false, StepManager.getStep(context), what);
			throw e;
		}
		return deviceParams;
	}

	private class EncryptAsyncTask extends IxmeNexBaseAsyncTask<Map<String, String>> {
		@Override
		public Map<String, String> call() throws Exception {
			URL url = new URL("https://cpe.example/ad_mobile/ex_service/appexec_encrypt.php");

			HttpsURLConnecter conn = new HttpsURLConnecter(url, context);
			conn.setParams(deviceParams);

			String result = conn.post();
			// An empty, whitespace-only or HTML-page reply counts as bad. It reports -5000 and
			// throws before any parsing.
			boolean isBadReply = result.length() == 0 || result.trim().equals("") || result.startsWith("<!DOCTYPE html");
			if (isBadReply) {
				callback.onResult(false, StepManager.getStep(context), String.valueOf(-5000));
				throw new Exception();
			}

			return parseResult(result);
		}
		@Override
		public void onPreExecute() throws PackageManager.NameNotFoundException, InvalidKeyException, NoSuchAlgorithmException, InvalidParameterSpecException, BadPaddingException,
				IllegalBlockSizeException, NoSuchPaddingException, JSONException {
			deviceParams = buildDeviceParams();
		}
		@Override
		public void onSuccessfulResult(Map<String, String> result) {
			// The encrypt reply's message becomes the key entry in the shared map, which the
			// following reward request posts.
			deviceParams.put("key", result.get("RESULT_MESSAGE"));
			
			new RewardAsyncTask().execute();
		}
		@Override
		public void onUnsuccessfulResult(Map<String, String> result) {
			// Reports failure with the reply's result code and leaves the step unchanged.
			NetworkResult networkResult = NetworkResult.from(result);
			callback.onResult(false, StepManager.getStep(context), String.valueOf(networkResult.getResultCode()));
		}
	}

	/**
	 * Trims the reply, removes every space, then reads the text of the first RESULT_CODE and
	 * RESULT_MESSAGE elements. Inner spaces in values are lost too, so "A B" becomes "AB". A parse
	 * error or a missing element reports -4000 and rethrows.
	 */
	private Map<String, String> parseResult(String sResult) throws SAXException, IOException, ParserConfigurationException {

		Map<String, String> result = new HashMap<String, String>();
		DocumentBuilderFactory factory = null;
		try {
			factory = DocumentBuilderFactory.newInstance();

		
			DocumentBuilder builder = factory.newDocumentBuilder();

			sResult = sResult.trim().replace(" ", "");

			InputSource is = new InputSource(new ByteArrayInputStream(sResult.getBytes("utf-8")));
			Element root = builder.parse(is).getDocumentElement();

			NodeList listResultCode = root.getElementsByTagName("RESULT_CODE");
			NodeList listResultMessage = root.getElementsByTagName("RESULT_MESSAGE");
			result.put("RESULT_CODE", listResultCode.item(0).getFirstChild().getNodeValue());
			result.put("RESULT_MESSAGE", listResultMessage.item(0).getFirstChild().getNodeValue());
		} catch (Exception e) {
			callback.onResult(false, StepManager.getStep(context), String.valueOf(-4000));
			throw e;
		}
		return result;
	}

	public interface IxmenexCpeRewardCallback {
		void onResult(boolean successful, Integer stepInfo, String resultCode);
	}

	public void setIsTest(boolean isTest) {
		// Writes a static flag, so it affects every instance.
		PrefInfos.isTest = isTest;
	}

	private class RewardAsyncTask extends IxmeNexBaseAsyncTask<Map<String, String>> {

		@Override
		public Map<String, String> call() throws Exception {
			URL url = new URL("https://cpe.example/ad_mobile/ex_service/appexec_reward.php");

			HttpsURLConnecter conn = new HttpsURLConnecter(url, context);
			conn.setParams(deviceParams);

			String result = conn.post();
			boolean isBadReply = result.length() == 0 || result.trim().equals("") || result.startsWith("<!DOCTYPE html");
			if (isBadReply) {
				callback.onResult(false, StepManager.getStep(context), String.valueOf(-5000));
				throw new Exception();
			}

			return parseResult(result);
		}

		@Override
		public void onSuccessfulResult(Map<String, String> result) {
			NetworkResult networkResult = NetworkResult.from(result);
			// Step 300 marks the reward as claimed, so later start and action calls report -20200
			// instead of claiming again.
			StepManager.setStep(context, 300);
			callback.onResult(true, StepManager.getStep(context), String.valueOf(networkResult.getResultCode()));
		}

		@Override
		public void onUnsuccessfulResult(Map<String, String> result) {
			NetworkResult networkResult = NetworkResult.from(result);
			// Known failure codes move the step to a negative value: -20500 to -200, -20200 to
			// -110 and -10100 to -100; other codes keep the current step. The callback reads the
			// step after this change, so -20200 is reported with step -110. A later start or
			// action then falls into its default branch and reports -1.
			switch (networkResult.getResultCode()) {
			case -20500:
				StepManager.setStep(context, -200);
				break;
			case -20200:
				StepManager.setStep(context, -110);
				break;
			case -10100:
				StepManager.setStep(context, -100);
				break;
			}
			callback.onResult(false, StepManager.getStep(context), String.valueOf(networkResult.getResultCode()));
		}
	}
}
