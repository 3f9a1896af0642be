// Stand-in for the Facebook SDK 3.x (a sign-in service; not rebuilt here): a Graph request's method.
package com.facebook;

public enum HttpMethod {
	GET,
	POST
}
