/*
 * Runs a manual check that prints, ten times, the map NetUtils.pickIp returns for the hosts
 * ServerUtils.getHosts gives for a fixed registry name.
 */
package com.ly.spat.dsf.client.v2;

import com.ly.spat.dsf.client.utils.ServerUtils;
import com.ly.spat.dsf.utils.NetUtils;

import java.util.Map;

public class Test {
    public static void main(String[] args) {
        Test t = new Test();
        t.testIPs();
    }

    public void testIPs() {
        for(int i =0;i<10;i++)  {
            Map<String, String> map = NetUtils.pickIp(ServerUtils.getHosts("qa.registry.example"));
            System.out.println(map);
            map.clear();
        }

    }
}
