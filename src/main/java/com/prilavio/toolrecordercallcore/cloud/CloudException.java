/*
 * Checked exception for cloud operations that carries another exception as its cause.
 */
package com.prilavio.toolrecordercallcore.cloud;

public class CloudException extends Exception
{
	public CloudException( Exception inner )
	{
		super( inner );
	}
}
