package com.dranero.reactnative.sybssoview;

/**
 * Resource id holder for this module; it declares no resources.
 */
public final class SsoViewResourceIds {	
	private SsoViewResourceIds() {
		
	}
}
