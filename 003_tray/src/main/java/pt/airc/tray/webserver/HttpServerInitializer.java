/*
 * Builds the pipeline for each accepted HTTP connection: an optional TLS handler, then the HTTP
 * codec, then the request handler. A null SslContext gives plain HTTP.
 */
package pt.airc.tray.webserver;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;

public class HttpServerInitializer extends ChannelInitializer<Channel> {

	private final SslContext sslContext;

	public HttpServerInitializer(SslContext sslContext) {
		this.sslContext = sslContext;
	}

	@Override
	  protected void initChannel(Channel ch) throws Exception {
	    // TLS goes first in the pipeline when configured
	    if (sslContext != null) {
	      ch.pipeline().addLast(sslContext.newHandler(ch.alloc()));
	    }

	    ChannelPipeline pipeline = ch.pipeline();

	    pipeline.addLast(new HttpServerCodec());

	    // A new handler instance per channel keeps any handler state separate between connections.
	    pipeline.addLast(new HttpServerHandler());
	    
	  }
}
