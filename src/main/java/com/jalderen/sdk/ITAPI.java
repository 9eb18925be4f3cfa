package com.jalderen.sdk;

/**
 * One third-party SDK behind SDKManager, keyed by getId().
 */
public interface ITAPI {
	int getId();
	Object getSrcApi();
	boolean isAppInstalled();
	boolean isAppSupportAPI();
	boolean share(String data);
	boolean auth(String data);
}
