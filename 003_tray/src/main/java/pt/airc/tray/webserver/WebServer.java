/*
 * Starts a Netty HTTP server on the configured port and blocks the calling thread until the server
 * channel closes. When SSL is enabled, it builds a server SslContext from a certificate and key
 * file. It passes that context, or null, to HttpServerInitializer, which sets up each connection.
 * Any failure is logged rather than thrown, and the event loop group is always shut down on exit.
 */
package pt.airc.tray.webserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServer {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebServer.class.getCanonicalName());
	private final int port;
	private final boolean isSSL;

	public WebServer(int port, boolean isSSL) {
		this.port = port;
		this.isSSL = isSSL;
	}

	public void run() {
		LOGGER.debug("********** A iniciar servidor Web Server HTTP na porta " + this.port + "Flag isSSL:"
				+ this.isSSL
				+ "**********************************************************************");
		// One group serves both roles, because the single-argument group() below uses it to accept
		// connections and to run their I/O.
		EventLoopGroup bossGroup = new NioEventLoopGroup();
		Channel ch = null;
		try {
			// Configure SSL.
			final SslContext sslCtx;
			if (this.isSSL) {
				LOGGER.debug("A configurar certificados para HTTP server");
				// The paths are relative to the working directory and use a Windows separator.
				File certFile = new File("certificates\\airctray.crt");
				File keyFile = new File("certificates\\airctray.key");
				if (certFile.exists()) {
					LOGGER.info("Encontrado ficheiro airctray.crt");
				} else {
					LOGGER.info("N\u00e3o Encontrado ficheiro airctray.crt");
				}
				if (keyFile.exists()) {
					LOGGER.info("Encontrado ficheiro airctray.key");
				} else {
					LOGGER.info("N\u00e3o Encontrado ficheiro airctray.key");
				}
				// This runs even when a file was reported missing, so a missing file surfaces here
				// as an exception, which the generic catch logs before run returns.
				sslCtx = SslContextBuilder.forServer(certFile, keyFile).build();
			} else {
				sslCtx = null;
			}

			ServerBootstrap b = new ServerBootstrap();
			// LoggingHandler applies to the listening channel only; accepted channels get the
			// initializer's pipeline.
			b.group(bossGroup)
			.handler(new LoggingHandler(LogLevel.INFO))
			.childHandler(new HttpServerInitializer(sslCtx))
			.channel(NioServerSocketChannel.class);

			// bind().sync() throws if the port cannot be bound, for example when it is already in
			// use, and then run logs the error and returns.
			ch = b.bind(this.port).sync().channel();
			ch.closeFuture().sync();
		} catch (InterruptedException e) {
			LOGGER.error("Unexpected thread interrupt while running web server", e);
			// Restores the interrupt flag so the caller can still see that the thread was
			// interrupted.
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			LOGGER.error("Ocorreu um excepcao do tipo Exception", ex);
		} finally {
			bossGroup.shutdownGracefully();
		}
	}

}
