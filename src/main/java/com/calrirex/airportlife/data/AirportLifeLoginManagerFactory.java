/*
 * Lazily creates one AirportLifeLoginManagerImpl on the first call and returns that same instance
 * on every later call.
 */
package com.calrirex.airportlife.data;

public class AirportLifeLoginManagerFactory {
	private static AirportLifeLoginManager _loginManager = null;
	
	public static AirportLifeLoginManager createLoginManager() {
		if(_loginManager == null)
			_loginManager = new AirportLifeLoginManagerImpl();
		
		return _loginManager;
	}
}
