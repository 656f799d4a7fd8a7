/*
 * Finds hosts on the device's Wi-Fi subnet that accept a TCP connection on port 80 and lets the
 * user pick one. onActivityCreated reads the Wi-Fi address, hides the list behind a progress view
 * and starts SearchTask. SearchTask runs its probes on a 16-thread pool and hands the results to
 * the adapter on the UI thread. A row click passes that address, port included, to the hosting
 * activity through AddressListFragmentListener. Destroying the view cancels any scan still
 * running.
 */
package com.belsaria.ikonclient;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Lists the addresses of the device's Wi-Fi subnet that accept a connection on the HTTP port.
 */
public class AddressListFragment extends ListFragment {

    /**
     * Also read by ProjectsTest, which starts a server on this port for the scan to find.
     */
    static final int HTTP_PORT = 80;
    /**
     * Time limit for each probe's connect. With 254 probes over 16 threads, about 16 rounds, a
     * subnet where no host answers takes roughly 8 seconds.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 500;

    private AddressListFragmentListener listener;
    private ArrayAdapter<InetSocketAddress> adapter;
    private SearchTask searchTask;

    public interface AddressListFragmentListener {
        void onAddressSelected(InetSocketAddress address);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ArrayAdapter<InetSocketAddress>(getActivity(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows show only the host address, since every entry has port 80.
                View view = super.getView(position, convertView, parent);
                ((TextView) view).setText(getItem(position).getAddress().getHostAddress());
                return view;
            }
        };
        setListAdapter(adapter);
        setEmptyText(getString(R.string.address_list_empty));
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiInfo reports 0 when no Wi-Fi address is assigned, and a missing manager is treated
        // the same way. In that case no scan starts and the empty text stays visible.
        int ipAddress = wifiManager == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        if (ipAddress != 0) {
            setListShown(false);
            searchTask = new SearchTask();
            searchTask.execute(ipAddress);
        }
    }

    @Override
    public void onDestroyView() {
        // cancel(true) interrupts the worker, so invokeAll ends early, and AsyncTask then skips
        // onPostExecute, which keeps results away from a destroyed list.
        if (searchTask != null)
            searchTask.cancel(true);
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement the listener.
        listener = (AddressListFragmentListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        listener.onAddressSelected(adapter.getItem(position));
    }

    private class SearchTask extends AsyncTask<Integer, Void, List<InetSocketAddress>> {
        @Override
        protected List<InetSocketAddress> doInBackground(Integer... params) {
            // WifiInfo keeps the address in little-endian order; the subnet is taken as /24.
            int ip = params[0];
            List<Callable<InetSocketAddress>> probes = new ArrayList<>();
            // Covers hosts 1 to 254 only, leaving out the .0 network address and the .255
            // broadcast address of the /24.
            for (int host = 1; host < 255; host++) {
                final byte[] bytes = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) host};
                probes.add(new Callable<InetSocketAddress>() {
                    @Override
                    public InetSocketAddress call() throws IOException {
                        InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(bytes), HTTP_PORT);
                        try (Socket socket = new Socket()) {
                            socket.connect(address, CONNECT_TIMEOUT_MILLIS);
                            return address;
                        } catch (IOException e) {
                            // A refused or timed-out connection marks the host as absent instead
                            // of failing the whole scan.
                            return null;
                        }
                    }
                });
            }
            List<InetSocketAddress> found = new ArrayList<>();
            ExecutorService executor = Executors.newFixedThreadPool(16);
            try {
                // invokeAll blocks until every probe ends and returns the futures in probe order,
                // so results come out sorted by host number.
                for (Future<InetSocketAddress> future : executor.invokeAll(probes)) {
                    InetSocketAddress address = future.get();
                    if (address != null)
                        found.add(address);
                }
            } catch (Exception ignored) {
            } finally {
                // Also reached on interruption or a failed future, in which case the hosts
                // collected so far are kept. shutdownNow interrupts any probe still queued or
                // running.
                executor.shutdownNow();
            }
            return found;
        }

        @Override
        protected void onPostExecute(List<InetSocketAddress> found) {
            // Runs on the UI thread, so adding all results and showing the list happen in a single
            // visible update.
            adapter.addAll(found);
            setListShown(true);
        }
    }
}
