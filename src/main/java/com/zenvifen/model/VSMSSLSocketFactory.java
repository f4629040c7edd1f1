/*
 * Wraps another SSLSocketFactory and forwards every overridden call to it unchanged. The cipher
 * suite lists and the sockets, whether plain, layered over an existing socket or bound to a local
 * address, are exactly what the wrapped factory gives. The class adds no behaviour of its own, so
 * any configuration a caller wants has to live in the factory passed to the constructor.
 */
package com.zenvifen.model;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory that media and PDF downloads put on their HTTPS connections. It is built on
 * the connection's own factory and hands every call to it.
 */
public class VSMSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Set once in the constructor and never checked for null, so a null delegate throws
	 * NullPointerException at the first call.
	 */
	private final SSLSocketFactory mDelegate;

	public VSMSSLSocketFactory(SSLSocketFactory delegate) {
		mDelegate = delegate;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return mDelegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return mDelegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return mDelegate.createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return mDelegate.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return mDelegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return mDelegate.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return mDelegate.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return mDelegate.createSocket(address, port, localAddress, localPort);
	}
}
