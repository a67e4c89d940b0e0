package u153.uth.uth210;

import android.os.Bundle;

// A03 over the module's own Wi-Fi network: B21 sets the module up as an access point at
// 192.168.12.1 that serves the controller on TCP port 50003.
public class A031 extends A03 {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		connIp = System.getProperty("uth210.host", "192.168.12.1");
		connPort = 50003;
	}
}
