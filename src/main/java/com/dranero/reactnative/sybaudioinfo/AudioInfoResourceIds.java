package com.dranero.reactnative.sybaudioinfo;

/**
 * Resource id holder for this module; it declares no resources.
 */
public final class AudioInfoResourceIds {	
	private AudioInfoResourceIds() {
		
	}
}
