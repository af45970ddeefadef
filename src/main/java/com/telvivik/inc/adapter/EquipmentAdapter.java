/*
 * Fills the device list rows from a list of Bluetooth devices. Each row's title is the alias saved
 * under the device's address in the settings, or the device's own name when no alias is saved. The
 * address line hides when the Show MAC setting is "0". Taps go to the listener by position, and
 * there is no long-press action.
 */
package com.telvivik.inc.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvivik.inc.R;
import com.telvivik.inc.application.AppConfig;
import com.telvivik.inc.application.ConfKeyValue;
import com.telvivik.inc.utils.StringUtil;

import java.util.List;

/**
 * Rows of the device list: the name the user gave the address, else the device's own name, and
 * the address unless Show MAC is off.
 */
public class EquipmentAdapter extends BaseAdapter {

	private final Context context;
	private final List<BluetoothDevice> devices;
	private final IAdapterListener listener;

	public EquipmentAdapter(Context context, List<BluetoothDevice> devices, IAdapterListener listener) {
		this.context = context;
		this.devices = devices;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public Object getItem(int position) {
		return devices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_equiment_layout, parent, false);
		}
		BluetoothDevice device = devices.get(position);
		// Aliases are stored with the raw address as the key (ConfKeyValue.setModelName). An unset
		// alias reads as "" and falls back to getName, which can itself be null.
		String alias = AppConfig.get(device.getAddress());
		((TextView) convertView.findViewById(R.id.title)).setText(StringUtil.isEmpty(alias) ? device.getName() : alias);
		TextView address = (TextView) convertView.findViewById(R.id.address);
		address.setText(device.getAddress());
		// Only the exact value "0" hides the address; an unset setting ("") or any other value
		// shows it.
		address.setVisibility("0".equals(ConfKeyValue.getShowMac()) ? View.GONE : View.VISIBLE);
		// Set on every bind so a recycled row reports its current position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(position);
			}
		});
		return convertView;
	}
}
