/*
 * Starts a Netty websocket server on the configured port and blocks the calling thread until the
 * server channel closes. When isWSS is set, it builds a server SslContext from a certificate and
 * key file. It hands that context, or null, to WebSocketServerInitializer, which builds each
 * connection's pipeline. Any startup failure is logged instead of thrown, and both event loop
 * groups are shut down in every exit path.
 */
package pt.airc.tray.websockets;

import io.netty.bootstrap.ServerBootstrap;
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

public class WebSocketServer {

	private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketServer.class.getCanonicalName());
	private final int port;
	private final boolean isWSS;

	static final int PORT_B = 8443;

	public WebSocketServer(int port, boolean isWSS) {
		this.port = port;
		this.isWSS = isWSS;
	}

	public void run() {
		LOGGER.debug("********** A iniciar servidor na porta " + this.port + "Flag isWSS:" + this.isWSS
				+ "**********************************************************************");
		// The boss group accepts incoming connections, and the worker group runs I/O for the
		// accepted channels.
		EventLoopGroup bossGroup = new NioEventLoopGroup();
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		try {

			// Configure SSL.
			final SslContext sslCtx;
			if (this.isWSS) {
				LOGGER.debug("A configurar certificados");
				// Relative to the working directory, with Windows separators; these are the same
				// files WebServer reads.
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
				// This is attempted even if either file was logged as missing; the resulting
				// exception is caught by the generic handler below.
				sslCtx = SslContextBuilder.forServer(certFile, keyFile).build();
			} else {
				sslCtx = null;
			}

			ServerBootstrap b = new ServerBootstrap();
			// The DEBUG logging handler is attached to the listening channel, not to client
			// connections.
			b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
					.handler(new LoggingHandler(LogLevel.DEBUG)).childHandler(new WebSocketServerInitializer(sslCtx));

			// Blocks twice: first until the bind completes, then until the server channel is
			// closed.
			b.bind(this.port).sync().channel().closeFuture().sync();
		} catch (InterruptedException e) {
			LOGGER.error("Unexpected thread interrupt while running websocket server", e);
			// Restores the interrupt flag, which catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			LOGGER.error("Ocorreu um excepcao do tipo Exception", ex);
		} finally {
			// Runs after a bind failure, an interrupt or a normal close, so the event loop threads
			// do not outlive run().
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
}
