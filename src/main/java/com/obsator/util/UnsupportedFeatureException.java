package com.obsator.util;

/**
 * Thrown where a call needs a feature that the running JDK does not have.
 */
public class UnsupportedFeatureException extends RuntimeException
{
	public UnsupportedFeatureException()
	{
	}
}
