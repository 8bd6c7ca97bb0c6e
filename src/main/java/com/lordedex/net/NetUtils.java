package com.lordedex.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;

/**
 * Utility class for network conversions
 */
public class NetUtils {

    /**
     * Returns an int converted from byte array data.
     *
     * @param array byte array to be converted
     * @return an int converted from byte array data
     */
    public static int bytesToInt(byte array[]) {
        // Reads the first four bytes as a little-endian int, e.g. {0x10, 0, 0, 0} gives 16. An
        // array shorter than four bytes throws BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(array);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    /**
     * Returns a byte array converted from int data.
     *
     * @param data int to be converted
     * @return a byte array converted from int data
     */
    public static byte[] intToBytes(int data) {
        // Inverse of bytesToInt: 16 becomes {0x10, 0, 0, 0}. Sender and receiver headers must both
        // use this byte order.
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(data);
        return b.array();
    }

    /**
     * find the local address on the same subnet with the peer address
     *
     * @param peerAddress peer address
     * @return the local address on the same subnet. null if invalid
     */
    public static String findLocalAddress(String peerAddress) {
        // Returns the first non-loopback IPv4 address whose first three parts match the peer's.
        // When several match, interface order decides which one is returned.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                        if (sameSubnet(inetAddress.getHostAddress(), peerAddress)) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException | NullPointerException ex) {
        }

        // Also reached when no address matches, when enumeration throws, or when peerAddress is
        // null.
        return null;
    }

    /**
     * check if two given addresses are on the same subnet
     *
     * @param firstAddress  the first ip address
     * @param secondAddress the second ip address
     * @return true if on the same subnet, false otherwise
     */
    private static boolean sameSubnet(String firstAddress, String secondAddress) {
        // Compares the first three dot-separated parts as plain strings, a fixed /24 test: a.b.c.5
        // and a.b.c.200 match, while a.b.d.5 does not.
        String pieces1[] = firstAddress.split("\\.");
        String pieces2[] = secondAddress.split("\\.");

        return (pieces1[0].equals(pieces2[0]) && pieces1[1].equals(pieces2[1])
                && pieces1[2].equals(pieces2[2]));
    }
}
