package com.teldavik.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Util {

    /**
     * Returns the DNS servers the system reports (net.dns1 to net.dns4), in a new list that the
     * caller may change. It is empty when the system reports none.
     */
    public static List<String> getNameServers() {
        List<String> servers = new ArrayList<String>();
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            for (int i = 1; i <= 4; i++) {
                String server = (String) get.invoke(null, "net.dns" + i);
                if (server != null && !server.isEmpty() && !servers.contains(server))
                    servers.add(server);
            }
        } catch (Exception e) {
            // No system properties: no servers.
        }
        return servers;
    }
}
