/*
 * Finds devices on the local Wi-Fi network by UDP broadcast. runSearchThread starts a background
 * thread that sends a fixed probe text to the subnet's broadcast address on port 1025. It collects
 * each reply that contains the search keyword as a name-and-address string, then broadcasts the
 * list as an Intent under UDP_BROADCAST_RECEIVER_KEY. The receive loop has no normal exit, so the
 * result is sent from the catch block once the receive timeout or any other exception stops it.
 */
package in.pelbevik.test.voltas.ac.localidu.Network;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class LocalDeviceSearch {
    public static final String UDP_BROADCAST_RECEIVER_KEY = "Iota.IoT.Service.Receive.UDPBroadcast";
    private final String TAG = "UDP Search Call-Network";
    private final String SEARCHING_KEYWORD = "(VoltasSmartAC";
    private final int DISCOVERY_PORT = 1025;
    private final String BROADCAST_DATA = "Are you an Iota Labs's IoT Device?";
    private Context context = null;
    private ArrayList<String> deviceList = new ArrayList<String>();

    public LocalDeviceSearch(Context c) {
        this.context = c;
    }

    private InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
        return InetAddress.getByAddress(quads);
    }

    public void runSearchThread(){
        Thread udp_search = new Thread(new Runnable() {
            public void run() {
                searchDevice();
            }
        });
        udp_search.start();
    }

    private void searchDevice(){
        DatagramSocket sock = null;
        try {
            sock = new DatagramSocket(DISCOVERY_PORT);
            sock.setBroadcast(true);

            DatagramPacket sendpacket = new DatagramPacket(BROADCAST_DATA.getBytes(), BROADCAST_DATA.length(),
                    getBroadcastAddress(), DISCOVERY_PORT);
            sock.send(sendpacket);
            deviceList.clear();
            // collect replies until the receive timeout ends the loop
            while (true) {
                byte[] recvBuf = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
                // After 2000 ms with no reply, receive throws SocketTimeoutException, which is
                // what ends the loop and triggers the result broadcast.
                sock.setSoTimeout(2000);

                sock.receive(receivePacket);
                String msg = new String(recvBuf);
                if(msg.contains(SEARCHING_KEYWORD)) {
                    String returnMsg = msg.substring(msg.indexOf('('), msg.indexOf(')')) + "," + receivePacket.getAddress().getHostAddress();
                    deviceList.add(returnMsg);
                }
            }
        } catch (Exception e) {
            if(sock != null)
                sock.close();

            // return data to caller
            Intent intent = new Intent();
            intent.setAction(UDP_BROADCAST_RECEIVER_KEY);
            intent.putStringArrayListExtra("return", deviceList);
            context.sendBroadcast(intent);

        } finally {
            if (sock != null)
                sock.close();
        }
    }
}
