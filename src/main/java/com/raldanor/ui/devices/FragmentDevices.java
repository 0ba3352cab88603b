package com.raldanor.ui.devices;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.raldanor.R;
import com.raldanor.dashboard.ApiService;
import com.raldanor.dashboard.devices.DeviceInfo;
import com.raldanor.dashboard.devices.Devices;
import com.raldanor.dashboard.devices.OnDevicesListener;
import com.raldanor.ui.myadapter.MyAdapter;
import com.raldanor.ui.myadapter.MyLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the devices of this device's fleet as the dashboard knows them: display name (or model)
 * and online state. The list is fetched on each resume; a pending request is dropped on pause.
 */
public class FragmentDevices extends Fragment {

    private final List<String> deviceNames = new ArrayList<>();
    private MyAdapter<String> adapter;
    private ProgressBar pgBar;

    private ApiService apiService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = new ApiService(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_devices, container, false);

        pgBar = root.findViewById(R.id.devices_progress_bar);
        RecyclerView list = root.findViewById(R.id.devices_list);
        list.setLayoutManager(new MyLayoutManager(getContext()));
        adapter = new MyAdapter<>(null, deviceNames, R.layout.list_item_text);
        list.setAdapter(adapter);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        pgBar.setVisibility(View.VISIBLE);
        apiService.getDevices(devicesListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        apiService.cancelDeviceListRequests();
    }

    private String describe(DeviceInfo device) {
        String name = device.displayName == null || device.displayName.isEmpty() ?
                device.deviceModel : device.displayName;
        return getString(Boolean.TRUE.equals(device.online) ?
                R.string.devices_item_online : R.string.devices_item_offline, name);
    }

    private final OnDevicesListener devicesListener = new OnDevicesListener() {
        @Override
        public void onSuccess(Devices devices) {
            pgBar.setVisibility(View.GONE);
            deviceNames.clear();
            if (devices.devices != null) {
                for (DeviceInfo device : devices.devices) {
                    deviceNames.add(describe(device));
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onError(String err) {
            pgBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onInternalError(String err) {
            pgBar.setVisibility(View.GONE);
            Toast.makeText(getActivity(), R.string.dashboard_internal_error, Toast.LENGTH_SHORT).show();
        }
    };
}
