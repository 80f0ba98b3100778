package com.nd.dianjin.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/*
 * Stand-in for the ad server, which can't be had here: answers the earn request (/earn) and the
 * activation request (/activate) with {"code":N,"value":0}, N from the command line.
 * Usage: java stubs/com/nd/dianjin/webservice/AdServer.java [port 8080] [earn code 0] [activation code 0]
 */
public class AdServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int earnCode = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		int activationCode = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		start(port, earnCode, activationCode);
		System.out.println("ad server on 127.0.0.1:" + port + ", earn " + earnCode + ", activation " + activationCode);
	}

	public static HttpServer start(int port, int earnCode, int activationCode) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/earn", answer(earnCode));
		server.createContext("/activate", answer(activationCode));
		server.start();
		return server;
	}

	private static HttpHandler answer(final int code) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = ("{\"code\":" + code + ",\"value\":0}\n").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		};
	}
}
