/*
 * Base screen for the app's activities. On create it sets the language, keeps the screen on,
 * builds the progress dialog and listens for bond changes. It also drives the Bluetooth LE link,
 * whose state lives in SecurityModuleTools' static fields. A link starts when
 * onBeforeDeviceConnectActionDone succeeds and opens GATT with mGattCallback. Connection,
 * discovery and bond events are handed to SecurityModuleTools, and incoming data is posted on
 * EventBus as an event chosen by the static currentIndex. Parsed replies come back through
 * dealData, which closes the dialog and routes them via receiverAppData to overridable hooks.
 */
package com.telvivik.inc.base;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.telvivik.inc.R;
import com.telvivik.inc.application.AppConfig;
import com.telvivik.inc.application.MyApplication;
import com.telvivik.inc.bean.CarInfoEvent;
import com.telvivik.inc.bean.DataEvent;
import com.telvivik.inc.impl.IDataListener;
import com.telvivik.inc.struts.CommandType;
import com.telvivik.inc.utils.RequestManager;
import com.telvivik.inc.utils.SecurityModuleTools;
import com.yongse.android.ble.module.base.Module;

import de.greenrobot.event.EventBus;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BaseActivity extends FragmentActivity implements
		IDataListener, Module.Callback {

	protected ProgressDialog progressDialog;

	/**
	 * Refreshed from AppConfig in every onResume, so the initial 130 only holds until the first
	 * resume.
	 */
	protected int standValue = 130;

	/**
	 * Subclasses set this before super.onCreate runs. Left at -1, onCreate sets no content view,
	 * and initTitle then runs with no layout, so the back button stays unset.
	 */
	protected int layoutId = -1;

	protected Button btnTitleBack;
	protected InputMethodManager imm;
	/**
	 * Static, so every activity shares it. The GATT callbacks read it to pick the event to post: 0
	 * posts CarInfoEvent, 1 posts DataEvent, and any other value posts nothing.
	 */
	public static int currentIndex = 0;
	// 判断是里程运行
	protected boolean isMileageRun = true;
	protected int count = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters here: the layout must be set before initTitle looks up the back button,
		// and the progress dialog must exist before any call to showProgress or cancelProgress.
		super.onCreate(savedInstanceState);
		MyApplication.getInstance().setLanguage();
		// 保持屏幕常亮
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (layoutId != -1) {
			setContentView(layoutId);
		}
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		initTitle();
		// Registered once here and released in onDestroy; a bond can complete while the system's
		// pairing prompt covers the screen.
		IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		registerReceiver(mBondReceiver, filter);

		// The response object is static, so only the first activity created builds it and later
		// ones reuse it.
		if (response == null) {
			response = new Response();
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle("");
			progressDialog.setMessage("正在发送");
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
		}
	}

	// 设置进度框显示的提示信息
	protected void showProgress(String strMsg) {

		// A null message falls back to the default progress string resource. The dialog is reused,
		// so each call overwrites the previous message.
		if (strMsg == null)
			strMsg = BaseActivity.this
					.getString(R.string.progress_send_savedata);
		progressDialog.setMessage(strMsg);

		progressDialog.show();
	}

	// 取消进度框显示
	protected void cancelProgress() {
		progressDialog.dismiss();
	}

	// 发送数据超时定时器
	protected void onStartReqTimer() {

	}

	/**
	 * Reacts only to bond changes for the device held in SecurityModuleTools.mDevice, matched by
	 * address, and forwards the new bond state to it. A missing state extra is read as BOND_NONE.
	 */
	private BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
					BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device != null
							&& device.getAddress().equals(
									SecurityModuleTools.mDevice.getAddress())) {
						int bondState = intent.getIntExtra(
								BluetoothDevice.EXTRA_BOND_STATE,
								BluetoothDevice.BOND_NONE);
						SecurityModuleTools.newInstance(BaseActivity.this)
								.onBondStateChanged(bondState);
					}
				}
			}
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so a value saved in AppConfig while this screen was paused is
		// picked up on return.
		standValue = AppConfig.getStandValue();
		System.out.println("KEY: " + standValue + "  ===============");
	}

	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws if the receiver is not registered, so this must stay matched
		// with the registration in onCreate.
		unregisterReceiver(mBondReceiver);

	}

	/**
	 * Prints each byte as two upper-case hex digits followed by a comma, then a newline. Masking
	 * with 0xFF avoids sign extension: byte -1 gives "ff" and prints "FF,", while 0x0A gives "a",
	 * which is padded and prints "0A,".
	 */
	public static void printHexString(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			System.out.print(hex.toUpperCase() + ",");
		}
		System.out.println("");
	}

	/**
	 * Receives GATT events for the link opened in onBeforeDeviceConnectActionDone. These callbacks
	 * run off the main thread, so the connection and discovery handlers move their work onto the
	 * UI thread before touching SecurityModuleTools state.
	 */
	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			// The packet is converted to the 14-byte app layout before posting, so subscribers get
			// it with bytes 12 to 15 removed.
			byte[] blueData = characteristic.getValue();
			byte[] appData = Commands.getAppDataFromBlueData(blueData);
			if (appData.length == 9) {
				printHexString(appData);
			}
			if (appData[0] == Commands.c1) {
				System.out.println("c1 changed ");
			}
			switch (currentIndex) {
			case 0:
				EventBus.getDefault().post(new CarInfoEvent(appData));
				break;
			case 1:
				EventBus.getDefault().post(new DataEvent(appData));
				break;
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				final int newState) {
			System.out.println("onConnectionStateChange");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// On connect, the authenticated flag is reset so authentication is decided
					// afresh for each link after discovery. If discovery cannot start, the link is
					// closed.
					if (newState == BluetoothGatt.STATE_CONNECTED) {
						SecurityModuleTools.mConnected = true;
						SecurityModuleTools.mAuthenticated = false;
						if (!SecurityModuleTools.mGatt.discoverServices()) {
							closeGatt();
						}
					} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
						// closeGatt runs before afterDeviceDisconnect, so SecurityModuleTools
						// already sees mGatt as null and mConnected as false when it reacts.
						closeGatt();
						SecurityModuleTools.newInstance(BaseActivity.this)
								.afterDeviceDisconnect();
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
			System.out.println("onServicesDiscovered");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// After successful discovery, SecurityModuleTools gets the GATT handle plus
					// this activity as context and callback. The password check starts only if it
					// reports the device compatible. Any other status closes the link.
					if (status == BluetoothGatt.GATT_SUCCESS) {
						SecurityModuleTools.newInstance(BaseActivity.this)
								.afterDeviceConnectAndDiscover(
										BaseActivity.this,
										SecurityModuleTools.mGatt,
										BaseActivity.this);
						if (SecurityModuleTools.newInstance(BaseActivity.this)
								.isCompatible()) {
							SecurityModuleTools.newInstance(BaseActivity.this)
									.checkPassword();
						}
					} else {
						closeGatt();
					}
				}
			});
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			System.out.println("onCharacteristicRead");
			// Unlike onCharacteristicChanged, the event posted here carries the raw packet rather
			// than the converted app data; appData only feeds the c1 log line. SecurityModuleTools
			// is told of the read afterwards.
			byte[] blueData = characteristic.getValue();
			byte[] appData = Commands.getAppDataFromBlueData(blueData);
			if (blueData != null && blueData.length == 9) {
				printHexString(blueData);
			}
			if (appData[0] == Commands.c1) {
				System.out.println("c1 read ");
			}
			switch (currentIndex) {
			case 0:
				EventBus.getDefault().post(new CarInfoEvent(blueData));
				break;
			case 1:
				EventBus.getDefault().post(new DataEvent(blueData));
				break;
			}

			SecurityModuleTools.newInstance(BaseActivity.this)
					.onCharacteristicRead(gatt, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			System.out.println("onCharacteristicWrite");
			byte[] blueData = characteristic.getValue();
			// Write completions are only logged here and then forwarded to SecurityModuleTools.
			printHexString(blueData);
			SecurityModuleTools.newInstance(BaseActivity.this)
					.onCharacteristicWrite(gatt, characteristic, status);
		}
	};

	/**
	 * With no open handle, this only clears mConnected. Otherwise disconnect comes before close,
	 * and the shared handle is nulled so later callers see no link.
	 */
	public void closeGatt() {
		if (SecurityModuleTools.mGatt != null) {
			SecurityModuleTools.mGatt.disconnect();
			SecurityModuleTools.mGatt.close();
			SecurityModuleTools.mGatt = null;
		}
		SecurityModuleTools.mConnected = false;
	}

	// 设置标题中的按钮 默认显示返回
	protected void initTitle() {
		// Looks up leftBtn in whatever layout was set; screens without that button skip the back
		// handling.
		btnTitleBack = (Button) findViewById(R.id.leftBtn);
		if (btnTitleBack != null) {
			btnTitleBack.setVisibility(View.VISIBLE);
			btnTitleBack.setOnClickListener(pViewReturnBackClickListener);
		}
	}

	protected View.OnClickListener pViewReturnBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onReturnBack();
		}
	};

	/**
	 * Subclasses override this to change what the title back button does; the default just
	 * finishes the activity.
	 */
	protected void onReturnBack() {
		finish();
	}

	/**
	 * 设备连接结果
	 * 
	 * @param bSuc
	 *            true为连接成功
	 */
	@Override
	public void connect(boolean bSuc) {
		// The progress dialog is closed on either outcome before the toast reports success or
		// failure.
		cancelProgress();
		if (bSuc) {
			Toast.makeText(BaseActivity.this, R.string.toast_link_succ,
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(BaseActivity.this, R.string.toast_link_fail,
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void dealData(CommandType type, int[] dealData) {
		// Every reply, whatever its type, closes the progress dialog before it is dispatched.
		cancelProgress();

		receiverAppData(type, dealData);
	}

	@Override
	public void dealTimeOut(CommandType type) {
		// A timeout only closes the dialog; no hook is called.
		cancelProgress();
	}

	/**
	 * Routes each reply by command type to the matching hook and ignores the hooks' return values.
	 * An unknown packet yields the invalid-command text; every other type yields an empty string.
	 */
	public String receiverAppData(CommandType type, int[] data) {
		// 版本
		if (type == CommandType.Command_Dev_Version) {
			receiverBLEVersionData(data);
		} else
		// 获取数据
		if (type == CommandType.Command_Mode_Search) {
			receiverBLEDataSearch(data);
		} else
		// 模式信息
		if (type == CommandType.Command_Dev_Content) {
			receiverBLEDataContent(data);
		} else
		// 提示密码
		if (type == CommandType.Command_Mode_Pwd) {
			receiverBleDataPwd(data);
		} else
		// 数据包错误
		if (type == CommandType.Command_Dev_Unknow) {
			return "无效的命令";
		}

		return "";
	}

	/**
	 * Default hooks do nothing and return an empty string; subclasses override the ones they need.
	 */
	public String receiverBLEVersionData(int[] data) {
		return "";
	}

	public void onAlertOk(int nFlag) {
		// 子类重写处理
	}

	public void onAlertCancel(int nFlag) {
		// 子类重写处理
	}

	/**
	 * Shows nothing for a null or empty message. nFlag is passed back to onAlertOk or
	 * onAlertCancel, so one screen can tell several dialogs apart.
	 */
	protected void onAlertDlg(String msg, final int nFlag) {
		if (null != msg && msg.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
			builder.setMessage(msg);
			builder.setTitle(getString(R.string.alert_title_tip));
			builder.setPositiveButton(getString(R.string.alert_btn_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							onAlertOk(nFlag);
						}
					});
			builder.setNegativeButton(getString(R.string.alert_btn_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							onAlertCancel(nFlag);
						}
					});
			builder.create().show();
		}
	}

	public String receiverBLEDataSearch(int[] data) {
		return "";
	}

	public String receiverBLEDataContent(int[] data) {
		return "";
	}

	public String receiverBleDataPwd(int[] data) {
		return "";
	}

	protected void hideSoftInput(EditText editText) {
		IBinder ibinder = null;
		if (null == editText) {
			// With no field given, the token comes from the focused view, so some view must have
			// focus when this is called.
			ibinder = getCurrentFocus().getWindowToken();
		} else {
			ibinder = editText.getWindowToken();
		}
		imm.hideSoftInputFromWindow(ibinder, 0);
	}

	/**
	 * Static and created when the class loads, so it binds to that thread's looper and is shared
	 * by every activity.
	 */
	private final static Handler handler = new Handler();

	private static long time = 0;

	protected static Response response;

	protected final Handler getHandler() {
		return handler;
	}

	protected final void postRunnable(final Runnable runnable) {
		// The runnable is wrapped before posting, so removeCallbacks with the caller's own
		// reference will not find it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				runnable.run();
			}
		});
	}

	protected final void postDelayed(final Runnable runnable, final long delay) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				runnable.run();
			}

		}, delay);
	}

	protected void executeRequest(Request<?> request) {

		// The activity is passed with the request, which matches the cancelAll(this) call in
		// onStop.
		RequestManager.addRequest(request, this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Cancels the requests registered for this activity through executeRequest each time the
		// screen stops.
		RequestManager.cancelAll(this);
	}

	/**
	 * Returns a listener that ignores errors; subclasses that need error handling must supply
	 * their own.
	 */
	protected com.android.volley.Response.ErrorListener errorListener() {
		return new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		};
	}

	@Override
	public void onUpdate(int what, int value, Object t) {
		System.out.println("helo ");
	}

	@Override
	public void onBeforeDeviceConnectActionDone(final boolean success,
			final int errorCode) {
		// First step of a connection. On success, the module's device is connected through GATT on
		// the UI thread with autoConnect off, and mGattCallback takes over from there. If connect
		// cannot start, the link is closed at once. A failed pre-connect step does nothing here.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (success) {
					SecurityModuleTools.mGatt = SecurityModuleTools.mDevice
							.connectGatt(BaseActivity.this, false,
									mGattCallback);
					if (!SecurityModuleTools.mGatt.connect()) {
						closeGatt();
					}
				}
			}
		});

	}
}
