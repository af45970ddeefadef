/*
 * Lists nearby Bluetooth devices, lets the user pick one, and hands it to the security module to
 * connect and check a password, opening CarInfoActivity on success. On creation it also posts a
 * version check to the server; if the reply has an update log, it offers to download a new APK
 * through DownloadManager and installs it when that download's completion broadcast arrives. A
 * low-energy scan runs from onResume until onStop. mScanStarted guards starting and stopping it,
 * and mReceiver restarts or stops it as the adapter turns on or off. Scan results and bonded
 * devices fill the shared mDeviceList shown by the adapter. Pressing back twice within two seconds
 * ends the process.
 */
package com.telvivik.inc.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.Request;
import com.android.volley.Response;
import com.telvivik.inc.R;
import com.telvivik.inc.adapter.EquipmentAdapter;
import com.telvivik.inc.adapter.IAdapterListener;
import com.telvivik.inc.application.AppConfig;
import com.telvivik.inc.application.ConfKeyValue;
import com.telvivik.inc.base.BaseActivity;
import com.telvivik.inc.request.ObjectRequets;
import com.telvivik.inc.request.VersionCheckRequest;
import com.telvivik.inc.response.ObjectResponse;
import com.telvivik.inc.response.VersionInfoResponse;
import com.telvivik.inc.struts.ItemDevice;
import com.telvivik.inc.utils.JsonStringRequest;
import com.telvivik.inc.utils.ScreenUtil;
import com.telvivik.inc.utils.SecurityModuleTools;
import com.telvivik.inc.utils.StringUtil;
import com.telvivik.inc.widget.TListView;
import com.telvivik.inc.widget.YYProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MainActivity extends BaseActivity implements IAdapterListener,
		BluetoothAdapter.LeScanCallback,
		com.yongse.android.ble.module.base.Module.Callback {

	/**
	 * Request code for the system prompt that asks the user to turn Bluetooth on.
	 */
	private static final int REQUEST_ENABLE_BT = 0;
	/**
	 * Given to VerifyPasswordDialog so onActivityResponse can recognise the password it returns.
	 */
	private static final int REQUEST_CODE_VERIFY_PASSWORD = 1;
	private boolean isshow = false;// ture 显示 back,非true 隐藏
	/**
	 * True only between startLeScan and stopLeScan, so startScanIfPossible never starts a second
	 * scan and stopScanIfNeed never stops one that was not started.
	 */
	private boolean mScanStarted;

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Pairs the registerReceiver in onResume with the unregisterReceiver in onStop, so each runs
	 * only once per cycle.
	 */
	private boolean mReceiverRegistered = false;
	/**
	 * Shared by reference with EquipmentAdapter; every change must be followed by
	 * notifyDataSetChanged so the list view matches it.
	 */
	private List<BluetoothDevice> mDeviceList = new ArrayList<BluetoothDevice>();
	private TListView listview;
	private EquipmentAdapter equipAdapter;
	/**
	 * Size in pixels of the connect dialog, computed in initView from 300 by 400 dp.
	 */
	private int width;
	private int height;
	private YYProgressDialog yypro;

	/**
	 * Read from the starting intent, defaulting to true; onGetBondDevices clears it after its
	 * first pass, so the previous-device prompt can appear at most once.
	 */
	private boolean IsCreate = false;// 是否初次创建
	private boolean bIsKeyDownExit = false;// 点击返回键
	private long bSpanTimelong = 2000;// 点击返回键有效间隔时间
	/**
	 * Clears the back-key flag when the delayed message from onExit arrives, so a second press
	 * exits only within bSpanTimelong milliseconds of the first.
	 */
	private Handler exitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			bIsKeyDownExit = false;
		}
	};

	/**
	 * Id returned by DownloadManager.enqueue for the update APK; each completion broadcast is
	 * compared against it.
	 */
	long myDownloadReference;
	IntentFilter filter = new IntentFilter(
			DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The -1 default stands for a missing id; completions of other downloads fail the
			// comparison below and are ignored.
			long reference = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (myDownloadReference == reference) {
				// Closes the progress dialog that showUpdateDialog opened when the download
				// started.
				if (yypro != null && yypro.getShowsDialog()) {
					yypro.dismissAllowingStateLoss();
				}
				DownloadManager downloadManager = (DownloadManager) MainActivity.this
						.getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
				myDownloadQuery.setFilterById(reference);
				// Filtering by one id gives at most one row, so only the first row is read.
				Cursor myDownload = downloadManager.query(myDownloadQuery);
				// A failed download has no file to install.
				if (myDownload.moveToFirst() && myDownload.getInt(myDownload
						.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
					int fileUriIdx = myDownload
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
					String fileUri = myDownload.getString(fileUriIdx);
					// COLUMN_LOCAL_URI holds a URI string; it is turned into a file path so
					// installApk can wrap it in a File.
					String uriString = getFilePathFromUri(context,
							Uri.parse(fileUri));
					installApk(new File(uriString));
				}
				myDownload.close();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		layoutId = R.layout.activity_main;
		super.onCreate(savedInstanceState);
		IsCreate = getIntent().getBooleanExtra("KEY_SHOW_MYDEVICE",
				true);
		initView();
		// The version check is sent on every creation; its reply arrives later through
		// UpResponseListener.
		updateexe(upgrade());
	}

	/**
	 * The VersionCheckRequest holding the app's version code is serialised first and stored as a
	 * string in ObjectRequets with command id 109, and that wrapper is then serialised, so the
	 * result is JSON nested inside a JSON string.
	 */
	public String upgrade() {
		ObjectRequets objrequest = new ObjectRequets();
		VersionCheckRequest request = new VersionCheckRequest();
		request.setVersionCode(StringUtil.getVersionCode(MainActivity.this));
		objrequest.setCommandId(109);
		objrequest.setObject(JSON.toJSONString(request));
		return JSON.toJSONString(objrequest);
	}

	public void updateexe(String request) {
		JsonStringRequest strRequest = new JsonStringRequest(
				Request.Method.POST, AppConfig.getServerUrl(), request,
				UpResponseListener(), errorListener());// 发送请求
		// executeRequest, from the base class, queues the POST to AppConfig.getServerUrl().
		executeRequest(strRequest);
	}

	private Response.Listener<String> UpResponseListener() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.e("ttt", response);
				ObjectResponse objResponse = JSONObject.parseObject(response,
						ObjectResponse.class);
				// A return code of 200 or more counts as success; the data field is itself a JSON
				// string, so it is parsed a second time as VersionInfoResponse.
				if (objResponse.getResponse().getReturnCode() >= 200) {
					final VersionInfoResponse versionResponse = JSONObject
							.parseObject(objResponse.getResponse().getData(),
									VersionInfoResponse.class);
					if (versionResponse != null) {
						// An empty update log means nothing is offered, so no dialog appears.
						if (StringUtil.isEmpty(versionResponse.getUpdateLog())) {// 没有更新
							return;
						}
						showUpdateDialog(versionResponse);
					}
				}
			}
		};
	}

	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Empties the list and starts the LE scan; if a scan is already running,
			// startScanIfPossible does nothing and the list refills from that scan's later
			// callbacks.
			case R.id.rightBtn:
				cleanDeviceList();
				startScanIfPossible();
				break;
			default:
				break;
			}
		}
	};

	protected void onResume() {
		super.onResume();
		// The download receiver is registered on resume, so a completion that arrives while the
		// screen is shown leads to installation.
		registerReceiver(receiver, filter);
		// The list is cleared before scanning, so only devices seen during this visit are listed.
		mDeviceList.clear();
		equipAdapter.notifyDataSetChanged();
		registerBluetoothReceiver();
		startScanIfPossible(); // 刚进入启动lescan
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onDestroy() {
		super.onDestroy();
		if (receiver != null)
			unregisterReceiver(receiver);
		// Errors while cancelling discovery or unregistering mReceiver are caught and printed, so
		// they do not stop the teardown.
		try {
			if (null != mBluetoothAdapter) {
				mBluetoothAdapter.cancelDiscovery();
			}
			if (mReceiver != null) {
				unregisterReceiver(mReceiver);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * OK enqueues a download of the URL from the reply, keeps its id for the receiver and shows a
	 * progress dialog; Cancel only closes the dialog.
	 */
	private void showUpdateDialog(final VersionInfoResponse versionResponse) {
		AlertDialog.Builder version = new AlertDialog.Builder(this);
		version.setTitle(getString(R.string.alert_title_up_tip));
		version.setMessage(versionResponse.getUpdateLog());
		version.setPositiveButton(getString(R.string.alert_btn_ok),
				new DialogInterface.OnClickListener() {
					@TargetApi(Build.VERSION_CODES.GINGERBREAD)
					@SuppressLint("NewApi")
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadManager downloadManager = (DownloadManager) MainActivity.this
								.getSystemService(Context.DOWNLOAD_SERVICE);
						Uri uri = Uri.parse(versionResponse.getDownloadurl());
						DownloadManager.Request request = new DownloadManager.Request(uri);
						// Saved so the completion receiver can tell this download apart from
						// others.
						myDownloadReference = downloadManager.enqueue(request);
						dialog.dismiss();
						yypro = YYProgressDialog.show(MainActivity.this,
								"loading...", true);
					}
				});
		version.setNegativeButton(getString(R.string.alert_btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		version.create().show();
	}

	/**
	 * Description ： 显示已经绑定的设备
	 * */
	private void onGetBondDevices() {
		// 获取以绑定的设备
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter
				.getBondedDevices();
		// Each bonded device goes through onAddDataToList, which keeps only the two address
		// prefixes; bIsLinkPre turns true once a bonded device matches the last linked device by
		// name and address.
		if (pairedDevices.size() > 0) {
			boolean bIsLinkPre = false;
			ItemDevice lastLinkDevice = AppConfig.getLastLinkDevice();
			for (BluetoothDevice device : pairedDevices) {
				ItemDevice itemDevice = new ItemDevice();
				itemDevice.setAddress(device.getAddress());
				itemDevice.setName(device.getName());
				itemDevice.setOpen(device.getBondState() == BluetoothDevice.BOND_BONDED);
				// The name is compared after DeviceRename, so a stored alias must equal the saved
				// last device's name for the two to match.
				itemDevice = DeviceRename(itemDevice);
				if (lastLinkDevice != null && !bIsLinkPre) {
					if (lastLinkDevice.getName().equals(itemDevice.getName())
							&& lastLinkDevice.getAddress().equals(
									itemDevice.getAddress())
							&& itemDevice.isOpen()) {
						// 只允许一次
						bIsLinkPre = true;
					}
				}
				onAddDataToList(device);
			}

			// IsCreate is cleared on both branches, so the prompt is shown only on the first call
			// after creation.
			if (bIsLinkPre && IsCreate) {// 如果已经绑定过
				IsCreate =false;
				onAlertMyDevice();
			} else {
				IsCreate =false;
			}
		}
		refreshListView();
	}

	/**
	 * Ends the pull-to-refresh, redraws the list and scrolls to its last row; an empty list gives
	 * a selection of -1.
	 */
	private void refreshListView() {
		listview.onRefreshComplete(0);
		equipAdapter.notifyDataSetChanged();
		listview.setSelection(mDeviceList.size() - 1);
	}

	/**
	 * The dialog cannot be cancelled, so it closes only through one of its two buttons.
	 */
	protected void onAlertMyDevice() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false); // 不可取消
		builder.setMessage(getString(R.string.alert_msg_linkdevice_pre));
		builder.setTitle(getString(R.string.alert_title_tip));
		builder.setPositiveButton(
				getString(R.string.alert_btn_linkdevice_pre),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AppConfig.getLastLinkDevice();
					}
				});
		builder.setNegativeButton(
				getString(R.string.alert_btn_linkdevice_new),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private BluetoothDevice curLinkDevice;

	/**
	 * Description ：连接蓝牙
	 * */
	@SuppressWarnings("deprecation")
	private void onLinkBt(BluetoothDevice itemDevice) {
		// Classic discovery is stopped before connecting, as Android advises.
		if (mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}
		// The chosen address is stored under KEY_CURR_ADDRESS; the cancel button in onItemClick
		// resets it to an empty string.
		AppConfig.put("KEY_CURR_ADDRESS", itemDevice.getAddress());
		curLinkDevice = itemDevice;

		showProgress(getString(R.string.progress_send_linkdevice) + " "
				+ itemDevice.getName() + "(" + itemDevice.getAddress() + ")");
		System.out.println("43454534");
		// The connection uses the static SecurityModuleTools.mDevice set in onItemClick; results
		// come back through this activity's connect and onUpdate callbacks.
		SecurityModuleTools.newInstance(this).beforeDeviceConnect(this,
				SecurityModuleTools.mDevice, this);
	}

	/** 扫描结果匹配前缀 */
	private void onAddDataToList(BluetoothDevice itemDevice) {
		if (itemDevice != null && itemDevice.getAddress() != null) {
			// Both sides are lowercased, so the prefix check ignores case; for example
			// "00:0e:0b:12:34:56" is kept, while an address starting "00:0E:0C" is dropped.
			if (itemDevice.getAddress().toLowerCase()
					.startsWith("00:0E:0B".toLowerCase())) {
				mDeviceList.add(itemDevice);
			} else if (itemDevice.getAddress().toLowerCase()
					.startsWith("00:0E:0E".toLowerCase())) {
				mDeviceList.add(itemDevice);
			}
		}
	}

	/**
	 * Description ：重命名(备注名)
	 * */
	public ItemDevice DeviceRename(ItemDevice itemDevice) {
		// 备份蓝牙设备名称
		String tempName = AppConfig.get(itemDevice.getAddress());
		// An alias stored in AppConfig under the device address replaces the name; a missing or
		// empty alias keeps the name the device reports.
		if (!StringUtil.isEmpty(tempName)) {
			itemDevice.setName(tempName);
		}
		return itemDevice;
	}

	private void initView() {

		listview = (TListView) findViewById(R.id.listview);
		equipAdapter = new EquipmentAdapter(MainActivity.this, mDeviceList,
				MainActivity.this);
		listview.setAdapter(equipAdapter);
		width = ScreenUtil.dip2px(300);
		height = ScreenUtil.dip2px(400);
		Intent intent = getIntent();
		// Only a true "viewfrom" extra shows the title back button.
		isshow = intent.getBooleanExtra("viewfrom", false);
		if (isshow) {
			btnTitleBack.setVisibility(View.VISIBLE);
		}
		mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		// If Bluetooth is off, the system prompt appears; once it turns on, mReceiver starts the
		// scan.
		launchEnableBluetoothDialogIfNeed(); // 启动蓝牙功能
		// Pull-to-refresh toggles classic discovery: if it is running, it is cancelled and the
		// refresh ends; otherwise the list is cleared and discovery starts.
		listview.setOnRefreshListener(new TListView.OnRefreshListener() {
			@Override
			public void onFinishInflate() {
			}

			@Override
			public void onRefresh() {
				if (mBluetoothAdapter.isDiscovering()) {
					mBluetoothAdapter.cancelDiscovery();
					listview.onRefreshComplete(0);
				} else {
					mDeviceList.clear();
					equipAdapter.notifyDataSetChanged();
					mBluetoothAdapter.startDiscovery();
				}
			}

			@Override
			public void onSizeChanged() {
			}

			@Override
			public void onBlankSingleClick() {
			}

			@Override
			public void onBlankDoubleClick() {
			}
		});
	}

	private void launchEnableBluetoothDialogIfNeed() {
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
	}

	private void registerBluetoothReceiver() {
		if (!mReceiverRegistered) {
			// Only ACTION_STATE_CHANGED is listened for, which drives the scan on and off.
			registerReceiver(
					mReceiver,
					new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)); // 注册成功
																				// -》开启mReceiver广播，mDeviceList进行清空以及adapter更新
			mReceiverRegistered = true;
		}
	}

	/**
	 * Does nothing when the adapter is off or a scan is already running; mReceiver calls it again
	 * on STATE_ON.
	 */
	private void startScanIfPossible() {

		// 蓝牙已经启用并且没有启动扫描则启动扫描
		if (mBluetoothAdapter.isEnabled() && !mScanStarted) {
			if (mBluetoothAdapter.isDiscovering()) {// 启动扫描前先判断，蓝牙是否在
													// 其他途径连接或搜索，如果是,cancle现有连接，重新发起一个新的涟机或搜索
				mBluetoothAdapter.cancelDiscovery();
			}
			mBluetoothAdapter.startLeScan(this);
			mScanStarted = true;
		}
	}

	/**
	 * ACTION_VIEW with the APK MIME type hands the file to the system installer.
	 */
	protected void installApk(File file) {
		Intent promptInstall = new Intent();
		promptInstall.setAction(Intent.ACTION_VIEW);
		promptInstall.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		startActivity(promptInstall);
	}

	/**
	 * A content URI is looked up through its DATA column, and a file URI yields its absolute path;
	 * any other scheme returns null.
	 */
	public static String getFilePathFromUri(Context c, Uri uri) {
		String filePath = null;
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			String[] filePathColumn = { MediaColumns.DATA };
			ContentResolver contentResolver = c.getContentResolver();
			Cursor cursor = contentResolver.query(uri, filePathColumn, null,
					null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			filePath = cursor.getString(columnIndex);
			cursor.close();
		} else if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			filePath = (new File(uri.getPath())).getAbsolutePath();
		}
		return filePath;
	}

	/**
	 * Reverses onResume: stops the scan, unregisters the state receiver and empties the list.
	 */
	public void onStop() {
		super.onStop();
		stopScanIfNeed();
		unregisterBluetoothReceiver();
		cleanDeviceList();
	}

	private void stopScanIfNeed() {
		if (mScanStarted) {
			mBluetoothAdapter.stopLeScan(this);
			mScanStarted = false;
		}
	}

	private void unregisterBluetoothReceiver() {
		if (mReceiverRegistered) {
			unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
	}

	private void cleanDeviceList() {
		mDeviceList.clear();
		equipAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initTitle() {
		super.initTitle();
		TextView mTextTitle = (TextView) findViewById(R.id.title_text);
		mTextTitle.setText("Connection");
		btnTitleBack.setVisibility(View.INVISIBLE);
		Button rightbtn = (Button) findViewById(R.id.rightBtn);
		// Clicks on the right title button go to onClick, which rescans.
		rightbtn.setOnClickListener(onClick);
	}

	/**
	 * Set in onItemClick and passed as extras to CarInfoActivity after a successful connection or
	 * password check.
	 */
	private String curAddress = "";
	private String curName = "";
	private Dialog dialog;

	@Override
	public void onItemClick(int position) {
		// The position indexes mDeviceList directly, since it backs the adapter.
		final BluetoothDevice device = mDeviceList.get(position);
		if (null != device) {
			// Stored in the static field that onLinkBt later hands to beforeDeviceConnect.
			SecurityModuleTools.mDevice = device;
			curAddress = device.getAddress();
			curName = device.getName();
			View layout = getLayoutInflater().inflate(
					R.layout.dialog_click_main, null);
			dialog = new AlertDialog.Builder(MainActivity.this).create();
			dialog.show();
			// The custom layout is added after show(), sized 300 by 400 dp.
			dialog.addContentView(layout, new LinearLayout.LayoutParams(width, height));
			TextView submit = (TextView) layout.findViewById(R.id.submit);
			TextView cancle = (TextView) layout.findViewById(R.id.cancle);
			TextView title = (TextView) layout.findViewById(R.id.title);
			title.setText("Connect to " + curName);
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					String name = device.getName();
					// The device name is kept in ConfKeyValue before the connection starts.
					ConfKeyValue.setBltName(name);
					onLinkBt(device);
				}
			});
			cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					AppConfig.put("KEY_CURR_ADDRESS", "");
				}
			});
		}

	}

	/**
	 * 监听蓝牙状态变化
	 **/
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}
			if (intent.getAction().equals(
					BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra yields ERROR, which falls to the default branch and changes
				// nothing.
				final int state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE,
						BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_ON:// 蓝牙已打开
					// Posted to the UI thread so the list and scan flags are changed on the same
					// thread as every other caller.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cleanDeviceList();
							startScanIfPossible();
						}
					});
					break;
				case BluetoothAdapter.STATE_OFF:
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							stopScanIfNeed();
						}
					});
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onLeScan(final BluetoothDevice device, final int rssi,
			final byte[] scanRecord) {
		// The scan callback is posted to the UI thread so mDeviceList is only touched there; the
		// same device can be reported many times and is de-duplicated in addDeviceIfNeed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				addDeviceIfNeed(device);
			}
		});
	}

	@Override
	public void onBeforeDeviceConnectActionDone(boolean result, int action) {
		super.onBeforeDeviceConnectActionDone(result, action);
	}

	@Override
	public void connect(boolean result) {
		super.connect(result);
		// On success the device is saved as the last linked one and CarInfoActivity opens; on
		// failure nothing happens here beyond the base class handling.
		if (result) {
			try {
				if (curLinkDevice != null) {
					AppConfig.putLastLinkDevice(curLinkDevice); // 保存
					// Cleared so the same device is saved only once.
					curLinkDevice = null;
				}
				Intent intent = new Intent();
				intent.setClass(this, CarInfoActivity.class);
				intent.putExtra("address", curAddress);
				intent.putExtra("curname", curName);
				startActivity(intent);
				finish();
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void onUpdate(int type, int action, Object data) {
		System.out.println("222222");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is closed for every update, whatever its type.
				cancelProgress();
				String text = null;
				switch (type) {
				// In this group, action 1001300 marks the session authenticated and opens
				// CarInfoActivity, 1001302 asks for the password, and the other actions only log
				// text.
				case 1001100: {
					switch (action) {
					case 1001300: {
						SecurityModuleTools.mAuthenticated = true;
						text = "check password successfully";
						System.out.println(text);
						Intent intent = new Intent();
						intent.setClass(MainActivity.this,
								CarInfoActivity.class);
						intent.putExtra("address", curAddress);
						intent.putExtra("curname", curName);
						startActivity(intent);
						finish();
					}
						break;
					case 1001303: {
						text = "fail to check password";
						System.out.println(text);
					}
						break;
					case 1001302: {
						text = "need verify password";
						System.out.println(text);
						showVerifyPasswordDialog();
					}
						break;
					case 1001301: {
						text = "need create password";
						System.out.println(text);
					}
						break;
					default:
						break;
					}
				}
					break;
				case 1001103:
					switch (action) {
					// Follows the same success path as 1001300: the session is marked
					// authenticated and CarInfoActivity opens.
					case 1001330:
						SecurityModuleTools.mAuthenticated = true;
						text = "verify password successfully";
						System.out.println(text);
						Intent intent = new Intent();
						intent.setClass(MainActivity.this,
								CarInfoActivity.class);
						intent.putExtra("address", curAddress);
						intent.putExtra("curname", curName);
						startActivity(intent);
						finish();
						break;
					case 1001331:
						text = "fail to verify password";
						System.out.println(text);
						break;
					case 1001333:
						text = "wrong current password";
						System.out.println(text);
						break;
					case 1001332:
						text = "invalid password";
						System.out.println(text);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * The dialog reports back through onActivityResponse with REQUEST_CODE_VERIFY_PASSWORD.
	 */
	private void showVerifyPasswordDialog() {
		VerifyPasswordDialog dialog = new VerifyPasswordDialog();
		dialog.setTargetActivity(this, REQUEST_CODE_VERIFY_PASSWORD);
		dialog.show(getFragmentManager(), "VerifyPasswordDialog");
	}

	public void onActivityResponse(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_VERIFY_PASSWORD: {
			String password = data.getStringExtra(VerifyPasswordDialog.KEY_PASSWORD);
			// The entered password goes to the security module for checking.
			SecurityModuleTools.newInstance(this).verifyPassword(password);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * A linear search by address keeps each device once; unlike onAddDataToList, no prefix filter
	 * is applied, so every scanned device is listed.
	 */
	private void addDeviceIfNeed(final BluetoothDevice device) {
		for (BluetoothDevice includeddevice : mDeviceList) {
			if (includeddevice.getAddress().equals(device.getAddress())) {
				return;
			}
		}
		mDeviceList.add(device);
		equipAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemDeleteClick(int position) {

	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag;
		// 先响应 键盘 Key事件
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// 退出
			case KeyEvent.KEYCODE_BACK:
				onExit();
				flag = false;
				break;
			default:
				flag = super.dispatchKeyEvent(event);
				break;
			}
			return flag;
		}
		return super.dispatchKeyEvent(event);
	}

	private void onExit() {
		// The first press sets the flag, shows a toast and schedules its reset after 2000 ms. For
		// example, presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s just show the
		// toast again.
		if (!bIsKeyDownExit) {// 按两次
			bIsKeyDownExit = true;
			Toast.makeText(this, getString(R.string.toast_exit_sure),
					Toast.LENGTH_SHORT).show();
			exitHandler.sendEmptyMessageDelayed(0, bSpanTimelong);
		} else {
			finish();
			// Killing the process after finish() ends everything, including the running scan and
			// the receivers.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}

}
