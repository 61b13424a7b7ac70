/*
 * Lazily creates one AirportLifeServiceImpl and returns that same instance on every call;
 * synchronized so only one is built.
 */
package com.calrirex.airportlife.data;

public final class AirportLifeServiceFactory {
	private static AirportLifeService _service = null;
	
	public static synchronized AirportLifeService createService() {
		if (_service == null) {
			_service = new AirportLifeServiceImpl();
		}
		
		return _service;
	}
}
