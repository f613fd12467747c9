package com.seltador;

import com.trilead.ssh2.ConnectionMonitor;

/*
 * Handler for client -VNC server secure connection error 
 */

class ConnectionErrorHandler implements ConnectionMonitor{

	@Override
	public void connectionLost(Throwable reason) {
		Utils.logDebug("Secure Connection Error "+reason);
	}
	
}
