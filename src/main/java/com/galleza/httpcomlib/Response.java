package com.galleza.httpcomlib;

/**
 * An HTTP answer: its status code and the whole body.
 */
public class Response {
	public final int status;
	public final byte[] body;

	public Response(int status, byte[] body) {
		this.status = status;
		this.body = body;
	}
}
