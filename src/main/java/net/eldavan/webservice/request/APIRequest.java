/*
 * Base type for requests; each subclass names the API endpoint it targets.
 */
package net.eldavan.webservice.request;

@SuppressWarnings("serial")
public abstract class APIRequest {

	public abstract String getAPIEndPoint();

}
