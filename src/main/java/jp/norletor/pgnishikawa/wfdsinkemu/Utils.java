/*
 * Finds the Wi-Fi Direct peer's IPv4 address by reading the kernel ARP table, and finds this
 * device's own IPv4 address on the P2P interface. getPeerIPFromOwnIP compares each ARP row with
 * the own address's first three octets and the peer MAC, and returns a MAC match at once. If no
 * MAC matches, it falls back to a same-subnet row. getLocalIPAddress walks the network interfaces
 * and formats the first IPv4 address it finds through getDottedDecimalIP. Both methods return null
 * when nothing qualifies.
 */
package jp.norletor.pgnishikawa.wfdsinkemu;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class Utils {
	   public static String getPeerIPFromOwnIP( String ownIP, String peerMAC) {
			// The MAC must split into exactly six colon-separated parts. These are compared as
			// text later, so the comparison is case-sensitive ("0a" differs from "0A").
			final String [] peerMAC2 = peerMAC.split("[:]",0);
			if( peerMAC2.length != 6) {
				Log.v("wfdsinkemu", "peerMAC split error len: "+peerMAC2.length );
				return null;
			}
			Log.v("wfdsinkemu", "peerMAC2: "+peerMAC2[0]+","+peerMAC2[1]+","+peerMAC2[2]+","+peerMAC2[3] +","+ peerMAC2[4] + ","+peerMAC2[5]);

	    	// Holds same-subnet rows whose MAC did not match well enough; only the last one stored
	    	// is ever returned.
	    	String retIP[] = { "","","","","","","","","",""};
	    	int retipcount = 0; 
	    	final String [] ownIP2 = ownIP.split("[.]",0);
	    	if( ownIP2.length != 4 ) {
				Log.v("wfdsinkemu", "ownIP2 split error len: "+ownIP2.length );
	    		return null;
	    	} 
	        Log.v("wfdsinkemu", "ownIP2: "+ownIP2[0]+","+ownIP2[1]+","+ownIP2[2]+","+ownIP2[3]);
	        
	        int mac_match = 0;
	        BufferedReader br = null;
	        try {
	            br = new BufferedReader(new FileReader("/proc/net/arp"));
	            String line;
	            while ((line = br.readLine()) != null) {
	                // Rows are split on runs of spaces. The header row ("IP address HW type ...")
	                // also has six or more parts, but its first field "IP" has no dots, so the
	                // four-part check below skips it.
	                final String[] splitted = line.split(" +");
	                Log.v("wfdsinkemu", line); // for debug
	                if (splitted != null && splitted.length >= 6) {
	                    // Basic sanity check
	                    // columns: IP address, HW type, Flags, HW address, Mask, Device
	                    final String ip_addr = splitted[0];
	                    final String arp = splitted[3];
	                    
	                    final String ip2[] = ip_addr.split("[.]",0);
	                    final String arp2[] = arp.split("[:]",0);
	                    // Reset per row, then counts the positions where the ARP MAC octet text
	                    // equals the peer's.
	                    mac_match = 0;
	                    if( arp2.length == 6) {
		                    for( int ii=0; ii<6; ii++) {
		                    	if( peerMAC2[ii].equals(arp2[ii] )) {
		                    		mac_match++;
		                    	}
		                    }
	                    }
	                    Log.v("wfdsinkemu", "mac_match: "+mac_match);
	                    if( ip2.length == 4 && ownIP2[0].equals(ip2[0])
	                            && ownIP2[1].equals(ip2[1])
	                            && ownIP2[2].equals(ip2[2]) ) {                       
	                    	// NWアドレスが一緒のもの
	                    	if(mac_match>4 ) {	// 5 or 6
	                    		// At least five of six matching octets returns this row at once:
	                    		// peer aa:bb:cc:dd:ee:f1 against ARP aa:bb:cc:dd:ee:f2 gives 5.
	                    		return ip_addr;
	                    	}
	                    	retIP[retipcount] = ip_addr;
	                    	retipcount++;
	                    }
	                }
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        } finally {
	            try {
	            	if (br != null) {
	            		br.close();
	            	}
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        if( retipcount==0 ) {
	    		return null;
	        }
	    	// With no MAC match, the last same-subnet row in file order wins.
	    	return retIP[retipcount-1];
	    }
	   
	   public static String getLocalIPAddress() {
	        try {
	            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	                NetworkInterface intf = en.nextElement();
	                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                    InetAddress inetAddress = enumIpAddr.nextElement();
	                    // The pattern ".*p2p-p2p0.*" matches any interface whose name contains
	                    // that text; other interfaces are skipped even if they have IPv4
	                    // addresses.
	                    if (intf.getName().matches(".*"+p2pInt+".*")) { // p2p0
	                        if (inetAddress instanceof Inet4Address) {
	                            return Utils.getDottedDecimalIP(inetAddress
	                                    .getAddress());
	                        }
	                    }
	                }
	            }
	        } catch (SocketException ex) {
	            Log.e("AndroidNetworkAddressFactory", "getLocalIPAddress()", ex);
	        } catch (NullPointerException ex) {
	            Log.e("AndroidNetworkAddressFactory", "getLocalIPAddress()", ex);
	        }
	        return null;
	    }
	private static final String p2pInt = "p2p-p2p0";

    /**
     * Masks each byte with 0xFF so signed bytes print unsigned (byte -64 becomes 192) and joins
     * the parts with dots, for any array length.
     */
    private static String getDottedDecimalIP(byte[] ipAddr) {
        String ipAddrStr = "";
        for (int i=0; i<ipAddr.length; i++) {
            if (i > 0) {
                ipAddrStr += ".";
            }
            ipAddrStr += ipAddr[i]&0xFF;
        }
        return ipAddrStr;
    }

}
