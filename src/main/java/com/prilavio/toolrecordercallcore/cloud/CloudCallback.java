/*
 * Empty interface that declares no methods, so implementing it adds no obligations.
 */
package com.prilavio.toolrecordercallcore.cloud;

public interface CloudCallback
{

}
